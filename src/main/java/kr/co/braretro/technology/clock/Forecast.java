package kr.co.braretro.technology.clock;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Represents the forecast weather condition information
 */
public final class Forecast {
	/**
	 * These defaults hold only until the constructor runs. It overwrites every text field with its
	 * argument, null included. The icon is never set here.
	 */
	public String day = "";
	public String date = "";
	public String low = "-";
	public String high = "";
	public String text = "";
	public String code = "";
	public Bitmap icon = null;	

	/**
	 * Create a Forecast from the provide parameters
	 * 
	 * @param vDay
	 *            the day of the week the forecast is for
	 * @param vDate
	 *            the date the forecast is for
	 * @param vLow
	 *            the low temperature (in degrees)
	 * @param vHigh
	 *            the high temperature (in degrees)
	 * @param vText
	 *            the descriptive text associated with the forecast
	 * @param vCode
	 *            the code associated with the forecast
	 */
	public Forecast(String vDay, String vDate, String vLow, String vHigh,
			String vText, String vCode) {
		super();
		Log.d("Forecast", "Forecast day=" + vDay + ", date=" + vDate + ", low="
				+ vLow + ", high=" + vHigh + ", text=" + vText + ", code="
				+ vCode);
		this.day = vDay;
		this.date = vDate;
		this.low = vLow;
		this.high = vHigh;
		this.text = vText;
		this.code = vCode;
	}
}
