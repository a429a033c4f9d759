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
	private ArrayList groupNames = new ArrayList();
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
		SharedPreferences SP = getSharedPreferences("Weather_Prefs", 0);
		// The list width is narrowed only in landscape with at least 1000 pixels of width. A
		// 1920x1080 landscape screen qualifies, but the same device in portrait (1080x1920) keeps
		// the layout's own width.
		if (width > height && width >= 1000){
			LinearLayout ll = (LinearLayout) findViewById(R.id.exlist_main_layout);
			int imageWidth = 768;
			// A density below 2 uses the narrower 500-pixel column. When "display_density" was
			// never stored, the 0 default also falls into this branch.
			if (SP.getFloat("display_density", (float) 0) < 2)
				imageWidth = 500;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					imageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// The new params are RelativeLayout params, so CENTER_HORIZONTAL only takes effect if
			// this layout's parent is a RelativeLayout.
			ll.setLayoutParams(params);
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
		groupNames.add("GOES Loops");

		ArrayList groupItem = new ArrayList();

		globals = (Globals) getApplicationContext();
		// The flag is reset every time this screen is created, so state left by an earlier screen
		// does not carry into this one.
		globals.satelliteSuffixSet = false;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// This keeps the larger of the two dimensions, so the resolution branches below pick the
		// same values whether the device is held in portrait or landscape.
		int screenResolution = dm.heightPixels;
		if (screenResolution < dm.widthPixels)
			screenResolution = dm.widthPixels;

		SharedPreferences SP1 = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		String imageType = SP1.getString("imageType", "Infrared");

    /*
     *  Atlantic
     */

    ArrayList child = new ArrayList();
    // The result of this call is discarded, so it does not affect the list contents.
    WeatherUtils.decodeText("xMOunB2>%cCxXl-B8$>AzF@@(e[Y9Cfk2imB1XTU");
    // The value is chosen by the longer screen side. A device with 1280 or fewer pixels on its
    // longer side gets the first string, and a larger one gets the second. For example, a 720x1280
    // screen takes the first branch and a 1080x1920 screen takes the second.
    String[] newProjects1 = new String[] { "GeoColor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-PiamnDoDoIXLth83.eh83Zpyh^/d")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-PiamnDoDoIXLtf!+pnCRH)afFm9Vxcnrt")) };
    String[] newProjects1a = new String[] { "Water Vapor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-Ph&i4)cyfNbDefFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-Ph&i4)0ufFE-afFCgkyh^/d")) };
    String[] newProjects2 = new String[] { "Infrared", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-Ph<f!UyrfNbDefFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-Ph<f!UmnfFE-afFCgkyh^/d")) };

    child.add(newProjects1);
    child.add(newProjects1a);
    child.add(newProjects2);
    // Each group's child entry is a list of {label, value} pairs, and groupItems is indexed in
    // step with groupNames. Adding or removing a region here without the matching groupNames entry
    // shifts every later group onto the wrong name.
    groupItems.add(child);

    /*
    * Gulf of Mexico
    */
    child = new ArrayList();
    newProjects1 = new String[] { "GeoColor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7!yFpEv]KpF@&6fFE-efFCa]AaZpo")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7!yFpEv]KpF@&2fFCh9f!+pne]2ur")) };
    newProjects1a = new String[] { "Water Vapor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7^O5feUBqCR}fee]2ur")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7^O5fekdmfNbrafFCa]AaZpo")) };
    newProjects2 = new String[] { "Infrared", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7^Q#feUBqCR}fee]2ur")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7^Q#fekdmfNbrafFCa]AaZpo")) };

    child.add(newProjects1);
    child.add(newProjects1a);
    child.add(newProjects2);
    groupItems.add(child);

    /*
    * Caribbean
    */
    child = new ArrayList();
    newProjects1 = new String[] { "GeoColor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1>mnDoDoIXLth83.eh83Zpyh^/d")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1>mnDoDoIXLtf!+pnCRH)afFm9Vxcnrt")) };
    newProjects1a = new String[] { "Water Vapor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1Pi4)cyfNbDefFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1Pi4)0ufFE-afFCgkyh^/d")) };
    newProjects2 = new String[] { "Infrared", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1Qf!UyrfNbDefFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1Qf!UmnfFE-afFCgkyh^/d")) };

    child.add(newProjects1);
    child.add(newProjects1a);
    child.add(newProjects2);
    groupItems.add(child);

    /*
    * Tropical Atlantic
    */
    child = new ArrayList();
    // Unlike the other regions, the tropical groups have no resolution branch, so every screen
    // size gets the same value.
    newProjects1 = new String[] { "GeoColor", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&/vrTv{mnDoDoIXLtf/Q<vCRH)ifFm9Vxcnrt") };
    newProjects1a = new String[] { "Water Vapor", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Bl02Y[i4)0CfFE-afGp:syh^/d") };
    newProjects2 = new String[] { "Infrared", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Bl02Y]f!UmvfFE-afGp:syh^/d") };

    child.add(newProjects1);
    child.add(newProjects1a);
    child.add(newProjects2);
    groupItems.add(child);

    /*
    * Pacific
    */
    child = new ArrayList();
    newProjects1 = new String[] { "GeoColor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-PiamnDoDoIXLth83.eh83Zpyh^/d")
        :WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-PiamnDoDoIXLtf!+pnCRH)afFm9Vxcnrt")) };
    newProjects1a = new String[] { "Water Vapor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-Ph&i4)cyfNbDefFm9Vxcnrt")
        :WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-Ph&i4)0ufFE-afFCgkyh^/d")) };
    newProjects2 = new String[] { "Infrared", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-Ph<g+QZufNbDefFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-Ph<g+QNqfFE-afFCgkyh^/d")) };

    child.add(newProjects1);
    child.add(newProjects1a);
    child.add(newProjects2);
    groupItems.add(child);

    /*
    * Eastern Pacific
    */
    child = new ArrayList();
    newProjects1 = new String[] { "GeoColor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfp)mnDoDoIXLtiwrdih8E0tyh^/d")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfp)mnDoDoIXLtf/Q<vCRH)ifFm9Vxcnrt")) };
    newProjects1a = new String[] { "Water Vapor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfpRi4)oCfNbDifFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfpRi4)0CfFE-afGp:syh^/d")) };
    newProjects2 = new String[] { "Infrared", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfpSg+Q<yfNbDifFm9Vxcnrt")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfpSg+QNyfFE-afGp:syh^/d")) };

    child.add(newProjects1);
    child.add(newProjects1a);
    child.add(newProjects2);
    groupItems.add(child);

    /*
    * Hawaii
    */
    child = new ArrayList();
    newProjects1 = new String[] { "GeoColor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!I$BpEv]KpF@&7fFE-ffFCa]AaZpo")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!I$BpEv]KpF@&2gb7zbf!$Bpe]2ur")) };
    newProjects1a = new String[] { "Water Vapor", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!Ie1fe+HrCS4lfe]2ur")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!Ie1fekjofNbrcfFCa]AaZpo")) };
    newProjects2 = new String[] { "Infrared", (screenResolution <= 1280 ? WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!Ig$fe+HrCS4lfe]2ur")
        : WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!Ig$fekjofNbrcfFCa]AaZpo")) };

    child.add(newProjects1);
    child.add(newProjects1a);
    child.add(newProjects2);
    groupItems.add(child);

    /*
    * Tropical Pacific
    */
    child = new ArrayList();
    newProjects1 = new String[] { "GeoColor", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&/AcA%9mnDoDoIXLtf/Q<vCRH)ifFm9Vxcnrt") };
    newProjects1a = new String[] { "Water Vapor", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&/AcA@?i4)0CfFE-afGp:syh^/d") };
    newProjects2 = new String[] { "Infrared", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&/AcA@&f!UmvfFE-afGp:syh^/d") };

    child.add(newProjects1);
    child.add(newProjects1a);
    child.add(newProjects2);
    groupItems.add(child);

    /*
    * Loops
    */
    child = new ArrayList();
    // Loop entries end in a directory suffix chosen from the "imageType" preference: "08/" when it
    // equals "Water Vapor", otherwise "14/". So both "Infrared" (the default) and any unrecognized
    // value give "14/". The choice is made once in onCreate and does not follow a preference
    // change until the activity is recreated.
    String[] nameList = {"Atlantic Coast", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SB-PhU") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] nameList1 = {"Tropical Atlantic", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&/vrTvE") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] nameList2 = {"Caribbean", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Qvra1z") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] nameList3 = {"Gulf of Mexico", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&Uz7^1O") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] nameList4 = {"Tropical Pacific", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&/AcA@T") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] nameList5 = {"Pacific Coast", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&&B-PhU") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] nameList6 = {"Eastern Pacific", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@q:<5MpF@&SwPfpB") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    String[] nameList7 = {"Hawaii", WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zi:k%!c@q:<5MpF@&Vx!HOK") + (imageType.equals("Water Vapor") ? "08/" : "14/") };
    // The add order sets the on-screen order of the loop entries, and it differs from the order of
    // the region groups above.
    child.add(nameList);
    child.add(nameList1);
    child.add(nameList2);
    child.add(nameList3);
    child.add(nameList4);
    child.add(nameList5);
    child.add(nameList6);
    child.add(nameList7);
    groupItems.add(child);

    this.context = getApplicationContext();
    // The adapter is given the application context rather than the activity, so views it creates
    // use application-level resources and theme.
    listView.setAdapter(new SatelliteListAdapter(this.context, groupNames, groupItems));
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // The gallery strip is hidden on every resume. Its views are then stored in the shared
        // Globals, so whatever later fills them acts on this screen's layout.
        HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.hscrollview);
        scrollView.setVisibility(View.GONE);

        LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.hsvgallery);
        globals = (Globals) getApplicationContext();
        globals.layoutRoot = layoutRoot;
        globals.scrollView = scrollView;
        
        SharedPreferences SP = getSharedPreferences("Weather_Prefs", 0);
		SharedPreferences.Editor editor = SP.edit();
		// These values record this screen as the current one (id 13) in the shared preferences.
		// They are written on every resume so they reflect the most recently shown screen.
		editor.putInt("activityId", 13);
		editor.putInt("menuMode", 1);
		// Commit the edits!
		editor.commit();
    }
}
