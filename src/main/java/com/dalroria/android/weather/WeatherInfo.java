package com.dalroria.android.weather;

/**
 * Plain holder for one model track: its points, source address, run date, storm code and
 * first position.
 */
final class WeatherInfo {
	String track;
	String url;
	String dateText;
	String stormCode;
	String startCoords;
}
