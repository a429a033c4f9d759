package com.dalroria.android.weather;

/**
 * Plain holder for one metric's label, unit and value bounds.
 */
final class WeatherMetric {
	String metricLabel;
	String unit;
	int maxValue;
	int minValue;
}
