/*
 * Timer task that calls the wallpaper's updateTime each time the timer fires, on the timer's own
 * thread.
 */
package kr.co.braretro.technology.clock;

import java.util.TimerTask;

final class ClockTickTask extends TimerTask {
	final ClockWallpaper wallpaper;

	ClockTickTask(ClockWallpaper service) {
		wallpaper = service;
	}

	@Override
	public final void run() {
		wallpaper.updateTime();
	}
}
