/*
 * Sets up the satellite image view. onCreate builds the satellite URL from a decoded base plus a
 * channel folder chosen by the imageType preference, stores it in Weather_Prefs, and switches
 * Globals into satellite mode with the .jpg image suffix. onResume loads the satellite layout,
 * hides the scroller, passes the gallery views and screen width to Globals, and records the
 * activity id and menu mode.
 */
package com.dalroria.android.weather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SatCentralActivity extends Activity {
  Context context;
  Globals app;


  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    context = getApplicationContext();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    String imageType = preferences.getString("imageType", "Infrared");
    // Water Vapor selects folder 08/; any other image type, including the default Infrared,
    // selects 14/.
    String satelliteUrl = (new StringBuffer()).append(WeatherUtils.decodeText("xMOunB2>%cv}oEfB97&he]Clwwnc9qzF@@(e[Y9CfgO/bq.Zf-k%!c@lR*DSq.Gmo")).append(imageType.equals("Water Vapor") ? "08/" : "14/").toString();
    SharedPreferences.Editor urlEditor = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE).edit();
    urlEditor.putString("satellite_url", satelliteUrl);
    urlEditor.commit();
    app = (Globals)getApplicationContext();
    app.stopLoader = false;
    // These flags mark satellite mode; MapsAppCompat clears satelliteMode when radar resumes.
    app.satelliteMode = true;
    app.satelliteSuffixSet = true;
    // The suffix ends with '<', so a match in a listing stops right at the tag that follows the
    // file name.
    app.satelliteImageSuffix = "1250x750.jpg<";
  }

  protected void onResume() {
      super.onResume();
      context = getApplication();
      PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
      app = (Globals)getApplicationContext();
      setContentView(R.layout.satellite_view);
      HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.hscrollview);
      scrollView.setVisibility(View.GONE);
      LinearLayout layoutRoot = (LinearLayout)findViewById(R.id.hsvgallery);
      app = (Globals)getApplicationContext();
      app.layoutRoot = layoutRoot;
      app.scrollView = scrollView;
      DisplayMetrics displayMetrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      app.screenWidth = displayMetrics.widthPixels;
      getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE).edit();
      // Saves this screen's activity id 7 and resets menu mode 0 along with the coast choice, in
      // the same way MapsAppCompat resets them on resume.
      editor.putInt("activityId", 7);
      editor.putInt("menuMode", 0);
      editor.remove("current_coast");
      editor.commit();
  }
}
