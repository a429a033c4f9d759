/*
 * Draws a 48-hour weather chart once, in the constructor, into a 2000 by 680 off-screen bitmap,
 * then shows a view-sized window of it that the user drags. The constructor reads temperatures,
 * dew points and hours from the application's Globals and picks a temperature scale. It then
 * paints night shading, grid, labels and curves in that order. drawAxisLabels fills hours[], the
 * hour of each of the 48 columns, and drawDataCurves uses it to place every sample. A touch move
 * stores a drag delta and posts a message whose handler invalidates the view, and onDraw turns the
 * delta into a clamped scroll offset.
 */
package com.dalroria.android.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class GraphView extends View
{
	Context context;
    Paint gridPaint;
    Paint axisPaint;
    Paint temperaturePaint;
    Paint dewPaint;
    Paint nightPaint;
    Paint precipPaint;
    Paint humidityPaint;
    Paint rightLabelPaint;
    Paint hourLabelPaint;
    Paint temperatureLabelPaint;
    Paint dewLabelPaint;
    Paint humidityLabelPaint;
    Paint precipLabelPaint;
    Canvas bitmapCanvas;
    Bitmap bitmap;
    Bitmap scaledBitmap;
    Globals appState;
    /**
     * When true, drawing goes through a copy enlarged by scale; the constructor sets it false.
     */
    volatile boolean isScaled;
    float scale;
    int flags;
    int scrollX=0;
	int scrollY=0;
	int tempBuffer[] = new int[20];
	int dewBuffer[] = new int[20];
	/**
	 * Hour of day shown in each column, written by drawAxisLabels; only the first 48 of its 50
	 * slots are filled.
	 */
	int hours[]=new int[50];
    int viewWidth=0,viewHeight=0;
    volatile int bitmapWidth,bitmapHeight;
    final int lastHour = 23;
    final int firstIndex = 0;
    final int zeroIndex = 0;
    final int oneIndex = 1;
    final int twoIndex = 2;
    final int threeIndex = 3;

    int tempRange;
    int startHour;
    /**
     * Layout in bitmap pixels: the temperature area runs from plotTop (40) down to plotBottomLine
     * (360) and the percentage area from 400 down to plotBottom (600); columns are 40 pixels apart
     * from plotLeft.
     */
    final float plotTop = 40;
    final float plotLeft = 60;
    final float plotRight = 1940;
    final float plotTopMargin = 40;
    final float plotBottomLine = 360;
    final float plotBottom = 600;
    final int hourCount = 48;
    /**
     * Movement since the previous touch sample, set by onTouchEvent and cleared by onDraw.
     */
    float dragDeltaX=0,dragDeltaY=0;
	float lastTouchX=0,lastTouchY=0;
	/**
	 * colors holds the temperatures and dewpoints the dew points, read by the constructor to set
	 * the scale.
	 */
	int colors[],dewpoints[];
	/**
	 * As passed to drawBitmap in onDraw, destRect selects the bitmap region and sourceRect is the
	 * area on the view.
	 */
	volatile Rect sourceRect=null,destRect=null;
	/**
	 * labelIndex picks the degree label equal to baseTemp (4 for 0 degrees), and drawAxisLabels
	 * advances it; gridStep is the pixel height of 10 degrees.
	 */
	int labelIndex;
	float baseTemp,gridStep;
	float gridCount;
	
	public GraphView(Context c, AttributeSet as)
	{
			super(c,as);
			context=c;
			isScaled=false;
			scale=2.0f;
			flags=0;
            appState=(Globals)context.getApplicationContext();
			// The display size starts as the view size and is cut below to the bitmap size, so the
			// scroll limits in onDraw stay at zero or above.
			final Display D=((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			viewWidth=D.getWidth();viewHeight=D.getHeight();

	    	// 48 columns of 40 pixels from x=60 end at 1940; the height leaves room below the 600
	    	// line for hour and legend text.
	    	bitmap=Bitmap.createBitmap(2000,680,Bitmap.Config.ARGB_8888);
	    	bitmapCanvas=new Canvas(bitmap);
	    	if(bitmap!=null)
	    	{
	    		Bitmap b=bitmap;
	    		
		    	if(isScaled)
	    		{
	    		      int w = b.getWidth();
	    		      int h = b.getHeight();
	    		      //the matrix will scale the original image
	    		      Matrix matrix = new Matrix();
	    		      //make the image scaled times larger than the original
	    		      matrix.postScale(scale, scale);
	    			  scaledBitmap=Bitmap.createBitmap(b, 0, 0, w, h, matrix, false);
	    			  bitmapWidth = scaledBitmap.getWidth();
		    			b=scaledBitmap;
		    	}
	    		else
	    		{
	    			bitmapWidth=b.getWidth();
	    		}
		    	bitmapHeight = b.getHeight();
	    			
		    	if(bitmapHeight<viewHeight)viewHeight=bitmapHeight;
		    	if(bitmapWidth <viewWidth) viewWidth =bitmapWidth;
		    	  // Both rectangles start at the top-left corner; onDraw moves destRect as the
		    	  // user scrolls.
		    	  sourceRect = new Rect(0, 0, viewWidth,viewHeight);
		    	  destRect = new Rect(0, 0, viewWidth,viewHeight);
	    	}
	    	
	    	// Globals.hours holds the hour of each sample; its first entry fixes the hour of the
	    	// leftmost column for every drawing pass below.
	    	int[] hourArray=appState.hours;
	    	if(hourArray!=null && hourArray.length>0)
	    	{
	    		startHour=hourArray[0];
	    	}
	    	
			gridPaint = new Paint();
			gridPaint.setARGB(120,128,128,128);
			gridPaint.setAntiAlias(true);
			gridPaint.setStyle(Paint.Style.STROKE);
			gridPaint.setStrokeWidth(2);

			axisPaint = new Paint();
			axisPaint.setARGB(250,0,0,0);
			axisPaint.setAntiAlias(true);
			axisPaint.setStyle(Paint.Style.STROKE);
			axisPaint.setStrokeWidth(3);

			temperaturePaint = new Paint();
			temperaturePaint.setARGB(250,255,0,0);
			temperaturePaint.setAntiAlias(true);
			temperaturePaint.setStyle(Paint.Style.STROKE);
			temperaturePaint.setStrokeWidth(3);

			dewPaint = new Paint();
			dewPaint.setARGB(255,0,128,0);
			dewPaint.setAntiAlias(true);
			dewPaint.setStyle(Paint.Style.STROKE);
			dewPaint.setStrokeWidth(3);

			precipPaint = new Paint();
			precipPaint.setARGB(255,31,69,252);
			precipPaint.setAntiAlias(true);
			precipPaint.setStyle(Paint.Style.STROKE);
			precipPaint.setStrokeWidth(3);

			humidityPaint = new Paint();
			humidityPaint.setARGB(255,205,127,50);
			humidityPaint.setAntiAlias(true);
			humidityPaint.setStyle(Paint.Style.STROKE);
			humidityPaint.setStrokeWidth(3);

			nightPaint = new Paint();
			nightPaint.setARGB(120,169,169,169);
			nightPaint.setAntiAlias(true);
			nightPaint.setStyle(Paint.Style.FILL);
			nightPaint.setStrokeWidth(3);

			rightLabelPaint = new Paint();
			rightLabelPaint.setARGB(255,0,0,0);
			rightLabelPaint.setAntiAlias(true);
			rightLabelPaint.setTextSize(15);
			rightLabelPaint.setTextAlign(Paint.Align.RIGHT);

			hourLabelPaint = new Paint();
			hourLabelPaint.setARGB(255,0,0,0);
			hourLabelPaint.setAntiAlias(true);
			hourLabelPaint.setTextSize(15);
			hourLabelPaint.setTextAlign(Paint.Align.LEFT);

			
			temperatureLabelPaint = new Paint();
			temperatureLabelPaint.setARGB(250,255,0,0);
			temperatureLabelPaint.setAntiAlias(true);
			temperatureLabelPaint.setTextSize(15);
			temperatureLabelPaint.setTextAlign(Paint.Align.LEFT);

			dewLabelPaint = new Paint();
			dewLabelPaint.setARGB(250,0,128,0);
			dewLabelPaint.setAntiAlias(true);
			dewLabelPaint.setTextSize(15);
			dewLabelPaint.setTextAlign(Paint.Align.LEFT);
			
			humidityLabelPaint = new Paint();
			humidityLabelPaint.setARGB(255,205,127,50);
			humidityLabelPaint.setAntiAlias(true);
			humidityLabelPaint.setTextSize(15);
			humidityLabelPaint.setTextAlign(Paint.Align.LEFT);
			
			precipLabelPaint = new Paint();
			precipLabelPaint.setARGB(250,0,0,255);
			precipLabelPaint.setAntiAlias(true);
			precipLabelPaint.setTextSize(15);
			precipLabelPaint.setTextAlign(Paint.Align.LEFT);
			
			dewpoints=appState.dewPoints;
			colors=appState.temperatures;
			// max starts at 0 and min at 999, so all-negative temperatures give max 0. Without dew
			// points the block below is skipped, leaving gridStep, gridCount and baseTemp at 0.
			int max=0,min=999;
			// Only the first 17 readings, or fewer, set the scale, so later samples can plot
			// outside it.
			int count=17;
			if(colors!=null && colors.length>0)
			{
				if(colors.length<17)count=colors.length;
				for(int i=0;i<count;i++)
				{
					int color=colors[i];
					if(color>max)max=color;
				}
			}
			
			if(dewpoints!=null && dewpoints.length>0)
			{
				count=17;
				if(dewpoints.length<17)count=dewpoints.length;
				for(int i=0;i<count;i++)
				{
					int d=dewpoints[i];
					if(d<min)min=d;
				}
			
				// The range runs from the hottest temperature to the coldest dew point.
				tempRange=max-min;
				
				// Up to 70 degrees fits 8 steps of 40 pixels over 320 pixels. A wider range keeps
				// 320 pixels with more steps: a range of 85 gives 85/10=8 by integer division,
				// plus 3 is 11 steps of about 29.1 pixels.
				if(tempRange<=70)
				{
					gridStep=40.0f;
					gridCount=8;
				}
				else
				{
					gridCount=tempRange/10;
					gridCount+=3;
					gridStep=320/gridCount;
				}

				// baseTemp is a multiple of 10 below min, and labelIndex names its label; for
				// example min 25 gives baseTemp 20 and index 6. A min above 80 leaves both fields
				// at 0.
				if(min<=-30)
				{
					labelIndex=0;
					baseTemp=-40.0f;
				}
				else if(min<=-20)
				{
					labelIndex=1;
					baseTemp=-30.0f;
				}
				else if(min<=-10)
				{
					labelIndex=2;
					baseTemp=-20.0f;
				}
				else if(min<=0)
				{
					labelIndex=3;
					baseTemp=-10.0f;
				}
				else if(min<=10)
				{
					labelIndex=4;
					baseTemp=0.0f;
				}
				else if(min<=20)
				{
					labelIndex=5;
					baseTemp=10.0f;
				}
				else if(min<=30)
				{
					labelIndex=6;
					baseTemp=20.0f;
				}
				else if(min<=40)
				{
					labelIndex=7;
					baseTemp=30.0f;
				}
				else if(min<=50)
				{
					labelIndex=8;
					baseTemp=40.0f;
				}
				else if(min<=60)
				{
					labelIndex=9;
					baseTemp=50.0f;
				}
				else if(min<=70)
				{
					labelIndex=10;
					baseTemp=60.0f;
				}
				else if(min<=80)
				{
					labelIndex=11;
					baseTemp=70.0f;
				}
			}
			
	    	// drawNightBands must run first because it clears the canvas to white, and
	    	// drawAxisLabels must precede drawDataCurves because it fills hours[].
	    	drawNightBands(bitmapCanvas);
	    	drawGridLines(bitmapCanvas);
	    	drawAxisLabels(bitmapCanvas);
	    	drawDataCurves(bitmapCanvas);
	}
	/**
	 * Draws the hour, percentage and degree labels and records each column's hour. It advances
	 * labelIndex, so a second call would start the degree labels one row per label higher.
	 */
	private void drawAxisLabels(Canvas c)
	{
	      String rightLabels[]={"100%","80%","60%","40%","20%","0%"};
	      String bottomLabels[] ={" 1am"," 4am"," 7am","10am"," 1pm"," 4pm"," 7pm","10pm"};
	      // Hours for bottomLabels, entry for entry; they are 3 apart, so for a start hour from 0
	      // to 23 the search below ends within three steps.
	      int hourLabels[]={1,4,7,10,13,16,19,22};
	      String leftLabels[]={"-40\u00B0","-30\u00B0","-20\u00B0","-10\u00B0","0\u00B0","10\u00B0","20\u00B0","30\u00B0","40\u00B0","50\u00B0","60\u00B0","70\u00B0","80\u00B0","90\u00B0","100\u00B0","110\u00B0","120\u00B0","130\u00B0","140\u00B0"};
	      boolean foundLabel=false;
	      int j=0;
	      int k=startHour;
	      // find the first labelled hour, wrapping around midnight
	      while(!foundLabel)
	      {
	    	if(k>23)k=0;
			for(j=0;j<8;j++)
			{	
				if(k==hourLabels[j]){foundLabel=true;break;}
			}
			if(!foundLabel)k++;
	      }
	      // j still indexes the first label reached. For example startHour 5 finds hour 7 at j=2,
	      // so column 2 (x=140) gets " 7am" at x=125 and column 5 gets "10am".
	      k=startHour;
		if(foundLabel)
		{
			float x=plotLeft;
			float y;
			for(int i=0;i<hourCount;i++,x+=40)
			{
				if(k>23)k=0;
				if(i<hours.length)hours[i]=k;
				
				if(j<8 && k==hourLabels[j])
				{
					if(j<bottomLabels.length)c.drawText(bottomLabels[j],x-15,plotBottom+25,hourLabelPaint);
					j++;if(j>=8)j=0;
				}
				k++;
			}
			
	        // Percentage labels sit 5 pixels below the grid lines from 400 to 600, right-aligned
	        // at x=50, from 100% at the top to 0% at plotBottom.
	        x=5;y=405;
	        for(int i=0;i<rightLabels.length;i++,y+=40)
	        {
	             	 if(i<rightLabels.length)c.drawText(rightLabels[i],x+45,y,rightLabelPaint);
	        }
	      	// Degree labels climb from the lowest temperature grid line (360-gridStep), one per
	      	// line, starting with the label for baseTemp; with gridStep 40 and gridCount 8 that
	      	// gives 7 labels from y=325 up to 85.
	      	x=50;y=360-gridStep+5;
	      	for(int i=0; i<gridCount-1;i++,y-=gridStep)
	      	{
	      		if(labelIndex<leftLabels.length)c.drawText(leftLabels[labelIndex],x,y,rightLabelPaint);
	      		++labelIndex;
	      	}
	      	
			c.drawText("Temperature (\u00B0F)",plotLeft,22,temperatureLabelPaint);
			c.drawText("Dewpoint (\u00B0F)",plotLeft+130,22,dewLabelPaint);
			c.drawText("Relative Humidity (%)",plotLeft,plotBottom+52,humidityLabelPaint);
			c.drawText("Precipitation Potential (%)",plotLeft+170,plotBottom+52,precipLabelPaint);

		}
	      
	}
	/**
	 * Clears to white and shades each run of night hours (19 through 7) from its first night
	 * column's line to its last. For example startHour 17 puts hour 19 at x=140 and hour 8 at
	 * x=660, so the band spans 140 to 620.
	 */
	private void drawNightBands(Canvas c)
	{
		c.drawColor(Color.WHITE);

	      //shade the night hours (7pm to 7am)
	      float nightStartX=0,nightEndX=0;
	      float x=plotLeft;
	      boolean inNight=false;
	      int i=0;
	      int k=startHour;
	      for(i=0;i<hourCount;i++,x+=40,k++)
	      {
	    	  if(k>23)k=0;
	    	  // Hours 8 to 18 count as day.
	    	  if(k<19 && k>7)
	    	  {
	    		  // nightEndX trails one column behind, so each band stops at the last night
	    		  // column.
	    		  if(inNight)nightEndX=x-40;
	    	  }
	    	  else
	    	  {
	    		  if(!inNight)
	    		  {
	    			  nightStartX=x;
	    			  inNight=true;
	    		  }
	    		  continue;
	    	  }
	    	  if(inNight)
	    	  {
	    		  c.drawRect(nightStartX, plotTop, nightEndX, plotBottom, nightPaint);
	    		  inNight=false;
	    	  }
	      }
	      // A band still open after the last column ends at x-40 = 1980-40 = 1940, which is
	      // plotRight.
	      if(inNight)c.drawRect(nightStartX, plotTop, x-40, plotBottom, nightPaint);
	}
	/**
	 * The 360 baseline is drawn last, with the heavier axis paint, so it lies over the grid lines.
	 */
	private void drawGridLines(Canvas c)
	{
	      c.drawLine(plotLeft,plotTop,plotRight,plotTop,gridPaint);//top border
	      // Six lines from y=400 to 600, one per 20 percent.
	      float y=plotTopMargin+360;
	      for(int i=0;i<6;i++,y+=40)
	      {
	    	  c.drawLine(plotLeft,y,plotRight,y,gridPaint);//percentage grid
	      }
	      // gridCount-1 lines start one step below plotTop; with gridStep 40 they fall at 80 to
	      // 320, and in either scale the next step would land on the 360 baseline.
	      y=plotTop+gridStep;
	      for(int i=0;i<(int)(gridCount-1);i++,y+=gridStep)
	      {
	    	  c.drawLine(plotLeft,y,plotRight,y,gridPaint);//temperature grid
	      }
	      float x=plotLeft;
	      for(int i=0;i<hourCount;i++,x+=40)
	      {
	    	  c.drawLine(x,plotTop,x,plotBottom,gridPaint);
	      }
	      c.drawLine(plotLeft,plotBottomLine,plotRight,plotBottomLine,axisPaint);//temperature baseline
	}
    /**
     * Plots the four series from appState. Each sample's x position is the column whose hour in
     * hours[] matches that sample's hour in Globals.hours.
     */
    private void drawDataCurves(Canvas c)
    {
		Path tempPath=new Path(),dewPath=new Path(),humidityPath=new Path(),precipPath=new Path(),windPath=new Path();
		
		appState=(Globals)context.getApplicationContext();
		final int[] sampleHours=appState.hours,temps=appState.temperatures,dews=appState.dewPoints,humidity=appState.humidities,precip=appState.precipChances;
		int h=0,i,j=0,k;
		// temps is non-empty here, but sampleHours is dereferenced without a null check, so
		// Globals.hours must be set whenever any series is.
		if(temps!=null && temps.length>0)
		{
		      for(i=0,k=0; i<temps.length; i++)
		      	{
		           	 int t=temps[i];
		           	 // When Globals.hours is shorter than the series, h keeps its last value, which
		           	 // the forward search then matches against a later day's column or misses,
		           	 // ending the curve.
		           	 if(j<sampleHours.length)h=sampleHours[j++];
		           	 // baseTemp lands on the lowest temperature grid line and each 10 degrees
		           	 // rises gridStep pixels; with gridStep 40 and baseTemp 30, t=55 gives
		           	 // 360-40-25*4=220.
		           	 float y=plotBottomLine-gridStep-(t-baseTemp)*(gridStep/10);
		           	 // the hour search continues from the previous position
		           	 for(;k<hours.length;k++)if(hours[k]==h)break;
		           	 // Because k only moves forward, a repeated hour maps to its next column: with
		           	 // startHour 22, hour 0 is column 2 (x=140) and a later hour 22 is column 24.
		           	 if(k>=hours.length)break;
		           	 float x=plotLeft+k*40.0f;
		           	 // The path starts only at sample 0; if that sample's hour has no column, the
		           	 // break leaves the path empty.
		           	 if(i==0)tempPath.moveTo(x,y);
		           	 else tempPath.lineTo(x,y);
		           	 // Even samples get a value label above the point, except one in the first
		           	 // column.
		           	 if(x!=plotLeft &&  i%2==0)c.drawText(String.valueOf(t),x-7,y-10,temperatureLabelPaint);
		      	}
		      c.drawPath(tempPath,temperaturePaint);
		}
		
		if(dews!=null && dews.length>0)
		{
		    int m;
		    float n;
		      // The counters are reset so this series walks Globals.hours and the columns again
		      // from the start.
		      for(i=0,j=0,k=0; i<dews.length; i++)
		     {
		           	 m=dews[i];
		           	 if(j<sampleHours.length)h=sampleHours[j++];
		           	 n=plotBottomLine-gridStep-(m-baseTemp)*(gridStep/10);
		           	 
		           	 for(;k<hours.length;k++)if(hours[k]==h)break;
		           	 if(k>=hours.length)break;
		           	 float x=plotLeft+k*40.0f;
		           	 if(i==0)dewPath.moveTo(x,n);
		           	 else dewPath.lineTo(x, n);
		           	 // Dew point labels use odd samples and sit 20 pixels below the point,
		           	 // alternating with the temperature labels.
		           	 if(x!=plotLeft &&  (i+1)%2==0  && x!=plotRight)c.drawText(String.valueOf(m),x-7,n+20,dewLabelPaint);
		     }
		     c.drawPath(dewPath,dewPaint);
		}
		
		if(humidity!=null && humidity.length>0)
		{
		    int m;
		    float n;
		      for(i=0,j=0,k=0; i<humidity.length; i++)
		     {
		           	 m=humidity[i];
		           	 if(j<sampleHours.length)h=sampleHours[j++];
		           	 // Two pixels per percent: 0 maps to plotBottom (600) and 100 to 400, matching
		           	 // the right-hand labels.
		           	 n=(float)(plotBottom-m*(400.0/200.0));
		           	 for(;k<hours.length;k++)if(hours[k]==h)break;
		           	 if(k>=hours.length)break;
		           	 float x=plotLeft+k*40.0f;
		           	 if(i==0)humidityPath.moveTo(x,n);
		           	 else humidityPath.lineTo(x, n);
		            	if(x!=plotLeft &&  i%2==0)c.drawText(String.valueOf(m),x-7,n-10,humidityLabelPaint);
		     }
		     c.drawPath(humidityPath,humidityPaint);
		}
		
		if(precip!=null && precip.length>0)
		{
		    int m;
		    float n;
		      for(i=0,j=0,k=0; i<precip.length; i++)
		     {
		           	 m=precip[i];
		           	 if(j<sampleHours.length)h=sampleHours[j++];
		           	 n=(float)(plotBottom-m*(400.0/200.0));
		           	 
		           	 for(;k<hours.length;k++)if(hours[k]==h)break;
		           	 if(k>=hours.length)break;
		           	 float x=plotLeft+k*40.0f;

		           	 if(i==0)precipPath.moveTo(x,n);
		           	 else precipPath.lineTo(x, n);
		           	 // Like dew points, precipitation labels use odd samples, but they sit above
		           	 // the point.
		           	 if(x!=plotLeft &&  (i+1)%2==0  && x!=plotRight)c.drawText(String.valueOf(m),x-7,n-10,precipLabelPaint);

		     }
		     c.drawPath(precipPath,precipPaint);
		}
    }
  	@Override
	public void onDraw(Canvas canvas) 
  	{
		scaledBitmap=null;
  		Matrix matrix = new Matrix();
  		matrix.postScale(scale, scale);
  		int scrollAmountX=0;
  		int scrollAmountY=0;
        // Subtracting the delta makes the content follow the finger: a 30-pixel drag to the left
        // (delta -30) from offset 0 gives offset 30.
        int dx=scrollX-(int)dragDeltaX;
        int dy=scrollY-(int)dragDeltaY;
        
        // Offsets are held between 0 and bitmap size minus view size; a 1080-pixel-wide view has a
        // right limit of 2000-1080=920, and a view at least 680 tall cannot scroll vertically.
        if(dx<0)dx=0;
        else if(dx>(bitmapWidth-viewWidth))dx=(bitmapWidth-viewWidth);

        if(dy<0)dy=0;
        else if(dy>(bitmapHeight-viewHeight))dy=(bitmapHeight-viewHeight);

  		scrollAmountX=dx;
  		scrollAmountY=dy;
        
        destRect.set(scrollAmountX, scrollAmountY,viewWidth+scrollAmountX,viewHeight+scrollAmountY);
		scrollX=scrollAmountX;
		scrollY=scrollAmountY;
		// A drag step is applied once; a later redraw that no move asked for stays put.
		dragDeltaX=0;
		dragDeltaY=0;
        if(bitmap!=null)
        {
        	
        	Bitmap b=bitmap;
        	// The scaled path creates a new enlarged copy on every draw.
        	if(isScaled)
        	{
        		int w = b.getWidth();
        		int h = b.getHeight();
          //make the image scaled times larger than the original
				b=Bitmap.createBitmap(b, 0, 0, w, h, matrix, false);
        	}
        	scaledBitmap=b;
        	
        	// drawBitmap takes the source rectangle first, so the scrolled destRect region of the
        	// bitmap is copied into sourceRect on the view.
        	canvas.drawBitmap(b,destRect,sourceRect,null);
        }
  	}
  	@Override
	public boolean onTouchEvent (MotionEvent e)
	{ 
		switch (e.getAction())
		{
			case MotionEvent.ACTION_MOVE:
				// Raw screen coordinates are used, so the delta does not depend on where the view
				// sits.
				float x2 = e.getRawX();
				float y2 = e.getRawY();
				
				dragDeltaX=x2 - lastTouchX;
				dragDeltaY=y2 - lastTouchY;
				lastTouchX = x2;
				lastTouchY = y2;
				Message msg=handler.obtainMessage();
				msg.what=27;
				handler.sendMessage(msg);
				break;
			case MotionEvent.ACTION_DOWN:
				// A press only records the start point, so the first move's delta is measured from
				// it.
				lastTouchX=e.getRawX();
				lastTouchY=e.getRawY();
				break;
			default:
				break;
		}
		// Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
		// coming to this view.
		return true;

	}
	/**
	 * Built without a looper argument, this handler runs on the thread that constructs the view;
	 * message 27 requests a redraw.
	 */
	private Handler handler = new Handler() 
	
	{
		@Override
		public final void handleMessage(Message m) 
		{
			if(m.what==27)invalidate();
		}
	};

	@Override
	public void onWindowVisibilityChanged(int visibility) 
	{
	    // Once the window is no longer visible, the bitmap's pixel memory is released through
	    // recycle.
	    if (visibility != View.VISIBLE) 
	    {
	    	if(bitmap!=null)
	    	{
	    		bitmap.recycle();
	    	}
	    } 
	}
}
