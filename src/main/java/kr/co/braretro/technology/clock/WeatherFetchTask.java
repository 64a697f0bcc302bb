/*
 * Background task that sends each YQL query string to the YQL endpoint and parses the XML reply.
 * It saves each returned item's woeid, city and country into the "Clock" preferences. When a woeid
 * was found, it loads WeatherInfo through WeatherClient and sends it to the given Handler in a
 * message with what 100. The task result is the last raw reply.
 */
package kr.co.braretro.technology.clock;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents the query task sends YQL query
 */
public final class WeatherFetchTask extends AsyncTask<String, Integer, String> {
	/**
	 * Each encoded query is appended to this base for its own request.
	 */
	String url = "http://query.yahooapis.com/v1/public/yql?q=";
	/**
	 * Opens SharedIO for saving location values.
	 */
	Context context;
	/**
	 * Receives the weather message on its own thread.
	 */
	Handler handler;

	WeatherFetchTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Runs on a worker thread; AsyncTask delivers the returned reply to onPostExecute.
	 */
	@Override
	protected final String doInBackground(String... params) {
		return fetchWeather(params);
	}

	/**
	 * Make a query request to Yahoo
	 * 
	 * @param args
	 *            the queries appended to the YQL url
	 * @return the xml information
	 */
	private String fetchWeather(String... args) {
		// Ends as the last successful reply, null if the last weather lookup failed, or unchanged
		// when a query throws.
		String inputdata = "";
		for (String input : args) {
			try {
				// Each query is URL-encoded as UTF-8 and sent with its own DefaultHttpClient.
				String encodedInput = URLEncoder.encode(input, "UTF-8");
				String query = url + encodedInput;
				Log.d("RequestTask", query);
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet();
				URI uri = new URI(query);
				httpGet.setURI(uri);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				String response = EntityUtils.toString(httpResponse.getEntity());
				Log.d("ClockWallpaper", response);
				YqlXmlParser parser = new YqlXmlParser();
				Document doc = YqlXmlParser.parseDocument(response);
				NodeList nodeList = doc
						.getElementsByTagName(parser.itemTag);
				// Later items overwrite both this value and the three stored keys, so the last
				// item's location wins.
				String woeidStr = null;
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element element = (Element) nodeList.item(i);
					woeidStr = YqlXmlParser.getValue(element,
							parser.woeidKey);
					String cityStr = YqlXmlParser.getValue(element,
							parser.cityKey);
					String countryStr = YqlXmlParser.getValue(element,
							parser.countryKey);
					SharedIO sharedIO = new SharedIO(context);
					sharedIO.writeString("Clock", parser.woeidKey,
							woeidStr);
					sharedIO.writeString("Clock",
							parser.cityKey, cityStr);
					sharedIO.writeString("Clock",
							parser.countryKey, countryStr);					
					
					Log.d("ClockWallpaper", "woeid=" + woeidStr);
				}
				
				// With no item, no weather is fetched, but the reply is still kept as the result.
				if (woeidStr != null) {
					WeatherInfo weatherInfo = WeatherClient.getInstance()
							.fetchWeatherInfo(woeidStr);
					if (weatherInfo == null) {
						Log.e("getWeatherData", "Can not get weather info");
						inputdata = null;
						// Skips the message and the reply assignment and moves on to the next
						// query.
						continue;
					}
					Log.d("getWeatherData",
							"WeatherInfo getCode="
									+ weatherInfo.getCode());
					Log.d("getWeatherData",
							"WeatherInfo getCity="
									+ weatherInfo.getCity());
					Log.d("getWeatherData",
							"WeatherInfo getCountry="
									+ weatherInfo.getCountry());
					Log.d("getWeatherData",
							"WeatherInfo getHumidity="
									+ weatherInfo.getHumidity());
					Log.d("getWeatherData",
							"WeatherInfo getTempUnit="
									+ weatherInfo.getTempUnit());
					Log.d("getWeatherData",
							"WeatherInfo getTemperature C="
									+ weatherInfo
											.getTemperatureC());
					Log.d("getWeatherData",
							"WeatherInfo FAHRENHEIT F="
									+ WeatherInfo
											.toFahrenheit(weatherInfo
													.getTemperatureC()));
					Log.d("getWeatherData",
							"WeatherInfo getDate="
									+ weatherInfo.getDate());
					Log.d("getWeatherData",
							"WeatherInfo getVisibility="
									+ weatherInfo.getVisibility());						
					Message msg= new Message();
					// Code 100 marks a weather result; the WeatherInfo travels in obj.
					msg.what=100;
					msg.obj=weatherInfo; 
					handler.sendMessage(msg);
				}
				inputdata = response;
				
			} catch (Exception e) {
				// Any failure for one query is printed and the loop continues with the next.
				e.printStackTrace();
			}
		}
		return inputdata;
	}	
}
