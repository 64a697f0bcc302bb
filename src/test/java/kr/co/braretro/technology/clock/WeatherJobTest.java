/*
 * Follows the weather path against WeatherServer: a GPS location leads to geocoding, then a feed,
 * then the texts and bitmaps on screen. It also covers a missing service, raw fetch queries, feeds
 * with an unusual forecast, and the rules chooseBestLocation uses to pick between GPS and network
 * locations.
 */
package kr.co.braretro.technology.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherJobTest {
	private HttpServer server;

	/**
	 * Stopped after each test so port 80 is free for the next start.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void fixLeadsToWeatherOnScreen() throws Exception {
		server = WeatherServer.start(80, "stubs/places.tsv");
		ClockWallpaper wallpaper = Host.startService();
		ClockEngine engine = Host.attach(wallpaper);
		Host.locate(LocationManager.GPS_PROVIDER, 37.4, 127.1);

		assertTrue(Host.await(() -> wallpaper.weatherInfo != null));
		assertEquals("Seoul", wallpaper.city);
		assertEquals("South Korea", wallpaper.country);
		assertTrue(Host.description(ClockWallpaper.backgroundBitmap).contains("drawable/condition32 "));
		assertTrue(Host.description(ClockWallpaper.iconBitmap).contains("drawable/ic_condition31 "));
		// The default temperature setting shows Fahrenheit: the current -3 C is -5.4 + 32 = 26.6,
		// rounded to 27.
		assertEquals("27\u00BAF", wallpaper.temperatureText);

		RuntimeEnvironment.getApplication().getSharedPreferences("clocksettings",
				Context.MODE_PRIVATE).edit().putString("clock_temperature", "1").commit();
		// Checked straight after commit with no looper run, so the change applies at once.
		assertEquals("-3\u00BAC", wallpaper.temperatureText);
		Host.frame(engine).resetCanvasHistory();
		engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
		List<String> texts = Host.texts(engine);
		// Index 3 onward follows the time, AM/PM and date texts at 0 to 2.
		assertEquals("Seoul, South Korea", texts.get(3));
		assertEquals("-3\u00BAC", texts.get(4));
		assertEquals("Sunny", texts.get(5));
		assertTrue(texts.get(6).startsWith("Last update: "));

		// The refresh timer's next round, after a fix far away.
		Host.locate(LocationManager.GPS_PROVIDER, 51.3, 0.2);
		// Message 1 starts the refresh round now instead of waiting for the timer; the new
		// location near London leads to a London feed.
		wallpaper.handler.sendEmptyMessage(1);
		assertTrue(Host.await(() -> wallpaper.city.equals("London")));
		assertEquals("United Kingdom", wallpaper.country);
	}

	@Test
	public void noWeatherWhenTheServiceFails() throws Exception {
		// No server is started here, so the geocode request fails and the task finishes with "".
		ClockWallpaper wallpaper = Host.startService();
		Host.locate(LocationManager.GPS_PROVIDER, 37.4, 127.1);
		assertTrue(Host.await(() -> wallpaper.geocodeTask != null
				&& wallpaper.geocodeTask.getStatus() == AsyncTask.Status.FINISHED));
		assertEquals("", wallpaper.geocodeTask.get());
		assertNull(wallpaper.weatherInfo);

		server = WeatherServer.start(80, "stubs/places.tsv");
		// With the server up, woeid 1 is not in the table, so the feed answers 404 and the client
		// returns null.
		assertNull(WeatherClient.getInstance().fetchWeatherInfo("1"));
	}

	/** Each query of one task goes out alone, as WallpaperHandler words it. */
	@Test
	public void fetchTaskSendsEachQueryAlone() throws Exception {
		server = WeatherServer.start(80, "stubs/places.tsv");
		ClockWallpaper wallpaper = Host.startService();
		// doInBackground runs on the test thread with two queries. The London query comes second,
		// so finding London shows that the second query was sent too.
		String response = new WeatherFetchTask(wallpaper, wallpaper.handler).doInBackground(
				"select * from geo.placefinder where text='37.4,127.1' and gflags='R'",
				"select * from geo.placefinder where text='51.3,0.2' and gflags='R'");
		assertTrue(response.contains("<city>London</city>"));
	}

	private static WeatherInfo feed(String forecast) throws Exception {
		// Builds a minimal feed: the yweather prefix is declared so the XML parses, and there is
		// no location, units or atmosphere element, so those fields are "".
		return new WeatherInfo(YqlXmlParser.parseDocument("<rss xmlns:yweather=\"y\"><channel>"
				+ "<yweather:condition text=\"Sunny\" code=\"32\" temp=\"20\" date=\"now\"/>"
				+ forecast + "</channel></rss>"));
	}

	/** A feed without a forecast day, and one whose forecast is not available (3200). */
	@Test
	public void weatherWithoutAUsualForecast() throws Exception {
		ClockWallpaper wallpaper = Host.startService();
		// Message 100 carries the WeatherInfo; handleMessage is called directly, so no looper run
		// is needed.
		wallpaper.handler.handleMessage(Message.obtain(wallpaper.handler, 100, feed("")));
		assertTrue(Host.description(ClockWallpaper.backgroundBitmap).contains("drawable/condition32 "));
		// The current 20 C is 20 * 9 / 5 + 32 = 68 F.
		assertEquals("68\u00BAF", wallpaper.temperatureText);

		wallpaper.handler.handleMessage(Message.obtain(wallpaper.handler, 100, feed(
				"<yweather:forecast day=\"Wed\" low=\"9\" high=\"21\" text=\"N/A\" code=\"3200\"/>")));
		assertTrue(Host.description(ClockWallpaper.iconBitmap).contains("drawable/ic_condition3200 "));
		// A high of 21 C is 69.8 F, rounded to 70, with no unit letter.
		assertEquals("70\u00BA", wallpaper.highTemp);
	}

	private static Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	/** Names the provider whose fix chooseBestLocation takes, or null for none. */
	private static String choose(ClockWallpaper wallpaper, Location gps, Location network) {
		Host.feed(LocationManager.GPS_PROVIDER, gps);
		Host.feed(LocationManager.NETWORK_PROVIDER, network);
		// Cleared so a location from the previous choose cannot be the answer.
		wallpaper.lastLocation = null;
		wallpaper.chooseBestLocation();
		return wallpaper.lastLocation == null ? null : wallpaper.lastLocation.getProvider();
	}

	@Test
	public void chooseBestLocationRules() {
		ClockWallpaper wallpaper = Host.startService();
		String gps = LocationManager.GPS_PROVIDER;
		String network = LocationManager.NETWORK_PROVIDER;
		// Times are in ms: 150_000 is 2.5 minutes, past the two-minute window, and 60_000 is one
		// minute, inside it. Accuracies 300 and 50 differ by 250 m, over the 200 m limit.
		long t = 1_000_000_000L;

		assertEquals(gps, choose(wallpaper, fix(gps, t, 50), null));
		assertEquals(network, choose(wallpaper, null, fix(network, t, 50)));
		assertNull(choose(wallpaper, null, null));
		// Much newer wins whatever the accuracy.
		assertEquals(gps, choose(wallpaper, fix(gps, t + 150_000, 900), fix(network, t, 10)));
		assertEquals(network, choose(wallpaper, fix(gps, t, 5), fix(network, t + 150_000, 900)));
		// Within two minutes the more accurate wins, even when older.
		assertEquals(gps, choose(wallpaper, fix(gps, t - 60_000, 5), fix(network, t, 50)));
		// Newer but over 200 m less accurate loses.
		assertEquals(network, choose(wallpaper, fix(gps, t + 10_000, 300), fix(network, t, 50)));
	}
}
