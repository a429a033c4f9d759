package com.dalroria.android.weather;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {

	static volatile boolean initialized;
	static volatile boolean stormSelected;
	static volatile boolean toastPending;
	static volatile int zoomLevel;
	static volatile int displayMode;
	static volatile int toastFrames;
	static volatile int reloadFrames;
	static volatile int forecastCount;
	static volatile int pointCount;
	static volatile int[] featureIds;
	static volatile ArrayList featureEntries;
	static volatile ArrayList featureInfo;
	static volatile ArrayList featureExtras;
	static volatile String pointsText;
	static volatile String coneText;
	static volatile String bestTrackText;
	static volatile String nationalKmlUrl;
	static volatile String coastDiscussionText;
	static volatile String selectedStorm;
	static volatile String selectedCoast;
	static volatile boolean dialogDismissed;
	static volatile boolean dataLoaded;
	static volatile boolean showInitialPoint;
	static volatile boolean showLabels;
	static volatile boolean bulletinDone;
	static volatile boolean trackLoaded;
	static volatile boolean discussionDone;
	static volatile boolean clickPending;
	static volatile boolean redrawNeeded;
	static volatile boolean refreshNeeded;
	static volatile boolean animating;
	static volatile ArrayList stormFeatures = null;
	static volatile ArrayList stationRecords = null;
	static volatile ArrayList stormPositions = null;
	static volatile ArrayList outlinePlacemarks = null;
	static volatile ArrayList pointPlacemarks = null;
	static volatile ArrayList stormCoords = null;
	static volatile ArrayList forecastLines = null;
	static volatile ArrayList labelNames = null;
	static volatile ArrayList stormRecords = null;
	com.google.android.gms.maps.c map;
	LatLng[] currentPoints;
	LatLng[] forecastLatLngs;
	CoastDiscussionLoader discussionThread;
	String[] legendLabels;
	volatile boolean[] featureFlags;
	volatile boolean pointsLoaded;
	volatile String bufferText;
	volatile int selectedIndex;
	volatile int pointIndex;
	volatile ArrayList pointCoordinateList;
	Globals globals;
	private com.google.android.gms.maps.f mapReadyCallback;
	KmlPlacemark currentPlacemark;
	KmlPlacemark currentForecast;
	final String label;
	final int mapType;
	final int coastIndex;
	ArrayList polygons;
	ArrayList tracks;
	ArrayList coneOutlines;
	Handler messageHandler;
	com.google.android.gms.maps.c.b mapListener;
	Context context;

	// Collects each <styleUrl> value followed by its non-zero coordinate values, all '~'-separated.
	static void parseStyleUrls(byte[] styleUrlBytes) {

		// One string is built per call and appended to stormRecords as a single record, so a whole
		// document becomes one '~'-separated entry.
		StringBuffer buffer = new StringBuffer();

		// Null or empty input returns before stormRecords is created or changed.
		if (styleUrlBytes == null || styleUrlBytes.length <= 0)
			return;

		String content = new String(styleUrlBytes);
		int index = 0;

		while (true) {
			index = content.indexOf("<styleUrl>", index);

			if (index == -1)
				break;

			int end = content.indexOf("<", index + 1);

			if (end != -1) {
				// The offset 10 is the length of "<styleUrl>", so the value starts right after the
				// tag and runs to the next '<'.
				String styleValue = content.substring(index + 10, end);

				// The first character of the style value is dropped before it is stored.
				buffer.append(styleValue.substring(1).trim());
				buffer.append("~");

				// The coordinates are searched from this styleUrl onward, so each style is paired
				// with the next <coordinates> block after it.
				int start2 = content.indexOf("<coordinates>", index);

				if (start2 != -1) {
					end = content.indexOf("</coordinates>", start2 + 1);

					// The offset 13 is the length of "<coordinates>".
					String coordSegment = content.substring(start2 + 13, end).trim();
					StringTokenizer tokenizer = new StringTokenizer(coordSegment, ", ");

					while (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken().trim();

						// A coordinate that is exactly "0" is left out, so a "lon,lat,0" triple
						// adds only two values.
						if (token.equals("0"))
							continue;

						buffer.append(token);
						buffer.append("~");
					}
				}
			}

			// Stepping past the tag just found keeps indexOf from matching the same <styleUrl>
			// again.
			index += 10;
		}

		if (stormRecords == null) {
			stormRecords = new ArrayList();
		}

		Log.d("StormMapView", "(Out): '" + buffer.toString() + "'");
		stormRecords.add(buffer.toString());
	}

	// Reads a fixed-width table: column widths come from the header, then each row's last column is kept.
	static void parseCoordinateTable(byte[] tableBytes) {

		String tokenSep;
		// Rows begin after the first carriage return followed by a space.
		tokenSep = new String(new byte[] { 13, 32 });

		new String(new byte[] { 0, 67 });
		byte[] recordSep = new byte[1];
		recordSep[0] = 13;
		String recordSepStr = new String(recordSep);
		int colWidthBuf[] = new int[10];
		int colWidthBufSize = 0;
		int currentColIdx = 0;
		String token = "";

		if (tableBytes == null || tableBytes.length <= 0)
			return;

		String textContent = new String(tableBytes);
		textContent.length();
		// The header holds one column entry per 32 characters, starting at offset 48, and stops at
		// the first carriage return.
		int pos = 48;

		int pos2 = textContent.indexOf(recordSepStr);

		if (pos2 == -1) {
			pos2 = 0;
		}

		// The character's code is used directly as the row count, so a char of code 5 limits the
		// loop to 5 rows.
		char letter = textContent.charAt(4); // The number of rows in the table...

		while (pos < pos2) {
			// Each column width is the numeric code of a single header character, not a digit
			// string.
			colWidthBuf[currentColIdx] = (int) textContent.charAt(pos);
			++colWidthBufSize;

			pos = pos + 32;
			++currentColIdx;
		}

		pos2 = textContent.indexOf(tokenSep);
		// pos2 points at the space after the carriage return; that space is skipped again by the
		// column loop below.
		pos2 = (pos2 != -1) ? (pos2 + 1) : 0; // Not found? Use zero as default value for pos2...

		for (int line = 0; (pos2 < textContent.length()) && (line < letter); ++line) {

			// Every column is read so pos2 moves across the whole row, but token is overwritten
			// each time, so only the last column is kept.
			for (int col = 0; col < colWidthBufSize; ++col) {
				// A single leading space before a column is skipped; the width does not count it.
				if (textContent.charAt(pos2) == ' ') {
					++pos2;
				}

				String tmpSubstr = textContent.substring(pos2, colWidthBuf[col] + pos2);
				pos2 = pos2 + colWidthBuf[col];
				token = tmpSubstr.trim();
			}

			// The list is created lazily, so stormCoords stays null when no row is read.
			if (stormCoords == null) {
				stormCoords = new ArrayList();
			}
			stormCoords.add(token);
		}

	}

	@Override
	public final void a(com.google.android.gms.maps.c readyMap) {
		// The map is stored before any listener is attached, so callbacks can rely on it being
		// set.
		map = readyMap;
		com.google.android.gms.maps.c currentMap = map;
		com.google.android.gms.maps.c.b listener = this.mapListener;
		try {
			if (listener == null) {
				// A null listener clears any listener set before instead of leaving it in place.
				currentMap.a.a((com.google.android.gms.maps.a.h) null);
			} else {
				currentMap.a.a(new com.google.android.gms.maps.k(listener));
			}
		} catch (RemoteException exception) {
			// The RemoteException from the map service is rethrown as an unchecked map exception.
			throw new com.google.android.gms.maps.model.b(exception);
		}
		map.a(new com.google.android.gms.maps.c.a() {
			@Override
			public final void a() {
				// The view is redrawn each time the map reports this event, keeping the overlays
				// in step with the map.
				StormMapView.this.invalidate();
			}
		});
		com.google.android.gms.maps.f callback = this.mapReadyCallback;
		if (callback != null) {
			// The caller's callback runs only after this view has finished its own setup on the
			// map.
			callback.a(map);
		}
	}

	@Override
	public final void a(com.google.android.gms.maps.f callback) {
		// This view registers itself with the superclass and keeps the caller's callback, so it
		// sees the map first and passes it on.
		this.mapReadyCallback = callback;
		super.a(this);
	}

	public final void locationCoords(ArrayList featureList, ArrayList outlineList, ArrayList pointList, ArrayList entryList,
			ArrayList infoList, ArrayList extrasList) {

		animating = false;
		initialized = true;
		stormSelected = false;
		toastPending = true;
		toastFrames = 0;
		reloadFrames = 0;
		forecastCount = 0;
		polygons = null;
		tracks = null;
		forecastLines = null;
		stormRecords = null;
		selectedStorm = "";
		// -1 means no zoom level has been applied yet.
		zoomLevel = -1;
		refreshNeeded = false;
		redrawNeeded = false;
		clickPending = false;

		PreferenceManager.getDefaultSharedPreferences(context).getString("stormModel", "Automated Tropical Cyclone Forecast");

		if ((entryList != null) && (entryList.size() > 0)) {
			int l = entryList.size();
			featureIds = new int[l];

			for (int i = 0; i < l; ++i) {
				// -1 marks a feature with no id assigned yet.
				featureIds[i] = -1;
			}

			featureFlags = new boolean[l];

			for (int i = 0; i < l; ++i) {
				featureFlags[i] = false;
			}

		}

		pointsLoaded = false;
		pointIndex = 0;
		dialogDismissed = false;
		pointCount = 0;
		// Eight legend labels are allocated.
		legendLabels = new String[0x08];

		outlinePlacemarks = outlineList;
		pointPlacemarks = pointList;
		stormFeatures = featureList;
		featureEntries = entryList;
		featureInfo = infoList;
		featureExtras = extrasList;
		pointsText = "";
		coneText = "";
		bestTrackText = "";
		nationalKmlUrl = "";

		pointCoordinateList = new ArrayList();

		// Read which coast is selected in the application...
		int coast = context.getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE).getInt("current_coast", 0);
		selectedIndex = 0;

		globals = (Globals) context.getApplicationContext();
		String[] cityNames = globals.cityNames;
		if (cityNames != null) {
			selectedCoast = "";

			int[] shownFlags = globals.coastShown;

			// Select the coast's city only the first time it is shown.
			if (coast == 0) {
				if (!cityNames[0].equals("") && (shownFlags[0] == 0)) {
					shownFlags[0] = 1;
					selectedCoast = cityNames[0];
				}
			} else if (coast == 1) {
				if (!cityNames[1].equals("") && (shownFlags[1] == 0)) {
					shownFlags[1] = 1;
					selectedCoast = cityNames[1];
				}
			} else if (coast == 2) {
				if (!cityNames[2].equals("") && (shownFlags[2] == 0)) {
					shownFlags[2] = 1;
					selectedCoast = cityNames[2];
				}
			}

			// The array is written back so the shown flags remain in the application object
			// between calls.
			globals.coastShown = shownFlags;
		}

		// Each outline placemark holds '~'-separated longitude/latitude pairs.
		if ((outlinePlacemarks != null) && (outlinePlacemarks.size() > 0)) {
			coneOutlines = new ArrayList();
			labelNames = new ArrayList();

			for (int i = 0; i < outlinePlacemarks.size(); ++i) {
				currentPlacemark = new KmlPlacemark();
				currentPlacemark = (KmlPlacemark) outlinePlacemarks.get(i);
				String coordinates = currentPlacemark.coordinates;

				if ((coordinates == null) || (coordinates.length() <= 0)) {
					continue;
				}

				StringTokenizer tokenizer = new StringTokenizer(coordinates, "~");
				int l = tokenizer.countTokens();
				String[] array = new String[l];
				int pos = 0;

				while (tokenizer.hasMoreTokens()) {
					array[pos] = tokenizer.nextToken();
					++pos;
				}

				// Tokens alternate longitude then latitude, so l tokens give l / 2 points, e.g.
				// "-80.1~25.7~-81.0~26.2" gives two points.
				currentPoints = new LatLng[l / 2];
				pos = 0;
				int otherPos = 0;

				try {
					while (pos < l) {
						double longitude = Double.parseDouble(array[pos]);
						double latitude = Double.parseDouble(array[pos + 1]);
						// LatLng takes latitude first, so the stored order is swapped here.
						LatLng point = new LatLng(latitude, longitude);

						if (otherPos < currentPoints.length) {
							currentPoints[otherPos] = point;
						}

						pos += 2;
						++otherPos;
					}

					// A parse failure in any pair drops the whole outline, since the add is inside
					// the try.
					coneOutlines.add((LatLng[]) currentPoints);
				} catch (NumberFormatException exception) {
				}

			}
		}

		// Each point placemark holds a single longitude/latitude pair.
		if ((pointPlacemarks != null) && (pointPlacemarks.size() > 0)) {
			// The array is sized to all placemarks; entries that are empty or fail to parse stay
			// null.
			forecastLatLngs = new LatLng[pointPlacemarks.size()];

			for (int i = 0; i < pointPlacemarks.size(); ++i) {
				currentForecast = new KmlPlacemark();
				currentForecast = (KmlPlacemark) pointPlacemarks.get(i);
				String coordinates = currentForecast.coordinates;

				if ((coordinates == null) || (coordinates.length() <= 0)) {
					continue;
				}

				StringTokenizer tokenizer = new StringTokenizer(coordinates, "~");
				String[] array = new String[tokenizer.countTokens()];
				int pos = 0;

				while (tokenizer.hasMoreTokens()) {
					array[pos] = tokenizer.nextToken();
					++pos;
				}

				try {
					double longitude = Double.parseDouble(array[0]);
					double latitude = Double.parseDouble(array[1]);
					LatLng point = new LatLng(latitude, longitude);
					forecastLatLngs[i] = point;
				} catch (NumberFormatException exception) {
				}

			}
		}

		boolean showCoastRoutine = context.getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE)
				.getBoolean("show_discussion", false);

		if (showCoastRoutine) {
			discussionDone = false;
			discussionThread = new CoastDiscussionLoader();
			discussionThread.start();

			// The caller spins here until the loader thread sets discussionDone, so this method
			// does not return before the discussion is fetched.
			while (!discussionDone) {
				Thread.yield();
			}

			Message msg = messageHandler.obtainMessage();

			if (msg != null) {
				// Message 42 carries the coast discussion text to the handler.
				msg.what = 42;
				msg.obj = coastDiscussionText;
				messageHandler.sendMessage(msg);
			}
		}

		// A redraw is requested before the slower matching work below.
		invalidate();

		// Tag each storm feature with the closest "x9" forecast entry within 275 km.
		globals = (Globals) context.getApplicationContext();
		stormPositions = globals.stormPositions;
		new ArrayList();
		globals = (Globals) context.getApplicationContext();
		ArrayList forecasts = globals.forecastEntries;
		double distance = 0.0;

		if ((forecasts != null) && (forecasts.size() > 0) && (stormPositions != null) && (stormPositions.size() > 0)) {
			double targetLongitude = 0.0;
			double targetLatitude = 0.0;
			double userLongitude = 0.0;
			double userLatitude = 0.0;
			int closestIndex = 0;

			for (int j1 = 0; j1 < forecasts.size(); ++j1) {
				ForecastEntry p = (ForecastEntry) forecasts.get(j1);

				// Only forecast entries whose third character of time is '9' take part in this
				// match.
				if ((p.time.charAt(2) == '9') && (stormFeatures != null) && (stormFeatures.size() > 0)) {
					// 99999 km acts as "nothing found yet"; any real distance on Earth is below
					// it.
					double closestDistance = 99999.0;

					for (int k = 0; k < stormFeatures.size(); ++k) {
						StormFeature f = (StormFeature) stormFeatures.get(k);

						if (f.type == 3) {
							if ((f.coordinates != null) && (f.coordinates.length() > 0) && (!f.coordinates.equals("null"))) {
								StringTokenizer tokens = new StringTokenizer(f.coordinates, "~");
								String[] params = new String[tokens.countTokens()];
								int b = 0;
								while (tokens.hasMoreTokens()) {
									params[b] = tokens.nextToken();
									params[b] = params[b].trim();
									b++;
								}

								// A leading '-' marks the longitude.
								try {
									// The first value is taken as longitude only when it is
									// negative, so positive longitudes are read as latitude-first.
									if (params[0].charAt(0) == '-') {
										targetLongitude = Double.parseDouble(params[0]);
										targetLatitude = Double.parseDouble(params[1]);
									} else {
										targetLatitude = Double.parseDouble(params[0]);
										targetLongitude = Double.parseDouble(params[1]);
									}
								} catch (NumberFormatException nfe) {
								}
							}

							if ((p.description != null) && (p.description.length() > 0) && (!p.description.equals("null"))) {
								StringTokenizer tokens = new StringTokenizer(p.description, "~");
								String[] params = new String[tokens.countTokens()];
								int b = 0;
								while (tokens.hasMoreTokens()) {
									params[b] = tokens.nextToken();
									params[b] = params[b].trim();
									b++;
								}

								try {
									if (params[0].charAt(0) == '-') {
										userLongitude = Double.parseDouble(params[0]);
										userLatitude = Double.parseDouble(params[1]);
									} else {
										userLatitude = Double.parseDouble(params[0]);
										userLongitude = Double.parseDouble(params[1]);
									}
								} catch (NumberFormatException nfe) {
								}
							}

							// Haversine distance in kilometres.
							targetLatitude = Math.toRadians(targetLatitude - userLatitude);
							targetLongitude = Math.toRadians(targetLongitude - userLongitude);
							double userLatitudeRadians = Math.toRadians(userLatitude);
							double targetLatitudeRadians = Math.toRadians(targetLatitude);
							double halfLatitude = targetLatitude / 2.0;
							double a = Math.sin(halfLatitude) * Math.sin(halfLatitude);
							double halfLongitude = targetLongitude / 2.0;
							double stormDistance = Math.asin(Math.sqrt(a + Math.sin(halfLongitude) * Math.sin(halfLongitude)
									* Math.cos(userLatitudeRadians) * Math.cos(targetLatitudeRadians))) * 2.0 * 6372.8;

							if (stormDistance < closestDistance) {
								closestIndex = k;
								closestDistance = stormDistance;
							}
						}
					}

					// A feature is tagged only when the closest one is under 275 km; otherwise the
					// entry is left unmatched.
					if (closestDistance < 275.0) {
						StormFeature f = (StormFeature) stormFeatures.get(closestIndex);
						f.stormId = p.time;
						// Writing back with set keeps the list slot in step even though f is the
						// same object.
						stormFeatures.set(closestIndex, f);
					}
				}
			}
		}

		// Tag each storm track feature with the nearest forecast entry of the same basin within 500 km.
		if ((stormFeatures != null) && (stormFeatures.size() > 0)) {
			String s = "";
			double entryDistance = 0.0;
			double targetLatitude = 0.0;
			double targetLongitude = 0.0;
			double userLatitude = 0.0;
			double userLongitude = 0.0;
			boolean found = false;

			for (int k = 0; k < stormFeatures.size(); ++k) {
				StormFeature f = (StormFeature) stormFeatures.get(k);

				// Types 3 and 1 are both matched here, while the pass above uses only type 3.
				if ((f.type == 3) || (f.type == 1)) {
					String coords = f.coordinates;

					StringTokenizer tokens = new StringTokenizer(coords, "~");
					String[] params = new String[tokens.countTokens()];
					int b2 = 0;
					while (tokens.hasMoreTokens()) {
						params[b2] = tokens.nextToken();
						b2++;
					}

					try {
						String latitudeText;
						if (params[0].charAt(0) == '-') {
							userLongitude = Double.parseDouble(params[0]);
							latitudeText = params[1];
						} else {
							userLongitude = Double.parseDouble(params[1]);
							latitudeText = params[0];
						}
						userLatitude = Double.parseDouble(latitudeText);
					} catch (NumberFormatException nfe) {
					}

					new ArrayList();
					globals = (Globals) context.getApplicationContext();
					forecasts = globals.forecastEntries;
					double closestDistance;

					if ((forecasts != null) && (forecasts.size() > 0)) {
						// Each feature starts its own search, so a match for one feature never
						// carries into the next.
						closestDistance = 99999.0;
						found = false;

						for (int j1 = 0; j1 < forecasts.size(); ++j1) {
							ForecastEntry p = (ForecastEntry) forecasts.get(j1);
							String j = p.time;
							String description = p.description;

							if (description != null) {
								if (description != null && description.length() > 0) {
									StringTokenizer entryTokens = new StringTokenizer(description, "~");
									String[] entryParams = new String[entryTokens.countTokens()];
									int b3 = 0;
									while (entryTokens.hasMoreTokens()) {
										entryParams[b3] = entryTokens.nextToken();
										b3++;
									}

									try {
										String latitudeText;
										if (entryParams[0].charAt(0) == '-') {
											targetLongitude = Double.parseDouble(entryParams[0]);
											latitudeText = entryParams[1];
										} else {
											targetLongitude = Double.parseDouble(entryParams[1]);
											latitudeText = entryParams[0];
										}
										targetLatitude = Double.parseDouble(latitudeText);
									} catch (NumberFormatException nfe) {
									}

									// Haversine distance in kilometres.
									targetLatitude = Math.toRadians(userLatitude - targetLatitude);
									targetLongitude = Math.toRadians(userLongitude - targetLongitude);
									double targetLatitudeRadians = Math.toRadians(targetLatitude);
									double userLatitudeRadians = Math.toRadians(userLatitude);
									double halfLatitude = targetLatitude / 2.0;
									double a = Math.sin(halfLatitude) * Math.sin(halfLatitude);
									double halfLongitude = targetLongitude / 2.0;
									entryDistance = Math.asin(Math.sqrt(a + Math.sin(halfLongitude) * Math.sin(halfLongitude)
											* Math.cos(targetLatitudeRadians) * Math.cos(userLatitudeRadians))) * 2.0 * 6372.8;
								} else {
									// An empty description counts as distance 0, so such an entry
									// can win the match.
									entryDistance = 0.0;
								}
							}

							// On a tie, only an entry whose third character is '0' replaces the current pick.
							if ((entryDistance <= closestDistance) && !((entryDistance == closestDistance) && (j.charAt(2) != '0'))) {
								s = j;
								closestDistance = entryDistance;
								found = true;
							}
						}
					} else {
						closestDistance = 99999.0;
					}

					// The id's two-letter prefix must match the feature's basin; any other basin
					// never gets tagged.
					if (found && (closestDistance < 500.0)
							&& (f.basin.equals("EAST_PACIFIC") ? s.startsWith("EP")
									: f.basin.equals("ATLANTIC") ? s.startsWith("AL")
											: f.basin.equals("CENTRAL_PACIFIC") && s.startsWith("CP"))) {
						f.stormId = s;
						stormFeatures.set(k, f);
					}
				}
			}
		}

		// This polls every 100 ms with no time limit, blocking the caller until the positions are
		// ready; interrupts are ignored.
		while (!globals.stormPositionsReady) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ie) {
			}
		}

		// Link each "x9" forecast entry to the closest storm position within 275 km.
		stormPositions = globals.stormPositions;
		if ((forecasts != null) && (forecasts.size() > 0) && (stormPositions != null) && (stormPositions.size() > 0)) {
			new ArrayList();
			globals = (Globals) context.getApplicationContext();
			ArrayList entries = globals.forecastEntries;
			double targetLongitude = 0.0;
			double targetLatitude = 0.0;
			double userLongitude = 0.0;
			double userLatitude = 0.0;
			int closestIndex = 0;
			StormPosition closestPosition = null;

			for (int j1 = 0; j1 < entries.size(); ++j1) {
				ForecastEntry p = (ForecastEntry) entries.get(j1);
				String j = p.time;
				String description = p.description;

				if (j.charAt(2) == '9') {
					double closestDistance = 99999.0;

					for (int k = 0; k < stormPositions.size(); ++k) {
						StormPosition position = (StormPosition) stormPositions.get(k);

						if (position.type == 3) {
							if ((position.coordinates != null) && (position.coordinates.length() > 0)) {
								StringTokenizer tokens = new StringTokenizer(position.coordinates, "~");
								String[] params = new String[tokens.countTokens()];
								int b = 0;
								while (tokens.hasMoreTokens()) {
									params[b] = tokens.nextToken();
									params[b] = params[b].trim();
									b++;
								}

								try {
									if (params[0].charAt(0) == '-') {
										targetLongitude = Double.parseDouble(params[0]);
										targetLatitude = Double.parseDouble(params[1]);
									} else {
										targetLatitude = Double.parseDouble(params[0]);
										targetLongitude = Double.parseDouble(params[1]);
									}
								} catch (NumberFormatException nfe) {
								}

								if ((description != null) && (description.length() > 0)) {
									StringTokenizer entryTokens = new StringTokenizer(description, "~");
									String[] entryParams = new String[entryTokens.countTokens()];
									int b2 = 0;
									while (entryTokens.hasMoreTokens()) {
										entryParams[b2] = entryTokens.nextToken();
										entryParams[b2] = entryParams[b2].trim();
										b2++;
									}

									try {
										if (entryParams[0].charAt(0) == '-') {
											userLongitude = Double.parseDouble(entryParams[0]);
											userLatitude = Double.parseDouble(entryParams[1]);
										} else {
											userLatitude = Double.parseDouble(entryParams[0]);
											userLongitude = Double.parseDouble(entryParams[1]);
										}
									} catch (NumberFormatException nfe) {
									}

									// Haversine distance in kilometres.
									targetLatitude = Math.toRadians(targetLatitude - userLatitude);
									targetLongitude = Math.toRadians(targetLongitude - userLongitude);
									double userLatitudeRadians = Math.toRadians(userLatitude);
									double targetLatitudeRadians = Math.toRadians(targetLatitude);
									double halfLatitude = targetLatitude / 2.0;
									double a = Math.sin(halfLatitude) * Math.sin(halfLatitude);
									double halfLongitude = targetLongitude / 2.0;
									distance = Math.asin(Math.sqrt(a + Math.sin(halfLongitude) * Math.sin(halfLongitude)
											* Math.cos(userLatitudeRadians) * Math.cos(targetLatitudeRadians))) * 2.0 * 6372.8;
								}
							}

							if (distance < closestDistance) {
								closestIndex = k;
								closestPosition = position;
								closestDistance = distance;
							}
						}
					}

					// Only the closest position under 275 km stores the entry's index; a later
					// entry may overwrite an earlier one's index.
					if (closestDistance < 275.0) {
						closestPosition.forecastIndex = j1;
						stormPositions.set(closestIndex, closestPosition);
					}
				}
			}
		}
		// Overlays are updated last so they use the ids and indices assigned above.
		updateOverlays();
	}

}
