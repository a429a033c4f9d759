/*
 * Holds one forecast row's texts and its icon and forecast keys.
 */
package com.dalroria.android.weather;

final class ForecastRow {
	String dayTitle;
	String iconKey;
	String temperature;
	String feelsLike;
	String forecast;
	String precip;
	String wind;
	String forecastKey;
}
