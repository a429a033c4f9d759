/*
 * Draws tropical-storm overlays on top of a map view and answers map taps with detail dialogs.
 * locationCoords takes the caller's feature lists, turns outline and point placemarks into LatLng
 * arrays, tags storm features with nearby advisory codes and builds the storm tag list.
 * dispatchDraw then projects and paints the features, tracks, cones, polygons, warning lines and
 * tags on each frame, and asks for the next frame. A tap picks the nearest feature by haversine
 * distance, may run loader threads that fetch zip or KML data into shared static lists such as
 * tracks, polygons, labelNames, descriptions and stationRecords, and posts messages that
 * messageHandler turns into dialogs. The tap handler starts the loaders one at a time and spins on
 * dataReady or bulletinLoaded until each finishes; most state lives in static volatile fields
 * shared across threads and instances.
 */
package com.dalroria.android.weather;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implements OnMapReadyCallback so getMapAsync can route the map through this view's own
 * onMapReady before the caller's callback sees it.
 */
public class StormMapView extends MapView implements OnMapReadyCallback {
    /**
     * Null until onMapReady runs; dispatchDraw refreshes projection from it only once it is set.
     */
    GoogleMap map;

    Context context;

	String[] modelNames = null;
	ArrayList lines = null;
	ArrayList circles = null;
	ArrayList markers = null;
	/**
	 * Filled forecast-cone shapes, one LatLng[] per polygon, from parsePolygons or from the shape
	 * archive's 5day_pgn entries. locationCoords sets it back to null for each new data load, and
	 * dispatchDraw fills them in light blue while a storm is expanded.
	 */
	ArrayList<LatLng[]> polygons = null;
	/**
	 * One LatLng[] per parsed track, appended by parsePlacemarks and parseStormData;
	 * lastTrackIndex points at the newest. dispatchDraw draws each as a line and places the icons
	 * from labelNames at the same index along it.
	 */
	ArrayList<LatLng[]> tracks = null;
	/**
	 * Outline polygons built by locationCoords from outline placemarks; type 0 features use them
	 * in order, one per feature, to draw the shaded outlook areas.
	 */
	ArrayList<LatLng[]> coneOutlines = null;
	/**
	 * Each field holds the last started loader of its kind. By what they run: warningThread reads
	 * nationalKmlUrl into stationRecords, trackThread reads coneText into polygons, coneThread
	 * reads bestTrackText into tracks and point features, bestTrackThread reads pointsText from
	 * the shape archive, and modelThread reads bulletinUrl into bulletinText.
	 */
	NationalKmlLoader    warningThread;
	LocalKmlLoader       trackThread;
	RegionalKmlLoader    coneThread;
	ShapeArchiveLoader   bestTrackThread;
	BulletinLoader       modelThread;
	
	/**
	 * Bitmaps keyed by drawable name, created lazily in dispatchDraw so each point or track icon
	 * is decoded from resources once and reused on later frames.
	 */
	volatile Hashtable<String,Bitmap> iconCache = null;
	
	/**
	 * Text handed to the point dialog (case 22) or the storm dialog (case 20) by the tap handler.
	 */
	volatile String pointText;
	volatile String trackId;
	volatile String bufferText;

	/**
	 * Each is non-null from its show case until a dismiss case, DialogDismisser or a
	 * window-visibility change closes that dialog and clears the field.
	 */
	volatile Dialog alertDialog = null;
	volatile Dialog noticeDialog = null;
	volatile Dialog pointDialog = null;
	volatile Dialog discussionDialog = null;
	/**
	 * Handshake between the tap handler and the four data loaders: cleared before a loader starts
	 * and set at the end of its run, whatever the fetch outcome.
	 */
	volatile boolean dataReady;

	private Button closeButton;
	
	WeatherMetric currentForecast;
	/**
	 * Shared scratch feature. The tap handler, parsePlacemarks, parseStormData and dispatchDraw
	 * all reassign it, so after any of them runs it holds whatever that code touched last, not
	 * necessarily the tapped feature.
	 */
	StormFeature currentMarker;
	Globals globals;
	/**
	 * Index into features of the nearest tapped feature: -1 before a match, 0 when an outlook area
	 * (kind 0) wins, otherwise the loop index of the winner.
	 */
	volatile int selectedTrack;
	
	DialogDismisser clickThread;
	
	/**
	 * Types the code handles: 0 outlook area, 1 storm, 2 parsed track point with a description, 3
	 * area forecast point, 5 model track.
	 */
	static volatile ArrayList<StormFeature> features = null;   // storm features
	static volatile ArrayList outlooks = null;
	/**
	 * Outlook areas from globals. A feature's recordIndex selects an entry, whose chance sets
	 * drawing colours and whose center gives the tap position for kinds 0 and 3.
	 */
	static volatile ArrayList<ForecastPeriod> disturbances = null;
	static volatile ArrayList advisoryEntries = null;
	/**
	 * Model-track list picked from globals by the stormModel preference when a tap requests a
	 * model track.
	 */
	static volatile ArrayList modelTracks = null;
	/**
	 * One String[] per parsed document or bulletin, each string a '~'-separated dialog text; a
	 * type 2 feature finds its text at descriptions[descriptionIndex][pointIndex].
	 */
	static volatile ArrayList descriptions = null;

	/**
	 * URL inputs for the loaders, set by the tap handler just before each start: pointsText for
	 * ShapeArchiveLoader, bestTrackText for RegionalKmlLoader, coneText for LocalKmlLoader,
	 * nationalKmlUrl for NationalKmlLoader and bulletinUrl for BulletinLoader.
	 */
	static volatile String pointsText;
	static volatile String bestTrackText;
	static volatile String coneText;
	static volatile String nationalKmlUrl;
	static volatile String bulletinUrl;
	static volatile String selectedStormId;
	static volatile String trackingMode;
	static volatile String emptyText;
	static volatile String selectedCoords;
	/**
	 * Compared against the model URL only on the path where the URL has no '/', to add "latest" to
	 * the model toast.
	 */
	static volatile String latestRunText;
	/**
	 * Set by BulletinLoader to header, "~", body and a blank line, or left empty when no bulletin
	 * was found; a non-empty value goes to the discussion dialog.
	 */
	static volatile String bulletinText;
	
	static volatile boolean dialogShown;
	/**
	 * Per-tap layer choices, rebuilt from the tapped storm's URLs and the stormTracking preference
	 * before any loader starts.
	 */
	static volatile boolean loadTrackAndCone;
	static volatile boolean hasTrack;
	static volatile boolean hasCone;
	static volatile boolean loadBestTrack;
	static volatile boolean loadShapeArchive;
	static volatile boolean loadWarnings;
	static volatile boolean bulletinLoaded;
	/**
	 * True between the first tap of a pair and the next tap; the tap handler uses it with
	 * lastUpdateTime to drop quick second taps.
	 */
	static volatile boolean tapPending;
	static volatile boolean showModelSource;
	/**
	 * Set by the tap handler when the tap should also show a model track; modelTrackOrigin records
	 * which branch asked: 1 for an area forecast point, 0 for the storm branch in "Track Model"
	 * mode.
	 */
	static volatile boolean modelTrackRequested;
	static volatile boolean mapReady;

	static volatile int     currentCoast;
	/**
	 * Kind of the nearest candidate found by the last tap, 0 to 3, matching the feature type that
	 * produced it.
	 */
	static volatile int     nearestKind;
	static volatile int     modelTrackOrigin;
	static volatile int     areaIndex;
	/**
	 * DialogDismisser sets it to -1 after closing a dialog, so a second close click finds nothing
	 * left to close.
	 */
	static volatile int     dialogState;

	/**
	 * Distance in kilometres to the best candidate of the last tap; 99999 is the start value, so
	 * any computed distance beats it.
	 */
	static volatile double  nearestDistance;
	static volatile double  nearestAreaDistance;
	
	static volatile long    lastUpdateTime;
	/**
	 * One slot per advisory entry, all -1 after locationCoords. dispatchDraw expands a storm
	 * feature only when featureIds[listIndex] equals listIndex, which the tap handler arranges for
	 * slot 0.
	 */
	static volatile int[]   featureIds;
	/**
	 * The caller's list of storm dialog texts, indexed by a storm feature's listIndex.
	 */
	static volatile ArrayList featureExtras;
	static volatile int pendingCount;
	/**
	 * Same text as the default of the stormModel preference read elsewhere in this class.
	 */
	final String label = "Automated Tropical Cyclone Forecast";
	final int mapType = 81920;
	/**
	 * dialogStorm (1) is the dialogState of the storm dialog, and trackSingle (1) is the storm
	 * feature type compared in updateStormTags.
	 */
	final int dialogNone = 0;
	final int dialogStorm = 1;
	final int trackNone = 0;
	final int trackSingle= 1;
	
	/**
	 * Builds, shows or dismisses the dialogs by message code: 31 shows a toast, 18 and 19 handle
	 * the formation dialog, 20 and 21 the storm dialog, 22 and 23 the point dialog, 42 and 43 the
	 * discussion dialog. Each show case records the open dialog in dialogState so DialogDismisser
	 * can close the right one. Callers post a Message with what and obj rather than building
	 * dialogs themselves.
	 */
	Handler messageHandler = new Handler() {
	    public void handleMessage(Message message) {
	    	String text;
	    	String text2;
	    	double width;
	    	int orientation;
	    	int screenSize;
	        switch (message.what) {
	        
	        // Null or empty text shows no toast.
	        case 31:
	        	text = (String)message.obj;
	        	if (text != null) {
	        		if (!text.equals("")) {
	        			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		        	}
	        	}
	        	break;
	        
	        // Cases 19, 21, 23 and 43 close their dialog when it is open and clear the field; with
	        // a null field they do nothing.
	        case 19:
	        	if (alertDialog != null) {
					alertDialog.dismiss();
		    		alertDialog = null;
	        	}
	        	break;
	        	
	        // Formation dialog: the title is the percentage found before the last "percent" in the
	        // text plus " Chance of formation", and the whole text goes into a scrolling body.
	        // dialogState 0 marks it for DialogDismisser.
	        case 18:
	        	alertDialog = new Dialog(context, R.style.DialogTheme);
	    		if (alertDialog != null) {
		        	WindowManager windowMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		        	Display targetDisplay = windowMgr.getDefaultDisplay();
		        	orientation = targetDisplay.getRotation();
		        	screenSize = targetDisplay.getWidth();
		        	dialogState = 0;
		        	new WindowManager.LayoutParams();
		        	alertDialog.setContentView(R.layout.forming_dialog);
		            alertDialog.setCancelable(true);
		            alertDialog.setOnDismissListener(dismissListener);
		        	StringBuffer sb = new StringBuffer();
		        	StringBuffer sb2;
		        	text = (String)message.obj;
		        	sb2 = new StringBuffer();
		        	int start;
		        	// Walks back from the last "percent" to the previous '.', so "...moving west.
		        	// 40 percent" gives the title "40% Chance of formation". With no '.' before it
		        	// the whole prefix is taken; with no "percent" the title is just " Chance of
		        	// formation".
		        	if ((start = text.lastIndexOf("percent")) != -1) {
		        		int end = start;
		        		start--;
		        		while (start >= 0 && text.charAt(start) != '.') {
		        			start--;
		        		}
		        		text2 = text.substring(start+1, end).trim();
		        		sb2 = sb2.append(text2).append("%");
		        	} 
		        	sb.append(sb2.toString()).append(" Chance of formation");
		        	TextView errorText = (TextView)alertDialog.findViewById(R.id.title_text);
		        	// The title width is a share of the screen width: 63% at rotation 0 and 40%
		        	// otherwise, so a 1080 px wide screen at rotation 0 gives (int)(1080 × 0.63) =
		        	// 680 px.
		        	width = screenSize;
		        	if (orientation == 0) {
		        		width *= 0.63d;
		        	} else {
		        		width *= 0.4d;
		        	}
		        	screenSize = (int)width;
		        	errorText.setWidth(screenSize);
		        	errorText.setText(sb.toString());
		        	if (text != null) {
		        		if (!text.equals("")) {
		        			TextView UVText = (TextView)alertDialog.findViewById(R.id.forming_text);
		        			UVText.setMovementMethod(new ScrollingMovementMethod());
		                	UVText.setText(text);
		                	closeButton = (Button)alertDialog.findViewById(R.id.close_button);
		        			closeButton.setOnClickListener(closeListener);
		        			// White at alpha 200 of 255 makes the dialog background slightly
		        			// see-through; every dialog here uses the same background.
		        			Drawable background = new ColorDrawable(Color.WHITE);
		        			background.setAlpha(200);
		        			Window window = alertDialog.getWindow();
		        			window.setGravity(Gravity.TOP);
		        			window.setBackgroundDrawable(background);
		                	alertDialog.show();
		            	}
		        	}
	    		}
	        	break;
	        	
	        case 21:
	        	if (noticeDialog != null) {
	        		noticeDialog.dismiss();
	        		noticeDialog = null;
	        	}
	        	break;
	        	
	        // Storm dialog: the text, with characters outside printable ASCII removed, is split on
	        // '~' into up to six fields: title, location, movement, maximum wind, pressure and
	        // date. Views past the number of fields received keep their layout text.
	        case 20:
	        	noticeDialog = new Dialog(context, R.style.DialogTheme);
	        	// dialogState records which dialog is open: 0 formation, 1 storm, 2 point, 44
	        	// discussion.
	        	dialogState = dialogStorm;
	        	if (noticeDialog != null) {
		        	noticeDialog.setContentView(R.layout.storm_dialog);
		            noticeDialog.setCancelable(true);
		            noticeDialog.setOnDismissListener(dismissListener);
	        	}
	        	// Null or empty text builds the dialog but never shows it.
	        	text = (String)message.obj;
	        	if (text != null) {
	        		if (text.length() > 0) {
	    	        	String basins = stripControlChars(text);
		        		StringTokenizer st = new StringTokenizer(basins, "~");
		        		int records = st.countTokens();
		        		String[] newStrings = new String[records];
		        		int count = 0;
		        		while (st.hasMoreTokens()) {
		        			newStrings[count] = st.nextToken();
		        			count++;
		        		}
		        		TextView nameText = (TextView)noticeDialog.findViewById(R.id.title_text);
		        		nameText.setText(newStrings[0]);
		        		if (records >= 2) {
		        				TextView locationText = (TextView)noticeDialog.findViewById(R.id.track_location);
		        				locationText.setText(newStrings[1]);
		        		}
		        		if (records >= 3) {
		        			TextView movementText = (TextView)noticeDialog.findViewById(R.id.track_movement);
		            		movementText.setText(newStrings[2]);
		            	}
		        		if (records >= 4) {
		        			TextView speedText = (TextView)noticeDialog.findViewById(R.id.track_maxwind);
			        		speedText.setText(newStrings[3]);
			        	}
		        		if (records >= 5) {
			        		TextView pressureText = (TextView)noticeDialog.findViewById(R.id.track_pressure);
			        		pressureText.setText(newStrings[4]);
			        	}
		        		if (records >= 6) {
		        			TextView dateText = (TextView)noticeDialog.findViewById(R.id.track_date);
		        			dateText.setText(newStrings[5]);
		        		}
		        		closeButton = (Button)noticeDialog.findViewById(R.id.close_button);
		        		closeButton.setOnClickListener(closeListener);
		        		Drawable background = new ColorDrawable(Color.WHITE);
		        		background.setAlpha(200);
		        		Window window = noticeDialog.getWindow();
		        		window.setGravity(Gravity.TOP);
		        		window.setBackgroundDrawable(background);
		        		// On a landscape screen at least 800 px wide the dialog is narrowed to 500
		        		// px; otherwise it spans the screen width. For example 1280×720 gives 500,
		        		// while 720×1280 keeps 720.
		        		Display display = window.getWindowManager().getDefaultDisplay();
		        		screenSize = display.getWidth();
		        		int maxSize = display.getHeight();
		        		if (screenSize > maxSize) {
		        			if (screenSize >= 800) {
		        				screenSize = 500;
		        			}
		        		}
		        		window.setLayout(screenSize, WindowManager.LayoutParams.WRAP_CONTENT);
		            	noticeDialog.show();
		        	}
	            }
	        	break;
	            
	        case 23:
	        	if (pointDialog != null) {
	        		pointDialog.dismiss();
	        		pointDialog = null;
	        	}
	        	break;
	        	
	        // Point dialog: the stripped text is split on '~' into title, location, wind and gust,
	        // and it expects at least the first two. dialogState 2 marks it for DialogDismisser.
	        case 22:
	        	pointDialog = new Dialog(context, R.style.DialogTheme);
	        	if (pointDialog != null) {
	        		dialogState = 2;
	        		pointDialog.setContentView(R.layout.point_dialog);
		            pointDialog.setCancelable(true);
		            pointDialog.setOnDismissListener(dismissListener);
		            text = (String)message.obj;
		            if (text != null) {
			        	if (text.length() > 0) {
			        		String basins = stripControlChars(text);
				    		StringTokenizer st = new StringTokenizer(basins, "~");
				    		int records = st.countTokens();
				    		String[] newStrings2 = new String[records];
				    		int count = 0;
				    		while (st.hasMoreTokens()) {
				    			newStrings2[count] = st.nextToken();
				    			count++;
				    		}
				    		TextView nameText = (TextView)pointDialog.findViewById(R.id.title_text);
				    		nameText.setText(newStrings2[0]);
				    		TextView forecastText = (TextView)pointDialog.findViewById(R.id.point_location);
				    		forecastText.setText(newStrings2[1]);
				    		if (records >= 3) {
				    			forecastText = (TextView)pointDialog.findViewById(R.id.point_wind);
				    			forecastText.setText(newStrings2[2]);
				    		}
				    		if (records >= 4) {
				    			forecastText = (TextView)pointDialog.findViewById(R.id.point_gust);
						    	forecastText.setText(newStrings2[3]);
				    		}
				    		closeButton = (Button)pointDialog.findViewById(R.id.close_button);
				        	closeButton.setOnClickListener(closeListener);
				        	Drawable dialogFade = new ColorDrawable(Color.WHITE);
				        	dialogFade.setAlpha(200);
				        	Window window = pointDialog.getWindow();
				        	window.setGravity(Gravity.TOP);
				        	window.setBackgroundDrawable(dialogFade);
				        	WindowManager wm = window.getWindowManager();
				        	Display display = wm.getDefaultDisplay();
				        	// Same 500 px cap as the storm dialog for wide landscape screens.
				        	screenSize = display.getWidth();
				        	int maxSize = display.getHeight();
				        	if (screenSize > maxSize) {
				        		if (screenSize >= 800) {
				        			screenSize = 500;
				        		}
				        	}
				        	window.setLayout(screenSize, WindowManager.LayoutParams.WRAP_CONTENT);
				            pointDialog.show();
				        }
		            }
	        	}
		        break;
		        
		        case 43:
		        	if (discussionDialog != null) {
					    discussionDialog.dismiss();
					    discussionDialog = null;
				    }
					break;
					
				// Discussion dialog: unlike the storm and point dialogs its text is not stripped,
				// so line breaks survive into the scrolling body. The first '~' field is the
				// title, sized by the same 63% / 40% rule as the formation dialog, and the second
				// is the body.
				case 42:
		        	discussionDialog = new Dialog(context, R.style.DialogTheme);
				    if (discussionDialog != null) {
				    	WindowManager windowMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			        	Display targetDisplay = windowMgr.getDefaultDisplay();
			        	orientation = targetDisplay.getRotation();
			        	screenSize = targetDisplay.getWidth();
					    dialogState = dialogStorm + 43;
					    discussionDialog.setContentView(R.layout.storm_info_dialog);
					    // No dismiss listener is set for this dialog, so dismissing it leaves
					    // dialogShown as it was.
					    discussionDialog.setCancelable(true);
				        text = (String)message.obj;
					    if (text != null) {
				    		if (text.length() > 0) {
				    			Window window = discussionDialog.getWindow();
				    			StringTokenizer st = new StringTokenizer(text, "~");
				    			int records = st.countTokens();
				    			String[] newStrings = new String[records];
				    			int count = 0;
				    			while (st.hasMoreTokens()) {
				    				newStrings[count] = st.nextToken();
				    				count++;
				    			}
				    			if (records > 0) {
					    			TextView nameText = (TextView)discussionDialog.findViewById(R.id.title_text);
					    			width = screenSize;
						        	if (orientation == 0) {
						        		width *= 0.63d;
						        	} else {
						        		width *= 0.4d;
						        	}
						        	screenSize = (int)width;
					    			nameText.setWidth(screenSize);
					    			nameText.setText(newStrings[0]);
				    			}
				    			if (records >= 2) {
				    				TextView infoText = (TextView)discussionDialog.findViewById(R.id.storm_information);
				    				infoText.setMovementMethod(new ScrollingMovementMethod());
				    				infoText.setText(newStrings[1]);
				    			}
				    			closeButton = (Button)discussionDialog.findViewById(R.id.close_button);
				        		closeButton.setOnClickListener(closeListener);
				        		Drawable dialogFade = new ColorDrawable(Color.WHITE);
				        		dialogFade.setAlpha(200);
				        		window.setBackgroundDrawable(dialogFade);
					        	discussionDialog.show();
				    		}
				    	}
				    }
			    	break;
	        }
	    }
	};

