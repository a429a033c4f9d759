package com.dalroria.android.weather;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class StormMapView extends MapView implements OnMapReadyCallback {

	GoogleMap map;
	final String label;
	final int mapType;
	
	static volatile boolean loading, mapReady, failed;
	
	Path conePath;
	
	Context context;
	
	static volatile String 
    trackData;
	
	Projection projection;
	
	private void drawStormTrack(Canvas canvas)
	{
		String[] tokens;
		StringTokenizer tknizer;
		String code = "", currentcode = "XXXX";
		Paint paint = new Paint();
		Paint secondLine = new Paint();
		// Preferences are read on every draw, so changes take effect on the next redraw.
		// highlightModelID is read but never used in this method.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
		boolean displayTags = sharedPref.getBoolean("track_model_tags", false);
		String stormModel = sharedPref.getString("stormModel", "Automated Tropical Cyclone Forecast");
		String highlightModelID = sharedPref.getString("modelHighlight", "National Hurricane Center");
		int modelNumber = -1;
		ArrayList<ForecastDay> nums = null;
		ForecastDay itm = null;
		boolean add = false;
		int lastx = 0, lasty = 0;
		
		// trackData is a static volatile field, so it is shared by every instance. It is read
		// several times, so another thread could replace it between the null check and the
		// tokenizer.
		if(trackData != null && trackData.length() > 0)
		{    	
	    	// The data is a flat "~"-separated list. Each entry takes three tokens: a model code,
	    	// then two coordinates whose order depends on latlon.
	    	tknizer = new StringTokenizer(trackData, "~");
	    	int numToks = tknizer.countTokens(), toknum = 0, lat = 0, x = 0;
	    	double lat2 = 0, lon2 = 0;
	    	tokens = new String[numToks];
	    	boolean latlon = false;
	    	// All tokens are buffered first, because the coordinate order is decided from the
	    	// second token before any point is parsed.
	    	while (tknizer.hasMoreTokens()) {
	    		tokens[toknum] = tknizer.nextToken();
	    		tokens[toknum] = tokens[toknum].trim();
	    		// A negative second token means the longitude comes first in each pair
	    		if(toknum == 1 && tokens[toknum].startsWith("-"))
	    		{
	    			latlon = true;
	    		}
	    		toknum++;
	    	}
	    	conePath = new Path();
	    	paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            
            secondLine.setAntiAlias(true);
            secondLine.setStyle(Paint.Style.STROKE);
            secondLine.setColor(Color.argb(255, 0, 0, 255));
            secondLine.setStrokeWidth(3);
	    	toknum = 0;
	    	String abbv;
	    	// Each entry is a model code followed by a coordinate pair
	    	while(toknum < numToks)
	    	{
	    		lat2 = 0;
	    		lon2 = 0;
	    		if(toknum < numToks)
	    		{
	    			code = tokens[toknum];
	    		}
	    		
	    		int charLoc = 0;
	        	while(charLoc < code.length() && !Character.isDigit(code.charAt(charLoc)))
	        	{
	        		charLoc++;
	        	}
	        	// abbv holds the leading non-digit part of the code, for example "AP" from "AP05".
	        	// It is not read again in this method.
	        	abbv = code.substring(0, charLoc);
	        	toknum++;
    			// A coordinate that fails to parse stays 0, so the point is plotted at latitude 0,
    			// longitude 0 instead of being skipped. If a trailing entry is short,
    			// tokens[toknum + 1] throws ArrayIndexOutOfBoundsException, which is not caught.
    			try{
    				if(latlon)
    				{
    					lon2 = Double.parseDouble(tokens[toknum]);
    					lat2 = Double.parseDouble(tokens[toknum + 1]);
    					
    				}
    				else
    				{
    					lon2 = Double.parseDouble(tokens[toknum + 1]);
	    				lat2 = Double.parseDouble(tokens[toknum]);
    				}
    			}
    			catch(NumberFormatException nfe)
    			{
    				
    			}
    			
    			LatLng coordinates = new LatLng(lat2, lon2);
                Point coordNew = new Point(0, 0);
                // projection must already be set before drawing; it is not checked for null here.
                coordNew = projection.toScreenLocation(coordinates);
                x = coordNew.x;
                lat = coordNew.y;
    			
                // Consecutive entries with the same code extend one path. A new code closes the
                // previous path and starts a fresh one at this point.
                if(currentcode.equals(code))
                {
                	conePath.lineTo(x, lat);	                	
                	lastx = x;
                    lasty = lat;
                    // add is set only after a second point, so a single-point track gets no tag.
                    add = true;
                }
                else
                {
                	// "XXXX" is the sentinel for "no path started yet", so nothing is drawn before
                	// the first real point.
                	if(!currentcode.equals("XXXX"))
                	{
                		// With an Ensemble model selected, codes starting "AP" and the code "AC00"
                		// take the coloured branch even when their third character is a digit.
                		boolean btawm = (currentcode.startsWith("AP") || currentcode.equals("AC00")) && stormModel.contains("Ensemble");
	                	// We now have a complete path, draw it.
	                	if(!btawm && Character.isDigit(currentcode.charAt(2)))
	                	{
	                		if(conePath != null)
	                		{
	                			canvas.drawPath(conePath, secondLine);
	                		}
	                	}
	                	else
	                	{	                		                	
		                	// modelNumber counts only the coloured tracks, so the palette index
		                	// follows their order of appearance.
		                	modelNumber++;
		                	if(nums == null)
		                	{
		                		nums = new ArrayList<ForecastDay>();
		                	}
		                	// The tag is placed at the last screen point of the finished track:
		                	// highTemp and lowTemp are reused to hold its x and y.
		                	if(add)
		                    {
								itm = new ForecastDay();
								itm.summary = currentcode;
								itm.highTemp = lastx;
								itm.lowTemp = lasty;
								nums.add(itm);
		                    }
		                	// Each model track gets its own colour, by order of appearance
		                	switch(modelNumber)
		            		{
		                	case 0: paint.setColor(Color.argb(255, 0, 128, 0));
		            			break;
		                	case 1: paint.setColor(Color.argb(255, 255, 0, 0));
		            			break;
		                	case 2: paint.setColor(Color.argb(255, 255, 255, 0));
		            			break;
		                	case 3: paint.setColor(Color.argb(255, 255, 0, 255));
		            			break;
		                	case 4: paint.setColor(Color.argb(255, 210, 105, 30)); 
		            			break;
		                	case 5: paint.setColor(Color.argb(255, 160, 82, 45)); 
		            			break;
		                	case 6: paint.setColor(Color.argb(255, 70, 130, 180));
		            			break;
		                	case 7: paint.setColor(Color.argb(255, 0, 100, 0)); 
		            			break;
		                	case 8: paint.setColor(Color.argb(255, 255, 165, 0)); 
		            			break;
		                	case 9: paint.setColor(Color.argb(255, 0, 128, 128)); 
		            			break;
		                	case 10: paint.setColor(Color.argb(255, 127, 255, 0));
		            			break;
		                	case 11: paint.setColor(Color.argb(255,0, 0, 128));
		            			break;
		                	case 12: paint.setColor(Color.argb(255, 205, 133, 63)); 
		            			break;
		                	case 13: paint.setColor(Color.argb(255, 255, 255, 255));
		            			break;
		                	case 14: paint.setColor(Color.argb(255, 112, 128, 144));
		            			break;
		                	case 15: paint.setColor(Color.argb(255, 255, 66, 0));  
		            			break;
		                	case 16: paint.setColor(Color.argb(255, 0, 250, 154));  
		            			break;
		                	case 17: paint.setColor(Color.argb(255, 139, 0, 0));  
		            			break;
		                	case 18: paint.setColor(Color.argb(255, 0, 96, 255));  
		            			break;
		                	case 19: paint.setColor(Color.argb(255, 255, 20, 147));  
		            			break;
		                	case 20: paint.setColor(Color.argb(255, 222, 184, 135));  
		            			break;
		                	case 21: paint.setColor(Color.argb(255, 128, 0, 128));
		            			break;
		                	case 22: paint.setColor(Color.argb(255, 0, 0, 0));
		            			break;
		                	case 23: paint.setColor(Color.argb(255, 189, 183, 107));
		            			break;
		                	case 24: paint.setColor(Color.argb(255, 0, 255, 0));
		            			break;
		                	case 25: paint.setColor(Color.argb(255, 255, 215, 0));
		            			break;
		                	case 26: paint.setColor(Color.argb(255, 75, 75, 75));
		            			break;
		                	case 27: paint.setColor(Color.argb(255, 221, 160, 221));
		            			break;
		                	case 28: paint.setColor(Color.argb(255, 240, 128, 128));
		            			break;
		                	case 29: paint.setColor(Color.argb(255, 238, 232, 170));
		            			break;
		                	case 30: paint.setColor(Color.argb(255, 192, 192, 192));
		            			break;
		                	case 31: paint.setColor(Color.argb(255, 165, 42, 42));
		            			break;
		                	case 32: paint.setColor(Color.argb(255, 30, 144, 255));
		            			break;
		                	case 33: paint.setColor(Color.argb(255, 175, 238, 238));
		            			break;
		                	case 34: paint.setColor(Color.argb(255, 255, 99, 71));
		            			break;
		                	case 35: paint.setColor(Color.argb(255, 75, 0, 130));
		            			break;
		                	case 36: paint.setColor(Color.argb(255, 153, 102, 204));
		            			break;
		                	case 37: paint.setColor(Color.argb(255, 64, 224, 208));
		            			break;
		                	case 38: paint.setColor(Color.argb(255, 184, 134, 11));
		            			break;
		                	case 39: paint.setColor(Color.argb(255, 97, 64, 81));
		            			break;
		                	case 40: paint.setColor(Color.argb(255, 0, 61, 0));
		            			break;
		                	case 41: paint.setColor(Color.argb(255, 186, 0, 0));
		            			break;
		                	case 42: paint.setColor(Color.argb(255, 191, 255, 0));
		            			break;
		                	case 43: paint.setColor(Color.argb(255, 42, 42, 42));
		            			break;
		                	case 44: paint.setColor(Color.argb(255, 0, 0, 255));
		            			break;
		            		}	
		                	if(conePath != null)
		                	{
		                		canvas.drawPath(conePath, paint);
		                	}
	                	}
	                	// A new Path is created for each track, so finished paths are never drawn
	                	// twice.
	                	conePath = new Path();
	                	add = false;
                	}
                	conePath.moveTo(x, lat);
            		currentcode = code;
                }
                // Skips the two coordinate tokens. Together with the toknum++ above, this advances
                // three tokens per entry.
                toknum+=2;
	    		currentcode = code;
	    	}
	    }
		
		 
		// After the loop the last track is still open, so it is finished here with the same test
		// as inside the loop. When trackData is null or empty, currentcode is still "XXXX" and
		// that path is drawn with the first model colour.
		boolean btawm = (currentcode.startsWith("AP") || currentcode.equals("AC00")) && stormModel.contains("Ensemble");
    	// We now have a complete path, draw it.
    	if(!btawm && Character.isDigit(currentcode.charAt(2)))
    	{
    		if(conePath != null)
			{
    			canvas.drawPath(conePath, secondLine);
    		}
    	}
    	else
    	{
    		modelNumber++;
        	if(nums == null)
        	{
        		nums = new ArrayList<ForecastDay>();
        	}
        	if(add)
            {
				itm = new ForecastDay();
				// Unlike the loop, this uses code rather than currentcode, but the two are equal
				// here because the loop ends by copying code into currentcode.
				itm.summary = code;
				itm.highTemp = lastx;
				itm.lowTemp = lasty;
				nums.add(itm);
            }
        	switch(modelNumber)
    		{
        	case 0: paint.setColor(Color.argb(255, 0, 128, 0));
    			break;
        	case 1: paint.setColor(Color.argb(255, 255, 0, 0));
    			break;
        	case 2: paint.setColor(Color.argb(255, 255, 255, 0));
    			break;
        	case 3: paint.setColor(Color.argb(255, 255, 0, 255));
    			break;
        	case 4: paint.setColor(Color.argb(255, 210, 105, 30));
    			break;
        	case 5: paint.setColor(Color.argb(255, 160, 82, 45));
    			break;
        	case 6: paint.setColor(Color.argb(255, 70, 130, 180));
    			break;
        	case 7: paint.setColor(Color.argb(255, 0, 100, 0)); 
    			break;
        	case 8: paint.setColor(Color.argb(255, 255, 165, 0)); 
    			break;
        	case 9: paint.setColor(Color.argb(255, 0, 128, 128)); 
    			break;
        	case 10: paint.setColor(Color.argb(255, 127, 255, 0));
    			break;
        	case 11: paint.setColor(Color.argb(255, 0, 0, 128));
    			break; 	
        	case 12: paint.setColor(Color.argb(255, 205, 133, 63));
    			break;
        	case 13: paint.setColor(Color.argb(255, 255, 255, 255));
    			break;
        	case 14: paint.setColor(Color.argb(255, 112, 128, 144));
    			break;
        	case 15: paint.setColor(Color.argb(255, 255, 66, 0));  
    			break;
        	case 16: paint.setColor(Color.argb(255, 0, 250, 154));  
    			break;
        	case 17: paint.setColor(Color.argb(255, 139, 0, 0));  
    			break;
        	case 18: paint.setColor(Color.argb(255, 0, 96, 255));  
    			break;
        	case 19: paint.setColor(Color.argb(255, 255, 20, 147));  
    			break;
        	case 20: paint.setColor(Color.argb(255, 222, 184, 135));  
    			break;
        	case 21: paint.setColor(Color.argb(255, 128, 0, 128));
    			break;
        	case 22: paint.setColor(Color.argb(255, 0, 0, 0));
    			break;
        	case 23: paint.setColor(Color.argb(255, 189, 183, 107));
    			break;
        	case 24: paint.setColor(Color.argb(255, 0, 255, 0));
    			break;
        	case 25: paint.setColor(Color.argb(255, 255, 215, 0));
    			break;
        	case 26: paint.setColor(Color.argb(255, 75, 75, 75));
    			break;
        	case 27: paint.setColor(Color.argb(255, 221, 160, 221));
    			break;
        	case 28: paint.setColor(Color.argb(255, 240, 128, 128));
    			break;
        	case 29: paint.setColor(Color.argb(255, 238, 232, 170));
    			break;
        	case 30: paint.setColor(Color.argb(255, 192, 192, 192));
    			break;
        	case 31: paint.setColor(Color.argb(255, 165, 42, 42));
    			break;
        	case 32: paint.setColor(Color.argb(255, 30, 144, 255));
    			break;
        	case 33: paint.setColor(Color.argb(255, 175, 238, 238));
    			break;
        	case 34: paint.setColor(Color.argb(255, 255, 99, 71));
    			break;
        	case 35: paint.setColor(Color.argb(255, 75, 0, 130));
    			break;
        	case 36: paint.setColor(Color.argb(255, 153, 102, 204));
    			break;
        	case 37: paint.setColor(Color.argb(255, 64, 224, 208));
    			break;
        	case 38: paint.setColor(Color.argb(255, 184, 134, 11));
    			break;
        	case 39: paint.setColor(Color.argb(255, 97, 64, 81));
    			break;
        	case 40: paint.setColor(Color.argb(255, 0, 61, 0));
    			break;
        	case 41: paint.setColor(Color.argb(255, 186, 0, 0));
    			break;
        	case 42: paint.setColor(Color.argb(255, 191, 255, 0));
    			break;
        	case 43: paint.setColor(Color.argb(255, 42, 42, 42));
    			break;
        	case 44: paint.setColor(Color.argb(255, 0, 0, 255));
    			break;
    		}	
    		
			if(conePath != null)
			{
				canvas.drawPath(conePath, paint);
			}
		}
		
		
		// Tags come from nums, which holds only coloured tracks that had two or more points. Blue
		// digit-coded tracks never get a tag.
		if(displayTags)
		{
			Paint line2Paint = new Paint();
			line2Paint.setColor(Color.LTGRAY);
	    	Paint labelPaint = new Paint();
	    	labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	    	labelPaint.setColor(Color.BLACK);
	    	labelPaint.setTextSize(14);
	    	labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    	
	    	Rect rect = null;
	    	
	    	if(nums != null && nums.size() > 0)
	    	{
		    	int i = 0;
		    	while(i < nums.size())
		    	{
		    		itm = nums.get(i);
		    		// Codes are already trimmed when tokenized, so this trim normally has no
		    		// effect.
		    		itm.summary = itm.summary.trim();
		    		// The box spans from 3 px left to 47 px right of the point, and from 12 px
		    		// above to 3 px below the text baseline. Because the width is fixed, long
		    		// codes overrun it.
		    		rect = new Rect(itm.highTemp - 3, itm.lowTemp - 12, itm.highTemp + 47, itm.lowTemp + 3);
			    	canvas.drawRect(rect, line2Paint);
			    	canvas.drawText(itm.summary, itm.highTemp, itm.lowTemp, labelPaint);
			    	i++;
		    	}
	    	}
		}
 
	}

}
