package com.dalroria.android.weather;

/**
 * Plain holder of six text fields for one detail entry.
 */
final class DetailRecord {
	String title;
	String subtitle;
	String note;
	String detail;
	String extra;
	String footer;
}
