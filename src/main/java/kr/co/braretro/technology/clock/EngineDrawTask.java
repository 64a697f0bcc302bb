/*
 * Runnable that calls the engine's draw, which reposts this task every second.
 */
package kr.co.braretro.technology.clock;

final class EngineDrawTask implements Runnable {

	final ClockEngine engine;

	EngineDrawTask(ClockEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		engine.draw();

	}
}
