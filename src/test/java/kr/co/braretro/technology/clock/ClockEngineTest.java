package kr.co.braretro.technology.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class ClockEngineTest {

	@Test
	public void frameDrawsClockAtAnchorAndFollowsSettings() throws Exception {
		ClockWallpaper wallpaper = Host.startService();
		Host.await(() -> !wallpaper.timeText.isEmpty());
		ClockEngine engine = Host.attach(wallpaper);

		ShadowLegacyCanvas frame = Host.frame(engine);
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
		RuntimeEnvironment.getApplication().getSharedPreferences("clocksettings",
				Context.MODE_PRIVATE).edit().putString("clock_textalign", "0")
				.putString("clock_fontsize", "2").commit();
		engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
		frame = Host.frame(engine);
		assertEquals(20f, frame.getDrawnTextEvent(0).x, 0);
		assertEquals(240f + 54f, frame.getDrawnTextEvent(2).y, 0.01);
	}

	@Test
	public void scrollingMovesTheBackgroundSlice() {
		ClockEngine engine = Host.attach(Host.startService());
		Host.frame(engine).resetCanvasHistory();
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
		assertTrue(Host.frame(engine).getDescription().contains("taken from Rect(240, 0 - 720, 800)"));
	}
}
