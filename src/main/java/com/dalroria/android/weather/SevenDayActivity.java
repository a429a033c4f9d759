/*
 * Shows a list of forecast rows built from weather data held in the shared Globals application
 * object. onResume records this screen in "Weather_Prefs" and syncs the horizontal menu strip with
 * the flags in globals. It then either posts an error message or starts a ForecastLoader thread.
 * The loader fills dataMap with one string per row and field under keys such as "R3.temp", turns
 * them into a row list with WeatherUtils.parseForecast, and sends that list to the handler, which
 * attaches a WeatherRowAdapter. An error message instead shows an alert whose OK button closes
 * this screen and returns to MainActivity.
 */
package com.dalroria.android.weather;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

public class SevenDayActivity extends androidx.appcompat.app.AppCompatActivity {

	ListView				listView 		= null;
	WeatherRowAdapter		forecastAdapter	= null;

	ArrayList				forecastList = null;
	Context					appContext = null;
	ForecastLoader			loaderThread = null;
	volatile int			loadStatus = 0;
	Globals					globals = null;

	/**
	 * The loader sets this to 13, the number of rows passed to parseForecast.
	 */
	volatile int 			forecastCount = 0;
	volatile int			displayWidth  = 0;
	float 					rowHeight = 0;
	float					columnWidth = 0;
	
	volatile int 			layoutMode;
	Hashtable 				dataMap = null;
	AlertDialog  			alertDialog = null;
	volatile Dialog			dialog = null;

	private static Semaphore    loadPermit = new Semaphore(1);
	
	final float 			cardWidth = 175;
	final float 			cardMargin = 20;
	/**
	 * The handler is created along with the activity on the main thread, so its messages are
	 * handled there; that is why the loader thread hands over its results through messages rather
	 * than touching views itself.
	 */
	private Handler 		handler = new Handler() {

		public final void handleMessage(Message msg) {
			switch ( msg.what ) {
				/*
				 * Update the display with the new weather data using the
				 * generated view list.
				 */
				case 1 : {
					// Message code 1 carries the finished row list. Each delivery replaces the
					// adapter; a null list leaves the current list on screen.
					forecastList = (ArrayList) msg.obj;
					if(forecastList != null){
						listView = (ListView) findViewById(R.id.list_view);
						forecastAdapter = new WeatherRowAdapter(getApplicationContext(), forecastList);
						listView.setAdapter(forecastAdapter);
					}
					break;
				}
				// Message code 8 carries error text. When the text is null or empty, the dialog is
				// created but never shown, and no loading takes place, because onResume starts the
				// loader only when it does not send an error.
				case 8 : {
					alertDialog = new AlertDialog.Builder(SevenDayActivity.this).create();
					if (alertDialog != null) {
						alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
						alertDialog.setTitle("Error");
						String sMessage = (String) msg.obj;
						if ((sMessage == null) || (sMessage.equals(""))) {
							break;
						}
						alertDialog.setMessage(sMessage);
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", okListener);
						alertDialog.show();
					}

					break;
				}

				default : {
					break;
				}
			}

			return;
		}
	};

	protected DialogInterface.OnClickListener okListener = 
		new DialogInterface.OnClickListener() {
		public final void onClick(DialogInterface dialog, int which) {
			// The reference is cleared so onStop does not dismiss an already closed dialog.
			alertDialog.dismiss();
			alertDialog = null;
			
			Intent intent;
			intent = new Intent(getBaseContext(), MainActivity.class);
			// CLEAR_TOP brings an existing MainActivity forward and removes the screens above it,
			// instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			finish();
						
			startActivity(intent);
			return;
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

	    // Prepare the action bar
	    androidx.appcompat.app.ActionBar bar = getSupportActionBar();
	    bar.setDisplayShowHomeEnabled(false);
	    bar.setDisplayShowTitleEnabled(false);
	    
	    bar.setBackgroundDrawable(new ColorDrawable(Color.argb(128, 0, 0, 0)));	// semi-transparent background

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
		// Integer division happens before the float conversion: a 1920-pixel-high display gives
		// 640, and a 1080-pixel width gives a column width of 90.
		rowHeight = displayHeight / 3;
		columnWidth = displayWidth / 12;

		SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", 0);
		int screenWidth = displayWidth;

		// For wide landscape screens, center the list horizontally
		if ((displayWidth > displayHeight) && (displayWidth >= 1000)) {
			// narrow the main list layout depending on display density
			LinearLayout rlayout = (LinearLayout)findViewById(R.id.main_list_layout);
			final float density_scale = sharedPref.getFloat("display_density", 0);
			// A stored density below 2.0, including the fallback 0 when none was saved, gives the
			// narrower 500-pixel list.
			if (density_scale >= 2.0)
				screenWidth = 768;
			else
				screenWidth = 500;

			RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(screenWidth, RelativeLayout.LayoutParams.MATCH_PARENT);

			rparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlayout.setLayoutParams(rparams);
		}
		SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
		// The width is stored even on narrow or portrait screens, where it is simply the full
		// display width.
		sharedPrefEditor.putInt("five_col_layout_width", screenWidth);
		sharedPrefEditor.commit();

		appContext = getApplicationContext();
		findViewById(R.id.list_view);
		layoutMode = 2;
		dataMap = new Hashtable();

		return;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.action_bar_menu, menu);

		return true;
	}

