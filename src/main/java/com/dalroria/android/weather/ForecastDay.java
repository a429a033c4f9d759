package com.dalroria.android.weather;

/**
 * Plain holder for one storm tag or model-track label: its screen position (x, y) or map
 * coordinates (coords), its text (label) and its storm code (code).
 */
final class ForecastDay {
	int y;
	int x;
	String coords;
	String label;
	String code;
}
