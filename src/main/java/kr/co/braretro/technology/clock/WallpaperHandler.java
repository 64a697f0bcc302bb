/*
 * Handler that runs the wallpaper's location and weather steps in order on one thread. Message 1
 * chooses a location, message 2 turns the last location into a coordinate query for a new
 * WeatherFetchTask, and message 100 stores a WeatherInfo and rebuilds the weather images.
 */
package kr.co.braretro.technology.clock;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class WallpaperHandler extends Handler {
	final ClockWallpaper wallpaper;	

	WallpaperHandler(ClockWallpaper service) {
		wallpaper = service;
	}

	@Override
	public final void handleMessage(Message message) {
		Log.d("ClockWallpaper", "handlerMessage what=" + message.what);
		switch (message.what) {
		default:
			break;
		case 100:
			wallpaper.weatherInfo = (WeatherInfo) message.obj;
			wallpaper.updateWeather();
			break;
		case 1:
			wallpaper.chooseBestLocation();
			break;
		case 2:
			if (wallpaper.lastLocation != null) {
				wallpaper.geocodeTask = new WeatherFetchTask(
						wallpaper.getApplicationContext(), wallpaper.handler);

				// The query text joins latitude and longitude with a comma, giving for example
				// 37.5,127.0.
				String queryString = new StringBuilder(
						"select * from geo.placefinder where text='")
						.append(wallpaper.lastLocation.getLatitude())
						.append(',')
						.append(wallpaper.lastLocation.getLongitude())
						.append("' and gflags='R'").toString();
				wallpaper.geocodeTask.execute(queryString);
				// Once a query starts, location updates stop until the next message 1 registers
				// them again.
				wallpaper.locationReceived = true;
				wallpaper.stopLocationUpdates();
			} else {
				Log.e("ClockWallpaper", "mLocation == null");
			}
			break;
		}
	}
}
