package com.dalroria.android.weather;

/**
 * Plain holder for one forecast period.
 */
final class ForecastPeriod {
	
	String timeLabel;
	boolean isDaytime;
	String iconKey;
	String summary;
	int minTemp;
	int maxTemp;
	int precipChance;
	int windSpeed;
}
