/*
 * Walks one wallpaper run the way the tests do and prints each stage's frame: surface attached,
 * visible, with the weather from a GPS location, and after a double tap. It then lists the
 * settings screen's preferences and any dialog that screen shows.
 */
package kr.co.braretro.technology.clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;

import stubs.WeatherServer;

/**
 * The start: does the host's part under Robolectric and prints what the wallpaper and its settings
 * screen show. It asserts nothing, and the default test run leaves it out. Run it with
 * mvn -q test -Dtest=WallpaperStart [-Dlat=37.5665 -Dlon=126.978]
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

	/**
	 * Prints each text with its position, then only the Bitmap lines of the canvas description. It
	 * resets the history so the next print shows only what was drawn after this one.
	 */
	private static void print(String title, ClockEngine engine) {
		ShadowLegacyCanvas canvas = Host.frame(engine);
		System.out.println("--- frame: " + title);
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			TextHistoryEvent text = canvas.getDrawnTextEvent(i);
			System.out.println("text \"" + text.text + "\" at (" + text.x + ", " + text.y + ")");
		}
		for (String line : canvas.getDescription().split("\n")) {
			if (line.startsWith("Bitmap")) {
				System.out.println(line);
			}
		}
		canvas.resetCanvasHistory();
	}

	@Test
	public void start() throws Exception {
		// The defaults apply when -Dlat or -Dlon is not given; a value that does not parse as a
		// double throws NumberFormatException.
		double latitude = Double.parseDouble(System.getProperty("lat", "37.5665"));
		double longitude = Double.parseDouble(System.getProperty("lon", "126.978"));
		HttpServer server = WeatherServer.start(80, "stubs/places.tsv");
		try {
			ClockWallpaper wallpaper = Host.startService();
			ClockEngine engine = Host.attach(wallpaper);
			print("surface attached", engine);
			engine.onVisibilityChanged(true);
			print("visible", engine);

			Host.locate(LocationManager.GPS_PROVIDER, latitude, longitude);
			// If the wait times out, the run prints "did not arrive" and goes on, printing frames
			// without weather.
			System.out.println("--- fix " + latitude + ", " + longitude + "; weather "
					+ (Host.await(() -> wallpaper.weatherInfo != null) ? "arrived" : "did not arrive"));
			Host.nextFrame(engine);
			print("with the weather", engine);

			Host.doubleTap(engine);
			Host.nextFrame(engine);
			print("after a double tap", engine);
		} finally {
			server.stop(0);
		}

		ClockWallpaperSettings settings = Robolectric.buildActivity(ClockWallpaperSettings.class)
				.setup().get();
		System.out.println("--- settings screen");
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			// Every preference on the screen is cast to ListPreference; any other kind would throw
			// ClassCastException.
			ListPreference preference = (ListPreference) screen.getPreference(i);
			System.out.println(preference.getTitle() + " [" + preference.getKey() + "] = "
					+ preference.getValue() + " (" + preference.getEntry() + ")");
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog may be null when no dialog was built, and a dialog is printed only
		// while it is showing.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": "
					+ shadowOf(dialog).getMessage());
		}
	}
}
