/*
 * Builds the settings activity with GPS off, then checks the defaults it stores and that its
 * dialog sends the user to the location source settings.
 */
package kr.co.braretro.technology.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClockWallpaperSettingsTest {

	@Test
	public void opensWithStoredPreferencesAndOffersGpsSettings() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS is off before the activity starts, which is what makes it show the enable_gps
		// dialog.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		ClockWallpaperSettings activity = Robolectric.buildActivity(ClockWallpaperSettings.class)
				.setup().get();

		SharedPreferences prefs = activity.getSharedPreferences("clocksettings",
				Context.MODE_PRIVATE);
		// setup() has run onCreate, so these values are the ones the activity wrote; the keys are
		// used exactly as stored.
		assertEquals("0", prefs.getString("clock_timeforamt", null));
		assertEquals("0", prefs.getString("clock_dateforamt", null));
		assertEquals("0", prefs.getString("clock_temperature", null));
		assertEquals("1", prefs.getString("clock_fontsize", null));
		assertEquals("1", prefs.getString("clock_textalign", null));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.enable_gps),
				shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog delivers button clicks through a handler message, so the looper is idled
		// before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS",
				shadowOf(activity).getNextStartedActivity().getAction());
	}
}
