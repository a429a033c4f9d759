package com.dalroria.android.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Row adapter for forecast rows; icons come from the R.drawable resource ids or, for keys
 * containing "~", from a network fetch, and are cached in the application-wide Globals.iconCache
 * table.
 */
final class WeatherRowAdapter extends ArrayAdapter {
	private final Context context;
    private final int rowLayoutId;
    private final ArrayList items;
    /**
     * Static, so it is shared by every adapter instance; it is set in getView just before an
     * ImageLoadThread starts and read by that thread's run.
     */
    static String threadUrl;
    /**
     * Written by the loader thread and polled by getView; it is not volatile, so visibility
     * between the two threads rests on the sleep loop alone.
     */
    Bitmap loadedBitmap;
    Globals globals;
    Hashtable bitmapCache;
    WeatherRowAdapter.ImageLoadThread imageLoader;

    public WeatherRowAdapter(Context context, ArrayList items) {
        super(context, R.layout.list_row, items);
        this.context = context;
        this.rowLayoutId = R.layout.list_row;
        this.items = items;
        this.globals = (Globals) this.context.getApplicationContext();
        // The cache is the same Hashtable object held in Globals, so puts here are seen
        // application-wide without writing it back.
        this.bitmapCache = globals.iconCache;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_row, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.dayTime = (TextView) rowView.findViewById(R.id.day_time);
            viewHolder.weatherImage = (ImageView) rowView.findViewById(R.id.weather_image);
            viewHolder.temp = (TextView) rowView.findViewById(R.id.temp);
            viewHolder.forecast = (TextView) rowView.findViewById(R.id.forecast);
            viewHolder.precipTitle = (TextView) rowView.findViewById(R.id.precip_title);
            viewHolder.precipData = (TextView) rowView.findViewById(R.id.precip_data);
            viewHolder.windTitle = (TextView) rowView.findViewById(R.id.wind_title);
            viewHolder.windData = (TextView) rowView.findViewById(R.id.wind_data);
            rowView.setTag(viewHolder);
        }

        
        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        ForecastRow forecastRow = (ForecastRow) items.get(position);

        // determine cell width based on device screen width
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
		// Width in pixels selects the cell width and the icon divisor below; at 720 the cell is
		// 400 wide and the factor is 7.0.
		int deviceScreenWidth = display.getWidth();
		display.getHeight();
		int fiveColLayoutWidth = 0;
		double widthFactor = 0;
		int setCellWidth = 0;
		float deviceDensity = 0;
		SharedPreferences sharedPrefs = this.context.getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
		sharedPrefs.edit();
		deviceDensity = sharedPrefs.getFloat("display_density", 0.0f);
		fiveColLayoutWidth = sharedPrefs.getInt("five_col_layout_width", 0);
		setCellWidth = 100;  		// default
		widthFactor = 5.8;	// default
		if (deviceScreenWidth >= 700 ) {
			setCellWidth = 400;
			widthFactor = 7.0;
		}
		else if (deviceScreenWidth >= 600) {
			setCellWidth = 350;
			widthFactor = 6.8;
		}
		else if (deviceScreenWidth >= 480) {
			setCellWidth = 160;
			widthFactor = 5.8;
			// Only the 480 to 599 band looks at density; a missing preference reads as 0, which is
			// below 2 and gives a factor of 6.3.
			if (deviceDensity < 2) 
				widthFactor = 6.3;
			// Reached only when density is 2 or more, so that band ends with 5.3 for dense screens
			// and 6.3 otherwise.
			if (widthFactor == 5.8) 
				widthFactor = 5.3;
		}
		// Always true, since every branch leaves a positive cell width, with 100 when the screen
		// is under 480.
		if (setCellWidth > 0) {
			LinearLayout forecast_layout = (LinearLayout)rowView.findViewById(R.id.forecast_layout);
	    	// LinearLayout.LayoutParams with the cell width computed above and FILL_PARENT height
	    	int fillContentWidth = setCellWidth;
	    	int fillContentHeight = LinearLayout.LayoutParams.FILL_PARENT;
	    	LinearLayout.LayoutParams vertical_llParams = new LinearLayout.LayoutParams(fillContentWidth, fillContentHeight);
	    	forecast_layout.setLayoutParams(vertical_llParams);
		}
		boolean gotNewBitmap = false;
		
        if (forecastRow.dayTitle != null)
        	holder.dayTime.setText(forecastRow.dayTitle);
        
