/*
 * Static helpers shared by the tests; the only state is the last started service, which each
 * startService stops first. A test calls startService, then attach, and then reads frames through
 * frame, texts or nextFrame. locate and feed drive the location providers, and await runs the main
 * looper while background work finishes.
 */
package kr.co.braretro.technology.clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the tests and the start: the launcher's desired size, the service as
 * the system creates it, an engine with an attached 480x800 surface, and location fixes.
 */
final class Host {
	private static ClockWallpaper running;

	/** Stops the service of an earlier run, as the system does, so its timers post no more. */
	static ClockWallpaper startService() {
		if (running != null) {
			running.onDestroy();
		}
		// Suggested before the service is set up, so it reads 960 x 800 when created; the shadow
		// keeps the last suggestion.
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication())
				.suggestDesiredDimensions(960, 800);
		return running = Robolectric.setupService(ClockWallpaper.class);
	}

	static ClockEngine attach(ClockWallpaper wallpaper) {
		ClockEngine engine = (ClockEngine) wallpaper.onCreateEngine();
		// Set by reflection because no system attaches this engine. It comes before
		// onSurfaceChanged, whose frame the tests read.
		ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		return engine;
	}

	/** The canvas the engine draws on; it keeps every frame until its history is reset. */
	static ShadowLegacyCanvas frame(ClockEngine engine) {
		Canvas canvas = ReflectionHelpers.getField(
				Shadow.extract(engine.getSurfaceHolder().getSurface()), "canvas");
		return Shadow.extract(canvas);
	}

	/** How Robolectric describes a bitmap: its resource and each scaling. */
	static String description(Bitmap bitmap) {
		return ((ShadowLegacyBitmap) Shadow.extract(bitmap)).getDescription();
	}

	static List<String> texts(ClockEngine engine) {
		ShadowLegacyCanvas canvas = frame(engine);
		List<String> texts = new ArrayList<>();
		// Texts are listed in the order drawn; the indices the tests use, 0 to 6, are positions in
		// this list.
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			texts.add(canvas.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	static void doubleTap(ClockEngine engine) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP,
				MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Sends down, up, down and up at t, t + 60, t + 120 and t + 180 ms, all at (200, 300)
			// with t as the down time, so the second tap follows the first within 120 ms.
			engine.onTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], 200, 300, 0));
		}
	}

	/** The texts of the frame that the engine's own loop draws next. */
	static List<String> nextFrame(ClockEngine engine) {
		Host.frame(engine).resetCanvasHistory();
		// Advances the looper clock by one second and runs every message due in that time, which
		// the tests rely on to include the engine's next draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return Host.texts(engine);
	}

	static void locate(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		feed(provider, location);
	}

	/** Gives the provider its fix, or disables it for null. */
	static void feed(String provider, Location location) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// A null location only disables the provider.
		shadowOf(manager).setProviderEnabled(provider, location != null);
		if (location != null) {
			// Passes the location to registered listeners and makes it the provider's last known
			// location.
			shadowOf(manager).simulateLocation(location);
		}
	}

	/** Runs the main looper's messages until done, for at most 10 s. */
	static boolean await(BooleanSupplier done) throws InterruptedException {
		// Runs up to 200 rounds of idle plus a 50 ms sleep; the sleep gives background threads of
		// tasks and HTTP time to finish and post back.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Returns the condition's last value, so callers assert on false after a timeout rather
		// than fail here.
		return done.getAsBoolean();
	}
}
