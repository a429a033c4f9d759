package com.dalroria.android.weather;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class StormMapView extends MapView implements
		OnMapReadyCallback {

	final int mapType;
	final String label;

	static volatile ArrayList<StormFeature> features = null;
	static volatile ArrayList<ForecastPeriod> intensities = null;
	static volatile ArrayList<String[]> labelNames = null;
	static volatile ArrayList<String> stationRecords = null;

	GoogleMap map;
	Projection projection;
	Bitmap iconBitmap;
	volatile Bitmap labelBitmap;
	Bitmap pointBitmap;

	LatLng parsedPosition;
	Point originPoint;
	Point auxPoint;
	StormFeature currentMarker;
	static volatile int currentIndex;
	LatLng[] currentPoints;
	LatLng[] forecastLatLngs;

	ArrayList<LatLng[]> polygons;
	ArrayList<LatLng[]> coneOutlines;
	ArrayList<LatLng[]> tracks;
	static volatile boolean[] drawnTrackSegments;
	static volatile boolean[] drawnConeOutlines;
	static volatile boolean[] drawnFillPolygons;

	Paint fillPaint;
	Paint polygonFillPaint;
	Paint linePaint;
	Paint trackPaint;
	Paint borderPaint;
	Paint labelPaint;
	Paint textPaint;
	Paint areaPaint;
	Path areaPath;
	Path linePath;
	Path trackPath;
	Path fillPath;
	Path conePath;
	Path warningPath;

	static volatile int[] featureIds;
	static volatile boolean initialized;
	static volatile int toastFrames;
	static volatile int reloadFrames;
	static volatile boolean toastPending;
	volatile boolean[] featureFlags;
	static volatile boolean bulletinDone;
	static volatile boolean showInitialPoint;
	static volatile boolean featureDrawn;
	static volatile boolean uwmMode;
	static volatile ArrayList savedFeatures = null;
	static volatile String selectedCoast;
	static volatile String bestTrackText;
	static volatile boolean fillEnabled;
	static volatile String lastSource;
	static volatile boolean dataLoaded;
	static volatile boolean loading;
	volatile boolean needsRedraw;
	volatile Dialog alertDialog;
	volatile Dialog noticeDialog;
	volatile Dialog alertDialog2;
	volatile Dialog discussionDialog;
	volatile Hashtable<String,Bitmap> iconCache;

	Globals globals;
	Context context;

	@Override
	public void dispatchDraw(Canvas c) {
		super.dispatchDraw(c);

		// Every path below is drawn between this save and the restore at the end, so any canvas
		// state set while drawing features is undone before the frame ends.
		c.save();

		if (this.map != null) {
			projection = this.map.getProjection();
		}

		// The projection is null until the map has been attached, and every LatLng-to-screen
		// conversion below needs it, so no overlay is drawn before then.
		if (projection != null) {
			// Flag a data reload after 12 frames
			if (initialized) {
				// reloadFrames is static and is never reset here, so the reload flag is raised at
				// most once each time initialized is set back to true.
				reloadFrames++;

				// Counting frames stands in for a timer: on the 13th frame after initialized is
				// set, the flag is cleared and globals.flagX is raised.
				if (reloadFrames > 12) {
					initialized = false;

					globals = (Globals) context.getApplicationContext();
					globals.flagX = true;
					savedFeatures = globals.listC;

					if (savedFeatures == null) {
						globals = (Globals) context.getApplicationContext();
					}
				}
			}

			// Show the pending Toast after 40 frames
			if (toastPending) {
				toastFrames++;

				// The Toast shows on the 41st frame after toastPending is set; an empty or null
				// selectedCoast clears the flag without showing anything.
				if (toastFrames > 40) {
					toastPending = false;

					if (selectedCoast != null && !selectedCoast.equals("")) {
						Toast.makeText(context, selectedCoast, Toast.LENGTH_SHORT).show();
					}
				}
			}

			// The paths and paints are rebuilt on every frame, so nothing drawn in the previous
			// frame carries over.
			areaPath = null;
			fillPaint = null;
			linePath = null;
			trackPath = null;
			fillPath = null;
			conePath = null;
			warningPath = null;
			polygonFillPaint = null;
			linePaint = null;
			trackPaint = null;
			borderPaint = null;
			areaPaint = null;
			textPaint = null;
			labelPaint = null;

			// The drawn-flag arrays are reallocated on every frame, so the flags only stop a cone,
			// polygon or station record from being drawn twice within one frame. The arrays are
			// sized from the lists as they are now; later index checks guard against the lists
			// growing while a frame is being drawn.
			if (coneOutlines != null) {
				drawnConeOutlines = new boolean[coneOutlines.size()];
				for (int i = 0; i < drawnConeOutlines.length; i++)
					drawnConeOutlines[i] = false;
			}
			if (polygons != null) {
				drawnFillPolygons = new boolean[polygons.size()];
				for (int i = 0; i < drawnFillPolygons.length; i++)
					drawnFillPolygons[i] = false;
			}
			if (stationRecords != null) {
				drawnTrackSegments = new boolean[stationRecords.size()];
				for (int i = 0; i < drawnTrackSegments.length; i++)
					drawnTrackSegments[i] = false;
			}

			originPoint = new Point(0, 0);
			auxPoint = new Point(0, 0);

			int size = 0;

			if (features != null && features.size() > 0)
				size = features.size();

			Point screenPosition;
			iconBitmap = null;

			int labelNameIndex = 0;
			int forecastIndex = 0;
			int x = 0;
			int y = 0;

			// Start feature drawing
			for (int i = 0; i < features.size(); i++) {
				currentMarker = features.get(i);
				int j = currentMarker.featureId;

				// periodIndex selects the intensity entry that sets the colour of this feature's
				// cone or forecast point.
				currentIndex = currentMarker.periodIndex;

				////////////////////////////////////////////
				// Cones ///////////////////////////////////
				////////////////////////////////////////////
				if (currentMarker.type == 0) {
					areaPath = new Path();

					if (coneOutlines != null && coneOutlines.size() > 0) {
						// Cones use their own running counter, not the feature index, so the nth
						// cone feature gets the nth outline. Once the outlines run out, the
						// counter wraps back to outline 0.
						int coneIndex = labelNameIndex;
						labelNameIndex++;

						if (coneIndex >= coneOutlines.size()) {
							coneIndex = 0;
						}

						if (coneIndex < coneOutlines.size()) {
							currentPoints = coneOutlines.get(coneIndex);
						}

						// Alpha opacity
						fillPaint = new Paint();
						fillPaint.setAntiAlias(true);

						int probabilityLevel = 0;

						if (intensities != null && intensities.size() > 0 && currentIndex < intensities.size()) {
							ForecastPeriod forecastPeriod = (ForecastPeriod) intensities.get(currentIndex);
							probabilityLevel = forecastPeriod.level;
						}

						// The colour bands run below 40 yellow, 40 to 60 orange and above 60 red.
						// A missing intensity entry counts as 0, so it shows yellow. Alpha 120 of
						// 255 keeps the map visible under the cone.
						if (probabilityLevel < 40) {
							fillPaint.setARGB(120, 255, 255, 0);
						} else if (probabilityLevel >= 40 && probabilityLevel <= 60) {
							fillPaint.setARGB(120, 255, 140, 0);
						} else if (probabilityLevel > 60) {
							fillPaint.setARGB(120, 255, 0, 0);
						}

						fillPaint.setStyle(Paint.Style.FILL);

						originPoint = new Point(0, 0);
						screenPosition = new Point(0, 0);

						//////////////////////////////////////////////////////////////////////////////////////////////////////
						int k = 0;

						// currentPoints keeps its value from an earlier cone if no new outline was
						// picked, and it throws if it was never set.
						while (k < currentPoints.length) {
							screenPosition = projection.toScreenLocation(currentPoints[k]);
							x = screenPosition.x;
							y = screenPosition.y;

							if (k == 0) {
								areaPath.moveTo(x, y);
							} else {
								areaPath.lineTo(x, y);
							}

							k++;
						}

						c.drawPath(areaPath, fillPaint);
						//////////////////////////////////////////////////////////////////////////////////////////////////////

						if (coneIndex < drawnConeOutlines.length)
							drawnConeOutlines[coneIndex] = true;
					}
				}
				////////////////////////////////////////////
				// Forecast Points /////////////////////////
				////////////////////////////////////////////
				else if (currentMarker.type == 3) {
					Paint imagePaint = null;
					String colorName = "";

					if (forecastLatLngs != null && forecastLatLngs.length > 0) {
						if (iconCache == null) {
							iconCache = new Hashtable<String,Bitmap>();
						}

						screenPosition = new Point(0, 0);

						imagePaint = new Paint();

						screenPosition = new Point(0, 0);

						// Forecast points also use their own running counter and wrap to point 0
						// past the end of forecastLatLngs.
						int pointIndex = forecastIndex;
						forecastIndex++;

						if (pointIndex >= forecastLatLngs.length) {
							pointIndex = 0;
						}

						if (pointIndex < forecastLatLngs.length) {
							screenPosition = projection.toScreenLocation(forecastLatLngs[pointIndex]);
						}

						if (screenPosition != null) {
							x = screenPosition.x;
							y = screenPosition.y;
						}

						int probabilityLevel = 0;

						if (intensities != null && intensities.size() > 0 && currentIndex < intensities.size()) {
							ForecastPeriod forecastPeriod = (ForecastPeriod) intensities.get(currentIndex);
							probabilityLevel = forecastPeriod.level;
						}

						////////////////////////////////////////////
						if (probabilityLevel > 60) {
							colorName = "red_point";
						} else if (probabilityLevel >= 40 && probabilityLevel <= 60) {
							colorName = "orange_point";
						} else if (probabilityLevel < 40) {
							colorName = "yellow_point";
						}
						
						StringBuffer resourcePath = new StringBuffer();
						resourcePath.append("com.dalroria.android.weather");
						resourcePath.append(":drawable/");
						resourcePath.append(colorName);

						// The drawable is looked up by name at run time, so renaming a point
						// drawable breaks the lookup without any compile error.
						int resourceId = context.getResources().getIdentifier(resourcePath.toString(), null, null);

						// Bitmaps are cached by drawable name, so each one is decoded only once
						// for as long as this view holds iconCache. A failed decode is not cached
						// and is tried again on the next frame.
						if (iconCache.containsKey(colorName)) {
							pointBitmap = iconCache.get(colorName);
						} else {
							// Load color indicator
							pointBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);

							// Cache it
							if (pointBitmap != null) {
								iconCache.put(colorName, pointBitmap);
							}
						}

						// Draw current forecast point
						if (pointBitmap != null) {
							c.drawBitmap(pointBitmap, x - pointBitmap.getWidth() / 2, y - pointBitmap.getHeight() / 2, imagePaint);
						}
					}
				}
				else if (currentMarker.type == 1) {
					// Cache icons
					if (iconCache == null) {
						iconCache = new Hashtable<String,Bitmap>();
					}

					String statusText = currentMarker.status;

					// The feature is drawn in full only when featureIds maps its id to itself. Any
					// other id falls through to the single point marker in the else branch.
					if (j < featureIds.length && j == featureIds[j]) {
						if (j < featureFlags.length) {
							featureFlags[j] = true;
						}

						originPoint = new Point(0, 0);
						auxPoint = new Point(0, 0);

						////////////////////////////////////////////////////////////////////////
						// Colored segments from station records, one line per code
						////////////////////////////////////////////////////////////////////////
						if (stationRecords != null && stationRecords.size() > 0) {
							int m = 0;							

							while (m < stationRecords.size()) {
								if (m >= drawnTrackSegments.length || !drawnTrackSegments[m]) {
									String thisRecord = stationRecords.get(m);
									// A station record is "~"-separated. Each code token (TWR,
									// TWA, HWA, HWR) is followed by longitude/latitude pairs, and
									// the pairs end at the next token starting with T or H or at
									// the end of the record. For example,
									// "HWR~-80.1~25.7~-80.3~26.0" gives one red line 8 pixels wide
									// through two points.
									StringTokenizer stringTokenizer = new StringTokenizer(thisRecord, "~");
									int totalTokens = stringTokenizer.countTokens();
									String[] tokens = new String[totalTokens];
									int q = 0;

									while (stringTokenizer.hasMoreTokens()) {
										tokens[q] = stringTokenizer.nextToken();
										q++;
									}

									q = 0;

									while (q < totalTokens) {
										String recordCode = tokens[q];
										
										trackPaint = new Paint();
										trackPaint.setAntiAlias(true);
										trackPaint.setStyle(Paint.Style.STROKE);

										// A code not listed here is drawn with the default Paint
										// colour and a hairline stroke.
										if (recordCode.equals("TWR")) {
											trackPaint.setColor(Color.argb(255, 102, 0, 204));
											trackPaint.setStrokeWidth(3f);
										}
										else if (recordCode.equals("TWA")) {
											trackPaint.setColor(Color.argb(255, 166, 255, 0));
											trackPaint.setStrokeWidth(3f);
										}
										else if (recordCode.equals("HWA")) {
											trackPaint.setColor(Color.argb(255, 215, 175, 235));
											trackPaint.setStrokeWidth(8f);
										}
										else if (recordCode.equals("HWR")) {
											trackPaint.setColor(Color.argb(255, 255, 0, 0));
											trackPaint.setStrokeWidth(8f);
										}

										ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
										double numY = 0;
										double numX = 0;
										q++;

										// Coordinates are read as longitude then latitude. A token
										// that fails to parse keeps the previous value, and a lone
										// trailing longitude reuses the last latitude.
										while (!(q >= totalTokens || tokens[q].startsWith("T") || tokens[q] .startsWith("H"))) {
											try {
												if (q < tokens.length) {
													numX = Double.parseDouble(tokens[q]);
												}

												if (q + 1 < tokens.length) {
													numY = Double.parseDouble(tokens[q + 1]);
												}
											} catch (NumberFormatException nfe) {
											}

											latLngs.add(new LatLng(numY, numX));
											q += 2;
										}

										int dashedPathLength = latLngs.size();

										//////////////////////////////////////////////
										for (int n = 0; n < latLngs.size(); n++) {
											screenPosition = new Point(0, 0);
											LatLng trackPoint;
											
											trackPoint = latLngs.get(n);
											screenPosition = projection.toScreenLocation(trackPoint);
											x = screenPosition.x;
											y = screenPosition.y;

											if (n == 0) {
												// trackPath is only created when there is at least
												// one point. With none, the drawPath below reuses
												// the previous record's path, or throws on null if
												// there is none.
												trackPath = new Path();
												trackPath.moveTo(x, y);
											} else {
												trackPath.lineTo(x, y);
											}
										}

										c.drawPath(trackPath, trackPaint);
										//////////////////////////////////////////////

										if (m < drawnTrackSegments.length) {
											drawnTrackSegments[m] = true;
										}
									}
								}

								m++;
							}
						}

						////////////////////////////////////////////
						if (fillEnabled || showInitialPoint) {
							if (polygons != null && polygons.size() > 0) {
								screenPosition = new Point(0, 0);									

								for (int n = 0; n < polygons.size(); n++) {
									if (n >= drawnFillPolygons.length || !drawnFillPolygons[n]) {
										fillPath = new Path();

										LatLng[] fillPolygonPoints = polygons.get(n);
										
										// Polygon fill
										polygonFillPaint = new Paint();
										polygonFillPaint.setAntiAlias(true);
										polygonFillPaint.setARGB(75, 0, 194,241);
										polygonFillPaint.setStyle(Paint.Style.FILL);
	
										originPoint = new Point(0, 0);
	
										for (int k = 0, len = fillPolygonPoints.length; k < len; k++) {
											screenPosition = projection.toScreenLocation(fillPolygonPoints[k]);
											x = screenPosition.x;
											y = screenPosition.y;
	
											if (k == 0) {
												fillPath.moveTo(x, y);
											} else {
												fillPath.lineTo(x, y);
											}
										}
	
										c.drawPath(fillPath, polygonFillPaint);
										
										if (n < drawnFillPolygons.length) {
											drawnFillPolygons[n] = true;
										}
									}									
								}
							}
						}

						////////////////////////////////////////////
						linePaint = new Paint();
						linePaint.setAntiAlias(true);
						linePaint.setARGB(175, 0, 0, 0);
						linePaint.setStrokeWidth(3);
						linePaint.setStyle(Paint.Style.STROKE);

						////////////////////////////////////////////
						//////////////////////////////////////////////////////////////////////////////////////////////////////
						if (tracks != null && tracks.size() > 0) {							
							for (int n = 0; n < tracks.size(); n++) {
								LatLng[] polylinePoints = tracks.get(n);
								
								linePath = new Path();
								int k = 0;

								while (k < polylinePoints.length) {
									screenPosition = new Point(0, 0);
									LatLng polylinePoint;

									polylinePoint = polylinePoints[k];
									screenPosition = projection.toScreenLocation(polylinePoint);
									x = screenPosition.x;
									y = screenPosition.y;

									if (k == 0) {
										linePath.moveTo(x, y);
									} else {
										linePath.lineTo(x, y);
									}

									k++;
								}

								c.drawPath(linePath, linePaint);
							}
						}
						//////////////////////////////////////////////////////////////////////////////////////////////////////
						if (tracks != null && tracks.size() > 0) {
							String[] currentLabels = null;
							screenPosition = new Point(0, 0);

							//////////////////////////////////////////////////////////////////////////////////////////////////////
							for (int q = 0; q < tracks.size(); q++) {
								LatLng[] polylinePoints = tracks.get(q);

								// labelNames gives one drawable name per track point, in the same
								// order as tracks. When there are fewer label lists than tracks,
								// the last list found is used again.
								if (q < labelNames.size()) {
									currentLabels = labelNames.get(q);
								}

								int r = 0;
								String colorName = "";

								// Loop over points in a track
								while (r < polylinePoints.length) {
									screenPosition = projection.toScreenLocation(polylinePoints[r]);
									x = screenPosition.x;
									y = screenPosition.y;

									if (currentLabels != null && r < currentLabels.length) {
										colorName = currentLabels[r];
									}

									// With showInitialPoint set, the first point of every track
									// uses the initial_point icon in place of its label.
									if (r == 0 && showInitialPoint) {
										colorName = "initial_point";
									}
									
									StringBuffer resourcePath = new StringBuffer();
									resourcePath.append("com.dalroria.android.weather");
									resourcePath.append(":drawable/");
									resourcePath.append(colorName);
									
									int resourceId = context.getResources().getIdentifier(resourcePath.toString(), null, null);

									if (iconCache.containsKey(colorName)) {
										labelBitmap = iconCache.get(colorName);
									} else {
										labelBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);

										if (labelBitmap != null) {
											iconCache.put(colorName, labelBitmap);
										}
									}

									if (labelBitmap != null) {										
										c.drawBitmap(labelBitmap, x - labelBitmap.getWidth() / 2, y - labelBitmap.getHeight() / 2, null);
									}

									r++;
								}
							}
			
							//////////////////////////////////////////////////////////////////////////////////////////////////////
						}

						featureDrawn = true;
					}
					else { // Draw point marker
						String drawableResource;

						// The icon is chosen by the start of the status text. Any status not
						// matched gets red_ring.
						if (statusText.startsWith("Hurricane")) {
							drawableResource = "hurr_nhemi";
						} else if (statusText.startsWith("Tropical Storm")) {
							drawableResource = "ts_nhemi";
						} else if (statusText.startsWith("Remnant") || statusText.startsWith("Post-Tropical")) {
							drawableResource = "red_x";
						} else {
							drawableResource = "red_ring";
						}

						String latLngString = currentMarker.position;

						screenPosition = new Point(0, 0);

						if (latLngString != null && latLngString.length() > 0) {
							StringTokenizer st = new StringTokenizer(latLngString, "~");
							// The position text is "lat~lon" with latitude first, which is the
							// opposite order from the station records.
							int iLen = st.countTokens();
							String[] parts = new String[iLen];

							// split at string
							int k = 0;

							while (st.hasMoreTokens()) {
								parts[k] = st.nextToken();
								k++;
							}

							double numY = 0;
							double numX = 0;

							try {
								if (1 < parts.length) {
									numX = Double.parseDouble(parts[1]);
								}

								if (0 < parts.length) {
									numY = Double.parseDouble(parts[0]);
								}

								parsedPosition = new LatLng(numY, numX);
							} catch (NumberFormatException nfe) {
							}

							// If parsing fails, parsedPosition still holds the previous marker's
							// position, or null if none has been parsed yet.
							screenPosition = projection.toScreenLocation(parsedPosition);

							x = screenPosition.x;
							y = screenPosition.y;
							
							// Draw point marker
							StringBuffer resourcePath = new StringBuffer();
							resourcePath.append("com.dalroria.android.weather");
							resourcePath.append(":drawable/");
							resourcePath.append(drawableResource);

							int resourceId = context.getResources().getIdentifier(resourcePath.toString(), null, null);
							
							// This bitmap is decoded on every frame and is not cached, unlike the
							// point and label icons.
							iconBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
						}

						// iconBitmap is a field, so when the position text is empty, a bitmap
						// decoded for an earlier marker in this frame is drawn again at the last x
						// and y.
						if (this.iconBitmap != null) {
							c.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, null);
						}
					}
				}
				else if (currentMarker.type == 5) {
					// A null link throws here.
					if (currentMarker.link.indexOf("uwm.edu") != -1) {
						uwmMode = true;
					}
					
					lastSource = currentMarker.source;
					
					drawStormTrack(c);
				}
			}

			////////////////////////////////////////////////////
			// Draw forecast days string
			////////////////////////////////////////////////////
			globals = (Globals) context.getApplicationContext();
			ArrayList<ForecastDay> fitems = globals.listM;

			if (fitems != null && fitems.size() > 0) {
				Paint paint = new Paint();
				paint.setColor(Color.argb(255, 240, 255, 255));

				Paint textPaint = new Paint();
				textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				textPaint.setColor(Color.BLACK);
				textPaint.setTextSize(16);
				textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

				for (int i = 0; i < fitems.size(); i++) {
					ForecastDay forecastDay = fitems.get(i);

					StringTokenizer stringTokenizer = new StringTokenizer(forecastDay.position, "~"); 
					int totalTokens = stringTokenizer.countTokens();
					String[] tokens = new String[totalTokens];

					int q = 0;

					while (stringTokenizer.hasMoreTokens()) {
						tokens[q] = stringTokenizer.nextToken();
						q++;
					}

					double numX = 0, numY = 0;
					
					try {
						// The order of the tokens is inferred from the sign: a first token
						// starting with '-' is taken to be a longitude. This works for positions
						// in the western hemisphere.
						if (tokens[0].charAt(0) == '-')	{
							numX = Double.parseDouble(tokens[0]);
							numY = Double.parseDouble(tokens[1]);
						} else {
							numX = Double.parseDouble(tokens[1]);
							numY = Double.parseDouble(tokens[0]);
						}
					} catch (NumberFormatException nfe) {
					}

					LatLng coords = new LatLng(numY, numX);
					Point p = projection.toScreenLocation(coords);

					// The box is about 12 pixels wide per character after the first. For example,
					// "Tuesday" gives (7 - 1) * 12 = 72 pixels. Invest labels are 35 pixels
					// narrower, and labels of 5 characters or fewer get 22 more.
					int paddingWidth = ((forecastDay.label.length() - 1) * 12);

					// Adjust rectangle size relative to message length
					if (forecastDay.label.startsWith("Invest"))	{ paddingWidth -= 35; }
					if (forecastDay.label.length() <= 5)	{ paddingWidth += 22; }

					Rect rect = new Rect();
					// The box sits 40 pixels left of and 55 pixels below the anchor point, and is
					// 20 pixels tall.
					rect.left = p.x - 40;		// x - left
					rect.top = p.y + 55;		// y - top
					rect.right = rect.left + paddingWidth;				
					rect.bottom = rect.top + 20;

					// Forecast day rectangle background
					c.drawRect(rect, paint);
					// Forecast day text
					c.drawText(forecastDay.label, rect.left + 3, rect.top + 15, textPaint);
				}
			}
			////////////////////////////////////////////////////

			needsRedraw = true;

			// invalidate() inside the draw keeps this view redrawing every frame. The frame
			// counters above depend on this.
			invalidate();
		}

		c.restore();
	}

	@Override
	public void onWindowVisibilityChanged (int visibility) {
		// Dialogs are dismissed when the window is hidden, so none is left tied to a window that
		// is no longer shown.
		if (visibility != View.VISIBLE) {
			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
			}

			if (noticeDialog != null) {
				noticeDialog.dismiss();
				noticeDialog = null;
			}

			if (alertDialog2 != null) {
				alertDialog2.dismiss();
				alertDialog2 = null;
			}

			if (discussionDialog != null) {
				discussionDialog.dismiss();
				discussionDialog = null;
			}
		} else {	// Display is visible			
			globals = (Globals) context.getApplicationContext();
			String lastModel = globals.stringAj;

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			String stormModel = settings.getString("stormModel", "Automated Tropical Cyclone Forecast");
			String stormTracking = settings.getString("stormTracking", "Combined");


			// Type 5 features are dropped whenever the model has changed or the tracking mode is
			// anything but "Track Model". For example, with the default "Combined" mode they are
			// removed each time the window becomes visible.
			if (!stormModel.equals(lastModel) || !stormTracking.equals("Track Model")) {
				// Model changed or tracking mode is not "Track Model"
				globals.stringAj = stormModel;

				//////////////////////////////////////////////////////
				int k = 0;

				// The index only moves forward when nothing is removed, so back-to-back type 5
				// entries are not skipped after a removal.
				while (k < features.size()) {
					if (features.get(k).type == 5) {	// Remove type 5 features
						features.remove(k);
					} else {
						k++;
					}
				}
				//////////////////////////////////////////////////////
			}
		}
	}
}
