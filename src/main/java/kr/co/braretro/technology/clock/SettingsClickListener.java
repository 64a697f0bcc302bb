package kr.co.braretro.technology.clock;

import android.content.DialogInterface;

final class SettingsClickListener implements DialogInterface.OnClickListener {

	final ClockWallpaperSettings settings;

	SettingsClickListener(ClockWallpaperSettings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int flag) {
         // Any button delegates to ClockWallpaperSettings.access$000. The button index is ignored.
         ClockWallpaperSettings.access$000(settings);
	}

}
