package com.dalroria.android.weather;

/**
 * Plain holder for one day's temperature range, date, summary and icon.
 */
final class ForecastDay {
	int lowTemp;
	int highTemp;
	String date;
	String summary;
	String iconKey;
}
