/*
 * Checks the service's own clock tick. It covers the default size of the background and the time,
 * AM/PM and date texts, both under the default formats and after the format preferences change.
 */
package kr.co.braretro.technology.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClockWallpaperTest {

	private static String now(String pattern) {
		// Locale.US fixes English day and month names and "PM" on the expected side.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	/** Waits for the service's own tick to show the expected time, which may turn a minute. */
	private static boolean ticksTo(ClockWallpaper wallpaper, String pattern) throws Exception {
		return Host.await(() -> wallpaper.timeText.equals(now(pattern)));
	}

	/** A launcher that suggests no size leaves the background at the 960 x 800 default. */
	@Test
	public void startsWithoutADesiredSize() {
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).suggestDesiredDimensions(0, 0);
		// Destroyed right away so its timers post nothing into later tests; the bitmap is static
		// and outlives it.
		Robolectric.setupService(ClockWallpaper.class).onDestroy();
		assertEquals(960, ClockWallpaper.backgroundBitmap.getWidth());
		assertEquals(800, ClockWallpaper.backgroundBitmap.getHeight());
	}

	/** Runs in a zone where it is now afternoon, so the 12- and 24-hour forms differ. */
	@Test
	public void tickShowsTimeAndDateInChosenFormats() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset is chosen so that the local hour is 15. At 02 UTC it is GMT+13; at 20 UTC it
		// is GMT+19, which gives 39, that is 15 on the next day; at 15 UTC it is GMT+0.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (39 - utcHour) % 24));
		try {
			tickShowsTimeAndDate();
		} finally {
			// Restored so other tests in this JVM see the original zone.
			TimeZone.setDefault(zone);
		}
	}

	private void tickShowsTimeAndDate() throws Exception {
		ClockWallpaper wallpaper = Host.startService();
		wallpaper.onCreateEngine();

		assertTrue(ticksTo(wallpaper, "hh:mm"));
		assertEquals("PM", wallpaper.amPmText);
		assertEquals(now("EEEEEEEE, MMM dd"), wallpaper.dateText);

		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("clocksettings", Context.MODE_PRIVATE);
		// Time form "1" is the 24-hour form and date form "2" is yyyy MM dd, as asserted below.
		// The texts change only on a later tick, which is why the checks wait.
		prefs.edit().putString("clock_timeforamt", "1").putString("clock_dateforamt", "2")
				.commit();
		assertTrue(ticksTo(wallpaper, "HH:mm"));
		assertTrue(Host.await(() -> wallpaper.amPmText.isEmpty()));
		assertEquals(now("yyyy MM dd"), wallpaper.dateText);
	}
}
