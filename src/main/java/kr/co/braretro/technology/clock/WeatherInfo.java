/*
 * Holds the values read once from a parsed weather feed. Each field comes from the first element
 * with the given prefixed tag name, and only the first forecast day is kept. Temperatures stay as
 * the feed's Celsius text and are turned into Fahrenheit only on request.
 */
package kr.co.braretro.technology.clock;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The current weather and the first forecast day of one weather feed, with its temperatures in
 * Celsius.
 */
public final class WeatherInfo {
	/**
	 * The first forecast day, or null when the feed has none.
	 */
	public Forecast forecast = null;

	private final String city;
	private final String country;
	private final String tempUnit;
	private final String humidity;
	private final String visibility;
	private final String code;
	private final String summary;
	private final String temperatureC;
	private final String date;

	/**
	 * A tag or attribute missing from the feed leaves its field as "", never null. The private
	 * fields are fixed after this, while forecast stays public and can be replaced.
	 */
	WeatherInfo(Document doc) {
		city = attribute(doc, "yweather:location", "city");
		country = attribute(doc, "yweather:location", "country");
		tempUnit = attribute(doc, "yweather:units", "temperature");
		humidity = attribute(doc, "yweather:atmosphere", "humidity");
		visibility = attribute(doc, "yweather:atmosphere", "visibility");
		code = attribute(doc, "yweather:condition", "code");
		summary = attribute(doc, "yweather:condition", "text");
		temperatureC = attribute(doc, "yweather:condition", "temp");
		date = attribute(doc, "yweather:condition", "date");
		NodeList days = doc.getElementsByTagName("yweather:forecast");
		if (days.getLength() > 0) {
			// Forecast attributes that the element lacks come back as "" from getAttribute.
			Element day = (Element) days.item(0);
			forecast = new Forecast(day.getAttribute("day"), day.getAttribute("date"),
					day.getAttribute("low"), day.getAttribute("high"),
					day.getAttribute("text"), day.getAttribute("code"));
		}
	}

	/**
	 * Returns the attribute of the first element named tag, or "" when either is absent.
	 */
	private static String attribute(Document doc, String tag, String name) {
		NodeList nodes = doc.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : ((Element) nodes.item(0)).getAttribute(name);
	}

	/**
	 * Converts a Celsius text to whole degrees Fahrenheit.
	 */
	public static String toFahrenheit(String celsius) {
		// The celsius text must parse as a float; "" throws NumberFormatException. Math.round
		// rounds half up: -3 gives -5.4 + 32 = 26.6, shown as 27, and -8 gives 17.6, shown as 18.
		return String.valueOf(Math.round(Float.parseFloat(celsius) * 9 / 5 + 32));
	}

	/**
	 * The forecast's high (which 0) or low (which 1), in Fahrenheit for unit 2 and in Celsius
	 * otherwise; "" when the feed has no forecast.
	 */
	public String getTemperature(int unit, int which) {
		if (forecast == null) {
			return "";
		}
		// Any which other than 0 picks the low.
		String celsius = which == 0 ? forecast.high : forecast.low;
		// Any unit other than 2 returns the feed's Celsius text unchanged.
		return unit == 2 ? toFahrenheit(celsius) : celsius;
	}

	public String getCode() {
		return code;
	}

	public String getSummary() {
		return summary;
	}

	public String getExtra() {
		return "Humidity " + humidity + "%, visibility " + visibility + " km";
	}

	public String getUpdateText() {
		return "Last update: " + date;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getHumidity() {
		return humidity;
	}

	public String getTempUnit() {
		return tempUnit;
	}

	public String getDate() {
		return date;
	}

	public String getVisibility() {
		return visibility;
	}

	public String getTemperatureC() {
		return temperatureC;
	}

	public String getTemperatureF() {
		// Throws NumberFormatException when the feed gave no condition temp.
		return toFahrenheit(temperatureC);
	}
}