	// Listener for Close button
	
	private View.OnClickListener closeListener = new View.OnClickListener() {
		// Acts only while the close button itself is pressed; the closing happens on a new
		// DialogDismisser thread, which picks the dialog from dialogState.
		public void onClick(View view) {
			if (closeButton.isPressed()) {
				clickThread = new DialogDismisser();
				clickThread.start();
			}
		}
	};

	// Map tap: finds the nearest storm feature and shows its details

	GoogleMap.OnMapClickListener mapListener = new GoogleMap.OnMapClickListener() {
		@Override
		public final void onMapClick(LatLng point) {
			StormMapView view = StormMapView.this;
			// Cleared at the start of each tap so only this tap's kind-3 or Track Model branch can
			// ask for a model track.
			modelTrackRequested = false;
			long now = System.currentTimeMillis();
			// Taps come in pairs: the second one within 1.25 seconds of the first is ignored
			if (tapPending) {
				tapPending = false;
				// Taps are debounced in pairs. The first tap sets a deadline 1.25 s ahead and is
				// handled. The next tap always clears tapPending, and it returns here only if it
				// came before that deadline. So a tap at t=0 is handled, a tap at t=1000 ms is
				// dropped, and a tap at t=3000 ms after that is handled again.
				if (now <= lastUpdateTime) {
					return;
				}
			} else {
				lastUpdateTime = now + 1250L;
				tapPending = true;
			}
			double latitude = point.latitude;
			double longitude = point.longitude;
			String modelUrl = "";
			String modelTrack = "";
			String areaName = "";
			String outlookText = "";
			// Per-tap reset. With no candidate nearestKind stays 0, and 99999 km fails the 1000 km
			// kind-0 test, so no dialog opens.
			pendingCount = 0;
			view.selectedTrack = -1;
			nearestDistance = 99999.0;
			nearestKind = 0;
			// Read fresh on each tap, defaulting to "Combined", and trimmed because the mode
			// checks below use equals.
			trackingMode = PreferenceManager
					.getDefaultSharedPreferences(view.context.getApplicationContext())
					.getString("stormTracking", "Combined");
			trackingMode = trackingMode.trim();
			int size;
			// A null or empty features list gives zero iterations.
			if (features != null && features.size() > 0) {
				size = features.size();
			} else {
				size = 0;
			}
			int nearestArea = 0;
			String[] fields = null;
			double areaLon = 0.0;
			double areaLat = 0.0;
			double lat2 = 0.0;
			double lon2 = 0.0;
			for (int index = 0; index < size; index++) {
				// If features shrank while scanning, currentMarker keeps the previous element for
				// this index.
				if (index < features.size()) {
					view.currentMarker = (StormFeature) features.get(index);
				}
				// recordIndex is the feature's entry in disturbances; selectedCoords keeps its raw
				// coordinate string.
				areaIndex = view.currentMarker.recordIndex;
				selectedCoords = view.currentMarker.coords;
				// Kind 0 is a formation-outlook area located through recordIndex into
				// disturbances. It has no 250 km cap here and is accepted below 1000 km after the
				// loop. If the area has no coordinates, the previous areaLat and areaLon, or 0.0,
				// are used.
				if (view.currentMarker.type == 0) {
					if (disturbances != null && disturbances.size() > 0) {
						String coords = "";
						if (areaIndex < disturbances.size()) {
							coords = ((ForecastPeriod) disturbances.get(areaIndex)).center;
						}
						// center is read as "lon~lat": field 0 is parsed as longitude and field 1,
						// when present, as latitude. A parse failure keeps the values left from
						// the previous area.
						if (coords != null && coords.length() > 0) {
							StringTokenizer tokenizer = new StringTokenizer(coords, "~");
							fields = new String[tokenizer.countTokens()];
							int count = 0;
							while (tokenizer.hasMoreTokens()) {
								fields[count] = tokenizer.nextToken();
								fields[count] = fields[count].trim();
								count++;
							}
							try {
								if (1 < fields.length) {
									areaLat = Double.parseDouble(fields[1]);
								}
								areaLon = Double.parseDouble(fields[0]);
							} catch (NumberFormatException e1) {}
						}
					}
					// Haversine distance in kilometres
					lat2 = Math.toRadians(areaLat - latitude);
					lon2 = Math.toRadians(areaLon - longitude);
					double rad1 = Math.toRadians(latitude);
					double rad2 = Math.toRadians(areaLat);
					double halfLat = lat2 / 2.0;
					double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
					double halfLon = lon2 / 2.0;
					// 6372.8 km is the earth radius used for every distance here. Two points one
					// degree of latitude apart give 2 × 6372.8 × asin(sin(0.5°)) ≈ 111.2 km.
					double distance = Math.asin(Math.sqrt(sinLat
							+ Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(rad1) * Math.cos(rad2))) * 2.0
							* 6372.8;
					// The nearest outlook area resets selectedTrack to 0, because its details come
					// from disturbances through nearestArea and not from an index into
					// features.
					if (distance < nearestDistance) {
						nearestDistance = distance;
						nearestAreaDistance = distance;
						nearestArea = areaIndex;
						view.selectedTrack = 0;
						pendingCount = 0;
						nearestKind = 0;
					}
				} else if (view.currentMarker.type == 1) {
					// Storm positions may come in either order: the token starting with '-' is
					// taken as longitude. "25.4~-80.1" and "-80.1~25.4" both give latitude 25.4,
					// longitude -80.1; a position with two positive values is read latitude first.
					String coords = view.currentMarker.coords;
					double distance;
					if (coords != null && coords.length() > 0) {
						StringTokenizer tokenizer = new StringTokenizer(coords, "~");
						String[] parts = new String[tokenizer.countTokens()];
						int count = 0;
						while (tokenizer.hasMoreTokens()) {
							parts[count] = tokenizer.nextToken();
							count++;
						}
						try {
							String latText;
							if (parts[0].charAt(0) == '-') {
								lon2 = Double.parseDouble(parts[0]);
								latText = parts[1];
							} else {
								lon2 = Double.parseDouble(parts[1]);
								latText = parts[0];
							}
							lat2 = Double.parseDouble(latText);
						} catch (NumberFormatException e1) {}
						double rad1 = Math.toRadians(lat2);
						lat2 = Math.toRadians(latitude - lat2);
						lon2 = Math.toRadians(longitude - lon2);
						double rad2 = Math.toRadians(latitude);
						double halfLat = lat2 / 2.0;
						double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
						double halfLon = lon2 / 2.0;
						distance = Math.asin(Math.sqrt(sinLat
								+ Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(rad1) * Math.cos(rad2)))
								* 2.0 * 6372.8;
					} else {
						// A storm without coordinates gets 99999 km and is never a candidate.
						distance = 99999.0;
					}
					// Storms must be under 250 km and nearer than the current best; the 200 km
					// acceptance test after the loop narrows this further.
					boolean tooFar = !(distance < 250.0);
					if (!(distance < nearestDistance) || tooFar) {
						continue;
					}
					nearestDistance = distance;
					view.selectedTrack = index;
					nearestKind = 1;
				} else if (view.currentMarker.type == 2) {
					String coords = view.currentMarker.coords;
					double distance;
					if (coords != null && coords.length() > 0) {
						StringTokenizer tokenizer = new StringTokenizer(coords, "~");
						String[] parts = new String[tokenizer.countTokens()];
						int count = 0;
						while (tokenizer.hasMoreTokens()) {
							parts[count] = tokenizer.nextToken();
							count++;
						}
						try {
							String latText;
							if (parts[0].charAt(0) == '-') {
								lon2 = Double.parseDouble(parts[0]);
								latText = parts[1];
							} else {
								lon2 = Double.parseDouble(parts[1]);
								latText = parts[0];
							}
							lat2 = Double.parseDouble(latText);
						} catch (NumberFormatException e1) {}
						double rad1 = Math.toRadians(lat2);
						lat2 = Math.toRadians(latitude - lat2);
						lon2 = Math.toRadians(longitude - lon2);
						double rad2 = Math.toRadians(latitude);
						double halfLat = lat2 / 2.0;
						double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
						double halfLon = lon2 / 2.0;
						distance = Math.asin(Math.sqrt(sinLat
								+ Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(rad1) * Math.cos(rad2)))
								* 2.0 * 6372.8;
					} else {
						// A point feature without coordinates gets 0 km, so it beats any feature
						// with a positive distance and passes the 100 km test.
						distance = 0.0;
					}
					// Point features have no 250 km cap here; only the 100 km test after the loop
					// limits them.
					if (!(distance < nearestDistance)) {
						continue;
					}
					nearestDistance = distance;
					view.selectedTrack = index;
					nearestKind = 2;
				} else if (view.currentMarker.type == 3) {
					// Area forecast points use their area's center from disturbances, parsed like
					// kind 0 but into lat2 and lon2; when the area has no center these keep the
					// values left by the previous feature.
					if (disturbances != null && disturbances.size() > 0) {
						String coords = "";
						if (areaIndex < disturbances.size()) {
							coords = ((ForecastPeriod) disturbances.get(areaIndex)).center;
						}
						if (coords != null && coords.length() > 0) {
							StringTokenizer tokenizer = new StringTokenizer(coords, "~");
							fields = new String[tokenizer.countTokens()];
							int count = 0;
							while (tokenizer.hasMoreTokens()) {
								fields[count] = tokenizer.nextToken();
								fields[count] = fields[count].trim();
								count++;
							}
							try {
								if (1 < fields.length) {
									lat2 = Double.parseDouble(fields[1]);
								}
								lon2 = Double.parseDouble(fields[0]);
							} catch (NumberFormatException e1) {}
						}
					}
					double rad1 = Math.toRadians(lat2);
					lat2 = Math.toRadians(latitude - lat2);
					lon2 = Math.toRadians(longitude - lon2);
					double rad2 = Math.toRadians(latitude);
					double halfLat = lat2 / 2.0;
					double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
					double halfLon = lon2 / 2.0;
					double distance = Math.asin(Math.sqrt(sinLat
							+ Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(rad1) * Math.cos(rad2)))
							* 2.0 * 6372.8;
					// Kind 3 needs under 250 km to be a candidate and under 150 km to be accepted.
					boolean tooFar = !(distance < 250.0);
					if (distance < nearestDistance && !tooFar) {
						nearestDistance = distance;
						view.selectedTrack = index;
						nearestArea = areaIndex;
						view.bufferText = "";
						nearestKind = 3;
					}
				}
			}
			// Stored in currentCoast; nothing later in this method reads it.
			currentCoast = view.context.getSharedPreferences("Weather_Prefs", 0).getInt("current_coast", 0);
			view.globals = (Globals) view.context.getApplicationContext();
			// outlooks supplies the outlook text matched by basin and rank for kinds 0 and 3.
			outlooks = view.globals.outlooks;
			int digitIndex;
			int stormIndex;
			// nearestKind holds the kind of the nearest feature found, and each kind has its own
			// acceptance radius: 0 → 1000 km, 1 → 200 km, 2 → 100 km, 3 → 150 km. A tap that is
			// too far from everything shows no dialog.
			if (nearestKind == 1 && nearestDistance < 200.0 || nearestKind == 2 && nearestDistance < 100.0
					|| nearestKind == 0 && nearestDistance < 1000.0
					|| nearestKind == 3 && nearestDistance < 150.0) {
				// Reloads the winning feature, since the loop left currentMarker on the last
				// scanned one; for kind 0 selectedTrack is 0, so this is the first feature.
				if (view.selectedTrack < features.size()) {
					view.currentMarker = (StormFeature) features.get(view.selectedTrack);
				}
				// Outlook area: its basin and disturbanceNumber are matched against each outlook's
				// basin and rank, and the first match's text goes to the formation dialog (case
				// 18). With no match an empty string is sent, which builds the dialog without
				// showing it.
				if (nearestKind == 0) {
					areaIndex = nearestArea;
					int basin;
					if (disturbances != null && disturbances.size() > 0
							&& areaIndex < disturbances.size()) {
						ForecastPeriod area = (ForecastPeriod) disturbances.get(areaIndex);
						areaName = area.basin;
						basin = area.disturbanceNumber;
					} else {
						basin = 0;
					}
					if (outlooks != null && outlooks.size() > 0) {
						for (int k = 0; k < outlooks.size(); k++) {
							TempRange outlook = (TempRange) outlooks.get(k);
							if (outlook != null && areaName.equals(outlook.basin) && basin == outlook.rank) {
								outlookText = outlook.text;
								break;
							}
						}
					}
					Message message = view.messageHandler.obtainMessage();
					if (message != null) {
						message.what = 18;
						message.obj = outlookText;
						view.messageHandler.sendMessage(message);
					}
					// digitIndex is the position in the model storm code checked for '9' in the
					// model toast; it stays 2 unless the model URL has no '/'.
					digitIndex = 2;
					stormIndex = -1;
				} else if (nearestKind != 1) {
					int type = nearestKind;
					digitIndex = 2;
					if (type == 2) {
						int listIndex = view.currentMarker.descriptionIndex;
						if (descriptions != null && descriptions != null && descriptions.size() > listIndex) {
							// A point feature's text is descriptions[descriptionIndex][pointIndex].
							// An out-of-range pointIndex sends no dialog.
							String[] points = listIndex < descriptions.size() ? (String[]) descriptions.get(listIndex) : fields;
							int pointIndex = view.currentMarker.pointIndex;
							if (pointIndex < points.length) {
								view.pointText = points[pointIndex];
								Message message = view.messageHandler.obtainMessage();
								if (message != null) {
									message.what = 22;
									message.obj = view.pointText;
									view.messageHandler.sendMessage(message);
								}
							}
						}
						stormIndex = -1;
					} else if (nearestKind == 3) {
						areaIndex = nearestArea;
						int basin;
						if (disturbances != null && disturbances.size() > 0) {
							areaName = "";
							if (areaIndex < disturbances.size()) {
								ForecastPeriod area = (ForecastPeriod) disturbances.get(areaIndex);
								stormIndex = area.index;
								areaName = area.basin;
								basin = area.disturbanceNumber;
							} else {
								basin = 0;
								stormIndex = -1;
							}
						} else {
							basin = 0;
							stormIndex = -1;
						}
						if (outlooks != null && outlooks.size() > 0) {
							for (int k = 0; k < outlooks.size(); k++) {
								TempRange outlook = (TempRange) outlooks.get(k);
								if (outlook != null && areaName.equals(outlook.basin) && basin == outlook.rank) {
									outlookText = outlook.text;
									break;
								}
							}
						}
						Message message = view.messageHandler.obtainMessage();
						if (message != null) {
							message.what = 18;
							message.obj = outlookText;
							view.messageHandler.sendMessage(message);
						}
						// Kind 3 requests a model track (modelTrackRequested) only when the area is
						// linked to a storm, that is, when stormIndex is not -1.
						modelTrackOrigin = 1;
						if (stormIndex == -1) {
							modelTrackRequested = false;
						} else {
							modelTrackRequested = true;
						}
						showModelSource = true;
					} else {
						stormIndex = -1;
					}
				} else {
					// When show_storm_toast is on, shown_track_model_toast is reset to false in
					// Weather_Prefs.
					SharedPreferences preferences = view.context.getSharedPreferences("Weather_Prefs", 0);
					if (preferences.getBoolean("show_storm_toast", false)) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("shown_track_model_toast", false);
						editor.commit();
					}
					// Each layer flag is set only when the storm carries a non-empty URL for it;
					// the tracking mode below may then switch some off.
					view.trackId = view.currentMarker.warningsUrl;
					loadTrackAndCone = false;
					hasTrack = false;
					hasCone = false;
					loadBestTrack = false;
					loadShapeArchive = false;
					loadWarnings = false;
					String forecastTrack = view.currentMarker.trackUrl;
					if (forecastTrack != null && forecastTrack.length() > 0) {
						hasTrack = true;
					}
					String forecastCone = view.currentMarker.coneUrl;
					if (forecastCone != null && forecastCone.length() > 0) {
						hasCone = true;
					}
					String bestTrack = view.currentMarker.bestTrackUrl;
					if (bestTrack != null && bestTrack.length() > 0) {
						loadBestTrack = true;
					}
					String shapeArchive = view.currentMarker.shapeUrl;
					if (shapeArchive != null && shapeArchive.length() > 0) {
						loadShapeArchive = true;
					}
					String warnings = view.currentMarker.warningsUrl;
					if (warnings != null && warnings.length() > 0) {
						loadWarnings = true;
					}
					if (view.currentMarker.link != null) {
						bulletinUrl = view.currentMarker.link;
					}
					boolean trackModelMode = false;
					// stormTracking picks which layers load. "Track and Cone" prefers the forecast
					// track plus cone and otherwise the shape archive. "Best Track" loads only the
					// best track when one exists. "Combined" prefers track plus cone and otherwise
					// the shape archive. "Track Model" loads no layers except warnings if
					// loadWarnings, which this branch clears, and it asks for the model track.
					if (trackingMode.equals("Track and Cone")) {
						if (hasTrack && hasCone) {
							loadTrackAndCone = true;
							loadShapeArchive = false;
							loadBestTrack = false;
						} else if (loadShapeArchive) {
							loadTrackAndCone = false;
							loadBestTrack = false;
						}
					} else if (trackingMode.equals("Best Track")) {
						if (loadBestTrack) {
							loadTrackAndCone = false;
							loadShapeArchive = false;
						}
					} else if (!trackingMode.equals("Combined")) {
						if (trackingMode.equals("Track Model")) {
							loadTrackAndCone = false;
							loadShapeArchive = false;
							loadBestTrack = false;
							loadWarnings = false;
							showModelSource = true;
							selectedStormId = "";
							if (view.selectedTrack < features.size()) {
								view.currentMarker = (StormFeature) features.get(view.selectedTrack);
								selectedStormId = view.currentMarker.stormId;
							}
							if (selectedStormId != null && selectedStormId.length() > 0
									&& !selectedStormId.startsWith("EP") && !selectedStormId.startsWith("AL")) {
								selectedStormId.startsWith("WP");
							}
							trackModelMode = true;
						}
					} else {
						if (!hasTrack || !hasCone) {
							if (loadShapeArchive) {
								loadTrackAndCone = false;
							}
						} else {
							loadTrackAndCone = true;
							loadShapeArchive = false;
						}
					}
					// Setting slot 0 to 0 makes dispatchDraw expand the storm feature whose
					// listIndex is 0 once a track, cone or archive layer is chosen.
					if ((loadTrackAndCone || loadShapeArchive || loadBestTrack) && featureIds.length > 0) {
						featureIds[0] = 0;
					}
					// Each loader runs in turn; wait for it to report completion
					if (loadBestTrack) {
						// Best track: RegionalKmlLoader parses the placemarks at bestTrackUrl into
						// a new track, its icon names and type 2 point features.
						bestTrackText = "";
						if (view.selectedTrack < features.size()) {
							view.currentMarker = (StormFeature) features.get(view.selectedTrack);
							bestTrackText = view.currentMarker.bestTrackUrl;
						}
						view.dataReady = false;
						view.coneThread = view.new RegionalKmlLoader();
						view.coneThread.start();
						while (!view.dataReady) {
							Thread.yield();
						}
					}
					// Forecast cone: LocalKmlLoader turns each styled coordinate block at coneUrl
					// into a polygon.
					if (loadTrackAndCone) {
						coneText = "";
						if (view.selectedTrack < features.size()) {
							view.currentMarker = (StormFeature) features.get(view.selectedTrack);
							coneText = view.currentMarker.coneUrl;
						}
						view.dataReady = false;
						view.trackThread = view.new LocalKmlLoader();
						view.trackThread.start();
						while (!view.dataReady) {
							Thread.yield();
						}
					}
					// Shape archive: ShapeArchiveLoader reads cone polygons, warning lines and the
					// track table from the zip at shapeUrl.
					if (loadShapeArchive) {
						pointsText = "";
						if (view.selectedTrack < features.size()) {
							view.currentMarker = (StormFeature) features.get(view.selectedTrack);
							pointsText = view.currentMarker.shapeUrl;
						}
						view.dataReady = false;
						view.bestTrackThread = view.new ShapeArchiveLoader();
						view.bestTrackThread.start();
						while (!view.dataReady) {
							Thread.yield();
						}
					}
					// With track and cone chosen, RegionalKmlLoader runs again, this time on
					// trackUrl, so the forecast track is parsed after the cone.
					if (loadTrackAndCone) {
						bestTrackText = "";
						if (view.selectedTrack < features.size()) {
							view.currentMarker = (StormFeature) features.get(view.selectedTrack);
							bestTrackText = view.currentMarker.trackUrl;
						}
						view.dataReady = false;
						view.coneThread = view.new RegionalKmlLoader();
						view.coneThread.start();
						while (!view.dataReady) {
							Thread.yield();
						}
					}
					// Warnings: NationalKmlLoader turns the styled coordinates at warningsUrl into
					// one stationRecords entry, drawn as coloured lines.
					if (loadWarnings) {
						nationalKmlUrl = "";
						if (view.selectedTrack < features.size()) {
							view.currentMarker = (StormFeature) features.get(view.selectedTrack);
							nationalKmlUrl = view.currentMarker.warningsUrl;
						}
						view.dataReady = false;
						view.warningThread = view.new NationalKmlLoader();
						view.warningThread.start();
						while (!view.dataReady) {
							Thread.yield();
						}
					}
					bulletinLoaded = false;
					view.modelThread = view.new BulletinLoader();
					view.modelThread.start();
					// BulletinLoader reports through bulletinLoaded, not dataReady, and always runs,
					// even when no track layer was chosen.
					while (!bulletinLoaded) {
						Thread.yield();
					}
					// A non-empty bulletinText opens the storm discussion dialog (42). Otherwise the
					// storm's own feed text opens the storm dialog (20).
					if (bulletinText != null && bulletinText.length() > 0) {
						Message message = view.messageHandler.obtainMessage();
						if (message != null) {
							message.what = 42;
							message.obj = bulletinText;
							view.messageHandler.sendMessage(message);
						}
					} else {
						view.pointText = "";
						// the tapped storm's text (the loaders leave currentMarker on their own points)
						int storm = features.get(view.selectedTrack).listIndex;
						if (featureExtras.size() > storm) {
							view.pointText = (String) featureExtras.get(storm);
						}
						Message message = view.messageHandler.obtainMessage();
						if (message != null) {
							message.what = 20;
							message.obj = view.pointText;
							view.messageHandler.sendMessage(message);
						}
					}
					// In Track Model mode the model-track request is made after the dialog is
					// posted, with modelTrackOrigin 0.
					if (trackModelMode) {
						modelTrackOrigin = 0;
						modelTrackRequested = true;
						showModelSource = true;
					}
					digitIndex = 2;
					stormIndex = -1;
				}
			} else {
				digitIndex = 2;
				stormIndex = -1;
			}
			// modelTrackRequested asks for a model track. The stormModel preference picks the model
			// list, so an unrecognised value leaves modelTracks as it was.
			if (modelTrackRequested) {
				// Read from the default preferences, while Weather_Prefs holds the other settings
				// used here.
				String stormModel = PreferenceManager.getDefaultSharedPreferences(view.context)
						.getString("stormModel", "Automated Tropical Cyclone Forecast");
				view.globals = (Globals) view.context.getApplicationContext();
				if (stormModel.startsWith("Automated")) {
					modelTracks = stormModel.contains("Ensemble") ? view.globals.atcfEnsembleTracks
							: view.globals.atcfTracks;
				} else if (stormModel.startsWith("University")) {
					modelTracks = stormModel.contains("Late") ? view.globals.universityLateTracks
							: stormModel.contains("Ensemble") ? view.globals.universityEnsembleTracks
									: view.globals.universityTracks;
				} else if (stormModel.startsWith("South")) {
					modelTracks = stormModel.contains("Ensemble") ? view.globals.southEnsembleTracks
							: view.globals.southTracks;
				}
				String coordinates = "";
				String runDescription = "";
				boolean showModel = false;
				// Area forecast point: stormIndex picks the advisory entry at that position, and
				// its code is matched against the model list.
				if (nearestKind == 3) {
					new ArrayList<>();
					view.globals = (Globals) view.context.getApplicationContext();
					ArrayList entries = view.globals.advisoryEntries;
					String stormId;
					boolean foundStorm = false;
					if (entries != null && entries.size() > 0) {
						stormId = "";
						int position = 0;
						// The loop stops at position stormIndex, so stormIndex 2 takes the third
						// entry's code; a position past the end leaves foundStorm false and no
						// model is shown.
						for (int k = 0; k < entries.size(); k++) {
							stormId = ((ForecastEntry) entries.get(k)).code;
							// stormIndex is a position in globals.advisoryEntries, and the storm id at that
							// position is matched against the model list, ignoring case.
							if (position == stormIndex) {
								foundStorm = true;
								break;
							}
							position++;
						}
					} else {
						stormId = "";
					}
					if (foundStorm && modelTracks != null && modelTracks.size() > 0) {
						for (int k = 0; k < modelTracks.size(); k++) {
							WeatherInfo model = (WeatherInfo) modelTracks.get(k);
							if (model.stormCode.equalsIgnoreCase(stormId)) {
								coordinates = model.startCoords;
								modelUrl = model.url;
								modelTrack = model.track;
								runDescription = model.dateText;
								showModel = modelTrack != null && modelTrack.length() > 0;
								break;
							}
						}
					}
				} else if (nearestKind == 1 && features != null && features.size() > 0) {
					view.currentMarker = (StormFeature) features.get(view.selectedTrack);
					if (modelTracks != null && modelTracks.size() > 0) {
						for (int k = 0; k < modelTracks.size(); k++) {
							WeatherInfo model = (WeatherInfo) modelTracks.get(k);
							if (model.stormCode.equalsIgnoreCase(view.currentMarker.stormId)) {
								coordinates = model.startCoords;
								modelUrl = model.url;
								modelTrack = model.track;
								runDescription = model.dateText;
								showModel = modelTrack != null && modelTrack.length() > 0;
								break;
							}
						}
					}
				}
				// A model is shown only when its track string is non-empty.
				if (showModel) {
					if (features == null) {
						features = new ArrayList<>();
					}
					// Replace any previously shown model track
					if (features != null && features.size() > 0) {
						int index = 0;
						while (index < features.size()) {
							view.currentMarker = (StormFeature) features.get(index);
							if (view.currentMarker.type == 5) {
								features.remove(index);
								continue;
							}
							index++;
						}
					}
					// The model track becomes a type 5 feature whose trackData string dispatchDraw
					// passes to drawStormTrack.
					view.currentMarker = new StormFeature();
					view.currentMarker.type = 5;
					view.currentMarker.modelUrl = modelUrl;
					view.currentMarker.trackData = modelTrack;
					view.currentMarker.coords = coordinates;
					view.currentMarker.segmentIndex = 0;
					view.currentMarker.pointIndex = 0;
					features.add(view.currentMarker);
					String stormCode = "";
					String selectedModel = PreferenceManager.getDefaultSharedPreferences(view.context)
							.getString("stormModel", "Automated Tropical Cyclone Forecast");
					// Each of the two notices below is shown at most once per Globals lifetime,
					// through flags kept in Globals.
					if (selectedModel.startsWith("University")) {
						view.globals = (Globals) view.context.getApplicationContext();
						if (!view.globals.universityNoticeShown) {
							view.globals.universityNoticeShown = true;
							Toast.makeText(view.context,
									"University of Wisconsin-Milwaukee Models:\nNot to be used in place of official sources!\nweb.uwm.edu/hurricane-models/models/",
									Toast.LENGTH_LONG).show();
						}
					}
					if (selectedModel.startsWith("South")) {
						view.globals = (Globals) view.context.getApplicationContext();
						if (!view.globals.southFloridaNoticeShown) {
							view.globals.southFloridaNoticeShown = true;
							Toast.makeText(view.context,
									"South Florida Water Management District Models:\nNHC Advisories supersede this product.",
									Toast.LENGTH_LONG).show();
						}
					}
					// Builds the toast "<code> from <run>", with "Invest: " in front when the code
					// has '9' at digitIndex.
					if (showModelSource) {
						StringBuffer buffer = new StringBuffer();
						// The code is the four characters after the last '/': from the second
						// character for URLs with "aid_public", otherwise from the first. A last
						// segment "xal912023" with "aid_public" gives "al91", whose third
						// character is '9', so the toast begins "Invest: al91 from".
						if (modelUrl.indexOf("aid_public") != -1) {
							int slash = modelUrl.lastIndexOf("/");
							if (slash != -1) {
								stormCode = modelUrl.substring(slash + 2, slash + 6);
							} else {
								runDescription = "";
								digitIndex = 0;
							}
						} else if (modelUrl.indexOf("uwm.edu") != -1) {
							int slash = modelUrl.lastIndexOf("/");
							if (slash != -1) {
								stormCode = modelUrl.substring(slash + 1, slash + 5);
							} else {
								runDescription = "";
								digitIndex = 0;
							}
						} else {
							int slash = modelUrl.lastIndexOf("/");
							if (slash != -1) {
								stormCode = modelUrl.substring(slash + 1, slash + 5);
								modelUrl.substring(0, slash).trim();
							} else {
								runDescription = "";
								digitIndex = 0;
							}
						}
						if (stormCode.charAt(digitIndex) == '9') {
							buffer.append("Invest: ");
						}
						buffer.append(stormCode);
						buffer.append(" from ");
						// "latest" is added only on the path where no '/' was found and the URL
						// contains latestRunText.
						if (digitIndex == 0 && modelUrl.indexOf(latestRunText) != -1) {
							buffer.append("latest ");
						}
						buffer.append(runDescription);
						Toast.makeText(view.context, buffer.toString(), Toast.LENGTH_LONG).show();
					}
					// Shown each time a model appears while bHaveTags is set and
					// bHaveSelectedTrackModel is not.
					SharedPreferences preferences = view.context.getSharedPreferences("Weather_Prefs", 0);
					if (preferences.getBoolean("bHaveTags", false)
							&& !preferences.getBoolean("bHaveSelectedTrackModel", false)) {
						Toast.makeText(view.context, "Display Track Models in Settings", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			// Any dismissed dialog clears dialogShown.
			dialogShown = false;
			return;
		}
	};

	// Public constructor for class
	
	public StormMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// emptyText and mapReady are statics, so building another view resets them for every
		// instance.
		StormMapView.emptyText = "";
		
		StormMapView.mapReady = false;
		// A ViewGroup skips its own drawing by default; clearing that flag lets this view take
		// part in each draw pass.
		setWillNotDraw(false);
	}
	
	// Remove non readable characters from running text
	
	static String stripControlChars(String text) {
		// Keeps only characters from space to tilde; line breaks, tabs and non-ASCII letters are
		// removed. The index advances only for kept characters, because a deletion shifts the rest
		// left, so "A\tB é" becomes "AB ".
		int count = 0;
		char ch;
		StringBuffer sb = new StringBuffer(text);
		while (count < sb.length()) {
			ch = sb.charAt(count);
			if (ch < 0x20 || ch > 0x7e) {
				sb.deleteCharAt(count);
			} else {
				count++;
			}
		}
		return sb.toString();
	}
	
	// Build the tag list of storms that have a track or marker on the map
	
	private void updateStormTags() {
		// Builds globals.stormTags: one ForecastDay per advisory entry whose code equals the
		// stormId of some type 1 or type 3 feature. The label keeps the entry label's first
		// character, lowercases the rest and adds the code, so "TROPICAL STORM X" with code "AL05"
		// becomes "Tropical storm x (AL05)".
		int i;
		boolean filtered;
		ForecastEntry forecastEntry;
		ForecastDay forecastDay;
		StormFeature sm;
		String kml;
		String time;
		globals = (Globals)context.getApplicationContext();
		advisoryEntries = globals.advisoryEntries;
		filtered = false;
		if (advisoryEntries != null && advisoryEntries.size() > 0) {
			ArrayList days = new ArrayList();
			for (int i2 = 0;i2 < advisoryEntries.size();i2++) {
				filtered = false;
				forecastEntry = (ForecastEntry)advisoryEntries.get(i2);
				time = forecastEntry.code;
				kml = forecastEntry.label;
				forecastDay = new ForecastDay();
				forecastDay.coords = forecastEntry.coords;
				forecastDay.label = new StringBuffer().append(kml.substring(0, 1)).append(kml.toLowerCase().substring(1)).append(" (").append(time).append(")").toString();
				forecastDay.code = time;
				
				if (features != null && features.size() > 0) {
					for (i = 0;i < features.size();i++) {
						sm = (StormFeature)features.get(i);
						kml = sm.stormId;
						if (sm.type == trackSingle) {
							if (kml.equals(time)) { 
								filtered = true;
								break;
							}
						} else if (sm.type == 3) {
							if (sm.stormId.equals(time)) {
								filtered = true;
								break;
							}
						}
					}
				}
				if (filtered) {
					days.add(forecastDay);
				}
			}
			// Tags and bHaveTags are written only when one or more entries matched; otherwise the
			// previous stormTags stay in Globals.
			if (days.size() > 0) {
				SharedPreferences preferences = context.getSharedPreferences("Weather_Prefs", 0);
	            SharedPreferences.Editor editor = preferences.edit();
	            editor.putBoolean("bHaveTags", true);
	            editor.commit();
	            globals = (Globals)context.getApplicationContext();
	            globals.stormTags = days;
			}
		}
	}
	
	static volatile boolean loading, failed;
	
	/**
	 * Scratch path reused by drawStormTrack; dispatchDraw sets it to null at the start of each
	 * frame.
	 */
	Path conePath;
	
	/**
	 * The model track string of the type 5 feature being drawn, set by dispatchDraw just before it
	 * calls drawStormTrack.
	 */
	static volatile String 
    trackData;
	
	/**
	 * Fetched from the map on each frame; the drawing code converts each LatLng through it to
	 * screen pixels.
	 */
	Projection projection;
	
	/**
	 * Draws a model track string as polylines. Entries are a code followed by two coordinates, all
	 * '~'-separated; consecutive entries with the same code form one path, drawn when the code
	 * changes and once more after the loop. Paths whose code has a digit as third character are
	 * drawn blue, except under an Ensemble model for codes starting "AP" or equal to "AC00"; the
	 * rest take palette colours in order and, when tags are on, a label at their last point.
	 */
	private void drawStormTrack(Canvas canvas)
	{
		String[] tokens;
		StringTokenizer tknizer;
		String code = "", currentcode = "XXXX";
		Paint paint = new Paint();
		Paint secondLine = new Paint();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
		boolean displayTags = sharedPref.getBoolean("track_model_tags", false);
		String stormModel = sharedPref.getString("stormModel", "Automated Tropical Cyclone Forecast");
		String highlightModelID = sharedPref.getString("modelHighlight", "National Hurricane Center");
		int modelNumber = -1;
		ArrayList<ForecastDay> modelLabels = null;
		ForecastDay modelLabel = null;
		boolean add = false;
		int lastx = 0, lasty = 0;
		
		if(trackData != null && trackData.length() > 0)
		{    	
	    	tknizer = new StringTokenizer(trackData, "~");
	    	int numToks = tknizer.countTokens(), toknum = 0, lat = 0, x = 0;
	    	double lat2 = 0, lon2 = 0;
	    	tokens = new String[numToks];
	    	boolean latlon = false;
	    	while (tknizer.hasMoreTokens()) {
	    		tokens[toknum] = tknizer.nextToken();
	    		tokens[toknum] = tokens[toknum].trim();
	    		// A negative second token means the longitude comes first in each pair
	    		if(toknum == 1 && tokens[toknum].startsWith("-"))
	    		{
	    			latlon = true;
	    		}
	    		toknum++;
	    	}
	    	// A fresh path for this call; the first entry only moves to its start.
	    	conePath = new Path();
	    	paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            
            secondLine.setAntiAlias(true);
            secondLine.setStyle(Paint.Style.STROKE);
            secondLine.setColor(Color.argb(255, 0, 0, 255));
            secondLine.setStrokeWidth(3);
	    	// toknum now walks entries: each pass reads one code token, then two coordinate
	    	// tokens.
	    	toknum = 0;
	    	String abbv;
	    	// Each entry is a model code followed by a coordinate pair
	    	while(toknum < numToks)
	    	{
	    		lat2 = 0;
	    		lon2 = 0;
	    		if(toknum < numToks)
	    		{
	    			code = tokens[toknum];
	    		}
	    		
	    		int charLoc = 0;
	        	while(charLoc < code.length() && !Character.isDigit(code.charAt(charLoc)))
	        	{
	        		charLoc++;
	        	}
	        	abbv = code.substring(0, charLoc);
	        	toknum++;
    			// Both values are reset at the top of each entry, so a pair that fails to parse
    			// plots at latitude 0, longitude 0.
    			try{
    				if(latlon)
    				{
    					lon2 = Double.parseDouble(tokens[toknum]);
    					lat2 = Double.parseDouble(tokens[toknum + 1]);
    					
    				}
    				else
    				{
    					lon2 = Double.parseDouble(tokens[toknum + 1]);
	    				lat2 = Double.parseDouble(tokens[toknum]);
    				}
    			}
    			catch(NumberFormatException nfe)
    			{
    				
    			}
    			
    			// x and lat hold the screen pixel position from the projection, not degrees.
    			LatLng coordinates = new LatLng(lat2, lon2);
                Point coordNew = new Point(0, 0);
                coordNew = projection.toScreenLocation(coordinates);
                x = coordNew.x;
                lat = coordNew.y;
    			
                // Same code as the previous entry: extend the path and remember the point as the
                // label spot; add marks that the path now has two or more points.
                if(currentcode.equals(code))
                {
                	conePath.lineTo(x, lat);	                	
                	lastx = x;
                    lasty = lat;
                    add = true;
                }
                else
                {
                	// "XXXX" is the start value, so the first entry draws nothing and only starts
                	// a path.
                	if(!currentcode.equals("XXXX"))
                	{
                		boolean btawm = (currentcode.startsWith("AP") || currentcode.equals("AC00")) && stormModel.contains("Ensemble");
	                	// We now have a complete path, draw it.
	                	if(!btawm && Character.isDigit(currentcode.charAt(2)))
	                	{
	                		if(conePath != null)
	                		{
	                			canvas.drawPath(conePath, secondLine);
	                		}
	                	}
	                	else
	                	{	                		                	
		                	// modelNumber counts coloured paths from 0: the first is green, the
		                	// second red, the third yellow. A path past the 45th keeps whatever
		                	// colour the previous path set.
		                	modelNumber++;
		                	if(modelLabels == null)
		                	{
		                		modelLabels = new ArrayList<ForecastDay>();
		                	}
		                	// Only a path with two or more points gets a tag, placed at its last
		                	// point.
		                	if(add)
		                    {
								modelLabel = new ForecastDay();
								modelLabel.label = currentcode;
								modelLabel.x = lastx;
								modelLabel.y = lasty;
								modelLabels.add(modelLabel);
		                    }
		                	// Each model track gets its own colour, by order of appearance
		                	switch(modelNumber)
		            		{
		                	case 0: paint.setColor(Color.argb(255, 0, 128, 0));
		            			break;
		                	case 1: paint.setColor(Color.argb(255, 255, 0, 0));
		            			break;
		                	case 2: paint.setColor(Color.argb(255, 255, 255, 0));
		            			break;
		                	case 3: paint.setColor(Color.argb(255, 255, 0, 255));
		            			break;
		                	case 4: paint.setColor(Color.argb(255, 210, 105, 30)); 
		            			break;
		                	case 5: paint.setColor(Color.argb(255, 160, 82, 45)); 
		            			break;
		                	case 6: paint.setColor(Color.argb(255, 70, 130, 180));
		            			break;
		                	case 7: paint.setColor(Color.argb(255, 0, 100, 0)); 
		            			break;
		                	case 8: paint.setColor(Color.argb(255, 255, 165, 0)); 
		            			break;
		                	case 9: paint.setColor(Color.argb(255, 0, 128, 128)); 
		            			break;
		                	case 10: paint.setColor(Color.argb(255, 127, 255, 0));
		            			break;
		                	case 11: paint.setColor(Color.argb(255,0, 0, 128));
		            			break;
		                	case 12: paint.setColor(Color.argb(255, 205, 133, 63)); 
		            			break;
		                	case 13: paint.setColor(Color.argb(255, 255, 255, 255));
		            			break;
		                	case 14: paint.setColor(Color.argb(255, 112, 128, 144));
		            			break;
		                	case 15: paint.setColor(Color.argb(255, 255, 66, 0));  
		            			break;
		                	case 16: paint.setColor(Color.argb(255, 0, 250, 154));  
		            			break;
		                	case 17: paint.setColor(Color.argb(255, 139, 0, 0));  
		            			break;
		                	case 18: paint.setColor(Color.argb(255, 0, 96, 255));  
		            			break;
		                	case 19: paint.setColor(Color.argb(255, 255, 20, 147));  
		            			break;
		                	case 20: paint.setColor(Color.argb(255, 222, 184, 135));  
		            			break;
		                	case 21: paint.setColor(Color.argb(255, 128, 0, 128));
		            			break;
		                	case 22: paint.setColor(Color.argb(255, 0, 0, 0));
		            			break;
		                	case 23: paint.setColor(Color.argb(255, 189, 183, 107));
		            			break;
		                	case 24: paint.setColor(Color.argb(255, 0, 255, 0));
		            			break;
		                	case 25: paint.setColor(Color.argb(255, 255, 215, 0));
		            			break;
		                	case 26: paint.setColor(Color.argb(255, 75, 75, 75));
		            			break;
		                	case 27: paint.setColor(Color.argb(255, 221, 160, 221));
		            			break;
		                	case 28: paint.setColor(Color.argb(255, 240, 128, 128));
		            			break;
		                	case 29: paint.setColor(Color.argb(255, 238, 232, 170));
		            			break;
		                	case 30: paint.setColor(Color.argb(255, 192, 192, 192));
		            			break;
		                	case 31: paint.setColor(Color.argb(255, 165, 42, 42));
		            			break;
		                	case 32: paint.setColor(Color.argb(255, 30, 144, 255));
		            			break;
		                	case 33: paint.setColor(Color.argb(255, 175, 238, 238));
		            			break;
		                	case 34: paint.setColor(Color.argb(255, 255, 99, 71));
		            			break;
		                	case 35: paint.setColor(Color.argb(255, 75, 0, 130));
		            			break;
		                	case 36: paint.setColor(Color.argb(255, 153, 102, 204));
		            			break;
		                	case 37: paint.setColor(Color.argb(255, 64, 224, 208));
		            			break;
		                	case 38: paint.setColor(Color.argb(255, 184, 134, 11));
		            			break;
		                	case 39: paint.setColor(Color.argb(255, 97, 64, 81));
		            			break;
		                	case 40: paint.setColor(Color.argb(255, 0, 61, 0));
		            			break;
		                	case 41: paint.setColor(Color.argb(255, 186, 0, 0));
		            			break;
		                	case 42: paint.setColor(Color.argb(255, 191, 255, 0));
		            			break;
		                	case 43: paint.setColor(Color.argb(255, 42, 42, 42));
		            			break;
		                	case 44: paint.setColor(Color.argb(255, 0, 0, 255));
		            			break;
		            		}	
		                	if(conePath != null)
		                	{
		                		canvas.drawPath(conePath, paint);
		                	}
	                	}
	                	// Begin a new path for the next code.
	                	conePath = new Path();
	                	add = false;
                	}
                	conePath.moveTo(x, lat);
            		currentcode = code;
                }
                // Skip the two coordinate tokens of this entry.
                toknum+=2;
	    		currentcode = code;
	    	}
	    }
		
		 
		// The final path is finished the same way. With empty trackData currentcode stays "XXXX",
		// which has no digit, so the colour branch runs, and conePath is null unless something set
		// it earlier in the frame.
		boolean btawm = (currentcode.startsWith("AP") || currentcode.equals("AC00")) && stormModel.contains("Ensemble");
    	// We now have a complete path, draw it.
    	if(!btawm && Character.isDigit(currentcode.charAt(2)))
    	{
    		if(conePath != null)
			{
    			canvas.drawPath(conePath, secondLine);
    		}
    	}
    	else
    	{
    		modelNumber++;
        	if(modelLabels == null)
        	{
        		modelLabels = new ArrayList<ForecastDay>();
        	}
        	if(add)
            {
				modelLabel = new ForecastDay();
				// The last tag uses code, which equals currentcode after the loop.
				modelLabel.label = code;
				modelLabel.x = lastx;
				modelLabel.y = lasty;
				modelLabels.add(modelLabel);
            }
        	switch(modelNumber)
    		{
        	case 0: paint.setColor(Color.argb(255, 0, 128, 0));
    			break;
        	case 1: paint.setColor(Color.argb(255, 255, 0, 0));
    			break;
        	case 2: paint.setColor(Color.argb(255, 255, 255, 0));
    			break;
        	case 3: paint.setColor(Color.argb(255, 255, 0, 255));
    			break;
        	case 4: paint.setColor(Color.argb(255, 210, 105, 30));
    			break;
        	case 5: paint.setColor(Color.argb(255, 160, 82, 45));
    			break;
        	case 6: paint.setColor(Color.argb(255, 70, 130, 180));
    			break;
        	case 7: paint.setColor(Color.argb(255, 0, 100, 0)); 
    			break;
        	case 8: paint.setColor(Color.argb(255, 255, 165, 0)); 
    			break;
        	case 9: paint.setColor(Color.argb(255, 0, 128, 128)); 
    			break;
        	case 10: paint.setColor(Color.argb(255, 127, 255, 0));
    			break;
        	case 11: paint.setColor(Color.argb(255, 0, 0, 128));
    			break; 	
        	case 12: paint.setColor(Color.argb(255, 205, 133, 63));
    			break;
        	case 13: paint.setColor(Color.argb(255, 255, 255, 255));
    			break;
        	case 14: paint.setColor(Color.argb(255, 112, 128, 144));
    			break;
        	case 15: paint.setColor(Color.argb(255, 255, 66, 0));  
    			break;
        	case 16: paint.setColor(Color.argb(255, 0, 250, 154));  
    			break;
        	case 17: paint.setColor(Color.argb(255, 139, 0, 0));  
    			break;
        	case 18: paint.setColor(Color.argb(255, 0, 96, 255));  
    			break;
        	case 19: paint.setColor(Color.argb(255, 255, 20, 147));  
    			break;
        	case 20: paint.setColor(Color.argb(255, 222, 184, 135));  
    			break;
        	case 21: paint.setColor(Color.argb(255, 128, 0, 128));
    			break;
        	case 22: paint.setColor(Color.argb(255, 0, 0, 0));
    			break;
        	case 23: paint.setColor(Color.argb(255, 189, 183, 107));
    			break;
        	case 24: paint.setColor(Color.argb(255, 0, 255, 0));
    			break;
        	case 25: paint.setColor(Color.argb(255, 255, 215, 0));
    			break;
        	case 26: paint.setColor(Color.argb(255, 75, 75, 75));
    			break;
        	case 27: paint.setColor(Color.argb(255, 221, 160, 221));
    			break;
        	case 28: paint.setColor(Color.argb(255, 240, 128, 128));
    			break;
        	case 29: paint.setColor(Color.argb(255, 238, 232, 170));
    			break;
        	case 30: paint.setColor(Color.argb(255, 192, 192, 192));
    			break;
        	case 31: paint.setColor(Color.argb(255, 165, 42, 42));
    			break;
        	case 32: paint.setColor(Color.argb(255, 30, 144, 255));
    			break;
        	case 33: paint.setColor(Color.argb(255, 175, 238, 238));
    			break;
        	case 34: paint.setColor(Color.argb(255, 255, 99, 71));
    			break;
        	case 35: paint.setColor(Color.argb(255, 75, 0, 130));
    			break;
        	case 36: paint.setColor(Color.argb(255, 153, 102, 204));
    			break;
        	case 37: paint.setColor(Color.argb(255, 64, 224, 208));
    			break;
        	case 38: paint.setColor(Color.argb(255, 184, 134, 11));
    			break;
        	case 39: paint.setColor(Color.argb(255, 97, 64, 81));
    			break;
        	case 40: paint.setColor(Color.argb(255, 0, 61, 0));
    			break;
        	case 41: paint.setColor(Color.argb(255, 186, 0, 0));
    			break;
        	case 42: paint.setColor(Color.argb(255, 191, 255, 0));
    			break;
        	case 43: paint.setColor(Color.argb(255, 42, 42, 42));
    			break;
        	case 44: paint.setColor(Color.argb(255, 0, 0, 255));
    			break;
    		}	
    		
			if(conePath != null)
			{
				canvas.drawPath(conePath, paint);
			}
		}
		
		
		// Tags come from modelLabels, which holds only coloured tracks that had two or more
		// points. Blue digit-coded tracks never get a tag.
		if(displayTags)
		{
			Paint line2Paint = new Paint();
			line2Paint.setColor(Color.LTGRAY);
	    	Paint labelPaint = new Paint();
	    	labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	    	labelPaint.setColor(Color.BLACK);
	    	labelPaint.setTextSize(14);
	    	labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    	
	    	Rect rect = null;
	    	
	    	if(modelLabels != null && modelLabels.size() > 0)
	    	{
		    	int i = 0;
		    	while(i < modelLabels.size())
		    	{
		    		modelLabel = modelLabels.get(i);
		    		modelLabel.label = modelLabel.label.trim();
		    		// Each tag is a light grey box 50 px wide and 15 px high, from 3 px left of
		    		// the point to 47 px right and from 12 px above to 3 px below, with 14 px
		    		// black text at the point.
		    		rect = new Rect(modelLabel.x - 3, modelLabel.y - 12, modelLabel.x + 47, modelLabel.y + 3);
			    	canvas.drawRect(rect, line2Paint);
			    	canvas.drawText(modelLabel.label, modelLabel.x, modelLabel.y, labelPaint);
			    	i++;
		    	}
	    	}
		}
 
	}

	/**
	 * Set by locationCoords to start dispatchDraw's reload frame count.
	 */
	static volatile boolean initialized;
	static volatile boolean stormSelected;
	/**
	 * Set by locationCoords; dispatchDraw shows selectedCoast as a toast after 40 frames and then
	 * clears it.
	 */
	static volatile boolean toastPending;
	static volatile int zoomLevel;
	static volatile int displayMode;
	static volatile int toastFrames;
	static volatile int reloadFrames;
	static volatile int forecastCount;
	static volatile int pointCount;
	static volatile ArrayList featureEntries;
	static volatile ArrayList featureInfo;
	static volatile String coastDiscussionText;
	static volatile String selectedStorm;
	/**
	 * City name from globals.outlookTexts for the current coast, set only the first time that
	 * coast is shown; empty otherwise.
	 */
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
	/**
	 * Warning-line records: each entry holds codes followed by their longitude and latitude
	 * values, all '~'-separated, from parseStyleUrls or the shape archive. dispatchDraw draws each
	 * record at most once per frame.
	 */
	static volatile ArrayList<String> stationRecords = null;
	static volatile ArrayList outlinePlacemarks = null;
	static volatile ArrayList pointPlacemarks = null;
	/**
	 * Last-column values from parseCoordinateTable, one per row; ShapeArchiveLoader pairs them
	 * with the warning-line shapes by position.
	 */
	static volatile ArrayList<String> coordinateLabels = null;
	static volatile ArrayList forecastLines = null;
	/**
	 * One String[] of icon names per parsed document or bulletin; dispatchDraw pairs
	 * labelNames.get(q) with tracks.get(q) by index.
	 */
	static volatile ArrayList<String[]> labelNames = null;
	LatLng[] currentPoints;
	/**
	 * One position per point placemark at the same index; entries whose coordinates are missing or
	 * unparsable stay null. Type 3 features take them in order while drawing.
	 */
	LatLng[] forecastLatLngs;
	CoastDiscussionLoader discussionThread;
	String[] legendLabels;
	/**
	 * Sized with featureIds; dispatchDraw sets a slot to true when it expands that storm.
	 */
	volatile boolean[] featureFlags;
	volatile boolean pointsLoaded;
	volatile int selectedIndex;
	volatile int pointIndex;
	volatile ArrayList pointCoordinateList;
	/**
	 * The caller's callback, kept by getMapAsync and called at the end of onMapReady.
	 */
	private OnMapReadyCallback mapReadyCallback;
	WeatherMetric currentPlacemark;
	int coastIndex;

	// Collects each <styleUrl> value followed by its non-zero coordinate values, all '~'-separated.
	static void parseStyleUrls(byte[] styleUrlBytes) {

		// One string is built per call and appended to stationRecords as a single record, so a whole
		// document becomes one '~'-separated entry.
		StringBuffer buffer = new StringBuffer();

		// Null or empty input returns before stationRecords is created or changed.
		if (styleUrlBytes == null || styleUrlBytes.length <= 0)
			return;

		// The whole document is searched as one string, one styleUrl at a time.
		String content = new String(styleUrlBytes);
		int index = 0;

		while (true) {
			index = content.indexOf("<styleUrl>", index);

			if (index == -1)
				break;

			int end = content.indexOf("<", index + 1);

			if (end != -1) {
				// The value runs from after the ten-character "<styleUrl>" tag to the next '<';
				// its first character is dropped, so "#TWR" is stored as "TWR", the form of code
				// dispatchDraw looks for.
				String styleValue = content.substring(index + 10, end);

				buffer.append(styleValue.substring(1).trim());
				buffer.append("~");

				// The coordinates taken are the first block after this styleUrl, which belongs to
				// a later placemark when this one has none.
				int start2 = content.indexOf("<coordinates>", index);

				if (start2 != -1) {
					end = content.indexOf("</coordinates>", start2 + 1);

					// Skips the 13-character "<coordinates>" tag; splitting on commas and spaces
					// turns "-80.1,25.4,0 -80.2,25.5,0" into "-80.1~25.4~-80.2~25.5~".
					String coordSegment = content.substring(start2 + 13, end).trim();
					StringTokenizer tokenizer = new StringTokenizer(coordSegment, ", ");

					while (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken().trim();

						// A token written exactly "0", such as an altitude, is skipped; a
						// coordinate written as "0" is dropped the same way.
						if (token.equals("0"))
							continue;

						buffer.append(token);
						buffer.append("~");
					}
				}
			}

			// Moves the search past this tag so the same styleUrl is not found again.
			index += 10;
		}

		if (stationRecords == null) {
			stationRecords = new ArrayList();
		}

		Log.d("StormMapView", "(Out): '" + buffer.toString() + "'");
		// stationRecords is created on first use and grows until locationCoords sets it back to
		// null.
		stationRecords.add(buffer.toString());
	}

	// Reads a fixed-width table: column widths come from the header, then each row's last column is kept.
	static void parseCoordinateTable(byte[] tableBytes) {

		String tokenSep;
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
		// Header scan: the width of column n is the character at 48 + 32n, read until the first
		// record separator. A separator at position 113 gives reads at 48, 80 and 112, so three
		// columns.
		int pos = 48;

		int pos2 = textContent.indexOf(recordSepStr);

		if (pos2 == -1) {
			pos2 = 0;
		}

		char letter = textContent.charAt(4); // The number of rows in the table...

		while (pos < pos2) {
			colWidthBuf[currentColIdx] = (int) textContent.charAt(pos);
			++colWidthBufSize;

			pos = pos + 32;
			++currentColIdx;
		}

		// Rows start one character after the two-character row separator, or at 0 when it is
		// missing.
		pos2 = textContent.indexOf(tokenSep);
		pos2 = (pos2 != -1) ? (pos2 + 1) : 0; // Not found? Use zero as default value for pos2...

		// Rows are read while text remains and fewer rows than the count held in the character at
		// position 4 have been read.
		for (int line = 0; (pos2 < textContent.length()) && (line < letter); ++line) {

			for (int col = 0; col < colWidthBufSize; ++col) {
				if (textContent.charAt(pos2) == ' ') {
					++pos2;
				}

				// Each column skips one leading space, then takes exactly its width. Widths {4, 6}
				// on " ABCDxyz   " read "ABCD" then "xyz   ", and "xyz" is what the row adds.
				String tmpSubstr = textContent.substring(pos2, colWidthBuf[col] + pos2);
				pos2 = pos2 + colWidthBuf[col];
				token = tmpSubstr.trim();
			}

			// The list is created lazily, so coordinateLabels stays null when no row is read.
			if (coordinateLabels == null) {
				coordinateLabels = new ArrayList();
			}
			coordinateLabels.add(token);
		}

	}

	@Override
	public final void onMapReady(GoogleMap readyMap) {
		map = readyMap;
		GoogleMap currentMap = map;
		GoogleMap.OnMapClickListener listener = this.mapListener;
		currentMap.setOnMapClickListener(listener);
		map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public final void onCameraMove() {
				StormMapView.this.invalidate();
			}
		});
		OnMapReadyCallback callback = this.mapReadyCallback;
		if (callback != null) {
			callback.onMapReady(map);
		}
	}

