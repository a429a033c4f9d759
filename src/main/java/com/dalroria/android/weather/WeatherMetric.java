package com.dalroria.android.weather;

/**
 * Plain holder for one outlook placemark: its coordinates, basin and indexes.
 */
final class WeatherMetric {
	String coords;
	String basin;
	int recordIndex;
	int kindIndex;
}
