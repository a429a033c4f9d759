package com.dalroria.android.weather;

/**
 * Plain holder for one formation-outlook text with its basin and disturbance number.
 */
final class TempRange {
	String basin;
	String text;
	int rank;
}
