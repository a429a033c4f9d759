/*
 * Lets the user pick a place by typed zip code or city name, by the device's location, or from the
 * saved places. It then works out the place's coordinates, nearest observation stations, nearest
 * radar, county zone and forecast grid before opening ThirtySixHourActivity. Lookups run on worker
 * threads that write the shared volatile fields and then start a DataThread, which saves new
 * places in the locations table and in the Weather_Prefs preferences and fetches forecasts into
 * the Globals application object. Waiting is done by polling volatile done flags in sleep loops,
 * and DataThreads take turns through lookupSemaphore. Worker threads reach the screen only through
 * messageHandler, whose what codes pick an error dialog, toast, progress dialog or exit dialog.
 */
package com.dalroria.android.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;
import java.util.jar.JarInputStream;

public class MainActivity extends Activity 
{
	private EditText zipInput;
	private Button submitButton;
	private Button locationButton;	
	/**
	 * Number of 250 ms polling ticks. Callers set 40, but LocationLookupThread replaces it with 80
	 * before it polls, which is about 20 seconds.
	 */
	volatile int locationTimeout;
	volatile boolean largeScreen;
	Globals globals;
	/**
	 * Written by LocationUpdateListener or by the last-known-location fallback, and polled by
	 * LocationLookupThread. Volatile so the worker sees the main thread's write without locking.
	 */
	static volatile boolean locationFound;
	static volatile boolean locationRequested;
	static volatile double currentLatitude;
	static volatile double currentLongitude;	
	volatile boolean usingLocation;
	Context appContext;
	DataThread dataThread;
	volatile String savedLatitude;	
	volatile String savedLongitude;
	/**
	 * Declares fourteen locations columns, with count defaulting to 0. The zipcode column is
	 * third, the position hasSavedLocation reads with getString(2).
	 */
	private static String createTableSql = 
		"CREATE TABLE locations ( " +
    			"city TEXT, state TEXT, zipcode TEXT, " + 
    			"county TEXT, county_zone TEXT, " +  
    			"lat TEXT, lon TEXT, station TEXT, " +    			
    			"radar_name TEXT, " + 
    			"radar_lat_top TEXT, radar_lon_top TEXT, " +
    			"radar_lat_bottom TEXT, radar_lon_bottom TEXT, " + 
    			"count INTEGER DEFAULT 0" +
    	")";
	
	String locationLabel;	
	volatile boolean searching;
	volatile boolean ready;
	/**
	 * Flat list of saved places loaded by SavedLocationsThread, read in rows of 17 entries.
	 * Offsets 0 to 15 hold city, state, zip, county, county zone, latitude, longitude, stations,
	 * radar name, the four radar bounds, gridX, gridY and gridId.
	 */
	volatile ArrayList savedLocations;
	/**
	 * Station ids as "#best#second", built by DataThread or taken from a saved row. stationId is
	 * the first of them.
	 */
	volatile String stations;
	volatile String stationId;	
	volatile String zipCode;
	volatile String cityName;
	volatile String stateCode;
	volatile String countyName;
	volatile String countyZone;
	static volatile String latitude;	
	static volatile String longitude;
	volatile String radarName;
	volatile String radarLatTop;
	volatile String radarLonTop;
	volatile String radarLatBottom;
	volatile String radarLonBottom;
	/**
	 * A non-empty value makes DataThread treat the place as new and save it. Paths that restore a
	 * saved place set it to "" instead.
	 */
	volatile String searchQuery;
	volatile String displayCity;	
	volatile String selectedLocation;
	volatile String geocodeQuery;
	/**
	 * Result of CityLookupThread: "~"-prefixed fields in groups of six (city, state, zip, county,
	 * latitude, longitude), one group per state, or "" when nothing matched.
	 */
	volatile String locationListData;
	volatile String resultData;	
	/**
	 * Filled by GridThread through parseGridPoint. DataThread polls gridDone, then puts the three
	 * grid values into the forecast URL and the saved row.
	 */
	static volatile boolean gridDone;
	static volatile String gridX;
	static volatile String gridY;
	static volatile String gridId;
	static volatile String gridPointUrl;
	CityLookupThread cityLookup;
	GeocodeThread geocodeThread;	
	LocationLookupThread locationThread;
	SavedLocationsThread savedLoaderThread;
	ForecastThread forecastThread;	
	GridThread gridThread;
		
	GeoJsonFetchThread weatherFetcher;

	AlertDialog errorDialog = null;
	AlertDialog eulaDialog = null;
	AlertDialog playServicesDialog = null;
	Dialog unusedDialog = null;
	Dialog progressDialog = null;
	volatile LocationListener locationListener = null;
	volatile int displayWidth;
	/**
	 * Done flags that the starting thread polls in sleep loops. Each is cleared just before its
	 * thread starts and set as that thread's last step.
	 */
	volatile boolean cityLookupDone;
	volatile boolean savedLookupDone;
	volatile boolean cityFound;
	
	/**
	 * Values written to the menuMode preference: onResume stores settingsMenuMode, and DataThread
	 * stores mainMenuMode before it opens the forecast screen.
	 */
	final int mainMenuMode = 0;
	final int trackingMenuMode = 1;	
	final int settingsMenuMode = 2;	
	/**
	 * LocationLookupThread waits until this is true. The EULA agree button, an agreement stored on
	 * an earlier start, and the location button all set it.
	 */
	static volatile boolean eulaAgreed;
	static volatile boolean errorDismissed;
	/**
	 * Handshake with ForecastThread: DataThread clears both flags, waits for forecastDone, then
	 * reports serverFailed as message 46.
	 */
	static volatile boolean forecastDone;
	static volatile boolean serverFailed;
	static LocationManager locationManager;
	int screenWidth;		
	String todayDate;
	String forecastEndDate;
	/**
	 * One permit. A DataThread holds it from its start until just before it opens the forecast
	 * screen, so a second DataThread waits in acquire.
	 */
	private static Semaphore lookupSemaphore = new Semaphore(1);
	
	SQLiteDatabase database = null;
			
	/**
	 * Created while the activity is built on the main thread, so the no-argument Handler delivers
	 * to the main looper. Worker threads send a what code and optional text, and dialogs and
	 * toasts are made here.
	 */
	private Handler messageHandler = new Handler() 
	{		
		@Override
		public final void handleMessage(Message msg) 
		{										
			// Read once before the switch. Only the progress-dialog case uses them, so that no
			// dialog is shown for an activity that is closing.
			boolean is_finishing = isFinishing();
			boolean is_destroyed = isDestroyed();	
				
			switch(msg.what)
			{				
				// Error dialog with the text in obj. A null or empty text leaves the dialog built
				// but not shown. Its OK button goes to errorDismissListener, which also sets
				// errorDismissed.
				case 8:
				{
					errorDialog = new AlertDialog.Builder(MainActivity.this).create();
					if (errorDialog != null)
					{							
						if (errorDialog != null)
							errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
						
						if(errorDialog != null)							
							errorDialog.setTitle("Error");
						
						String errorString = (String)msg.obj;	        	        	
			        	if(errorString != null)
			        	{
			        		if(errorString.equals("") == false)
			        		{	
			        			if(errorDialog != null)
			        				errorDialog.setMessage(errorString);            		
				        		if (errorDialog != null)
				        			errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", errorDismissListener);
				        		
				        		if (errorDialog != null)
				        			errorDialog.setCancelable(true);
				        		
					        	if (errorDialog != null)
					        		errorDialog.show();
			        		}
			        	}        			
					}						
					break;
        		}
				
				// Short toast unless the dontShow preference is true. DataThread sets dontShow
				// just before it opens the forecast screen, and onResume removes it when no place
				// is being added, so late location toasts stay hidden once a place is shown.
				case 12:
				{			
					SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
					boolean bNoShow = sharedPref.getBoolean("dontShow", false);
					if (bNoShow == false)
					{
						String toastDialog = (String)msg.obj;
						if ( (toastDialog != null) && (toastDialog.equals("") == false) )
						{
							int firstChar = toastDialog.charAt(0); 
							if (firstChar >= 0)
							{	
								Toast toast = Toast.makeText(MainActivity.this, toastDialog, Toast.LENGTH_SHORT);
								if (toast != null)
									toast.show();	
							}							
						}
					}
					break;
				} 
				
				// EULA dialog built from obj. It records show_menu_toast first and cannot be
				// cancelled. Both buttons go to eulaListener, which tells agree from decline by
				// the which argument.
				case 14:
				{
					SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);						
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean("show_menu_toast", true);
					editor.commit();
					
					eulaDialog = new AlertDialog.Builder(MainActivity.this).create();
		        	if (eulaDialog != null)
		        	{
		        		if (eulaDialog != null)
		        			eulaDialog.setCancelable(false);									
		        		
		        		eulaDialog.setIcon(0);
		        		
		        		eulaDialog.setTitle("End-User License Agreement");
		        		
		        		String eulaString = (String)msg.obj;	        	        	
			        	if(eulaString != null)
			        	{
			        		if( (eulaString.equals("") == false) && (eulaDialog != null) )
			        		{
			        			eulaString = eulaString.trim();
				        		
			        			eulaDialog.setMessage(eulaString);            		
			        			eulaDialog.setButton(DialogInterface.BUTTON_POSITIVE, "I Agree", eulaListener);
			        			eulaDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "I Decline", eulaListener);
				        		
					        	if (eulaDialog != null)		        		
					        		eulaDialog.show();
			        		}
			        	}        			
		        	}						
					break;
        		}
				
				// Progress dialog shown while a found device location is reverse geocoded. Any
				// earlier one is dismissed first, so progressDialog refers to the only one
				// showing.
				case 15:
				{
					if ( (is_finishing == false) && (is_destroyed == false) )			
					{
						try 
						{
							// Pauses the main thread for 250 ms before the dialog is built. An
							// interrupt only ends the pause early.
							Thread.sleep(250);
						} 
						catch (InterruptedException e1) 
						{
						}
						
						/* clear progress dialog of previous location */
						if (progressDialog != null)
						{
							progressDialog.dismiss();
							progressDialog = null;
						}
						
						// A translucent full-window Dialog with the custom layout and no title. It
						// is cancelable, so back closes it.
						progressDialog = new Dialog(MainActivity.this, android.R.style.Theme_Translucent);				
						if (progressDialog != null)
						{										
							progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);				
							progressDialog.setContentView(R.layout.custom_progress_dialog);
							if (progressDialog != null)
								progressDialog.setCancelable(true);
							
							if (progressDialog != null)
								progressDialog.show();
						}
					}
					break;
				}
				
				// Sent by GeocodeThread when the reply had no city or state. It dismisses the
				// progress dialog, empties the zip field and shows an error whose OK goes to
				// zipErrorListener; unlike errorDismissListener, that listener leaves
				// errorDismissed unchanged.
				case 28:
				{
					/* dismiss progress dialog */
					if (progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;		
					}
					
					zipInput = (EditText)MainActivity.this.findViewById(R.id.new_zipcode);													
					zipInput.setText("");
					
					errorDialog = new AlertDialog.Builder(MainActivity.this).create();
					if (errorDialog != null)
					{	
						errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
						errorDialog.setTitle("Error");
						errorDialog.setMessage("No Zip code found.");
		    			errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", zipErrorListener);
		    			
						if (errorDialog != null)
		        			errorDialog.setCancelable(true);
		        		
			        	if (errorDialog != null)
			        		errorDialog.show();
					}						
					
					break;
				}
				
				// Sent from onCreate when the Play Services check fails. Its OK button goes to
				// exitListener, which ends the app.
				case 45:
				{       		
					playServicesDialog = new AlertDialog.Builder(MainActivity.this).create();
					if (playServicesDialog != null)
					{							
						playServicesDialog.setIcon(android.R.drawable.ic_dialog_alert);
						playServicesDialog.setTitle("Google Play Services Error");
						String playString = (String)msg.obj;
						if (playString != null) 
						{
							if ( (playString.equals("") == false) && (playServicesDialog != null) ) 
							{ 
								playServicesDialog.setMessage(playString);
								playServicesDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", exitListener );
								
								if (playServicesDialog != null)
				        			playServicesDialog.setCancelable(true);					        		
				        		
					        	if (playServicesDialog != null)
					        		playServicesDialog.show();
			        		}
			        	}        			
					}						
					break;
        		}
				
				// Server-failure toast from DataThread. It uses the application context and,
				// unlike code 12, ignores the dontShow preference.
				case 46:
				{
					String errorMessage = (String)msg.obj;
					if ( (errorMessage != null) && (errorMessage.equals("") == false) )
					{
						Toast toast = Toast.makeText(appContext, errorMessage, Toast.LENGTH_SHORT);
						toast.show();
					}
					break;
				} 
				
