package com.dalroria.android.weather;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Map view that parses KML bytes into polygon outlines, storm track points and per-point
 * description strings; labelNames and descriptions are static, so every instance appends to the
 * same lists.
 */
public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {

	ArrayList polygons;
	
	ArrayList tracks;
	volatile int lastTrackIndex;
	
	static volatile ArrayList labelNames = null; //hurricane labels
	static volatile ArrayList descriptions = null; //each marker with hurricane label has an associated description String in ArrayList descriptions
	static volatile ArrayList features = null;
	
	static volatile boolean dataLoaded;

	volatile String bufferText;

	static volatile boolean bulletinDone;

	final int mapType;
	com.google.android.gms.maps.c map;

	StormFeature currentMarker;

	Globals globals;

	/**
	 * Appends one LatLng array to polygons for each "<styleUrl>" that is followed by a
	 * "<coordinates>" block; empty or null data adds nothing.
	 */
	final void parsePolygons(byte[] data) {
		
		if (data == null || data.length <= 0)
			return;
		
		final String xmlSubstring = new String(data);
		
		int currentPolygonIndex = 0;
		
		while ((currentPolygonIndex = xmlSubstring.indexOf("<styleUrl>", currentPolygonIndex)) != -1) {
			final int endOfStyleUrl = xmlSubstring.indexOf("<coordinates>", currentPolygonIndex);
			if (endOfStyleUrl == -1)
				break;
			// If "</coordinates>" is missing this is -1 and the substring below throws.
			final int endOfCoordinates = xmlSubstring.indexOf("</coordinates>", endOfStyleUrl + 1);
			
			final ArrayList latLonList = new ArrayList();
			
			// The offset of 13 skips the length of "<coordinates>". Commas and spaces both split
			// tokens, so "-80.1,25.2,0 -81,26,0" gives lon, lat and altitude tokens.
			StringTokenizer latLonTokenizer = new StringTokenizer(xmlSubstring.substring(endOfStyleUrl + 13, endOfCoordinates).trim(), ", ");
			String[] latLons = new String[latLonTokenizer.countTokens()];

			while (latLonTokenizer.hasMoreTokens()) {
				final String latLon = latLonTokenizer.nextToken().trim();
				// Altitude values written as "0" are dropped so the list holds lon, lat pairs; any
				// other altitude value would shift the pairing.
				if (!latLon.equals("0"))
					latLonList.add(latLon);
			}
			
			final int numCoords = latLonList.size();
			// An odd token count drops the last token. For example, 5 tokens give 2 points.
			final LatLng[] feature = new LatLng[numCoords / 2];
			
			int latLonIndex = 0;
			
			// KML coordinates come as lon,lat pairs
			for (int i = 0; i < feature.length && latLonIndex < numCoords; i++) {
				try {
					final double lon = Double.parseDouble((String) latLonList.get(latLonIndex++));
					// A missing latitude parses the empty string, which throws
					// NumberFormatException and ends the polygon.
					final double lat = Double.parseDouble(latLonIndex < numCoords ? (String) latLonList.get(latLonIndex) : "");
					feature[i] = new LatLng(lat, lon);
					++latLonIndex;
				} catch (NumberFormatException e) {
					// Points not filled before the break stay null in the array.
					break;
				}
			}
			
			if (polygons == null)
				polygons = new ArrayList();

			polygons.add(feature);

			// Moves past the current "<styleUrl>" so the next search finds the following one.
			++currentPolygonIndex;
		}
	}

	/**
	 * Parses one storm's placemarks. It appends one label array to labelNames and one description
	 * array to descriptions, adds a StormFeature per description to features, and appends one
	 * track to tracks. The file layout is chosen from the "<B>Title:" text.
	 */
	final void parsePlacemarks(byte[] data) {
		
		int currentStormIndex, predictionIndex, currentS;

		// The keys and vals arrays are matched by position: a style label equal to keys[i] becomes
		// vals[i]. Labels with no match keep their leading "#".
		final String[] keys = {"pt", "cat5", "db",            "cat3",        "ss",         "lo",          "cat4",       "cat2",        "ts",             "cat1",        "ex",         "tc",         "wv",        "td",       "sd"};
		final String[] vals = {"ex_nhemi", "cat5_nhemi", "ex_nhemi", "cat3_nhemi", "ts_nhemi", "ex_nhemi", "cat4_nhemi", "cat2_nhemi", "ts_nhemi", "cat1_nhemi", "ex_nhemi", "ex_nhemi", "ex_nhemi", "td_nhemi", "ex_nhemi"};

		String label = "";
		String wind= "", gust = "";
		double lat, lon;
		String descr;

		ArrayList strs = new ArrayList();
		final ArrayList feature = new ArrayList();
		ArrayList names = new ArrayList();
		ArrayList points = new ArrayList();
		ArrayList stormTypes = new ArrayList();
		
		Calendar currentCalendar = Calendar.getInstance();

		// This check comes after the lists are built, but null or empty data still returns before
		// anything shared is touched.
		if (data == null || data.length <= 0)
			return;

		final String dataKmlString = new String(data);

		currentStormIndex = 0;

		int stormTypeIndex = dataKmlString.indexOf("<B>Title:");
		boolean western = false;
		
		if (stormTypeIndex != -1) {
			final int endOfStormTypeText = dataKmlString.indexOf("</TD>", stormTypeIndex);
			if (endOfStormTypeText != -1) {
				// The offset of 13 skips "<B>Title:" plus four following characters.
				final String stormTypeText = dataKmlString.substring(stormTypeIndex + 13, endOfStormTypeText);
				// The western layout is used only when the title says "Best Track" and does not
				// say "Forecast Track".
				western = stormTypeText.indexOf("Forecast Track") == -1 && stormTypeText.indexOf("Best Track") != -1;
			}
		}

		String previousDate = "", date = "";

		while ((currentStormIndex = dataKmlString.indexOf("<Placemark", currentStormIndex)) != -1) {

			int endOfStormTypeText;

			if ((predictionIndex = dataKmlString.indexOf("<styleUrl", currentStormIndex)) == -1)
				break;

			final int endOfStyleUrl = dataKmlString.indexOf("<", predictionIndex + 1);
			if (endOfStyleUrl == -1)
				break;
			
			if ((currentS = dataKmlString.indexOf(">", predictionIndex)) != -1)
				label = dataKmlString.substring(currentS + 1, endOfStyleUrl);
			// Placemarks whose style starts with "#72" or "#120" are skipped before their label is
			// recorded.
			if (label.startsWith("#72") || label.startsWith("#120")) {
				// Each search resumes one character past the current "<Placemark", so the same
				// placemark is not found again.
				++currentStormIndex;
				continue;
			}
			
			if (western == true) {
				for (stormTypeIndex = 0; stormTypeIndex < keys.length; stormTypeIndex++)
					if (label.substring(1).equals(keys[stormTypeIndex])) {
						label = vals[stormTypeIndex];
						break;
					}
			} else if (western == false)
				label = label.substring(1);
			
			strs.add(label);

			final int endOfStringCoords = dataKmlString.indexOf("<coordinates", endOfStyleUrl);
			if (endOfStringCoords == -1) {
				++currentStormIndex;
				continue;
			}
			
			// skip to the first number of the coordinates
			int coordStart;
			// The offset of 12 skips "<coordinates". The scan stops at the first '-' or digit and
			// throws if neither appears before the end of the string.
			for (coordStart = endOfStringCoords + 12; dataKmlString.charAt(coordStart) != '-'
					&& !Character.isDigit(dataKmlString.charAt(coordStart)); coordStart++);
			stormTypeIndex = dataKmlString.indexOf(",", coordStart);
			if (stormTypeIndex == -1) {
				++currentStormIndex;
				continue;
			}
			
			final StringBuffer sb = new StringBuffer();
			final String lonText = dataKmlString.substring(coordStart, stormTypeIndex).trim();
			// points collects lon then lat for every placemark that gets this far. The track built
			// at the end depends on this strict pairing.
			points.add(lonText);
			sb.append(lonText).append("~");
			final int latStart = stormTypeIndex + 1;
			
			stormTypeIndex = dataKmlString.indexOf(",", latStart);
			if (stormTypeIndex == -1) {
				++currentStormIndex;
				continue;
			}
			final String latText = dataKmlString.substring(latStart, stormTypeIndex).trim();
			points.add(latText);
			// The name is "lon~lat", for example "-75.5~30.1".
			names.add(sb.append(latText).toString());

			if (western == true) {
				
				final StringBuffer ptransb = new StringBuffer();
				
				// These tag searches start at coordStart, so they can match tags in later
				// placemarks when this one lacks them.
				final int stormTypePos = dataKmlString.indexOf("<stormType>", coordStart);
				if (stormTypePos != -1) {
					final StringBuffer typeNameLocBuff = new StringBuffer();
					if (dataKmlString.charAt(stormTypePos + 11) != '<') {
						endOfStormTypeText = dataKmlString.indexOf("<", stormTypePos + 1);
						if (endOfStormTypeText != -1) {
							typeNameLocBuff.append(dataKmlString.substring(stormTypePos + 11, endOfStormTypeText));
							typeNameLocBuff.append(" ");
						}
					}
					
					final int stormNamePos = dataKmlString.indexOf("<stormName>", coordStart);
					if (stormNamePos != -1) {
						if (dataKmlString.charAt(stormNamePos + 11) != '<') {
							endOfStormTypeText = dataKmlString.indexOf("<", stormNamePos + 1);
							if (endOfStormTypeText != -1)
								typeNameLocBuff.append(dataKmlString.substring(stormNamePos + 11, endOfStormTypeText));
						}
					}
					
					ptransb.append(typeNameLocBuff.toString());
					ptransb.append("~");
					
					final StringBuffer locationBuff = new StringBuffer();
					locationBuff.append(latText);
					
					// Adds ".0" to whole-degree values so every location shows one decimal place.
					if (latText.indexOf('.') == -1)
						locationBuff.append(".0");
					
					locationBuff.append(" N, ");
					// substring(1) drops the leading minus of a western longitude before " W" is
					// appended. This assumes the longitude is negative.
					locationBuff.append(lonText.substring(1));
					
					if (lonText.indexOf('.') == -1)
						locationBuff.append(".0");
					
					locationBuff.append(" W");
					ptransb.append("Location: ");
					ptransb.append(locationBuff.toString());
					ptransb.append("~");

					final int intensityPos = dataKmlString.indexOf("<intensityMPH>", coordStart);
					if (intensityPos != -1) {
						final int intensityEnd = dataKmlString.indexOf('<', intensityPos + 1);
						if (intensityEnd != -1) {
							ptransb.append("Wind: ");
							ptransb.append(dataKmlString.substring(intensityPos + 14, intensityEnd));
							ptransb.append(" MPH");
						}
					}

					final int presPos = dataKmlString.indexOf("<minSeaLevelPres>", coordStart);
					if (presPos != -1) {
						final int presEnd = dataKmlString.indexOf('<', presPos + 1);
						if (presEnd != -1) {
							ptransb.append("  Pressure: ");
							ptransb.append(dataKmlString.substring(presPos + 17, presEnd));
							ptransb.append(" mb");
							ptransb.append("~");
						}
					}

					final int datePos = dataKmlString.indexOf("<dtg>", coordStart);
					if (datePos != -1) {
						endOfStormTypeText = dataKmlString.indexOf('<', datePos + 1);
						if (endOfStormTypeText != -1) {
							ptransb.append(dataKmlString.substring(datePos + 5, endOfStormTypeText));
							ptransb.append("~");
						}
					}
					
					descr = ptransb.toString();
					
					stormTypes.add(descr);
				}
				
				
			} else if (western == false) {
							
				final StringBuffer descrB = new StringBuffer();

				int polyPosition = dataKmlString.indexOf("name=\"storm\"", coordStart);
				if (polyPosition != -1) {
					polyPosition = dataKmlString.indexOf("<value>", polyPosition);
					if (polyPosition != -1) {
						endOfStormTypeText = dataKmlString.indexOf('<', polyPosition + 1);
						// Here the end index is not checked, so a missing '<' gives -1 and the
						// substring throws.
						descrB.append(dataKmlString.substring(polyPosition + 7, endOfStormTypeText));
						descrB.append("~");
					}

					polyPosition = dataKmlString.indexOf("name=\"location\"", coordStart);
					
					if (polyPosition != -1) {
						polyPosition = dataKmlString.indexOf("<value>", polyPosition);
						if (polyPosition != -1) {
							endOfStormTypeText = dataKmlString.indexOf('<', polyPosition + 1);
							descrB.append("Location: ");
							descrB.append(dataKmlString.substring(polyPosition + 7, endOfStormTypeText));
							descrB.append("~");
						}
					}

					// Index 0 records that a wind value was found, index 1 a gust value. Gust is
					// printed only together with wind.
					boolean[] foundWind = {false, false}; //found wind = 0, found gust = 1

					polyPosition = dataKmlString.indexOf("name=\"maxWnd\"", coordStart);

					if (polyPosition != -1) {
						polyPosition = dataKmlString.indexOf("<value>", polyPosition);
						if (polyPosition != -1) {
							endOfStormTypeText = dataKmlString.indexOf('<', polyPosition + 1);
							wind = dataKmlString.substring(polyPosition + 7, endOfStormTypeText);
							foundWind[0] = true;
						}
					}

					polyPosition = dataKmlString.indexOf("name=\"wndGust\"", coordStart);

					if (polyPosition != -1) {
						final int valuePosition = dataKmlString.indexOf("<value>", polyPosition);
						if (valuePosition != -1) {
							endOfStormTypeText = dataKmlString.indexOf('<', valuePosition + 1);

							// the gust is the value in parentheses after the gust name
							final int gustPosition = dataKmlString.indexOf("(", polyPosition);
							if (gustPosition != -1) {
								final int endOfGust = dataKmlString.indexOf(")", polyPosition);
								if (endOfGust != -1) {
									gust = dataKmlString.substring(gustPosition + 1, endOfGust);
								}
							}
							foundWind[1] = true;
						}
					}
				

					if (foundWind[0] == true) {
						descrB.append("Wind: ");
						descrB.append(wind);

						if (foundWind[1] == true) {
							descrB.append("   Gust: ");
							descrB.append(gust);
						}
						descrB.append("~");
						// The flags are reset after use, while wind and gust keep their text for
						// later placemarks.
						foundWind[0] = false;
						foundWind[1] = false;
					}

					polyPosition = dataKmlString.indexOf("name=\"fulldateLbl\"", coordStart);
					if (polyPosition != -1) {
						polyPosition = dataKmlString.indexOf("<value>", polyPosition);
						if (polyPosition != -1) {
							endOfStormTypeText = dataKmlString.indexOf('<', polyPosition + 1);
							descrB.append(dataKmlString.substring(polyPosition + 7, endOfStormTypeText));
						}
					}

					descr = descrB.toString();
					stormTypes.add(descr);

				} else if (currentStormIndex != -1) {
					final int tablePos = dataKmlString.indexOf("<table", currentStormIndex);
					if (tablePos != -1) {
						final StringBuffer stormTypesb = new StringBuffer();
						final StringBuffer dateStringB = new StringBuffer();

						final int stateTypePos = dataKmlString.indexOf("<b>", tablePos);
					
						if (stateTypePos != -1) {
							int endOfState = dataKmlString.indexOf("(", stateTypePos);
							if (endOfState != -1) {
								wind = dataKmlString.substring(stateTypePos + 3, endOfState).trim();
								stormTypesb.append(wind);
								stormTypesb.append("~");
						
								final int locationPos = dataKmlString.indexOf("Location:", stateTypePos);
								if (locationPos != -1 && (endOfStormTypeText = dataKmlString.indexOf("<", locationPos)) != -1) {
									wind = dataKmlString.substring(locationPos, endOfStormTypeText).trim();
									stormTypesb.append(wind);
									stormTypesb.append("~");
							
									int endOfSpan = dataKmlString.indexOf("Maximum Wind", stateTypePos);
									if (endOfSpan != -1) {
										endOfState = dataKmlString.indexOf("(", endOfSpan);
										if (endOfState != -1) {
											final int endOfGust = dataKmlString.indexOf(")", endOfSpan);
											if (endOfGust != -1) {
												stormTypesb.append("Wind: ");
												wind = dataKmlString.substring(endOfState + 1, endOfGust).trim();
												stormTypesb.append(wind);
											}
										}
							
										endOfSpan = dataKmlString.indexOf("Wind Gusts", stateTypePos);
										if (endOfSpan != -1) {
											endOfState = dataKmlString.indexOf("(", endOfSpan);
											if (endOfState != -1) {
												final int endOfGust = dataKmlString.indexOf(")", endOfSpan);
												if (endOfGust != -1) {
													stormTypesb.append("   Gusts: ");
													wind = dataKmlString.substring(endOfState + 1, endOfGust).trim();
													stormTypesb.append(wind);
													stormTypesb.append("~");
												}
											}

											endOfSpan = dataKmlString.indexOf("Valid at", stateTypePos);
											if (endOfSpan != -1) {

												final int endValidAt = dataKmlString.indexOf(",", endOfSpan);
												if (endValidAt != -1) {
													dataKmlString.substring(endOfSpan + 9, endValidAt).trim();
												}

												final int endOfDate = dataKmlString.indexOf("<", endOfSpan);
												if (endOfDate != -1) {
													// The offset of 9 skips "Valid at ".
													wind = dataKmlString.substring(endOfSpan + 9, endOfDate).trim();
													stormTypesb.append(wind);
													stormTypesb.append("~");
											
													final int dayDel = dataKmlString.indexOf(",", endOfSpan);
													if (dayDel != -1) {
														int st;
														//go back from the comma to the space before the day
														for (st = dayDel; dataKmlString.charAt(st) != ' '; st--);
														date = dataKmlString.substring(st, dayDel).trim();
														//go back to whiteSpace of Date.
														for (; Character.isWhitespace(dataKmlString.charAt(st)); st--);
														//go back to non-whiteSpace of Time.
														for (; !Character.isWhitespace(dataKmlString.charAt(st)); st--);

														// The first date seen keeps today's weekday. Each
														// later change in the date string moves the calendar
														// forward one day, so dates are assumed to run in
														// order and never skip a day.
														if (!previousDate.equals("")) {
															//a new date means the next day
															if (date.equals(previousDate) == false)
																currentCalendar.add(Calendar.DATE, 1);
														}
												
														switch (currentCalendar.get(Calendar.DAY_OF_WEEK)) {
														case Calendar.SUNDAY:
															dateStringB.append("Sun ");
															break;
														case Calendar.MONDAY:
															dateStringB.append("Mon ");
															break;
														case Calendar.TUESDAY:
															dateStringB.append("Tue ");
															break;
														case Calendar.WEDNESDAY:
															dateStringB.append("Wed ");
															break;
														case Calendar.THURSDAY:
															dateStringB.append("Thur ");
															break;
														case Calendar.FRIDAY:
															dateStringB.append("Fri ");
															break;
														case Calendar.SATURDAY:
															dateStringB.append("Sat ");
															break;
														}
														// dateStringB is filled here but is never added to
														// any list.
														dateStringB.append(dataKmlString.substring(endOfSpan + 9, st).trim());
												
												
													} else
														date = previousDate;
												} else
													date = previousDate;

												stormTypes.add(stormTypesb.toString());
												previousDate = date;
											}
										}
									}
								}
							}
						}
					}
				}
			}

			++currentStormIndex;
		}
		
		if (strs.size() > 0) {
			final int arrSize = strs.size();
			final String[] addedStrings = new String[arrSize];
			for (int i = 0; i < arrSize; i++)
				addedStrings[i] = (String) strs.get(i);
			
			if (labelNames == null)
				labelNames = new ArrayList();
			
			labelNames.add(addedStrings);
		}

		String[] addedStrings = null;

		if (names.size() > 0) {
			final int arrSize = names.size();
			addedStrings = new String[arrSize];
			for (int i = 0; i < arrSize; i++)
				addedStrings[i] = (String) names.get(i);
		}

		String[] currentTypes = null;

		if (stormTypes.size() > 0) {
			final int arrSize = stormTypes.size();
			currentTypes = new String[arrSize];
			for (int i = 0; i < arrSize; i++)
				currentTypes[i] = (String) stormTypes.get(i);
			
			if (descriptions == null)
				descriptions = new ArrayList();
			
			descriptions.add(currentTypes);
		}

		// There is one marker per description. addedStrings[j] assumes names has at least as many
		// entries as stormTypes. It also relies on features being created elsewhere, or the add
		// throws.
		int sz = (currentTypes != null && currentTypes.length > 0) ? currentTypes.length : 0;
		for (int j = 0, w = 0; j < sz; j += 1) {
			currentMarker = new StormFeature();
			currentMarker.type = 2;
			currentMarker.name = addedStrings[j];
			currentMarker.index = j;
			
			if (descriptions != null && descriptions.size() > 0) {
				// Every marker points at the description array just added, which is the last entry
				// in the shared list.
				w = descriptions.size() - 1;
				currentMarker.descriptionIndex = w;
			}
			
			features.add(currentMarker);
		}

		int k, y = 0;

		// points always holds pairs, so half its size is the number of track positions.
		LatLng myFeature[] = new LatLng[points.size() / 2];

		lon = 0;
		lat = 0;

		for (k = 0; k < points.size(); k += 2, y++) {
			try {
				lon = Double.parseDouble((String) points.get(k));
				lat = Double.parseDouble((String) points.get(k + 1));
			} catch (NumberFormatException e) {
				// an unparsable pair keeps the previous coordinates
			}
			
			// A pair that fails to parse repeats the previous position, or (0,0) if it is the
			// first pair.
			myFeature[y] = new LatLng(lat, lon);
		}

		if (tracks == null) 
			tracks = new ArrayList();
		tracks.add((LatLng[]) myFeature);
		// Records which track was just added, so it can be found even if tracks already held
		// earlier entries.
		lastTrackIndex = tracks.size() - 1;
		
	}
	
}
