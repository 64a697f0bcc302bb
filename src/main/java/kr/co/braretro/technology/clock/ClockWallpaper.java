/*
 * Live wallpaper service that keeps clock text and weather images in fields for the engine it
 * creates. onCreate builds the settings, sizes default bitmaps and starts two timers: one calls
 * updateTime every second, the other posts message 1 every ten minutes. Location and weather work
 * then runs through the handler: message 1 picks a location, updateLocation stores it and posts
 * message 2, and message 100 hands a WeatherInfo to updateWeather, which rebuilds the weather
 * strings and bitmaps. onDestroy stops location updates and both timers.
 */
package kr.co.braretro.technology.clock;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ClockWallpaper extends WallpaperService {

	public boolean enabled = true;
	private final String logTag = "ClockWallpaper";
	private LocationManager locationManager;
	public String statusText = "";

	/**
	 * Created and started in onCreate and cancelled in onDestroy.
	 */
	Timer clockTimer;
	TimerTask clockTask;
	Timer weatherTimer;
	TimerTask weatherTask;
	
	Calendar calendar;
	public ClockEngine engine = null;
	public DisplaySettings settings = null;
	Date now;
	Location lastLocation = null;
	
	
	// 詳細な時刻
	int year;
	/**
	 * month is 1-based because updateTime adds 1 to Calendar.MONTH, and hour runs 1 to 12 in
	 * 12-hour mode but 0 to 23 otherwise.
	 */
	int month;
	int day;
	int hour;
	int minute;
	int second;
	int amPm;
	boolean loading;
	
	// 解像度関連
	int bitmapWidth = 480;
	/**
	 * bitmapWidth and bitmapHeight take the wallpaper size at the end of each updateWeather.
	 */
	int bitmapHeight = 800;
	int screenWidth = 480;
	int screenHeight = 800;
	/**
	 * Weather icons are scaled to this 175 x 120 size in both onCreate and updateWeather.
	 */
	int iconWidth = 175;
	int iconHeight = 120;

	/**
	 * These are defaults until onCreate replaces wallpaperWidth and wallpaperHeight with the
	 * WallpaperManager's desired minimum size, when the launcher has set one.
	 */
	int wallpaperWidth = bitmapWidth * 2;
	int wallpaperHeight = 800;
	
	// 時計・日付表示領域サイズ
	int clockWidth = 460;
	/**
	 * adjustLayoutForWidth sets clockHeight and dateHeight to 240 on screens up to 480 wide and to
	 * 260 from 720; widths in between keep 260.
	 */
	int clockHeight = 260;
	
	int dateWidth = 460;
	int dateHeight = 260;
	
	/**
	 * The forecast code indexes this array directly, so only 0 to 47 are valid indexes; 3200 is
	 * handled separately in updateWeather.
	 */
	private Integer[] iconIds = { R.drawable.ic_condition00,
			R.drawable.ic_condition01, R.drawable.ic_condition02,
			R.drawable.ic_condition03, R.drawable.ic_condition04,
			R.drawable.ic_condition05, R.drawable.ic_condition06,
			R.drawable.ic_condition07, R.drawable.ic_condition08,
			R.drawable.ic_condition09, R.drawable.ic_condition10,
			R.drawable.ic_condition11, R.drawable.ic_condition12,
			R.drawable.ic_condition13, R.drawable.ic_condition14,
			R.drawable.ic_condition15, R.drawable.ic_condition16,
			R.drawable.ic_condition17, R.drawable.ic_condition18,
			R.drawable.ic_condition19, R.drawable.ic_condition20,
			R.drawable.ic_condition21, R.drawable.ic_condition22,
			R.drawable.ic_condition23, R.drawable.ic_condition24,
			R.drawable.ic_condition25, R.drawable.ic_condition26,
			R.drawable.ic_condition27, R.drawable.ic_condition28,
			R.drawable.ic_condition29, R.drawable.ic_condition30,
			R.drawable.ic_condition31, R.drawable.ic_condition32,
			R.drawable.ic_condition33, R.drawable.ic_condition34,
			R.drawable.ic_condition35, R.drawable.ic_condition36,
			R.drawable.ic_condition37, R.drawable.ic_condition38,
			R.drawable.ic_condition39, R.drawable.ic_condition40,
			R.drawable.ic_condition41, R.drawable.ic_condition42,
			R.drawable.ic_condition43, R.drawable.ic_condition44,
			R.drawable.ic_condition45, R.drawable.ic_condition46,
			R.drawable.ic_condition47 };
	
	/**
	 * Background images, indexed by the current-condition code in updateWeather, while iconIds is
	 * indexed by the forecast code; each array holds 48 entries, for codes 0 to 47.
	 */
	private Integer[] conditionIds = { R.drawable.condition00,
			R.drawable.condition01, R.drawable.condition02,
			R.drawable.condition03, R.drawable.condition04,
			R.drawable.condition05, R.drawable.condition06,
			R.drawable.condition07, R.drawable.condition08,
			R.drawable.condition09, R.drawable.condition10,
			R.drawable.condition11, R.drawable.condition12,
			R.drawable.condition13, R.drawable.condition14,
			R.drawable.condition15, R.drawable.condition16,
			R.drawable.condition17, R.drawable.condition18,
			R.drawable.condition19, R.drawable.condition20,
			R.drawable.condition21, R.drawable.condition22,
			R.drawable.condition23, R.drawable.condition24,
			R.drawable.condition25, R.drawable.condition26,
			R.drawable.condition27, R.drawable.condition28,
			R.drawable.condition29, R.drawable.condition30,
			R.drawable.condition31, R.drawable.condition32,
			R.drawable.condition33, R.drawable.condition34,
			R.drawable.condition35, R.drawable.condition36,
			R.drawable.condition37, R.drawable.condition38,
			R.drawable.condition39, R.drawable.condition40,
			R.drawable.condition41, R.drawable.condition42,
			R.drawable.condition43, R.drawable.condition44,
			R.drawable.condition45, R.drawable.condition46,
			R.drawable.condition47 };

	/**
	 * The first three are rebuilt by updateTime and the rest by updateWeather; starting empty
	 * keeps them non-null before the first update.
	 */
	String amPmText = "";
	String timeText = "";
	String dateText = "";
	String country = "";
	String city = "";
	String weatherSummary = "";
	String weatherExtra = "";
	String temperatureText = "";
	String updateText = "";

	// 予報データ
	String forecastDay = "";
	/**
	 * Copied from weatherInfo.forecast in updateWeather; highTemp and lowTemp are then overwritten
	 * with the unit-specific values.
	 */
	String forecastDate = "";
	String highTemp = "";
	String lowTemp = "";
	String forecastText = "";
	String forecastCode = "";

	/**
	 * Static, so all instances of the service share one background, icon and mask.
	 */
	static Bitmap backgroundBitmap;
	static Bitmap iconBitmap;
	static Bitmap maskBitmap;
	/**
	 * Set by the handler from message 100 just before it calls updateWeather.
	 */
	WeatherInfo weatherInfo = null;
	/**
	 * Replaced by a new task for each message 2 that finds a stored location.
	 */
	WeatherFetchTask geocodeTask = null;

	// 位置情報が取得されたかどうかのフラグ
	boolean locationReceived = false;

	/**
	 * A double tap flips this, which shows or hides the 12-hour forecast block; see the top-level
	 * TapToggleListener.
	 */
	public boolean showForecast = false;

	/**
	 * タップ検出用
	 */
	GestureDetector gestureDetector;

	/**
	 * イベントハンドラ
	 */
	Handler handler = new WallpaperHandler(this);

	/**
	 * タップ検出用のリスナー
	 */
	private class TapToggleListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Every touch begins here, so showForecast is always false once a new gesture starts.
		 * Returning true keeps the detector reporting the rest of the gesture.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			if (!showForecast)
				return true;
			else
				showForecast = false;

			return true;
		}

		/**
		 * This follows onDown on the same tap, so a tap leaves showForecast true. A drag past the
		 * touch slop never reaches here and leaves it false.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(logTag, "onSingleTap");

			showForecast = true;

			return true;
		}
	}
	
	// ロケーションマネージャから取得したロケーションを、ロケーション変数に格納する
	private Location getLocationForProvider(String providerName) {
		// On an enabled provider this registers locationListener for updates every 60 seconds or
		// 1000 metres, then returns the cached fix, which may be null; a disabled provider gives
		// null and registers nothing.
		Location location = null;
		if (locationManager.isProviderEnabled(providerName)) {
			locationManager.requestLocationUpdates(providerName, 60000, 1000,
					locationListener);
			location = locationManager.getLastKnownLocation(providerName);
		}
		return location;
	}

	/**
	 * A single listener instance, so removeUpdates with it clears every registration made by
	 * getLocationForProvider.
	 */
	private final LocationListener locationListener = new LocationUpdateListener(this);

	/**
	 * 天気情報から表示内容と画像を更新します
	 */
	final void updateWeather() {
		// Runs on the handler's thread after message 100; with no weatherInfo both codes stay 0,
		// so the index 0 images are used.
		Log.d(logTag, "updateWeather() mDesiredWidth=" + wallpaperWidth
				+ ", mDesiredHeight=" + wallpaperHeight);

		int weatherCode = 0;
		int forecastIconCode = 0;

		// 天気予報データの場合
		if (weatherInfo != null) {
			// An empty code counts as 0; a non-numeric code makes parseInt throw
			// NumberFormatException.
			if (weatherInfo.getCode().compareTo("") != 0) {
				weatherCode = Integer.parseInt(weatherInfo.getCode());
			} else {
				weatherCode = 0;
			}
			
			// City and country are read through SharedIO with an empty default rather than taken
			// from weatherInfo.
			SharedIO sio = new SharedIO(getApplicationContext());
			city = sio.readString("Clock", "city", "");
			country = sio.readString("Clock", "country", "");
			weatherSummary = weatherInfo.getSummary();
			weatherExtra = weatherInfo.getExtra();
			temperatureText = "";

			// 天気予報
			Forecast f = weatherInfo.forecast;
			// Without a forecast, forecastIconCode stays 0 and the previous forecast strings are
			// kept.
			if (f != null) {
				forecastDay = f.day;
				forecastDate = f.date;
				highTemp = f.high;
				lowTemp = f.low;
				forecastText = f.text;
				forecastCode = f.code;
				forecastIconCode = Integer.parseInt(f.code);
			}

			// tempUnit 0 means Fahrenheit; getTemperature gets 2 here and 1 for Celsius as its
			// first argument, and 0 for the high or 1 for the low as its second, so "72" becomes
			// "72ºF".
			if (settings.tempUnit == 0) {
				temperatureText = weatherInfo.getTemperatureF();
				temperatureText += "ºF";

				highTemp = weatherInfo.getTemperature(2, 0);
				lowTemp = weatherInfo.getTemperature(2, 1);

				highTemp += "º";
				lowTemp += "º";
			} else {
				temperatureText = weatherInfo.getTemperatureC();
				temperatureText += "ºC";

				highTemp = weatherInfo.getTemperature(1, 0);
				lowTemp = weatherInfo.getTemperature(1, 1);

				highTemp += "º";
				lowTemp += "º";
			}

			updateText = weatherInfo.getUpdateText();
		} else {
			Log.d("Clock", "mWeatherInfo == null");
		}

		// 3200 is the only code outside the 0 to 47 arrays, for either code. Any other value below
		// 0 or above 47 throws ArrayIndexOutOfBoundsException.
		if (weatherCode == 3200) {
			backgroundBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.condition3200);
			iconBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_condition3200);
		} else {
			// For example, weatherCode 26 with forecast code 3200 gives the condition26 background
			// and the 3200 icon.
			backgroundBitmap = BitmapFactory.decodeResource(getResources(),
					conditionIds[weatherCode]);
			iconBitmap = BitmapFactory.decodeResource(getResources(), forecastIconCode == 3200
					? R.drawable.ic_condition3200 : iconIds[forecastIconCode]);
		}

		// Rescaling on every update keeps the background at the current wallpaperWidth x
		// wallpaperHeight.
		backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
				wallpaperWidth, wallpaperHeight, true);
		iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconWidth,
				iconHeight, true);

		// 予報に天気予報の画像を設定する
		if (weatherInfo != null && weatherInfo.forecast != null) {
			// The forecast holds a reference to the same scaled icon, not a separate copy.
			weatherInfo.forecast.icon = iconBitmap;
		}

		// ビットマップサイズの設定
		bitmapWidth = wallpaperWidth;
		bitmapHeight = wallpaperHeight;
	}

	/**
	 * 画面サイズが狭い場合の補正
	 */
	final void adjustLayoutForWidth(int width) {
		// 幅が480まで推奨パターン
		if (width <= 480) {
			// Called from onCreate with the display width: 480 gives sizeLevel 0 and heights of
			// 240, 1080 gives 1 and 260, and 600 changes nothing.
			settings.sizeLevel = 0;
			clockHeight = 240;
			dateHeight = 240;
		} else if (width >= 720) {
			settings.sizeLevel = 1;
			clockHeight = 260;
			dateHeight = 260;
		}
	}

	/**
	 * 位置情報を更新します
	 */
	public final void updateLocation(Location location) {
		// Reached from chooseBestLocation and from locationListener; it only stores the fix and
		// posts message 2, so the query starts on the handler's thread.
		Log.d("ClockWallpaper", "updateLocation location Latitude="
				+ location.getLatitude() + ", Longitude="
				+ location.getLongitude());

		if (location != null) {
			lastLocation = location;
		}

		// handlerにジオコードを発行させるための要求を送る
		handler.sendEmptyMessage(2);
	}

	/**
	 * Runs on message 1: it clears old registrations, registers again on each enabled provider and
	 * compares the two cached fixes; with neither fix nothing is sent, and a later fix comes
	 * through the listener.
	 */
	final void chooseBestLocation() {
		// 以前のリスナーが残っているかもしれないので、まずアクティブなリスンをすべてクリアします
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}

		final Location gpsLocation = getLocationForProvider(
				LocationManager.GPS_PROVIDER);
		final Location networkLocation = getLocationForProvider(
				LocationManager.NETWORK_PROVIDER);

		// With only one fix available, that fix is used as it is.
		if (gpsLocation == null || networkLocation == null) {
			// どちらか一方の情報のみが取得できている場合は、それを使用する
			if (gpsLocation != null) {
				updateLocation(gpsLocation);
			} else if (networkLocation != null) {
				updateLocation(networkLocation);
			}
		} else {
			// 両方とも取得できた場合は、最も適していると思われるものを採用する
			Location bestLocation = networkLocation;
			if (networkLocation != null) {
				final long deltaTime = gpsLocation.getTime()
						- networkLocation.getTime();
				// Two minutes marks a fix as much newer: GPS time 500000 ms against network time
				// 320000 ms gives deltaTime 180000, so GPS wins outright.
				final boolean gpsMuchNewer = deltaTime > 120000L;
				final boolean networkMuchNewer = deltaTime < -120000L;
				final boolean newer = deltaTime > 0L;

				if (gpsMuchNewer) {
					bestLocation = gpsLocation;
				} else if (!networkMuchNewer) {
					// Accuracy is a radius in metres, so smaller is better; the cast truncates
					// toward zero, so 8.0 - 30.5 = -22.5 becomes -22 and GPS wins, while any gap
					// under 1 metre counts as equal.
					final int accuracyDelta = (int) (gpsLocation.getAccuracy() - networkLocation
							.getAccuracy());
					final boolean lessAccurate = accuracyDelta > 0;
					final boolean moreAccurate = accuracyDelta < 0;
					final boolean significantlyLessAccurate = accuracyDelta > 200;
					final String gpsProvider = gpsLocation.getProvider();
					final String networkProvider = networkLocation
							.getProvider();

					final boolean sameProviders = gpsProvider == null ? networkProvider == null
							: gpsProvider.equals(networkProvider);

					// The order matters: more accurate GPS wins, then newer GPS that is not less
					// accurate, then newer GPS at most 200 metres worse from the same provider;
					// otherwise network wins.
					if (moreAccurate) {
						bestLocation = gpsLocation;
					} else if (newer && !lessAccurate) {
						bestLocation = gpsLocation;
					} else if (newer && !significantlyLessAccurate
							&& sameProviders) {
						bestLocation = gpsLocation;
					} else {
						bestLocation = networkLocation;
					}
				} else {
					bestLocation = networkLocation;
				}
			}
			updateLocation(bestLocation);
		}
	}

	/**
	 * 位置情報の更新を停止します
	 */
	final void stopLocationUpdates() {
		// Called once a query starts on message 2 and from onDestroy; the next message 1 registers
		// again.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
	
	public final void updateTime() {
		// Runs every second on the clock timer's thread, not the main thread, and reads settings,
		// so onCreate must create settings before the timer starts.
		calendar = Calendar.getInstance();
		now = calendar.getTime();
		
		// 年月日
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DATE);

		// 時刻
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		amPm = calendar.get(Calendar.AM_PM);	// 0が午前、1が午後
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);

		// In 12-hour mode, HOUR_OF_DAY 0 becomes 12 AM, 13 becomes 1 PM and 12 stays 12 PM.
		if (settings.hourFormat == 0) {
			// 12時間制利用時の処理
			if (hour > 12) {
				hour -= 12;
			}

			if (hour == 0) {
				hour = 12;
			}

			if (amPm == 0) {
				amPmText = "AM";
			} else {
				amPmText = "PM";
			}
		} else {
			// 24時間制利用時の処理
			amPmText = "";
			hour = calendar.get(Calendar.HOUR_OF_DAY);
		}

		String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
		// Two-digit padding turns 9:05 into "09:05"; AM or PM stays in amPmText and is not added
		// here.
		timeText = String.format("%02d:%02d", hour, minute);

		// Locale.US keeps day and month names in English whatever the device locale is.
		SimpleDateFormat sdf = new SimpleDateFormat(settings.dateFormat,
				Locale.US);
		dateText = sdf.format(new Date());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// The clock ticks every second, starting at once; the location and weather cycle starts
		// after one second and repeats every 600000 ms, which is ten minutes.
		final long timeStep = 1000;
		final long locationDelay = 1000;
		final long locationStep = 600000;

		Log.d(logTag, "onCreate");

		// 設定のインスタンスの作成
		settings = new DisplaySettings();

		// ジェスチャー用の変数を作成
		gestureDetector = new GestureDetector(this,
				new kr.co.braretro.technology.clock.TapToggleListener(this));

		// 横幅・縦幅の取得
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// The screen size in pixels, used for the layout and to scale the mask.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		adjustLayoutForWidth(screenWidth);

		// 既定の壁紙サイズを取得する
		WallpaperManager wallpaperManager = WallpaperManager
				.getInstance(getApplicationContext());
		// A set size (0 or less means none) replaces the 960 x 800 default and sizes the background.
		int desiredWidth = wallpaperManager.getDesiredMinimumWidth();
		int desiredHeight = wallpaperManager.getDesiredMinimumHeight();
		if (desiredWidth > 0 && desiredHeight > 0) {
			wallpaperWidth = desiredWidth;
			wallpaperHeight = desiredHeight;
		}

		// 天気
		backgroundBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.condition3200);
		// Until weather arrives, the code 3200 background and icon are shown, scaled the same way
		// as in updateWeather.
		backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
				wallpaperWidth, wallpaperHeight, true);

		iconBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_condition3200);
		iconBitmap = Bitmap.createScaledBitmap(iconBitmap,
				iconWidth, iconHeight, true);

		// マスク
		maskBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.alpha_mask);
		// The mask is scaled to the screen size, not to the wallpaper size.
		maskBitmap = Bitmap.createScaledBitmap(maskBitmap, screenWidth,
				screenHeight, true);

		// 位置情報の取得開始
		locationManager = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);

		locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		clockTimer = new Timer();
		clockTask = new ClockTickTask(this);

		// 時計動作開始
		Log.d(logTag, "startTimer");
		// A delay of 0 runs the first updateTime at once on the timer's thread.
		clockTimer.schedule(clockTask, 0, timeStep);

		// This task only posts message 1, so the location and weather steps run on the handler's
		// thread.
		weatherTimer = new Timer();
		weatherTask = new LocationRefreshTask(this);

		// ネットワークからの天気情報取得処理タスク開始
		weatherTimer.schedule(weatherTask, locationDelay, locationStep);
	}

	@Override
	public Engine onCreateEngine() {
		Log.d(logTag, "onCreateEngine");

		// Each call replaces the engine field, so it holds only the newest engine.
		engine = new ClockEngine(this);
		return engine;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(logTag, "onDestroy");
		// Timer.cancel lets a task that is already running finish but runs no further ones.
		stopLocationUpdates();

		Log.d(logTag, "stopTimer");
		clockTimer.cancel();
		weatherTimer.cancel();
	}
}
