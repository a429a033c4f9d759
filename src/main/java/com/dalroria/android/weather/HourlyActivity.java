/*
 * Builds the hourly forecast screen each time it resumes, with one list row for each entry of the
 * hourly series kept in the shared Globals application object. On resume it records this screen in
 * the "Weather_Prefs" preferences, sets up the horizontal menu strip, and builds a Hashtable of
 * row fields keyed "R<i>.<field>". That table goes through WeatherUtils.parseForecast into a
 * WeatherRowAdapter2 on the list view. A value of -999 in any series counts as missing, and its
 * labelled part of the row is dropped.
 */
package com.dalroria.android.weather;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Hashtable;

/**
 * Hourly forecast: one row an hour from the hourly series that MainActivity.ForecastThread
 * stores in Globals (hours, temperatures, dewPoints, precipChances, humidities, windSpeeds,
 * windDirections, windGusts).
 */
public class HourlyActivity extends androidx.appcompat.app.AppCompatActivity {

	static final String[] dayNames = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	static final String[] compass = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
	Globals globals;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		androidx.appcompat.app.ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setBackgroundDrawable(new ColorDrawable(Color.argb(128, 0, 0, 0)));
		// The cast only works if the app's application class is Globals; each screen reads and
		// writes the same instance.
		globals = (Globals)getApplicationContext();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_bar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_menu) {
			toggleMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is taken only to close a visible menu; otherwise it falls through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU || (keyCode == KeyEvent.KEYCODE_BACK && globals.menuVisible)) {
			toggleMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void toggleMenu() {
		if (globals.menuVisible)
			WeatherUtils.hideMenu(getApplicationContext());
		else
			WeatherUtils.showMenu(getApplicationContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		// commit() writes synchronously, so the stored activityId and menuMode are in place before
		// anything below runs.
		SharedPreferences.Editor editor = getSharedPreferences("Weather_Prefs", 0).edit();
		editor.putInt("activityId", 3);
		editor.putInt("menuMode", 0);
		editor.remove("current_coast");
		editor.commit();

		HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.hscrollview);
		scrollView.setVisibility(globals.menuEnabled ? View.VISIBLE : View.GONE);
		// These views and the screen width are stored in Globals before the menu calls, which are
		// given only the application context.
		globals.layoutRoot = (LinearLayout)findViewById(R.id.hsvgallery);
		globals.scrollView = scrollView;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		globals.screenWidth = metrics.widthPixels;
		// Enabled menu: shown if hidden, rebuilt if already visible. Disabled menu: hidden only if
		// it is showing.
		if (globals.menuEnabled) {
			if (!globals.menuVisible)
				WeatherUtils.showMenu(getApplicationContext());
			else
				WeatherUtils.buildMenu(getApplicationContext());
		} else if (globals.menuVisible) {
			WeatherUtils.hideMenu(getApplicationContext());
		}

		int[] hours = globals.hours;
		int count = hours != null ? hours.length : 0;
		Hashtable rows = new Hashtable();
		// forecastStartDay is 1-based (1 gives dayNames[0], "Sun"); zero or less falls back to
		// Sunday.
		int day = globals.forecastStartDay > 0 ? globals.forecastStartDay - 1 : 0;
		// The day index wraps modulo 7; for example, hours 22, 23, 0 starting on Sat (6) make the
		// third row (6+1)%7 = 0, "Sun".
		for (int i = 0; i < count; i++) {
			// a new day starts when the hour wraps around
			if (i > 0 && hours[i] < hours[i - 1])
				day = (day + 1) % 7;
			// Converts to a 12-hour clock: 0 becomes 12 AM, 12 becomes 12 PM, 13 becomes 1 PM.
			int hour = hours[i] % 12 == 0 ? 12 : hours[i] % 12;
			String key = "R" + i + ".";
			rows.put(key + "dayTime", dayNames[day] + " " + hour + (hours[i] < 12 ? " AM" : " PM"));
			// No icon for hourly rows; the key is still set to an empty string.
			rows.put(key + "iconName", "");
			// Each part disappears on its own when missing: temperature 71 with dew point -999
			// gives just "71°F".
			rows.put(key + "temp", value("", globals.temperatures, i, "\u00b0F") + value("  Dew point ", globals.dewPoints, i, "\u00b0F"));
			rows.put(key + "precipData", value("Precipitation ", globals.precipChances, i, "%") + value("  Humidity ", globals.humidities, i, "%"));
			// Missing directions are -999, so the compass word is left out.
			int direction = at(globals.windDirections, i);
			// Adding 22 and dividing by 45 rounds to the nearest of the eight points: 200° gives
			// 222/45 = 4, "S"; 350° gives 372/45 = 8, and 8 % 8 = 0, "N". With no wind speed, the
			// whole "Wind" part is dropped, direction included.
			rows.put(key + "windData", value("Wind " + (direction < 0 ? "" : compass[((direction + 22) / 45) % 8] + " "), globals.windSpeeds, i, " mph")
					+ value(", gusts ", globals.windGusts, i, " mph"));
		}
		ListView listView = (ListView)findViewById(R.id.list_view);
		// When there are no hours, count is 0 and the list is set with no rows.
		listView.setAdapter(new WeatherRowAdapter2(getApplicationContext(), WeatherUtils.parseForecast(rows, 1, count)));
	}

	/** The series' value at i; -999 where it is missing, as ForecastThread stores it. */
	private static int at(int[] series, int i) {
		// A null or too-short series reads as missing rather than throwing.
		return series != null && i < series.length ? series[i] : -999;
	}

	private static String value(String label, int[] series, int i, String unit) {
		int value = at(series, i);
		// Returns an empty string for a missing value, so callers can concatenate parts without
		// checks.
		return value == -999 ? "" : label + value + unit;
	}
}