        if (forecastRow.iconKey != null) {
			boolean fromResource = false;
            boolean ifNeedToAddToCache = false;
            Bitmap icon_image = null;
            
            // get image bitmap either from cache or from icons class

            // first check for image in cache, if we have a bitmapCache Hashtable
            if (bitmapCache != null && bitmapCache.size() > 0) {
                // A hit leaves fromResource false, so a non-regional cached key skips the resource
                // lookup and uses the cached bitmap as is.
                icon_image = (Bitmap) bitmapCache.get(forecastRow.iconKey);
                if (icon_image != null)  										
                {	// found cached icon image
                	fromResource = false;
                	ifNeedToAddToCache = false;
                	// A "~" key marks a lat~long pair for the network loader; a cached hit still
                	// sets threadUrl, but the load is skipped because icon_image is not null.
                	if ( forecastRow.iconKey.contains("~") ) {					// indicates a regional image
                        WeatherRowAdapter.threadUrl = forecastRow.iconKey;      // prepare to get a rgnl image
                        fromResource = false;
                    }
                }
                else	// no cached icon image
                {	
                	fromResource = true;
                	ifNeedToAddToCache = true;
                	if ( forecastRow.iconKey.contains("~") ) {					// indicates a regional image
                        WeatherRowAdapter.threadUrl = forecastRow.iconKey;     // prepare to get a rgnl image
                        fromResource = false;
                    }
                }
            }
            else {
            	// no image cache, so use "get rgnl image" thread if this is a regional picture, else try get from "Icons" class
                if ( forecastRow.iconKey.contains("~") ) 
                {
                    WeatherRowAdapter.threadUrl = forecastRow.iconKey;      // prepare to get a rgnl image
                    fromResource = false;
                    ifNeedToAddToCache = false;
                }
                else {
                	// With no cache, a plain key resolves through R.drawable and is not stored,
                	// because ifNeedToAddToCache stays false.
                	fromResource = true;
                	ifNeedToAddToCache = false;
                }
            }
            
            final boolean isResourceIcon = fromResource;
            int iconToDraw = 0;
            if (fromResource) {
                try {
                	// Reflection looks up a field named exactly as the key; any failure leaves
                	// iconToDraw at 0, and decodeResource then returns no bitmap, so no image is
                	// set.
                	iconToDraw = R.drawable.class.getField(forecastRow.iconKey).getInt(null);
                } catch (Exception e) {
                }
            }

            // side length of the square image area, derived from the five column layout width
        	double imageAreaWidth = Math.floor(fiveColLayoutWidth / widthFactor);
        	
        	if (!isResourceIcon) {
        		if (icon_image == null) {
	            	loadedBitmap = null;
	            	imageLoader = new ImageLoadThread();
	            	imageLoader.start();	// start the thread that will get the image and place it in loadedBitmap
	            	// Blocks the calling UI thread until the loader finishes; if the fetch fails,
	            	// loadedBitmap stays null and the row has no image.
	            	while (loadedBitmap == null && imageLoader.isAlive()) {
	            		try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							// don't do anything on exception
		            	}
	            		if (loadedBitmap != null)
	            			break;
	            	}
	            	// Now we have an image
	            	icon_image = loadedBitmap;
	            	ifNeedToAddToCache = true;
        		}
        	}
        	else {
            	icon_image = BitmapFactory.decodeResource(context.getResources(), iconToDraw);
        	}

			// save the image in bitmapCache so that it's stored in case we need it next time around
			if (ifNeedToAddToCache && icon_image != null) {
				// Stores the unscaled bitmap, so each later hit is scaled again to fit the current
				// screen.
				bitmapCache.put(forecastRow.iconKey, icon_image);
				gotNewBitmap = true;
        	}
            
        	// Scale to needed image size
            if (icon_image != null) { 
            	// Scaled only after caching, so the cache keeps the original size.
            	icon_image = Bitmap.createScaledBitmap(icon_image, (int) imageAreaWidth, (int) imageAreaWidth, true);
            }

            
			if (icon_image != null)
			{
				holder.weatherImage.setImageBitmap(icon_image);
			}
			
			if (gotNewBitmap) {
				globals = (Globals) context.getApplicationContext();
				// Reassigns the same table already held in Globals, which is harmless when the
				// cache was created there.
				globals.iconCache = bitmapCache;
			}
        }


        // set the temp and forecast text
        if (forecastRow.temperature != null)
        	holder.temp.setText(forecastRow.temperature);
        if (forecastRow.forecast != null)
        	holder.forecast.setText(forecastRow.forecast);

        // set precipitation line text
        holder.precipTitle.setText("Precip:");
        if(forecastRow.precip != null)
        	holder.precipData.setText(forecastRow.precip);
        
        // set wind line text
        holder.windTitle.setText("Wind:");
		if(forecastRow.wind != null)
			holder.windData.setText(forecastRow.wind);
        
        return rowView;
    }
    
    
    public final class ImageLoadThread extends Thread{
    	public void run(){
            // Splits "lat~long"; the URL needs at least two tokens, or the array index below
            // throws inside the thread and loadedBitmap is never set.
            StringTokenizer ls= new StringTokenizer(WeatherRowAdapter.threadUrl, "~");
            String [] lat_long = new String[ls.countTokens()];
            int k = 0;
            while (ls.hasMoreTokens()) {

            	lat_long[k] = ls.nextToken();

            	k += 1;

            }
            
            StringBuffer sb = new StringBuffer();
            sb.append( WeatherUtils.decodeText( "xMOunB2>%cw]zZ3v{%C2e{y(nBzblae[Y9Cfgo}>y!nFLxjSYmxMcgIjS><&" ) );
            sb.append( lat_long[0] ).append( "&j=" ).append( lat_long[1] );
            String url = sb.toString();
    		
            HttpURLConnection conn = null;
        	InputStream is = null;
            try {
                conn = (HttpURLConnection) (new URL(url)).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (conn.getResponseCode() == 200) {
                	is = conn.getInputStream();
                	// Only an HTTP 200 sets the bitmap; any other status leaves it null.
                	loadedBitmap = BitmapFactory.decodeStream(is);
                }
            } catch (IOException e) {
            	e.printStackTrace();
            }
                        
    	}
    }
    
    static final class ViewHolder {
        public TextView dayTime;
        public ImageView weatherImage;
        public TextView temp;
        public TextView forecast;
        public TextView precipTitle;
        public TextView precipData;
        public TextView windTitle;
        public TextView windData;
    }
   
}
