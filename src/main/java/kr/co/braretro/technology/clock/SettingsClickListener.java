/*
 * Dialog button listener that holds a settings screen instance to pass on when clicked.
 */
package kr.co.braretro.technology.clock;

import android.content.DialogInterface;

final class SettingsClickListener implements DialogInterface.OnClickListener {

	/**
	 * Kept only to be handed to the static openLocationSettings.
	 */
	final ClockWallpaperSettings settings;

	SettingsClickListener(ClockWallpaperSettings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
         // Any button delegates to ClockWallpaperSettings.openLocationSettings. The button index is ignored.
         ClockWallpaperSettings.openLocationSettings(settings);
	}

}
