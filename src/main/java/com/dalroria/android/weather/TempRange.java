package com.dalroria.android.weather;

/**
 * Plain holder pairing a temperature value with its label and severity.
 */
final class TempRange {
	String value;
	String label;
	int severity;
}
