package com.dalroria.android.weather;

/**
 * Plain holder for one storm tag: its position (date), text (summary) and code (iconKey).
 */
final class ForecastDay {
	int lowTemp;
	int highTemp;
	String date;
	String summary;
	String iconKey;
}