	public void onDestroy() {
		super.onDestroy();

		return;
	}

	public boolean onKeyDown(int iKeyCode, KeyEvent event) {
		globals = (Globals)getApplication();
		boolean bMenuShowing = globals.menuVisible;

		// The menu key toggles the menu strip, using the visibility flag kept in globals.
		if (iKeyCode == KeyEvent.KEYCODE_MENU) {
			if (bMenuShowing)
				WeatherUtils.hideMenu(appContext);
			else 
				WeatherUtils.showMenu(appContext);
			return true;
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_BACK) && (bMenuShowing)) {
			WeatherUtils.hideMenu(appContext);
			return true;
		}

		return super.onKeyDown(iKeyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int iItemId = item.getItemId();
		String sTag = "SevenDayActivity";
		Log.d(sTag, "iItemId: " + iItemId);
		globals = (Globals)getApplicationContext();
		boolean bMenuShowing = globals.menuVisible;
				
		Log.d(sTag, "bMenuShowing: " + bMenuShowing);
		// The action bar menu item toggles the strip the same way as the hardware menu key.
		if (iItemId == R.id.action_menu) {
			if (bMenuShowing)
				WeatherUtils.hideMenu(appContext);
			else 
				WeatherUtils.showMenu(appContext);
			return true;
		} 
		else 
			return super.onOptionsItemSelected(item);
	}

	protected void onRestart() {
		super.onRestart();
	     
		return;
	}

	@SuppressWarnings("deprecation")
	public void onResume() {
		super.onResume();

		SharedPreferences sharedPref = getSharedPreferences("Weather_Prefs", 0);
		SharedPreferences.Editor menuEditor = sharedPref.edit();
		// These values record in the shared preferences which screen is current, where other code
		// using "Weather_Prefs" can read them.
		menuEditor.putInt("activityId", 2);
		menuEditor.putInt("menuMode", 0);
		menuEditor.commit();

		globals = (Globals)getApplicationContext();
		boolean showHsv = this.globals.menuEnabled;
		boolean bMenuShowing = this.globals.menuVisible;

		HorizontalScrollView mScrollView = (HorizontalScrollView)findViewById(R.id.hscrollview);
		// menuEnabled decides whether the strip appears at all; menuVisible decides whether it is
		// opened fresh or rebuilt in place.
		if(showHsv){
			mScrollView.setVisibility(View.VISIBLE);
		} else {
			mScrollView.setVisibility(View.GONE);
		}
		
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.hsvgallery);
		// The gallery layout and scroll view of this screen are published in globals, where the
		// WeatherUtils menu calls can find them.
		globals.layoutRoot = linearLayout;
		globals.scrollView = mScrollView;
		if(showHsv){
			if(!bMenuShowing) {
				WeatherUtils.showMenu(appContext);
			} else {
				WeatherUtils.buildMenu(appContext);
			}
		} else {
			if(bMenuShowing) {
				WeatherUtils.hideMenu(appContext);
			}
		}

		// set screen width in global parameter
		DisplayMetrics dm = new DisplayMetrics();		// determine screen width/height
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		globals.screenWidth = dm.widthPixels;

		SharedPreferences pref = getSharedPreferences("Weather_Prefs", 0);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt("menuMode", 0);
		// Any stored "current_coast" entry is removed each time this screen is resumed.
		ed.remove("current_coast");
		ed.commit();

		boolean hasError = false;
		// A stored data error skips loading completely and shows "Weather Data Unavailable"
		// instead.
		if (pref.getBoolean("wind_data_error", false)) {
			hasError = true;
			Message msg = handler.obtainMessage();
			msg.what = 8;
			msg.obj = "Weather Data Unavailable";
			handler.sendMessage(msg);
		}

