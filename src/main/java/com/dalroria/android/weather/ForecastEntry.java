package com.dalroria.android.weather;

/**
 * Plain holder of text fields for one timed forecast entry.
 */
final class ForecastEntry {
	String windText;
	String time;
	String description;
	String humidity;
	String temperature;
	String precipText;
}
