/*
 * Location listener that passes each new fix to the wallpaper's updateLocation, which stores the
 * fix and posts message 2. Changes to whether a provider is enabled, and its status reports, do
 * nothing.
 */
package kr.co.braretro.technology.clock;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class LocationUpdateListener implements LocationListener {
	final ClockWallpaper wallpaper;

	LocationUpdateListener(ClockWallpaper service) {
		wallpaper = service;
	}

	@Override
	public final void onLocationChanged(Location location) {
		wallpaper.updateLocation(location);
	}

	@Override
	public final void onProviderDisabled(String provider) {
		// do nothing
	}

	@Override
	public final void onProviderEnabled(String provider) {
		// do nothing
	}

	@Override
	public final void onStatusChanged(String provider, int status,
			Bundle extras) {
		// do nothing
	}
}
