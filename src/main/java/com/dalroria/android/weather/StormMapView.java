package com.dalroria.android.weather;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {
    com.google.android.gms.maps.c map;

    Context context;

	String[] modelNames = null;
	ArrayList lines = null;
	ArrayList circles = null;
	ArrayList markers = null;
	ArrayList polygons = null;
	ArrayList tracks = null;
	ArrayList coneOutlines = null;
	NationalKmlLoader    warningThread;
	LocalKmlLoader       trackThread;
	RegionalKmlLoader    coneThread;
	ShapeArchiveLoader   bestTrackThread;
	BulletinLoader       modelThread;
	
	volatile Hashtable iconCache = null;
	
	volatile String pointText;
	volatile String trackId;
	volatile String bufferText;

	volatile Dialog alertDialog = null;
	volatile Dialog noticeDialog = null;
	volatile Dialog alertDialog2 = null;
	volatile Dialog discussionDialog = null;
	volatile boolean dataReady;

	private Button closeButton;
	
	WeatherMetric currentForecast;
	StormFeature currentMarker;
	Globals globals;
	volatile int selectedTrack;
	
	DialogDismisser clickThread;
	
	static volatile ArrayList overlayListAa = null;   // storm features
	static volatile ArrayList overlayListAe = null;
	static volatile ArrayList overlayListAf = null;
	static volatile ArrayList stormEntries = null;
	static volatile ArrayList overlayListAB = null;
	static volatile ArrayList pointListAM = null;

	static volatile String urlAh;
	static volatile String urlAi;
	static volatile String urlAj;
	static volatile String urlAk;
	static volatile String urlAl;
	static volatile String urlAo;
	static volatile String urlAp;
	static volatile String emptyText;
	static volatile String urlAs;
	static volatile String urlAt;
	static volatile String urlBt;
	
	static volatile boolean flagK;
	static volatile boolean flagL;
	static volatile boolean flagM;
	static volatile boolean flagN;
	static volatile boolean flagO;
	static volatile boolean flagP;
	static volatile boolean flagQ;
	static volatile boolean flagS;
	static volatile boolean flagU;
	static volatile boolean flagW;
	static volatile boolean flagY;
	static volatile boolean mapReady;

	static volatile int     frameIndexH;
	static volatile int     frameIndexI;
	static volatile int     frameIndexK;
	static volatile int     frameIndexO;
	static volatile int     frameIndexP;

	static volatile double  nearestDistance;
	static volatile double  zoomLevelS;
	
	static volatile long    lastUpdateTime;
	static volatile int[]   tileIndexes;
	static volatile ArrayList cachedPointsL;
	static volatile int pendingCount;
	final String label = "Automated Tropical Cyclone Forecast";
	final int mapType = 81920;
	final int dialogNone = 0;
	final int dialogStorm = 1;
	final int trackNone = 0;
	final int trackSingle= 1;
	
	Handler messageHandler = new Handler() {
	    public void handleMessage(Message message) {
	    	String text;
	    	String text2;
	    	double width;
	    	int orientation;
	    	int screenSize;
	        // The "what" codes come in show/dismiss pairs: 18/19 formation, 20/21 storm, 22/23
	        // point, 42/43 discussion, and 31 toasts any non-empty text. Each show replaces the
	        // field without dismissing an earlier dialog.
	        switch (message.what) {
	        
	        case 31:
	        	text = (String)message.obj;
	        	if (text != null) {
	        		if (!text.equals("")) {
	        			Toast.makeText(context, text, 0).show();
		        	}
	        	}
	        	break;
	        
	        case 19:
	        	if (alertDialog != null) {
					alertDialog.dismiss();
		    		alertDialog = null;
	        	}
	        	break;
	        	
	        case 18:
	        	alertDialog = new Dialog(context, R.style.DialogTheme);
	    		if (alertDialog != null) {
		        	WindowManager windowMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		        	Display targetDisplay = windowMgr.getDefaultDisplay();
		        	orientation = targetDisplay.getRotation();
		        	screenSize = targetDisplay.getWidth();
		        	frameIndexP = 0;
		        	new WindowManager.LayoutParams();
		        	alertDialog.setContentView(R.layout.forming_dialog);
		            alertDialog.setCancelable(true);
		            alertDialog.setOnDismissListener(dismissListener);
		        	StringBuffer sb = new StringBuffer();
		        	StringBuffer sb2;
		        	text = (String)message.obj;
		        	sb2 = new StringBuffer();
		        	int start;
		        	// The chance of formation is the text between the last '.' before the final
		        	// "percent" and that word. For example, "...low. 40 percent" gives "40%".
		        	// Without "percent", the title is just " Chance of formation".
		        	if ((start = text.lastIndexOf("percent")) != -1) {
		        		int end = start;
		        		start--;
		        		while (text.charAt(start) != '.') {
		        			start--;
		        		}
		        		text2 = text.substring(start+1, end).trim();
		        		sb2 = sb2.append(text2).append("%");
		        	} 
		        	sb.append(sb2.toString()).append(" Chance of formation");
		        	TextView errorText = (TextView)alertDialog.findViewById(R.id.title_text);
		        	width = screenSize;
		        	// Rotation 0 uses 63% of the display width for the title and other rotations
		        	// use 40%. For example, 1080 px becomes 680 px in rotation 0.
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
	        	
	        case 20:
	        	noticeDialog = new Dialog(context, R.style.DialogTheme);
	        	// frameIndexP records which dialog is open: 0 formation, 1 storm, 2 point, 44
	        	// discussion.
	        	frameIndexP = dialogStorm;
	        	if (noticeDialog != null) {
		        	noticeDialog.setContentView(R.layout.storm_dialog);
		            noticeDialog.setCancelable(true);
		            noticeDialog.setOnDismissListener(dismissListener);
	        	}
	        	text = (String)message.obj;
	        	if (text != null) {
	        		if (text.length() > 0) {
	    	        	String basins = stripControlChars(text);
		        		// Fields are '~'-separated in this order: name, location, movement, max
		        		// wind, pressure, date. Missing trailing fields are left as in the layout.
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
		        		Display display = window.getWindowManager().getDefaultDisplay();
		        		screenSize = display.getWidth();
		        		int maxSize = display.getHeight();
		        		// Only wide landscape displays of at least 800 px are capped to a 500 px
		        		// dialog. Portrait displays keep the full width.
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
	        	if (alertDialog2 != null) {
	        		alertDialog2.dismiss();
	        		alertDialog2 = null;
	        	}
	        	break;
	        	
	        case 22:
	        	alertDialog2 = new Dialog(context, R.style.DialogTheme);
	        	if (alertDialog2 != null) {
	        		frameIndexP = 2;
	        		alertDialog2.setContentView(R.layout.point_dialog);
		            alertDialog2.setCancelable(true);
		            alertDialog2.setOnDismissListener(dismissListener);
		            text = (String)message.obj;
		            if (text != null) {
			        	if (text.length() > 0) {
			        		String basins = stripControlChars(text);
				    		// Point fields are name, location, wind and gust. At least two fields
				    		// are read without a count check.
				    		StringTokenizer st = new StringTokenizer(basins, "~");
				    		int records = st.countTokens();
				    		String[] newStrings2 = new String[records];
				    		int count = 0;
				    		while (st.hasMoreTokens()) {
				    			newStrings2[count] = st.nextToken();
				    			count++;
				    		}
				    		TextView nameText = (TextView)alertDialog2.findViewById(R.id.title_text);
				    		nameText.setText(newStrings2[0]);
				    		TextView forecastText = (TextView)alertDialog2.findViewById(R.id.point_location);
				    		forecastText.setText(newStrings2[1]);
				    		if (records >= 3) {
				    			forecastText = (TextView)alertDialog2.findViewById(R.id.point_wind);
				    			forecastText.setText(newStrings2[2]);
				    		}
				    		if (records >= 4) {
				    			forecastText = (TextView)alertDialog2.findViewById(R.id.point_gust);
						    	forecastText.setText(newStrings2[3]);
				    		}
				    		closeButton = (Button)alertDialog2.findViewById(R.id.close_button);
				        	closeButton.setOnClickListener(closeListener);
				        	Drawable dialogFade = new ColorDrawable(Color.WHITE);
				        	dialogFade.setAlpha(200);
				        	Window window = alertDialog2.getWindow();
				        	window.setGravity(Gravity.TOP);
				        	window.setBackgroundDrawable(dialogFade);
				        	WindowManager wm = window.getWindowManager();
				        	Display display = wm.getDefaultDisplay();
				        	screenSize = display.getWidth();
				        	int maxSize = display.getHeight();
				        	if (screenSize > maxSize) {
				        		if (screenSize >= 800) {
				        			screenSize = 500;
				        		}
				        	}
				        	window.setLayout(screenSize, WindowManager.LayoutParams.WRAP_CONTENT);
				            alertDialog2.show();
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
					
				case 42:
		        	discussionDialog = new Dialog(context, R.style.DialogTheme);
				    if (discussionDialog != null) {
				    	WindowManager windowMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			        	Display targetDisplay = windowMgr.getDefaultDisplay();
			        	orientation = targetDisplay.getRotation();
			        	screenSize = targetDisplay.getWidth();
					    frameIndexP = dialogStorm + 43;
					    discussionDialog.setContentView(R.layout.storm_info_dialog);
					    discussionDialog.setCancelable(true);
				        text = (String)message.obj;
					    if (text != null) {
				    		if (text.length() > 0) {
				    			Window window = discussionDialog.getWindow();
				    			// Discussion fields are title then body. This text is not passed
				    			// through stripControlChars, so line breaks survive.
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
		public void onClick(View view) {
			// Dismissal is done on a separate DialogDismisser thread and not inside the click
			// callback.
			if (closeButton.isPressed()) {
				clickThread = new DialogDismisser();
				clickThread.start();
			}
		}
	};

	// Map tap: finds the nearest storm feature and shows its details

	com.google.android.gms.maps.c.b mapClickListener = new com.google.android.gms.maps.c.b() {
		@Override
		public final void a(LatLng point) {
			StormMapView view = StormMapView.this;
			flagY = false;
			long now = System.currentTimeMillis();
			// Taps come in pairs: the second one within 1.25 seconds of the first is ignored
			if (flagU) {
				flagU = false;
				// Taps are debounced in pairs. The first tap sets a deadline 1.25 s ahead and is
				// handled. The next tap always clears flagU, and it returns here only if it came
				// before that deadline. So a tap at t=0 is handled, a tap at t=1000 ms is dropped,
				// and a tap at t=3000 ms after that is handled again.
				if (now <= lastUpdateTime) {
					return;
				}
			} else {
				// Deadline for ignoring the paired tap: for example, now = 10 000 ms gives a
				// deadline of 11 250 ms.
				lastUpdateTime = now + 1250L;
				flagU = true;
			}
			double latitude = point.a;
			double longitude = point.b;
			String modelUrl = "";
			String modelTrack = "";
			String areaName = "";
			String outlookText = "";
			pendingCount = 0;
			view.selectedTrack = -1;
			nearestDistance = 99999.0;
			frameIndexI = 0;
			urlAp = PreferenceManager.getDefaultSharedPreferences(view.context.getApplicationContext())
					.getString("stormTracking", "Combined");
			urlAp = urlAp.trim();
			int size;
			if (overlayListAa != null && overlayListAa.size() > 0) {
				size = overlayListAa.size();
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
				if (index < overlayListAa.size()) {
					view.currentMarker = (StormFeature) overlayListAa.get(index);
				}
				frameIndexO = view.currentMarker.outlookIndex;
				urlAs = view.currentMarker.coordinates;
				// Kind 0 is a formation-outlook area located through outlookIndex into
				// overlayListAf. It has no 250 km cap here and is accepted below 1000 km after the
				// loop. If the area has no coordinates, the previous areaLat and areaLon, or 0.0,
				// are used.
				if (view.currentMarker.kind == 0) {
					if (overlayListAf != null && overlayListAf.size() > 0) {
						String coords = "";
						if (frameIndexO < overlayListAf.size()) {
							coords = ((OutlookArea) overlayListAf.get(frameIndexO)).coordinates;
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
								// The area's coordinate string is read as longitude first and then
								// latitude. With only one token, areaLat keeps its earlier value.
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
					double distance = Math.asin(Math.sqrt(sinLat
							+ Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(rad1) * Math.cos(rad2))) * 2.0
							* 6372.8;
					// The nearest outlook area resets selectedTrack to 0, because its details come
					// from overlayListAf through nearestArea and not from an index into
					// overlayListAa.
					if (distance < nearestDistance) {
						nearestDistance = distance;
						zoomLevelS = distance;
						nearestArea = frameIndexO;
						view.selectedTrack = 0;
						pendingCount = 0;
						frameIndexI = 0;
					}
				} else if (view.currentMarker.kind == 1) {
					String coords = view.currentMarker.coordinates;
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
							// A token that starts with '-' is taken as the longitude, so the pair
							// can arrive in either order. StringTokenizer never returns empty
							// tokens, so charAt(0) has a character to read.
							if (parts[0].charAt(0) == '-') {
								lon2 = Double.parseDouble(parts[0]);
								latText = parts[1];
							} else {
								lon2 = Double.parseDouble(parts[1]);
								latText = parts[0];
							}
							lat2 = Double.parseDouble(latText);
						} catch (NumberFormatException e1) {}
						lat2 = Math.toRadians(latitude - lat2);
						lon2 = Math.toRadians(longitude - lon2);
						double rad1 = Math.toRadians(lat2);
						double rad2 = Math.toRadians(latitude);
						double halfLat = lat2 / 2.0;
						double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
						double halfLon = lon2 / 2.0;
						distance = Math.asin(Math.sqrt(sinLat
								+ Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(rad1) * Math.cos(rad2)))
								* 2.0 * 6372.8;
					} else {
						distance = 99999.0;
					}
					// Track features (kind 1) only become candidates under 250 km. After the loop
					// they are accepted only under 200 km.
					boolean tooFar = !(distance < 250.0);
					if (!(distance < nearestDistance) || tooFar) {
						continue;
					}
					nearestDistance = distance;
					view.selectedTrack = index;
					frameIndexI = 1;
				} else if (view.currentMarker.kind == 2) {
					String coords = view.currentMarker.coordinates;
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
						lat2 = Math.toRadians(latitude - lat2);
						lon2 = Math.toRadians(longitude - lon2);
						double rad1 = Math.toRadians(lat2);
						double rad2 = Math.toRadians(latitude);
						double halfLat = lat2 / 2.0;
						double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
						double halfLon = lon2 / 2.0;
						distance = Math.asin(Math.sqrt(sinLat
								+ Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(rad1) * Math.cos(rad2)))
								* 2.0 * 6372.8;
					} else {
						// A point feature (kind 2) with no coordinates counts as distance 0, so it
						// wins against every other feature. A kind 2 feature is accepted below 100
						// km.
						distance = 0.0;
					}
					if (!(distance < nearestDistance)) {
						continue;
					}
					nearestDistance = distance;
					view.selectedTrack = index;
					frameIndexI = 2;
				} else if (view.currentMarker.kind == 3) {
					if (overlayListAf != null && overlayListAf.size() > 0) {
						String coords = "";
						if (frameIndexO < overlayListAf.size()) {
							coords = ((OutlookArea) overlayListAf.get(frameIndexO)).coordinates;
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
					lat2 = Math.toRadians(latitude - lat2);
					lon2 = Math.toRadians(longitude - lon2);
					double rad1 = Math.toRadians(lat2);
					double rad2 = Math.toRadians(latitude);
					double halfLat = lat2 / 2.0;
					double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
					double halfLon = lon2 / 2.0;
					double distance = Math.asin(Math.sqrt(sinLat
							+ Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(rad1) * Math.cos(rad2)))
							* 2.0 * 6372.8;
					// Kind 3 areas become candidates under 250 km and are accepted below 150 km
					// after the loop. Choosing one clears bufferText.
					boolean tooFar = !(distance < 250.0);
					if (distance < nearestDistance && !tooFar) {
						nearestDistance = distance;
						view.selectedTrack = index;
						nearestArea = frameIndexO;
						view.bufferText = "";
						frameIndexI = 3;
					}
				}
			}
			frameIndexH = view.context.getSharedPreferences("Weather_Prefs", 0).getInt("current_coast", 0);
			view.globals = (Globals) view.context.getApplicationContext();
			overlayListAe = view.globals.formationOutlooks;
			int digitIndex;
			int stormIndex;
			// frameIndexI holds the kind of the nearest feature found, and each kind has its own
			// acceptance radius: 0 → 1000 km, 1 → 200 km, 2 → 100 km, 3 → 150 km. A tap that is
			// too far from everything shows no dialog.
			if (frameIndexI == 1 && nearestDistance < 200.0 || frameIndexI == 2 && nearestDistance < 100.0
					|| frameIndexI == 0 && nearestDistance < 1000.0
					|| frameIndexI == 3 && nearestDistance < 150.0) {
				if (view.selectedTrack < overlayListAa.size()) {
					view.currentMarker = (StormFeature) overlayListAa.get(view.selectedTrack);
				}
				if (frameIndexI == 0) {
					frameIndexO = nearestArea;
					int basin;
					if (overlayListAf != null && overlayListAf.size() > 0
							&& frameIndexO < overlayListAf.size()) {
						OutlookArea area = (OutlookArea) overlayListAf.get(frameIndexO);
						areaName = area.name;
						basin = area.basin;
					} else {
						basin = 0;
					}
					if (overlayListAe != null && overlayListAe.size() > 0) {
						for (int k = 0; k < overlayListAe.size(); k++) {
							OutlookText outlook = (OutlookText) overlayListAe.get(k);
							// An outlook text matches only when both the area name and the basin
							// agree. Without a match, an empty text is sent to the dialog.
							if (outlook != null && areaName.equals(outlook.areaName) && basin == outlook.basin) {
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
					digitIndex = 2;
					stormIndex = -1;
				} else if (frameIndexI != 1) {
					int type = frameIndexI;
					digitIndex = 2;
					if (type == 2) {
						int listIndex = view.currentMarker.pointListIndex;
						if (pointListAM != null && pointListAM != null && pointListAM.size() > listIndex) {
							// A point feature's text is pointListAM[pointListIndex][pointIndex].
							// An out-of-range pointIndex sends no dialog.
							String[] points = listIndex < pointListAM.size() ? (String[]) pointListAM.get(listIndex) : fields;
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
					} else if (frameIndexI == 3) {
						frameIndexO = nearestArea;
						int basin;
						if (overlayListAf != null && overlayListAf.size() > 0) {
							areaName = "";
							if (frameIndexO < overlayListAf.size()) {
								OutlookArea area = (OutlookArea) overlayListAf.get(frameIndexO);
								stormIndex = area.stormIndex;
								areaName = area.name;
								basin = area.basin;
							} else {
								basin = 0;
								stormIndex = -1;
							}
						} else {
							basin = 0;
							stormIndex = -1;
						}
						if (overlayListAe != null && overlayListAe.size() > 0) {
							for (int k = 0; k < overlayListAe.size(); k++) {
								OutlookText outlook = (OutlookText) overlayListAe.get(k);
								if (outlook != null && areaName.equals(outlook.areaName) && basin == outlook.basin) {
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
						// Kind 3 requests a model track (flagW) only when the area is linked to a
						// storm, that is, when stormIndex is not -1.
						frameIndexK = 1;
						if (stormIndex == -1) {
							flagY = false;
						} else {
							flagY = true;
						}
						flagW = true;
					} else {
						stormIndex = -1;
					}
				} else {
					SharedPreferences preferences = view.context.getSharedPreferences("Weather_Prefs", 0);
					// When storm toasts are enabled, the track-model toast is re-armed so it can
					// show again.
					if (preferences.getBoolean("show_storm_toast", false)) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("shown_track_model_toast", false);
						editor.commit();
					}
					view.trackId = view.currentMarker.warningsUrl;
					flagL = false;
					flagM = false;
					flagN = false;
					flagO = false;
					flagP = false;
					flagQ = false;
					String forecastTrack = view.currentMarker.forecastTrackUrl;
					if (forecastTrack != null && forecastTrack.length() > 0) {
						flagM = true;
					}
					String forecastCone = view.currentMarker.forecastConeUrl;
					if (forecastCone != null && forecastCone.length() > 0) {
						flagN = true;
					}
					String bestTrack = view.currentMarker.bestTrackUrl;
					if (bestTrack != null && bestTrack.length() > 0) {
						flagO = true;
					}
					String shapeArchive = view.currentMarker.shapeArchiveUrl;
					if (shapeArchive != null && shapeArchive.length() > 0) {
						flagP = true;
					}
					String warnings = view.currentMarker.warningsUrl;
					if (warnings != null && warnings.length() > 0) {
						flagQ = true;
					}
					if (view.currentMarker.bulletinUrl != null) {
						urlAl = view.currentMarker.bulletinUrl;
					}
					boolean trackModelMode = false;
					// stormTracking picks which layers load. "Track and Cone" prefers the forecast
					// track plus cone and otherwise the shape archive. "Best Track" loads only the
					// best track when one exists. "Combined" prefers track plus cone and otherwise
					// the shape archive. "Track Model" loads no layers except warnings if flagQ,
					// which this branch clears, and it asks for the model track.
					if (urlAp.equals("Track and Cone")) {
						if (flagM && flagN) {
							flagL = true;
							flagP = false;
							flagO = false;
						} else if (flagP) {
							flagL = false;
							flagO = false;
						}
					} else if (urlAp.equals("Best Track")) {
						if (flagO) {
							flagL = false;
							flagP = false;
						}
					} else if (!urlAp.equals("Combined")) {
						if (urlAp.equals("Track Model")) {
							flagL = false;
							flagP = false;
							flagO = false;
							flagQ = false;
							flagW = true;
							urlAo = "";
							if (view.selectedTrack < overlayListAa.size()) {
								view.currentMarker = (StormFeature) overlayListAa.get(view.selectedTrack);
								urlAo = view.currentMarker.basinCode;
							}
							if (urlAo != null && urlAo.length() > 0
									&& !urlAo.startsWith("EP") && !urlAo.startsWith("AL")) {
								urlAo.startsWith("WP");
							}
							trackModelMode = true;
						}
					} else {
						if (!flagM || !flagN) {
							if (flagP) {
								flagL = false;
							}
						} else {
							flagL = true;
							flagP = false;
						}
					}
					// Loading any track layer restarts the tile index at 0.
					if ((flagL || flagP || flagO) && tileIndexes.length > 0) {
						tileIndexes[0] = 0;
					}
					// Each loader runs in turn; wait for it to report completion
					if (flagO) {
						urlAi = "";
						if (view.selectedTrack < overlayListAa.size()) {
							view.currentMarker = (StormFeature) overlayListAa.get(view.selectedTrack);
							urlAi = view.currentMarker.bestTrackUrl;
						}
						view.dataReady = false;
						view.coneThread = view.new RegionalKmlLoader();
						view.coneThread.start();
						// This spins with Thread.yield until the loader sets dataReady. If the
						// loader never sets it, the tap handler never returns.
						while (!view.dataReady) {
							Thread.yield();
						}
					}
					if (flagL) {
						urlAj = "";
						if (view.selectedTrack < overlayListAa.size()) {
							view.currentMarker = (StormFeature) overlayListAa.get(view.selectedTrack);
							urlAj = view.currentMarker.forecastConeUrl;
						}
						view.dataReady = false;
						view.trackThread = view.new LocalKmlLoader();
						view.trackThread.start();
						while (!view.dataReady) {
							Thread.yield();
						}
					}
					if (flagP) {
						urlAh = "";
						if (view.selectedTrack < overlayListAa.size()) {
							view.currentMarker = (StormFeature) overlayListAa.get(view.selectedTrack);
							urlAh = view.currentMarker.shapeArchiveUrl;
						}
						view.dataReady = false;
						view.bestTrackThread = view.new ShapeArchiveLoader();
						view.bestTrackThread.start();
						while (!view.dataReady) {
							Thread.yield();
						}
					}
					if (flagL) {
						urlAi = "";
						if (view.selectedTrack < overlayListAa.size()) {
							view.currentMarker = (StormFeature) overlayListAa.get(view.selectedTrack);
							urlAi = view.currentMarker.forecastTrackUrl;
						}
						view.dataReady = false;
						view.coneThread = view.new RegionalKmlLoader();
						view.coneThread.start();
						while (!view.dataReady) {
							Thread.yield();
						}
					}
					if (flagQ) {
						urlAk = "";
						if (view.selectedTrack < overlayListAa.size()) {
							view.currentMarker = (StormFeature) overlayListAa.get(view.selectedTrack);
							urlAk = view.currentMarker.warningsUrl;
						}
						view.dataReady = false;
						view.warningThread = view.new NationalKmlLoader();
						view.warningThread.start();
						while (!view.dataReady) {
							Thread.yield();
						}
					}
					flagS = false;
					view.modelThread = view.new BulletinLoader();
					view.modelThread.start();
					// BulletinLoader reports through flagS, not dataReady, and always runs, even
					// when no track layer was chosen.
					while (!flagS) {
						Thread.yield();
					}
					// A non-empty urlBt opens the storm discussion dialog (42). Otherwise the
					// first cached point text opens the storm dialog (20).
					if (urlBt != null && urlBt.length() > 0) {
						Message message = view.messageHandler.obtainMessage();
						if (message != null) {
							message.what = 42;
							message.obj = urlBt;
							view.messageHandler.sendMessage(message);
						}
					} else {
						view.pointText = "";
						if (cachedPointsL.size() > 0) {
							view.pointText = (String) cachedPointsL.get(0);
						}
						Message message = view.messageHandler.obtainMessage();
						if (message != null) {
							message.what = 20;
							message.obj = view.pointText;
							view.messageHandler.sendMessage(message);
						}
					}
					// Track Model mode always asks for the model track, whatever the earlier
					// branches set.
					if (trackModelMode) {
						frameIndexK = 0;
						flagY = true;
						flagW = true;
					}
					digitIndex = 2;
					stormIndex = -1;
				}
			} else {
				digitIndex = 2;
				stormIndex = -1;
			}
			// flagY requests a model track. The stormModel preference picks the model list, so an
			// unrecognised value leaves overlayListAB as it was.
			if (flagY) {
				String stormModel = PreferenceManager.getDefaultSharedPreferences(view.context)
						.getString("stormModel", "Automated Tropical Cyclone Forecast");
				view.globals = (Globals) view.context.getApplicationContext();
				if (stormModel.startsWith("Automated")) {
					overlayListAB = stormModel.contains("Ensemble") ? view.globals.automatedEnsembleModels
							: view.globals.automatedModels;
				} else if (stormModel.startsWith("University")) {
					overlayListAB = stormModel.contains("Late") ? view.globals.universityLateModels
							: stormModel.contains("Ensemble") ? view.globals.universityEnsembleModels
									: view.globals.universityModels;
				} else if (stormModel.startsWith("South")) {
					overlayListAB = stormModel.contains("Ensemble") ? view.globals.southFloridaEnsembleModels
							: view.globals.southFloridaModels;
				}
				String coordinates = "";
				String runDescription = "";
				boolean showModel = false;
				if (frameIndexI == 3) {
					new ArrayList<>();
					view.globals = (Globals) view.context.getApplicationContext();
					ArrayList entries = view.globals.listN;
					String stormId;
					boolean foundStorm = false;
					if (entries != null && entries.size() > 0) {
						stormId = "";
						int position = 0;
						for (int k = 0; k < entries.size(); k++) {
							stormId = ((ForecastEntry) entries.get(k)).time;
							// stormIndex is a position in globals.listN, and the storm id at that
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
					if (foundStorm && overlayListAB != null && overlayListAB.size() > 0) {
						for (int k = 0; k < overlayListAB.size(); k++) {
							TrackModel model = (TrackModel) overlayListAB.get(k);
							if (model.stormId.equalsIgnoreCase(stormId)) {
								coordinates = model.coordinates;
								modelUrl = model.url;
								modelTrack = model.trackData;
								runDescription = model.runDescription;
								showModel = modelTrack != null && modelTrack.length() > 0;
								break;
							}
						}
					}
				} else if (frameIndexI == 1 && overlayListAa != null && overlayListAa.size() > 0) {
					view.currentMarker = (StormFeature) overlayListAa.get(view.selectedTrack);
					if (overlayListAB != null && overlayListAB.size() > 0) {
						for (int k = 0; k < overlayListAB.size(); k++) {
							TrackModel model = (TrackModel) overlayListAB.get(k);
							if (model.stormId.equalsIgnoreCase(view.currentMarker.modelName)) {
								coordinates = model.coordinates;
								modelUrl = model.url;
								modelTrack = model.trackData;
								runDescription = model.runDescription;
								showModel = modelTrack != null && modelTrack.length() > 0;
								break;
							}
						}
					}
				}
				if (showModel) {
					if (overlayListAa == null) {
						overlayListAa = new ArrayList<>();
					}
					// Replace any previously shown model track
					if (overlayListAa != null && overlayListAa.size() > 0) {
						int index = 0;
						while (index < overlayListAa.size()) {
							view.currentMarker = (StormFeature) overlayListAa.get(index);
							if (view.currentMarker.kind == 5) {
								overlayListAa.remove(index);
								continue;
							}
							index++;
						}
					}
					view.currentMarker = new StormFeature();
					view.currentMarker.kind = 5;
					view.currentMarker.modelUrl = modelUrl;
					view.currentMarker.trackData = modelTrack;
					view.currentMarker.coordinates = coordinates;
					view.currentMarker.segmentIndex = 0;
					view.currentMarker.pointIndex = 0;
					overlayListAa.add(view.currentMarker);
					String stormCode = "";
					String selectedModel = PreferenceManager.getDefaultSharedPreferences(view.context)
							.getString("stormModel", "Automated Tropical Cyclone Forecast");
					if (selectedModel.startsWith("University")) {
						view.globals = (Globals) view.context.getApplicationContext();
						if (!view.globals.universityNoticeShown) {
							view.globals.universityNoticeShown = true;
							Toast.makeText(view.context,
									"University of Wisconsin-Milwaukee Models:\nNot to be used in place of official sources!\nweb.uwm.edu/hurricane-models/models/",
									1).show();
						}
					}
					if (selectedModel.startsWith("South")) {
						view.globals = (Globals) view.context.getApplicationContext();
						if (!view.globals.southFloridaNoticeShown) {
							view.globals.southFloridaNoticeShown = true;
							Toast.makeText(view.context,
									"South Florida Water Management District Models:\nNHC Advisories supersede this product.",
									1).show();
						}
					}
					if (flagW) {
						StringBuffer buffer = new StringBuffer();
						// The storm code is four characters after the last '/'. For "aid_public"
						// URLs, one character after the slash is skipped first. For example,
						// "/bal912023.dat" gives "al91", where character 2 is '9' and so the code
						// is labelled "Invest".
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
						// contains urlAt.
						if (digitIndex == 0 && modelUrl.indexOf(urlAt) != -1) {
							buffer.append("latest ");
						}
						buffer.append(runDescription);
						Toast.makeText(view.context, buffer.toString(), 1).show();
					}
					SharedPreferences preferences = view.context.getSharedPreferences("Weather_Prefs", 0);
					// This hint shows only while storm tags exist and no track model has been
					// selected.
					if (preferences.getBoolean("bHaveTags", false)
							&& !preferences.getBoolean("bHaveSelectedTrackModel", false)) {
						Toast.makeText(view.context, "Display Track Models in Settings", 0).show();
					}
				}
			}
		}
	};

	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			// Any dismissed dialog clears flagK.
			flagK = false;
			return;
		}
	};

	// Public constructor for class
	
	public StormMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		StormMapView.emptyText = "";
		
		StormMapView.mapReady = false;
		// Without this, a ViewGroup skips onDraw.
		setWillNotDraw(false);
	}
	
	// Remove non readable characters from running text
	
	static String stripControlChars(String text) {
		int count = 0;
		char ch;
		StringBuffer sb = new StringBuffer(text);
		while (count < sb.length()) {
			ch = sb.charAt(count);
			// Only printable ASCII 0x20–0x7E is kept, so line breaks and non-ASCII letters are
			// removed. The index advances only when a character is kept, because a deletion shifts
			// the next character into the same slot.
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
		int i;
		boolean filtered;
		ForecastEntry forecastEntry;
		ForecastDay forecastDay;
		StormFeature sm;
		String kml;
		String time;
		globals = (Globals)context.getApplicationContext();
		stormEntries = globals.listN;
		filtered = false;
		if (stormEntries != null && stormEntries.size() > 0) {
			ArrayList days = new ArrayList();
			for (int i2 = 0;i2 < stormEntries.size();i2++) {
				filtered = false;
				forecastEntry = (ForecastEntry)stormEntries.get(i2);
				time = forecastEntry.time;
				kml = forecastEntry.windText;
				forecastDay = new ForecastDay();
				forecastDay.date = forecastEntry.description;
				// The wind text is turned into sentence case with the time appended. For example,
				// "TROPICAL STORM" with time "AL05" gives "Tropical storm (AL05)".
				forecastDay.summary = new StringBuffer().append(kml.substring(0, 1)).append(kml.toLowerCase().substring(1)).append(" (").append(time).append(")").toString();
				forecastDay.iconKey = time;
				
				if (overlayListAa != null && overlayListAa.size() > 0) {
					for (i = 0;i < overlayListAa.size();i++) {
						sm = (StormFeature)overlayListAa.get(i);
						kml = sm.basinCode;
						if (sm.kind == trackSingle) {
							if (kml.equals(time)) { 
								filtered = true;
								break;
							}
						} else if (sm.kind == 3) {
							if (sm.modelName.equals(time)) {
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
			if (days.size() > 0) {
				SharedPreferences preferences = context.getSharedPreferences("Weather_Prefs", 0);
	            SharedPreferences.Editor editor = preferences.edit();
	            editor.putBoolean("bHaveTags", true);
	            editor.commit();
	            globals = (Globals)context.getApplicationContext();
	            globals.listM = days;
			}
		}
	}

}
