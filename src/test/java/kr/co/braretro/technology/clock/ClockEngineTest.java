/*
 * Drives a ClockEngine on a 480 x 800 surface through Host and checks what its canvas records. The
 * tests cover where text lands under the alignment and size settings, the forecast block that a
 * double tap shows and hides, how the alpha mask is rescaled on rotation, and which background
 * slice a scroll picks. The weather test keeps WeatherServer running for its whole length.
 */
package kr.co.braretro.technology.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PixelFormat;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;

import stubs.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class ClockEngineTest {

	@Test
	public void frameDrawsClockAtAnchorAndFollowsSettings() throws Exception {
		ClockWallpaper wallpaper = Host.startService();
		// Waits for the service's first tick, so the frame drawn on attach already has the time
		// text.
		Host.await(() -> !wallpaper.timeText.isEmpty());
		ClockEngine engine = Host.attach(wallpaper);

		ShadowLegacyCanvas frame = Host.frame(engine);
		// No weather has arrived yet, so the background is the condition3200 one.
		assertTrue(frame.getDescription().contains("drawable/condition3200"));
		assertEquals(wallpaper.timeText, frame.getDrawnTextEvent(0).text);
		assertEquals(wallpaper.amPmText, frame.getDrawnTextEvent(1).text);
		assertEquals(wallpaper.dateText, frame.getDrawnTextEvent(2).text);
		// Right alignment anchors the time and date 20 px in from the right edge; medium text on
		// a 480 px screen is scaled 0.7, which puts the date 60 * 0.7 px below the time.
		assertEquals(460f, frame.getDrawnTextEvent(0).x, 0);
		assertEquals(460f, frame.getDrawnTextEvent(2).x, 0);
		assertEquals(240f + 42f, frame.getDrawnTextEvent(2).y, 0.01);

		frame.resetCanvasHistory();
		// Switches to left alignment and the large size; onOffsetsChanged then makes the engine
		// draw a frame with them.
		RuntimeEnvironment.getApplication().getSharedPreferences("clocksettings",
				Context.MODE_PRIVATE).edit().putString("clock_textalign", "0")
				.putString("clock_fontsize", "2").commit();
		engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
		frame = Host.frame(engine);
		assertEquals(20f, frame.getDrawnTextEvent(0).x, 0);
		// Large text puts the date 54 px below the time, which is 60 * 0.9.
		assertEquals(240f + 54f, frame.getDrawnTextEvent(2).y, 0.01);
	}

	@Test
	public void doubleTapTogglesTheForecastBlock() throws Exception {
		HttpServer server = WeatherServer.start(80, "stubs/places.tsv");
		try {
			ClockWallpaper wallpaper = Host.startService();
			ClockEngine engine = Host.attach(wallpaper);
			Host.locate(LocationManager.GPS_PROVIDER, 37.4, 127.1);
			assertTrue(Host.await(() -> wallpaper.weatherInfo != null));
			// Made visible so the engine's own loop draws the frames that nextFrame reads.
			engine.onVisibilityChanged(true);
			assertFalse(Host.nextFrame(engine).contains("Next 12 Hours"));

			Host.doubleTap(engine);
			List<String> texts = Host.nextFrame(engine);
			assertTrue(texts.contains("Next 12 Hours"));
			// Seoul's forecast from the stand-in: high 1 and low -8 in Celsius, shown in Fahrenheit.
			assertTrue(texts.contains("H34\u00BA"));
			assertTrue(texts.contains("L18\u00BA"));
			assertTrue(texts.contains("Clear"));
			// The icon is drawn from the forecast day's code, 31, while the background follows the
			// current condition.
			assertTrue(Host.frame(engine).getDescription().contains("drawable/ic_condition31 "));

			Host.doubleTap(engine);
			assertFalse(Host.nextFrame(engine).contains("Next 12 Hours"));
		} finally {
			server.stop(0);
		}
	}

	/** A turn and back leaves the mask scaled once from its resource, not from the last copy. */
	@Test
	public void maskFollowsRotationFromItsResource() {
		// The first call turns the surface to 800 x 480, and the second turns it back to 480 x
		// 800.
		ClockEngine engine = Host.attach(Host.startService());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 800, 480);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		assertTrue(Host.description(ClockWallpaper.maskBitmap).endsWith(
				"drawable/alpha_mask scaled to 480 x 800 with filter true"));
	}

	@Test
	public void scrollingMovesTheBackgroundSlice() {
		ClockEngine engine = Host.attach(Host.startService());
		Host.frame(engine).resetCanvasHistory();
		// An x pixel offset of -240 starts the 480 px wide slice at 240 of the 960 px background,
		// so it spans 240 to 720 over the full 800 px height.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
		assertTrue(Host.frame(engine).getDescription().contains("taken from Rect(240, 0 - 720, 800)"));
	}
}
