/*
 * Fetches the weather feed for a woeid with an HTTP GET that asks for Celsius with u=c, then hands
 * the body to YqlXmlParser and the parsed document to WeatherInfo. A status other than 200, and
 * any exception on the way (network, parse or otherwise), is logged and gives null, so callers
 * never see an exception and must check for null.
 */
package kr.co.braretro.technology.clock;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the weather feed for a place, always in Celsius.
 */
public final class WeatherClient {
	/**
	 * Built eagerly and shared; it holds no mutable state, and each fetch makes its own
	 * DefaultHttpClient.
	 */
	private static final WeatherClient instance = new WeatherClient();
	private final String url = "http://weather.yahooapis.com/forecastrss?w=";

	public static WeatherClient getInstance() {
		return instance;
	}

	/**
	 * Returns the weather for the woeid, or null when the feed can't be had or read.
	 */
	public WeatherInfo fetchWeatherInfo(String woeid) {
		try {
			HttpGet httpGet = new HttpGet(url + woeid + "&u=c");
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
			String response = EntityUtils.toString(httpResponse.getEntity());
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				Log.e("WeatherClient", "status " + httpResponse.getStatusLine());
				return null;
			}
			return new WeatherInfo(YqlXmlParser.parseDocument(response));
		} catch (Exception e) {
			Log.e("WeatherClient", "fetchWeatherInfo woeid=" + woeid, e);
			return null;
		}
	}
}
