package com.dalroria.android.weather;

/**
 * Plain holder for one formation-outlook area (kind 0) or point (kind 3): its number, chance,
 * centre, outline and basin, and the storm it is linked to.
 */
final class ForecastPeriod {
	
	String center;
	boolean matched;
	String outline;
	String basin;
	int kind;
	int disturbanceNumber;
	int chance;
	int index;
}
