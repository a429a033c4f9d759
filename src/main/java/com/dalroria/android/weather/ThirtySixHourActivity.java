/*
 * Shows a three-period forecast screen with a warnings header, current conditions and a slide-in
 * list of stored locations. onCreate starts UvFetcher and records screen sizes, and onResume
 * rebuilds the layout, turns the hourly arrays in Globals into periods, and waits for
 * LocationLoader before starting WeatherLoader. WeatherLoader fetches or reuses station data,
 * fetches the warnings feed, and fills templateValues through parseWeatherData, then posts the
 * rows to messageHandler, which alone updates views. The threads share volatile flags that callers
 * poll in 20 ms sleeps, plus the "Weather_Prefs" preferences, which carry values such as
 * station_data, uv_string, warningInfo and lastLat between runs.
 */
package com.dalroria.android.weather;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ThirtySixHourActivity extends androidx.appcompat.app.AppCompatActivity implements GestureDetector.OnGestureListener {
	String lat;
	String lon;
	/**
	 * Station ids separated by '#', read from the "stations" preference in onResume; WeatherLoader
	 * splits them and does nothing when this is empty.
	 */
	volatile String stations;
	/**
	 * Set true by WeatherLoader once it has station text; it gates the current-conditions parse
	 * and lets a tap in onSingleTapUp open the current-conditions screen.
	 */
	volatile boolean hasCurrentData;
	/**
	 * Maps keys of the form "R<tile>.<field>", such as "R0.temp" or "R2.windData", to display text
	 * for the three tiles; onResume makes a new one and parseWeatherData fills it.
	 */
	Hashtable templateValues = null;
	WeatherLoader weatherLoader;
	/**
	 * Handshake with LocationLoader: the caller sets it false, starts the thread and sleeps until
	 * the thread sets it true.
	 */
	volatile boolean locationsLoaded;
	/**
	 * Same handshake as locationsLoaded, but with LocationRemover in the delete handler.
	 */
	volatile boolean locationRemoved;
	ProgressDialog progressDialog = null;
	Dialog secondaryDialog = null;
	Dialog loadingDialog = null;
	AlertDialog alertDialog = null;
	volatile boolean dataLoading;
	/**
	 * The key between the parentheses of the last long-pressed row; the delete handler and
	 * LocationRemover both read it.
	 */
	volatile String selectedLocation;
	String observationTime;
	String cityState;
	String tempF;
	String windDegrees;
	String windMph;
	String heatIndex;
	String[] blankValues = { "", "", "" };
	final float minWidth = 175;
	final float minHeight = 20;
	float twelfthScreenWidth;
	/**
	 * A fling must cover more horizontal distance than this to count as a swipe; on a 1080 px wide
	 * display it is 360 px.
	 */
	volatile float thirdScreenWidth;
	float thirdScreenHeight;
	/**
	 * Raw x positions of the last touch down and tap up; a tap that moved less than 5 px counts as
	 * a press on the list.
	 */
	volatile float touchDownX;
	volatile float touchUpX;
	final int swipeNone = 0;
	final int swipeLeft = 1;
	final int swipeRight = 2;
	/**
	 * Written by onFling, and by onResume when it forces the drawer open; read by message 36 to
	 * decide whether to slide the location list in or out.
	 */
	volatile int swipeDirection;
	final int stateNone = 0;
	final int stateShown = 1;
	final int stateHidden = 2;
	View warningHeader;
	WeatherRowAdapter2 warningAdapter;
	Context context;
	ListView warningList;
	/**
	 * Forecast rows returned by WeatherUtils.parseForecast; handed to message 1, which builds the
	 * list adapter from them.
	 */
	ArrayList warnings;
	Globals globals;
	/**
	 * Every stored location as one flat list, 17 entries per location, so location k starts at
	 * index 17*k.
	 */
	ArrayList locationList;
	boolean loaded;
	boolean dialogShown;
	volatile int menuMode;
	volatile boolean hasWindowFocus;
	HttpGetThread stationFetcher;
	LocationLoader locationLoader;
	LocationRemover locationRemover;
	UvFetcher uvLoader;
	volatile boolean locationMenuOpen;
	/**
	 * The static flags below outlive a single activity instance and are shared with its threads
	 * through volatile reads and writes.
	 */
	static volatile boolean menuShown;
	/**
	 * Set by parseWeatherData from the warnings feed and read by message 1 to decide whether the
	 * list gets a warnings header.
	 */
	static volatile boolean hasWarnings;
	static volatile boolean uvFetched;
	/**
	 * The UV index text; WeatherLoader clears it and then reloads it from the "uv_string"
	 * preference that UvFetcher writes.
	 */
	static volatile String uvString;
	/**
	 * A Handler made with no Looper argument binds to the looper of the thread that creates it,
	 * and the activity is built on the main thread, so each case here runs there and may touch
	 * views; background threads reach the screen only by posting message codes.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message m) {
			// Read before the switch; only case 15 checks them, so that no loading dialog is
			// opened on an activity that is going away.
			boolean isFinishing = isFinishing();
			boolean isDestroyed = isDestroyed();
			switch (m.what) {
				// Result of WeatherLoader: closes the loading dialog, then fills titles and the
				// forecast list. A null list leaves the views as they were.
				case 1:
					// Read once: WeatherLoader clears the field from its own thread at the same time.
					Dialog loading = loadingDialog;
					if (loading != null)
						loading.dismiss();
					loadingDialog = null;
					TextView cityStateTextView;
					TextView warningTitle = (TextView)findViewById(R.id.warning_title);
					// Stored in the field as well, so the rows outlive this message.
					warnings = (ArrayList)m.obj;
					if (warnings != null) {
						warningList = (ListView)findViewById(R.id.list_view);
						warningHeader = getLayoutInflater().inflate(R.layout.warning_header, null);
						// The header text comes from the warningInfo preference written by
						// parseWeatherData, not from the message.
						if (hasWarnings) {
							SharedPreferences prefs = getSharedPreferences("Weather_Prefs", 0);
							String hWarningInfo = prefs.getString("warningInfo", "");
							TextView warningTV = (TextView)warningHeader.findViewById(R.id.warning_title);
							StringBuffer sb = new StringBuffer();
							// warning info alternates event name and id, separated by '~'
							StringTokenizer st = new StringTokenizer(hWarningInfo, "~");
							int numTokens = st.countTokens();
							String[] returnValues = new String[numTokens];
							int idx = 0;
							while (st.hasMoreTokens()) {
								returnValues[idx++] = st.nextToken();
							}
							// StringTokenizer skips the leading '~' and empty tokens, so "~Flood
							// Watch~a1~Wind Advisory~a2" gives 4 tokens, 2 warnings, and the
							// header "(2) Flood Watch"; one warning shows only its name.
							if (numTokens > 2) {
								sb.append("(");
								sb.append(numTokens/2);
								sb.append(") ");
							}
							// MainActivity removes the stored list as it opens, which can come before this
							// message when a place is added while the screen still loads.
							if (numTokens > 0)
								sb.append(returnValues[0]);
							warningTV.setText(sb.toString());
							warningTV.setVisibility(View.VISIBLE);
						} else {
							// With no warnings the title view in the activity layout is hidden
							// instead of the header.
							warningTitle.setVisibility(View.GONE);
						}
						cityStateTextView = (TextView)findViewById(R.id.city_state_title);
						TextView lastUpdated = (TextView)findViewById(R.id.updated_title);
						cityStateTextView.setText(cityState);
						lastUpdated.setText(observationTime);
						warningAdapter = new WeatherRowAdapter2(getApplicationContext(), warnings);
						// A list keeps its header views when given a new adapter, so the check
						// stops a second result from stacking another header; the header is added
						// before setAdapter so it becomes part of the list.
						if (hasWarnings && warningList.getHeaderViewsCount() <= 0) {
							warningList.addHeaderView(warningHeader);
						}
						warningList.setAdapter(warningAdapter);
					}
					break;
				// Error report: both kinds of loading dialog are closed first, so the alert is not
				// hidden behind them.
				case 8:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					alertDialog = new AlertDialog.Builder(ThirtySixHourActivity.this).create();
					if (alertDialog != null) {
						alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
						alertDialog.setTitle("Error");
						String s = (String)m.obj;
						// A null or empty message shows no alert at all.
						if (s != null && !s.equals("")) {
							if (alertDialog != null) {
								alertDialog.setMessage(s);
								alertDialog.setButton(DialogInterface.BUTTON_POSITIVE , "OK", dialogClickListener);
								alertDialog.setCancelable(true);
								if (alertDialog != null) {
									alertDialog.show();
								}
							}
						}
					}
					break;
				// Sent by WeatherLoader before a network fetch; shows a translucent, untitled
				// dialog with the custom progress layout that the user may cancel.
				case 15:
					if (isFinishing || isDestroyed) {
						return;
					}
					loadingDialog = new Dialog(ThirtySixHourActivity.this, android.R.style.Theme_Translucent);
					if (loadingDialog != null) {
						loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						loadingDialog.setContentView(R.layout.custom_progress_dialog);
						loadingDialog.setCancelable(true);
						if (loadingDialog != null) {
							loadingDialog.show();
						}
					}
					break;
				// Rebuilds the location drawer from the database and then slides it in or out
				// according to swipeDirection; sent by onFling, by onResume and after a delete.
				case 36:
					SharedPreferences prefs = getSharedPreferences("Weather_Prefs", 0);
					// The column width that onCreate stored; the drawer width derives from it.
					int width = prefs.getInt("two_col_layout_width", 0);
					ListView lv = (ListView)findViewById(R.id.location_list_view);
					if (lv != null) {
						lv.setClickable(true);
						lv.setLongClickable(true);
						lv.setScrollingCacheEnabled(false);
					}
					ArrayList locations = WeatherUtils.loadLocations(context);
					ArrayList<String> list = null;
					if (locations.size() > 0) {
						int count = locations.size();
						list = new ArrayList<String>();
						// each stored location takes 17 entries
						for (int j=0; j<count; j=j+17) {
							// Each row reads "entry0, entry1 (entry2)", for example "Springfield,
							// IL (62701)"; the long-press handler takes the text in the
							// parentheses as the location key.
							StringBuffer sb = new StringBuffer();
							sb.append((String)locations.get(j));
							sb.append(", ");
							sb.append((String)locations.get(j+1));
							sb.append(" (");
							sb.append((String)locations.get(j+2));
							sb.append(")");
							list.add(sb.toString());
						}
					}
					LocationAdapter locAdapter = new LocationAdapter(ThirtySixHourActivity.this, list);
					LayoutInflater factory = getLayoutInflater();
					final View footer = factory.inflate(R.layout.add_location_footer, null);
					footer.setOnClickListener(addClickListener);
					int resid = getResources().getIdentifier("com.dalroria.android.weather:drawable/add", null, null);
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resid);
					ImageView addAlert = (ImageView)footer.findViewById(R.id.add_image);
					TextView addText = (TextView)footer.findViewById(R.id.add_location_title);
					if (bitmap != null)
						addAlert.setImageBitmap(bitmap);
					addText.setText("Add location");
					// The footer row is added only once, however often the drawer is rebuilt.
					if (lv.getFooterViewsCount() == 0)
						lv.addFooterView(footer);
					lv.setAdapter(locAdapter);
					lv.setOnItemClickListener(itemClickListener);
					lv.setOnItemLongClickListener(itemLongClickListener);
					Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
					int screenWidth = display.getWidth();
					// The drawer takes seven eighths of the column width by integer division: 1080
					// - 1080/8 = 1080 - 135 = 945 px.
					width = width - width/8;
					ViewGroup.LayoutParams params = lv.getLayoutParams();
					if (params != null) {
						params.width = width;
						lv.setLayoutParams(params);
					}
					// A hidden drawer opens only on a right swipe. A visible sliding menu is
					// hidden first, and locationMenuOpen remembers that so closing can bring it
					// back; the action bar is hidden, and the list slides in from -width over 500
					// ms.
					if (lv.getVisibility() == View.GONE) {
						locationMenuOpen = false;
						if (swipeDirection == swipeRight) {
							globals = (Globals)getApplicationContext();
							menuShown = globals.menuVisible;
							if (menuShown) {
								WeatherUtils.hideMenu(getApplicationContext());
								locationMenuOpen = true;
							}
							androidx.appcompat.app.ActionBar ab = ThirtySixHourActivity.this.getSupportActionBar();
							if(ab != null){
								ab.hide();
							}
							lv.setVisibility(View.VISIBLE);
							lv.requestFocus();
							TranslateAnimation anim = new TranslateAnimation(-width, 0, 0, 0);
							anim.setDuration(500);
							lv.startAnimation(anim);
						}
					} else {
						// A visible drawer closes only on a left swipe, which restores the sliding
						// menu if opening it had hidden one, and shows the action bar again.
						if (swipeDirection == swipeLeft) {
							if (locationMenuOpen)
								WeatherUtils.showMenu(getApplicationContext());
							androidx.appcompat.app.ActionBar ab = ThirtySixHourActivity.this.getSupportActionBar();
							if(ab != null){
								ab.show();
							}
							TranslateAnimation anim = new TranslateAnimation(0, -width, 0, 0);
							anim.setDuration(500);
							lv.startAnimation(anim);
							lv.setVisibility(View.GONE);
						}
					}
					break;
				// Delete confirmation for a long-pressed row; the message text is the whole row,
				// and both buttons go to dialogClickListener.
				case 38:
					String location = (String)m.obj;
					if (location != null && !location.equals("")) {
						alertDialog = new AlertDialog.Builder(ThirtySixHourActivity.this).create();
						if (alertDialog != null) {
							alertDialog.setMessage(location);
							alertDialog.setButton(DialogInterface.BUTTON_POSITIVE , "Delete", dialogClickListener);
							alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", dialogClickListener);
							alertDialog.setCancelable(true);
							if (alertDialog != null) {
								alertDialog.show();
							}
						}
					}
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Tapping a location stores its full row text as "location_selection", hides the drawer and
	 * starts MainActivity; onResume removes that preference again.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public final void onItemClick(AdapterView parent, View view, int position, long rowId) {
			LinearLayout layout = (LinearLayout)view;
			TextView tv = (TextView)layout.findViewById(R.id.location_text);
			String selected = tv.getText().toString();
			SharedPreferences.Editor editor = getSharedPreferences("Weather_Prefs", 0).edit();
			editor.putString("location_selection", selected);
			editor.commit();
			ListView lv = (ListView)findViewById(R.id.location_list_view);
			lv.setVisibility(View.GONE);
			Intent intent = new Intent(getBaseContext(), MainActivity.class);
			startActivity(intent);
		}
	};
	/**
	 * The "Add location" footer sets the "add_location" flag, hides the drawer and finishes this
	 * activity, so the activity below it comes back; onResume clears the flag.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		public final void onClick(View v) {
			SharedPreferences.Editor editor = getSharedPreferences("Weather_Prefs", 0).edit();
			editor.putBoolean("add_location", true);
			editor.commit();
			ListView lv = (ListView)findViewById(R.id.location_list_view);
			lv.setVisibility(View.GONE);
			finish();
		}
	};
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public final boolean onItemLongClick(AdapterView parent, View view, int position, long rowId) {
			LinearLayout layout = (LinearLayout)view;
			TextView tv = (TextView)layout.findViewById(R.id.location_text);
			String selected = tv.getText().toString();
			// the location key is the text between the parentheses
			int start = selected.indexOf('(');
			// With no '(' or no ')' in the row, selectedLocation keeps its earlier value.
			int end = 0;
			if (start != -1) {
				start++;
				end = selected.indexOf(')');
				if (end != -1) {
					selected = selected.substring(start, end);
					if (selected != null && selected.length() > 0) {
						selected = selected.trim();
					} else {
						selected = "";
					}
					selectedLocation = selected;
				}
			}
			// The confirmation goes through the handler rather than being built here; returning
			// true consumes the long press, so no item click follows it.
			Message message = messageHandler.obtainMessage();
			message.what = 38;
			message.obj = tv.getText().toString();
			messageHandler.sendMessage(message);
			return true;
		}
	};
	/**
	 * The Delete button of the confirmation: moves lastLat and zip off the location if it is the
	 * current one, deletes it on a worker thread, then rebuilds the drawer. Cancel only closes the
	 * alert.
	 */
	protected DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		public final void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				SharedPreferences prefs = getSharedPreferences("Weather_Prefs", 0);
				SharedPreferences.Editor editor = prefs.edit();
				String currentLat = prefs.getString("lastLat", "");
				// The list may not be loaded yet; the click blocks until LocationLoader fills it.
				if (locationList == null || locationList.size() == 0) {
					locationsLoaded = false;
					locationLoader = new LocationLoader();
					locationLoader.start();
					while (!locationsLoaded) {
						try {
							Thread.sleep(20);
						} catch(InterruptedException e) {}
					}
				}
				if (locationList != null && locationList.size() > 0) {
					// Entry 5 of each 17-entry record is compared with lastLat. If the deleted
					// location is the current one, lastLat moves to the first stored location. If
					// the deleted location is the first one itself, lastLat is cleared to "". The
					// zip moves with it, since the next start loads the row of the stored zip.
					String firstLat = (String)locationList.get(5);
					// Scans record by record: entry i+2 holds the key shown in parentheses, and
					// entry i+5 the value compared with lastLat; only the first matching record is
					// handled.
					for (int i=0; i<locationList.size(); i=i+17) {
						String itemText = (String)locationList.get((i+2));
						if (itemText.equals(selectedLocation)) {
							itemText = (String)locationList.get((i+5));
							if (itemText.equals(currentLat)) {
								if (currentLat.equals(firstLat))
									firstLat = "";
								editor.putString("lastLat", firstLat);
								editor.putString("zip", (String)locationList.get(2));
								editor.commit();
							}
							break;
						}
					}
				}
				// Reset before the thread starts, so the wait below cannot see true left over from
				// an earlier delete.
				locationRemoved = false;
				locationRemover = new LocationRemover();
				locationRemover.start();
				while (!locationRemoved) {
					try {
						Thread.sleep(20);
					} catch(InterruptedException e) {}
				}
				// Message 36 reloads the database, so the drawer shows the list without the
				// deleted location.
				Message message = messageHandler.obtainMessage();
				message.what = 36;
				messageHandler.sendMessage(message);
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				alertDialog.dismiss();
				alertDialog = null;
			}
		}
	};
	/**
	 * Turns the hourly arrays in Globals into day and night periods. Hours 7 to 18 are day and
	 * keep their highest temperature and precipitation chance, while hours 19 to 6 are night and
	 * keep their lowest. Hour 7 closes a night period and hour 19 closes a day period. Output
	 * arrays hold at most 17 periods, and the results go back into Globals as periodWinds (wind
	 * labels), periodTemps and periodPrecipChances.
	 */
	private void computePeriodValues() {
		// 999 and -999 mean no value seen yet; the boundary checks skip periods still holding
		// them, and parseWeatherData prints "N/A" for a -999 temperature.
		int lowTemp = 999;
		int highTemp = -999;
		int lowPrecip = 999;
		int highPrecip = -999;
		int count = 0;
		boolean isNight = true;
		boolean partialPeriod = false;
		globals = (Globals)getApplicationContext();
		int[] periodTemps = new int[17];
		int[] periodPrecip = new int[17];
		String[] windLabels = new String[17];
		int[] times = globals.hours;
		int[] temperatures = globals.temperatures;
		int[] winds = globals.windSpeeds;
		int[] dirs = globals.windDirections;
		int[] precipChances = globals.precipChances;
		// The other hourly arrays are read at the same index, so when non-empty each must hold at
		// least as many entries as hours.
		int numBlocks = (times != null && times.length > 0) ? times.length : 0;
		if (times != null && times.length > 0) {
			if (times[0] >= 8 && times[0] < 20) {
				isNight = false;
			}
		}
		for (int j=0; j<numBlocks; j++) {
			int temperature = (temperatures != null && temperatures.length > 0) ? temperatures[j] : 0;
			int precipChance = (precipChances != null && precipChances.length > 0) ? precipChances[j] : 0;
			int hour = (times != null && times.length > 0) ? times[j] : 0;
			// Example: hours 13 to 19 with temperatures 70 to 76 store 75 at hour 19, the high of
			// hours 13 to 18, because hour 19 itself takes the night branch.
			if ((hour >= 19 && hour <= 23) || (hour >= 0 && hour < 7)) {
				if (temperature < lowTemp) {
					lowTemp = temperature;
				}
				if (precipChance < lowPrecip) {
					lowPrecip = precipChance;
				}
				isNight = true;
			} else {
				if (temperature > highTemp) {
					highTemp = temperature;
				}
				if (precipChance > highPrecip) {
					highPrecip = precipChance;
				}
				isNight = false;
			}
			// hour 7 closes a night period, hour 19 closes a day period
			if (hour == 7) {
				// A night that closes at hour 7 without having seen a night hour stores nothing,
				// so count moves only for periods that had data.
				if (lowTemp != 999) {
					periodTemps[count] = lowTemp;
					periodPrecip[count++] = lowPrecip;
				}
				highTemp = -999;
				highPrecip = -999;
				partialPeriod = false;
			} else if (hour == 19) {
				if (highTemp != -999) {
					periodTemps[count] = highTemp;
					periodPrecip[count++] = highPrecip;
				}
				lowTemp = 999;
				lowPrecip = 999;
				partialPeriod = false;
			} else {
				partialPeriod = true;
			}
		}
		// Hours after the last boundary form one more period at index count without moving count;
		// the kind of the last hour decides whether its low or its high is kept. There are 17
		// slots, so the data may close at most 16 periods if a trailing one follows.
		if (partialPeriod) {
			if (isNight) {
				periodTemps[count] = lowTemp;
				periodPrecip[count] = lowPrecip;
			} else {
				periodTemps[count] = highTemp;
				periodPrecip[count] = highPrecip;
			}
		}
		int idx = 0;
		int maxWind = 0;
		int maxDir = 0;
		// Wind takes a second pass; day and night hours are treated alike, and each period keeps
		// its strongest speed with the direction read at that hour.
		for (int m = 0; m<numBlocks; m++) {
			int hour = (times != null && times.length > 0) ? times[m] : 0;
			int windSpeed = (winds != null && winds.length > 0) ? winds[m] : 0;
			if ((hour >= 19 && hour <= 23) || (hour >= 0 && hour < 7)) {
				if (windSpeed > maxWind) {
					maxWind = windSpeed;
					maxDir = (dirs != null && dirs.length > 0) ? dirs[m] : 0;
				}
			} else {
				if (windSpeed > maxWind) {
					maxWind = windSpeed;
					maxDir = (dirs != null && dirs.length > 0) ? dirs[m] : 0;
				}
			}
			// The same 7 and 19 boundaries close the wind periods, so windLabels line up with the
			// score periods above.
			if (hour == 7 || hour == 19) {
				// A top speed of 2 or less gives "Calm". Otherwise the direction goes into a
				// 45-degree sector centred on a compass point, so speed 12 at 200 degrees gives "S
				// 12".
				if (maxWind > 2) {
					StringBuffer sb = new StringBuffer();
					if (maxDir >= 338 || maxDir < 23) {
						sb.append("N ");
					} else if (maxDir >= 23 && maxDir < 68) {
						sb.append("NE ");
					} else if (maxDir >= 68 && maxDir < 113) {
						sb.append("E ");
					} else if (maxDir >= 113 && maxDir < 158) {
						sb.append("SE ");
					} else if (maxDir >= 158 && maxDir < 203) {
						sb.append("S ");
					} else if (maxDir >= 203 && maxDir < 248) {
						sb.append("SW ");
					} else if (maxDir >= 248 && maxDir < 293) {
						sb.append("W ");
					} else if (maxDir >= 293 && maxDir < 338) {
						sb.append("NW ");
					}
					sb.append(maxWind);
					String s = sb.toString();
					if (s.equals("null")) {
						sb = new StringBuffer("N/A");
					}
					windLabels[idx] = sb.toString();
				} else {
					windLabels[idx] = "Calm";
				}
				idx++;
				maxWind = 0;
				partialPeriod = false;
			} else {
				partialPeriod = true;
			}
		}
		// A trailing partial wind period gets its label the same way, at index idx.
		if (partialPeriod) {
			if (maxWind > 2) {
				StringBuffer sb = new StringBuffer();
				if (maxDir >= 338 || maxDir < 23) {
					sb.append("N ");
				} else if (maxDir >= 23 && maxDir < 68) {
					sb.append("NE ");
				} else if (maxDir >= 68 && maxDir < 113) {
					sb.append("E ");
				} else if (maxDir >= 113 && maxDir < 158) {
					sb.append("SE ");
				} else if (maxDir >= 158 && maxDir < 203) {
					sb.append("S ");
				} else if (maxDir >= 203 && maxDir < 248) {
					sb.append("SW ");
				} else if (maxDir >= 248 && maxDir < 293) {
					sb.append("W ");
				} else if (maxDir >= 293 && maxDir < 338) {
					sb.append("NW ");
				}
				sb.append(maxWind);
				windLabels[idx] = sb.toString();
			} else {
				windLabels[idx] = "Calm";
			}
		}
		// parseWeatherData reads the first three of each array from Globals.
		globals.periodWinds = windLabels;
		globals.periodTemps = periodTemps;
		globals.periodPrecipChances = periodPrecip;
	}
	/**
	 * Clears "from_back", starts the UV fetch, sets up gesture detection and records the screen
	 * sizes and column width that later steps use.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences("Weather_Prefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("from_back");
		editor.commit();
		globals = (Globals)getApplicationContext();
		// WeatherLoader does not wait for this thread; it reads whatever "uv_string" holds at that
		// moment, which may come from an earlier fetch.
		uvFetched = false;
		uvLoader = new UvFetcher();
		uvLoader.start();
		// The activity is its own gesture listener; touchListener passes list touches to the
		// detector, and onResume attaches it to the list view.
		gestureDetector = new GestureDetector(this);
		touchListener = new View.OnTouchListener() {
			public final boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Integer division: a 1080 x 1920 display gives thresholds of 360 px wide and 640 px high,
		// and a twelfth of 90 px.
		thirdScreenHeight = height/3;
		twelfthScreenWidth = width/12;
		thirdScreenWidth = width/3;
		// On landscape displays at least 1000 px wide the content becomes a centred column of 500
		// px, or 768 px when the stored density is 2.0 or more, and that column width is what gets
		// stored.
		if (width > height) {
			if (width >= 1000) {
				LinearLayout root = (LinearLayout)findViewById(R.id.main_list_layout);
				prefs = getSharedPreferences("Weather_Prefs", 0);
				float ppi = prefs.getFloat("display_density", 0);
				int newWidth = 500;
				if (ppi >= 2.0) {
					newWidth = 768;
				}
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if (root != null)
					root.setLayoutParams(params);
				width = newWidth;
			}
		}
		// The message 36 handler reads this width to size the location drawer.
		editor.putInt("two_col_layout_width", width);
		editor.commit();
		progressDialog = null;
		loadingDialog = null;
		alertDialog = null;
		loaded = false;
		dialogShown = false;
		hasWindowFocus = false;
		menuMode = 0;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar_menu, menu);
		return true;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Returns false, so the touch listener passes false on and the list view keeps handling the
	 * touch itself.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		touchDownX = e.getRawX();
		return false;
	}
	/**
	 * Works out the swipe direction from the horizontal distance between the start and end of the
	 * fling and asks the handler to move the drawer.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		swipeDirection = swipeNone;
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int height = display.getHeight();
		float y = e1.getY();
		// Example with a 360 px threshold: moving from x 900 to x 400 covers 500 px to the left,
		// so the swipe counts as left; 300 px either way counts as none and sends nothing.
		if ((e1.getX() - e2.getX()) > thirdScreenWidth) {
			swipeDirection = swipeLeft;
		} else if ((e2.getX() - e1.getX()) > thirdScreenWidth) {
			swipeDirection = swipeRight;
		}
		if (swipeDirection != swipeNone) {
			Message m = messageHandler.obtainMessage();
			m.what = 36;
			messageHandler.sendMessage(m);
		}
		return true;
	}
	/**
	 * Opens the warnings screen; FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance and
	 * closes the activities above it.
	 */
	public void onHazClick(View v) {
		Intent intent = new Intent(getBaseContext(), WarningActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	/**
	 * The Menu key toggles the sliding menu. Back closes that menu when it is open; otherwise it
	 * records "from_back" and falls through to the default, which finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		globals = (Globals)getApplicationContext();
		boolean menuVisible = globals.menuVisible;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (menuVisible)
				WeatherUtils.hideMenu(context);
			else
				WeatherUtils.showMenu(context);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (menuVisible) {
				WeatherUtils.hideMenu(context);
				return true;
			}
			SharedPreferences.Editor editor = getSharedPreferences("Weather_Prefs", 0).edit();
			editor.putBoolean("from_back", true);
			editor.commit();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onLongPress(MotionEvent e) {}
	/**
	 * The action bar's menu item toggles the sliding menu the same way the Menu key does.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		globals = (Globals)getApplicationContext();
		boolean menuVisible = globals.menuVisible;
		if (id == R.id.action_menu) {
			if (menuVisible)
				WeatherUtils.hideMenu(context);
			else
				WeatherUtils.showMenu(context);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * All setup of the view happens here, so each resume builds a new layout, menu, templateValues
	 * map and weather load.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setContentView(R.layout.thirty_six_hour);
		androidx.appcompat.app.ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			if (!ab.isShowing() && ab != null){
				ab.show();
			}
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(false);
			// Alpha 128 of 255 gives a half-transparent black action bar over the content.
			ab.setBackgroundDrawable(new ColorDrawable(Color.argb(128, 0, 0, 0)));
		}
		ListView lv = (ListView)findViewById(R.id.list_view);
		lv.setOnTouchListener(touchListener);
		context = getApplicationContext();
		// Records this screen as activity 1 with menu mode 0 in the shared preferences.
		SharedPreferences.Editor editor = getSharedPreferences("Weather_Prefs", 0).edit();
		editor.putInt("activityId", 1);
		editor.putInt("menuMode", 0);
		editor.commit();
		globals = (Globals)getApplicationContext();
		boolean showMenu = globals.menuEnabled;
		boolean menuVisible = globals.menuVisible;
		HorizontalScrollView sv = (HorizontalScrollView)findViewById(R.id.hscrollview);
		if (showMenu)
			sv.setVisibility(View.VISIBLE);
		else
			sv.setVisibility(View.GONE);
		LinearLayout layoutRoot = (LinearLayout)findViewById(R.id.hsvgallery);
		globals.layoutRoot = layoutRoot;
		globals.scrollView = sv;
		// With the menu enabled it is shown, or rebuilt when it is already visible; with it
		// disabled, a visible menu is hidden.
		if (showMenu) {
			if (!menuVisible)
				WeatherUtils.showMenu(context);
			else
				WeatherUtils.buildMenu(context);
		} else {
			if (menuVisible)
				WeatherUtils.hideMenu(context);
		}
		// Must run before WeatherLoader starts, because parseWeatherData reads the period arrays
		// this fills into Globals.
		computePeriodValues();
		Hashtable<String, String> templateValues = new Hashtable<String, String>();
		this.templateValues = templateValues;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		globals.screenWidth = metrics.widthPixels;
		SharedPreferences prefs = getSharedPreferences("Weather_Prefs", 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.remove("use_find_values");
		prefsEditor.remove("find_no_zip");
		prefsEditor.remove("add_location");
		prefsEditor.remove("location_selection");
		prefsEditor.commit();
		// Blocks this thread until the database read in LocationLoader has finished, so
		// locationList is filled before any delete can run.
		locationsLoaded = false;
		locationLoader = new LocationLoader();
		locationLoader.start();
		while (!locationsLoaded) {
			try {
				Thread.sleep(20);
			} catch(InterruptedException e) {}
		}
		prefsEditor.commit();
		prefsEditor.putInt("menuMode", 0);
		prefsEditor.remove("current_coast");
		prefsEditor.commit();
		// lastLat copies "lat" when "lat" is set; the delete handler compares against it to see
		// whether the current location is being removed.
		String lastLat = prefs.getString("lat", "");
		if (!lastLat.equals("")) {
			prefsEditor.putString("lastLat", lastLat);
			prefsEditor.commit();
		}
		// A one-shot request to open the drawer: it is cleared, then right is faked as the swipe
		// direction so message 36 slides the list in.
		boolean openMenu = prefs.getBoolean("open_sliding_menu", false);
		if (openMenu) {
			prefsEditor.remove("open_sliding_menu");
			prefsEditor.commit();
			swipeDirection = swipeRight;
			Message message = messageHandler.obtainMessage();
			if (message != null) {
				message.what = 36;
				messageHandler.sendMessage(message);
			}
		}
		// The weather load starts only while "station_data_failed" is not set, and the location
		// fields are read from preferences first.
		boolean stationDataFailed = prefs.getBoolean("station_data_failed", false);
		String currentStationData = prefs.getString("station_data", "");
		if (!stationDataFailed) {
			lat = prefs.getString("lat", "");
			lon = prefs.getString("lon", "");
			stations = prefs.getString("stations", "");
			cityState = prefs.getString("location", "");
			weatherLoader = new WeatherLoader();
			weatherLoader.start();
		}
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {}
	/**
	 * A tap that moved less than 5 px opens the current-conditions screen, but only once station
	 * data is present.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		touchUpX = e.getRawX();
		if (Math.abs(touchUpX - touchDownX) < 5 && hasCurrentData) {
			Intent intent = new Intent(getBaseContext(), CurrentCondActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return false;
	}
	/**
	 * Closes every open dialog so that none outlives the window, and clears the fields so later
	 * code sees them as gone.
	 */
	@Override
	public void onStop() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		super.onStop();
	}
	/**
	 * Touches outside the list view reach the same gesture detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event))
			return true;
		return false;
	}
	/**
	 * Both are created in onCreate; touchListener only passes events to gestureDetector.
	 */
	GestureDetector gestureDetector;
	View.OnTouchListener touchListener;
	/**
	 * Makes sure the database exists, then reads every location into locationList.
	 */
	protected final class LocationLoader extends Thread {
		@Override
		public final void run() {
			WeatherUtils.ensureDatabase(getApplication());
			// Every stored location: the delete handler looks the deleted one up among them all.
			locationList = WeatherUtils.loadLocations(ThirtySixHourActivity.this);
			// Writing the volatile flag after the list makes the list visible to any thread that
			// sees the flag as true.
			locationsLoaded = true;
		}
	}
	/**
	 * Deletes selectedLocation from the database and then raises locationRemoved for the waiting
	 * click handler.
	 */
	protected final class LocationRemover extends Thread {
		@Override
		public final void run() {
			Application application = getApplication();
			WeatherUtils.ensureDatabase(application);
			WeatherUtils.deleteLocation(application, selectedLocation);
			locationRemoved = true;
		}
	}
	/**
	 * Showing a dialog takes focus from the activity window, and focus comes back when the dialog
	 * closes; any loading dialog still referenced is closed at that point.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			hasWindowFocus = true;
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		} else {
			hasWindowFocus = false;
		}
	}
	/**
	 * Fetches a page for the stored zip and takes the UV index from an image name in it, saving it
	 * as "uv_string"; uvFetched is set when the thread ends.
	 */
	final class UvFetcher extends Thread {
		@Override
		public final void run() {
			StringBuffer outputText = new StringBuffer();
			StringBuffer sb = new StringBuffer();
			// The base address is decoded at run time, and the trimmed zip is appended to it.
			String weatherUrl = WeatherUtils.decodeText("xMOunB2>%cwO#W9A=iNwAa7wiz*0^BzGY-mz.DlRuVP^!A:@=&B$#pdx(EN2wmW[D");
			sb.append(weatherUrl);
			String content = "";
			SharedPreferences prefs = getSharedPreferences("Weather_Prefs", 0);
			SharedPreferences.Editor editor = prefs.edit();
			String zip = prefs.getString("zip", "");
			if (zip != null && zip.length() > 0)
				sb.append(zip.trim());
			BufferedReader in = null;
			// Despite its name, it is set only when the request throws; parsing is then skipped.
			boolean isReady = false;
			try {
				URL url = new URL(sb.toString());
				HttpURLConnection con = (HttpURLConnection)url.openConnection();
				con.setRequestMethod("GET");
				con.setRequestProperty("User-Agent", "Mozilla/5.0");
				int responseCode = con.getResponseCode();
				// Any status other than 200 leaves outputText empty, so the marker is not found
				// and no UV value is stored.
				if (responseCode == 200) {
					in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String line = "";
					while ((line = in.readLine()) != null) {
						outputText.append(line);
					}
				}
			} catch(Exception e) {
				Log.d("ThirtySixHourActivity", "Exception: " + e.toString());
				isReady = true;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch(IOException e) {}
				}
			}
			if (!isReady) {
				content = outputText.toString();
				// the UV index is the number in the image name after "uv/images/ef/uv"
				int idx = content.indexOf("uv/images/ef/uv");
				if (idx != -1) {
					int endIdx = content.indexOf(".", idx);
					if (endIdx != -1) {
						// 15 is the length of the marker, so for "...uv/images/ef/uv7.png" the
						// text up to the next '.' is "7".
						idx = idx + 15;
						String uvStr = content.substring(idx, endIdx);
						uvString = uvStr;
						editor.putString("uv_string", uvString);
						editor.commit();
					}
				}
			}
			uvFetched = true;
		}
	}
	/**
	 * Fills templateValues for three tiles and stores the warning list and the current readings in
	 * preferences. WeatherLoader passes the station observation text first and the warnings feed
	 * second.
	 */
	protected final void parseWeatherData(StringBuffer currentCondsBuffer, StringBuffer xmlText, String uvString) {
		String[] tabHeaderValues = new String[3];
		int windIdx = 0;
		tabHeaderValues[0] = "";
		tabHeaderValues[1] = "";
		tabHeaderValues[2] = "";
		globals = (Globals)getApplicationContext();
		// No feed (a place with no county zone, a failed fetch) means no warnings, not the last place's.
		hasWarnings = false;
		if (xmlText.length() > 0) {
			String buf = xmlText.toString();
			String firstTitle = "";
			int titleStart = 0;
			// The feed's first "<en" starts the first entry; its title tells whether any warnings
			// are active.
			int idx = buf.indexOf("<en");
			if (idx != -1) {
				titleStart = buf.indexOf("<title>", idx);
				if (titleStart != -1) {
					// 7 is the length of "<title>"; the title runs up to the next '<'.
					titleStart = titleStart + 7;
					int endIdx = buf.indexOf('<', titleStart);
					firstTitle = buf.substring(titleStart, endIdx);
				}
				if (firstTitle.startsWith("There are no active watches")) {
					hasWarnings = false;
				} else {
					hasWarnings = true;
					StringBuffer stateBuffer = new StringBuffer();
					// For each "<en", the next "<cap:event>" and "<id>" after it are appended,
					// giving "~event~id" pairs that message 1 splits and counts.
					do {
						int eventIdx = buf.indexOf("<cap:event>", idx);
						if (eventIdx != -1) {
							// 11 is the length of "<cap:event>", and 4 below is the length of
							// "<id>".
							int startIdx = eventIdx + 11;
							int endIdx = buf.indexOf('<', startIdx);
							String event = buf.substring(startIdx, endIdx);
							stateBuffer.append("~");
							stateBuffer.append(event);
						}
						int idIdx = buf.indexOf("<id>", idx);
						if (idIdx != -1) {
							int startIdx = idIdx + 4;
							int endIdx = buf.indexOf('<', startIdx);
							String event = buf.substring(startIdx, endIdx);
							stateBuffer.append("~");
							stateBuffer.append(event);
						}
						idx++;
						idx = buf.indexOf("<en", idx);
					} while (idx != -1);
					SharedPreferences.Editor warningEditor = getSharedPreferences("Weather_Prefs", 0).edit();
					warningEditor.putString("warningInfo", stateBuffer.toString());
					warningEditor.commit();
				}
			}
		}
		boolean hasHeatIndex = false;
		// Each reading is the text between the tag's closing '>' and the next '<'; tags that are
		// missing leave the value empty.
		if (hasCurrentData) {
			tempF = "";
			windDegrees = "";
			windMph = "";
			String windGust = "";
			heatIndex = "";
			if (currentCondsBuffer.length() > 0) {
				String buf = currentCondsBuffer.toString();
				int idx = buf.indexOf("<observation_time");
				if (idx != -1) {
					int startIdx = buf.indexOf('>', idx);
					startIdx = startIdx + 1;
					int endIdx = buf.indexOf('<', startIdx);
					observationTime = buf.substring(startIdx, endIdx);
					observationTime = WeatherUtils.formatUpdated(observationTime);
				}
				int degreeIdx;
				idx = buf.indexOf("<temp_f>");
				if (idx != -1) {
					degreeIdx = buf.indexOf('>', idx);
					int startIdx = degreeIdx + 1;
					int endIdx = buf.indexOf('<', startIdx);
					tempF = buf.substring(startIdx, endIdx);
					// A whole number drops its ".0": "72.0" becomes "72", while "72.5" stays as it
					// is.
					int decIdx = tempF.indexOf('.');
					if (decIdx != -1) {
						String decString = tempF.substring(decIdx+1);
						if (decString.equals("0")) {
							tempF = tempF.substring(0, decIdx);
						}
					}
				}
				idx = buf.indexOf("<wind_degrees");
				if (idx != -1) {
					int startIdx = buf.indexOf('>', idx);
					startIdx = startIdx + 1;
					int endIdx = buf.indexOf('<', startIdx);
					windDegrees = buf.substring(startIdx, endIdx);
				}
				idx = buf.indexOf("<wind_mph");
				if (idx != -1) {
					int startIdx = buf.indexOf('>', idx);
					startIdx = startIdx + 1;
					int endIdx = buf.indexOf('<', startIdx);
					windMph = buf.substring(startIdx, endIdx);
				}
				idx = buf.indexOf("<wind_gust_mph");
				if (idx != -1) {
					degreeIdx = buf.indexOf('>', idx);
					int startIdx = degreeIdx + 1;
					int endIdx = buf.indexOf('<', startIdx);
					windGust = buf.substring(startIdx, endIdx);
				}
				idx = buf.indexOf("<heat_index_f");
				if (idx != -1) {
					degreeIdx = buf.indexOf('>', idx);
					int startIdx = degreeIdx + 1;
					int endIdx = buf.indexOf('<', startIdx);
					heatIndex = buf.substring(startIdx, endIdx);
					hasHeatIndex = true;
				}
				// With no heat index the wind chill is used instead; both show as "Feels like".
				if (heatIndex == null || heatIndex.equals("")) {
					idx = buf.indexOf("<windchill_f>");
					if (idx != -1) {
						degreeIdx = buf.indexOf('>', idx);
						int startIdx = degreeIdx + 1;
						int endIdx = buf.indexOf('<', startIdx);
						heatIndex = buf.substring(startIdx, endIdx);
						hasHeatIndex = true;
					}
				}
			}
			// Saves the readings under fixed keys, empty when their tag was missing.
			SharedPreferences.Editor editor = getSharedPreferences("Weather_Prefs", 0).edit();
			editor.putString("temp", tempF);
			editor.putString("wind_dir", windDegrees);
			editor.putString("windspeed", windMph);
			editor.putString("heat_index", heatIndex);
			editor.putString("windGust", windGust);
			editor.commit();
		}
		String[] periodNames = { "Today", "Tonight", "Tomorrow", "Tomorrow Night" };
		int indexStart = 0;
		// While nightFirst is set, the three tiles are labelled Tonight, Tomorrow and Tomorrow
		// Night instead of starting at Today.
		if (globals.nightFirst) {
			indexStart = 1;
		}
		// Night first starts at "Tonight", so the tiles read Tonight, Tomorrow and Tomorrow Night
		// instead of Today, Tonight and Tomorrow.
		for (int n=0; n<3; n++) {
			int periodIdx = indexStart + n;
			StringBuffer sb = new StringBuffer();
			sb.append("R");
			sb.append(n);
			sb.append(".day_title");
			templateValues.put(sb.toString(), periodNames[periodIdx]);
		}
		globals = (Globals)getApplication();
		new HashMap<String, String>();
		String[] detailsPrefixes = new String[5];
		detailsPrefixes[0] = "";
		detailsPrefixes[1] = "";
		detailsPrefixes[2] = "";
		detailsPrefixes[3] = "";
		detailsPrefixes[4] = "";
		String[] iconNames = globals.iconNames;
		for (int n=0; n<3; n++) {
			StringBuffer sb = new StringBuffer();
			sb.append("R");
			sb.append(n);
			sb.append(".iconName");
			String templateKey = sb.toString();
			// The first three icon names become R0 to R2 icons; a non-empty array must hold at
			// least three entries.
			if (iconNames != null && iconNames.length > 0) {
				String iconName = iconNames[n];
				if (iconName != null) {
					templateValues.put(templateKey, iconName);
				}
			}
		}
		int[] precipData = globals.periodPrecipChances;
		for (int n=0; n<3; n++) {
			StringBuffer sb = new StringBuffer();
			sb.append("R");
			sb.append(n);
			sb.append(".precipData");
			String templateKey = sb.toString();
			if (precipData != null && precipData.length > 0) {
				StringBuffer precipText = new StringBuffer();
				precipText.append("Precip: ");
				precipText.append(precipData[n]);
				precipText.append("%");
				// The UV index goes only on the first tile, and only when it is a day tile. Text
				// that does not parse counts as 0, which gives "Low".
				if (n == 0 && indexStart == 0) {
					if (uvString != null && uvString.length() > 0) {
						int num = 0;
						try {
							num = Integer.parseInt(uvString);
						} catch (NumberFormatException nfe) {}
						String uvLevel = "";
						// Levels: 0 to 2 Low, 3 to 5 Med, 6 to 7 High, 8 to 10 VHigh, 11 and up
						// Extr; for 30% and "7" the text becomes "Precip: 30%   UV: 7  High".
						if (num <= 2)
							uvLevel = " Low";
						else if (num < 6)
							uvLevel = " Med";
						else if (num < 8)
							uvLevel = " High";
						else if (num < 11)
							uvLevel = "VHigh";
						else
							uvLevel = "Extr";
						precipText.append("   UV: ");
						precipText.append(uvString);
						precipText.append(" ");
						precipText.append(uvLevel);
					}
				}
				String precipStr = precipText.toString();
				if (precipStr != null)
					templateValues.put(templateKey, precipStr);
			}
		}
		// Indexed by tile plus indexStart, so on a day-first screen tiles 1 and 2 say Low and
		// High, and on a night-first screen they say High and Low.
		final String[] tempPrefixes = { "High  ", "Low  ", "High  ", "Low  " };
		int[] dailyTemps = globals.periodTemps;
		for (int n=0; n<3; n++) {
			StringBuffer sb = new StringBuffer();
			sb.append("R");
			sb.append(n);
			sb.append(".temp");
			String templateKey = sb.toString();
			sb = new StringBuffer();
			// Tile 0 shows the current temperature followed by either the night low or period 0
			// and period 1 joined with '/', so "68", 75 and 58 give "68    75/58". With no current
			// temperature the tile's text is empty.
			if (n == 0) {
				if (tempF != null && !tempF.equals("")) {
					String temp = tempF;
					int decIdx = tempF.indexOf('.');
					if (decIdx != -1) {
						String decString = tempF.substring(decIdx + 1);
						if (decString.equals("0")){
							temp = tempF.substring(0, decIdx);
						}
					}
					sb.append(temp);
					sb.append("    ");
					if (indexStart != 0) {
						if (dailyTemps != null && dailyTemps.length > 0) {
							sb.append("Low ");
							sb.append(dailyTemps[0]);
						}
					} else {
						if (dailyTemps != null && dailyTemps.length > 0) {
							sb.append(dailyTemps[0]);
							sb.append("/");
							sb.append(dailyTemps[1]);
						}
					}
				}
			} else if (dailyTemps != null && dailyTemps.length > 0) {
				// -999 is the sentinel from computePeriodValues for a period with no matching
				// hours.
				if (dailyTemps[n] == -999) {
					sb.append(tempPrefixes[(n+indexStart)]);
					sb.append("N/A");
				} else {
					sb.append(tempPrefixes[(n+indexStart)]);
					sb.append(dailyTemps[n]);
				}
			}
			String tempString = sb.toString();
			if (tempString != null)
				templateValues.put(templateKey, tempString);
		}
		// Only set when the station text had a heat index or wind chill tag.
		if (hasHeatIndex) {
			StringBuffer sb = new StringBuffer();
			sb.append("R0");
			sb.append(".feelsLike");
			String templateKey = sb.toString();
			sb = new StringBuffer();
			sb.append("Feels like:  ");
			String heatIndex = this.heatIndex;
			if (heatIndex != null && !heatIndex.equals(""))
				sb.append(this.heatIndex);
			String feelsLike = sb.toString();
			if (feelsLike != null)
				templateValues.put(templateKey, feelsLike);
		}
		// The first three detailed forecasts from Globals become the R0 to R2 forecast text.
		String[] cityTimes = globals.detailedForecasts;
		for (int n=0; n<3; n++) {
			StringBuffer sb = new StringBuffer();
			sb.append("R");
			sb.append(n);
			sb.append(".forecast");
			String templateKey = sb.toString();
			if (cityTimes != null && cityTimes.length > 0) {
				String tempString = cityTimes[n];
				if (tempString != null) {
					templateValues.put(templateKey, tempString);
				}
			}
		}
		// Builds "Wind:    S 12" style text from the labels that computePeriodValues made.
		String[] windString = globals.periodWinds;
		for (; windIdx<3; windIdx++) {
			if (windString != null && windString.length > 0) {
				StringBuffer sb = new StringBuffer();
				sb.append("R");
				sb.append(windIdx);
				sb.append(".windData");
				String templateKey = sb.toString();
				sb = new StringBuffer();
				sb.append("Wind:    ");
				sb.append(windString[windIdx]);
				String windLabel = sb.toString();
				templateValues.put(templateKey, windLabel);
			}
		}
	}
	/**
	 * Background load: gets the station observation text from the cache or the network, fetches
	 * the warnings feed for the county zone, fills templateValues and posts the forecast rows as
	 * message 1.
	 */
	public final class WeatherLoader extends Thread {
		public final void run() {
			StringBuffer stationValues = new StringBuffer(2048);
			StringBuffer currentCondsBuffer = new StringBuffer(8192);
			String[] errorString = new String[1];
			String[] timeStrings = { "", "", "" };
			globals = (Globals)getApplicationContext();
			SharedPreferences prefs = getSharedPreferences("Weather_Prefs", 0);
			prefs = getSharedPreferences("Weather_Prefs", 0);
			String currentStationData = prefs.getString("station_data", "");
			boolean stationDataFailed = false;
			// The local flag is true when "station_data" already holds text; the loading dialog is
			// requested only when it is empty, since only then does a network fetch follow.
			if (currentStationData == null || currentStationData.length() <= 0) {
				stationDataFailed = false;
			} else {
				stationDataFailed = true;
			}
			if (!stationDataFailed) {
				Message m = messageHandler.obtainMessage();
				m.what = 15;
				messageHandler.sendMessage(m);
			}
			// The UV text and the current-data flag are reset before each load.
			dataLoading = false;
			uvString = "";
			hasCurrentData = false;
			// With no stations stored, nothing is fetched or posted, and the thread only closes
			// dialogs.
			if (stations != null && !stations.equals("")) {
				String[] stationIds = new String[2];
				String stationData = getSharedPreferences("Weather_Prefs", 0).getString("station_data", "");
				if (stationData == null || stationData.length() <= 0) {
					// stationIds has two slots, so "stations" must hold at most two '#'-separated
					// ids.
					StringTokenizer st = new StringTokenizer(stations, "#");
					int idx = 0;
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						if (token != null && token.length() > 0) {
							token = token.trim();
						} else {
							token = "";
						}
						stationIds[idx++] = token;
					}
					String url = WeatherUtils.decodeText("xMOunB2>%cCqgZ]wNPW]wPxzoz*0^Uzep>nB-IIlzGGl7vSKgB");
					StringBuffer sb = new StringBuffer();
					sb.append(url);
					sb.append(stationIds[0]);
					sb.append(".xml");
					// try the first station, then the second one if the first fails
					for (int n=0; n<2; n++) {
						stationFetcher = new HttpGetThread(stationValues, sb.toString(), errorString);
						stationFetcher.start();
						// Polls the static finished flag of HttpGetThread every 20 ms; a non-empty
						// errorString[0] afterwards counts as failure.
						while (!HttpGetThread.finished) {
							try {
								Thread.sleep(20);
							} catch(InterruptedException e) {}
						}
						if (errorString[0] != null && errorString[0].length() > 0) {
							sb = new StringBuffer();
							sb.append(url);
							sb.append(stationIds[1]);
							sb.append(".xml");
						} else {
							break;
						}
					}
				} else {
					stationValues = new StringBuffer(stationData);
				}
				// Set true here whether or not a fetch succeeded, so the observation time is
				// always read from the station text.
				hasCurrentData = true;
				StringBuffer sb = new StringBuffer();
				prefs = getSharedPreferences("Weather_Prefs", 0);
				SharedPreferences.Editor editor = prefs.edit();
				if (hasCurrentData) {
					String buf = new String(stationValues);
					editor.remove("station_data_failed");
					// Caching the station text means the next run with it present skips both the
					// station fetch and the loading dialog.
					editor.putString("station_data", buf);
					editor.commit();
					int idx = buf.indexOf("<observation_time");
					if (idx != -1) {
						int startIdx = buf.indexOf('>', idx);
						startIdx = startIdx + 1;
						int endIdx = buf.indexOf('<', startIdx);
						String observedTime = buf.substring(startIdx, endIdx);
						observationTime = WeatherUtils.formatUpdated(observedTime);
					}
				} else {
					sb = new StringBuffer();
					sb.append("Updated ");
					Date date = new Date();
					SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy");
					sb.append(format.format(date));
					observationTime = sb.toString();
				}
				prefs = getSharedPreferences("Weather_Prefs", 0);
				// The warnings address is built only when a county zone is stored; otherwise the
				// fetch below gets an empty address.
				String countyZone = prefs.getString("countyZone", "");
				sb = new StringBuffer();
				if (countyZone != null && !countyZone.equals("")) {
					sb.append(WeatherUtils.decodeText("xMOunB2>%cvqGH}BAo6UwNPW]wPxzoz*0^zvq)(zCvs{4zd^B4e]UGykx]sl"));
					sb.append(countyZone);
					sb.append("&y=1");
				}
				stationFetcher = new HttpGetThread(currentCondsBuffer, sb.toString(), errorString);
				stationFetcher.start();
				while (!HttpGetThread.finished) {
					try {
						Thread.sleep(20);
					} catch(InterruptedException e) {}
				}
				if (errorString[0] != null) {
					errorString[0].equals("");
				}
				// Takes the UV text that UvFetcher saved, possibly during an earlier run, and
				// passes it to parseWeatherData.
				uvString = "";
				uvString = prefs.getString("uv_string", "");
				// Must come before parseForecast, which reads the templateValues this fills.
				parseWeatherData(stationValues, currentCondsBuffer, uvString);
				warnings = WeatherUtils.parseForecast(templateValues, 0, dayCount);
				Message message = messageHandler.obtainMessage();
				message.what = 1;
				message.obj = warnings;
				messageHandler.sendMessage(message);
			}
			// Closes any dialog still referenced at the end of the load, whether or not stations
			// were stored.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}
	/**
	 * Passed to WeatherUtils.parseForecast as its last argument; no shown code changes it from 0.
	 */
	int dayCount = 0;
}
