package kr.co.braretro.technology.clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the tests and the start: the launcher's desired size, the service as
 * the system creates it, an engine with an attached 480x800 surface, and location fixes.
 */
final class Host {
	static ClockWallpaper startService() {
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication())
				.suggestDesiredDimensions(960, 800);
		return Robolectric.setupService(ClockWallpaper.class);
	}

	static ClockEngine attach(ClockWallpaper wallpaper) {
		ClockEngine engine = (ClockEngine) wallpaper.onCreateEngine();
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

	static List<String> texts(ClockEngine engine) {
		ShadowLegacyCanvas canvas = frame(engine);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			texts.add(canvas.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	static void locate(String provider, double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(provider, true);
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}

	/** Runs the main looper's messages until done, for at most 10 s. */
	static boolean await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}
}
