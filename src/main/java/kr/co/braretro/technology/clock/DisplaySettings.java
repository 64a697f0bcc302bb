package kr.co.braretro.technology.clock;

import android.graphics.Paint;

/**
 * Mutable settings object. updateTime reads hourFormat and dateFormat, and adjustLayoutForWidth
 * writes sizeLevel.
 */
public final class DisplaySettings {

	/**
	 * Text size level for clock string.
	 */
	public int sizeLevel = 0;

	/**
	 * Date format
	 */
	public String dateFormat = "EEEEEEEE, MMM dd";

	/**
	 * Hour format 0: 12-hour format 1: 24-hour format
	 */
	public int hourFormat = 0;

	/**
	 * Date format choice 0 to 2, as stored in the settings
	 */
	public int dateFormatIndex = 0;

	/**
	 * Temperature unit 0: fahrenheit, otherwise celsius
	 */
	public int tempUnit = 0;

	/**
	 * Text scale
	 */
	public float scale = 1.0f;

	/**
	 * Painting align
	 */
	public Paint.Align textAlign = Paint.Align.RIGHT;

	DisplaySettings() {
		sizeLevel = 0;
	}
}
