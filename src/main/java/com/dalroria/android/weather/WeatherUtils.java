/*
 * Static helpers shared by the weather screens. They build a bottom menu into a shared layout and
 * route its taps to activities, keep saved places in the SQLite "locations" table, fetch location
 * lookups through a retry thread, and turn forecast tables and binary shapefile data into lists.
 * Menu state passes between calls through the "Weather_Prefs" keys menuMode, activityId and
 * current_coast, and through the static appState. buildMenu (or showMenu, which calls it) must run
 * before any tap, because it assigns appState and attaches the listener. Request URLs and account
 * names are stored as base-85 text and only turned into plain strings by decodeText.
 */
package com.dalroria.android.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;

/**
 * Has only static members, so its menu, database and download state is shared by every caller in
 * the process.
 */
final class WeatherUtils {
	
	// Maps a character (minus 32) to its base-85 digit value
	private final static byte[] DECODE_TABLE = new byte[] { 0, 68, 0, 84, 83, 82, 72, 0, 75, 76, 70, 65, 0, 63, 62, 69,
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 64, 0, 73, 66, 74, 71,
		81, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
		51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 77, 0, 78, 67, 0,
		0, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
		25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 79, 0, 80, 0, 0 };
		
	/**
	 * Mode 0 menu: the icon and label at the same index form one entry, and that index becomes the
	 * entry's view id, which the click listener maps to a screen.
	 */
	static String menuIconNames[] = { "ic_menu_mylocation", "calendar_menu", "calendar_menu", "clock_menu", "graph_menu", "radar_menu", "hurr_icon", "satellite", "ic_menu_preferences" };
	static String menuLabels[] = { "Locations", "36 Hour", "Seven Day", "Hourly", "Graph", "RADAR", "Tracking", "Central U.S.", "Settings" };
	/**
	 * Mode 1 menu, six entries. The click listener adds menuIconNames.length (9) to these ids, so
	 * they land on ids 9 to 14.
	 */
	static String compassMenuIcons[] = { "ic_menu_compass", "ic_menu_compass", "ic_menu_compass", "document_menu", "satellite", "ic_menu_preferences" };
	static String coastMenuLabels[] = { "Central Pacific", "Eastern Pacific", "Atlantic", "Discussion", "Images", "Settings" };
	
	/**
	 * Mode 2 menu, which holds the single settings entry.
	 */
	static String settingsMenuIcons[] = { "ic_menu_preferences" };
	static String settingsMenuLabels[] = { "Settings" };
	
	/**
	 * Reassigned from the application context by buildMenu, showMenu, hideMenu and two click
	 * branches; the click listener reads appState.context, so one of those must have run first.
	 */
	static Globals appState;
	/**
	 * Holds the thread of the latest fetchLocation or fetchLocationByCoords call, whose
	 * responseBytes is read once the thread reports it has finished.
	 */
	static HttpGetBRetryThread downloadThread;

	/**
	 * The loaders read columns by position: 0 to 15 are text and count, at 16, is read as an int,
	 * so this column order must not change.
	 */
	private static String createLocationsSql = "CREATE TABLE locations ( city TEXT, state TEXT, zipcode TEXT, county TEXT, county_zone TEXT, lat TEXT, lon TEXT, station TEXT, radar_name TEXT, radar_lat_top TEXT, radar_lon_top TEXT, radar_lat_bottom TEXT, radar_lon_bottom TEXT, gridx TEXT, gridy TEXT, grid_id TEXT, count INTEGER DEFAULT 0)";
	
	static volatile FileOutputStream logStream = null;

	private static Semaphore dbLock = new Semaphore(1);
	private static Semaphore fetchLock = new Semaphore(1);
	private static Semaphore zoneLock = new Semaphore(1);
	private static Semaphore drawLock = new Semaphore(1);	
	