				default:
					break;
			}
		}
	};
	
	/**
	 * Dismisses the dialog, finishes the activity, then ends the whole process with
	 * System.exit(0).
	 */
	protected DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() 
    {
		@Override
        public final void onClick(DialogInterface dialog, int which)
        {
        	playServicesDialog.dismiss();
        	playServicesDialog = null;
        	finish();
        	System.exit(0);
        }
    };
    
    /**
     * Clears the reference so onStop does not dismiss the dialog again. errorDismissed records
     * that the user closed an error.
     */
    protected DialogInterface.OnClickListener errorDismissListener = new DialogInterface.OnClickListener() 
    {
    	@Override
        public final void onClick(DialogInterface dialog, int which)
        {
        	/* dismiss error dialog */
        	errorDialog.dismiss();
        	errorDialog = null;
        	errorDismissed = true;
        }
    };
    
    /**
     * Agree sets the static flag, which releases any LocationLookupThread waiting on it, and
     * stores bEulaAgree so onCreate skips the license on later starts. Decline finishes the
     * activity without storing anything.
     */
    protected DialogInterface.OnClickListener eulaListener = new DialogInterface.OnClickListener() 
    {
    	@Override
        public final void onClick(DialogInterface dialog, int which)
        {
        	if (which == DialogInterface.BUTTON_POSITIVE)
        	{
        		eulaAgreed = true;
        		SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("bEulaAgree", true);
				editor.commit();
        	}
        	else if (which == DialogInterface.BUTTON_NEGATIVE)
        	{
        		finish();
        	}
        }
    };
    	    
    /**
     * Used only by the no-zip error dialog. It only dismisses and clears the dialog.
     */
    protected DialogInterface.OnClickListener zipErrorListener = new DialogInterface.OnClickListener() 
    {
    	@Override
        public final void onClick(DialogInterface dialog, int which)
        {        	
        	/* dismiss error dialog */
        	errorDialog.dismiss();
        	errorDialog = null;        	
        }
    };
    
    /**
     * Shared by both buttons; isPressed tells which one was tapped. If neither reports pressed,
     * only the latitude reset below takes place.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
		@Override
		public final void onClick(View v) 
		{		
			// Cleared on every tap, so a lookup that finds no coordinates leaves it empty.
			// DataThread opens the forecast screen only for a non-empty latitude, so the app then
			// stays on this screen.
			latitude = "";
			
			// Typed text goes to searchLocation on the main thread. Blank input is ignored.
			if (submitButton.isPressed() == true)
			{
				zipInput = (EditText)findViewById(R.id.new_zipcode);
				String zipText = zipInput.getText().toString().trim();				
        		
	        	if ((zipText != null) && (zipText.equals("") == false))
	        		searchLocation(zipText);
			}			
			else
			if (locationButton.isPressed() == true)
			{
				// Resets every flag LocationLookupThread reads, so a fix from an earlier request
				// is not taken as this one's.
				currentLatitude = 0;
				currentLongitude = 0;
				boolean bNetworkEnabled = false;
				locationRequested = false;
				locationFound = false;
				// Set here so the LocationLookupThread started below does not wait for a license
				// answer.
				eulaAgreed = true;				
				usingLocation = false;				
				locationTimeout = 40;
				locationListener = null;
				
				locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER ) == true)
				{						
					try
					{							
						locationListener = new LocationUpdateListener();
						// Minimum time 0 and distance 0 ask for updates as soon as possible.
						// LocationUpdateListener unregisters itself after the first fix.
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
						locationRequested = true;						
					}
					catch(IllegalArgumentException e)
					{
						Log.d("MainActivity", "1(requestLocationUpdates())" + "Exception: " + e.toString());
					}
					catch(RuntimeException e)
					{
						Log.d("MainActivity", "1(requestLocationUpdates())" + "Exception: " + e.toString());
					}
					
					// Set whenever the network provider is enabled, even if the request threw, so
					// GPS is then not tried. In that case locationRequested stays false and the
					// worker goes straight to the last known location.
					bNetworkEnabled = true;
				}

				/* use GPS only when the network provider is not enabled */
				if ((bNetworkEnabled == false) && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true))
				{					
					try
					{													
						if (locationListener == null)
							locationListener = new LocationUpdateListener();							
						
					    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);	
						locationRequested = true;													
					}
					catch(IllegalArgumentException e)
					{
						Log.d("MainActivity", "2(requestLocationUpdates())" + "Exception: " + e.toString());
					}
					catch(RuntimeException e)
					{
						Log.d("MainActivity", "2(requestLocationUpdates())" + "Exception: " + e.toString());
					}
				}
				
				/* do this after we know we've requested a location update */
				locationThread = new LocationLookupThread();
				// Started whether or not a request succeeded. With no request the worker skips the
				// polling and tries the last known network or GPS location.
				locationThread.start();
			}
        }
    };
    
    /**
     * Reads gridId, gridX and gridY from a points response by plain text search after the first
     * "properties", not by JSON parsing. Values that are not found keep what the static fields
     * already held. gridX and gridY are read only when the quote after gridId is found.
     */
    protected static void parseGridPoint(String dataRes)
    {
    	int nPtr = 0;
    	if ((dataRes == null) || (dataRes.length() <= 0)) return;
    	
    	nPtr = dataRes.indexOf("properties");
    	if (nPtr == -1)
    		return;
    	
    	/* gridId Property */		
    	int nStart = dataRes.indexOf("gridId", nPtr);
    	if (nStart != -1)
    	{
    		// Skips the six letters of gridId and its closing quote. The next double quote opens
    		// the value, and the quote after that closes it.
    		nStart = nStart + 7;
    		int nFind = 0;
    		nFind = dataRes.indexOf('"', nStart);
    		
    		if (nFind != -1)
    		{
    			nStart = nFind + 1;
    			int nEnd = dataRes.indexOf('"', nStart);    			
    			
    			if (nEnd != -1)
    				gridId = dataRes.substring(nStart, nEnd).trim();
    			
    			int nStartX, nEndX;	    		    				
				nStartX = dataRes.indexOf("gridX", nPtr);
				if (nStartX != -1)
				{   					    					
					nEndX = dataRes.indexOf(",", nStartX);
					
					if (nEndX != -1)
					{
						// Skips the five letters, the closing quote and the colon. For "gridX":
						// 33, the text up to the comma is " 33", trimmed to "33". The value runs
						// to the next comma, so a comma must follow it.
						nStartX += 7;
						gridX = dataRes.substring(nStartX, nEndX);	
  						gridX = gridX.trim();
					}
				} 
				
				int nStartY, nEndY;    				    				
				nStartY = dataRes.indexOf("gridY", nPtr);    				
				if (nStartY != -1)
				{    					
					nEndY = dataRes.indexOf(",", nStartY);
					if (nEndY != -1)
					{
						nStartY += 7;
						gridY = dataRes.substring(nStartY, nEndY);  
  						gridY = gridY.trim();
					}	    				
				}     					    				
    		}
    	}
    }
    
    /**
     * Merges a detailed forecast whose first two clauses open with the same words before a time
     * keyword. It returns the merged text, or "" when there are fewer than two clauses, the
     * opening words differ, or a needed comma is missing; parseForecast then keeps the text as it
     * was.
     */
    private static String combineDetailText(final String uDetailedForecast)
    {
    	String forecastFront = "";
    	String forecastEnd = "";
    	int nReplace = 0;
    	String combinedDetail = "";
    	if ( (uDetailedForecast == null) || (uDetailedForecast.length() <= 0)) return combinedDetail;
    	final String detailedForecast = uDetailedForecast; 
    	// The text is split into clauses on both commas and periods, and each clause is trimmed.
    	// desToks[0] and desToks[1] are the first two clauses.
    	final StringTokenizer tok = new StringTokenizer(detailedForecast, ",.");    	    	    	
    	final int countTok = tok.countTokens();
    	final String[] desToks = new String[countTok];
    	int i = 0;
    	
    	while (tok.hasMoreTokens() == true)
		{
			desToks[i] = tok.nextToken();
			desToks[i] = desToks[i].trim();
    		i++;
		}
    	
    	/* part of the first sentence before the keyword 'between' or 'before' */
    	if (countTok > 1)
		{    				    			
			// forecastFront keeps the text before "between" or "before". When both occur, "before"
			// is applied last and wins. With neither keyword it stays "", which matches only an
			// empty forecastEnd.
			final int betweenToOne = desToks[0].indexOf("between");
			final int beforeToOne = desToks[0].indexOf("before");
			
			if (betweenToOne != -1)
				forecastFront = desToks[0].substring(0, betweenToOne);    				
								
			if (beforeToOne != -1)
				forecastFront = desToks[0].substring(0, beforeToOne);
			
			forecastFront = forecastFront.trim();
		}
    	
    	if (countTok >= 2)
    	{
    		// nReplace records whether the second clause had a keyword. If it had none, the whole
    		// second clause is compared, and the merge below takes its other form.
    		final int betweenToTwo = desToks[1].indexOf("between");
    		final int beforeToTwo = desToks[1].indexOf("before");    		
    		    		
    		nReplace = 0;
    		forecastEnd = "";    		
    		if (betweenToTwo != -1)
    		{
    			nReplace = 1;
    			forecastEnd = desToks[1].substring(0, betweenToTwo);    				
    		}    		
    		    			
    		if (beforeToTwo != -1)
    		{
    			nReplace = 1;
    			forecastEnd = desToks[1].substring(0, beforeToTwo);
    		}
    		
    		if (nReplace == 0)	
    			forecastEnd = desToks[1];
    		    		    		
    		forecastEnd = forecastEnd.trim();    		
    	}
    	
    	/* if first and second are the same, join them, else leave unchanged */
		if (countTok >= 2)
    	{				
    		StringBuffer newForecast = new StringBuffer();
			if (forecastFront.equalsIgnoreCase(forecastEnd) == true)
	    	{
	    		if (nReplace == 1)
	    		{
					// Keyword in both clauses. "Rain likely before 2pm, rain likely between 2pm
					// and 5pm." gives front "Rain likely" and end "rain likely", equal ignoring
					// case, and becomes "Rain likely before 2pm, and between 2pm and 5pm." If the
					// second clause has only "before", endStr stays "" and the result ends in "
					// and ".
					String endStr = "";					    							
					int commaNdx = detailedForecast.indexOf(",");
					if (commaNdx == -1)
						return combinedDetail;
					
					final int betNdx = detailedForecast.indexOf("between", commaNdx);
    				final int befNdx = detailedForecast.indexOf("before", commaNdx);
    				
    				if (betNdx != -1)
    					endStr = detailedForecast.substring(betNdx);
    				
	        		newForecast.append(detailedForecast.substring(0, commaNdx + 1));
	        		newForecast.append(" and ");
	        		newForecast.append(endStr);			    		
	    		}
	    		else
	    		{
	        		// No keyword in the second clause. "Snow before 3am, snow. Cloudy." has front
	        		// "Snow" and end "snow". It is rewritten as the text before the comma, then ".
	        		// ", then the rest after the next period: "Snow before 3am. Cloudy."
	        		String firstStr = "";
	        		String lastStr = "";
	        		
	        		int commaNdx = detailedForecast.indexOf(",");
	        		if (commaNdx != -1)
	        		{
	        			firstStr = detailedForecast.substring(0, commaNdx);
	        			
	        			int periodNdx = detailedForecast.indexOf(".", commaNdx);
	        			if (periodNdx != -1)
	        				lastStr = detailedForecast.substring(periodNdx + 1).trim();
	        		}	
	        		else
	        			return combinedDetail;	        					        				       	
	        		
	        		newForecast.append(firstStr);
	        		newForecast.append(". ");
	        		newForecast.append(lastStr);		        			    			
	    		}
	    		
	    		combinedDetail = newForecast.toString();	    		
	    	}    				    			
    	} 
    	
    	return combinedDetail;
    }
    
    /**
     * Resolves typed input. Text starting with a letter is a city name, looked up by
     * CityLookupThread while this thread waits; any other text is taken as a zip code, matched
     * against the saved places and, failing that, geocoded by GeocodeThread. A match starts a
     * DataThread, city matches in several states open DialogActivity, and no match sends an error
     * message.
     */
    protected final void searchLocation(String searchLocation)
    {    	
    	boolean bFound = false;
    	    	
    	// The caller passes a non-empty string, since charAt(0) throws on an empty one.
    	char cFirst = searchLocation.charAt(0);
	
		if (Character.isLetter(cFirst) != false)											
		{			
			// Input such as "Town, ST" is cut to "Town". The lookup matches on the name only, and
			// the states come from the list of results.
			int i = searchLocation.indexOf(',');
			if (i != -1)
			{
				/* remove remainder city,state data, leave just city for search */
				searchLocation = searchLocation.substring(0, i);						
			}
			
			cityName = searchLocation.trim();
			
			cityLookupDone = false;
			cityLookup = new CityLookupThread();
			cityLookup.start();
			
			// The main thread polls every 20 ms until CityLookupThread sets cityLookupDone, so the
			// screen does not respond until the city lookup ends.
			while (cityLookupDone == false)
			{
				/* wait for background thread to finish city lookup */
				try 
				{
					Thread.sleep(20);
				} 
				catch (InterruptedException e1) 
				{	
				}
			}
			
			int nRespLen = 0;
			StringTokenizer tokenTok = null;			
						
			if ((locationListData != null) && (locationListData.length() > 0))
			{
				tokenTok = new StringTokenizer(locationListData, "~");
				nRespLen = tokenTok.countTokens();				
			}				
			
			// Six or fewer tokens is one group, read in the order CityLookupThread wrote it.
			// searchQuery gets the zip so that DataThread saves the place.
			if ((locationListData != null) && (locationListData.equals("") == false) && (nRespLen <= 6))
			{
				/* single match: city, state, zip, county, lat, lon */
				cityName = tokenTok.nextToken();
				stateCode = tokenTok.nextToken();
				zipCode = tokenTok.nextToken();
				searchQuery = zipCode;
				countyName = tokenTok.nextToken();
				latitude = tokenTok.nextToken();
				longitude = tokenTok.nextToken();
				
				dataThread = new DataThread();
				dataThread.start();
			}
			else
			{
				cityFound = false;
				SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
				
				// More than six tokens means matches in more than one state. The list is stored in
				// the list_data preference for DialogActivity, and the choice comes back through
				// onActivityResult.
				if (nRespLen > 6)
				{
					/* several matches, let the user pick one */
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("list_data", locationListData);
					editor.commit();							
					Intent intent = new Intent(getApplicationContext(), DialogActivity.class);							
					startActivityForResult(intent, 0);
					return;
				}
				
				/* no city data found, wait for city input */								
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
							
				if (errorDialog != null)
				{
					errorDialog.dismiss();
					errorDialog = null;
				}
				
				// Error code 8 shows "No City found." after any progress and error dialogs are
				// dismissed.
				Message errorMsg = messageHandler.obtainMessage();
				if (errorMsg != null)
				{
					errorMsg.what = 8;  
		        	errorMsg.obj = "No City found.";
		        	messageHandler.sendMessage(errorMsg);
				}								
			}
			
			// From here on the typed text is not used. Unless selectedLocation holds a zip,
			// searchLocation is "", which matches only a saved row with an empty zip, and
			// GeocodeThread returns at once for an empty query.
			searchLocation = "";
			if ( (selectedLocation != null) && (selectedLocation.equals("") == false) )
				searchLocation = selectedLocation;																					
		}
        		
		if ( (savedLocations != null) && (savedLocations.size() > 0) )
		{								
			int sizeI = savedLocations.size();
			boolean bMatch = false;
			// Saved rows are 17 entries long. The zip at offset 2 is compared exactly, and the
			// first match fills every location field from its row.
			for (int i = 0; i < sizeI; i += 17)					
			{
				String savedCity = (String)savedLocations.get(i);
				String savedState = (String)savedLocations.get(i + 1);
				String savedZip = (String)savedLocations.get(i + 2);	            										
				
				if (searchLocation.equals(savedZip) == true)					
					bMatch = true;
				
				if (bMatch == true)
				{
					cityName = savedCity;
					stateCode = savedState;
					zipCode = savedZip;			    				
		    		countyName = (String)savedLocations.get(i + 3);
		    		countyZone = (String)savedLocations.get(i + 4);
		    		latitude = (String)savedLocations.get(i + 5);
		    		longitude = (String)savedLocations.get(i + 6);										
		    		stations = (String)savedLocations.get(i + 7);
		    		radarName = (String)savedLocations.get(i + 8);
		    		radarLatTop = (String)savedLocations.get(i + 9);
		    		radarLonTop = (String)savedLocations.get(i + 10);
		    		radarLatBottom = (String)savedLocations.get(i + 11);
		    		radarLonBottom = (String)savedLocations.get(i + 12);
		    		gridX = (String)savedLocations.get(i + 13);
		    		gridY = (String)savedLocations.get(i + 14);
		    		gridId = (String)savedLocations.get(i + 15);		    		
		    		bFound = true;
					break;
				}
			}			
		}
	
		// A saved place needs no geocoding. searchQuery is "" so DataThread does not save it
		// again.
		if (bFound == true)
		{
			searchQuery = "";			
			dataThread = new DataThread();
			dataThread.start();
			return;
		}		
		
		// Not saved: the input is used both as the zip code and as the geocode query.
		zipCode = searchLocation;
		geocodeQuery = searchLocation; 
		
		geocodeThread = new GeocodeThread();
		geocodeThread.start();
    }
    
    /**
     * Builds three 15-entry arrays from a forecast GeoJSON response by text search: per period, an
     * icon id, the short forecast and a shortened detailed forecast. It also finds the weekday of
     * the first period's start. All of these are stored in Globals for later screens.
     */
    protected final void parseForecast(StringBuffer sBufForecast)
    {    
    	final String forecastData = sBufForecast.toString();        
		// baseList and natList are parallel, 34 entries each. An icon name from the forecast URL
		// at index n maps to the local icon id at the same n; for example "rain_showers" (index
		// 11) maps to "shra".
		final String[] baseList =  
				{
					"sct",  "skc",  "few",  "bkn",  "ovc",  "wind_skc", "wind_few", "wind_sct", "wind_bkn",
					"fog",  "rain", "rain_showers", "rain_showers_hi", "tsra", "tsra_sct", "tsra_hi",
					"hot",  "wind_ovc", "snow", "rain_snow", "rain_sleet", "snow_sleet",  "fzra",
					"rain_fzra", "snow_fzra",  "sleet",  "tornado", "hurricane",  "tropical_storm",
					"dust",  "smoke",  "haze", "cold", "blizzard"
				};
		final String[] natList = 
			{
				"sct",  "skc",  "few",  "bkn",  "ovc",  "wind_skc", "wind_few", "wind_sct", "wind_bkn",
				"fg",  "ra", "shra", "hi_shwrs", "tsra", "scttsra", "hi_tsra",
				"hot",  "wind_ovc", "sn", "ra_sn", "raip", "snow_sleet",  "fzra",
				"ra_fzra", "fzra_sn",  "ip",  "tor", "hurricane",  "tropical_storm",
				"du",  "fu",  "hz", "cold", "blizzard"
			};
		// Delimiter characters for splitting an icon URL, given as byte values.
		final String uSepStr = new String(new byte[]{44, 47});
    	// Room for 15 periods. The icon loop writes index curCount for each period it finds.
    	final int nToks = 15;
    	final String[] detailedForecast = new String[nToks];
    	final String[] shortDesc = new String[nToks];
    	final String[] iconIdStrings = new String[nToks];
    	
    	if ( (forecastData != null) && (forecastData.length() > 0) )
    	{
    		int nStart = forecastData.indexOf("periods");
    		int nTzAdd = 0;
    		if (nStart != -1)
    		{
    			int nFind = 0;
    			int nEnd = 0;
    			
        		/* day of week of the first period */
    			int nResult = forecastData.indexOf("startTime", nStart);
    			// +10 skips "startTime" and its closing quote. The value is the text between the
    			// next pair of quotes, and the closing quote is searched from nFind + 2, so the
    			// value is at least one character long.
    			if ( (nResult != -1) && ((nFind = forecastData.indexOf('"', nResult + 10)) != -1)
    					&& ((nEnd = forecastData.indexOf('"', nFind + 2)) != -1) )
    			{    				    								
					String timeValue = forecastData.substring(nFind + 1, nEnd).trim(); 
    				    				    				
    				final StringTokenizer dateTokenizer = new StringTokenizer(timeValue, "-T");
    				final String[] dateToks = new String[dateTokenizer.countTokens()];
    				int nTokCount = 0;
    				while (dateTokenizer.hasMoreTokens() == true)
    				{    	    			
    					dateToks[nTokCount] = dateTokenizer.nextToken();
    					nTokCount++;
    				}  
    				
    				int year = 0;
    				int mon = 0;
    				int day = 0;
					try
					{
						year = Integer.parseInt(dateToks[0]);
                		mon = Integer.parseInt(dateToks[1]);
                		day = Integer.parseInt(dateToks[2]);
					}
					catch(NumberFormatException e)
					{
					}
					
            		// Calendar months are 0-based, so the month from the text is lowered by one. A
            		// failed parse leaves 0, which becomes -1, and the floor puts it back to 0.
            		mon -= 1;
            		if (mon < 0)
            			mon = 0;                        		
            		
			    	Calendar cal = Calendar.getInstance();
			    	cal.set(year, mon, day);                			    			                			    			                			    	
			    	// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. It becomes
			    	// globals.forecastStartDay.
			    	nTzAdd = cal.get(Calendar.DAY_OF_WEEK);                			    	
    			}    			    			    			    	    	    			    		
        		        		
    			/* values returned are day oriented arrays */
    			int curCount = 0;    			
    			nEnd = 0;
    			int nIconNdx;
        		
        		// Each pass handles one period: the icon, then the shortForecast after it, then
        		// the detailedForecast after the icon's closing quote. nStart then moves to that
        		// quote, so the next "icon" found belongs to the next period.
        		while ( (nIconNdx = forecastData.indexOf("icon", nStart)) != -1)
        		{    			    			    			             
	    			// +5 skips "icon" and its closing quote to reach the quote that opens the URL.
	    			nFind = forecastData.indexOf('"', nIconNdx + 5);
	    			
	                if (nFind != -1)
	                {
	                	nEnd = forecastData.indexOf('"', nFind + 2);
	                	if(nEnd != -1)
	                	{	    	        					    			                	
	                		final String iconUrl = forecastData.substring(nFind + 1, nEnd).trim();
	                		final StringTokenizer iconTokenizer = new StringTokenizer(iconUrl, uSepStr);
	                		final String[] slashToks = new String[iconTokenizer.countTokens()];
	                				                		
	                		int nSlashTok = 0;
	                		while ( (iconTokenizer.hasMoreTokens() == true))
	                		{
	                			slashToks[nSlashTok++] = iconTokenizer.nextToken();	                			
	                		} 
	                		
	    					// The first period being a night period is recorded in
	    					// Globals.nightFirst. The screens reached later from here read the
	    					// Globals fields.
	    					if ( (curCount == 0) && (slashToks[4].equals("night") == true) )
	    					{		
	    						globals = (Globals)getApplicationContext();
	    						globals.nightFirst = true;
	    					}
	                		
	    					// Token 5, with any query string removed, is the icon name looked up
	    					// in baseList. The first equal entry sets the id and ends the loop, so
	    					// an unknown name leaves the slot null.
	    					for (int nSub = 0; nSub < 34; nSub++)
	    					{				    		
	    						String iconFilename = slashToks[5];		
	    						int nQuery = iconFilename.indexOf("?");	    			    					
	    			           	if (nQuery != -1)
	    			        		iconFilename = iconFilename.substring(0, nQuery);	    	    	      
	    			        			    			        
	    			        	if (baseList[nSub].equals(iconFilename) == true)
	    			        	{  
	    			        		// Night periods get an "n" prefix, for example "ra" becomes
	    			        		// "nra". The exceptions are hurricane, tropical_storm, hz and
	    			        		// hot, which keep the day id, and three names with their own
	    			        		// night ids: "hi_shwrs" to "hi_nshwrs", "ra_sn" to "nshra" and
	    			        		// "hi_tsra" to "hi_ntsra".
	    			        		if (slashToks[4].equals("night") == true)
	    			        		{	
	    			        			if ( (natList[nSub].equals("hurricane") == false) && (natList[nSub].equals("tropical_storm") == false) && (natList[nSub].equals("hz") == false) && (natList[nSub].equals("hot") == false))
	    			        			{
	    			        				if (natList[nSub].equals("hi_shwrs") == true)
	    			    		        		iconIdStrings[curCount] = "hi_nshwrs";
	    			        				else
	    			        				if (natList[nSub].equals("ra_sn") == true)
	    			        					iconIdStrings[curCount] = "nshra";
	    			        				else
	    				        			if (natList[nSub].equals("hi_tsra") == true)
	    				        				iconIdStrings[curCount] = "hi_ntsra";
	    				        			else		    				        					    					    			        				    				        			
	    				        				iconIdStrings[curCount] = new StringBuffer().append("n").append(natList[nSub]).toString();
	    			        			}  
	    			        			else
	    			        				iconIdStrings[curCount] = natList[nSub]; 
	    			        		}	    			        		
	    			        		else   			    					    					
	    			        			iconIdStrings[curCount] = natList[nSub]; 
	    			        		
	    			        		break;
	    			        	}
	    					}   	                		    			                		    			
	                	}
	                }	                		                
	                    			    			    			    			
	                /* short forecast */    	  	    			
	    			nResult = forecastData.indexOf("shortForecast", nIconNdx);
	    			if (nResult != -1)
	    			{
	    				// +14 skips "shortForecast" and its closing quote. The short text is
	    				// stored as it is.
	    				int nShortFind = forecastData.indexOf('"', nResult + 14);
	    				if (nShortFind != -1)
	    				{
	    					int nShortEnd = forecastData.indexOf('"', nShortFind + 2);
	    					if (nShortEnd != -1)
	    					{
	    						shortDesc[curCount] = forecastData.substring(nShortFind + 1, nShortEnd).trim();    
		    				}
	    				}
	    			}
	    			
	    			/* detailed forecast */
	    			nResult = forecastData.indexOf("detailedForecast", nEnd);
	    			if (nResult != -1)
	    			{
	    				// +17 skips "detailedForecast" and its closing quote.
	    				int nDetailFind = forecastData.indexOf('"', nResult + 17);
	    				if (nDetailFind != -1)
	    				{
	    					int nDetailEnd = forecastData.indexOf('"', nDetailFind + 2);
	    					if (nDetailEnd != -1)
	    					{
	    						String tempValue = forecastData.substring(nDetailFind + 1, nDetailEnd).trim();
	    		    			
	    		    			StringBuffer detailForecast = new StringBuffer(tempValue);
	    		    			
	    		    			/* first sentence 'with a ...': keep only the text before the first comma */
	    		    			int nIndex = detailForecast.indexOf(".");
	    		    			// When the first sentence contains "with a", only the text up to
	    		    			// the first comma is kept, and a period is added.
	    		    			if ( (nIndex != -1) && detailForecast.substring(0, nIndex).contains("with a") )
	    		    			{
    		    					int nComma = detailForecast.indexOf(",");
    		    					if (nComma != -1)
    		    					{
    		    						String partForecast = detailForecast.substring(0, nComma);
    		    						detailForecast = new StringBuffer(partForecast);
    		    						detailForecast.append(".");
    		    					}
	    		    			}
	    		    				
	    		    			/* shorten the forecast text before parsing */
	    		    			while ( (nIndex = detailForecast.indexOf("thunderstorms")) != -1 )
	    		    			{
	    		    				// "thunderstorms" is 13 characters long and is replaced by
	    		    				// "T-storms" wherever it occurs.
	    		    				detailForecast = detailForecast.replace(nIndex, nIndex + 13, "T-storms");
	    		    			}
	    		    			
	    		    			while ( (nIndex = detailForecast.indexOf("then a ")) != -1 )      
    		                    {
    		    					// Every "then a " (7 characters) is removed.
    		    					detailForecast = detailForecast.replace(nIndex, nIndex + 7, "");
    		                    }
	    		    			    				    		    			
    		                    while ( (nIndex = detailForecast.indexOf(" and a")) != -1 )      
    		                    {
    		                    	// Every " and a" (6 characters) becomes a comma, which gives
    		                    	// the cut below a comma to stop at.
    		                    	detailForecast = detailForecast.replace(nIndex, nIndex + 6, ",");
    		                    }
    		                    
    		                    // Keeps the text up to the earlier of the second period and the
    		                    // first comma after the first period, then drops a final "Low" or
    		                    // "High" sentence. "Mostly sunny. High near 75, with calm wind."
    		                    // becomes "Mostly sunny. High near 75", then "Mostly sunny", then
    		                    // "Mostly sunny.". With no comma after the first period, nothing
    		                    // is cut.
    		                    nIndex = detailForecast.indexOf(".");
	    		    			if (nIndex != -1)
	    		    			{
	    		    				int nNextPeriod = detailForecast.indexOf(".", nIndex + 1);
	    		    				int nCommaNdx = detailForecast.indexOf(",", nIndex);
	    		    				
	    		    				if (nCommaNdx != -1)
	    		    				{	    		    					
	    		    					/* cut at the earlier of the second period and the comma */
	    		    					if ( (nNextPeriod != -1) && (nNextPeriod < nCommaNdx) )
		    		    					nCommaNdx = nNextPeriod;
	    		    					
	    		    					String sFirstSentence = "";
	    		    					boolean bNeedUpperCase = false;
	    		    					
	    		    					// A leading "A " is dropped and the next letter is
	    		    					// upper-cased, so "A chance of rain..." starts as "Chance
	    		    					// of rain".
	    		    					char leadChar = detailForecast.charAt(0);
	    		    					char nextChar = detailForecast.charAt(1);
	    		    					if ( (leadChar == 'A') && (nextChar == ' ') )
	    		    					{
	    		    						sFirstSentence = detailForecast.substring(2, nCommaNdx);	    		    					
	    		    						bNeedUpperCase = true;
	    		    					}	    		    					
	    		    					else    		    
	    		    					{
	    		    						sFirstSentence = detailForecast.substring(0, nCommaNdx);
	    		    					}	    		    					
	    		    					
	    		    					/* drop a trailing sentence starting with "Low" or "High" */
	    		    					int nLastPeriod = sFirstSentence.lastIndexOf(".");
	    		    					if (nLastPeriod != -1)
	    		    					{
	    		    						int nWordStart = nLastPeriod + 1;
	    		    						while ( (nWordStart < sFirstSentence.length()) && Character.isWhitespace(sFirstSentence.charAt(nWordStart)) )
	    		    							nWordStart++;
	    		    						
	    		    						int nWordEnd = nWordStart;
	    		    						while ( (nWordEnd < sFirstSentence.length()) && !Character.isWhitespace(sFirstSentence.charAt(nWordEnd)) )
	    		    							nWordEnd++;
	    		    						
	    		    						String equalTempStr = sFirstSentence.substring(nWordStart, nWordEnd);
	    		    						if (equalTempStr.equals("Low") || equalTempStr.equals("High"))
	    		    							sFirstSentence = sFirstSentence.substring(0, nLastPeriod);
	    		    					}	    		    						    		    				
	    		    					
	    		    					detailForecast = new StringBuffer(sFirstSentence);	    	    		    				
	    		    					if (bNeedUpperCase)
	    		    					{
		    		    					char firstChar = detailForecast.charAt(0);		    		    				        		    		    				        		    		    				
		    		    					char upperChar = Character.toUpperCase(firstChar);	    		    					
		    		    					detailForecast.setCharAt(0, upperChar);
	    		    					}
	    		    					detailForecast.append(".");
	    		    				}	    		    				
	    		    			}	    		    				    		    			    		    			    		    			
	    		    			
	    		    			// The merged text from combineDetailText is used when it is
	    		    			// non-empty; otherwise the shortened text is stored.
	    		    			String combinedText = combineDetailText(detailForecast.toString());
	    		    			if ( (combinedText != null) && (combinedText.length() > 0) )
	    		    				detailedForecast[curCount] = combinedText;
	    		    			else
	    		    				detailedForecast[curCount] = detailForecast.toString();	    		    			
	    	    			}
	    				}
	    			}	    	    			
    			 	    	
	            	curCount++;	            	 
            		// Moving nStart to the icon's closing quote makes the next indexOf("icon")
            		// find the following period.
            		nStart = nEnd;  
        		} 
    		}
    		
    		/* sync global data */
    		globals = (Globals)getApplicationContext();
			// Written whenever the response text is non-empty, even if no period was found, so
			// Globals then holds null entries and weekday 0 instead of the last place's forecast.
			globals.iconNames = iconIdStrings;
			globals.shortForecasts = shortDesc;
			globals.detailedForecasts = detailedForecast;    
			globals.forecastStartDay = nTzAdd;
    	}
    }
    	
    /**
     * Opens weather_twoDb, creating it if needed, and scans every locations row for a column-2
     * value equal to zipNew. It returns true on the first match. An empty table, a null or empty
     * zipNew, or an SQLiteException all give false.
     */
    protected final boolean hasSavedLocation(String zipNew)    
    {	              
    	Cursor cursorNew = null;
    	String getZip = "";   
    	boolean bRet = false;
    	try    	    
    	{    		
    		database = openOrCreateDatabase("weather_twoDb", SQLiteDatabase.CREATE_IF_NECESSARY, null);        	
        	if(database != null)        	
        	{
        		cursorNew = database.rawQuery("SELECT * FROM locations", null);                	
            	if(cursorNew != null)        	
            	{
        	    	// An empty table closes the database and returns false at once.
        	    	if(cursorNew.moveToFirst() == false)
        	    	{
        	    		database.close();
        	    		return false;
        	    	}
        	    	
    	    		do
    	    		{		    					    		       	    		
    	    			getZip = cursorNew.getString(2);
    	    			
    	    			/* compare requested zip against existing in database */
    	    			if ( (zipNew != null) && (zipNew.length() > 0) && (zipNew.equals(getZip) == true) )
    	    			{	        	    				
    	    				bRet = true;	        	    				
    	    				break;
    	    			}
    	    		} while (cursorNew.moveToNext() == true);              			        	    		        		            		            		
            	}   
        		
        		database.close();
        	}        		
        }
        catch(SQLiteException e)
        {
        }
    	
    	return bRet;
    }
		
	/**
	 * Sets up the screen once: it resets session preferences, runs the Play Services check,
	 * centres the layout on wide landscape screens, and stores screen measures in Globals and in
	 * preferences. It shows the license from info.jar until the license has been accepted.
	 */
	@Override				
	public void onCreate(Bundle savedInstanceState) 
	{				
		super.onCreate(savedInstanceState);
		
		latitude = "";
		longitude = "";
								
		SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);			
		SharedPreferences.Editor editor = sharedPref.edit();
		// Reset on each creation so the track-model toast can show again.
		editor.putBoolean("shown_track_model_toast", false);
		editor.commit();
	
		errorDismissed = false; 					  
		
		// Build.VERSION.SDK is the API level as a string. Below 23, the return value of
		// GooglePlayServicesUtil.isGooglePlayServicesAvailable is checked, and a nonzero result raises message 45. A
		// passing result is stored so the check is skipped on later starts.
		int nAPILevel = Integer.valueOf(Build.VERSION.SDK); 			

		boolean bSkipTest = sharedPref.getBoolean("bSkipGoogleTest", false);						
		if (bSkipTest == false)
		{	
			if (nAPILevel < 23)
			{	
				Toast toast = Toast.makeText(MainActivity.this, "Testing Google Play Services", Toast.LENGTH_LONG);
				if (toast != null) 
					toast.show();

				if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != 0) 
				{						
					StringBuffer alertBuf = new StringBuffer();
					alertBuf.append("\nAn updated version of Google Play Services ");
					alertBuf.append("is required for Google Maps V2 API.");

					Message errorMsg = messageHandler.obtainMessage();
					if (errorMsg != null) 
					{
						errorMsg.what = 45;
						errorMsg.obj = alertBuf.toString();
						messageHandler.sendMessage(errorMsg);
					}
				}
				else
				{
					editor.putBoolean("bSkipGoogleTest", true);					
					editor.commit();
				}
			}
			else
			{
				editor.putBoolean("bSkipGoogleTest", true);					
				editor.commit();
			}
		}
					
		setContentView(R.layout.locations);
		
		String testString = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE).getString("lastLat", "");			
		
		float fDisplayDensity = getResources().getDisplayMetrics().density;
				
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display device = windowManager.getDefaultDisplay();			    
		
		displayWidth = device.getWidth();
		int nWidth = device.getWidth();

		// Landscape screens wider than 1000 px get a fixed-width centred column instead of full
		// width: 500 px, or 768 px at density 2 or more.
		if( (nWidth > device.getHeight()) && (nWidth > 1000) )
		{
			LinearLayout wholeLayout = (LinearLayout)findViewById(R.id.location_main_layout);
			int nScreenWidth = 500;
			if(fDisplayDensity >= 2)
				nScreenWidth = 768;
			// These are RelativeLayout params, so the rule applies only when the main layout's
			// parent is a RelativeLayout.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nScreenWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
    		params.addRule(RelativeLayout.CENTER_HORIZONTAL);			    		
			wholeLayout.setLayoutParams(params);
		}
		
		globals = (Globals)getApplicationContext();		
		appContext = getApplication();
									
		sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);			
		editor = sharedPref.edit();
		editor.remove("item_selected");
		editor.commit();
		
		// The caches live in Globals, which lasts as long as the process. They are created only
		// when missing, so a recreated activity keeps their entries.
		if (globals.iconCache == null)
		{
			globals.iconCache = new Hashtable();
		}
		if (globals.secondaryTable == null)
		{
			globals.secondaryTable = new Hashtable();
		}
		
		/* initial flag conditions for forecast */									
		globals.forecastShown = false;
		// For a new activity instance, every screen-shown flag starts false and firstRun starts
		// true.
		globals.radarShown = false;
		globals.warningsShown = false;			
		globals.mapShown = false;
		globals.satelliteShown = false;
		globals.discussionShown = false;
		globals.firstRun = true;

		Context applicationContext = this.getApplicationContext();
		globals.context = applicationContext;			
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
	    this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);       
	    		    
	    int status_bar_height = 0;
	    // The platform dimen status_bar_height is looked up by name. getIdentifier returns 0 when
	    // it does not exist, and the height then stays 0.
	    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) 
	    {		    	
	        status_bar_height = getResources().getDimensionPixelSize(resourceId);
	    }
	    						    				    								    
	    // usableHeight is the height minus the status bar.
	    int usableHeight = displayMetrics.heightPixels - status_bar_height;		    		    					    				    		
		screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;			
		
		globals.usableHeight = usableHeight;
		globals.screenWidth = screenWidth;						
		
		editor = sharedPref.edit();
		editor.putFloat("display_density", fDisplayDensity);
		editor.putBoolean("show_discussion", false);
		editor.commit();
						
		/* menu item width holder, later shared for all activities */					
		int nMenuItemWidth = 0, nScreenSize = 0, dpi = 0, nScreenLayoutSize = 0;
		float fScale = 2.0f;  
		dpi = displayMetrics.densityDpi;			
		// Larger screen side / 7 + 20. A 1920 x 1080 screen gives 1920 / 7 = 274 by integer
		// division, so 294.
		nMenuItemWidth = screenHeight > screenWidth ? screenHeight : screenWidth;
		nMenuItemWidth = (nMenuItemWidth / 7) + 20;
		
		// Size classes from the larger side: over 1500 is 3 with scale 3.0, over 900 is 2, over
		// 700 is 1 with scale 1.5, and anything else is 0. Classes 2 and 0 keep the default scale
		// 2.0.
		if ((screenHeight > 1500) || (screenWidth > 1500)) 
		{	
			nScreenSize = 3;
			fScale = 3.0f;
		}
		else if ((screenHeight > 900) || (screenWidth > 900)) 
		{	
			nScreenSize = 2;
		}
		else if ((screenHeight > 700) || (screenWidth > 700)) 
		{	
			nScreenSize = 1;
			fScale = 1.5f;
		}			
		else
		{
			nScreenSize = 0;
		}
		
		Configuration configuration = getResources().getConfiguration();
		int screenLayout = 0;			
		try
		{
			// Reads Configuration.screenLayout by reflection; any failure leaves 0. The low four
			// bits are the size bits, the same bits as SCREENLAYOUT_SIZE_MASK.
			screenLayout = configuration.getClass().getDeclaredField("screenLayout").getInt(configuration);
			screenLayout &= 0x0F;
        }
        catch(Exception e)
        {
        }
					
		// Small, normal and large map to 0, 1 and 2. Extra large and undefined map to -1, which is
		// stored as screen_size.
		if(screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL)
			nScreenLayoutSize = 0;
		else
		if(screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL)
			nScreenLayoutSize = 1;
		else
		if(screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
			nScreenLayoutSize = 2;
		else
			nScreenLayoutSize = -1;
								
		editor = sharedPref.edit();
		editor.putInt("current_coast", 0);
		editor.remove("wind_data_error");
		editor.remove("find_no_zip");
		editor.putInt("screen_size", nScreenLayoutSize);
		editor.putInt("menu_item_width", nMenuItemWidth);			
		editor.putFloat("scale", fScale);			
		// Stores widthPixels in portrait and heightPixels in landscape, so the value comes from
		// the side that is horizontal in portrait. An undefined orientation writes nothing.
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)		
			editor.putInt("display_width", displayMetrics.widthPixels);
		else
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
			editor.putInt("display_width", displayMetrics.heightPixels);
		editor.putInt("display_size", nScreenSize);			
		editor.commit();
				
		displayCity = "";
		progressDialog = null;
		errorDialog = null;			
		
		boolean bEulaAgreed = false;						
		// Fills in defaults from the preferences XML without overwriting values already set
		// (readAgain is false).
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		bEulaAgreed = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE).getBoolean("bEulaAgree", false);
		if (bEulaAgreed == false)			
		{
			eulaAgreed = false;
							
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			editor = prefs.edit();    			
			editor.putBoolean("Show_X_Toast", true);
			editor.commit();						
			
			String eulaString = "";
			// The license is read into a zero-filled 5 KB buffer, so longer text is cut off.
			int bufLimit = 5*1024;
			byte[] locBuf = null;
			int i = 0;
							
			locBuf = new byte[bufLimit];
			for (i = 0; i < bufLimit; i++)
				locBuf[i] = 0;
			
			JarInputStream jarStream = null;								
			InputStream is = null;
			
			/* the license text is the first entry of info.jar */
			try
			{
				is = getAssets().open("info.jar");
				// The license is the first jar entry; getNextEntry positions the stream at its
				// data.
				jarStream = new JarInputStream(is);
				jarStream.getNextEntry();
									
				i = 0;
				int bytesRead = 0;
				while (bufLimit > 0) 
				{				
					try
					{
						// A read error leaves bytesRead at its last value, so the loop moves forward
						// by that amount again. Only -1 or a full buffer stops it.
						bytesRead = jarStream.read(locBuf, i, bufLimit);
					}
					catch(IOException e)
					{
					}
					
					if (bytesRead == -1)
						break;
					
					i += bytesRead;
					bufLimit -= bytesRead;
				}								
			}
			catch(IOException e)										
			{
			}
			finally
			{
				if (is != null) 
				{
					try 
					{
						is.close();
					}
					catch(IOException e)
					{
					}	
				}		
			}
										
			// The whole 5 KB buffer becomes the String, so short text is followed by zero
			// characters. trim removes them because they sort below the space character.
			eulaString = new String(locBuf);			            			            
            AlertDialog.Builder alertBox = new AlertDialog.Builder(this);		           
            alertBox.setCancelable(false);
            alertBox.setIcon(0);
	       	alertBox.setTitle("End-User License Agreement");
	       	
            if (eulaString.equals("") == false)
            {
            	alertBox.setMessage(eulaString.trim());
            	alertBox.setPositiveButton("I Agree", eulaListener);				
 			    alertBox.setNegativeButton("I Decline", eulaListener);
 			    
            	errorDialog = alertBox.create();
            	if (errorDialog != null)
	            	errorDialog.show();
            }
            // Returns without setting eulaAgreed. eulaListener sets it when the user agrees, and
            // LocationLookupThread waits until then.
            return;
		}
		
		// The agreement was stored on an earlier start.
		eulaAgreed = true;						
	}			
		
	@Override
	protected void onDestroy() 
	{					
		super.onDestroy();
		
		// from_back is cleared when this activity is destroyed, so the next instance's onStart and
		// onResume do not see it.
		SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("from_back");
		editor.commit();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{		
	    // Records only the release of the back key, in hit_back. The key is still dispatched as
	    // usual.
	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) 
	    {   
	    	SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("hit_back", true);
			editor.commit();
	    }
	    
	    return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Takes the first fix only. It stores the coordinates for LocationLookupThread, unregisters
	 * the listener, and clears the field so the worker does not unregister it again.
	 */
	protected final class LocationUpdateListener implements LocationListener 
	{			
		@Override
		public final void onLocationChanged(Location location) 
		{						
			locationFound = true;
			currentLatitude = location.getLatitude();			
			currentLongitude = location.getLongitude();
						
			try
			{
				locationManager.removeUpdates(locationListener);
			}
			catch(Exception e)
			{
			}
			locationListener = null;
		}

		@Override
		public final void onProviderDisabled(String provider) 
		{
		}

		@Override
		public final void onProviderEnabled(String provider) 
		{
		}

		@Override
		public final void onStatusChanged(String provider, int status, Bundle extras) 
		{
		}
	}
	
	/**
	 * Runs one place through lookup and fetch. A new place gets its nearest stations and radar
	 * from the info.jar tables, its grid from the points service and its county zone, and is
	 * inserted into locations; a saved place takes these from its row. It then writes the place to
	 * preferences, fetches the GeoJSON and hourly forecasts into Globals, and opens
	 * ThirtySixHourActivity when a latitude is set.
	 */
	protected final class DataThread extends Thread
	{
		@Override
		public final void run()
		{
			try
			{
				// Blocks while another DataThread holds the permit. The permit is released below,
				// before the forecast screen opens.
				lookupSemaphore.acquire();
			}
			catch (InterruptedException e1)
			{
			}
			
			// A place is treated as new when searchQuery is non-empty or the add_location
			// preference is set.
			boolean bAddLocation = (searchQuery != null) && (searchQuery.length() > 0);
			SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			if (sharedPref.getBoolean("add_location", false))
				bAddLocation = true;
			
			// Runs before any database access below.
			WeatherUtils.ensureDatabase(getApplication());
			
			if (bAddLocation)
			{
				savedLatitude = latitude;
				savedLongitude = longitude;
				
				// Only places not saved under zipCode are looked up. A saved zip takes the else
				// branch and reuses its row.
				if (hasSavedLocation(zipCode) == false)
				{
					// Zero-filled 60 KB, 14 KB and 52 KB buffers for the station, radar and
					// county-zone tables. Longer entries are cut off at these sizes.
					byte[] stationBuf = new byte[61440];
					byte[] radarBuf = new byte[14336];
					byte[] zoneBuf = new byte[53248];
					for (int i = 0; i < 61440; i++)
						stationBuf[i] = 0;
					for (int i = 0; i < 14336; i++)
						radarBuf[i] = 0;
					for (int i = 0; i < 53248; i++)
						zoneBuf[i] = 0;
					
					/* info.jar entries after the license: stations, radars, county zones */
					InputStream is = null;
					try
					{
						is = getAssets().open("info.jar");
						JarInputStream jarStream = new JarInputStream(is);
						// Entry 1 is the license, so two getNextEntry calls reach the station
						// table, and each later call moves to the next table.
						jarStream.getNextEntry();
						jarStream.getNextEntry();
						
						int nOffset = 0;
						int nRead = 0;
						// Reads until the buffer is full or the entry ends (-1). Each read asks
						// only for the bytes still free.
						for (int nLeft = 61440; nLeft > 0; nLeft -= nRead)
						{
							try
							{
								nRead = jarStream.read(stationBuf, nOffset, nLeft);
							}
							catch (IOException e)
							{
							}
							if (nRead == -1)
								break;
							nOffset += nRead;
						}
						
						jarStream.getNextEntry();
						nOffset = 0;
						nRead = 0;
						for (int nLeft = 14336; nLeft > 0; nLeft -= nRead)
						{
							try
							{
								nRead = jarStream.read(radarBuf, nOffset, nLeft);
							}
							catch (IOException e)
							{
							}
							if (nRead == -1)
								break;
							nOffset += nRead;
						}
						
						jarStream.getNextEntry();
						nOffset = 0;
						nRead = 0;
						for (int nLeft = 53248; nLeft > 0; nLeft -= nRead)
						{
							try
							{
								nRead = jarStream.read(zoneBuf, nOffset, nLeft);
							}
							catch (IOException e)
							{
							}
							if (nRead == -1)
								break;
							nOffset += nRead;
						}
					}
					catch (IOException e)
					{
						Log.d("MainActivity", "\nException: " + e.toString());
					}
					finally
					{
						if (is != null)
						{
							try
							{
								is.close();
							}
							catch (IOException e)
							{
							}
						}
					}
					
					/* nearest two stations of the same state: state, lat, lon, id */
					String stationData = new String(stationBuf);
					// Station table: "~"-separated fields, four per station (state, latitude,
					// longitude, id).
					ArrayList stationList = new ArrayList();
					String latStr = latitude;
					String lonStr = longitude;
					if (stationData.length() > 0)
					{
						StringTokenizer tokenizer = new StringTokenizer(stationData, "~");
						while (tokenizer.hasMoreTokens())
							stationList.add(tokenizer.nextToken());
					}
					
					double placeLat = 0.0;
					double placeLon = 0.0;
					double siteLat = 0.0;
					double siteLon = 0.0;
					if (stationList.size() > 0)
					{
						int size = stationList.size();
						boolean bStateFound = false;
						int nBest = 0;
						int nSecond = 0;
						double dBest = 99999.0;
						double dSecond = 99999.0;
						// Only stations in stateCode are measured. A state's stations are expected
						// to be listed together: the first row of another state after a match ends
						// the scan.
						for (int i = 0; i < size; i += 4)
						{
							String stationState = "";
							if (i < stationList.size())
								stationState = (String)stationList.get(i);
							
							if ( (stateCode != null) && (stateCode.length() > 0) )
							{
								if (stationState.equals(stateCode))
								{
									String stationLat = "";
									if (i + 1 < stationList.size())
										stationLat = (String)stationList.get(i + 1);
									String stationLon = "";
									if (i + 2 < stationList.size())
										stationLon = (String)stationList.get(i + 2);
									
									try
									{
										// A value that fails to parse leaves the four coordinates
										// at their previous values, not 0. A bad station row is
										// therefore compared using the coordinates of the row
										// before it.
										placeLat = Double.parseDouble(latStr);
										placeLon = Double.parseDouble(lonStr);
										siteLat = Double.parseDouble(stationLat);
										siteLon = Double.parseDouble(stationLon);
									}
									catch (NumberFormatException e)
									{
									}
									
									/* haversine distance in km */
									double dLat = Math.toRadians(siteLat - placeLat);
									double dLon = Math.toRadians(siteLon - placeLon);
									double lat1 = Math.toRadians(placeLat);
									double lat2 = Math.toRadians(siteLat);
									double hav = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
											+ Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0) * Math.cos(lat1) * Math.cos(lat2);
									// Earth radius 6372.8 km. A one-degree latitude step gives hav
									// = sin²(0.008727) ≈ 7.6e-5 and asin(√hav) ≈ 0.008727; times 2
									// × 6372.8 that is about 111.2 km.
									double dist = Math.asin(Math.sqrt(hav)) * 2.0 * 6372.8;
									
									// Keeps the two nearest stations: a new best pushes the old
									// best to second. For example, 12 km then 5 km gives best 5
									// and second 12. If no row is in the state, both stay at index
									// 0, the first station.
									if (dist < dBest)
									{
										nSecond = nBest;
										dSecond = dBest;
										nBest = i;
										dBest = dist;
									}
									else if (dist < dSecond)
									{
										nSecond = i;
										dSecond = dist;
									}
									bStateFound = true;
								}
								else if (bStateFound)
									break;
							}
						}
						
						// stations is "#" + best id + "#" + second id, the format that the
						// saved-row branch splits on.
						StringBuffer stationsBuf = new StringBuffer();
						stationsBuf.append("#");
						if (nBest + 3 < stationList.size())
							stationsBuf.append((String)stationList.get(nBest + 3));
						stationsBuf.append("#");
						if (nSecond + 3 < stationList.size())
							stationsBuf.append((String)stationList.get(nSecond + 3));
						stations = stationsBuf.toString();
						
						stationId = "";
						if (nBest + 3 < stationList.size())
							stationId = (String)stationList.get(nBest + 3);
						editor.putString("stationId", stationId);
						editor.commit();
					}
					
					/* nearest radar: name, lat, lon, lat top, lon top, lat bottom, lon bottom */
					String radarData = new String(radarBuf);
					ArrayList radarList = new ArrayList();
					StringTokenizer radarTokenizer = new StringTokenizer(radarData, "~");
					while (radarTokenizer.hasMoreTokens())
						radarList.add(radarTokenizer.nextToken());
					
					int nRadar = 0;
					if (radarList.size() > 0)
					{
						int size = radarList.size();
						double dBest = 99999.0;
						// Radar table: seven fields per radar (name, latitude, longitude, top
						// latitude, top longitude, bottom latitude, bottom longitude). The nearest
						// of all radars is kept, with no state filter, and index 0 is used when
						// there are none.
						for (int i = 0; i < size; i += 7)
						{
							String radarLat = "";
							if (i + 1 < radarList.size())
								radarLat = (String)radarList.get(i + 1);
							String radarLon = "";
							if (i + 2 < radarList.size())
								radarLon = (String)radarList.get(i + 2);
							
							try
							{
								placeLat = Double.parseDouble(latStr);
								placeLon = Double.parseDouble(lonStr);
								siteLat = Double.parseDouble(radarLat);
								siteLon = Double.parseDouble(radarLon);
							}
							catch (NumberFormatException e)
							{
							}
							
							double dLat = Math.toRadians(siteLat - placeLat);
							double dLon = Math.toRadians(siteLon - placeLon);
							double lat1 = Math.toRadians(placeLat);
							double lat2 = Math.toRadians(siteLat);
							double hav = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
									+ Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0) * Math.cos(lat1) * Math.cos(lat2);
							double dist = Math.asin(Math.sqrt(hav)) * 2.0 * 6372.8;
							
							if (dist < dBest)
							{
								nRadar = i;
								dBest = dist;
							}
						}
					}
					
					radarName = "";
					if ( (nRadar >= 0) && (nRadar < radarList.size()) )
						radarName = (String)radarList.get(nRadar);
					radarLatTop = "";
					if (nRadar + 3 < radarList.size())
						radarLatTop = (String)radarList.get(nRadar + 3);
					radarLonTop = "";
					if (nRadar + 4 < radarList.size())
						radarLonTop = (String)radarList.get(nRadar + 4);
					radarLatBottom = "";
					if (nRadar + 5 < radarList.size())
						radarLatBottom = (String)radarList.get(nRadar + 5);
					radarLonBottom = "";
					if (nRadar + 6 < radarList.size())
						radarLonBottom = (String)radarList.get(nRadar + 6);
					
					editor.putString("radar_name", radarName);
					editor.commit();
					
					/* look up the forecast grid of this point */
					StringBuffer pointBuf = new StringBuffer().append(WeatherUtils.decodeText("xMOunB2>%cvq]{kCv+i8xK#ipxk.@DAbPDdBAo8T"));
					if ( (latitude != null) && (latitude.length() > 0) && (longitude != null) && (longitude.length() > 0) )
					{
						// The point lookup is made only when both coordinates are set. GridThread
						// fills gridId, gridX and gridY, and this thread polls every 100 ms until
						// it is done.
						gridPointUrl = pointBuf.append(latitude).append(",").append(longitude).toString();
						gridDone = false;
						gridThread = new GridThread();
						gridThread.start();
						while (gridDone == false)
						{
							try
							{
								Thread.sleep(100);
							}
							catch (InterruptedException e)
							{
							}
						}
					}
					
					/* county zone: zone id, county name */
					String zoneData = new String(zoneBuf);
					ArrayList zoneList = new ArrayList();
					countyZone = "";
					// County names are put into the table's form: "Saint Louis County" becomes
					// "St. Louis County" and then "St. Louis".
					String county = countyName;
					if (county.startsWith("Saint "))
					{
						StringBuffer countyBuf = new StringBuffer();
						countyBuf.append("St.");
						int nSpace = county.indexOf(" ");
						if (nSpace != -1)
							countyBuf.append(county.substring(nSpace));
						county = countyBuf.toString();
					}
					if (county.endsWith("County"))
					{
						int nCounty = county.indexOf("County");
						if (nCounty != -1)
							county = county.substring(0, nCounty).trim();
					}
					
					StringTokenizer zoneTokenizer = new StringTokenizer(zoneData, "~");
					while (zoneTokenizer.hasMoreTokens())
						zoneList.add(zoneTokenizer.nextToken());
					
					if (zoneList.size() > 0)
					{
						int size = zoneList.size();
						boolean bStateFound = false;
						// Zone table: pairs of zone id and county name. Only zone ids starting
						// with stateCode are searched, the first exact county match wins, and
						// leaving the state's block stops the scan. No match leaves countyZone as
						// "".
						for (int i = 0; i < size; i += 2)
						{
							String zoneId = "";
							if (i < zoneList.size())
								zoneId = (String)zoneList.get(i);
							
							if (zoneId.startsWith(stateCode))
							{
								String zoneCounty = "";
								if (i + 1 < zoneList.size())
									zoneCounty = (String)zoneList.get(i + 1);
								if (zoneCounty.equals(county))
								{
									countyZone = zoneId;
									break;
								}
								bStateFound = true;
							}
							else if (bStateFound)
								break;
						}
					}
					
					/* save the new location */
					zipCode = searchQuery;
					// The zip saved is searchQuery, the query or zip that started this search.
					// zipCode is replaced by it for the label and the preferences below.
					String dbCity = cityName;
					String dbState = stateCode;
					String dbZip = zipCode;
					String dbCounty = countyName;
					String dbCountyZone = countyZone;
					String dbLat = latitude;
					String dbLon = longitude;
					String dbStations = stations;
					String dbRadarName = radarName;
					String dbRadarLatTop = radarLatTop;
					String dbRadarLonTop = radarLonTop;
					String dbRadarLatBottom = radarLatBottom;
					String dbRadarLonBottom = radarLonBottom;
					String dbGridX = gridX;
					String dbGridY = gridY;
					String dbGridId = gridId;
					
					// Stores the zip before the insert, so it is set even when the insert fails.
					if ( (dbZip != null) && (dbZip.equals("") == false) )
					{
						SharedPreferences.Editor zipEditor = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE).edit();
						zipEditor.putString("zip", dbZip);
						zipEditor.commit();
					}
					
					try
					{
						// Inserts one row with every value found above and count 0. An
						// SQLiteException is logged and skips the insert, but the forecast fetch
						// below still runs.
						database = openOrCreateDatabase("weather_twoDb", Context.MODE_PRIVATE, null);
						if (database != null)
						{
							ContentValues values = new ContentValues();
							values.put("city", dbCity);
							values.put("state", dbState);
							values.put("zipcode", dbZip);
							values.put("county", dbCounty);
							values.put("county_zone", dbCountyZone);
							values.put("lat", dbLat);
							values.put("lon", dbLon);
							values.put("station", dbStations);
							values.put("radar_name", dbRadarName);
							values.put("radar_lat_top", dbRadarLatTop);
							values.put("radar_lon_top", dbRadarLonTop);
							values.put("radar_lat_bottom", dbRadarLatBottom);
							values.put("radar_lon_bottom", dbRadarLonBottom);
							values.put("gridx", dbGridX);
							values.put("gridy", dbGridY);
							values.put("grid_id", dbGridId);
							values.put("count", Integer.valueOf(0));
							database.insert("locations", null, values);
						}
					}
					catch (SQLiteException e)
					{
						Log.d("MainActivity", "Exception: " + e);
					}
					finally
					{
						if (database != null)
							database.close();
					}
					
					SharedPreferences zonePref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
					zonePref.edit();
					String zone = zonePref.getString("zone", "");
					if (zone != null)
						zone.length();
				}
				else
				{
					// The place is saved already: its stations, radar, zone and grid come from
					// its row, not from the place shown before.
					ArrayList row = WeatherUtils.loadLocation(MainActivity.this, zipCode);
					countyZone = (String)row.get(4);
					stations = (String)row.get(7);
					// stations has the form "#id1#id2", so the text between the first and second
					// '#' is the nearest station: "#A1#B2" gives "A1".
					stationId = stations.length() > 1 ? stations.substring(1, stations.indexOf('#', 1)) : "";
					radarName = (String)row.get(8);
					radarLatTop = (String)row.get(9);
					radarLonTop = (String)row.get(10);
					radarLatBottom = (String)row.get(11);
					radarLonBottom = (String)row.get(12);
					gridX = (String)row.get(13);
					gridY = (String)row.get(14);
					gridId = (String)row.get(15);
				}
			}
			
			if ( (cityName != null) && (cityName.equals("") == false) )
			{
				// Label "City, ST (zip)". SavedLocationsThread and onResume take the zip from
				// between the parentheses of this form.
				StringBuffer labelBuf = new StringBuffer().append(cityName).append(", ").append(stateCode)
						.append(" (").append(zipCode).append(")");
				locationLabel = labelBuf.toString();
			}
			
			// Empty values are skipped so that a lookup that found nothing does not overwrite a
			// stored value; but a place with no county zone has none, not the last place's.
			if ( (latitude != null) && (latitude.equals("") == false) )
				editor.putString("lat", latitude);
			if ( (longitude != null) && (longitude.equals("") == false) )
				editor.putString("lon", longitude);
			if ( (stateCode != null) && (stateCode.equals("") == false) )
				editor.putString("state", stateCode);
			if ( (zipCode != null) && (zipCode.equals("") == false) )
				editor.putString("zip", zipCode);
			if ( (stations != null) && (stations.equals("") == false) )
				editor.putString("stations", stations);
			if ( (stationId != null) && (stationId.equals("") == false) )
				editor.putString("stationId", stationId);
			if (countyZone != null)
				editor.putString("countyZone", countyZone);
			if ( (radarName != null) && (radarName.equals("") == false) )
				editor.putString("radarId", radarName);
			if ( (radarLatTop != null) && (radarLatTop.equals("") == false) )
				editor.putString("radarLatTop", radarLatTop);
			if ( (radarLonTop != null) && (radarLonTop.equals("") == false) )
				editor.putString("radarLonTop", radarLonTop);
			if ( (radarLatBottom != null) && (radarLatBottom.equals("") == false) )
				editor.putString("radarLatBottom", radarLatBottom);
			if ( (radarLonBottom != null) && (radarLonBottom.equals("") == false) )
				editor.putString("radarLonBottom", radarLonBottom);
			if ( (gridX != null) && (gridX.equals("") == false) )
				editor.putString("gridX", gridX);
			if ( (gridY != null) && (gridY.equals("") == false) )
				editor.putString("gridY", gridY);
			if ( (gridId != null) && (gridId.equals("") == false) )
				editor.putString("gridId", gridId);
			// Written even when null, unlike the values above.
			editor.putString("location", locationLabel);
			editor.commit();
			
			new StringBuffer(18432);
			new StringBuffer(18432);
			
			Calendar instance = Calendar.getInstance();
			// Today's weekday, 1 for Sunday to 7 for Saturday, for later screens.
			int today = instance.get(Calendar.DAY_OF_WEEK);
			globals = (Globals)getApplicationContext();
			globals.today = today;
			
			Format format = new SimpleDateFormat("yyyy-MM-dd");
			// todayDate is today and forecastEndDate is eight days later, both as yyyy-MM-dd.
			todayDate = format.format(instance.getTime());
			instance.add(Calendar.DATE, 8);
			forecastEndDate = format.format(instance.getTime());
			
			// Forecast URL: the decoded base followed by gridId/gridX,gridY/forecast, using grid
			// values from GridThread or from the saved row.
			String forecastUrl = new StringBuffer().append(WeatherUtils.decodeText("xMOunB2>%cvq]{kCv+i8xK#ipxk.@Dxl4Y%AbPDdBAo8T"))
					.append(gridId).append('/').append(gridX).append(",").append(gridY)
					.append("/forecast").toString();
			StringBuffer forecastBuf = new StringBuffer();
			String[] fetchError = new String[1];
			weatherFetcher = new GeoJsonFetchThread(appContext, forecastBuf, forecastUrl, fetchError);
			weatherFetcher.start();
			// GeoJsonFetchThread.finished is static, so this wait cannot tell one fetch from another
			// running at the same time. The semaphore keeps DataThreads from overlapping.
			while (GeoJsonFetchThread.finished == false)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
			
			// The text is parsed only when the fetcher left no error text; otherwise Globals keeps
			// its earlier forecast arrays.
			if ( (fetchError[0] == null) || (fetchError[0].equals("")) )
				parseForecast(forecastBuf);
			
			// The flags are cleared before the thread starts so a result left from an earlier run
			// is not read.
			serverFailed = false;
			forecastDone = false;
			forecastThread = new ForecastThread();
			forecastThread.start();
			while (forecastDone == false)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
			
			if (serverFailed)
			{
				serverFailed = false;
				Message errorMsg = messageHandler.obtainMessage();
				if (errorMsg != null)
				{
					errorMsg.what = 46;
					errorMsg.obj = "Server connection failed.\nWait and try again.";
					messageHandler.sendMessage(errorMsg);
				}
			}
			
			// Released before the activity switch so a DataThread waiting in acquire can go on.
			lookupSemaphore.release();
			
			if ( (latitude != null) && (latitude.equals("") == false) )
			{
				// Sets dontShow so that location toasts from message 12 are hidden once a place is
				// shown, and stores the main menu mode for the next screen.
				ready = false;
				SharedPreferences.Editor showEditor = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE).edit();
				showEditor.putBoolean("dontShow", true);
				showEditor.putInt("menuMode", mainMenuMode);
				showEditor.commit();
				
				globals = (Globals)getApplicationContext();
				globals.locationChosen = true;
				
				Intent intent = new Intent(getBaseContext(), ThirtySixHourActivity.class);
				// If ThirtySixHourActivity is already in the task, CLEAR_TOP closes the activities
				// above it before it is shown.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return;
			}
			
			Message doneMsg = messageHandler.obtainMessage();
			if (doneMsg != null)
			{
				doneMsg.what = 2;
				messageHandler.sendMessage(doneMsg);
			}
		}
	}
	
	/**
	 * Fetches the hourly XML forecast for the stored coordinates and copies its value blocks into
	 * Globals: hours, first weekday, temperatures, dew points, wind, precipitation chance,
	 * humidity, direction, a third temperature block and gusts. forecastDone is set at the end in
	 * every case, and serverFailed is set in the else branch.
	 */
	final class ForecastThread extends Thread
	{
		@Override
		public final void run()
		{
			StringBuffer dataBuf = new StringBuffer();
			StringBuffer urlBuf = new StringBuffer();
			urlBuf.append(WeatherUtils.decodeText("xMOunB2>%cw]zZ3v{%C2e{y(nBzblae[Y9Cfhk>]lU{EDyC6NtA6FeEBuH-?"));
			int nIndex = 0;
			// The coordinates come from the lat and lon preferences, which DataThread writes just
			// before starting this thread.
			SharedPreferences sharedPref = appContext.getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
			urlBuf.append(sharedPref.getString("lat", ""));
			urlBuf.append("&lon=");
			urlBuf.append(sharedPref.getString("lon", ""));
			urlBuf.append(WeatherUtils.decodeText("cpRG^Bx0K8wJ:Nrxk8D@y^.u0oDUD2"));
			
			BufferedReader reader = null;
			HttpURLConnection connection = null;
			int nAttempt = 0;
			int nFailed = 0;
			// Up to 5 attempts. Success needs HTTP 200 and more than 1500 characters. A shorter or
			// failed response waits 3 s and tries again, with dataBuf emptied.
			while (nAttempt < 5)
			{
				connection = null;
				// Emptied on every attempt so a short or failed reply is not joined to the next
				// one.
				dataBuf.setLength(0);
				try
				{
					connection = (HttpURLConnection) new URL(urlBuf.toString()).openConnection();
					connection.setRequestMethod("GET");
					connection.setRequestProperty("User-Agent", "Mozilla/5.0");
					if (connection.getResponseCode() == 200)
					{
						reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						String line;
						while ((line = reader.readLine()) != null)
							dataBuf.append(line);
						
						if (dataBuf.length() > 1500)
						{
							nFailed = 0;
							break;
						}
					}
					
					try
					{
						Thread.sleep(3000);
					}
					catch (InterruptedException e)
					{
					}
					nFailed = 1;
				}
				catch (IOException e)
				{
					nFailed = 0;
					Log.d("MainActivity", "Exception: " + e.toString());
				}
				finally
				{
					if (reader != null)
					{
						try
						{
							reader.close();
							reader = null;
						}
						catch (IOException e)
						{
						}
					}
				}
				nAttempt++;
			}
			
			if (connection != null)
				connection.disconnect();
			
			if (nFailed == 0)
			{
				// The reply is read by searching for tag text, not with an XML parser.
				String data = dataBuf.toString();
				if ( (data != null) && (data.length() > 0) )
				{
					/* hours of the time layout */
					ArrayList hourList = new ArrayList();
					String firstDate = "";
					int nPos = 0;
					int nCount = 0;
					while ((nPos = data.indexOf("<start-valid-time>", nPos)) != -1)
					{
						// The hour is the two characters after the 'T' of each start time, so
						// "...T06:00..." gives "06", parsed as 6.
						int nT = data.indexOf("T", nPos);
						if (nT != -1)
						{
							// +18 skips "<start-valid-time>". The date before the 'T' is taken
							// from the first time only.
							if (nCount == 0)
								firstDate = data.substring(nPos + 18, nT).trim();
							hourList.add(data.substring(nT + 1, nT + 3));
						}
						// Moving nPos forward by 2 is enough for the next search to pass this tag.
						nPos += 2;
						nCount++;
					}
					
					// Entries that do not parse stay 0.
					int[] hours = new int[hourList.size()];
					for (int i = 0; i < hourList.size(); i++)
					{
						try
						{
							hours[i] = Integer.parseInt((String)hourList.get(i));
						}
						catch (NumberFormatException e)
						{
						}
					}
					globals = (Globals)getApplicationContext();
					globals.hours = hours;
					
					if ( (firstDate != null) && (firstDate.length() > 0) )
					{
						StringTokenizer tokenizer = new StringTokenizer(firstDate, "-");
						String[] dateToks = new String[tokenizer.countTokens()];
						int nTok = 0;
						while (tokenizer.hasMoreTokens())
						{
							dateToks[nTok] = tokenizer.nextToken();
							nTok++;
						}
						
						int year = 0;
						int mon = 0;
						int day = 0;
						try
						{
							year = Integer.parseInt(dateToks[0]);
							mon = Integer.parseInt(dateToks[1]);
							day = Integer.parseInt(dateToks[2]);
						}
						catch (NumberFormatException e)
						{
						}
						
						mon -= 1;
						if (mon < 0)
							mon = 0;
						Calendar cal = Calendar.getInstance();
						cal.set(year, mon, day);
						// Replaces the weekday that parseForecast set with the weekday of this
						// reply's first date, computed the same way.
						globals.forecastStartDay = cal.get(Calendar.DAY_OF_WEEK);
					}
					
					/* first temperature block */
					int nNdx = data.indexOf("<temperature", nPos);
					// After the time loop nPos is -1. String.indexOf treats a negative start as 0,
					// so this search, and the later ones that use nPos, start at the beginning of
					// the text.
					int nClose;
					if (nNdx != -1)
					{
						ArrayList valueList = new ArrayList();
						nClose = data.indexOf("</temperature>", nNdx);
						if (nClose != -1)
						{
							while (true)
							{
								nNdx = data.indexOf("<value", nNdx);
								if (nNdx == -1)
									break;
								if (nNdx != -1)
								{
									if (nNdx > nClose)
										break;
									// +7 is the first character after "<value>". A value tag whose
									// seventh character is 'x' is stored as -999; any other value
									// is the text up to "</value>", so "<value>72</value>" gives
									// "72".
									int nValue = nNdx + 7;
									if (data.charAt(nValue) == 'x')
										valueList.add("-999");
									else
									{
										int nValueEnd = data.indexOf("</value>", nNdx);
										if (nValueEnd != -1)
											valueList.add(data.substring(nValue, nValueEnd));
									}
								}
								// Steps past this <value so the next search finds the following
								// one. A value past the block's closing tag ends the loop.
								nNdx += 2;
							}
						}
						int[] values = new int[valueList.size()];
						for (int i = 0; i < valueList.size(); i++)
						{
							try
							{
								values[i] = Integer.parseInt((String)valueList.get(i));
							}
							catch (NumberFormatException e)
							{
							}
						}
						// Each block's values are stored in the order they appear.
						globals.temperatures = values;
					}
					else
						nClose = 0;
					
					/* second temperature block */
					nNdx = data.indexOf("<temperature", nClose);
					// Each block search starts at the previous block's closing tag.
					if (nNdx != -1)
					{
						ArrayList valueList = new ArrayList();
						nClose = data.indexOf("</temperature>", nNdx);
						if (nClose != -1)
						{
							while (true)
							{
								nNdx = data.indexOf("<value", nNdx);
								if (nNdx == -1)
									break;
								if (nNdx != -1)
								{
									if (nNdx > nClose)
										break;
									int nValue = nNdx + 7;
									if (data.charAt(nValue) == 'x')
										valueList.add("-999");
									else
									{
										int nValueEnd = data.indexOf("</value>", nNdx);
										if (nValueEnd != -1)
											valueList.add(data.substring(nValue, nValueEnd));
									}
								}
								nNdx += 2;
							}
						}
						int[] values = new int[valueList.size()];
						for (int i = 0; i < valueList.size(); i++)
						{
							try
							{
								values[i] = Integer.parseInt((String)valueList.get(i));
							}
							catch (NumberFormatException e)
							{
							}
						}
						globals.dewPoints = values;
					}
					
					/* wind speed */
					nNdx = data.indexOf("<wind-speed", nClose);
					if (nNdx != -1)
					{
						ArrayList valueList = new ArrayList();
						// The end of this block is searched from nPos, which is the start of the
						// text, so it is the first </wind-speed> in the reply.
						nClose = data.indexOf("</wind-speed>", nPos);
						if (nClose != -1)
						{
							while (true)
							{
								nNdx = data.indexOf("<value", nNdx);
								if (nNdx == -1)
									break;
								if (nNdx != -1)
								{
									if (nNdx > nClose)
										break;
									int nValue = nNdx + 7;
									if (data.charAt(nValue) == 'x')
										valueList.add("-999");
									else
									{
										int nValueEnd = data.indexOf("</value>", nNdx);
										if (nValueEnd != -1)
											valueList.add(data.substring(nValue, nValueEnd));
									}
								}
								nNdx += 2;
							}
						}
						int[] values = new int[valueList.size()];
						for (int i = 0; i < valueList.size(); i++)
						{
							try
							{
								values[i] = Integer.parseInt((String)valueList.get(i));
							}
							catch (NumberFormatException e)
							{
							}
						}
						globals.windSpeeds = values;
					}
					
					/* probability of precipitation */
					nNdx = data.indexOf("<probability-of-precipitation", nClose);
					if (nNdx != -1)
					{
						ArrayList valueList = new ArrayList();
						nClose = data.indexOf("</probability-of-precipitation>", nPos);
						if (nClose != -1)
						{
							while (true)
							{
								nNdx = data.indexOf("<value", nNdx);
								if (nNdx == -1)
									break;
								if (nNdx != -1)
								{
									if (nNdx > nClose)
										break;
									int nValue = nNdx + 7;
									if (data.charAt(nValue) == 'x')
										valueList.add("-999");
									else
									{
										int nValueEnd = data.indexOf("</value>", nNdx);
										if (nValueEnd != -1)
											valueList.add(data.substring(nValue, nValueEnd));
									}
								}
								nNdx += 2;
							}
						}
						int[] values = new int[valueList.size()];
						for (int i = 0; i < valueList.size(); i++)
						{
							try
							{
								values[i] = Integer.parseInt((String)valueList.get(i));
							}
							catch (NumberFormatException e)
							{
							}
						}
						globals.precipChances = values;
					}
					
					/* humidity */
					nNdx = data.indexOf("<humidity", nClose);
					if (nNdx != -1)
					{
						ArrayList valueList = new ArrayList();
						nClose = data.indexOf("</humidity>", nPos);
						if (nClose != -1)
						{
							while (true)
							{
								nNdx = data.indexOf("<value", nNdx);
								if (nNdx == -1)
									break;
								if (nNdx != -1)
								{
									if (nNdx > nClose)
										break;
									int nValue = nNdx + 7;
									if (data.charAt(nValue) == 'x')
										valueList.add("-999");
									else
									{
										int nValueEnd = data.indexOf("</value>", nNdx);
										if (nValueEnd != -1)
											valueList.add(data.substring(nValue, nValueEnd));
									}
								}
								nNdx += 2;
							}
						}
						int[] values = new int[valueList.size()];
						for (int i = 0; i < valueList.size(); i++)
						{
							try
							{
								values[i] = Integer.parseInt((String)valueList.get(i));
							}
							catch (NumberFormatException e)
							{
							}
						}
						globals.humidities = values;
					}
					
					/* wind direction */
					nNdx = data.indexOf("<direction", nClose);
					if (nNdx != -1)
					{
						ArrayList valueList = new ArrayList();
						nClose = data.indexOf("</direction>", nPos);
						if (nClose != -1)
						{
							while (true)
							{
								nNdx = data.indexOf("<value", nNdx);
								if (nNdx == -1)
									break;
								if (nNdx != -1)
								{
									if (nNdx > nClose)
										break;
									int nValue = nNdx + 7;
									if (data.charAt(nValue) == 'x')
										valueList.add("-999");
									else
									{
										int nValueEnd = data.indexOf("</value>", nNdx);
										if (nValueEnd != -1)
											valueList.add(data.substring(nValue, nValueEnd));
									}
								}
								nNdx += 2;
							}
						}
						int[] values = new int[valueList.size()];
						for (int i = 0; i < valueList.size(); i++)
						{
							try
							{
								values[i] = Integer.parseInt((String)valueList.get(i));
							}
							catch (NumberFormatException e)
							{
							}
						}
						globals.windDirections = values;
					}
					
					/* third temperature block */
					nNdx = data.indexOf("<temperature", nClose);
					if (nNdx != -1)
					{
						ArrayList valueList = new ArrayList();
						nClose = data.indexOf("</temperature>", nNdx);
						if (nClose != -1)
						{
							while (true)
							{
								nNdx = data.indexOf("<value", nNdx);
								if (nNdx == -1)
									break;
								if (nNdx != -1)
								{
									if (nNdx > nClose)
										break;
									int nValue = nNdx + 7;
									if (data.charAt(nValue) == 'x')
										valueList.add("-999");
									else
									{
										int nValueEnd = data.indexOf("</value>", nNdx);
										if (nValueEnd != -1)
											valueList.add(data.substring(nValue, nValueEnd));
									}
								}
								nNdx += 2;
							}
						}
						int[] values = new int[valueList.size()];
						for (int i = 0; i < valueList.size(); i++)
						{
							try
							{
								values[i] = Integer.parseInt((String)valueList.get(i));
							}
							catch (NumberFormatException e)
							{
							}
						}
						globals.thirdTemperatures = values;
					}
					
					/* second wind speed block */
					nNdx = data.indexOf("<wind-speed", nClose);
					if (nNdx != -1)
					{
						ArrayList valueList = new ArrayList();
						// This block has its own close index, searched from its start, so nClose
						// keeps the end of the third temperature block.
						int nWindClose = data.indexOf("</wind-speed>", nNdx);
						if (nWindClose != -1)
						{
							while (true)
							{
								nNdx = data.indexOf("<value", nNdx);
								if (nNdx == -1)
									break;
								if (nNdx != -1)
								{
									if (nNdx > nWindClose)
										break;
									int nValue = nNdx + 7;
									if (data.charAt(nValue) == 'x')
										valueList.add("-999");
									else
									{
										int nValueEnd = data.indexOf("</value>", nNdx);
										if (nValueEnd != -1)
											valueList.add(data.substring(nValue, nValueEnd));
									}
								}
								nNdx += 2;
							}
						}
						int[] values = new int[valueList.size()];
						// nIndex is 0 from the start of run and used only here, so this loop also
						// starts at the first value.
						for (; nIndex < valueList.size(); nIndex++)
						{
							try
							{
								values[nIndex] = Integer.parseInt((String)valueList.get(nIndex));
							}
							catch (NumberFormatException e)
							{
							}
						}
						globals.windGusts = values;
					}
					
					new String(new byte[]{47, 62});
				}
			}
			else
			{
				// Every attempt failed: DataThread tells the user.
				serverFailed = true;
			}
			
			// Set after either branch so DataThread's wait always ends.
			forecastDone = true;
		}
	}
	
	/**
	 * Fetches the grid point for gridPointUrl, with at most six tries 2.5 s apart until a reply is
	 * HTTP 200, and passes a non-empty body to parseGridPoint. gridDone is set in every case so
	 * DataThread's wait ends.
	 */
	protected final class GridThread extends Thread
	{
		@Override
		public final void run()
		{
			new ByteArrayOutputStream(4096);
			StringBuffer dataBuf = new StringBuffer();
			BufferedReader reader = null;
			int nResponse = 0;
			for (int nAttempt = 0; nAttempt < 6; nAttempt++)
			{
				try
				{
					HttpURLConnection connection = (HttpURLConnection) new URL(gridPointUrl).openConnection();
					connection.setRequestMethod("GET");
					// Asks for GeoJSON; the User-Agent names the app package.
					connection.setRequestProperty("Accept", "application/geo+json");
					connection.setRequestProperty("User-Agent", "com.dalroria.android.weather");
					nResponse = connection.getResponseCode();
					if (nResponse == 200)
					{
						reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						String line;
						while ((line = reader.readLine()) != null)
							dataBuf.append(line);
					}
				}
				catch (IOException e)
				{
					Log.d("MainActivity", "(IOException)Exception: " + e.toString());
				}
				finally
				{
					if (reader != null)
					{
						try
						{
							reader.close();
							reader = null;
						}
						catch (IOException e)
						{
						}
					}
				}
				
				if (nResponse == 200)
					break;
				
				try
				{
					Thread.sleep(2500);
				}
				catch (InterruptedException e)
				{
				}
			}
			
			// Without a 200 reply the body is empty, and the grid fields keep their earlier
			// values.
			if (dataBuf.length() > 0)
				parseGridPoint(dataBuf.toString());
			
			gridDone = true;
		}
	}
    	    
    /**
     * Geocodes a zip or query through WeatherUtils.fetchLocation, then reads city, state,
     * coordinates, county and postal code from the first matching tags of the XML reply. A result
     * with both city and state starts a DataThread that saves the place; otherwise message 28
     * reports that no zip was found.
     */
    protected final class GeocodeThread extends Thread
	{					
    	@Override
		public final void run()
		{	
			int nValueStart = 0;
			String[] result = {"",};
    		byte[] data = new byte[35840];
    		
    		SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
    		// Index into a rotation of five values (0 to 4), kept in the geoKeyIndex preference
    		// and passed to every fetch. Each lookup thread advances it after its call, whether
    		// the call succeeded or not.
    		int keyNdx = sharedPref.getInt("geoKeyIndex", 0);  
    		
    		// An empty query returns before any fetch and before the index moves, and no message
    		// is sent.
    		if ((geocodeQuery == null) || (geocodeQuery.equals("") == true))
				return;
    		
			WeatherUtils.fetchLocation(data, geocodeQuery, keyNdx, result);
			
			keyNdx++;
		    if (keyNdx > 4)
		    	keyNdx = 0;	 
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("geoKeyIndex", keyNdx);
			editor.commit();
			
			/* error fetching geocode data */			
			if ( (result[0] != null) && (result[0].equals("") == false) )
        	{
        		// A non-empty result[0] is taken as the error text and shown as message 8. No
        		// location field has been changed at this point.
        		Message errorMsg = messageHandler.obtainMessage();
    			if (errorMsg != null)
    			{
    				errorMsg.what = 8;  
    	        	errorMsg.obj = result[0];
    	        	messageHandler.sendMessage(errorMsg);
    			}
    			return;
        	}
			
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			int nTagStart = 0;
			String geoString = new String(data);				
			
			cityName = "";
			stateCode = "";
			
			nTagStart = geoString.indexOf("<name");
			if(nTagStart != -1)
			{
				nValueStart = geoString.indexOf('>', nTagStart);
				if (nValueStart != -1)
				{
					// The value is the text between the '>' of the first such tag and the next
					// '<': "<name>Town</name>" gives "Town".
					cityName = geoString.substring(nValueStart + 1, geoString.indexOf('<', (nValueStart + 1)));
				}
			}
			
			nTagStart = geoString.indexOf("<adminCode1");
			if(nTagStart != -1)
			{
				nValueStart = geoString.indexOf('>', nTagStart);
				if (nValueStart != -1)
				{
					stateCode = geoString.substring(nValueStart + 1, geoString.indexOf('<', (nValueStart + 1)));
					// Upper-cased because DataThread compares stateCode exactly with station rows
					// and zone-id prefixes.
					stateCode = stateCode.toUpperCase();
				}
			}
			
			nTagStart = geoString.indexOf("<lat");
			if(nTagStart != -1)
			{
				nValueStart = geoString.indexOf('>', nTagStart);
				if (nValueStart != -1)
				{
					latitude = geoString.substring(nValueStart + 1, geoString.indexOf('<', (nValueStart + 1)));
					Log.d("MainActivity", "(I Set)latS: '" + latitude + "'");
				}
			}
			
			nTagStart = geoString.indexOf("<lng");
			if(nTagStart != -1)
			{
				nValueStart = geoString.indexOf('>', nTagStart);
				if (nValueStart != -1)
				{
					longitude = geoString.substring(nValueStart + 1, geoString.indexOf('<', (nValueStart + 1)));
				}
			}
			
			// A place without a county element has none, not the last place's (or null).
			countyName = "";
			nTagStart = geoString.indexOf("<adminName2");
			if(nTagStart != -1)
			{
				nValueStart = geoString.indexOf('>', nTagStart);
				if (nValueStart != -1)
				{
					countyName = geoString.substring(nValueStart + 1, geoString.indexOf('<', (nValueStart + 1)));						
				}
			}
			
			nTagStart = geoString.indexOf("<postalcode");
			if(nTagStart != -1)
			{
				nValueStart = geoString.indexOf('>', nTagStart);
				if (nValueStart != -1)
				{
					zipCode = geoString.substring(nValueStart + 1, geoString.indexOf('<', (nValueStart + 1)));										
				}
			}				
			
        	// Non-empty, so DataThread saves this place under the query.
        	searchQuery = geocodeQuery;        	
        	
        	if  ( (cityName != null) && (cityName.equals("") == false) && 
        			(stateCode != null) && (stateCode.equals("") == false) )
        	{
        		dataThread = new DataThread();
    			dataThread.start();
    			return;
        	}
        	
    		Message errorMsg = messageHandler.obtainMessage();
			if (errorMsg != null)
			{
				errorMsg.what = 28;	        	    			        	
	        	messageHandler.sendMessage(errorMsg);
			}	        		
		}
	}
			
	/**
	 * Looks up a city name with fetchLocation and, for each state, keeps the first result whose
	 * name equals the city ignoring case, writing its fields into locationListData. searchLocation
	 * waits on cityLookupDone, which is set at the end even after an error.
	 */
	protected final class CityLookupThread extends Thread
	{		
		@Override
		public final void run()
		{
			final byte[] locBuf = new byte[35840];
			String[] buffered = {"",};
			// A failed lookup leaves no matches, not the previous search's.
			locationListData = "";
			
			SharedPreferences geoKeyPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
			int geoKeyIndex = geoKeyPref.getInt("geoKeyIndex", 0);
									
			WeatherUtils.fetchLocation(locBuf, cityName, geoKeyIndex, buffered);			
						
			geoKeyIndex++;
    		if (geoKeyIndex > 4)
    			geoKeyIndex = 0;
			SharedPreferences.Editor editor = geoKeyPref.edit();
			editor.putInt("geoKeyIndex", geoKeyIndex);
    		editor.commit(); 
			
			// An empty buffered[0] means no error. Otherwise the text is shown as message 8 and
			// locationListData stays empty.
			if ( (buffered[0] == null ) || (buffered[0].equals("") == true) )
			{
				final StringBuffer locationBuffer = new StringBuffer();
				final String geoFilterString = new String(locBuf);						
				final ArrayList stateFilterList = new ArrayList();
				
				/* one entry per state for the requested city: city, state, zip, county, lat, lon */		
				nextCode:
				for (int i = 0; i < geoFilterString.length(); i++)
				{
					// Each result starts at a "<code" tag. Every field is searched from there, so
					// each value comes from the first such tag at or after the result's start.
					i = geoFilterString.indexOf("<code", i);
					if (i == -1)
						break;
					
					String typeStr = "";
					if (geoFilterString.indexOf("</code>", i) == -1)
						break;
					
					int k = geoFilterString.indexOf("<name", i);
					if (k != -1)
					{
						k = geoFilterString.indexOf(">", k);
						if (k != -1)
							typeStr = geoFilterString.substring(k + 1, geoFilterString.indexOf('<', k + 1));
					}
					
					// Only results named exactly like the input, ignoring case, are listed.
					if (cityName.equalsIgnoreCase(typeStr) == true)
					{
						String stateCheck = "";
						k = geoFilterString.indexOf("<adminCode1", i);
						if (k != -1)
						{
							k = geoFilterString.indexOf('>', k);
							if (k != -1)
								stateCheck = geoFilterString.substring(k + 1, geoFilterString.indexOf('<', k));
						}
						
						/* skip states already listed */
						int stateSize = stateFilterList.size();
						// A state already listed jumps to the next result, so the list has at most
						// one group per state.
						for (int ci = 0; ci < stateSize; ci++)
						{
							if (stateCheck.equals((String)stateFilterList.get(ci)) == true)
								continue nextCode;
						}
						
						stateFilterList.add(stateCheck);
						// Each field is prefixed with "~". Two states give
						// "~Town~AA~11111~County~1.0~2.0~Town~BB~22222~County~3.0~4.0", which is
						// twelve tokens, so searchLocation sends it to the picker.
						locationBuffer.append("~");
						locationBuffer.append(typeStr);
						locationBuffer.append("~");
						locationBuffer.append(stateCheck);
						
						k = geoFilterString.indexOf("<postalcode", i);
						if (k != -1)
						{
							k = geoFilterString.indexOf(">", k);
							if (k != -1)
							{
								String zipStr = geoFilterString.substring(k + 1, geoFilterString.indexOf('<', k + 1));
								locationBuffer.append("~");
								locationBuffer.append(zipStr);
							}
						}
						
						k = geoFilterString.indexOf("<adminName2", i);
						if (k != -1)
						{
							String countyStr;
							// "<adminName2" is 11 characters. A '/' right after it means an empty
							// self-closing element. Otherwise the value starts after the '>' at
							// k + 11. An empty county is written as a blank, since StringTokenizer
							// drops an empty field and every later field of the list would shift.
							if (geoFilterString.charAt(k + 11) == '/')
								countyStr = " ";
							else
								countyStr = geoFilterString.substring(k + 12, geoFilterString.indexOf('<', k + 1));
							if (countyStr.length() == 0)
								countyStr = " ";
							locationBuffer.append("~");
							locationBuffer.append(countyStr);
						}
						
						k = geoFilterString.indexOf("<lat", i);
						if (k != -1)
						{
							k = geoFilterString.indexOf(">", k);
							if (k != -1)
							{
								String latStr = geoFilterString.substring(k + 1, geoFilterString.indexOf('<', k + 1));
								locationBuffer.append("~");
								locationBuffer.append(latStr);
							}
						}
						
						k = geoFilterString.indexOf("<lng", i);
						if (k != -1)
						{
							k = geoFilterString.indexOf(">", k);
							if (k != -1)
							{
								String lonStr = geoFilterString.substring(k + 1, geoFilterString.indexOf('<', k + 1));
								locationBuffer.append("~");
								locationBuffer.append(lonStr);
							}
						}
					}
				}
				
				locationListData = locationBuffer.toString();
			}
			else
			{
				Message errorMsg = messageHandler.obtainMessage();
				if (errorMsg != null)
				{
					errorMsg.what = 8;
					errorMsg.obj = buffered[0];
				    messageHandler.sendMessage(errorMsg);
				}
			}	
			
			cityLookupDone = true;
		}		
	}
	
	/**
	 * Waits for a location fix, falls back to the last known location, reverse geocodes the
	 * coordinates and starts a DataThread for the place found. Failures end in a toast or an error
	 * message.
	 */
	protected final class LocationLookupThread extends Thread
	{
		@Override
		public final void run()
		{
			// Polls every 20 ms until the license has been accepted.
			while (eulaAgreed == false)
			{
				try 
				{
					Thread.sleep(20);
				}
				catch (InterruptedException e1) 
				{
				}
			}
			
			try	
			{
				if (locationRequested == true)
				{				
					// Up to 81 polls of 250 ms (tick 0 to 80), about 20 s. The loop ends early
					// once locationFound is set.
					locationTimeout = 80;
					int tick = 0;
					boolean bToasted = false;					
					while ( (tick <= locationTimeout) && (locationFound == false) )
					{
						try
						{
							Thread.sleep(250);
						}
						catch(InterruptedException e)
						{
							Log.d("MainActivity", "\nException: " + e.toString());
						}	
						
						tick++;
						// One "Trying to get Location" toast after the third poll, about 0.75 s
						// in.
						if ( (tick > 2) && (bToasted == false) )
						{
							Message errorMsg = messageHandler.obtainMessage();
							if (errorMsg != null)
							{
								errorMsg.what = 12; 				
								errorMsg.obj = "Trying to get Location";
								messageHandler.sendMessage(errorMsg);					
							}
							bToasted = true;							
						}
					}
				}
				
				if (locationFound == false)	
				{					
					// The last known network location is tried first, then GPS; either one counts
					// as found.
					Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if(loc == null)
						loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					
					if(loc != null)
					{
						locationFound = true;
						currentLatitude = loc.getLatitude();			
						currentLongitude = loc.getLongitude();
					}	
				}
				
				if (locationFound == false)
				{							
					Message errorMsg = messageHandler.obtainMessage();
					if (errorMsg != null)
					{
						errorMsg.what = 12; 				
						errorMsg.obj = "Could not get Location";
						messageHandler.sendMessage(errorMsg);
					}
				}
			}
			catch(Exception e)
			{
				Log.d("MainActivity", "Exception: " + e.toString());
			}
			
			// Unregisters a listener that is still waiting, for example after a timeout, so
			// updates stop.
			if (locationListener != null)
			{
				try	
				{	 												
 					locationManager.removeUpdates(locationListener);
				}
				catch(Exception e)
				{					 
				}
				locationListener = null;
			}
			
			if (locationFound == true)
			{
				/* show progress dialog after this location is successfully found */
				Message progressMsg = messageHandler.obtainMessage();
				if (progressMsg != null)
				{
					// The progress dialog is shown through the handler while the reverse lookup
					// runs. After a successful lookup this thread dismisses it below.
					progressMsg.what = 15;
				    messageHandler.sendMessage(progressMsg);
				}
				
				// Double.toString form, for example 38.5 gives "38.5". This form is what gets
				// written to preferences and saved.
				latitude = Double.toString(currentLatitude);
				longitude = Double.toString(currentLongitude);  				
	        	
				SharedPreferences geoKeyPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
				int geoKeyIndex = geoKeyPref.getInt("geoKeyIndex", 0);
				
				byte[] locationData = new byte[1024*4];				
				String[] errorString = {"",};
				
				// Uses a 4 KB buffer for the reply. An error text in errorString[0] is shown as
				// message 8 and ends the thread.
				WeatherUtils.fetchLocationByCoords(locationData, latitude, longitude, geoKeyIndex, errorString);
				
				geoKeyIndex++;
	    		if (geoKeyIndex > 4)
	    			geoKeyIndex = 0;
    			SharedPreferences.Editor editor = geoKeyPref.edit();
    			editor.putInt("geoKeyIndex", geoKeyIndex);
				editor.commit(); 				
				
				if ( (errorString[0] != null) && (errorString[0].length() > 0) )
				{
					Message errorMsg = messageHandler.obtainMessage();
					if (errorMsg != null)
					{
						errorMsg.what = 8;
						errorMsg.obj = errorString[0];
					    messageHandler.sendMessage(errorMsg);
					}
					return;
				}
				
				/* dismiss progress dialog */
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;		
				}
				
    			String s = new String(locationData);   										
    			// When no postal code tag is found, find_no_zip is set and zipCode keeps its
    			// earlier value.
    			int i = s.indexOf("<postalcode", 0);
    			if (i != -1)
    			{
    				i = s.indexOf(">", i);
    				if (i != -1)
    					zipCode = s.substring(i + 1, s.indexOf("<", i));
			    } 
    			else
    			{
    				SharedPreferences.Editor noZipEditor = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE).edit();
					noZipEditor.putBoolean("find_no_zip", true);
					noZipEditor.commit();
				}
    					        				        			
    			i = s.indexOf("<adminCode1", 0);
    			if (i != -1)
    			{
    				i = s.indexOf(">", i);
    				if (i != -1)
    					stateCode = s.substring(i + 1, s.indexOf("<", i));
    			}
    			
    			countyName = "";
    			i = s.indexOf("<adminName2", 0);
    			if (i != -1)
    			{
    				i = s.indexOf(">", i);
    				if (i != -1)
    					countyName = s.substring(i + 1, s.indexOf("<", i));
    			}        			
    			
    			i = s.indexOf("<name", 0);
    			if (i != -1)
    			{
    				i = s.indexOf(">", i);
    				if (i != -1)
    					cityName = s.substring(i + 1, s.indexOf("<", i));
    			}
    			        			        	        			        		        		        		        			
        		// searchQuery is the zip found, so DataThread saves this place as new.
        		searchQuery = zipCode;
        		dataThread = new DataThread();
    			dataThread.start();					
			}
		}
	}
	
	/**
	 * Loads the saved place for the current zip into savedLocations and sets savedLookupDone,
	 * which onResume polls.
	 */
	protected final class SavedLocationsThread extends Thread
	{			
		@Override
		public final void run()
		{										
			String zipData = "";
			String savedZipCode = "";
			
			WeatherUtils.ensureDatabase(getApplication());
			// The last saved zip is the default. A selection label "City, ST (zip)" overrides it
			// with the zip between its parentheses.
			savedZipCode = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE).getString("zip", "");       		    		
 		    zipData = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE).getString("location_selection", "");
    		
			if (zipData != null)
       		{
				if(zipData.length() > 0)
				{
					int j = zipData.indexOf('(');
		        	if (j != -1)
		        	{
		        		savedZipCode = zipData.substring(j + 1, zipData.indexOf(')')).trim();			        		
		        	}
				}
       		}       		    		    						
							
			// Callers read the result in 17-entry rows.
			savedLocations = WeatherUtils.loadLocation(MainActivity.this, savedZipCode);            
		    savedLookupDone = true;												
		}
	}
	
	/**
	 * Prepares the screen each time it comes to the front: background, Globals views, preference
	 * resets and button listeners. Unless a place is being added or the user came back with back,
	 * it reloads the selected or last place and starts a DataThread. With no last latitude it
	 * starts a device location lookup.
	 */
	@Override
    protected void onResume() 
    {
        super.onResume();			      
    		    	    		    		  
        appContext = getApplicationContext();
        globals = (Globals)getApplicationContext();
        
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display device = windowManager.getDefaultDisplay();			    			    			    		
		int nScreenWidth = device.getWidth();
		int nScreenHeight = device.getHeight();	
				
		SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
		String prevLat = sharedPref.getString("lastLat", "");		
		String sData = sharedPref.getString("location_selection", "");
		boolean bNew = sharedPref.getBoolean("add_location", false);
		
		// The cloud background is scaled to the full display when a place is being added or no
		// last latitude is stored; otherwise the main layout is hidden.
		if ( (bNew == true) || (prevLat.equals("") == true) )
		{  			
			Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.clouds), nScreenWidth, nScreenHeight, true);
			if (bitmap != null)
			{
				BitmapDrawable background = new BitmapDrawable(this.getResources(), bitmap);
				LinearLayout layMan = (LinearLayout)findViewById(R.id.location_main_layout);
				if (layMan != null)
				{
					layMan.setBackgroundDrawable(background);
					layMan.setVisibility(View.VISIBLE);
					layMan.invalidate();			
				}	
			}
		}
		else
		{
			LinearLayout layMan = (LinearLayout)findViewById(R.id.location_main_layout);
			if (layMan != null)
				layMan.setVisibility(View.GONE);
		}
					
		HorizontalScrollView hScrollView = (HorizontalScrollView)findViewById(R.id.hscrollview);
		LinearLayout layout = (LinearLayout)findViewById(R.id.hsvgallery);
		
		globals = (Globals)getApplicationContext();				
		globals.layoutRoot = layout;
		globals.scrollView = hScrollView;			
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		globals.screenWidth = metrics.widthPixels;
		
		searching = false;
		ready = true;
		
		SharedPreferences.Editor resetEditor = sharedPref.edit();
		// Not adding a place: the previous place's coordinates, state, stations, zone, radar and
		// cached data are cleared before it is reloaded.
		if(bNew == false)
		{
			resetEditor.remove("station_data_failed");
			resetEditor.remove("lat");
			resetEditor.remove("lon");
			resetEditor.remove("state");				
			resetEditor.remove("stations");				
			resetEditor.remove("countyZone");
			resetEditor.remove("radarId");									
			resetEditor.remove("uv_data");
			resetEditor.remove("station_data");
			resetEditor.remove("dontShow");
			resetEditor.commit();
		}
					
		resetEditor.putInt("activityId", 0);
		resetEditor.putInt("menuMode", settingsMenuMode);			    			
		resetEditor.commit(); 			
			
		SharedPreferences genPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor purgeEditor = genPref.edit();
		// Sets this radar type value on every resume, replacing any other choice.
		purgeEditor.putString("radarType", "High Resolution Base Reflectivity");								            									            	
		purgeEditor.commit();
		
		boolean bFromBack = sharedPref.getBoolean("from_back", false);
		
		// The reload happens only when the user did not come back with back, no place is being
		// added, and a last latitude or a selection label exists.
		if ( (bFromBack == false) && (bNew == false) && ( (prevLat.equals("") == false) || (sData.equals("") == false) ) ) 
		{					
	    	searching = true;    	    			
		
			/* load saved locations in the background */										
		    savedLookupDone = false;						    
		    savedLoaderThread = new SavedLocationsThread();
		    savedLoaderThread.start();
		    
		    // The main thread polls every 100 ms until SavedLocationsThread finishes.
		    while (savedLookupDone == false)
			{
				try 
				{
					Thread.sleep(100);
				} 
				catch (InterruptedException e1) 
				{								
				}
			}
		    
		    if ( (savedLocations != null) && (savedLocations.size() != 0) )
		    {
				int row = 0;						    								
				int size = savedLocations.size();
				boolean bFound = false;
				
				// A selection label picks the row by its zip. Without one, the row whose latitude
				// (offset 5) equals lastLat is taken.
				if ( (sData != null) && (sData.length() > 0) )
				{
					/* match the selected location by zip */
					String selectedZip = "";
					int openParen = sData.indexOf('(');
					if (openParen != -1)
					{
						selectedZip = sData.substring(openParen + 1, sData.indexOf(')')).trim();								
					}														
																								
					for (row = 0; row < size; row += 17)		    															
					{	    				
	    				String savedValue = "";
	    				if (row + 2 < savedLocations.size())
		    				savedValue = (String)savedLocations.get(row + 2); 
	    				
	    				if (savedValue.equals(selectedZip) == true)
	    				{
	    					bFound = true;
	    					break;
	    				}
					}						
				}
				else
				{
					/* match the last location by latitude */
					for (row = 0; row < size; row += 17)									
					{	    				
	    				String savedValue = "";
						if (row + 5 < savedLocations.size())
		    				savedValue = (String)savedLocations.get(row + 5);
						
						if (savedValue.equals(prevLat) == true)
						{
							bFound = true;
							break;
						}
					}
				}
						        	    	
				// For a matched row, all 16 fields are copied. If no row matched, the DataThread
				// below still runs with the fields as they were.
				if (bFound == true)
	        	{
	        		cityName = (String)savedLocations.get(row + 0);
		    		stateCode = (String)savedLocations.get(row + 1);
		    		zipCode = (String)savedLocations.get(row + 2);
		    		countyName = (String)savedLocations.get(row + 3);
		    		countyZone = (String)savedLocations.get(row + 4);
		    		latitude = (String)savedLocations.get(row + 5);
		    		longitude = (String)savedLocations.get(row + 6);										
		    		stations = (String)savedLocations.get(row + 7);
		    		radarName = (String)savedLocations.get(row + 8);
		    		radarLatTop = (String)savedLocations.get(row + 9);
		    		radarLonTop = (String)savedLocations.get(row + 10);
		    		radarLatBottom = (String)savedLocations.get(row + 11);
		    		radarLonBottom = (String)savedLocations.get(row + 12);
		    		gridX = (String)savedLocations.get(row + 13);
		    		gridY = (String)savedLocations.get(row + 14);
		    		gridId = (String)savedLocations.get(row + 15);
		    		displayCity = cityName;			        		
	        	}
		    }
		    
		    // Empty so the reloaded place is not saved a second time.
		    searchQuery = "";
		    dataThread = new DataThread();
		    dataThread.start();
		}    				
				
		// No last latitude: locate the device with the same provider choice as the location
		// button, but start the worker only when a request was made.
		if ( (prevLat == null) || (prevLat.length() <= 0) )
        {
			SharedPreferences appPref = appContext.getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor appEditor = appPref.edit();
			appEditor.putBoolean("show_storm_toast", true);														
			appEditor.commit();
			
			currentLatitude = 0;
			currentLongitude = 0;
			locationFound = false;
			locationRequested = false;			
			usingLocation = true;
			locationListener = null;
			locationTimeout = 40;
			
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			boolean bNetworkEnabled = false;
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER ) == true)
			{
				try
				{										
					locationListener = new LocationUpdateListener();
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);				
					locationRequested = true;				
				}
				catch(IllegalArgumentException e)
				{
					Log.d("MainActivity", "(NETWORK_PROVIDE)" + "Exception: " + e.toString());
				}
				catch(RuntimeException e)
				{
					Log.d("MainActivity", "(NETWORK_PROVIDE)" + "Exception: " + e.toString());
				}
				
				bNetworkEnabled = true;
			}
			
			/* use GPS only when the network provider is not enabled */
			if ((bNetworkEnabled == false) && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true))
			{					
				try
				{											
					if (locationListener == null)
						locationListener = new LocationUpdateListener();							
					
				    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);	
					locationRequested = true;													
				}
				catch(IllegalArgumentException e)
				{
					Log.d("MainActivity", "(GPS_PROVIDER)" + "Exception: " + e.toString());
				}
				catch(RuntimeException e)
				{
					Log.d("MainActivity", "(GPS_PROVIDER)" + "Exception: " + e.toString());
				}
			}									
			
			if (locationRequested == true)
			{
				/* do this after we know we've requested a location update */
				locationThread = new LocationLookupThread();
				locationThread.start();
			}
        }				
		
		submitButton = (Button)findViewById(R.id.submit_button);
		submitButton.setOnClickListener(buttonClickListener);
		
		locationButton = (Button)findViewById(R.id.get_location_button);
		locationButton.setOnClickListener(buttonClickListener);
		
		largeScreen = false;
    	// largeScreen is true only when the configuration's size bits equal large; extra large
    	// does not count. It is stored as bIsLarge.
    	if ((getResources().getConfiguration().screenLayout &
    		    Configuration.SCREENLAYOUT_SIZE_MASK) ==
    		        Configuration.SCREENLAYOUT_SIZE_LARGE)    	
    	{
    		largeScreen = true;    		    
    	}
    	
	    zipInput = (EditText)findViewById(R.id.new_zipcode);
		zipInput.setText("");			
    	
		SharedPreferences.Editor editor = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE).edit();
		editor.remove("warningInfo");
		editor.remove("station_data");
		editor.putBoolean("bIsLarge", largeScreen);
		editor.commit();		
	}
	
	/**
	 * The menu key toggles the shared menu. Back records restoreLastLocation and, when the menu is
	 * open, only closes the menu and consumes the key.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{	
		globals = (Globals)getApplicationContext();
		boolean bMenu = globals.menuVisible;
		
		if (keyCode == KeyEvent.KEYCODE_MENU)        
		{
	    	if (bMenu == true)
	    		WeatherUtils.hideMenu(appContext);
	    	else
	    		WeatherUtils.showMenu(appContext);
			
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK)        
		{
			SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("restoreLastLocation", true);
			editor.commit();
			
			if(bMenu == true)
			{
		    	WeatherUtils.hideMenu(appContext);
		    	return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause()
	{		
		super.onPause();
	}
	
	/**
	 * Clears dontShowErrorMessage each time the activity starts. Returning through back while no
	 * place is being added closes this activity at once.
	 */
	@Override
	protected void onStart() 
	{		
		super.onStart();
		
		SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();		
		editor.remove("dontShowErrorMessage");
		editor.commit();		
		
		boolean bAdd = sharedPref.getBoolean("add_location", false);
		boolean bFromBack = sharedPref.getBoolean("from_back", false);
				
		if ( (bAdd == false) && (bFromBack == true) ) 
		{
			finish();
		}	
	}
		
	/**
	 * Dismisses the dialogs held in fields so none stays attached to the window after the activity
	 * stops.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();						
		
		if (progressDialog != null) 
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if (errorDialog != null)
		{				
			errorDialog.dismiss();
			errorDialog = null;
		}
		
		if (playServicesDialog != null)
		{				
			playServicesDialog.dismiss();
			playServicesDialog = null;
		}
	}
	
	/**
	 * Receives the picker's choice as "City, ST (zip)" in the dataKey extra and finds the matching
	 * group in list_data to get the county and coordinates. It then starts a DataThread with
	 * searchQuery set, so the place is saved.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data != null)
		{				
			resultData = data.getExtras().getString("dataKey");
			if ( (resultData != null) && (resultData.equals("") == false) )
			{				
				/* result is formatted as: city, state (zip) */
				int i = resultData.indexOf(',');
				// "Town, AA (11111)" gives city "Town", state "AA" (the text between the comma and
				// '(', trimmed) and zip "11111".
				if (i != -1)
				{	
					cityName = resultData.substring(0, i);						
					
					int j = resultData.indexOf('(', i);
					if (j != -1)					
					{
						stateCode = resultData.substring(i + 1, j);							
						stateCode = stateCode.trim();
					}					
				}
										
				int ndx = resultData.indexOf('(');
				if (ndx != -1)
				{							
					int ndx2 = resultData.indexOf(')', ndx);						
					zipCode = resultData.substring(ndx + 1, ndx2);								
					searchQuery = zipCode.trim();
				}
									
				/* find county, lat and lon of the chosen zip in the list data */
				SharedPreferences listPrefs = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);				
				String listData = listPrefs.getString("list_data", "");
				if(listData.equals("") == false)
				{
					ArrayList list = new ArrayList();
					String dataStr = "";
					
					StringTokenizer tokenizer = new StringTokenizer(listData, "~");    					    		
			    	while (tokenizer.hasMoreTokens() == true)
			    	{
			    		list.add(tokenizer.nextToken());
			    	}
			    	
			    	int size = list.size();
			    	String[] lists = new String[size];
			    	for (i = 0; i < size; i++)			    	
			    		lists[i] = (String)list.get(i);			    		    	
			    				    								   		
			    	// list_data holds the same six-field groups, so zips sit at token 2, 8, 14 and
			    	// so on; an empty county is written as a blank, so no group is one token
			    	// short. The digit test below decides whether the token after the zip is a
			    	// county or already the latitude.
			    	for (i = 2; i < size; i += 6)				    			    		
			    	{    		
			    		if(searchQuery.equals(lists[i]) == true)
			    		{
			    			String holder;
			    			
			    			ndx = i + 1;
			    			if (ndx < size)
			    				dataStr = lists[ndx];				    				
			    			
			    			// A token starting with a digit is taken as the latitude, with the
			    			// county set to empty and the longitude next. Any other token is the
			    			// county, with latitude and longitude after it. A group cut short at
			    			// the end of the list leaves the longitude unchanged.
			    			if(Character.isDigit(dataStr.charAt(0)) == true)
			    			{
			    				countyName = "";
			    				latitude = dataStr;
			    				Log.d("MainActivity", "(D Set)latS: '" + latitude + "'");
			    				
			    				ndx = i + 2;
			    				if (ndx >= size)
			    					break;
			    				
			    				holder = lists[ndx];
			    			}
			    			else
			    			{  	
			    				countyName = dataStr;
			    				ndx = i + 2;				    				
			    				if (ndx < size)
			    					latitude = lists[ndx];
			    				
			    				ndx = i + 3;				    				
			    				if (ndx >= size)
			    					break;				    				
			    				
			    				holder = lists[ndx];							    		    			    			
			    			}
			    			
			    			longitude = holder;
			    			break;
			    		}	    				    		
			    	}
				}
			}															
						
			// Starts even when no group matched; the coordinates are then whatever the fields
			// already held.
			dataThread = new DataThread();
			dataThread.start();	               		                
		}
	}
}
