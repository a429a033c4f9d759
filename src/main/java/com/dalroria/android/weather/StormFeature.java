package com.dalroria.android.weather;

/**
 * Plain holder for one feature on the storm map: an outlook area (type 0), a storm (1), a
 * track point (2), an outlook point (3) or a model track (5), with the indexes that tie it to
 * the other lists and the addresses of its storm's products.
 */
final class StormFeature {
	int type;
	int listIndex;
	int displayIndex;
	int recordIndex;
	int descriptionIndex;
	int pointIndex;
	int segmentIndex;
	String coords;
	String name;
	String title;
	/**
	 * Starts empty rather than null, so a feature that never gets an id can still be compared or
	 * joined without a null check.
	 */
	String stormId = "";
	String basin;
	String link;
	String trackUrl;
	String coneUrl;
	String shapeUrl;
	String bestTrackUrl;
	String warningsUrl;
	String modelUrl;
	String trackData;
}
