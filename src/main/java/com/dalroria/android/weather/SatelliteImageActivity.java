/*
 * Builds an expandable list of satellite image choices grouped by region, and records this screen
 * in shared preferences each time it returns to the foreground. onCreate narrows the list to a
 * centered column on wide landscape screens. It then fills two parallel lists, group titles and
 * per-group lists of two-element {label, address} string arrays, and hands both to
 * SatelliteListAdapter. Most region groups pick one of two decoded addresses by the screen's
 * longer side, while the loop group appends a suffix chosen from the "imageType" preference.
 * onResume hides the horizontal scroll strip and stores it and its inner layout on the shared
 * Globals application object for code that reads those fields.
 */
package com.dalroria.android.weather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SatelliteImageActivity extends Activity {
	ExpandableListView listView;
	/**
	 * Parallel to groupItems: the title at index i heads the child list at index i, so names and
	 * child lists must be added in the same order and in equal number (nine of each here).
	 */
	private ArrayList groupNames = new ArrayList();
	/**
	 * Each element is an ArrayList of String[2] arrays, where index 0 is the label shown and index
	 * 1 is the address string for that item.
	 */
	private ArrayList groupItems = new ArrayList();
	Context context;
	Globals globals;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exlist_main);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Mode 0 is Context.MODE_PRIVATE; the same "Weather_Prefs" file is read here and written
		// in onResume.
		SharedPreferences weatherPrefs = getSharedPreferences("Weather_Prefs", 0);
		// Only landscape screens at least 1000 pixels wide take this branch: 1280x800 does, while
		// 800x1280 (portrait) and 960x540 (too narrow) keep the layout's own width.
		if (width > height && width >= 1000){
			LinearLayout listLayout = (LinearLayout) findViewById(R.id.exlist_main_layout);
			int imageWidth = 768;
			// When "display_density" is missing, the default 0 is below 2, so the narrower
			// 500-pixel column is used; a stored 2.0 or above keeps 768.
			if (weatherPrefs.getFloat("display_density", 0f) < 2)
				imageWidth = 500;
			// These are RelativeLayout parameters, so the width and CENTER_HORIZONTAL rule only
			// take effect when the list layout's parent is a RelativeLayout; the column is
			// fixed-width and centered, full height.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					imageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			listLayout.setLayoutParams(params);
		}		
		
		listView = (ExpandableListView) findViewById(R.id.lvExp);

		groupNames.add("GOES-East  Atlantic Coast");
		groupNames.add("GOES-East  Gulf of Mexico");
		groupNames.add("GOES-East  Caribbean");
		groupNames.add("GOES-East  Tropical Atlantic");
		groupNames.add("GOES-West  Pacific Coast");
		groupNames.add("GOES-West  Eastern Pacific");
		groupNames.add("GOES-West  Hawaii");
		groupNames.add("GOES-West  Tropical Pacific");
		// Ninth title; it pairs with the loop child list added last, so inserting a region group
		// means inserting its child list at the same position below.
		groupNames.add("GOES Loops");

		ArrayList groupItem = new ArrayList();

		globals = (Globals) getApplicationContext();
		// Cleared on the shared application object every time this activity is created, before any
		// list item can be chosen.
		globals.satelliteSuffixSet = false;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Takes the longer side in pixels regardless of orientation. For example, 1080x1920 gives
		// 1920, which fails the <= 1280 tests below and selects the second address; 720x1280 gives
		// 1280 and selects the first.
		int screenResolution = displayMetrics.heightPixels;
		if (screenResolution < displayMetrics.widthPixels)
			screenResolution = displayMetrics.widthPixels;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// Falls back to "Infrared" when the preference was never set; it is used only for the loop
		// suffixes below.
		String imageType = settings.getString("imageType", "Infrared");

    /*
     *  Atlantic
     */

    ArrayList child = new ArrayList();
    WeatherUtils.decodeText("xMOunB2>%cCxXl-B8$>AzF@@(e[Y9Cfk2imB1XTU");
    // For each product the ternary keeps the first decoded address when the longer screen side is
    // at most 1280 pixels, and the second otherwise.
    String[] geoColorEntry = new String[] { "GeoColor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-PiamnDoDoIXLth83.eh83Zpyh^/d")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-PiamnDoDoIXLtf!+pnCRH)afFm9Vxcnrt")) };
    String[] waterVaporEntry = new String[] { "Water Vapor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-Ph&i4)cyfNbDefFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-Ph&i4)0ufFE-afFCgkyh^/d")) };
    String[] infraredEntry = new String[] { "Infrared", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-Ph<f!UyrfNbDefFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-Ph<f!UmnfFE-afFCgkyh^/d")) };

    // Every region group lists its products in the same order: GeoColor, Water Vapor, Infrared, so
    // child position 0, 1 and 2 mean the same product in each of the eight region groups.
    child.add(geoColorEntry);
    child.add(waterVaporEntry);
    child.add(infraredEntry);
    // The first child list, paired with the "GOES-East  Atlantic Coast" title at index 0.
    groupItems.add(child);

    /*
    * Gulf of Mexico
    */
    child = new ArrayList();
    geoColorEntry = new String[] { "GeoColor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7!yFpEv]KpF@&6fFE-efFCa]AaZpo")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7!yFpEv]KpF@&2fFCh9f!+pne]2ur")) };
    waterVaporEntry = new String[] { "Water Vapor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7^O5feUBqCR}fee]2ur")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7^O5fekdmfNbrafFCa]AaZpo")) };
    infraredEntry = new String[] { "Infrared", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7^Q#feUBqCR}fee]2ur")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7^Q#fekdmfNbrafFCa]AaZpo")) };

    child.add(geoColorEntry);
    child.add(waterVaporEntry);
    child.add(infraredEntry);
    groupItems.add(child);

    /*
    * Caribbean
    */
    child = new ArrayList();
    geoColorEntry = new String[] { "GeoColor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1>mnDoDoIXLth83.eh83Zpyh^/d")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1>mnDoDoIXLtf!+pnCRH)afFm9Vxcnrt")) };
    waterVaporEntry = new String[] { "Water Vapor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1Pi4)cyfNbDefFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1Pi4)0ufFE-afFCgkyh^/d")) };
    infraredEntry = new String[] { "Infrared", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1Qf!UyrfNbDefFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1Qf!UmnfFE-afFCgkyh^/d")) };

    child.add(geoColorEntry);
    child.add(waterVaporEntry);
    child.add(infraredEntry);
    groupItems.add(child);

    /*
    * Tropical Atlantic
    */
    child = new ArrayList();
    // Unlike the coastal groups, Tropical Atlantic has a single address per product, so screen
    // size does not change what is shown.
    geoColorEntry = new String[] { "GeoColor", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&/vrTv{mnDoDoIXLtf/Q<vCRH)ifFm9Vxcnrt") };
    waterVaporEntry = new String[] { "Water Vapor", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Bl02Y[i4)0CfFE-afGp:syh^/d") };
    infraredEntry = new String[] { "Infrared", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Bl02Y]f!UmvfFE-afGp:syh^/d") };

    child.add(geoColorEntry);
    child.add(waterVaporEntry);
    child.add(infraredEntry);
    groupItems.add(child);

    /*
    * Pacific
    */
    child = new ArrayList();
    // Index 4 in groupItems, matching the "GOES-West  Pacific Coast" title.
    geoColorEntry = new String[] { "GeoColor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-PiamnDoDoIXLth83.eh83Zpyh^/d")
        :WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-PiamnDoDoIXLtf!+pnCRH)afFm9Vxcnrt")) };
    waterVaporEntry = new String[] { "Water Vapor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-Ph&i4)cyfNbDefFm9Vxcnrt")
        :WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-Ph&i4)0ufFE-afFCgkyh^/d")) };
    infraredEntry = new String[] { "Infrared", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-Ph<g+QZufNbDefFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-Ph<g+QNqfFE-afFCgkyh^/d")) };

    child.add(geoColorEntry);
    child.add(waterVaporEntry);
    child.add(infraredEntry);
    groupItems.add(child);

    /*
    * Eastern Pacific
    */
    child = new ArrayList();
    geoColorEntry = new String[] { "GeoColor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfp)mnDoDoIXLtiwrdih8E0tyh^/d")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfp)mnDoDoIXLtf/Q<vCRH)ifFm9Vxcnrt")) };
    waterVaporEntry = new String[] { "Water Vapor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfpRi4)oCfNbDifFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfpRi4)0CfFE-afGp:syh^/d")) };
    infraredEntry = new String[] { "Infrared", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfpSg+Q<yfNbDifFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfpSg+QNyfFE-afGp:syh^/d")) };

    child.add(geoColorEntry);
    child.add(waterVaporEntry);
    child.add(infraredEntry);
    groupItems.add(child);

    /*
    * Hawaii
    */
    child = new ArrayList();
    geoColorEntry = new String[] { "GeoColor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!I$BpEv]KpF@&7fFE-ffFCa]AaZpo")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!I$BpEv]KpF@&2gb7zbf!$Bpe]2ur")) };
    waterVaporEntry = new String[] { "Water Vapor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!Ie1fe+HrCS4lfe]2ur")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!Ie1fekjofNbrcfFCa]AaZpo")) };
    infraredEntry = new String[] { "Infrared", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!Ig$fe+HrCS4lfe]2ur")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!Ig$fekjofNbrcfFCa]AaZpo")) };

    child.add(geoColorEntry);
    child.add(waterVaporEntry);
    child.add(infraredEntry);
    groupItems.add(child);

    /*
    * Tropical Pacific
    */
    child = new ArrayList();
    // As with Tropical Atlantic, one address per product regardless of screenResolution.
    geoColorEntry = new String[] { "GeoColor", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&/AcA%9mnDoDoIXLtf/Q<vCRH)ifFm9Vxcnrt") };
    waterVaporEntry = new String[] { "Water Vapor", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&/AcA@?i4)0CfFE-afGp:syh^/d") };
    infraredEntry = new String[] { "Infrared", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&/AcA@&f!UmvfFE-afGp:syh^/d") };

    child.add(geoColorEntry);
    child.add(waterVaporEntry);
    child.add(infraredEntry);
    groupItems.add(child);

    /*
    * Loops
    */
    child = new ArrayList();
    // Each loop address is a decoded prefix plus "08/" only when imageType equals "Water Vapor"
    // exactly; "Infrared", "GeoColor" or any other value gets "14/". For example, the default
    // "Infrared" yields prefix + "14/".
    String[] atlanticCoastLoop = {"Atlantic Coast", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-PhU") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] tropicalAtlanticLoop = {"Tropical Atlantic", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&/vrTvE") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] caribbeanLoop = {"Caribbean", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1z") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] gulfOfMexicoLoop = {"Gulf of Mexico", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7^1O") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] tropicalPacificLoop = {"Tropical Pacific", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&/AcA@T") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] pacificCoastLoop = {"Pacific Coast", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-PhU") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] easternPacificLoop = {"Eastern Pacific", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfpB") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] hawaiiLoop = {"Hawaii", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!HOK") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    // Loop children follow their own order (Atlantic Coast, Tropical Atlantic, Caribbean, Gulf of
    // Mexico, Tropical Pacific, Pacific Coast, Eastern Pacific, Hawaii), which differs from the
    // region group order, so child positions here do not line up with group indexes.
    child.add(atlanticCoastLoop);
    child.add(tropicalAtlanticLoop);
    child.add(caribbeanLoop);
    child.add(gulfOfMexicoLoop);
    child.add(tropicalPacificLoop);
    child.add(pacificCoastLoop);
    child.add(easternPacificLoop);
    child.add(hawaiiLoop);
    // The ninth child list, matching the "GOES Loops" title at index 8; the suffix is fixed when
    // the activity is created, so a changed imageType shows up only after the activity is
    // recreated.
    groupItems.add(child);

    this.context = getApplicationContext();
    // The adapter receives the application context rather than this activity, plus both parallel
    // lists fully built.
    listView.setAdapter(new SatelliteListAdapter(this.context, groupNames, groupItems));
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // onResume runs on every return to the foreground, so the scroll strip is hidden again
        // each time, whatever state it was left in.
        HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.hscrollview);
        scrollView.setVisibility(View.GONE);

        LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.hsvgallery);
        globals = (Globals) getApplicationContext();
        // The Globals application object keeps references to this activity's views until another
        // assignment replaces them; they are refreshed on each resume.
        globals.layoutRoot = layoutRoot;
        globals.scrollView = scrollView;
        
        SharedPreferences weatherPrefs = getSharedPreferences("Weather_Prefs", 0);
		SharedPreferences.Editor editor = weatherPrefs.edit();
		// Both keys are overwritten on every resume with fixed values for this screen; commit()
		// writes them to storage synchronously on the calling thread.
		editor.putInt("activityId", 13);
		editor.putInt("menuMode", 1);
		// Commit the edits!
		editor.commit();
    }
}
