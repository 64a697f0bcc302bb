/*
 * Timer task that posts message 1 to the wallpaper's handler, so chooseBestLocation runs on the
 * handler's thread.
 */
package kr.co.braretro.technology.clock;

import java.util.TimerTask;

final class LocationRefreshTask extends TimerTask {
	final ClockWallpaper wallpaper;

	LocationRefreshTask(ClockWallpaper wallpaper) {
		this.wallpaper = wallpaper;
	}

	@Override
	public final void run() {
		wallpaper.handler.sendEmptyMessage(1);
	}
}
