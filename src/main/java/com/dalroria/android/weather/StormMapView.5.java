package com.dalroria.android.weather;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;

public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f
{
	/*
	The icon images for displaying the current position of the tropical storm.
	Available images are:
	- d_point:    tropical depression (wind < 39mph)
	- s_point:    tropical storm (wind ranges 39-73 mph)
	- h_point:    hurricane (wind ranges 73-110 mph)
	- m_point:    major hurricane (wind > 110 mph)
	- xd_point:   post-tropical depression -- remnants of a storm (wind < 39mph)
	- xs_point:   post-tropical storm -- remnants of a storm (wind ranges 39-73 mph)
	- xh_point:   post-tropical storm -- remnants of a storm (wind > 73 mph)
	*/

	static volatile boolean dataLoaded;

	final int mapType;

	StormFeature currentMarker;
	volatile String bufferText;
	volatile int lastTrackIndex;

	// data containers
	ArrayList tracks;
	static volatile ArrayList features = null, labelNames = null, descriptions = null;

	// dissect a fixed-width storm bulletin
	final void parseStormData(byte[] bytes) {
		// Rows begin after a carriage return followed by a space, while the header ends at the
		// first bare carriage return.
		String firstDelimiter = new String(new byte[]{13, 32});
		String delimiter = new String(new byte[]{13});
		int[] columnWidths = new int[30];
		ArrayList markerNamesList = new ArrayList();
		ArrayList coords = new ArrayList();

		if (bytes != null && bytes.length > 0) {
			String capStr = new String(bytes);

			// column widths are stored in the header, one every 32 characters starting at 48
			int headerOffset = 48;
			int headerEnd = capStr.indexOf(delimiter);
			if (headerEnd == -1)
				headerEnd = 0;

			// The row count is the character's code value, not a digit, so it allows up to 65535
			// rows; it is 0 when the text is five characters or shorter.
			char rowCount = capStr.length() > 4 ? capStr.charAt(4) : 0;
			int columnCount = 0;
			int walker = 0;
			while (headerOffset < headerEnd && walker < columnWidths.length) {
				++columnCount;
				// Each width is also stored as a raw character code, taken from every 32nd
				// character of the header, up to 30 columns.
				columnWidths[walker] = capStr.charAt(headerOffset);
				headerOffset += 32;
				++walker;
			}

			// rows start after the first carriage return followed by a space
			int firstRow = capStr.indexOf(firstDelimiter);
			int traversNum;
			if (firstRow != -1)
				traversNum = firstRow + 1;
			else
				traversNum = 0;

			int length = capStr.length();

			ArrayList colSequence = new ArrayList();
			double lat = 0.0, wind = 0.0, gust = 0.0;
			ArrayList descriptionLines = null;

			for (int row = 0; traversNum < length && row < rowCount; ++row) {
				// reset all dissected storm coordinate data
				colSequence.clear();
				// create and capture each storm data item
				for (walker = 0; walker < columnCount; ++walker) {
					// Only one leading space before a column is skipped; any others become part of
					// the value and are trimmed away later.
					if (traversNum < length && capStr.charAt(traversNum) == ' ')
						++traversNum;

					int columnEnd = columnWidths[walker] + traversNum;
					// A column running past the end of the text stops the row early, and the size
					// check below then ends parsing.
					if (columnEnd > length)
						break;

					String value = capStr.substring(traversNum, columnEnd);
					traversNum += columnWidths[walker];

					colSequence.add(value.trim());
				}

				// a row without all of the expected columns ends the bulletin
				if (colSequence.size() < 18)
					break;

				// Column positions used here: 6 extra text, 7 gust, 8 latitude, 9 longitude, 10
				// wind, 13 title, 15 storm type.
				String candleTitle = (String) colSequence.get(13);
				String latitude = (String) colSequence.get(8);
				String longitude = (String) colSequence.get(9);
				coords.add(new StringBuffer().append(longitude).append("~").append(latitude).toString());
				String windText = (String) colSequence.get(10);
				String gustText = (String) colSequence.get(7);
				colSequence.get(17);

				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append(candleTitle);
				stringBuffer.append("~Location: ");
				stringBuffer.append(latitude);
				if (latitude.indexOf('.') == -1)
					stringBuffer.append(".0");
				stringBuffer.append(" N, ");
				// The first character of the longitude is dropped before " W" is appended.
				stringBuffer.append(longitude.length() > 0 ? longitude.substring(1) : longitude);
				if (longitude.indexOf('.') == -1)
					stringBuffer.append(".0");
				stringBuffer.append(" W~Wind: ");

				// If either value fails to parse, the figure from the previous row (or 0.0) is
				// kept, and a bad wind value also skips the gust parse.
				try {
					wind = Double.parseDouble(windText);
					gust = Double.parseDouble(gustText);
				} catch (NumberFormatException xcp) {
				}

				// knots to mph, shown with at most two decimals
				wind *= 1.15;
				String dub = Double.toString(wind);
				int spot = dub.indexOf('.');
				if (spot != -1 && dub.length() > spot + 2)
					dub = dub.substring(0, spot + 3);
				stringBuffer.append(dub).append("   Gust: ");

				gust *= 1.15;
				dub = Double.toString(gust);
				spot = dub.indexOf('.');
				if (spot != -1 && dub.length() > spot + 2)
					dub = dub.substring(0, spot + 3);
				stringBuffer.append(dub).append("~").append((String) colSequence.get(6));

				if (descriptionLines == null)
					descriptionLines = new ArrayList();
				descriptionLines.add(stringBuffer.toString());

				String value = (String) colSequence.get(15);
				if (value.equals("Tropical Cyclone")) // tropical cyclone
				{
					// The thresholds are applied to the converted mph value. Rows of any other
					// storm type add no icon name, so there can be fewer icon names than track
					// points.
					if (wind > 110)
						markerNamesList.add("m_point");
					else if (wind > 73)
						markerNamesList.add("h_point");
					else if (wind >= 39)
						markerNamesList.add("s_point");
					else if (wind < 39)
						markerNamesList.add("d_point");
				} else if (value.equals("Post-Tropical Cyclone")) // post tropical cyclone (remnants of a storm)
				{
					if (wind > 73)
						markerNamesList.add("xh_point");
					else if (wind >= 39)
						markerNamesList.add("xs_point");
					else if (wind < 39)
						markerNamesList.add("xd_point");
				}
			}

			// Each bulletin adds at most one array, so the position of an array in this list
			// identifies its bulletin.
			if (descriptions == null)
				descriptions = new ArrayList();

			int stormLength;
			if (descriptionLines != null && descriptionLines.size() > 0) {
				stormLength = descriptionLines.size();
				String[] apiAttribs = new String[stormLength];
				for (walker = 0; walker < stormLength; ++walker)
					apiAttribs[walker] = (String) descriptionLines.get(walker);
				descriptions.add(apiAttribs);
			} else {
				stormLength = 0;
			}

			String[] locations;
			if (coords.size() > 0) {
				stormLength = coords.size();
				locations = new String[stormLength];
				for (int c = 0; c < stormLength; ++c)
					locations[c] = (String) coords.get(c);
			} else {
				locations = null;
			}

			// record coordinates of the storm track
			if (tracks == null)
				tracks = new ArrayList();

			// There is one point per parsed row. A track is added even when it is empty.
			LatLng[] coordinates = new LatLng[stormLength];
			String str1 = "";
			double longt = 0.0;
			String str2 = "";

			for (int c = 0; c < stormLength; ++c) {
				String coordsPart = (String) coords.get(c);

				int spot = coordsPart.indexOf('~');

				if (spot != -1) {
					str2 = coordsPart.substring(0, spot);
					str1 = coordsPart.substring(spot + 1);
				}

				try {
					// A coordinate that fails to parse keeps the previous point's value for that
					// axis.
					longt = Double.parseDouble(str2);
					lat = Double.parseDouble(str1);
				} catch (NumberFormatException xcp) {
				}
				coordinates[c] = new LatLng(lat, longt);
			}

			tracks.add(coordinates);
			// This points to the track just added, as long as this is the only code appending to
			// the tracks list.
			lastTrackIndex = tracks.size() - 1;

			// record place markers of storm track
			if (labelNames == null)
				labelNames = new ArrayList();

			if (markerNamesList.size() > 0) {
				int iconCount = markerNamesList.size();
				String[] iconNames = new String[iconCount];
				for (int c = 0; c < iconCount; ++c)
					iconNames[c] = (String) markerNamesList.get(c);
				labelNames.add(iconNames);
			}

			int pointCount = coords.size();
			// create storm icon
			for (int c = 0; c < pointCount; ++c) {
				this.currentMarker = new StormFeature();
				StormFeature currentMarker = this.currentMarker;
				currentMarker.kind = 2;
				// The locations array is not null here, because the loop only runs when coords is
				// non-empty.
				currentMarker.position = locations[c];
				currentMarker.pointIndex = c;

				// add description
				if (descriptions != null && descriptions.size() > 0) {
					int lastDescription = descriptions.size() - 1;
					// The marker refers to the most recently added description array, and its
					// pointIndex selects the line within it.
					this.currentMarker.descriptionIndex = lastDescription;
				}

				features.add(this.currentMarker);
			}
		}
	}
}
