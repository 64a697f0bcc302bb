/*
 * Live wallpaper engine that draws the time, AM/PM, date and, once weather exists, weather lines
 * over a scrolling background bitmap and a screen-sized mask, and redraws itself every second
 * while visible. draw reads the layout numbers, strings and bitmaps held on ClockWallpaper, some
 * of them static, and schedules the next frame through a Handler and EngineDrawTask. Preference
 * changes in "clocksettings" rewrite the wallpaper's settings, the text scale, the temperature
 * strings and the clock x position. Surface changes set the screen size and rebuild the mask.
 * Visibility changes start or stop the redraw loop.
 */
package kr.co.braretro.technology.clock;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public final class ClockEngine extends WallpaperService.Engine
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Shared state read and written by every callback here: sizes, text, settings and the weather
	 * data.
	 */
	final ClockWallpaper wallpaper;
	private SharedPreferences preferences;
	private final String tag = "ClockEngine";
	
	private float touchX = -1;
	private float touchY = -1;
	/**
	 * Pixel offset from onOffsetsChanged; draw uses its absolute value as the left edge of the
	 * background source rectangle.
	 */
	private float scrollX = 0;
	private float scrollY = 0;
	private float offsetX;	
	/**
	 * Set by visibility callbacks; draw reposts itself only while this is true.
	 */
	private boolean visible;
	/**
	 * Copied from settings.scale in onSharedPreferenceChanged and onSurfaceChanged; multiplies
	 * every text size and vertical offset in draw.
	 */
	private float scale = 1.0f;
	/**
	 * Bound to the looper of the thread that constructs the engine, which then runs drawTask.
	 */
	private final Handler handler = new Handler();
	private final Runnable drawTask = new EngineDrawTask(this);

	public ClockEngine(ClockWallpaper wallpaper)
	{
		// Engine is an inner class of WallpaperService, so the superclass constructor needs the
		// enclosing wallpaper instance.
		wallpaper.super();
		this.wallpaper = wallpaper;	
		preferences = wallpaper.getSharedPreferences("clocksettings", 
				ClockWallpaper.MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(this);
		// A null key loads every setting once, so scale, alignment and formats are set before the
		// first draw.
		onSharedPreferenceChanged(preferences, null);
	}	

	/**
	 * Draws one frame if a canvas can be locked, then removes any pending drawTask and, only while
	 * visible, posts a new one a second later, so at most one redraw stays queued.
	 */
	final void draw() {
		SurfaceHolder surfaceHolder = getSurfaceHolder();
		Rect frame = surfaceHolder.getSurfaceFrame();
		int width = frame.width();
		int height = frame.height();
		Canvas canvas = null;
		try {
			canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				//draw background and mask images
				int startX = Math.abs((int) scrollX);
				Rect src = new Rect(startX, 0, startX + wallpaper.screenWidth, wallpaper.bitmapHeight);
				Rect des = new Rect(0, 0, wallpaper.screenWidth, wallpaper.screenHeight);
				canvas.drawBitmap(ClockWallpaper.backgroundBitmap, src, des, null);
				canvas.drawBitmap(ClockWallpaper.maskBitmap, des, des, null);
		
				Paint timePaint = new Paint();
				timePaint.setAntiAlias(true);
				timePaint.setColor(Color.WHITE);
				timePaint.setTypeface(Typeface.SANS_SERIF);
				// With RIGHT alignment clockWidth is the right edge of each line, with LEFT its
				// left edge; onSharedPreferenceChanged sets clockWidth to match.
				timePaint.setTextAlign((wallpaper.settings.textAlign));
				
				//draw time
				timePaint.setTextSize(100.0f * scale);
				canvas.drawText(wallpaper.timeText, wallpaper.clockWidth, wallpaper.clockHeight, timePaint);
				// Measured at the 100 * scale time size; only the left-aligned AM/PM position uses
				// it.
				int textWidth = (int) timePaint.measureText(wallpaper.timeText);	
	
				//draw am/pm
				timePaint.setTextSize(50.0f * scale);
				// Right-aligned AM/PM sits a fixed 258 * scale left of the right edge, whatever
				// the time's width. Left-aligned, it follows the time with a 10 * scale gap: scale
				// 1, clockWidth 20 and a 300 px time give x 330. Any other alignment draws no
				// AM/PM.
				if (wallpaper.settings.textAlign == Align.RIGHT) {
					canvas.drawText(wallpaper.amPmText,
							(wallpaper.clockWidth - 258.0f * scale), wallpaper.clockHeight,
							timePaint);
				} else if (wallpaper.settings.textAlign == Align.LEFT) {
					canvas.drawText(wallpaper.amPmText,
							(wallpaper.clockWidth + textWidth + 10.0f * scale),
							wallpaper.clockHeight, timePaint);
				}

				//draw date
				timePaint.setTextSize(50.0f * scale);
				// The date baseline is 60 * scale below the time baseline.
				canvas.drawText(wallpaper.dateText, wallpaper.clockWidth,
						(wallpaper.clockHeight + 60.0f * scale),
						timePaint);

				// Weather lines appear only once weather info exists. The double-tap toggle
				// (showForecast) adds the 12-hour block below them.
				if (wallpaper.weatherInfo != null) {
					// Weather lines sit 110, 190, 226 and 250 times scale below the time baseline.
					timePaint.setTextSize(36.0f * scale);
					//draw location, city and country
					canvas.drawText(wallpaper.city + ", " + wallpaper.country,
							wallpaper.clockWidth,
							(wallpaper.clockHeight + 110.0f * scale), timePaint);

					//draw Temperature level 
					timePaint.setTextSize(80.0f * scale);
					canvas.drawText(wallpaper.temperatureText,
							wallpaper.clockWidth,
							(wallpaper.clockHeight + 190.0f * scale),
							timePaint);

					//draw Forecast weather condition
					timePaint.setTextSize(30.0f * scale);
					canvas.drawText(wallpaper.weatherSummary,
							wallpaper.clockWidth,
							(wallpaper.clockHeight + 226.0f * scale),
							timePaint);

					//draw Information of last update time
					timePaint.setTextSize(16.0f * scale);
					// The paint keeps this grey for the lines after it until a later setColor.
					timePaint.setColor(Color.LTGRAY);
					canvas.drawText(wallpaper.updateText,
							wallpaper.clockWidth,
							(wallpaper.clockHeight + 250.0f * scale),
							timePaint);

					if (wallpaper.showForecast) {
						//draw forecast header
						timePaint.setColor(Color.LTGRAY);
						timePaint.setTextSize(36.0f * scale);
						// The forecast block is placed from dateHeight, not clockHeight, at
						// offsets 340 to 500 times scale.
						canvas.drawText("Next 12 Hours", wallpaper.clockWidth,
								(wallpaper.dateHeight + 340.0f * scale),
								timePaint);

						//draw Weather icon for next 12 hours
						if (ClockWallpaper.iconBitmap != null) {
							// The whole icon is drawn enlarged by scale. Right-aligned, its left
							// edge is 180 * scale left of clockWidth: scale 1, iconWidth 64 and
							// clockWidth 700 give x 520 to 584. Left-aligned, it starts at
							// clockWidth. Any other alignment keeps the first rectangle, which
							// matches the right-aligned one.
							Rect iconSrc = new Rect(0, 0, wallpaper.iconWidth, wallpaper.iconHeight);
							Rect iconDst = new Rect((int) (wallpaper.clockWidth - 180.0f
									* scale), (int) (wallpaper.dateHeight + 360.0f
									* scale), (int) (wallpaper.clockWidth
									+ wallpaper.iconWidth * scale - 180.0f * scale),
									(int) (wallpaper.iconHeight * scale
											+ wallpaper.dateHeight + 360.0f * scale));

							if (wallpaper.settings.textAlign == Align.RIGHT) {
								iconDst = new Rect((int) (wallpaper.clockWidth - 180.0f
										* scale), (int) (wallpaper.dateHeight + 360.0f
										* scale), (int) (wallpaper.clockWidth
										+ wallpaper.iconWidth * scale - 180.0f * scale),
										(int) (wallpaper.iconHeight * scale
												+ wallpaper.dateHeight + 360.0f * scale));
							} else if (wallpaper.settings.textAlign == Align.LEFT) {
								iconDst = new Rect(wallpaper.clockWidth,
										(int) (wallpaper.dateHeight + 360.0f * scale),
										(int) (wallpaper.clockWidth + wallpaper.iconWidth
												* scale), (int) (wallpaper.iconHeight * scale
												+ wallpaper.dateHeight + 360.0f * scale));
							}
							canvas.drawBitmap(ClockWallpaper.iconBitmap, iconSrc, iconDst, null);
						}					
						else
						{
							Log.e(tag,"mWeatherIcon == null");
						}

						//draw High temperature level 
						timePaint.setTextSize(30.0f * scale);
						timePaint.setColor(Color.YELLOW);
						// High temperature at 380 * scale below dateHeight in yellow, low at 460
						// in white.
						canvas.drawText("H" + wallpaper.highTemp, wallpaper.clockWidth,
								(wallpaper.dateHeight + 380.0f * scale),
								timePaint);

						//draw Low temperature level 
						timePaint.setTextSize(30.0f * scale);
						timePaint.setColor(Color.WHITE);
						canvas.drawText("L" + wallpaper.lowTemp, wallpaper.clockWidth,
								(wallpaper.dateHeight + 460.0f * scale),
								timePaint);

						//draw Forecast weather condition
						timePaint.setTextSize(26.0f * scale);
						timePaint.setColor(Color.WHITE);
						canvas.drawText(wallpaper.forecastText,
								wallpaper.clockWidth,
								(wallpaper.dateHeight + 500.0f * scale),
								timePaint);
					}
				}

				//draw status text
				if (!wallpaper.enabled) {
					// Only shown while the wallpaper is not enabled: two lines centred on the
					// screen, the second 40 px lower, an offset that scale does not change.
					timePaint.setTextSize(26.0f * scale);
					timePaint.setColor(Color.WHITE);
					timePaint.setTextAlign(Align.CENTER);
					canvas.drawText(wallpaper.statusText,
							(wallpaper.screenWidth / 2), (wallpaper.screenHeight / 2), timePaint);
					canvas.drawText("Try again later",
							(wallpaper.screenWidth / 2), (wallpaper.screenHeight / 2) + 40, timePaint);
				}
			}
		} finally {
			// Unlocking in finally posts the canvas even if a draw call throws.
			if (canvas != null)
				surfaceHolder.unlockCanvasAndPost(canvas);
		}
		handler.removeCallbacks(drawTask);
		if (visible) {
			handler.postDelayed(drawTask, 1000);
		}
	}
	
	/**
	 * Clears any draw queued before the surface exists.
	 */
	@Override
	public final void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		Log.d(tag, "onCreate");
		handler.removeCallbacks(drawTask);		
	}

	@Override
	public final void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
		// Stored on the wallpaper; draw here takes its sizes from screenWidth and screenHeight
		// instead.
		wallpaper.wallpaperWidth = desiredWidth;
		wallpaper.wallpaperHeight = desiredHeight;
		Log.d(tag, "onDesiredSizeChanged desiredWidth=" + desiredWidth
				+ ", desiredHeight=" + desiredHeight);
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy");
		// Undoes the registration made in the constructor.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}		

	@Override
	public final void onOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep, int xPixelOffset,
			int yPixelOffset) {
		// Each home-screen scroll stores the offsets and redraws at once, so the background
		// follows the scroll.
		scrollX = xPixelOffset;
		scrollY = yPixelOffset;
		offsetX = xOffset;	
		draw();		
	}
	
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Every setting is reread whatever the key. Each value is a string parsed with
		// Integer.parseInt, so a non-numeric value throws NumberFormatException. The defaults are
		// time format 0, date format 0, temperature 0, font size 1 and right alignment.
		Log.d(tag,"onSharedPreferenceChanged key=" + key);
		String tf = preferences.getString("clock_timeforamt","0");
		Log.d(tag,"timeformat=" + tf);
		String df = preferences.getString("clock_dateforamt","0");
		Log.d(tag,"dateformat=" + df);
		//0 F and 1 C
		String temperature = preferences.getString("clock_temperature","0");
		Log.d(tag,"temperature="+temperature);
		//0 small, 1 medium, 2 large
		String fs = preferences.getString("clock_fontsize","1");
		Log.d(tag,"fontsize="+fs);
		//0 left, 1 right
		String talign = preferences.getString("clock_textalign","1");
		Log.d(tag,"textalign="+ talign);
		wallpaper.settings.hourFormat = Integer.parseInt(tf);
		// The date choice is also stored in dateFormatIndex. A value outside 0-2 keeps the previous
		// dateFormat.
		switch(wallpaper.settings.dateFormatIndex = Integer.parseInt(df))
		{
			case 0: wallpaper.settings.dateFormat = "EEEEEEEE, MMM dd";
					break;
			case 1: wallpaper.settings.dateFormat = "EEE, MMM d, ''yy";
					break;
			case 2: wallpaper.settings.dateFormat = "yyyy MM dd";
					break;
		}
		
		wallpaper.settings.tempUnit = Integer.parseInt(temperature);
		// Font size picks from a table chosen by sizeLevel: 0 gives 0.46, 0.7 or 0.9, and 1 gives
		// 0.66, 1.0 or 1.3. Any other sizeLevel or font size leaves scale unchanged.
		int fontSize = Integer.parseInt(fs);
			
		if(wallpaper.settings.sizeLevel == 0)
		{
			switch(fontSize)
			{
				case 0: wallpaper.settings.scale = 0.46000004f;
						break;
				case 1: wallpaper.settings.scale = 0.7f;
						break;
				case 2: wallpaper.settings.scale = 0.9f;
						break;
			}
		}
		else if(wallpaper.settings.sizeLevel == 1)
		{
			switch(fontSize)
			{
				case 0: wallpaper.settings.scale = 0.66f;
						break;
				case 1: wallpaper.settings.scale = 1.0f;
						break;
				case 2: wallpaper.settings.scale = 1.3f;
						break;
			}
		}
		
		// 0 means LEFT and 1 means RIGHT; any other value keeps the previous alignment.
		switch(Integer.parseInt(talign))
		{
			case 0:wallpaper.settings.textAlign = Align.LEFT; break;
			case 1:wallpaper.settings.textAlign = Align.RIGHT; break;
		}		
		scale = wallpaper.settings.scale;
		
		// Temperature strings are rebuilt only when weather exists. Unit 0 takes the Fahrenheit
		// reading plus "ºF" and asks getTemperature with first argument 2. Every other unit takes
		// Celsius plus "ºC" with argument 1, so a Celsius reading of "21" shows "21ºC". High and
		// low get only the º sign.
		if (wallpaper.weatherInfo != null) {
			if (wallpaper.settings.tempUnit == 0) {
				wallpaper.temperatureText = wallpaper.weatherInfo
						.getTemperatureF();
				wallpaper.temperatureText += "\u00BAF";
				wallpaper.highTemp = wallpaper.weatherInfo.getTemperature(
						2, 0);
				wallpaper.lowTemp = wallpaper.weatherInfo.getTemperature(
						2, 1);
				wallpaper.highTemp += "\u00BA";
				wallpaper.lowTemp += "\u00BA";
			} else {
				wallpaper.temperatureText = wallpaper.weatherInfo
						.getTemperatureC();
				wallpaper.temperatureText += "\u00BAC";
				wallpaper.highTemp = wallpaper.weatherInfo.getTemperature(
						1, 0);
				wallpaper.lowTemp = wallpaper.weatherInfo.getTemperature(
						1, 1);
				wallpaper.highTemp += "\u00BA";
				wallpaper.lowTemp += "\u00BA";
			}
		}
		
		// Keeps a 20 px margin from the aligned edge; e.g. a right-aligned 720 px screen puts
		// clockWidth at 700.
		if(wallpaper.settings.textAlign == Align.RIGHT)
		{
			wallpaper.clockWidth = wallpaper.screenWidth - 20;
		}
		else if(wallpaper.settings.textAlign == Align.LEFT)
		{
			wallpaper.clockWidth = 20;
		}		
	}
	
	@Override
	public final void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
			int height) {
		// Records the new size, applies adjustLayoutForWidth, then copies settings.scale so draw
		// uses the value it leaves. The clock x position is recomputed because screenWidth may
		// have changed.
		super.onSurfaceChanged(surfaceHolder, format, width, height);
		Log.d(tag, "onSurfaceChanged width=" + width + ", height="
				+ height);		
		
		wallpaper.screenWidth = width;
		wallpaper.screenHeight = height;
		wallpaper.adjustLayoutForWidth(width);
		scale = wallpaper.settings.scale;
		
		if(wallpaper.settings.textAlign == Align.RIGHT)
		{
			wallpaper.clockWidth = wallpaper.screenWidth - 20;
		}
		else if(wallpaper.settings.textAlign == Align.LEFT)
		{
			wallpaper.clockWidth = 20;
		}
		
		// Replaces the shared static mask with one scaled from its resource exactly to the surface,
		// so draw can use a single rectangle.
		ClockWallpaper.maskBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.alpha_mask), wallpaper.screenWidth, wallpaper.screenHeight, true);
		// Draws at the new size; this also starts the one-second loop if visible.
		draw();
	}

	@Override
	public final void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
		Log.d(tag, "onSurfaceCreated");
	}

	@Override
	public final void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
		Log.d(tag, "onSurfaceDestroyed");
		// Stops further reposting so no draw runs after the surface is gone.
		visible = false;		
		handler.removeCallbacks(drawTask);
	}
	
	@Override
	public final void onTouchEvent(MotionEvent motionEvent) {

		// Move events record the pointer position and other actions reset it to -1. Every event is
		// then passed to the wallpaper's gesture detector.
		int action = motionEvent.getAction();
		if (action == MotionEvent.ACTION_MOVE) {
			touchX = motionEvent.getX();
			touchY = motionEvent.getY();
		} else {
			touchX = touchY = -1;
		}
		wallpaper.gestureDetector.onTouchEvent(motionEvent);
	}	

	@Override
	public final void onVisibilityChanged(boolean visible) {
		Log.d(tag, "onVisibilityChanged visible=" + visible);		
		this.visible = visible;
		// Showing draws at once, which queues the next frame. Hiding drops the queued frame, and
		// visible being false keeps draw from posting another.
		if(visible)
		{
			draw();
		}
		else
		{
			handler.removeCallbacks(drawTask);
		}
	}
		
}