	/**
	 * Routes a tap on a menu icon to a screen. It remaps the view id by menu mode, may beep,
	 * writes the needed menu state to preferences, then starts the chosen activity.
	 */
	static View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View v) {
			Intent intent = null;
			boolean beepOnClick = true;
			int id = v.getId();
			SharedPreferences sharedPrefs = null;
			Context context = appState.context;

			// The beep setting lives in the default preferences, while the menu state lives in the
			// separate "Weather_Prefs" file loaded next.
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			beepOnClick = sharedPrefs.getBoolean("menu_beep", true);

			sharedPrefs = context.getSharedPreferences("Weather_Prefs", 0);
			
			// View ids restart at 0 in every mode, so the mode decides which branch a given id
			// reaches.
			int menuMode = sharedPrefs.getInt("menuMode", 0);
			if(menuMode == 2) {
				id = 8;
			}
			else if(menuMode == 1) {
				// Example: "Discussion" is index 3 of coastMenuLabels, so 3 + 9 = 12 selects the
				// discussion branch.
				id += menuIconNames.length;
			}
			
			// Locations entry: it sets open_sliding_menu and then opens the 36-hour screen, which
			// can react to the flag.
			if(id == 0) {
				if(beepOnClick) {
					// A new ToneGenerator on the notification stream at volume 75 plays a short
					// beep; every branch repeats this when menu_beep is on.
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putBoolean("open_sliding_menu", true);
				prefsEditor.commit();
				int activityId = sharedPrefs.getInt("activityId", 0);
				intent = new Intent(context, ThirtySixHourActivity.class);				
			}
			else if(id == 1) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);				
				}				
				intent = new Intent(context, ThirtySixHourActivity.class);
			}
			else if(id == 2) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}									
				intent = new Intent(context, SevenDayActivity.class);
			}
			else if(id == 3) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}									
				intent = new Intent(context, HourlyActivity.class);
			}
			else if(id == 5) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}									
				intent = new Intent(context, MapsAppCompat.class);
			}
			else if(id == 6) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}
				// Tracking switches the menu to mode 1 and starts on the Atlantic (current_coast
				// 0), so the next buildMenu shows the coast entries with that one highlighted.
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putInt("menuMode", 1);
				prefsEditor.putInt("current_coast", 0);
				prefsEditor.putInt("activityId", 2);
				prefsEditor.commit();
				// appState is fetched again here so that the discussion and tracking flags are set
				// on the application object before the storm screen opens.
				WeatherUtils.appState = (Globals)context.getApplicationContext();
				WeatherUtils.appState.showDiscussion = false;
				WeatherUtils.appState.trackingSelected = true;
				intent = new Intent(context, StormAppCompat.class);
			}
			else if(id == 7) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}
				intent = new Intent(context, SatCentralActivity.class);
			}
			else if(id == 4) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}			
				intent = new Intent(context, GraphActivity.class);
			}
			else if(id == 8 || id == 14) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}
				intent = new Intent(context, WeatherPreferences.class);
			}
			else if(id == 9) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}
				// Coast ids 9, 10 and 11 store current_coast 2, 1 and 0. These match the highlight
				// rule in buildMenu, so the tapped coast is drawn selected.
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putInt("current_coast", 2);
				prefsEditor.putInt("activityId", 0);
				prefsEditor.commit();
				intent = new Intent(context, StormAppCompat.class);										
			}
			else if(id == 10) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}				
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putInt("current_coast", 1);
				prefsEditor.putInt("activityId", 1);
				prefsEditor.commit();
				intent = new Intent(context, StormAppCompat.class);										
			}
			else if(id == 11) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putInt("current_coast", 0);
				prefsEditor.putInt("activityId", 2);
				prefsEditor.commit();
				intent = new Intent(context, StormAppCompat.class);										
			}
			else if(id == 12) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}
				// A discussion opens only for coast 0 or 1; with coast 2 the tap does nothing past
				// the beep.
				int currentCoast = sharedPrefs.getInt("current_coast", 0);
				if(currentCoast == 0 || currentCoast == 1) {
					SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
					prefsEditor.putInt("discussion_coast", currentCoast);
					prefsEditor.putBoolean("show_discussion", true);
					prefsEditor.commit();
					appState = (Globals)context.getApplicationContext();
					appState.showDiscussion = true;
					Intent newIntent = new Intent(context, StormAppCompat.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(newIntent);
				}
				// This branch starts its own intent, so it returns before the shared launch code
				// below.
				return;
			}
			else if(id == 13) {
				if(beepOnClick) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75).startTone(ToneGenerator.TONE_PROP_BEEP);										
				}				
				intent = new Intent(context, SatelliteImageActivity.class);								
			}
			else {
				// Ids with no branch, such as a mode 1 id above 14, are ignored.
				return;
			}
			
			// CLEAR_TOP brings an existing copy of the screen to the front rather than stacking a
			// new one; NEW_TASK lets startActivity run from a context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	};
	
	/**
	 * Rebuilds an update stamp from whitespace-separated tokens. Any non-empty input must have at
	 * least nine tokens, since indexes 3 to 8 are read; empty input gives "". Tokens t0..t8 become
	 * "Updated t3 t4, t5   t6 T7 t8", with t7 in upper case.
	 */
	protected static String formatUpdated(final String updated) {
		String formattedUpdated = "";

		ArrayList<String> updatedParts = new ArrayList<String>();
		StringBuffer formattedUpdatedBuffer = new StringBuffer();
		StringTokenizer tokens = new StringTokenizer(updated);
		while(tokens.hasMoreTokens()) {
			updatedParts.add(tokens.nextToken());
		}

		if(updatedParts.size() > 0) {
			formattedUpdatedBuffer.append("Updated ").append(updatedParts.get(3)).append(" ");
			formattedUpdatedBuffer.append(updatedParts.get(4)).append(", ");
			String dayPart = updatedParts.get(5);
			// If the sixth token holds a comma anywhere, its last character is dropped, on the
			// assumption that the comma is at the end.
			if(dayPart.indexOf(',') != -1) {
				dayPart = dayPart.substring(0, dayPart.length()-1);
			}			
			formattedUpdatedBuffer.append(dayPart.trim()).append("   ");
			formattedUpdatedBuffer.append(updatedParts.get(6)).append(" ");
			formattedUpdatedBuffer.append(updatedParts.get(7).toUpperCase()).append(" ");
			formattedUpdatedBuffer.append(updatedParts.get(8));
		}
		formattedUpdated = formattedUpdatedBuffer.toString();

		return formattedUpdated;
	}

	/**
	 * Returns the saved place whose zipcode column equals zipcode, as 17 strings in column order
	 * with nulls turned into "" and the count as decimal text. If nothing matches, or the query
	 * fails, the list is empty. On a match it also stores a derived "zone" preference.
	 */
	protected static ArrayList loadLocation(final Context context, final String zipcode) {

		ArrayList location = new ArrayList();
	    SQLiteDatabase weatherDb = null;
	    Cursor cursor = null;
	    String stationId = "";
	    String foundZipcode = "";

	    try {
	            weatherDb = context.openOrCreateDatabase("weather_twoDb", Context.MODE_PRIVATE, null);
	            if(weatherDb != null)
	            {
		            // Every row is read and compared in Java rather than filtered by a WHERE
		            // clause; the first match ends the scan.
		            cursor = weatherDb.rawQuery("SELECT * FROM locations", null);		    	     
		    	    if (cursor != null )
		    	    {
		    	         if  (cursor.moveToFirst())
		    	         {
		    	        	 do {
		    	        		 String currentZipcode = cursor.getString(2);
		    	        			// An empty zipcode argument or an empty stored value never
		    	        			// matches.
		    	        			if(currentZipcode != null && currentZipcode.length() > 0 && zipcode != null && zipcode.length() > 0 && currentZipcode.equals(zipcode) == true) {
		    	        				// A fresh list is built for the match, so only the matched
		    	        				// row's values are returned.
		    	        				location = new ArrayList();
		    	        				String temp = cursor.getString(0);
		    	        				if(temp == null) temp = "";
		    	        				location.add(temp);
		    	        				temp = cursor.getString(1);
		    	        				if(temp == null) temp = "";	        		    	        	
		    	        				location.add(temp);
		    	        				foundZipcode = cursor.getString(2);
		    	        				if(foundZipcode == null) foundZipcode = "";
		    	        				location.add(foundZipcode);
		    	        				temp = cursor.getString(3);
		    	        				if(temp == null) temp = "";	        
		    	        				location.add(temp);
		    	        				temp = cursor.getString(4);
		    	        				if(temp == null) temp = "";	        
		    	        				location.add(temp);
		    	        				temp = cursor.getString(5);
		    	        				if(temp == null) temp = "";
		    	        				location.add(temp);
		    	        				temp = cursor.getString(6);
		    	        				if(temp == null) temp = "";
		    	        				location.add(temp);		    	        		
		    	        				stationId = cursor.getString(7);
		    	        				if(stationId == null) stationId = "";
		    	        				location.add(stationId);
		    	        				temp = cursor.getString(8);
		    	        				if(temp == null) temp = "";
		    	        				location.add(temp);
		    	        				temp = cursor.getString(9);
		    	        				if(temp == null) temp = "";
		    	        				location.add(temp);
		    	        				temp = cursor.getString(10);
		    	        				if(temp == null) temp = "";
		    	        				location.add(temp);
		    	        				temp = cursor.getString(11);
		    	        				if(temp == null) temp = "";
		    	        				location.add(temp);
		    	        				temp = cursor.getString(12);
		    	        				if(temp == null) temp = "";
		    	        				location.add(temp);
		    	        				temp = cursor.getString(13);
		    	        				if(temp == null) temp = "";
		    	        				location.add(temp);
		    	        				temp = cursor.getString(14);
		    	        				if(temp == null) temp = "";
		    	        				location.add(temp);    	
		    	        				temp = cursor.getString(15);
		    	        				if(temp == null) temp = "";		    	        	
		    	        				location.add(temp);
		    	        				// count is an integer column, so it is read with getInt
		    	        				// and turned into text, keeping the list all strings.
		    	        				int newCount = cursor.getInt(16);
		    	        				temp = String.valueOf(newCount);
		    	        				location.add(temp);
		    	        				// The break keeps the first matching row, even if the same
		    	        				// zipcode is saved more than once.
		    	        				break;
		    	        			}
		    	        		 }while (cursor.moveToNext()); 
		    	         		}
		    	    	    }
		            }
	    }
	            catch(SQLiteException se)
	            {
	                    // SQLite errors are only logged; the caller receives whatever was
	                    // gathered, usually an empty list.
	                    Log.d("Utils", "Exception: " + se);
	            }
	            finally {
	                // The cursor and database are closed in finally, so they are released on both
	                // the success path and the error path.
	                if(cursor != null)
	                    cursor.close();
	                if(weatherDb != null)
	                    weatherDb.close();            
	            }

	            StringBuffer fileNameBuffer = new StringBuffer();

	    		// The zone is derived only when a row matched. The station id must then be at
	    		// least five characters long, since characters 1 to 4 are taken.
	    		if(foundZipcode != null && foundZipcode.length() > 0) {
	    			// Example: station "XABCD" and zipcode "12345" give "ABCD12345", and lowering
	    			// the first character stores "aBCD12345".
	    			fileNameBuffer.append(stationId.substring(1, 5));
	    			fileNameBuffer.append(foundZipcode);
	    			char firstChar = fileNameBuffer.charAt(0);
	    			firstChar = Character.toLowerCase(firstChar);
	    			fileNameBuffer.setCharAt(0, firstChar);
	    			SharedPreferences sharedPrefs = context.getSharedPreferences("Weather_Prefs", 0);
	    			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
	    			prefsEditor.putString("zone", fileNameBuffer.toString());
	    			prefsEditor.commit();
	    		}	    		

	            return location;    

	}

	/**
	 * Groups a flat table keyed "R<row>.<field>" into ForecastRow objects, one for each row from
	 * R0 up to the row count. Type 2 takes up to 13 rows, type 1 takes listCount rows, type 0
	 * takes 3, and any other type gives an empty list.
	 */
	protected static ArrayList parseForecast(final Hashtable forecastTable, final int forecastType, final int listCount) {		
		ArrayList processedForecasts = new ArrayList();
	    int count = 0;
	    if(forecastType == 2) {
	        count = listCount > 13 ? 13 : listCount;
	    }
	    else if(forecastType == 1) {
	        count = listCount;
	    }
	    else if(forecastType == 0) {
	        count = 3;
	    }

	    // The keys are copied into an array once, so every row scans the same snapshot; the cost
	    // is row count times key count.
	    ArrayList keys = new ArrayList();
	    Enumeration enumer = forecastTable.keys();
	    while(enumer.hasMoreElements()) {
	        keys.add((String)enumer.nextElement());
	    }

	    String[] keyArray = new String[keys.size()];
	    for(int i = 0; i < keyArray.length; i++) {
	        keyArray[i] = (String)keys.get(i);
	    }

	    int keyArrayLength = keyArray.length;
	    String currentKey = null;
	    
	    // Each pass makes one row, and only keys whose prefix equals "R" plus the row number fill
	    // it.
	    for(int i = 0; i < count; i++) {
	        StringBuffer searchKey = new StringBuffer();
	        searchKey.append("R");
	        searchKey.append(i);
	        ForecastRow currentRow = new ForecastRow();
	        for(int j = 0; j < keyArrayLength; j++) {
	            currentKey = keyArray[j];
	            String keyTag = "";
	            int dotPos = currentKey.indexOf('.');
	            if(dotPos != -1) {
	                keyTag = currentKey.substring(0, dotPos);
	            }
	            // The whole prefix before the first dot must match, so "R10.temp" fills row 10 and
	            // never row 1.
	            if(keyTag.equals(searchKey.toString()) == true) {
	                String mainKey = currentKey.substring(dotPos+1);
	                if(mainKey.equals("dayTime") || mainKey.equals("day_title")) {
	                    currentRow.dayTitle = (String)forecastTable.get(currentKey);
	                }
	                else if(mainKey.equals("iconName")) {                
	                    String str = (String)forecastTable.get(currentKey);
	                    // A missing or blank icon name becomes "empty", so the icon field always
	                    // holds a name to look up.
	                    if(str == null || str.equals("")) {
	                        str = "empty";
	                    }                    
	                    currentRow.iconKey = str;
	                }
	                else if(mainKey.equals("temp")) {
	                    currentRow.temperature = (String)forecastTable.get(currentKey);
	                }
	                else if(mainKey.equals("feelsLike")) {
	                    currentRow.feelsLike = (String)forecastTable.get(currentKey);
	                }
	                else if(mainKey.equals("forecast")) {
	                    currentRow.forecast = (String)forecastTable.get(currentKey);
	                    // The full table key is kept next to the text, so the row can be traced
	                    // back to its entry.
	                    currentRow.forecastKey = currentKey;
	                }
	                else if(mainKey.equals("precipData")) {
	                    String precipData = (String)forecastTable.get(currentKey);
	                    StringBuffer precipBuff = new StringBuffer();
	                    precipBuff.append(precipData);
	                    currentRow.precip = precipBuff.toString();
	                }
	                else if(mainKey.equals("windData")) {
	                    currentRow.wind = (String)forecastTable.get(currentKey);
	                }
	            }
	        }
	        // A row is added even when no key matched, leaving its fields at the ForecastRow
	        // defaults, so the list length is the row count.
	        processedForecasts.add(currentRow);
	    }

	    return processedForecasts;
	}

	/**
	 * Reads shapefile bytes into strings of "~"-terminated coordinates. Buffers under 33 bytes, or
	 * with no data past the 100-byte header, return null. Parsing stops quietly at the first
	 * record that would run past the buffer.
	 */
	static ArrayList readShapes(final byte[] buffer) {
		ArrayList shapes = new ArrayList();
		// The shape type is read from byte 32, so at least 33 bytes are required.
		if(buffer == null || buffer.length < 33) {
			return null;
		}
		int b1 = buffer[24] & 0xff;
		int b2 = buffer[25] & 0xff;
		int b3 = buffer[26] & 0xff;
		int b4 = buffer[27] & 0xff;

		// Bytes 24 to 27 hold the big-endian file length in 16-bit words, which is doubled to
		// bytes and then capped at the buffer length, so every later bound test stays within the
		// buffer.
		int fileLength = (b4 << 0) + (b3 << 8) + (b2 << 16) + (b1 << 24);
		fileLength *= 2;
		if(fileLength > buffer.length) {
			fileLength = buffer.length;
		}

		// Records begin after the fixed 100-byte file header.
		int offset = 100;
		long tempLong = 0;
		double tempDouble = 0.0;
		long longBits = 0;

		// Only the low byte of the shape type is read; the standard types fit in it.
		int shapeType = buffer[32] & 0xff;

		if(offset >= fileLength) {
			return null;
		}

		// Shape type 3 (polyline) or 5 (polygon) yields one "~"-joined string per record; type 1
		// (point) yields a single string for all records; any other type yields an empty list.
		if(shapeType == 3 || shapeType == 5) {
			while(offset < fileLength) {
				StringBuffer shapeText = new StringBuffer();
				// This skips the record number. The next 8 bytes, the content length and the
				// record's own shape type, are skipped by boxOffset.
				offset += 4;
				// The record's first four doubles start 8 bytes past offset.
				int boxOffset = offset + 4 + 4;
				// The check covers the 32 bytes of the four doubles plus the two 4-byte fields
				// after them, the last of which is the point count.
				if(boxOffset + 40 > buffer.length) {
					break;
				}

				// four leading values, each a little-endian double
				longBits = buffer[boxOffset+0] & 0xff;
				longBits += (buffer[boxOffset+1] & 0xff) << 8;
				longBits += (buffer[boxOffset+2] & 0xff) << 16;
				longBits += (buffer[boxOffset+3] & 0xff) << 24;

				tempLong = buffer[boxOffset+4] & 0xff;    
		        tempLong += (buffer[boxOffset+5] & 0xff) << 8;
		        tempLong += (buffer[boxOffset+6] & 0xff) << 16;
		        tempLong += (buffer[boxOffset+7] & 0xff) << 24;

		        // The low word is masked because shifting the fourth byte in int arithmetic goes
		        // negative once that byte is 0x80 or more, and would sign-extend into the high
		        // word. The high word needs no mask, because shifting it left by 32 pushes those
		        // bits out. Example: bytes 00 00 00 00 00 00 F0 3F give 0x3FF0000000000000, which
		        // is 1.0.
		        longBits = (tempLong << 32) + (longBits & 0xFFFFFFFFL);
		        tempDouble = Double.longBitsToDouble(longBits);
			    shapeText.append(tempDouble);
			    shapeText.append("~");

			    boxOffset += 8;

				longBits = buffer[boxOffset+0] & 0xff;
				longBits += (buffer[boxOffset+1] & 0xff) << 8;
				longBits += (buffer[boxOffset+2] & 0xff) << 16;
				longBits += (buffer[boxOffset+3] & 0xff) << 24;

				tempLong = buffer[boxOffset+4] & 0xff;    
		        tempLong += (buffer[boxOffset+5] & 0xff) << 8;
		        tempLong += (buffer[boxOffset+6] & 0xff) << 16;
		        tempLong += (buffer[boxOffset+7] & 0xff) << 24;

		        longBits = (tempLong << 32) + (longBits & 0xFFFFFFFFL);
		        tempDouble = Double.longBitsToDouble(longBits);
			    shapeText.append(tempDouble);
			    shapeText.append("~");

			    boxOffset += 8;

				longBits = buffer[boxOffset+0] & 0xff;
				longBits += (buffer[boxOffset+1] & 0xff) << 8;
				longBits += (buffer[boxOffset+2] & 0xff) << 16;
				longBits += (buffer[boxOffset+3] & 0xff) << 24;

				tempLong = buffer[boxOffset+4] & 0xff;    
		        tempLong += (buffer[boxOffset+5] & 0xff) << 8;
		        tempLong += (buffer[boxOffset+6] & 0xff) << 16;
		        tempLong += (buffer[boxOffset+7] & 0xff) << 24;

		        longBits = (tempLong << 32) + (longBits & 0xFFFFFFFFL);
		        tempDouble = Double.longBitsToDouble(longBits);
			    shapeText.append(tempDouble);
			    shapeText.append("~");

			    boxOffset += 8;

				longBits = buffer[boxOffset+0] & 0xff;
				longBits += (buffer[boxOffset+1] & 0xff) << 8;
				longBits += (buffer[boxOffset+2] & 0xff) << 16;
				longBits += (buffer[boxOffset+3] & 0xff) << 24;

				tempLong = buffer[boxOffset+4] & 0xff;    
		        tempLong += (buffer[boxOffset+5] & 0xff) << 8;
		        tempLong += (buffer[boxOffset+6] & 0xff) << 16;
		        tempLong += (buffer[boxOffset+7] & 0xff) << 24;

		        longBits = (tempLong << 32) + (longBits & 0xFFFFFFFFL);
		        tempDouble = Double.longBitsToDouble(longBits);
			    shapeText.append(tempDouble);
			    shapeText.append("~");

			    boxOffset += 8;

			    // a 4-byte field is skipped, then the number of point pairs follows
			    int countPos = boxOffset + 4;
			    // The point count is little-endian, unlike the big-endian file length in the
			    // header.
			    int pointCount = ((buffer[countPos+0] & 0xff) << 0) + ((buffer[countPos+1] & 0xff) << 8)
			    		+ ((buffer[countPos+2] & 0xff) << 16) + ((buffer[countPos+3] & 0xff) << 24);
			    offset = countPos + 4 + 4;
			    // A negative count, or one whose 16-byte pairs would pass the end of the buffer,
			    // stops parsing. The product is computed in long so that a huge count cannot
			    // overflow to a small number.
			    if(pointCount < 0 || (long)offset + (long)pointCount * 16L > buffer.length) {
			    	break;
			    }
			    	
			    // Each point adds two values, x then y, so a record with 3 points ends with six
			    // numbers after its four leading values.
			    for(int i = 0; i < pointCount; i++) {
					longBits = buffer[offset+0] & 0xff;
					longBits += (buffer[offset+1] & 0xff) << 8;
					longBits += (buffer[offset+2] & 0xff) << 16;
					longBits += (buffer[offset+3] & 0xff) << 24;

					tempLong = buffer[offset+4] & 0xff;    
			        tempLong += (buffer[offset+5] & 0xff) << 8;
			        tempLong += (buffer[offset+6] & 0xff) << 16;
			        tempLong += (buffer[offset+7] & 0xff) << 24;

			        longBits = (tempLong << 32) + (longBits & 0xFFFFFFFFL);
			        tempDouble = Double.longBitsToDouble(longBits);
				    offset += 8;
		    		shapeText.append(tempDouble);
		    		shapeText.append("~");

					longBits = buffer[offset+0] & 0xff;
					longBits += (buffer[offset+1] & 0xff) << 8;
					longBits += (buffer[offset+2] & 0xff) << 16;
					longBits += (buffer[offset+3] & 0xff) << 24;

					tempLong = buffer[offset+4] & 0xff;    
			        tempLong += (buffer[offset+5] & 0xff) << 8;
			        tempLong += (buffer[offset+6] & 0xff) << 16;
			        tempLong += (buffer[offset+7] & 0xff) << 24;

			        longBits = (tempLong << 32) + (longBits & 0xFFFFFFFFL);
			        tempDouble = Double.longBitsToDouble(longBits);
				    offset += 8;
		    		shapeText.append(tempDouble);
		    		shapeText.append("~");
			    }
			    
			    // One string per record, in file order.
			    shapes.add(shapeText.toString());		
			}
		}
		else if(shapeType == 1) {
			// All point records are joined into a single string of x~y~ pairs instead of one
			// string per record.
			StringBuffer shapeText = new StringBuffer();
			while(offset < fileLength) {
				// PAD
				offset += 12;
				// offset now sits at the x value; the 16 bytes of x and y must both be inside the
				// buffer.
				if(offset + 16 > buffer.length) {
					break;
				}
			    
				longBits = buffer[offset+0] & 0xff;
				longBits += (buffer[offset+1] & 0xff) << 8;
				longBits += (buffer[offset+2] & 0xff) << 16;
				longBits += (buffer[offset+3] & 0xff) << 24;

				tempLong = buffer[offset+4] & 0xff;    
		        tempLong += (buffer[offset+5] & 0xff) << 8;
		        tempLong += (buffer[offset+6] & 0xff) << 16;
		        tempLong += (buffer[offset+7] & 0xff) << 24;

		        longBits = (tempLong << 32) + (longBits & 0xFFFFFFFFL);		        		        
		        tempDouble = Double.longBitsToDouble(longBits);
		        shapeText.append(tempDouble).append("~");

			    offset += 8;
			    
			    longBits = buffer[offset+0] & 0xff;
				longBits += (buffer[offset+1] & 0xff) << 8;
				longBits += (buffer[offset+2] & 0xff) << 16;
				longBits += (buffer[offset+3] & 0xff) << 24;

				tempLong = buffer[offset+4] & 0xff;    
		        tempLong += (buffer[offset+5] & 0xff) << 8;
		        tempLong += (buffer[offset+6] & 0xff) << 16;
		        tempLong += (buffer[offset+7] & 0xff) << 24;

		        longBits = (tempLong << 32) + (longBits & 0xFFFFFFFFL);	        
		        tempDouble = Double.longBitsToDouble(longBits);
		        shapeText.append(tempDouble).append("~");

			    offset += 8;
			}
			// The point string is added even when no pair was read, giving a list that holds one
			// empty string.
			shapes.add(shapeText.toString());
		}
		// Any shape type other than 1, 3 or 5 reaches here with an empty list.
		return shapes;
	}
	
	protected static void ensureDatabase(final Context context) {
		// We might need to create the databse. If so, first check to see if it already exists.
		// If it doesn't, then we create it along with the locations table inside of it.
		    boolean dbFileExists = false;
		    try {
		            File dbFile = context.getDatabasePath("weather_twoDb");
		            dbFileExists = dbFile.exists();
		    }
		    catch(SQLiteException e) { }

		    // The table is created only when the database file is missing; an existing file is
		    // left as it is, with or without the table.
		    if(!dbFileExists) {
		            SQLiteDatabase weatherDb = null;
		            try {
		                    weatherDb = context.openOrCreateDatabase("weather_twoDb", Context.MODE_PRIVATE, null);
		                    if(weatherDb != null) {
		                            // Version 1, the default locale and locking are set before the
		                            // table is created.
		                            weatherDb.setVersion(1);
		                            weatherDb.setLocale(Locale.getDefault());
		                            weatherDb.setLockingEnabled(true);	     
		                            String createCommand = createLocationsSql;
		                            weatherDb.execSQL(createCommand);
		                    }
		            }
		            catch(SQLiteException se) { }
		            finally {
		                    if(weatherDb != null)
		                            weatherDb.close();
		            }
		    }

    }
	
	/**
	 * Looks up a place by name or postal code and copies the reply into locationData. The call
	 * blocks until the download thread finishes. locationData must hold at least 35840 bytes, and
	 * replies are cut off at that size. On failure errorString[0] is set and locationData stays
	 * zeroed.
	 */
	protected static void fetchLocation(final byte[] locationData, final String zipcode, final int userIndex, final String[] errorString) {
		final String usernames[] = WeatherUtils.getUsernames();
		String[] myErrorString = new String[1];
		// The buffer is zeroed first, so bytes past a short reply read as 0.
		for(int i = 0; i < 35840; i++) locationData[i] = 0;
		StringBuffer urlCommand = new StringBuffer();
		// The base of the request URL is kept as base-85 text and decoded here.
		urlCommand.append(decodeText("xMOuniXJc{Aa{}qwP8D{zdN=vz/PFzAbP/tvqFqHwmXXJvrb<>koI6>"));
		String strippedEntry = zipcode.trim();
		// zipcode must have at least one character after trimming; a leading letter marks a place
		// name, and anything else is sent as a postal code.
		char firstChar = strippedEntry.charAt(0);
		if(Character.isLetter(firstChar) == true) {
			urlCommand.append("placename=");
			StringBuffer newZipcode = new StringBuffer();
			// Runs of spaces collapse into one "%20": "New  York" becomes "New%20York".
			if(strippedEntry.indexOf(' ') != -1) {
				StringTokenizer zipcodeParts = new StringTokenizer(strippedEntry, " ");
				int count = 0;
				while (zipcodeParts.hasMoreTokens()) {
					if(count != 0) {
						newZipcode.append("%" + "20");
					}
					newZipcode.append(zipcodeParts.nextToken());
					count++;
				}
				strippedEntry = newZipcode.toString();
			}
		}
		else {
			urlCommand.append("postalcode=");
		}
		// userIndex picks one of the decoded account names and must be within 0 to 4.
		urlCommand.append(strippedEntry).append("&country=US&username=").append(usernames[userIndex]);

		// The thread writes any error into myErrorString, and its result is read from
		// downloadThread.responseBytes.
		downloadThread = new HttpGetBRetryThread(urlCommand.toString(), myErrorString);
		downloadThread.start();
		// This spins on the thread's static finished flag, yielding each pass, so the caller is
		// held until that flag is set.
		while(HttpGetBRetryThread.isFinished() == false) {
			Thread.yield();
		}

		byte[] response = downloadThread.responseBytes;
		// A null reply or a non-empty error string counts as failure; a null error string with a
		// reply counts as success.
		if(response == null || myErrorString[0] != null && myErrorString[0].equals("") == false) {
			errorString[0] = "Failed to connect to Location server.";
		}
		else {
			// Bytes past 35840 are dropped.
			for(int i = 0; i < response.length; i++) {
				if(i < 35840) {
					locationData[i] = response[i];
				}
			}
		}		
	}	
	
	/**
	 * The same flow as fetchLocation, but it searches within radius 20 of the trimmed coordinates
	 * and uses a 4096-byte buffer and cap.
	 */
	protected static void fetchLocationByCoords(final byte[] locationData, final String lat, final String lon, final int userIndex, final String[] errorString) {
		final String usernames[] = WeatherUtils.getUsernames();
		String[] myErrorString = new String[1];
		for(int i = 0; i < 4096; i++) locationData[i] = 0;
		StringBuffer urlCommand = new StringBuffer();
		urlCommand.append(decodeText("xMOuniXJc{Aa{}qwP8D{zdN=vz/PFzw[=c[pgW<OvTg^*B97&blVlHDB3y=&"));
		String entryLat = lat.trim();
		String entryLon = lon.trim();
		
		// lat and lon are only trimmed, not validated, before they go into the query.
		urlCommand.append("lat=").append(entryLat).append("&lng=").append(entryLon).append("&radius=20&username=").append(usernames[userIndex]);

		downloadThread = new HttpGetBRetryThread(urlCommand.toString(), myErrorString);
		downloadThread.start();
		while(HttpGetBRetryThread.isFinished() == false) {
			Thread.yield();
		}

		byte[] response = downloadThread.responseBytes;
		if(response == null || myErrorString[0] != null && myErrorString[0].equals("") == false) {
			errorString[0] = "Failed to connect to Location server.";
		}
		else {
			for(int i = 0; i < response.length; i++) {
				if(i < 4096) {
					locationData[i] = response[i];
				}
			}
		}		
	}
	
	/**
	 * Decodes the stored list of account names and splits it into a five-slot array. With fewer
	 * than five tokens the later slots stay null, and more than five would not fit.
	 */
	protected static String[] getUsernames()
	{
		final String[] usernames = new String[5];
		final String combinedUsernames = decodeText("C4Chvh8fL)vq)}RgK-!KzE[6nAaKGezeS($y?n6pB-7U%zF77m");
		int count = 0;
		// Either '~' or '_' separates names, and empty tokens between adjacent separators are
		// skipped.
		StringTokenizer parts = new StringTokenizer(combinedUsernames, "~_");
		while(parts.hasMoreTokens()) {
			usernames[count] = parts.nextToken();
			count++;
		}
			
		return usernames;
	}
	
	/**
	 * Joins wrapped lines into flowing text. Example: "ab\ncd" becomes "ab cd", "ab \ncd" becomes
	 * "ab cd", and "ab\n\ncd" also becomes "ab cd", because the first break is deleted and the
	 * second is then replaced.
	 */
	protected static String joinLines(final String inString) {
		StringBuffer text = null;
		if(inString != null && inString.length() > 0) {
		  text = new StringBuffer(inString);			
		  // The first and last characters are never examined, so a break at either end is kept.
		  int i = 1;
		  while(i < text.length()-1) {
			char c = text.charAt(i);
			if(c == '\n' || c == '\r') {
				char c_previous = text.charAt(i-1);
				// A break after whitespace is deleted; continue keeps i in place, so the character
				// that moved into i is checked next.
				if(Character.isWhitespace(c_previous) == true) {
					text.deleteCharAt(i);
					continue;
				}
				char c_next = text.charAt(i+1);
				// When a second break follows, the first is deleted, so a run of breaks shrinks
				// until a single one is left to handle.
				if(c_next == '\n' || c_next == '\r') {
					text.deleteCharAt(i);
					continue;
				}
				else if(Character.isWhitespace(text.charAt(i+1)) == false) {
					text.setCharAt(i, ' ');
				}
			}
			// i advances only when nothing was deleted, so no character is skipped after a
			// deletion.
			i++;
		  }
		}
		return text.toString();	
	}

	/**
	 * Returns every saved place as one flat list of 17 strings per row, in column order, with the
	 * count as text. Two rows give 34 entries, row k taking indexes 17*k to 17*k+16. If there are
	 * no rows or an error occurs, the list is empty.
	 */
	protected static ArrayList loadLocations(final Context context) {

		ArrayList locations = new ArrayList();
	    SQLiteDatabase weatherDb = null;
	    Cursor cursor = null;

        try {
                weatherDb = context.openOrCreateDatabase("weather_twoDb", Context.MODE_PRIVATE, null);
                if(weatherDb != null) {                	
                	cursor = weatherDb.rawQuery("SELECT * FROM locations", null);		    	     
                	if (cursor != null) {
                        if  (cursor.moveToFirst()) {
                                // The list is rebuilt only when at least one row exists.
                                locations = new ArrayList();
                                do {
                                        String temp = cursor.getString(0);
                                        if(temp == null) temp = "";
                                        locations.add(temp);
                                        temp = cursor.getString(1);
                                        if(temp == null) temp = "";
                                        locations.add(temp);
                                        temp = cursor.getString(2);
                                        if(temp == null) temp = "";
                                        locations.add(temp);
                                        temp = cursor.getString(3);
                                        if(temp == null) temp = "";
                                        locations.add(temp);
                                        temp = cursor.getString(4);
                                        if(temp == null) temp = "";        		    	        	
                                        locations.add(temp);
                                        temp = cursor.getString(5);
                                        if(temp == null) temp = "";
                                        locations.add(temp);
                                        temp = cursor.getString(6);
                                        if(temp == null) temp = "";
                                        locations.add(temp);		    	        		
                                        temp = cursor.getString(7);
                                        if(temp == null) temp = "";
                                        locations.add(temp);
                                        temp = cursor.getString(8);
                                        if(temp == null) temp = "";
                                        locations.add(temp);
                                        temp = cursor.getString(9);
                                        if(temp == null) temp = "";
                                        locations.add(temp);
                                        temp = cursor.getString(10);
                                        if(temp == null) temp = "";
                                        locations.add(temp);
                                        temp = cursor.getString(11);
                                        if(temp == null) temp = "";
                                        locations.add(temp);
                                        temp = cursor.getString(12);
                                        if(temp == null) temp = "";
                                        locations.add(temp);
                                        temp = cursor.getString(13);
                                        if(temp == null) temp = "";
                                        locations.add(temp);
                                        temp = cursor.getString(14);
                                        if(temp == null) temp = "";
                                        locations.add(temp);    	
                                        temp = cursor.getString(15);
                                        if(temp == null) temp = "";		    	        	
                                        locations.add(temp);
	        	        			int newCount = cursor.getInt(16);
	        	        			temp = String.valueOf(newCount);
                                        locations.add(temp);
                                } while (cursor.moveToNext());
                        }
                	}
                }
        }
        catch(SQLiteException se)
        {
            Log.d("Utils", "Exception: " + se);
        }
        finally {
            if(cursor != null)
                cursor.close();
            if(weatherDb != null)
                weatherDb.close();            
        }
        return locations;
	}
	
	/**
	 * Removes every saved row whose zipcode column equals zipcode; SQLite errors are swallowed.
	 */
	protected static void deleteLocation(final Context context, final String zipcode) {

		ArrayList location = new ArrayList();
	    SQLiteDatabase weatherDb = null;

        try {
                weatherDb = context.openOrCreateDatabase("weather_twoDb", Context.MODE_PRIVATE, null);
                if(weatherDb != null) {
                	StringBuffer whereClauseBuffer = new StringBuffer();
                	whereClauseBuffer.append("zipcode=?");
                	
                	// The value is bound as a parameter; String.valueOf turns a null argument into
                	// the text "null", so a null argument matches only that stored text.
                	weatherDb.delete("locations", whereClauseBuffer.toString(), new String[] { String.valueOf(zipcode) });
                }
        }
        catch(SQLiteException se) { }
        finally {
        	if(weatherDb != null) {
        		weatherDb.close();
        	}
        }        	
	}
	
	/**
	 * Decodes base-85 text into a string: each group of five characters gives four bytes, and the
	 * result is trimmed. Only complete groups of five produce output.
	 */
	protected static String decodeText(final String inText) {
		StringBuffer padding = new StringBuffer(inText);
		while(padding.length() % 5 != 0) {
			padding.append(" ");
		}
		
		// Four output bytes for each five input characters, rounded down.
		byte[] decoded = new byte[inText.length()*4/5];
		int bytePtr = 0;
		int i = 0;
		byte[] dbytes = inText.getBytes();
		long tuple = 0;
		
		while (i < dbytes.length) {
			tuple *= 85;
			// Each character code minus 32 indexes the 96-entry table, so input must be ASCII from
			// 32 to 127.
			tuple += DECODE_TABLE[dbytes[i]-32];
			i++;
			// After five digits the tuple equals d0*85^4 + d1*85^3 + d2*85^2 + d3*85 + d4.
			if(i % 5 == 0) {
				// The scale runs 2^24, 2^16, 256, 1, writing the four bytes high first; a tuple of
				// 1 gives 0, 0, 0, 1.
				int scale = 16777216;
				while(scale != 0) {
					decoded[bytePtr++] = (byte)((tuple / scale) % 256);
					scale /= 256;
				}
				tuple = 0;
			}
		}
		
		// The bytes become a string in the platform default charset, and trim removes padding or
		// control characters at either end.
		String encoded = new String(decoded);
		encoded = encoded.trim();

		return encoded;
	}
	
	/**
	 * Fills the shared layoutRoot with one icon-and-label column per menu entry for the current
	 * menuMode. Mode 1 always rebuilds the menu; the other modes add entries only when the layout
	 * is empty and otherwise keep the views already there.
	 */
	protected static void buildMenu(final Context appContext) {
		
		WeatherUtils.appState = (Globals)appContext.getApplicationContext();
		final int screenWidth = appState.screenWidth;
		
		SharedPreferences sharedPrefs = appContext.getSharedPreferences("Weather_Prefs", 0);
		final int activityId = sharedPrefs.getInt("activityId", 0);
		final int menuMode = sharedPrefs.getInt("menuMode", 0);
		
		int widthSpacing = 95;
		// The mode 0 label width comes from preferences and defaults to 95 pixels.
		int menuItemWidth = sharedPrefs.getInt("menu_item_width", widthSpacing);
		
		int menuItemCount = 0;
		// An unknown mode leaves the count at 0, so nothing is added.
		if(menuMode == 0) menuItemCount = menuIconNames.length;
		else if(menuMode == 1) {
			menuItemCount = compassMenuIcons.length;
		}
		else if(menuMode == 2) menuItemCount = settingsMenuIcons.length;
		
		final LinearLayout menuLayout= appState.layoutRoot;		

		int childViews = menuLayout.getChildCount();
		
		// Coast entries are rebuilt on every call so that the highlight follows the current coast.
		if(menuMode == 1) {
			if(childViews > 0) {
				menuLayout.removeViews(0, childViews);
				childViews = 0;
			}
		}
		
		if(childViews == 0) {
			for(int i = 0; i < menuItemCount; i++) {
				// In mode 0 the entry whose index equals activityId is left out, hiding the screen
				// already shown; modes 1 and 2 show every entry.
				if(menuMode == 1 || i != activityId || menuMode == 2) {
					String labelText = "";
					if(menuMode == 0) {
						labelText = menuLabels[i];
					}
					else if(menuMode == 1) {
						labelText = coastMenuLabels[i];
					}
					else if(menuMode == 2) {
						labelText = settingsMenuLabels[i];
					}
					LinearLayout newLayout = new LinearLayout(appContext);
					newLayout.setOrientation(LinearLayout.VERTICAL);
				    newLayout.setGravity(Gravity.CENTER);				
					ImageView image = new ImageView(appContext);   
					StringBuffer tempIcon = new StringBuffer();
					String iconPath = "";
				    if(menuMode == 0) {
				    	iconPath = menuIconNames[i];
				    }
				    else if(menuMode == 1) {
				    	// The highlight pairs match the click listener: index 0 is coast 2, index
				    	// 1 is coast 1, and index 2 is coast 0.
				    	int shownCoast = appContext.getSharedPreferences("Weather_Prefs", 0).getInt("current_coast", 0);
						iconPath = compassMenuIcons[i];
				    	// highlight the entry of the coast currently shown
				    	if(i == 0 && shownCoast == 2 || i == 1 && shownCoast == 1 || i == 2 && shownCoast == 0) {
				    		iconPath = "sel_" + iconPath;
				    	}
				    }
				    else if(menuMode == 2) {
				    	iconPath = settingsMenuIcons[i];
				    }
					// The icon is looked up by resource name in the app package; a "sel_" prefix
					// picks the highlighted drawable.
					tempIcon.append("com.dalroria.android.weather" + ":" + "drawable" + "/"  + iconPath);						
					int imageResource = appContext.getResources().getIdentifier(tempIcon.toString(), null, null);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					Bitmap bitmapImage = BitmapFactory.decodeResource(appContext.getResources(), imageResource, options);
					image.setImageBitmap(bitmapImage);					
					// The id is the array index, not the position in the layout, so skipping an
					// entry does not shift the ids the listener maps.
					image.setId(i);
					image.setOnClickListener(menuClickListener);
					newLayout.addView(image);
				    TextView label = new TextView(appContext);		    
				    label.setGravity(Gravity.CENTER);
				    // Settings spans the full screen width; coast labels take a third of it less 2
				    // pixels, so three fit side by side.
				    if(menuMode == 2) {
				    	label.setWidth(screenWidth);	
				    }
				    else if(menuMode == 1) {
				    	label.setWidth(screenWidth/3-2);
				    }
				    else {
				    	label.setWidth(menuItemWidth);			
				    }
				    label.setPadding(0, 0, 0, 8);
				    label.setText(labelText);	
					newLayout.addView(label);
					menuLayout.addView(newLayout);
				}
			}
		}
	}
	
	/**
	 * Marks the menu visible, builds its entries, then slides the scroll view up into place over
	 * 750 ms.
	 */
	static void showMenu(final Context c) {
		appState = (Globals)c.getApplicationContext();
		appState.menuVisible = true;
		
	    int menuHeightFull = 113;
	    // Both menu animations run the same distance, the usable height less the 113-pixel full
	    // menu height, so show and hide mirror each other.
	    int from_y_delta = appState.usableHeight - menuHeightFull;
	    
	    HorizontalScrollView scrollView = appState.scrollView;
	    
	    // The entries are built before the view is made visible, so the slide shows them at once.
	    buildMenu(c);
	    
	    scrollView.setVisibility(View.VISIBLE);     
	    // Example: a usableHeight of 800 starts the menu 687 pixels below its resting place.
	    TranslateAnimation anim = new TranslateAnimation(0, 0, from_y_delta, 0);
	    anim.setDuration(750);
	    scrollView.startAnimation(anim);  
	}
	
	/**
	 * Marks the menu hidden and slides the scroll view down the same distance that showMenu uses,
	 * over 750 ms.
	 */
	static void hideMenu(final Context c) {
		appState = (Globals)c.getApplicationContext();
		appState.menuVisible = false;
		
	    int menuHeightFull = 113;
	    int to_y_delta = appState.usableHeight - menuHeightFull;
	    
	    final HorizontalScrollView scrollView = appState.scrollView;
	    
	    final TranslateAnimation anim = new TranslateAnimation(0, 0, 0, to_y_delta);
	    anim.setDuration(750);
	    anim.setAnimationListener(new Animation.AnimationListener() {
	       public void onAnimationStart(Animation animation) { }
	       public void onAnimationRepeat(Animation animation) {	}
	       // The view is set GONE only after the slide, so it stays on screen while it moves and
	       // then takes no space.
	       public void onAnimationEnd(Animation animation) { 
	    	   scrollView.setVisibility(View.GONE);
	       }
	     });
	    scrollView.startAnimation(anim);	
	}


}
