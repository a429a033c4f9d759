package com.dalroria.android.weather;

/**
 * Plain holder for one storm's page link and the addresses of its track, cone, shapefile,
 * best track and warnings.
 */
final class DetailRecord {
	String link;
	String trackUrl;
	String coneUrl;
	String shapeUrl;
	String bestTrackUrl;
	String warningsUrl;
}
