/*
 * Shows the current weather for a station chosen in preferences, with optional sunrise and sunset
 * times. onCreate sizes the layout and starts a WeatherFetchThread. That thread either reuses
 * station XML stored in preferences or downloads it, falling back to a second station, and may
 * also download sunrise and sunset times. It then parses the results into the volatile string
 * fields and posts messages to the handler: 15 shows a loading dialog, 8 shows an error alert
 * whose OK button returns to MainActivity, and 7 copies the parsed values into the text rows.
 * Every field must be written before message 7 is sent, because the handler reads them on the UI
 * thread.
 */
package com.dalroria.android.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class CurrentCondActivity extends Activity {

	WeatherFetchThread fetchThread;

	/**
	 * Holds whichever HttpGetRetryThread the fetch thread started last: the first station
	 * download, the second station download, or the sunrise/sunset download.
	 */
	HttpGetRetryThread downloadThread;
	/**
	 * Raw '#'-delimited station list from the "stations" preference; only its first two tokens are
	 * used.
	 */
	volatile String  stations;
	/**
	 * These values are written by the fetch thread and read by the handler on the UI thread. An
	 * empty string means the value was absent, and its row is then left out.
	 */
	volatile String stationLocation;
	volatile String lastUpdated;
	volatile String tempF;
	volatile String tempString;
	volatile String humidity;
	volatile String weather;
	volatile String windDegrees;
	volatile String windMph;
	volatile String windGustMph;
	volatile String pressure;
	volatile String dewpointF;
	volatile String dewpointString;
	volatile String feelsLike;
	volatile String windDirection;
	volatile String visibility;
	volatile String sunrise;
	volatile String sunset;
	volatile String latitude;
	/**
	 * The application-wide sunTimesTable, keyed by the latitude string, with values of the form
	 * "sunrise~sunset".
	 */
	Hashtable cache;
	Globals globals;

	// Progress dialog
	ProgressDialog progressDialog = null;
	// Alert dialog
	AlertDialog alertDialog = null;
	/**
	 * Created by message 15 on the UI thread and cleared either by onStop or by the fetch thread
	 * once its downloads end.
	 */
	Dialog loadingDialog = null;

	String slots[] = {"", "", ""};

	/**
	 * Built during activity construction, so handleMessage runs on the main thread and may touch
	 * views and dialogs.
	 */
	private Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			StringBuffer buffer;
			int index;
			int i;

			// A download that ends after the screen has closed shows nothing on it.
			if (isFinishing())
				return;

			switch (msg.what) {
			case 7:
				((TextView) findViewById(R.id.last_updated)).setText(lastUpdated);
				((TextView) findViewById(R.id.station_loc)).setText(stationLocation);
				((TextView) findViewById(R.id.bottom_spacer)).setText("");

				// Weather always uses the first field; the other values follow from the second field on
				index = 0;
				// Rows pack without gaps after the first. With weather, temperature and humidity
				// present and no feels-like value, weather goes to field_a, temperature to field_b
				// and humidity to field_c.
				if (weather != null && !weather.equals("")) {
					TextView textView = (TextView) findViewById(fieldIds[index]);
					buffer = new StringBuffer();
					buffer.append("Weather:       ");
					buffer.append(weather);
					textView.setText(buffer.toString());
				}

				// Temperature
				if (tempString != null && !tempString.equals("")) {
					// index is raised before each lookup. The nine rows after weather can bring it
					// to at most 9, the last slot of the ten-entry fieldIds.
					index++;
					TextView textView = (TextView) findViewById(fieldIds[index]);
					buffer = new StringBuffer();
					buffer.append("Temp:           ");
					buffer.append(tempString);
					textView.setText(buffer.toString());
				} else if (tempF != null && !tempF.equals("")) {
					index++;
					TextView textView = (TextView) findViewById(fieldIds[index]);
					buffer = new StringBuffer();
					buffer.append("Temp:           ");
					buffer.append(tempF);
					textView.setText(buffer.toString());
				}

				// Feels like
				if (feelsLike != null && !feelsLike.equals("")) {
					index++;
					TextView textView = (TextView) findViewById(fieldIds[index]);
					buffer = new StringBuffer();
					buffer.append("Feels like:     ");
					buffer.append(feelsLike);
					textView.setText(buffer.toString());
				}

				// Humidity
				if (humidity != null && !humidity.equals("")) {
					index++;
					TextView textView = (TextView) findViewById(fieldIds[index]);
					buffer = new StringBuffer();
					buffer.append("Humidity:     ");
					buffer.append(humidity);
					// The parsed humidity has only its exact ".0" fraction removed, so "45.0" is
					// shown as "45%".
					buffer.append("%");
					textView.setText(buffer.toString());
				}

				// Pressure
				if (pressure != null && !pressure.equals("")) {
					index++;
					TextView textView = (TextView) findViewById(fieldIds[index]);
					buffer = new StringBuffer();
					buffer.append("Barometer:  ");
					buffer.append(pressure);
					textView.setText(buffer.toString());
				}

				// Dewpoint
				if (dewpointString != null && !dewpointString.equals("")) {
					index++;
					TextView textView = (TextView) findViewById(fieldIds[index]);
					buffer = new StringBuffer();
					buffer.append("Dewpoint:    ");
					buffer.append(dewpointString);
					textView.setText(buffer.toString());
				} else if (dewpointF != null && !dewpointF.equals("")) {
					index++;
					TextView textView = (TextView) findViewById(fieldIds[index]);
					buffer = new StringBuffer();
					buffer.append("Dewpoint:    ");
					buffer.append(dewpointF);
					textView.setText(buffer.toString());
				}

				// Wind
				if (windMph != null && !windMph.equals("")) {
					index++;
					TextView textView = (TextView) findViewById(fieldIds[index]);
					buffer = new StringBuffer();
					buffer.append("Wind:            ");
					// Direction comes before speed, and gusts after it, giving rows such as "Wind:
					// NW  12  G  20".
					if (windDirection != null && !windDirection.equals("")) {
						buffer.append(windDirection);
						buffer.append("  ");
					}

					// Drops the fraction when its first digit is '0': "12.0" and "12.00" become
					// "12", while "12.5" is kept. Parsing has already removed an exact ".0", so
					// this catches longer zero fractions.
					i = windMph.indexOf(".");
					if (i != -1 && windMph.charAt(i + 1) == '0')
						buffer.append(windMph.substring(0, i));
					else
						buffer.append(windMph);

					// Gusts are shown only within the wind row, so a gust value without a wind
					// speed is never displayed.
					if (windGustMph != null && !windGustMph.equals("")) {
						buffer.append("  G  ");

						// Gust values are stored raw by parseObservation, so this is the only
						// place their zero fraction is removed.
						i = windGustMph.indexOf(".");
						if (i != -1 && windGustMph.charAt(i + 1) == '0')
							buffer.append(windGustMph.substring(0, i));
						else
							buffer.append(windGustMph);
					}

					textView.setText(buffer.toString());
				}

				// Visibility
				if (visibility != null && !visibility.equals("")) {
					index++;
					TextView textView = (TextView) findViewById(fieldIds[index]);
					buffer = new StringBuffer();
					buffer.append("Visibility:     ");
					buffer.append(visibility);
					buffer.append("  mi");
					textView.setText(buffer.toString());
				}

				// Sunrise
				if (sunrise != null && !sunrise.equals("")) {
					index++;
					TextView textView = (TextView) findViewById(fieldIds[index]);
					buffer = new StringBuffer();
					buffer.append("Sunrise:       ");
					buffer.append(sunrise);
					textView.setText(buffer.toString());
				}

				// Sunset
				if (sunset != null && !sunset.equals("")) {
					index++;
					TextView textView = (TextView) findViewById(fieldIds[index]);
					buffer = new StringBuffer();
					buffer.append("Sunset:        ");
					buffer.append(sunset);
					textView.setText(buffer.toString());
				}

				break;
			case 8:
				// With a null or empty message, the dialog is created but never shown.
				alertDialog = new AlertDialog.Builder(CurrentCondActivity.this).create();
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.setTitle("Error");
				String errorMessage = (String) msg.obj;
				if (errorMessage != null && !errorMessage.equals("")) {
					alertDialog.setMessage(errorMessage);
					// The OK button goes through dismissListener, which leaves this screen.
					alertDialog.setButton(AlertDialog.BUTTON1, "OK", dismissListener);
					alertDialog.show();
				}
			break;
			case 15:
				// A translucent, titleless dialog that can be cancelled. It is kept in
				// loadingDialog so that onStop and the fetch thread can dismiss it.
				loadingDialog = new Dialog(CurrentCondActivity.this, android.R.style.Theme_Translucent);
				loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				loadingDialog.setContentView(R.layout.custom_progress_dialog);
				loadingDialog.setCancelable(true);
				loadingDialog.show();
				break;
			default:
				break;
			} // end switch
		}
	};

	/**
	 * Clears the alert, finishes this activity and returns to MainActivity.
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity instance forward and removes the
	 * activities above it.
	 */
	protected DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		public final void onClick(DialogInterface dialog, int which) {
			alertDialog.dismiss();
			alertDialog = null;

			// An error occurred.  Return to the main activity
			Intent intent = new Intent(getBaseContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			CurrentCondActivity.this.finish();
			startActivity(intent);
    	}
	};

	/**
	 * Each value is found by the first indexOf of its opening tag and taken from just after that
	 * tag's '>' up to the next '<'. For example, "<temp_f>71.0</temp_f>" yields "71.0", which the
	 * cleanup turns into "71". Absent tags leave the value empty.
	 */
	protected final void parseObservation(StringBuffer xmlBuffer) {
		int i;
		int j;
		int start;
		int end;

		String xml = xmlBuffer.toString();

		// Resetting first keeps values from an earlier parse from lingering. stationLocation,
		// sunrise and sunset are not reset here.
		lastUpdated = "";
		tempF = "";
		tempString = "";
		humidity = "";
		windDegrees = "";
		windDirection = "";
		windMph = "";
		windGustMph = "";
		pressure = "";
		dewpointF = "";
		dewpointString = "";
		feelsLike = "";
		visibility = "";
		weather = "";

		// Station location
		start = xml.indexOf("<location>");
		if (start != -1) {
			// start now points at the tag's '>', so start + 1 is the first character of the value.
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			stationLocation = xml.substring(start + 1, end);
		}

		// Last updated
		start = xml.indexOf("<observation_time>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			// The raw observation time is passed through WeatherUtils.formatUpdated before it is
			// stored.
			lastUpdated = WeatherUtils.formatUpdated(xml.substring(start + 1, end));
		}

		// Current weather
		start = xml.indexOf("<weather>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			weather = xml.substring(start + 1, end);
			// Only the weather text is trimmed; the other values keep surrounding whitespace.
			weather = weather.trim();
		}

		// Current temperature (string)
		start = xml.indexOf("<temperature_string>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			tempString = xml.substring(start + 1, end);
		}

		// Current temperature (F)
		start = xml.indexOf("<temp_f>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			tempF = xml.substring(start + 1, end);

			// Clean up 0 decimals
			i = tempF.indexOf('.');
			if (i != -1) {
				String substring = tempF.substring(i + 1);
				if (substring.equals("0"))
					tempF = tempF.substring(0, i);
			}
		}

		// Humidity
		start = xml.indexOf("<relative_humidity>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			humidity = xml.substring(start + 1, end);

			// Clean up 0 decimals
			i = humidity.indexOf('.');
			if (i != -1) {
				String substring = humidity.substring(i + 1);
				if (substring.equals("0"))
					humidity = humidity.substring(0, i);
			}
		}

		// Wind (degrees)
		start = xml.indexOf("<wind_degrees>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			windDegrees = xml.substring(start + 1, end);

			// When the degrees are empty or not numeric, i stays 0, which maps to "N".
			i = 0;
			try {
				i = Integer.parseInt(windDegrees);
			} catch (NumberFormatException e) {
			}

			String direction;
			// The branches split the circle into eight sectors of about 45 degrees around the
			// compass points. For example, 250 gives "W" (248–292) and 340 gives "N", as does any
			// negative value.
			if (i >= 338 || i < 23)
				direction = "N";
			else if (i >= 23 && i < 68)
				direction = "NE";
			else if (i >= 68 && i < 113)
				direction = "E";
			else if (i >= 113 && i < 158)
				direction = "SE";
			else if (i >= 158 && i < 203)
				direction = "S";
			else if (i >= 203 && i < 248)
				direction = "SW";
			else if (i >= 248 && i < 293)
				direction = "W";
			else if (i >= 293 && i < 338)
				direction = "NW";
			else
				direction = windDirection;

			windDirection = direction;
		}

		// Wind (mph)
		start = xml.indexOf("<wind_mph>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			windMph = xml.substring(start + 1, end);

			// Clean up 0 decimals
			i = windMph.indexOf('.');
			if (i != -1) {
				String substring = windMph.substring(i + 1);
				if (substring.equals("0"))
					windMph = windMph.substring(0, i);
			}
		}

		// Wind gusts (mph)
		start = xml.indexOf("<wind_gust_mph>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			// Gust speed is kept raw here; the handler removes its zero fraction when displaying
			// it.
			windGustMph = xml.substring(start + 1, end);
		}

		// Pressure
		start = xml.indexOf("<pressure_in>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			pressure = xml.substring(start + 1, end);

			// A present but empty pressure_in tag still yields " in", which is not empty, so the
			// millibar fallback below is then skipped.
			pressure = new StringBuffer().append(pressure).append(" in").toString();
		}

		// If pressure in inches is not available, then look for millibars instead
		if (pressure == null || pressure.equals("")) {
			start = xml.indexOf("<pressure_mb>");
			if (start != -1) {
				start = xml.indexOf('>', start);
				end = xml.indexOf('<', start);
				pressure = xml.substring(start + 1, end);

				pressure = new StringBuffer().append(pressure).append(" mb").toString();
			}
		}

		// Dewpoint (string)
		start = xml.indexOf("<dewpoint_string>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			dewpointString = xml.substring(start + 1, end);
		}

		// Dewpoint (F)
		start = xml.indexOf("<dewpoint_f>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			dewpointF = xml.substring(start + 1, end);

			// Clean up 0 decimals
			i = dewpointF.indexOf('.');
			if (i != -1) {
				String substring = dewpointF.substring(i + 1);
				if (substring.equals("0"))
					dewpointF = dewpointF.substring(0, i);
			}
		}

		// Heat index (F)
		start = xml.indexOf("<heat_index_f>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			feelsLike = xml.substring(start + 1, end);
		}

		// If heat index is not available, then get wind chill
		if (feelsLike == null || feelsLike.equals("")) {
			start = xml.indexOf("<windchill_f>");
			if (start != -1) {
				start = xml.indexOf('>', start);
				end = xml.indexOf('<', start);
				feelsLike = xml.substring(start + 1, end);
			}
		}

		// Visibility (mi)
		start = xml.indexOf("<visibility_mi>");
		if (start != -1) {
			start = xml.indexOf('>', start);
			end = xml.indexOf('<', start);
			visibility = xml.substring(start + 1, end);
		}
	}

	/**
	 * Wide landscape screens get a fixed-width, centred layout. For example, 1280x800 with a
	 * stored density of 1.5 gives a 500-pixel column. A missing density reads as 0.0 and also
	 * gives 500, while a density of 2.0 or more gives 768.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current);

		// Get screen size
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final int width = display.getWidth();
		final int height = display.getHeight();

		SharedPreferences settings = getSharedPreferences("Weather_Prefs", 0);

		// On wide landscape screens, limit the width and center the layout
		if (width > height && width >= 1000) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.current_layout);
			float density = settings.getFloat("display_density", 0.0f);
			double result = density;
			int pixels;
			if (result < 2.0)
				pixels = 500;
			else
				pixels = 768;
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pixels, FrameLayout.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			linearLayout.setLayoutParams(layoutParams);
		}

		// A new fetch thread starts on every onCreate and runs apart from the activity lifecycle;
		// the handler's isFinishing check covers results that arrive late.
		fetchThread = new WeatherFetchThread();
		fetchThread.start();
	}

	/**
	 * The ten display rows, filled in this order by message 7.
	 */
	final int[] fieldIds = {R.id.field_a, R.id.field_b, R.id.field_c, R.id.field_d, R.id.field_e,
			R.id.field_f, R.id.field_g, R.id.field_h, R.id.field_i, R.id.field_j
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Dismisses the loading dialog so it does not outlive the visible screen. The fetch thread may
	 * dismiss the same dialog, so both sides null the field.
	 */
	protected void onStop() {
		// Dismiss the loading dialog if it is still showing
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		super.onStop();
	}

	/**
	 * Runs the whole fetch in order: load the station XML, optionally fetch sun times, dismiss
	 * dialogs, parse, then post message 7. Any failure posts message 8 instead of 7.
	 */
	public final class WeatherFetchThread extends Thread {
		@Override
		public final void run() {
			// Get the usernames for the sunrise/sunset service
			String geoUsernames[] = WeatherUtils.getUsernames();

			// Create the supply buffers
			StringBuffer conditionPageBuffer = new StringBuffer(2048);
			StringBuffer sunriseSunsetBuffer = new StringBuffer(2048);

			// Reset local instance variables
			sunrise = "";
			sunset = "";

			globals = (Globals) getApplication();

			// Load preferences and settings
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Sun times are fetched only when the "sunrise_sunset" preference is set; it defaults
			// to false.
			boolean showSunriseSunset = sharedPrefs.getBoolean("sunrise_sunset", false);
			SharedPreferences settings = getSharedPreferences("Weather_Prefs", 0);

			boolean downloadOk = true;
			boolean getSunriseSunset = true;

			// Get the stored weather data
			String storedWeatherData = settings.getString("station_data", "");
			boolean useStoredWeatherInfo = false;
			// When station data is stored, it is parsed as is, and the loading dialog, the
			// download and the error paths are all skipped.
			if (storedWeatherData != null && storedWeatherData.length() > 0) {
				// Copy the stored data from the settings into the site buffer
				downloadOk = true;
				useStoredWeatherInfo = true;

				conditionPageBuffer = new StringBuffer(storedWeatherData);
			}

			if (!useStoredWeatherInfo) {
				// Get stations from preferences
				String stationNames[] = {"", ""};
				String stationUrl;
				HttpGetRetryThread downLoader;
				String[] stationUrlBuffer = {null};

				// Display the progress dialog
				Message message = handler.obtainMessage();
				// The dialog is shown later on the UI thread; this thread does not wait for it.
				message.what = 15;
				handler.sendMessage(message);

				// Get station name(s) from preferences
				stations = settings.getString("stations", ""); // e.g., KORD#KAWG

				// Read the station names (delimited by #)
				int i = 0;
				StringTokenizer tokenizer = new StringTokenizer(stations, "#");
				while (tokenizer.hasMoreTokens()) {
					stationNames[i] = tokenizer.nextToken();
					i++;
				}

				// The URL is the decoded prefix, then the station name, then ".xml".
				stationUrl = new StringBuffer().
						append(WeatherUtils.decodeText("xMOuniXJdgf!NVYvruf]AXq0yB$X8Sy+GpvA=L-eBye@}B1XTU")).
						append(stationNames[0]).append(".xml").toString();

				downLoader = new HttpGetRetryThread(conditionPageBuffer, stationUrl, stationUrlBuffer);
				downloadThread = downLoader;
				downloadThread.start();
				// Busy-waits until this download's own thread ends; the static finished flag of
				// HttpGetRetryThread is shared with any other download, such as the one of a
				// screen opened again meanwhile.
				while (downLoader.isAlive())
					Thread.yield();

				// A non-empty result means the download failed
				if (stationUrlBuffer[0] != null && !stationUrlBuffer[0].equals("")) {
					// If the first station download failed, then download the 2nd station
					if (!stationNames[1].equals("")) {
						stationUrl = new StringBuffer().
								append(WeatherUtils.decodeText("xMOuniXJdgf!NVYvruf]AXq0yB$X8Sy+GpvA=L-eBye@}B1XTU")).
								append(stationNames[1]).append(".xml").toString();

						// A fresh result array ensures that the first failure is not read as a
						// failure of the second station.
						stationUrlBuffer = new String[1];
						downLoader = new HttpGetRetryThread(conditionPageBuffer, stationUrl, stationUrlBuffer);
						downloadThread = downLoader;
						downloadThread.start();
						while (downLoader.isAlive())
							Thread.yield();
					}

					// Report an error if there is no 2nd station or it failed too
					if (!stationNames[1].equals("")) {
						// With a backup station, the outcome follows the second attempt alone: an
						// error there reports failure, otherwise the download counts as
						// successful.
						if (stationUrlBuffer[0] != null && !stationUrlBuffer[0].equals("")) {
							// Both stations failed
							downloadOk = false;

							Message msg = handler.obtainMessage();
							msg.what = 8;
							msg.obj = "Failed to connect to Weather Station.";
							handler.sendMessage(msg);
						} else
							downloadOk = true;
					} else {
						// With only one station, a failed download sends error message 8, so
						// message 7 is never sent.
						downloadOk = false;

						Message msg = handler.obtainMessage();
						msg.what = 8;
						msg.obj = "Failed to connect to Weather Station.";
						handler.sendMessage(msg);
					} // end else
				} // end if()
				else
					downloadOk = true;
			} // end if()

			// Apply sunrise/sunset preferences
			cache = globals.sunTimesTable;
			// The stored latitude string is the key under which the sun times are cached below.
			latitude = settings.getString("lat", "");
			cache.get(latitude);

			if (!showSunriseSunset) {
				getSunriseSunset = false;
				sunrise = "";
				sunset = "";
			} else
				getSunriseSunset = true;

			// Get sunrise and sunset
			if (getSunriseSunset == true) {
				// Request sunrise and sunset for the stored coordinates,
				// rotating through the service usernames on each request
				StringBuffer urlBuffer = new StringBuffer().
						append(WeatherUtils.decodeText("xMOuniXJc{Aa{}qwP8D{zdN=vz/PFzBzkP6Dt^XjkwT+IjS><&")).
						append(settings.getString("lat", "")).append("&lng=").append(settings.getString("lon", "")).
						append("&username=");

				// Get the appropriate username token. geoKeyIndex holds the
				// current index we are at...
				final int geoKeyIndex = settings.getInt("geoKeyIndex", 0);

				// Build the username string
				final String sunriseUrl = urlBuffer.append(geoUsernames[geoKeyIndex]).toString();

				// Instantiate Thread object and run it...
				String[] sunriseResult = new String[1];
				HttpGetRetryThread downLoader = new HttpGetRetryThread(sunriseSunsetBuffer, sunriseUrl, sunriseResult);
				downloadThread = downLoader;
				downloadThread.start();
				while (downLoader.isAlive())
					Thread.yield();

				if (sunriseResult[0] != null)
					sunriseResult[0].equals("");

				// Increment the username token...
				int keyIndex = geoKeyIndex + 1;
				// The username index cycles 0, 1, 2, 3, 4, 0; for example, 4 + 1 = 5 wraps to 0.
				if (keyIndex > 4)
					keyIndex = 0;

				// Update preferences...
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("geoKeyIndex", keyIndex);
				// The index is saved synchronously and advances whether or not the sunrise request
				// succeeded.
				editor.commit();
			} // end getSunriseSunset

			// If the progress dialog is running, dismiss it
			if (loadingDialog != null) {
				// This runs after the downloads whether they succeeded or not, so the loading
				// dialog closes before either the error alert or the results appear.
				loadingDialog.dismiss();
				loadingDialog = null;
			}

			// Also dismiss progress dialog
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// On failure nothing is parsed and no update is posted; the error alert from message 8
			// handles leaving the screen.
			if (downloadOk) {
				// Parse data
				parseObservation(conditionPageBuffer);

				// Parse sunrise and sunset data
				if (getSunriseSunset == true) {
					{
						// Get the generated XML string
						String xml = sunriseSunsetBuffer.toString();

						int sttPointer = 0;
						int endPointer = 0;
						int dotPointer = 0;
						StringBuffer sunriseBuffer = new StringBuffer();
						StringBuffer sunriseSunset = new StringBuffer();
						String lHour;
						int hourInt;

						// Extract the sunrise and sunset information
						sttPointer = xml.indexOf("<sunrise>");
						if (sttPointer != -1) {
							// Find time
							sttPointer = xml.indexOf(' ', sttPointer);
							if (sttPointer != -1) {
								// Find end
								endPointer = xml.indexOf('<', sttPointer);
								if (endPointer != -1) {
									// Skip two characters past the space
									sttPointer = sttPointer + 2;
									sunrise = sunriseBuffer.append(xml.substring(sttPointer, endPointer)).append(" AM").toString();
									sunriseSunset.append(sunrise).append("~");
								}
							}
						}
						sttPointer = xml.indexOf("<sunset>");
						if (sttPointer != -1) {
							// Find time
							sttPointer = xml.indexOf(' ', sttPointer);
							if (sttPointer != -1) {
								// Find end
								endPointer = xml.indexOf('<', sttPointer);
								if (endPointer != -1) {
									// Convert the hour to 12-hour format
									dotPointer = xml.indexOf(':', sttPointer);
									if (dotPointer != -1) {
										lHour = xml.substring(sttPointer + 1, dotPointer);
										try { hourInt = Integer.parseInt(lHour); } catch (NumberFormatException e) { hourInt = 0; }
										hourInt = hourInt - 12;
										sunset = new StringBuffer().
												append(hourInt).
												append(xml.substring(dotPointer, endPointer)).
												append(" PM").toString();
										sunriseSunset.append(sunset);

										// Update the cache with the sunrise and
										//  sunset values
										cache.put(latitude, sunriseSunset.toString());
										globals = (Globals) getApplication();
										globals.sunTimesTable = cache;
									}
								} // end if()
							} // end if()
						} // end if()
					}
				} // end if()

				// Tell the handler to update the Current Conditions panel
				Message message = handler.obtainMessage();
				// This is sent only after parseObservation and the sun-time parsing have written
				// every field the handler reads.
				message.what = 7;
				handler.sendMessage(message);
			} // end if()
		} // end run
	} // end WeatherFetchThread()
} // end CurrentCondActivity
