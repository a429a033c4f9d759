package com.dalroria.android.weather;

/**
 * Plain holder for station and place names plus their source.
 */
final class WeatherInfo {
	String stationCode;
	String cityName;
	String regionName;
	String countryName;
	String sourceUrl;
}
