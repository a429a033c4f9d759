package com.dalroria.android.weather;

/**
 * Plain holder for one storm of the advisory list: code (AL05), ATCF id, name, position.
 */
final class ForecastEntry {
	String id;
	String code;
	String coords;
	String label;
	String latitudeText;
	String longitudeText;
}
