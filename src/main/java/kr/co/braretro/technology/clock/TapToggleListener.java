package kr.co.braretro.technology.clock;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class TapToggleListener extends GestureDetector.SimpleOnGestureListener {

	final ClockWallpaper wallpaper;

	TapToggleListener(ClockWallpaper wallpaper) {
		this.wallpaper = wallpaper;
	}

	/**
	 * Flips showForecast on the up event of a double tap, which shows or hides the forecast block.
	 * Returns true for every event.
	 */
	@Override
	public final boolean onDoubleTapEvent(MotionEvent motionEvent) {		
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN: 
				break;
		case MotionEvent.ACTION_UP:
				Log.d("ClockWallpaper","onDoubleTabEvent ACTION_UP");
                if (!wallpaper.showForecast) {
                	wallpaper.showForecast = true;
                }    
                else
                {
                	wallpaper.showForecast = false;
                }
                break;
		case MotionEvent.ACTION_CANCEL: break;
		default: break;
		}
		
		return true;
	}

}