	@Override
	public final void getMapAsync(OnMapReadyCallback callback) {
		this.mapReadyCallback = callback;
		super.getMapAsync(this);
	}

	/**
	 * Loads a new data set: resets per-load state, keeps the caller's lists, builds cone outlines
	 * and forecast positions, may show the coast discussion, links features and disturbances to
	 * advisory entries by distance, and builds the storm tags. It blocks the calling thread while
	 * CoastDiscussionLoader runs when show_discussion is on, and until globals.disturbancesReady
	 * is set.
	 */
	public final void locationCoords(ArrayList featureList, ArrayList outlineList, ArrayList pointList, ArrayList entryList,
			ArrayList infoList, ArrayList extrasList) {

		// Restarts dispatchDraw's frame counters and drops layers loaded for an earlier storm, so
		// the next tap loads them again.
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
		stationRecords = null;
		selectedStorm = "";
		zoomLevel = -1;
		refreshNeeded = false;
		redrawNeeded = false;
		clickPending = false;

		PreferenceManager.getDefaultSharedPreferences(context).getString("stormModel", "Automated Tropical Cyclone Forecast");

		// With no entries, featureIds and featureFlags keep whatever they held before.
		if ((entryList != null) && (entryList.size() > 0)) {
			int l = entryList.size();
			featureIds = new int[l];

			for (int i = 0; i < l; ++i) {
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
		legendLabels = new String[0x08];

		// The view keeps the caller's lists themselves, so type 2 and type 5 features added here
		// later show up in the caller's featureList too.
		outlinePlacemarks = outlineList;
		pointPlacemarks = pointList;
		features = featureList;
		featureEntries = entryList;
		featureInfo = infoList;
		featureExtras = extrasList;
		// Loader URLs start empty for each load.
		pointsText = "";
		coneText = "";
		bestTrackText = "";
		nationalKmlUrl = "";

		pointCoordinateList = new ArrayList();

		// Read which coast is selected in the application...
		int coast = context.getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE).getInt("current_coast", 0);
		selectedIndex = 0;

		globals = (Globals) context.getApplicationContext();
		String[] cityNames = globals.outlookTexts;
		if (cityNames != null) {
			selectedCoast = "";

			// basinState holds one flag per coast in Globals; a flag set to 1 here keeps the city
			// toast from showing again for that coast.
			int[] shownFlags = globals.basinState;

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

			globals.basinState = shownFlags;
		}

		// Each outline placemark holds '~'-separated longitude/latitude pairs.
		if ((outlinePlacemarks != null) && (outlinePlacemarks.size() > 0)) {
			coneOutlines = new ArrayList();
			labelNames = new ArrayList();

			for (int i = 0; i < outlinePlacemarks.size(); ++i) {
				currentPlacemark = new WeatherMetric();
				currentPlacemark = (WeatherMetric) outlinePlacemarks.get(i);
				String coordinates = currentPlacemark.coords;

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

				// Tokens are read as longitude then latitude, two per point: "-80~25~-81~26" gives
				// points (25, -80) and (26, -81). One unparsable number drops the whole outline,
				// because the add is inside the try.
				currentPoints = new LatLng[l / 2];
				pos = 0;
				int otherPos = 0;

				try {
					while (pos < l) {
						double longitude = Double.parseDouble(array[pos]);
						double latitude = Double.parseDouble(array[pos + 1]);
						LatLng point = new LatLng(latitude, longitude);

						if (otherPos < currentPoints.length) {
							currentPoints[otherPos] = point;
						}

						pos += 2;
						++otherPos;
					}

					coneOutlines.add((LatLng[]) currentPoints);
				} catch (NumberFormatException exception) {
				}

			}
		}

		// Each point placemark holds a single longitude/latitude pair.
		if ((pointPlacemarks != null) && (pointPlacemarks.size() > 0)) {
			// Index i matches placemark i; a placemark with no or bad coordinates leaves its slot
			// null.
			forecastLatLngs = new LatLng[pointPlacemarks.size()];

			for (int i = 0; i < pointPlacemarks.size(); ++i) {
				currentForecast = new WeatherMetric();
				currentForecast = (WeatherMetric) pointPlacemarks.get(i);
				String coordinates = currentForecast.coords;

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

		// With show_discussion on, the discussion text is loaded while this method waits and is
		// posted to the discussion dialog (case 42); an empty text builds the dialog without
		// showing it.
		boolean showCoastRoutine = context.getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE)
				.getBoolean("show_discussion", false);

		if (showCoastRoutine) {
			discussionDone = false;
			discussionThread = new CoastDiscussionLoader();
			discussionThread.start();

			while (!discussionDone) {
				Thread.yield();
			}

			Message msg = messageHandler.obtainMessage();

			if (msg != null) {
				msg.what = 42;
				msg.obj = coastDiscussionText;
				messageHandler.sendMessage(msg);
			}
		}

		// Requests a frame so the new data is drawn; the tagging below changes stormId values
		// only, not positions.
		invalidate();

		// Tag each storm feature with the closest "x9" forecast entry within 275 km.
		globals = (Globals) context.getApplicationContext();
		disturbances = globals.disturbances;
		globals = (Globals) context.getApplicationContext();
		ArrayList forecasts = globals.advisoryEntries;
		double distance = 0.0;

		if ((forecasts != null) && (forecasts.size() > 0) && (disturbances != null) && (disturbances.size() > 0)) {
			double targetLongitude = 0.0;
			double targetLatitude = 0.0;
			double userLongitude = 0.0;
			double userLatitude = 0.0;
			int closestIndex = 0;

			for (int j1 = 0; j1 < forecasts.size(); ++j1) {
				ForecastEntry p = (ForecastEntry) forecasts.get(j1);

				// Only entries whose code has '9' as third character take part; each is compared
				// with every type 3 feature.
				if ((p.code.charAt(2) == '9') && (features != null) && (features.size() > 0)) {
					double closestDistance = 99999.0;

					for (int k = 0; k < features.size(); ++k) {
						StormFeature f = (StormFeature) features.get(k);

						// A feature or entry without usable coordinates reuses whatever the
						// coordinate variables hold from the previous comparison.
						if (f.type == 3) {
							if ((f.coords != null) && (f.coords.length() > 0) && (!f.coords.equals("null"))) {
								StringTokenizer tokens = new StringTokenizer(f.coords, "~");
								String[] params = new String[tokens.countTokens()];
								int b = 0;
								while (tokens.hasMoreTokens()) {
									params[b] = tokens.nextToken();
									params[b] = params[b].trim();
									b++;
								}

								// A leading '-' marks the longitude.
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
							}

							if ((p.coords != null) && (p.coords.length() > 0) && (!p.coords.equals("null"))) {
								StringTokenizer tokens = new StringTokenizer(p.coords, "~");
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
							double targetLatitudeRadians = Math.toRadians(targetLatitude);
							targetLatitude = Math.toRadians(targetLatitude - userLatitude);
							targetLongitude = Math.toRadians(targetLongitude - userLongitude);
							double userLatitudeRadians = Math.toRadians(userLatitude);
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

					// The nearest type 3 feature within 275 km takes the entry's code as its
					// stormId; when several entries qualify for one feature, the last one
					// processed wins.
					if (closestDistance < 275.0) {
						StormFeature f = (StormFeature) features.get(closestIndex);
						f.stormId = p.code;
						features.set(closestIndex, f);
					}
				}
			}
		}

		// Tag each storm track feature with the nearest forecast entry of the same basin within 500 km.
		if ((features != null) && (features.size() > 0)) {
			String s = "";
			double entryDistance = 0.0;
			double targetLatitude = 0.0;
			double targetLongitude = 0.0;
			double userLatitude = 0.0;
			double userLongitude = 0.0;
			boolean found = false;

			for (int k = 0; k < features.size(); ++k) {
				StormFeature f = (StormFeature) features.get(k);

				// Types 3 and 1 are both matched here, while the pass above uses only type 3;
				// a feature with no coordinates has nothing to match.
				if (((f.type == 3) || (f.type == 1)) && f.coords != null && f.coords.length() > 0) {
					String coords = f.coords;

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

					// globals.advisoryEntries is read again for each feature, and the nearest
					// entry is searched among all codes.
					globals = (Globals) context.getApplicationContext();
					forecasts = globals.advisoryEntries;
					double closestDistance;

					if ((forecasts != null) && (forecasts.size() > 0)) {
						closestDistance = 99999.0;
						found = false;

						for (int j1 = 0; j1 < forecasts.size(); ++j1) {
							ForecastEntry p = (ForecastEntry) forecasts.get(j1);
							String j = p.code;
							String description = p.coords;

							// An entry with null coordinates keeps the previous entry's distance;
							// an empty coordinate string counts as 0 km.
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
									double targetLatitudeRadians = Math.toRadians(targetLatitude);
									targetLatitude = Math.toRadians(userLatitude - targetLatitude);
									targetLongitude = Math.toRadians(userLongitude - targetLongitude);
									double userLatitudeRadians = Math.toRadians(userLatitude);
									double halfLatitude = targetLatitude / 2.0;
									double a = Math.sin(halfLatitude) * Math.sin(halfLatitude);
									double halfLongitude = targetLongitude / 2.0;
									entryDistance = Math.asin(Math.sqrt(a + Math.sin(halfLongitude) * Math.sin(halfLongitude)
											* Math.cos(targetLatitudeRadians) * Math.cos(userLatitudeRadians))) * 2.0 * 6372.8;
								} else {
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

					// The nearest entry must be within 500 km and match the feature's basin by
					// code prefix: EAST_PACIFIC needs "EP", ATLANTIC "AL", CENTRAL_PACIFIC "CP",
					// and any other basin is never tagged. An ATLANTIC storm 120 km from entry
					// "AL05" gets stormId "AL05".
					if (found && (closestDistance < 500.0)
							&& (f.basin.equals("EAST_PACIFIC") ? s.startsWith("EP")
									: f.basin.equals("ATLANTIC") ? s.startsWith("AL")
											: f.basin.equals("CENTRAL_PACIFIC") && s.startsWith("CP"))) {
						f.stormId = s;
						features.set(k, f);
					}
				}
			}
		}

		// Polls every 100 ms until globals.disturbancesReady is set; an interrupt is ignored and
		// the wait goes on.
		while (!globals.disturbancesReady) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ie) {
			}
		}

		// Link each "x9" forecast entry to the closest storm position within 275 km.
		disturbances = globals.disturbances;
		if ((forecasts != null) && (forecasts.size() > 0) && (disturbances != null) && (disturbances.size() > 0)) {
			globals = (Globals) context.getApplicationContext();
			ArrayList entries = globals.advisoryEntries;
			double targetLongitude = 0.0;
			double targetLatitude = 0.0;
			double userLongitude = 0.0;
			double userLatitude = 0.0;
			int closestIndex = 0;
			ForecastPeriod closestPosition = null;

			for (int j1 = 0; j1 < entries.size(); ++j1) {
				ForecastEntry p = (ForecastEntry) entries.get(j1);
				String j = p.code;
				String description = p.coords;

				// Only '9' entries are linked, and only to disturbances of kind 3.
				if (j.charAt(2) == '9') {
					double closestDistance = 99999.0;

					for (int k = 0; k < disturbances.size(); ++k) {
						ForecastPeriod position = (ForecastPeriod) disturbances.get(k);

						if (position.kind == 3) {
							if ((position.center != null) && (position.center.length() > 0)) {
								StringTokenizer tokens = new StringTokenizer(position.center, "~");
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
									double targetLatitudeRadians = Math.toRadians(targetLatitude);
									targetLatitude = Math.toRadians(targetLatitude - userLatitude);
									targetLongitude = Math.toRadians(targetLongitude - userLongitude);
									double userLatitudeRadians = Math.toRadians(userLatitude);
									double halfLatitude = targetLatitude / 2.0;
									double a = Math.sin(halfLatitude) * Math.sin(halfLatitude);
									double halfLongitude = targetLongitude / 2.0;
									distance = Math.asin(Math.sqrt(a + Math.sin(halfLongitude) * Math.sin(halfLongitude)
											* Math.cos(userLatitudeRadians) * Math.cos(targetLatitudeRadians))) * 2.0 * 6372.8;
								}
							}

							// distance is declared for the whole method, so a position without a
							// parsable center is compared using the previous distance.
							if (distance < closestDistance) {
								closestIndex = k;
								closestPosition = position;
								closestDistance = distance;
							}
						}
					}

					// The nearest kind 3 position within 275 km stores the entry's index in its
					// index field; the tap handler reads it as stormIndex to find that advisory
					// entry.
					if (closestDistance < 275.0) {
						closestPosition.index = j1;
						disturbances.set(closestIndex, closestPosition);
					}
				}
			}
		}
		// Tags are built last, after the stormId values above have been assigned.
		updateStormTags();
	}
	/**
	 * Index of the newest track in tracks, set by parsePlacemarks and parseStormData.
	 */
	volatile int lastTrackIndex;

	/**
	 * Turns each "<styleUrl>" that has a later "<coordinates>" block into one polygon appended to
	 * polygons. Tokens split on commas and spaces, with "0" tokens dropped, are read as longitude,
	 * latitude pairs, so "-80,25,0 -81,26,0" gives (25, -80) and (26, -81). A bad number ends that
	 * polygon early, leaving null slots at its end.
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
			// A styleUrl without its own coordinates shares the next block with the styleUrl that
			// follows it.
			final int endOfCoordinates = xmlSubstring.indexOf("</coordinates>", endOfStyleUrl + 1);
			
			final ArrayList latLonList = new ArrayList();
			
			StringTokenizer latLonTokenizer = new StringTokenizer(xmlSubstring.substring(endOfStyleUrl + 13, endOfCoordinates).trim(), ", ");
			String[] latLons = new String[latLonTokenizer.countTokens()];

			while (latLonTokenizer.hasMoreTokens()) {
				final String latLon = latLonTokenizer.nextToken().trim();
				if (!latLon.equals("0"))
					latLonList.add(latLon);
			}
			
			final int numCoords = latLonList.size();
			final LatLng[] feature = new LatLng[numCoords / 2];
			
			int latLonIndex = 0;
			
			// KML coordinates come as lon,lat pairs
			for (int i = 0; i < feature.length && latLonIndex < numCoords; i++) {
				try {
					final double lon = Double.parseDouble((String) latLonList.get(latLonIndex++));
					final double lat = Double.parseDouble(latLonIndex < numCoords ? (String) latLonList.get(latLonIndex) : "");
					feature[i] = new LatLng(lat, lon);
					++latLonIndex;
				} catch (NumberFormatException e) {
					break;
				}
			}
			
			if (polygons == null)
				polygons = new ArrayList();

			polygons.add(feature);

			// Moves one character past this styleUrl so the scan continues with the next one; when
			// no "<coordinates>" follows, the scan stops.
			++currentPolygonIndex;
		}
	}

	/**
	 * Parses one placemark document into a track, icon names, descriptions and type 2 features.
	 * For each placemark it keeps the style label (mapped to a drawable name in best-track mode),
	 * the first coordinate, and a '~'-separated description read from one of three layouts. At the
	 * end the labels go to labelNames, the descriptions to descriptions, one type 2 feature per
	 * description to features, and the coordinates become a new track.
	 */
	final void parsePlacemarks(byte[] data) {
		
		int currentStormIndex, predictionIndex, currentS;

		// In best-track mode a style id, without its first character, found in keys is replaced by
		// the drawable at the same index in vals: "#ts" becomes "ts_nhemi". An id not listed keeps
		// its first character.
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

		if (data == null || data.length <= 0)
			return;

		final String dataKmlString = new String(data);

		currentStormIndex = 0;

		// Best-track mode (the flag named western) is on when the title text names "Best Track"
		// and not "Forecast Track".
		int stormTypeIndex = dataKmlString.indexOf("<B>Title:");
		boolean western = false;
		
		if (stormTypeIndex != -1) {
			final int endOfStormTypeText = dataKmlString.indexOf("</TD>", stormTypeIndex);
			if (endOfStormTypeText != -1) {
				final String stormTypeText = dataKmlString.substring(stormTypeIndex + 13, endOfStormTypeText);
				western = stormTypeText.indexOf("Forecast Track") == -1 && stormTypeText.indexOf("Best Track") != -1;
			}
		}

		String previousDate = "", date = "";

		// Each pass handles the next "<Placemark"; every continue and the loop end move one
		// character on so the same one is not found twice.
		while ((currentStormIndex = dataKmlString.indexOf("<Placemark", currentStormIndex)) != -1) {

			int endOfStormTypeText;

			if ((predictionIndex = dataKmlString.indexOf("<styleUrl", currentStormIndex)) == -1)
				break;

			final int endOfStyleUrl = dataKmlString.indexOf("<", predictionIndex + 1);
			if (endOfStyleUrl == -1)
				break;
			
			if ((currentS = dataKmlString.indexOf(">", predictionIndex)) != -1)
				label = dataKmlString.substring(currentS + 1, endOfStyleUrl);
			// Placemarks styled "#72…" or "#120…" are skipped entirely and add no label, point or
			// description.
			if (label.startsWith("#72") || label.startsWith("#120")) {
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
			
			// The label is stored before the coordinates are checked, so a placemark that later
			// fails adds a label with no point.
			strs.add(label);

			final int endOfStringCoords = dataKmlString.indexOf("<coordinates", endOfStyleUrl);
			if (endOfStringCoords == -1) {
				++currentStormIndex;
				continue;
			}
			
			// skip to the first number of the coordinates
			int coordStart;
			// Skips the 12-character "<coordinates" text and anything else up to the first '-' or
			// digit.
			for (coordStart = endOfStringCoords + 12; dataKmlString.charAt(coordStart) != '-'
					&& !Character.isDigit(dataKmlString.charAt(coordStart)); coordStart++);
			stormTypeIndex = dataKmlString.indexOf(",", coordStart);
			if (stormTypeIndex == -1) {
				++currentStormIndex;
				continue;
			}
			
			final StringBuffer sb = new StringBuffer();
			// The longitude runs to the first comma and the latitude to the next comma:
			// "-80.1,25.4,0" gives "-80.1" and "25.4", stored as "-80.1~25.4".
			final String lonText = dataKmlString.substring(coordStart, stormTypeIndex).trim();
			points.add(lonText);
			sb.append(lonText).append("~");
			final int latStart = stormTypeIndex + 1;
			
			stormTypeIndex = dataKmlString.indexOf(",", latStart);
			// A coordinate with no altitude ends its latitude at the closing tag.
			final int latTagEnd = dataKmlString.indexOf("<", latStart);
			if (stormTypeIndex == -1 || (latTagEnd != -1 && latTagEnd < stormTypeIndex))
				stormTypeIndex = latTagEnd;
			if (stormTypeIndex == -1) {
				++currentStormIndex;
				continue;
			}
			final String latText = dataKmlString.substring(latStart, stormTypeIndex).trim();
			points.add(latText);
			names.add(sb.append(latText).toString());

			// Best-track description: "type name~Location: lat N, lon W~Wind: w MPH  Pressure: p
			// mb~date~", where 11, 14, 17 and 5 are the lengths of the tags searched for. Nothing
			// is added without a <stormType> tag, so descriptions can be fewer than points.
			if (western == true) {
				
				final StringBuffer ptransb = new StringBuffer();
				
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
					
					// The longitude loses its first character (the minus sign) and is marked W,
					// the latitude is marked N, and whole numbers get ".0": "25" and "-80" show as
					// "25.0 N, 80.0 W".
					final StringBuffer locationBuff = new StringBuffer();
					locationBuff.append(latText);
					
					if (latText.indexOf('.') == -1)
						locationBuff.append(".0");
					
					locationBuff.append(" N, ");
					locationBuff.append(lonText.substring(1));
					
					if (lonText.indexOf('.') == -1)
						locationBuff.append(".0");
					
					locationBuff.append(" W");
					ptransb.append("Location: ");
					ptransb.append(locationBuff.toString());
					ptransb.append("~");

					// These searches start at this placemark's coordinates but are not bounded by
					// its end, so a tag missing here is read from a later placemark.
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
							
				// Forecast description from named values: "storm~Location: loc~Wind: w   Gust:
				// g~date", where 7 is the length of "<value>". The gust part appears only with a
				// wind value, and the description is added only when a name="storm" entry exists.
				final StringBuffer descrB = new StringBuffer();

				int polyPosition = dataKmlString.indexOf("name=\"storm\"", coordStart);
				if (polyPosition != -1) {
					polyPosition = dataKmlString.indexOf("<value>", polyPosition);
					if (polyPosition != -1) {
						endOfStormTypeText = dataKmlString.indexOf('<', polyPosition + 1);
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

											// "Valid at " is nine characters; the text after it up
											// to the next tag ends the description.
											endOfSpan = dataKmlString.indexOf("Valid at", stateTypePos);
											if (endOfSpan != -1) {

												final int endValidAt = dataKmlString.indexOf(",", endOfSpan);
												if (endValidAt != -1) {
													dataKmlString.substring(endOfSpan + 9, endValidAt).trim();
												}

												final int endOfDate = dataKmlString.indexOf("<", endOfSpan);
												if (endOfDate != -1) {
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
		
		// All labels of this document go into labelNames as one array, added only when some label
		// was kept, while the track below is added regardless.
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

		// The descriptions go in as a new array, so every type 2 feature made here points at this
		// document's array through the last index.
		if (stormTypes.size() > 0) {
			final int arrSize = stormTypes.size();
			currentTypes = new String[arrSize];
			for (int i = 0; i < arrSize; i++)
				currentTypes[i] = (String) stormTypes.get(i);
			
			if (descriptions == null)
				descriptions = new ArrayList();
			
			descriptions.add(currentTypes);
		}

		int sz = (currentTypes != null && currentTypes.length > 0) ? currentTypes.length : 0;
		// The j-th description is paired with the j-th coordinate string; pointIndex j selects its
		// text in the point dialog.
		for (int j = 0, w = 0; j < sz; j += 1) {
			currentMarker = new StormFeature();
			currentMarker.type = 2;
			currentMarker.coords = addedStrings[j];
			currentMarker.pointIndex = j;
			
			if (descriptions != null && descriptions.size() > 0) {
				w = descriptions.size() - 1;
				currentMarker.descriptionIndex = w;
			}
			
			features.add(currentMarker);
		}

		int k, y = 0;

		// Points are read as longitude, latitude pairs into a new track.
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
			
			myFeature[y] = new LatLng(lat, lon);
		}

		if (tracks == null) 
			tracks = new ArrayList();
		tracks.add((LatLng[]) myFeature);
		lastTrackIndex = tracks.size() - 1;
		
	}

	// dissect a fixed-width storm bulletin
	final void parseStormData(byte[] bytes) {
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

			// The row count is the single character at position 4, or 0 for input of four
			// characters or fewer.
			char rowCount = capStr.length() > 4 ? capStr.charAt(4) : 0;
			int columnCount = 0;
			int walker = 0;
			// Columns are capped at the 30 the width array holds.
			while (headerOffset < headerEnd && walker < columnWidths.length) {
				++columnCount;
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
					// One leading space before each column is skipped; a column running past the
					// end of the text stops the row.
					if (traversNum < length && capStr.charAt(traversNum) == ' ')
						++traversNum;

					int columnEnd = columnWidths[walker] + traversNum;
					if (columnEnd > length)
						break;

					String value = capStr.substring(traversNum, columnEnd);
					traversNum += columnWidths[walker];

					colSequence.add(value.trim());
				}

				// a row without all of the expected columns ends the bulletin
				if (colSequence.size() < 18)
					break;

				// Columns are used by position: 13 is the title, 8 latitude, 9 longitude, 10 wind,
				// 7 gust, 6 the trailing text and 15 the cyclone kind. The position is stored as
				// "lon~lat".
				String candleTitle = (String) colSequence.get(13);
				String latitude = (String) colSequence.get(8);
				String longitude = (String) colSequence.get(9);
				coords.add(new StringBuffer().append(longitude).append("~").append(latitude).toString());
				String windText = (String) colSequence.get(10);
				String gustText = (String) colSequence.get(7);
				colSequence.get(17);

				// Description: "title~Location: lat N, lon W~Wind: w   Gust: g~column 6", with the
				// same ".0" and minus-sign handling as the placemark text.
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append(candleTitle);
				stringBuffer.append("~Location: ");
				stringBuffer.append(latitude);
				if (latitude.indexOf('.') == -1)
					stringBuffer.append(".0");
				stringBuffer.append(" N, ");
				stringBuffer.append(longitude.length() > 0 ? longitude.substring(1) : longitude);
				if (longitude.indexOf('.') == -1)
					stringBuffer.append(".0");
				stringBuffer.append(" W~Wind: ");

				// A value that fails to parse is shown as 0.0, not the previous row's figure,
				// and a bad wind value also skips the gust parse.
				wind = 0.0;
				gust = 0.0;
				try {
					wind = Double.parseDouble(windText);
					gust = Double.parseDouble(gustText);
				} catch (NumberFormatException xcp) {
				}

				// knots to mph, shown with at most two decimals
				wind *= 1.15;
				// Cut, not rounded, to two decimals: 100 becomes 114.99999999999999 after × 1.15
				// and shows as "114.99".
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

				// Icon by converted wind: over 110 "m_point", over 73 "h_point", 39 or more
				// "s_point", below 39 "d_point"; post-tropical rows use the x-prefixed set with no
				// "m" level. 64 × 1.15 = 73.6 gives "h_point". Other kinds add no icon, so icons
				// can be fewer than points.
				String value = (String) colSequence.get(15);
				if (value.equals("Tropical Cyclone")) // tropical cyclone
				{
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

			// descriptions is created even for a bulletin with no rows; the array is added only
			// when rows were read.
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

			// One LatLng per stored position; a bad number keeps the previous row's values. The
			// track is added even when empty.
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
					longt = Double.parseDouble(str2);
					lat = Double.parseDouble(str1);
				} catch (NumberFormatException xcp) {
				}
				coordinates[c] = new LatLng(lat, longt);
			}

			tracks.add(coordinates);
			lastTrackIndex = tracks.size() - 1;

			// record place markers of storm track
			if (labelNames == null)
				labelNames = new ArrayList();

			// Icon names are added only when some row produced one.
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
				currentMarker.type = 2;
				currentMarker.coords = locations[c];
				currentMarker.pointIndex = c;

				// add description
				if (descriptions != null && descriptions.size() > 0) {
					int lastDescription = descriptions.size() - 1;
					this.currentMarker.descriptionIndex = lastDescription;
				}

				features.add(this.currentMarker);
			}
		}
	}
	Bitmap iconBitmap;
	volatile Bitmap labelBitmap;
	Bitmap pointBitmap;

	LatLng parsedPosition;
	Point originPoint;
	Point auxPoint;
	/**
	 * recordIndex of the feature being drawn, used to find its disturbance.
	 */
	static volatile int currentIndex;
	/**
	 * Per-frame flags, reset at the start of each frame, so a stationRecords entry or polygon is
	 * drawn at most once per frame even when several storms are expanded.
	 */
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
	Path warningPath;
	static volatile boolean featureDrawn;
	static volatile boolean uwmMode;
	/**
	 * Copied from globals.savedFeatures when dispatchDraw raises a reload request.
	 */
	static volatile ArrayList savedFeatures = null;
	// Nothing else sets it: the forecast cones (polygons) are filled whenever they are loaded.
	static volatile boolean fillEnabled = true;
	/**
	 * Set at the end of each drawn frame.
	 */
	volatile boolean needsRedraw;

	@Override
	public void dispatchDraw(Canvas c) {
		super.dispatchDraw(c);

		// The save and restore pair around all drawing keeps canvas state changes from reaching
		// later drawing.
		c.save();

		if (this.map != null) {
			projection = this.map.getProjection();
		}

		// Before the map is ready there is no projection, and only the map itself is drawn.
		if (projection != null) {
			// Flag a data reload after 12 frames
			if (initialized) {
				reloadFrames++;

				// Counting frames stands in for a timer: on the 13th frame after initialized is
				// set, the flag is cleared and globals.reloadRequested is raised.
				if (reloadFrames > 12) {
					initialized = false;

					globals = (Globals) context.getApplicationContext();
					globals.reloadRequested = true;
					savedFeatures = globals.savedFeatures;

					if (savedFeatures == null) {
						globals = (Globals) context.getApplicationContext();
					}
				}
			}

			// Show the pending Toast after 40 frames
			if (toastPending) {
				toastFrames++;

				// The toast appears on the 41st frame after locationCoords, and only when
				// selectedCoast holds a city.
				if (toastFrames > 40) {
					toastPending = false;

					if (selectedCoast != null && !selectedCoast.equals("")) {
						Toast.makeText(context, selectedCoast, Toast.LENGTH_SHORT).show();
					}
				}
			}

			// Paints and paths are rebuilt during the frame; clearing them keeps nothing from the
			// previous frame.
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

			// labelNameIndex and forecastIndex hand out outlines and forecast positions in feature
			// order, wrapping to 0 when they run out: with three area features and two outlines,
			// the third area reuses outline 0.
			int labelNameIndex = 0;
			int forecastIndex = 0;
			int x = 0;
			int y = 0;

			// Start feature drawing
			for (int i = 0; i < size; i++) {
				currentMarker = features.get(i);
				int j = currentMarker.listIndex;

				// recordIndex selects the intensity entry that sets the colour of this feature's
				// cone or forecast point.
				currentIndex = currentMarker.recordIndex;

				////////////////////////////////////////////
				// Cones ///////////////////////////////////
				////////////////////////////////////////////
				if (currentMarker.type == 0) {
					areaPath = new Path();

					if (coneOutlines != null && coneOutlines.size() > 0) {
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

						// The area colour comes from its disturbance's chance: below 40 yellow, 40
						// to 60 orange, above 60 red, all at alpha 120. A chance of 50 gives
						// orange; an area without a disturbance counts as 0, so yellow.
						int probabilityLevel = 0;

						if (disturbances != null && disturbances.size() > 0 && currentIndex < disturbances.size()) {
							ForecastPeriod forecastPeriod = (ForecastPeriod) disturbances.get(currentIndex);
							probabilityLevel = forecastPeriod.chance;
						}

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

						// The outline is drawn as one path; FILL style closes it from the last
						// point back to the first.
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
					// Forecast points use the same chance thresholds to pick a red, orange or
					// yellow icon, centred on the position.
					Paint imagePaint = null;
					String colorName = "";

					if (forecastLatLngs != null && forecastLatLngs.length > 0) {
						if (iconCache == null) {
							iconCache = new Hashtable<String,Bitmap>();
						}

						screenPosition = new Point(0, 0);

						imagePaint = new Paint();

						screenPosition = new Point(0, 0);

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

						if (disturbances != null && disturbances.size() > 0 && currentIndex < disturbances.size()) {
							ForecastPeriod forecastPeriod = (ForecastPeriod) disturbances.get(currentIndex);
							probabilityLevel = forecastPeriod.chance;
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

						// The drawable id is looked up by name each time; only the decoded bitmap
						// is cached.
						int resourceId = context.getResources().getIdentifier(resourcePath.toString(), null, null);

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

					String statusText = currentMarker.title;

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
							// Each record is walked token by token: a code sets the line colour
							// and width, and the numbers after it are read as longitude, latitude
							// pairs until the next token starting with 'T' or 'H'.
							// "TWR~-80~25~-81~26~HWR~-82~27~-83~28" gives a 3 px purple line and
							// then an 8 px red line, each through two points.
							int m = 0;							

							while (m < stationRecords.size()) {
								if (m >= drawnTrackSegments.length || !drawnTrackSegments[m]) {
									String thisRecord = stationRecords.get(m);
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

										// A code other than the four listed keeps a fresh default
										// Paint.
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
												trackPath = new Path();
												trackPath.moveTo(x, y);
											} else {
												trackPath.lineTo(x, y);
											}
										}

										// A code with no coordinates after it has no path of its own.
										if (latLngs.size() > 0)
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
							// Each polygon is filled in light blue at alpha 75 and marked drawn
							// for this frame.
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

									// With showInitialPoint on, the first point of each track uses
									// "initial_point".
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
						// Unexpanded storms show one icon chosen by title prefix: "Hurricane",
						// "Tropical Storm", "Remnant" or "Post-Tropical", and a ring for anything
						// else.
						String drawableResource;

						if (statusText.startsWith("Hurricane")) {
							drawableResource = "hurr_nhemi";
						} else if (statusText.startsWith("Tropical Storm")) {
							drawableResource = "ts_nhemi";
						} else if (statusText.startsWith("Remnant") || statusText.startsWith("Post-Tropical")) {
							drawableResource = "red_x";
						} else {
							drawableResource = "red_ring";
						}

						String latLngString = currentMarker.coords;

						screenPosition = new Point(0, 0);

						if (latLngString != null && latLngString.length() > 0) {
							StringTokenizer st = new StringTokenizer(latLngString, "~");
							int iLen = st.countTokens();
							String[] parts = new String[iLen];

							// split at string
							int k = 0;

							while (st.hasMoreTokens()) {
								parts[k] = st.nextToken();
								k++;
							}

							// Here field 0 is read as latitude and field 1 as longitude.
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
									// A position that can't be read draws no marker, not one at the
									// previous marker's place.
									continue;
							}

							screenPosition = projection.toScreenLocation(parsedPosition);

							x = screenPosition.x;
							y = screenPosition.y;
							
							// Draw point marker
							StringBuffer resourcePath = new StringBuffer();
							resourcePath.append("com.dalroria.android.weather");
							resourcePath.append(":drawable/");
							resourcePath.append(drawableResource);

							int resourceId = context.getResources().getIdentifier(resourcePath.toString(), null, null);
							
							iconBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
						}

						if (this.iconBitmap != null) {
							c.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, null);
						}
					}
				}
				else if (currentMarker.type == 5) {
					if (currentMarker.modelUrl.indexOf("uwm.edu") != -1) {
						uwmMode = true;
					}
					
					trackData = currentMarker.trackData;
					
					drawStormTrack(c);
				}
			}

			////////////////////////////////////////////////////
			// Draw forecast days string
			////////////////////////////////////////////////////
			globals = (Globals) context.getApplicationContext();
			// Tags are placed at each tag's own coordinates, the token starting with '-' taken as
			// longitude.
			ArrayList<ForecastDay> stormTags = globals.stormTags;

			if (stormTags != null && stormTags.size() > 0) {
				Paint paint = new Paint();
				paint.setColor(Color.argb(255, 240, 255, 255));

				Paint textPaint = new Paint();
				textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				textPaint.setColor(Color.BLACK);
				textPaint.setTextSize(16);
				textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

				for (int i = 0; i < stormTags.size(); i++) {
					ForecastDay forecastDay = stormTags.get(i);

					StringTokenizer stringTokenizer = new StringTokenizer(forecastDay.coords, "~"); 
					int totalTokens = stringTokenizer.countTokens();
					String[] tokens = new String[totalTokens];

					int q = 0;

					while (stringTokenizer.hasMoreTokens()) {
						tokens[q] = stringTokenizer.nextToken();
						q++;
					}

					double numX = 0, numY = 0;
					
					try {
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

					// Box width is 12 px per character after the first, less 35 for "Invest"
					// labels and plus 22 for labels of five characters or fewer, so a
					// ten-character label gives 108 px. The box is 20 px high, 40 px left of and
					// 55 px below the position.
					int paddingWidth = ((forecastDay.label.length() - 1) * 12);

					// Adjust rectangle size relative to message length
					if (forecastDay.label.startsWith("Invest"))	{ paddingWidth -= 35; }
					if (forecastDay.label.length() <= 5)	{ paddingWidth += 22; }

					Rect rect = new Rect();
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

			// Asking for the next frame here keeps dispatchDraw running continuously while the
			// view is shown.
			invalidate();
		}

		c.restore();
	}

	@Override
	public void onWindowVisibilityChanged (int visibility) {
		if (visibility != View.VISIBLE) {
			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
			}

			if (noticeDialog != null) {
				noticeDialog.dismiss();
				noticeDialog = null;
			}

			if (pointDialog != null) {
				pointDialog.dismiss();
				pointDialog = null;
			}

			if (discussionDialog != null) {
				discussionDialog.dismiss();
				discussionDialog = null;
			}
		} else {	// Display is visible			
			globals = (Globals) context.getApplicationContext();
			String lastModel = globals.lastStormModel;

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			String stormModel = settings.getString("stormModel", "Automated Tropical Cyclone Forecast");
			String stormTracking = settings.getString("stormTracking", "Combined");


			if (!stormModel.equals(lastModel) || !stormTracking.equals("Track Model")) {
				// Model changed or tracking mode is not "Track Model"
				globals.lastStormModel = stormModel;

				//////////////////////////////////////////////////////
				int k = 0;

				while (features != null && k < features.size()) {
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
    
    /**
     * The latest HTTP fetch started by any loader; each loader polls the static
     * HttpGetBRetryThread.isFinished and then reads responseBytes from this field.
     */
    HttpGetBRetryThread fetcher;    

  //////////////////////////////////////////////////
  //
  // Extract the data we want from the discussion we retrieved
  //
  //////////////////////////////////////////////////
	
	final class CoastDiscussionLoader extends Thread {      
		@Override
		public final void run() {
      String domainName = "";
      // The previous discussion is cleared first, so a failed fetch shows no other basin's text.
      coastDiscussionText = "";
      final SharedPreferences mPrefs = context.getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
      // Values 0 and 1 pick one of two discussion pages.
      int domain = mPrefs.getInt("discussion_coast", 0);
      switch(domain) {                                               
        case 0:
          domainName = "https://www.nhc.noaa.gov/text/MIATWDAT.shtml";
          break;
        case 1:
          domainName = "https://www.nhc.noaa.gov/text/MIATWDEP.shtml";
          break;
        case 2:
          // Choice 2 has no discussion page. Setting the done flag with no text lets whoever waits
          // on discussionDone go on.
          discussionDone = true;
          return;
      }
      
      final String DOUBLE_EOL = new String(new byte[]{10, 10});
      final String SINGLE_EOL = new String(new byte[]{10});      
      final StringBuffer urlHeaderData = new StringBuffer();
      StringBuffer urlBody = null;            

      //
      // get the data from NOAA
      //
      String[] returnData = new String[1];
      fetcher = new HttpGetBRetryThread(domainName,returnData);
      fetcher.start();

  		while(!HttpGetBRetryThread.isFinished())
  			Thread.yield();
      
      byte[] buf = fetcher.responseBytes;
      if(buf != null && returnData[0] != null)
        returnData[0].equals("");
  		
  		// A failed fetch, or a page without the discussion, ends the caller's wait too.
  		if((buf == null) || (buf.length <= 0)) {
  			discussionDone = true;
  			return;
  		}

  		int i, j, k;
  		boolean flag = false;
  
      String body = new String(buf);
      
      // Title becomes the header
      k = body.indexOf("<title>",0);            
      if(k != -1) {
        j = body.indexOf("</title>",k);
        if(j != -1) {
          i = k + 7;
          urlHeaderData.append(body.substring(i,j).trim());                      
        }
      }
  
      // The body starts at the first blank line after "<pre>" and ends before "$$"; a page lacking
      // any of these yields no text.
      k = body.indexOf("<pre>",0);
  		if (k != -1) {            
  		  i = k + 7;            
  		  j = body.indexOf(DOUBLE_EOL,i);
    		if (j != -1) {	          
          i = j;
    			j = body.indexOf("$$",i);
    			if (j != -1) {

            urlBody = new StringBuffer(body.substring(i,j));
    			  
            // Strip out a href links or they show up in output
            //
            int m,n;
            i = 0;
            while(true) {
              // Removes each opening "<a …>" tag and the next "</a>", keeping the link text: <a
              // href="x">Text</a> becomes "Text".
              m = urlBody.indexOf("<a",i);
              if(m == -1)
                break;
              
              j = urlBody.indexOf(">",m+2);
              if(j != -1) {
                // delete every char inclusive of m to j
                urlBody.delete(m, j+1);
                // seek </a> and delete it
                n = urlBody.indexOf("</a>",m);
                if(n != -1) {
                  urlBody.delete(n,n+4);
                }
              }
                 
              // Continues after the removal point so the next link is found.
              i = m + 1;              
                
            }            
                      
            // Remove extraneous line feeds but not double eol
            i = urlBody.length();
            j = 0;
    		    while(true) {
              j = urlBody.indexOf(SINGLE_EOL, j);
              if (j == -1)
                 break;      

              // A single line feed turns into a space unless the character before it is '-', '.'
              // or another line feed, or the one after is '-' or a line feed. "moving west\nat 10
              // mph" becomes one line, while "ends.\nNext" and blank lines stay.
              flag = true;

              k = j - 1;
              if(k >= 0)
                if(urlBody.charAt(k) == '-' || urlBody.charAt(k) == '.' || urlBody.charAt(k) == '\n') 
                    flag = false;

              k = j + 1;
              if(k < i) {
                 if(urlBody.charAt(k) == '-' || urlBody.charAt(k) == '\n')
                    flag = false;
              }                                              
                    
              if(flag)              
                urlBody.setCharAt(j, ' ');   
              j = j + 1;              
            }              
            
            // "~" separates the header from the body in the published string. coastDiscussionText is written
            // before discussionDone so a reader that sees the flag finds the text ready.
            urlHeaderData.append("~");
            urlHeaderData.append(urlBody.toString());
            coastDiscussionText = urlHeaderData.toString();
            discussionDone = true;
            return;
  				}
  		  }
  		}  		
  		// A page without the expected markers finishes with coastDiscussionText still empty.
  		discussionDone = true;
		}

	}
  
	final class BulletinLoader extends Thread {
		@Override
		public final void run() {
			// With no bulletin URL there is nothing to load. Setting bulletinLoaded anyway tells the
			// waiting side this loader is done.
			if(bulletinUrl == null || bulletinUrl.length() <= 0) {
			  bulletinLoaded = true;
			  return;
			}
			
      final String DOUBLE_EOL = new String(new byte[]{10, 10});
      final String SINGLE_EOL = new String(new byte[]{10});

			boolean hasBulletin = false;
			final StringBuffer urlHeaderData = new StringBuffer();
      StringBuffer urlBody = null;      

      // Cleared first so an earlier storm's bulletin is not shown for this one.
      bulletinText = "";

      String[] returnData = new String[1];
      fetcher = new HttpGetBRetryThread(bulletinUrl,returnData);
      fetcher.start();

      while(!HttpGetBRetryThread.isFinished())
        Thread.yield();
        
      byte[] tmp = fetcher.responseBytes;
      if(tmp != null && returnData[0] != null)
        returnData[0].equals("");
        
      // A failed fetch ends the tap handler's wait too.
      if(tmp == null || tmp.length <= 0) {
        bulletinLoaded = true;
        return;
      }

      String body = new String(tmp);
      int i,j,k;
                                                              
      // Two page layouts: URLs containing "_graphics" carry the bulletin inside "<message>" up to
      // "NEXT ADVISORY"; other pages are read as preformatted text.
      if(bulletinUrl.indexOf("_graphics") != -1) {

        int afterWords = 80;
        int firstWords = 8;
        // The header comes from the 80 characters starting at "BULLETIN", between that
        // eight-character word and "Advisory" or "ADVISORY": "BULLETIN\nHurricane X Advisory
        // Number 5" gives "Hurricane X". A page with 80 or fewer characters from "BULLETIN" to its
        // end gets no header.
        k = body.indexOf("BULLETIN",0);          
        if(k != -1 && (k+afterWords) < body.length()) {
          String dummy = body.substring(k,k+afterWords);
          i = dummy.indexOf("Advisory");
          j = dummy.indexOf("ADVISORY");
          if(i != -1) 
            urlHeaderData.append(dummy.substring(firstWords,i).trim());                      
          else if(j != -1) 
            urlHeaderData.append(dummy.substring(firstWords,j).trim());      
        }

        i = body.indexOf("<message>", 0);          
        if(i != -1) {
          j = body.indexOf("BULLETIN",i); 
          if(j != -1) {                
            k = body.indexOf("NEXT ADVISORY",j);
            if(k != -1) {
              urlBody = new StringBuffer(body.substring(j,k));
              hasBulletin = true;
            }
          }            
        }
                          
      }
      else {	

        int startWords = 80;
        int firstWords = 8;
        k = body.indexOf("BULLETIN",0);          
        if(k != -1 && (k+startWords) < body.length()) {
          String dummy = body.substring(k,k+startWords);
          i = dummy.indexOf("Advisory");
          j = dummy.indexOf("ADVISORY");
          if(i != -1) 
            urlHeaderData.append(dummy.substring(firstWords,i).trim());                      
          else if(j != -1) 
            urlHeaderData.append(dummy.substring(firstWords,j).trim());      
        }

        i = body.indexOf("<pre>", 0);
        // Without <pre> the bulletin runs from "BULLETIN" to the "$$" after it; a page with
        // neither holds no bulletin.
        if(i == -1 && k != -1) {
          j = body.indexOf("$$", k);
          if(j != -1)
            urlBody = new StringBuffer(body.substring(k,j));
          else
            urlBody = new StringBuffer(body.substring(k));
          hasBulletin = true;	              
        }	                
        else {	
          // With "<pre>" present, the body runs from the next "BULLETIN" to "$$", or to "</pre>"
          // when there is no "$$".
          j = body.indexOf("BULLETIN",i);                
          if(j != -1) {
            k = body.indexOf("$$", j);              
            if(k != -1) {
              urlBody = new StringBuffer(body.substring(j,k));	            
              hasBulletin = true;	              
            }
            else {
              k = body.indexOf("</pre>",j);
              if(k != -1) {
                urlBody = new StringBuffer(body.substring(j,k));
                hasBulletin = true;	                  
              }
            }
          }
        
        }          
      }
      
      if(hasBulletin) {
        boolean flag;

        // Line feeds are only joined after the watches or discussion section starts
        int sectionStart = urlBody.indexOf("WATCHES",0);
        if(sectionStart == -1)
          sectionStart = urlBody.indexOf("DISCUSSION",0);

        // Remove extraneous line feeds but not double eol
        i = 0;
        while(true) {
          j = urlBody.indexOf(SINGLE_EOL, i);              
          if (j == -1)
            break;      

          char prev = urlBody.charAt(j - 1);
          flag = prev != '-' && prev != '.' && prev != '\n';

          i = j + 1;
          if(i < urlBody.length()) {
             char next = urlBody.charAt(i);
             if(next == '-' || next == '\n')
                flag = false;
          }

          if(flag && j > sectionStart && j < urlBody.length())              
            urlBody.setCharAt(j, ' ');   
        }

        // Strip out the first a href link and the next tag after it
        //
        int m = urlBody.indexOf("<a");
        if(m != -1) {
          int p;
          for(p = m; urlBody.charAt(p) != '>'; p++) {}
          urlBody = urlBody.replace(m, p + 1, "");
          // The four characters starting at the next '<' are removed, for example a closing
          // "</a>".
          int n = urlBody.indexOf("<");
          if(n != -1)
            urlBody = urlBody.replace(n, n + 4, "");
        }

        // The bulletin is published as header, "~", body and a trailing blank line, and only after
        // that is bulletinLoaded set (a page with no bulletin sets it too).
        bulletinText = urlHeaderData.toString() + "~" + urlBody.toString() + DOUBLE_EOL;
      }
      bulletinLoaded = true;
		}

	}
	int overlayType;

	final class ShapeArchiveLoader extends Thread{
		@Override
		public final void run() {
			byte buffer[] = new byte[2048];
			String errMsg = "";
			String headers[] = new String[1];
			headers[0] = "";
			
			String error[] = new String[1];

			fetcher = new HttpGetBRetryThread(pointsText, error);
			fetcher.start();
			while (!HttpGetBRetryThread.isFinished()) {
				Thread.yield();
			}
			byte[] responseBody = fetcher.responseBytes;
			
			if (responseBody != null && error[0] != null && !error[0].equals("")) {
				errMsg = error[0];
			}
			
			ZipInputStream zipInputStream = null;
			ArrayList stormArray = null;
			try{
				// A null response makes this stream's construction throw, which the catch below
				// logs.
				zipInputStream = new ZipInputStream(new ByteArrayInputStream(
						responseBody));
				ZipEntry entry;
				boolean doSomething = false;
				// pick the wanted .shp and .dbf entries by their names
				while((entry = zipInputStream.getNextEntry())!=null){
					doSomething = false;
					String name = entry.getName();
					int underscore = name.indexOf('_');
					
					// Tables are read only for "5day_pts" and "ww_wwlin"; shapes are read except
					// "5day_pts.shp" and "5day_lin.shp".
					if (name.endsWith(".dbf")){
						// only the 5day_pts and ww_wwlin tables are read
						if (underscore != -1){
							String temp = name.substring(underscore + 1);
							if (temp.startsWith("5day_pts") || temp.startsWith("ww_wwlin")) doSomething = true;
						}
					}
					else if (name.endsWith(".shp")){
						if (name.endsWith("5day_pts.shp") || name.endsWith("5day_lin.shp")) continue;
						
						doSomething = true;
					}
									
					if (doSomething == true){
						// The entry is copied fully into memory; a read error is treated as its
						// end, keeping what was read so far.
						ByteArrayOutputStream out = new ByteArrayOutputStream(5 * 1024);
						int count = 0;
						while (true){
							try{
								count = zipInputStream.read(buffer, 0, 2048);
							}catch(IOException ioe){
								count = -1;
							}
							if (count == -1) break;
							out.write(buffer, 0, count);
						}
						
	                    ArrayList <String> forecastPoints;
	                    
	                    int i,j;
	                    double longitude;
	                    double latitude;
	                    String tempF;
						
						byte[] rspDoc = out.toByteArray();
						if (underscore == -1) continue;
						String temp = name.substring(underscore + 1);
						// Each polygon string holds four leading fields and then longitude,
						// latitude values, all '~'-separated: "a~b~c~d~-80~25~-81~26" gives the
						// points (25, -80) and (26, -81).
						if (temp.startsWith("5day_pgn")){                          
	                        forecastPoints = WeatherUtils.readShapes(rspDoc);
	                        if (forecastPoints != null){
		                        if (forecastPoints.size() > 0){   
	                                for (int ii=0;ii < forecastPoints.size();ii++){
	                                	tempF = (String)forecastPoints.get(ii);
	                                	if (tempF == null) continue;
	                                	if (tempF.length() <= 0) continue;                               
	                                	
	                                	// the coordinates follow the fourth ~
	                                	i = 0;
		                                j = 0;
                                        while(true){
                                            j = tempF.indexOf("~",j);
                                            if(j != -1 && ++i == 4) break;
                                            j++;
                                        }
                                        tempF = tempF.substring(j+1);
                                        StringTokenizer fSt = new StringTokenizer(tempF,"~");
                                        
                                        // The array holds half the coordinate tokens; a bad number
                                        // ends the polygon, leaving null slots at its end.
                                        LatLng[] currentPolygon = new LatLng[fSt.countTokens()/2];
                                        j = 0;
                                        while(fSt.hasMoreTokens()){
                                            try{
                                                longitude = Double.parseDouble(fSt.nextToken());
                                                if (fSt.hasMoreTokens() == true){
                                                    latitude = Double.parseDouble(fSt.nextToken());
                                                }  
                                                else
                                                	break;
                                            }catch(NumberFormatException nfe ){
                                            	break;
                                            }
                                            
                                            LatLng newPoint = new LatLng(latitude, longitude);
                                            currentPolygon[j++] = newPoint;
                                        }
                                        
                                        if (polygons == null) polygons = new ArrayList<>();
                                        polygons.add(currentPolygon);
	                                }
		                        }
	                        }
						}else if (temp.equals("ww_wwlin.shp")){
							stormArray = WeatherUtils.readShapes(rspDoc);
						}else if (temp.equals("ww_wwlin.dbf")){
							parseCoordinateTable(rspDoc);
						}else if (temp.equals("5day_pts.dbf")){
							parseStormData(rspDoc);
						}
					}
				}
				
				if (stormArray != null && stormArray.size() > 0){
					if (coordinateLabels != null && coordinateLabels.size() > 0){
						StringBuffer stationString = new StringBuffer();

						int coordinateIndex = 0;
						int stormIndex = 0;
						
						// Shape record n is paired with label n: label "TWR" and shape
						// "a~b~c~d~-80~25~-81~26~" add "TWR~-80~25~-81~26~", the form dispatchDraw
						// reads; a missing label adds an empty code.
						while(stormIndex < stormArray.size()){
							String coordinateLabel = "";
							if (coordinateIndex < coordinateLabels.size()){
								coordinateLabel = (String)coordinateLabels.get(coordinateIndex);
							}
							
							stationString.append(coordinateLabel.trim());
							//add label
							stationString.append("~");
							
							int count = 0;
							int i = 0;
							String stormRecord = (String)stormArray.get(stormIndex);
							if(stormRecord.endsWith("~")){
							    stormRecord = stormRecord.substring(0, stormRecord.length() - 1); //remove the duplicate ~
							}
			                while(i != -1){
			                    i = stormRecord.indexOf("~", i);
			                    if(i != -1){
			                        if(++count == 4){
			                            stormRecord = stormRecord.substring(i + 1);
			                            stationString.append(stormRecord.trim());
			                            break;
			                        }
			                    }
			                    i++;
			                }
			                stationString.append("~");
			                
			                stormIndex++;
			                coordinateIndex++;
						}
						
						if (stationRecords == null) stationRecords = new ArrayList<String>();
						// All pairs go into one stationRecords entry.
						stationRecords.add(stationString.toString());
					}
				}
			}catch(Exception e){
				Log.d("StormMapView", "Exception: " + e.toString());
			} finally {
		        if (zipInputStream != null) {
		            try {
		                zipInputStream.close();
		            } catch (IOException e) {
		            }
		        }
		    }
			
			dataReady = true;
		}
	}

	final class NationalKmlLoader extends Thread{
		@Override
		public final void run() {
			byte buffer[] = new byte[2048];
			String errMsg = "";
			String headers[] = new String[1];
			headers[0] = "";
			
			String error[] = new String[1];

			fetcher = new HttpGetBRetryThread(nationalKmlUrl, error);
			fetcher.start();
			while (!HttpGetBRetryThread.isFinished()) {
				Thread.yield();
			}
			byte[] responseBody = fetcher.responseBytes;
			
			if (responseBody != null && error[0] != null && !error[0].equals("")) {
				errMsg = error[0];
			}

			boolean success = false;
			ZipInputStream zipInputStream = null;
			byte[] kmzFileBytes = null;
			try{
				zipInputStream = new ZipInputStream(new ByteArrayInputStream(
						responseBody));
				ZipEntry entry;
				// only the first .kml entry is read
				while((entry = zipInputStream.getNextEntry())!=null){
					boolean doSomething = false;
					String name = entry.getName();
					
					if (name.endsWith(".kml")){
						doSomething = true;
					}
									
					if (doSomething == true){
						ByteArrayOutputStream out = new ByteArrayOutputStream(5 * 1024);
						int count = 0;
						while (true){
							try{
								count = zipInputStream.read(buffer, 0, 2048);
							}catch(IOException ioe){
								count = -1;
							}
							if (count == -1) break;
							out.write(buffer, 0, count);
						}
						
						kmzFileBytes = out.toByteArray();
						break;
					}
				}
				success = true;
			}catch(Exception e){
			} finally {
		        if (zipInputStream != null) {
		            try {
		                zipInputStream.close();
		            } catch (IOException e) {
		            }
		        }
		    }
			
			if (success) parseStyleUrls(kmzFileBytes);
			
			dataReady = true;
		}
	}
	
	final class LocalKmlLoader extends Thread{
		@Override
		public final void run() {
			byte buffer[] = new byte[2048];
			String errMsg = "";
			String headers[] = new String[1];
			headers[0] = "";
			
			String error[] = new String[1];

			fetcher = new HttpGetBRetryThread(coneText, error);
			fetcher.start();
			while (!HttpGetBRetryThread.isFinished()) {
				Thread.yield();
			}
			byte[] responseBody = fetcher.responseBytes;
			
			if (responseBody != null && error[0] != null && !error[0].equals("")) {
				errMsg = error[0];
			}
			
			boolean success = false;
			ZipInputStream zipInputStream = null;
			byte[] kmzFileBytes = null;
			try{
				zipInputStream = new ZipInputStream(new ByteArrayInputStream(
						responseBody));
				ZipEntry entry;
				// only the first .kml entry is read
				while((entry = zipInputStream.getNextEntry())!=null){
					boolean doSomething = false;
					String name = entry.getName();
					
					if (name.endsWith(".kml")){
						doSomething = true;
					}
									
					if (doSomething == true){
						ByteArrayOutputStream out = new ByteArrayOutputStream(5 * 1024);
						int count = 0;
						while (true){
							try{
								count = zipInputStream.read(buffer, 0, 2048);
							}catch(IOException ioe){
								count = -1;
							}
							if (count == -1) break;
							out.write(buffer, 0, count);
						}
						
						kmzFileBytes = out.toByteArray();
						break;
					}
				}
				success = true;
			}catch(Exception e){
			} finally {
		        if (zipInputStream != null) {
		            try {
		                zipInputStream.close();
		            } catch (IOException e) {
		            }
		        }
		    }
			
			if (success) parsePolygons(kmzFileBytes);
			
			dataReady = true;
		}
	}

	final class RegionalKmlLoader extends Thread{
		@Override
		public final void run() {
			byte buffer[] = new byte[2048];
			String errMsg = "";
			String headers[] = new String[1];
			headers[0] = "";
			
			String error[] = new String[1];

			fetcher = new HttpGetBRetryThread(bestTrackText, error);
			fetcher.start();
			while (!HttpGetBRetryThread.isFinished()) {
				Thread.yield();
			}
			byte[] responseBody = fetcher.responseBytes;
			
			if (responseBody != null && error[0] != null && !error[0].equals("")) {
				errMsg = error[0];
			}

			boolean success = false;
			ZipInputStream zipInputStream = null;
			byte[] kmzFileBytes = null;
			try{
				zipInputStream = new ZipInputStream(new ByteArrayInputStream(
						responseBody));
				ZipEntry entry;
				// only the first .kml entry is read
				while((entry = zipInputStream.getNextEntry())!=null){
					boolean doSomething = false;
					String name = entry.getName();
					
					if (name.endsWith(".kml")){
						doSomething = true;
					}
									
					if (doSomething == true){
						ByteArrayOutputStream out = new ByteArrayOutputStream(5 * 1024);
						int count = 0;
						while (true){
							try{
								count = zipInputStream.read(buffer, 0, 2048);
							}catch(IOException ioe){
								count = -1;
							}
							if (count == -1) break;
							out.write(buffer, 0, count);
						}
						
						kmzFileBytes = out.toByteArray();
						break;
					}
				}
				success = true;
			}catch(Exception e){
			} finally {
		        if (zipInputStream != null) {
		            try {
		                zipInputStream.close();
		            } catch (IOException e) {
		            }
		        }
		    }
			
			if (success) parsePlacemarks(kmzFileBytes);
			
			dataReady = true;
		}
	}

	final class DialogDismisser extends Thread{
		@Override
		public final void run() {
			if (dialogState == 0 && alertDialog != null){
				alertDialog.dismiss();
				alertDialog = null;
				dialogState = -1;
			}
			if (dialogState == 1 && noticeDialog != null){
				noticeDialog.dismiss();
				noticeDialog = null;
				dialogState = -1;
			}
			if (dialogState == 2 && pointDialog != null){
				pointDialog.dismiss();
				pointDialog = null;
				dialogState = -1;
			}	
			// Dismissing the discussion dialog also turns off show_discussion in Weather_Prefs and
			// clears globals.discussionOpen. That way the dialog stays hidden beyond this screen.
			if (dialogState == 44 && discussionDialog != null){
				discussionDialog.dismiss();
				discussionDialog = null;
				SharedPreferences settings = context.getSharedPreferences("Weather_Prefs", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("show_discussion", false);
				editor.commit();
				
				globals = (Globals)context.getApplicationContext();
				globals.discussionOpen = false;
				
				dialogState = -1;
			}
		}
	}
}
