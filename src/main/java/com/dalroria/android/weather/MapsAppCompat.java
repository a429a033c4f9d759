/*
 * Shows a weather radar loop over a map for the radar station and product picked in preferences.
 * onResume builds a dated listing URL, starts an HttpGetThread and polls until it finishes, then
 * pulls .png file names out of the listing; if the fetch reports an error, it falls back to one
 * fixed image URL. The radar bounds and center come from stored strings and are kept in static
 * fields that onMapReady later uses to place the camera. The collected URLs go to
 * GroundMapView.startRadar. The activity lifecycle calls are forwarded to the map view, and onStop
 * recycles the cached bitmaps.
 */
package com.dalroria.android.weather;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class MapsAppCompat extends AppCompatActivity implements OnMapReadyCallback {
  private GoogleMap googleMap = null;
  protected DialogInterface.OnClickListener okClickListener;
  AlertDialog errorDialog = null;
  Dialog progressDialog = null;
  volatile double spareLatitude = 0.0D;
  volatile double spareLongitude = 0.0D;
  Context context;
  HttpGetThread fetchThread;
  GroundMapView mapView;
  ActionBar actionBar;
  Globals globals;
  Hashtable bitmapCache;
  ArrayList imageUrls;
  /**
   * Static radar bounds and center, written by onResume and read by onMapReady, so every instance
   * of this activity shares them.
   */
  static LatLng radarBottomRight;
  /**
   * Trimmed before being put into URLs.
   */
  static volatile String currentRadarId;
  static LatLng radarCenter;
  static LatLng radarTopLeft;
  ArrayList pendingUrls;
  volatile byte[] readBuffer;
  /**
   * Set to true only when at least one image URL was collected; startRadar runs only then.
   */
  volatile boolean hasImages;
  volatile boolean isInitialized;
  private Handler messageHandler;

  public MapsAppCompat() {
    // Clears errorDialog after dismissing it, so onStop does not dismiss the same dialog again.
    okClickListener =
        new DialogInterface.OnClickListener() {

          public final void onClick(DialogInterface dialog, int which) {
            errorDialog.dismiss();
            errorDialog = null;
          }
        };
    pendingUrls = null;
    readBuffer = new byte[8192];
    // Codes used here: 8 builds an error dialog from msg.obj, 24 shows a long toast, and 15 shows
    // a full-screen progress dialog; any other code is ignored.
    messageHandler =
        new Handler() {

          public final void handleMessage(Message msg)
          {
            switch (msg.what)
            {
            case 8:
                errorDialog = (new AlertDialog.Builder(MapsAppCompat.this)).create();
                errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
                errorDialog.setTitle("Error");
                String errorText = (String)msg.obj;
                if(errorText == null || errorText.equals("")) break;
                errorDialog.setMessage(errorText);
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", okClickListener);
                errorDialog.setCancelable(true);
                errorDialog.show();
                break;

            case 24:
                String toastText = (String)msg.obj;
                if(toastText != null && !toastText.equals(""))
                Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
                break;

            case 15:
                // Any existing progress dialog is closed first, so at most one is held in the
                // field.
                if(progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = new Dialog(MapsAppCompat.this, android.R.style.Theme_Translucent_NoTitleBar);
                if(progressDialog != null)
                {
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_progress_dialog);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                }
                break;
            }
          }
        };
  }

  public final void onMapReady(GoogleMap googleMap) {
    this.googleMap = googleMap;

    try {
      MapsInitializer.initialize(MapsAppCompat.this);
    }
    catch (Exception e) {
    }

    // Built-in controls and traffic are turned off so that only the radar overlay and plain tiles
    // show.
    com.google.android.gms.maps.UiSettings uiSettings = googleMap.getUiSettings();
    uiSettings.setZoomControlsEnabled(false);
    uiSettings.setCompassEnabled(false);
    uiSettings.setMyLocationButtonEnabled(false);
    uiSettings.setMapToolbarEnabled(false);
    googleMap.setTrafficEnabled(false);
    googleMap.setMapType(1);

    SharedPreferences settings =
        getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
    int display_size = settings.getInt("display_size", 0);
    float zoomLevel = 7f;
    // Display sizes 2 and 3 zoom one level closer (8 instead of 7); any other stored value,
    // including the default 0, keeps 7.
    if (display_size == 3 || display_size == 2) zoomLevel = 8f;
    // radarCenter is the static value that onResume parsed from preferences.
    if (MapsAppCompat.this.googleMap != null) {
      MapsAppCompat.this.googleMap.moveCamera(
          CameraUpdateFactory.newLatLngZoom(
              radarCenter, zoomLevel));
    }
  }

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    context = this;
    globals = (Globals) context.getApplicationContext();
    isInitialized = false;
    hasImages = false;
    setContentView(R.layout.nu_groundmapview);
    Bundle mapViewBundle = null;
    if (bundle != null) {
      // The map view's saved state is kept in its own nested bundle under this key, which
      // onSaveInstanceState writes.
      mapViewBundle = bundle.getBundle("MapViewBundleKey");
    }
    actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
    mapView = (GroundMapView) findViewById(R.id.groundmapview);
    if (mapView != null) {
      // The map view needs its own onCreate before getMapAsync; onMapReady is then called back on
      // this activity.
      mapView.onCreate(mapViewBundle);
      mapView.getMapAsync(this);
    }
  }

  public void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();
  }

  public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  public void onPause() {
    super.onPause();
    mapView.onPause();
  }

  public void onResume()
  {
    super.onResume();
    // The scroller and gallery views, the screen width and a new bitmap table are published to
    // Globals so that code elsewhere can reach them.
    globals = (Globals)getApplicationContext();
    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.hscrollview);
    scrollView.setVisibility(View.GONE);
    LinearLayout layoutRoot = (LinearLayout)findViewById(R.id.hsvgallery);
    globals.layoutRoot = layoutRoot;
    globals.scrollView = scrollView;
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    globals.screenWidth = displayMetrics.widthPixels;
    bitmapCache = new Hashtable();
    globals.radarBitmaps = bitmapCache;
    SharedPreferences sharedPreferences =
        getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    // Puts the menu back in mode 0 and drops the coast choice, and satelliteMode is cleared next,
    // so an earlier satellite screen's state does not carry over.
    editor.putInt("menuMode", 0);
    editor.remove("current_coast");
    editor.commit();
    globals.satelliteMode = false;
    if(globals.loaderRunning)
        globals.stopLoader = true;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    String radarProduct = "";
    String radarType = preferences.getString("radarType", "High Resolution Base Reflectivity");
    // Maps the preference label to a product code; with the default label this gives N0Q, and an
    // unknown label leaves it empty, so the URL gets an empty path segment.
    if(radarType.equals("High Resolution Base Reflectivity"))
        radarProduct = "N0Q";
    else
    if(radarType.equals("Storm Relative Base Velocity"))
        radarProduct = "N0S";
    else
    if(radarType.equals("Base Reflectivity"))
        radarProduct = "N0Z";
    else
    if(radarType.equals("Base Velocity"))
        radarProduct = "N0U";
    currentRadarId = sharedPreferences.getString("radarId", "");
    currentRadarId = currentRadarId.trim();
    imageUrls = new ArrayList();
    StringBuffer urlBuffer = new StringBuffer();
    // The listing URL is the decoded base, then today's date as yyyy/MM/dd, then
    // /GIS/ridge/<station>/<product>/; the same buffer is later used as the prefix for each image
    // file.
    urlBuffer.append(WeatherUtils.decodeText("xMOunB2>%czdN^bzE)]xvp%R0zz2TiB97&jwIdL8BUvfzv}YO1wImO5Byu*B"));
    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    urlBuffer.append(dateFormat.format(calendar.getTime()));
    urlBuffer.append("/GIS/ridge/");
    urlBuffer.append(currentRadarId);
    urlBuffer.append("/");
    urlBuffer.append(radarProduct);
    urlBuffer.append("/");
    StringBuffer responseBuffer = new StringBuffer();
    StringBuffer suffixBuffer = new StringBuffer();
    // The search key is the five characters .png followed by a double quote, which matches the end
    // of a quoted link target in the listing.
    suffixBuffer.append(".png");
    suffixBuffer.append('"');
    String[] errorHolder = new String[1];
    fetchThread = new HttpGetThread(responseBuffer, urlBuffer.toString(), errorHolder);
    fetchThread.start();
    // Wait until the directory listing has been downloaded
    do
    {
        // Blocks onResume, checking the static finished flag every 100 ms, until the thread sets
        // it.
        if(HttpGetThread.finished)
            break;
        try
        {
            Thread.sleep(100L);
        }
        catch(InterruptedException e)
        {
        }
    } while(true);
    boolean useLoop = true;
    // A non-empty error string means the listing could not be used, so a toast is posted and a
    // single image URL ending in _0.png is used for the same station and product.
    if(!errorHolder[0].equals(""))
    {
        useLoop = false;
        Message message = messageHandler.obtainMessage();
        message.what = 24;
        message.obj = "Loop images not available,\nusing single image.";
        messageHandler.sendMessage(message);
        urlBuffer = new StringBuffer();
        urlBuffer.append(WeatherUtils.decodeText("xMOunB2>%czdN^bzE)]xvp%R0zz2TiB97&jwIdL8BUvolByu?nx(+}wzdd6*B1YvagbZ!ax>g</fczwW"));
        urlBuffer.append(currentRadarId);
        urlBuffer.append("/");
        urlBuffer.append(radarProduct);
        urlBuffer.append("_0.png");
        imageUrls.add(urlBuffer.toString());
    } else
    {
        useLoop = true;
    }
    if(useLoop)
    {
        // Collect the image file names linked in the listing
        String listingText = responseBuffer.toString();
        int i = 0;
        do
        {
            String suffix = suffixBuffer.toString();
            // Each search starts from the last '<' found, so each link is read once and the loop
            // moves forward until no more matches are found.
            int suffixIndex = listingText.indexOf(suffix, i);
            if(suffixIndex != -1)
            {
                i = listingText.indexOf("<", suffixIndex);
                if(i != -1)
                {
                    // Skipping 6 characters passes over .png"> to the link text. For example, in
                    // <a href="a.png">a.png</a> the match is at .png" in the href, and the text up
                    // to the next '<' gives a.png, which is appended to the directory URL.
                    String fileName = listingText.substring(suffixIndex + 6, i);
                    String imageUrl = (new StringBuffer()).append(urlBuffer.toString()).append(fileName).toString();
                    imageUrls.add(imageUrl);
                } else
                {
                    // A listing cut off after its last name ends the search there.
                    break;
                }
            } else
            {
                break;
            }
        } while(true);
    }
    if(imageUrls == null || imageUrls.size() == 0)
    {
        Message errorMessage = messageHandler.obtainMessage();
        errorMessage.what = 8;
        errorMessage.obj = "No RADAR data available.";
        messageHandler.sendMessage(errorMessage);
    } else
    {
        hasImages = true;
    }
    String latString = sharedPreferences.getString("lat", "");
    String lonString = sharedPreferences.getString("lon", "");
    String latTopString = sharedPreferences.getString("radarLatTop", "");
    String lonTopString = sharedPreferences.getString("radarLonTop", "");
    String latBottomString = sharedPreferences.getString("radarLatBottom", "");
    String lonBottomString = sharedPreferences.getString("radarLonBottom", "");
    double longitude = 0.0D;
    double latitude = 0.0D;
    double lonBottom = 0.0D;
    double lonTop = 0.0D;
    double latTop = 0.0D;
    double latBottom = 0.0D;
    try
    {
        // Parsed in this order inside one try block, so a value that fails to parse leaves itself
        // and every later value at 0.0; a bad radarLatTop leaves all six at zero.
        latTop = Double.parseDouble(latTopString);
        lonTop = Double.parseDouble(lonTopString);
        latBottom = Double.parseDouble(latBottomString);
        lonBottom = Double.parseDouble(lonBottomString);
        latitude = Double.parseDouble(latString);
        longitude = Double.parseDouble(lonString);
    }
    catch(NumberFormatException e) { }
    radarTopLeft = new LatLng(latTop, lonTop);
    radarBottomRight = new LatLng(latBottom, lonBottom);
    radarCenter = new LatLng(latitude, longitude);
    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // Defaults are an opacity of 115 and a speed of 2 when the seek bars were never set.
    int opacity = preferences.getInt("seekBarPreference_opacity", 115);
    int speed = preferences.getInt("seekBarPreference_speed", 2);
    if(hasImages)
        mapView.startRadar(opacity, speed, imageUrls, radarTopLeft, radarBottomRight, radarCenter);
    mapView.onResume();
      }

  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // Reuses the nested bundle if one is already present; otherwise it creates one and stores it
    // under the key that onCreate reads.
    Bundle mapViewBundle = bundle.getBundle("MapViewBundleKey");
    if(mapViewBundle == null)
    {
        mapViewBundle = new Bundle();
        bundle.putBundle("MapViewBundleKey", mapViewBundle);
    }

    mapView.onSaveInstanceState(mapViewBundle);
  }


  public void onStart()
  {
    super.onStart();
    mapView.onStart();
  }


  public void onStop()
  {
    super.onStop();
    mapView.onStop();
      // Recycles every cached radar bitmap; onResume later puts a new empty table into Globals, so
      // these recycled bitmaps are not drawn again from that table.
      globals = (Globals)getApplicationContext();
      bitmapCache = globals.radarBitmaps;
      Bitmap bitmap;
      if(bitmapCache != null)
      {
          Enumeration enumeration = bitmapCache.elements();
          while(enumeration.hasMoreElements()) 
          {
              bitmap = (Bitmap)enumeration.nextElement();
              if(bitmap != null)
                  bitmap.recycle();
          }
          globals.radarBitmaps = bitmapCache;
      }
      if(errorDialog != null)
      {
          errorDialog.dismiss();
          errorDialog = null;
      }
      if(progressDialog != null)
      {
          progressDialog.dismiss();
          progressDialog = null;
      }
  }
}