		if (!hasError) {
			// A new loader thread is started on every resume, so the list is rebuilt from globals
			// each time the screen returns.
			loaderThread = new ForecastLoader();
			loaderThread.start();
		}

		return;
	}

	public void onStop() {
		// Any error dialog still open is closed when the screen stops, and the reference is
		// cleared so a later error builds a fresh one.
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}


		super.onStop();

		return;
	}

	/**
	 * Builds the seven day forecast rows from the global weather data.
	 */
	public final class ForecastLoader extends Thread {

		public final void run() {

			globals = (Globals)getApplication();
			int status = loadStatus;
			String[] tempArray = {"", ""};
			globals = (Globals)getApplication();

            final String[] rowValues = {"Sun", "Sun Night", "Mon", "Mon Night", "Tue", "Tue Night",
                                        "Wed", "Wed Night", "Thu", "Thu Night", "Fri", "Fri Night", 
                                        "Sat", "Sat Night",  "Sun", "Sun Night", 
                                        "Mon", "Mon Night", "Tue", "Tue Night",
                                        "Wed", "Wed Night", "Thu", "Thu Night", 
                                        "Fri", "Fri Night", "Sat", "Sat Night"};		

			int offset = 0;
			String sHighLow[] = null;
			// With nightFirst set, the High/Low labels are read one position later. Row 1 is
			// labelled Low when nightFirst is false (offset 1) and High when it is true (offset
			// 2).
			if (globals.nightFirst)
				offset = 1;
            sHighLow = new String[]{"High", "Low", "High", "Low", "High", "Low", "High", "Low", "High", "Low", "High", "Low",
                                    "High", "Low", "High", "Low", "High", "Low"};

			// Load temperature data
			SharedPreferences pref = getSharedPreferences("Weather_Prefs", 0);
			String sStation = pref.getString("station_data", "");
			globals = (Globals)getApplication();
			int[] periodTemps =  globals.periodTemps;
			if (!sStation.equals("")) {
				String currentTemp = pref.getString("temp", "");
			}
			// Row 0 shows the current temperature from preferences; later rows show High or Low by
			// alternating labels. The zeros that fill the array past the last period stop the loop (a
			// zero before them is a temperature of 0), and -999 is shown as "N/A".
			int filled = (periodTemps == null) ? 0 : periodTemps.length;
			// Example: {52, 38, 0, 0} gives filled = 2, so rows 0 and 1 get temperatures and the
			// loop stops at row 2.
			while (filled > 0 && periodTemps[filled - 1] == 0)
				filled--;
			for (int j = 0; j < 13; j++) {
				// With no temperature data, the loop only advances offset and writes no
				// temperature keys at all.
				if ((periodTemps == null) || (periodTemps.length <= 0))  {
					offset++;
					continue;
				} else if (j >= filled) {
					break;
				} else {
					// Row 0 never reads periodTemps[0]; it uses the "temp" string from the shared
					// preferences, or "" when none is saved.
					if (j == 0) {
						String currentTemp = pref.getString("temp", "");
						StringBuffer sbKey = new StringBuffer();
						sbKey.append("R").append(j).append(".temp");
						dataMap.put(sbKey.toString(), currentTemp);
					} else {
						StringBuffer sbTemp = null;
						if (sHighLow[offset].equals("Low")) {
							sbTemp = new StringBuffer();
							sbTemp.append("Low  ");
							if (periodTemps[j] == -999)
								sbTemp.append("N/A");
							else
								sbTemp.append(periodTemps[j]);
						} else {
							sbTemp = new StringBuffer();
							sbTemp.append("High  ");
							if (periodTemps[j] == -999)
								sbTemp.append("N/A");
							else
								sbTemp.append(periodTemps[j]);
						}
						StringBuffer sbKey = new StringBuffer();
						sbKey.append("R").append(j).append(".temp");
						dataMap.put(sbKey.toString(), sbTemp.toString());
					}
					offset++;
				}
			}
	
			// Load precipitation data
			offset = 0;
			int precipChances[] =  globals.periodPrecipChances;
			for (int j = 0; j < 13; j++) {
				if ((precipChances == null) || (precipChances.length <= 0)) {
					offset++;
					continue;
				}
				// stop at a zero entry past index 13
				if ((j > 13) && (precipChances[j] == 0)) {
					break;
				} else {
					StringBuffer sbKey = new StringBuffer();
					sbKey.append("R").append(j).append(".precipData");
					StringBuffer sbPrecip = new StringBuffer();
					if ((precipChances != null) && (precipChances.length > 0)) {
						// Each chance becomes a percent string, for example 40 becomes "40%",
						// under "R<row>.precipData".
						sbPrecip.append(precipChances[j]);
						sbPrecip.append("%");
					}
					dataMap.put(sbKey.toString(), sbPrecip.toString());
				}
				offset++;
			}

			// Load weather icon data
			offset = 0;
			globals = (Globals)getApplication();
			String[] iconArray =  {"", "", "", "", ""};
			// The placeholder array is replaced straight away by the icon names in globals. When
			// those are null or empty, no icon keys are written.
			iconArray =  globals.iconNames;
			for (int j = 0; j < 13; j++) {
				if ((iconArray != null) && (iconArray.length > 0)) {
					StringBuffer sbKey = new StringBuffer();
					sbKey.append("R").append(j).append(".iconName");
					String iconName = iconArray[j];
					dataMap.put(sbKey.toString(), iconName);
				}
				offset++;
			}

			int displayWidth = pref.getInt("display_width", 0);
			String[] detailedForecasts = {"", "", "", "", ""};
			// As with icons, the detailed texts come only from globals, and nothing is written
			// when they are null or empty.
			detailedForecasts = globals.detailedForecasts;
			for (int j = 0; j < 13; j++) {
				StringBuffer sbKey = new StringBuffer();
				sbKey.append("R").append(j).append(".forecast");
				if ((detailedForecasts != null) && (detailedForecasts.length > 0)) {
					String forecastText = detailedForecasts[j];
					dataMap.put(sbKey.toString(), forecastText);
				}
			}

			String dayTimeValues[] = {"Mon", "Mon Night", "Tue", "Tue Night", "Wed", "Wed Night", "Thu", "Thu Night",
					"Fri", "Fri Night", "Sat", "Sat Night", "Sun", "Sun Night",  "Mon", "Mon Night", "Tue", "Tue Night",
                      				        "Wed", "Wed Night", "Thu", "Thu Night", "Fri", "Fri Night", "Sat", "Sat Night",
					"Sun", "Sun Night"};
			String daysList[] = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
			// starting index into dayTimeValues for the current day of week
			int forecastEnd = 12;
			// Tracing the lookup shows that day 1 maps to index 12 ("Sun"), day 2 to 0 ("Mon") and
			// day 3 to 2 ("Tue"). Any value outside 1..7 falls back to "Mon".
			if (globals.forecastStartDay == 1)
				forecastEnd = 12;
			else if (globals.forecastStartDay == 2)
				forecastEnd = 0;
			else if (globals.forecastStartDay == 3)
				forecastEnd = 2;
			else if (globals.forecastStartDay == 4)
				forecastEnd = 4;
			else if (globals.forecastStartDay == 5)
				forecastEnd = 6;
			else if (globals.forecastStartDay == 6)
				forecastEnd = 8;
			else if (globals.forecastStartDay == 7)
				forecastEnd = 10;
			else
				forecastEnd = 0;
			if (globals.nightFirst) {
				// Stepping one place on starts the labels at that day's night entry, for example
				// "Tue Night" for day 3.
				forecastEnd = forecastEnd + 1;
			}

			// Thirteen labels follow in order from the start index. The largest start, 11, ends at
			// index 23, which is within the 28 entries.
			for (int k = 0; k < 13; k++, forecastEnd++) {
				StringBuffer sbKey = new StringBuffer();
				sbKey.append("R").append(k).append(".dayTime");
				String dayWeather = dayTimeValues[forecastEnd];
				dataMap.put(sbKey.toString(), dayWeather);
			}

			// Load wind data
			offset = 0;
			String windArray[] = globals.periodWinds;
			for (int j = 0; j < 13; j++) {

				// generate wind data info
				if ((windArray != null) && (windArray.length > 0)) {
					StringBuffer sbKey = new StringBuffer();
					sbKey.append("R").append(j).append(".windData");
					// Each wind value is prefixed with a fixed "Wind:" label and padding before it
					// is stored.
					String windData = "Wind:     " + windArray[j];
					dataMap.put(sbKey.toString(), windData);
				}
				offset++;
			}
			forecastCount = 13;
			// parseForecast builds the row list from the keys written above. The result goes to
			// the handler as message code 1, and the handler sets the adapter on the main thread.
			forecastList = WeatherUtils.parseForecast(dataMap, 2, forecastCount);
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = forecastList;
			handler.sendMessage(msg);

			return;
		}
	}
}
