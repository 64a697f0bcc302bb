/*
 * Preference screen for the wallpaper that stores its values in the shared preferences file
 * "clocksettings", with the entries defined in R.xml.clock_settings. onCreate registers the
 * activity as a change listener, and onDestroy removes it. If GPS is off, a dialog offers a button
 * whose listener gets this activity.
 */
package kr.co.braretro.technology.clock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class ClockWallpaperSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	// 位置情報の設定画面を開く
	static void openLocationSettings(ClockWallpaperSettings settings) {
		// Opens the system screen for location sources, using the activity passed in to start it.
		settings.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before addPreferencesFromResource so the preferences read and write
		// "clocksettings" rather than the default file.
		getPreferenceManager().setSharedPreferencesName("clocksettings");

		addPreferencesFromResource(R.xml.clock_settings);

		// プリファレンスを取得し変更リスナーを登録する
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);

		// GPSが有効かどうかを確認する
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Log.d("ClockWallpaperSettings", "onCreate gpsEnabled=" + gpsEnabled);

		// The dialog is shown every time the activity is created while GPS is off.
		if (!gpsEnabled) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
					R.string.enable_gps).setMessage(R.string.enable_gps_dialog)
					.setPositiveButton(R.string.enable_gps,
							new SettingsClickListener(this)).create();
			dialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// Unregistering before super.onDestroy pairs with the registration in onCreate, so the
		// preferences object stops holding this activity.
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
