package com.dalroria.android.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Scrolling view over a downloaded image; it is shown at its own size or, when scaleImage is set,
 * magnified by the "scale" preference. Loading runs on a SatelliteLoader thread, and all redraws
 * and error dialogs go through messageHandler on the main thread.
 */
public class CustomView extends View {
	private static BitmapFactory.Options decodeOptions;
	
	HttpGetBRetryThread imageDownloader;
	float scale;
	volatile int imageHeight;
	volatile int imageWidth;
	Context context;
	
	/**************************************************************************
	 * Custom view for displaying the satellite image.
	 * 
	 * Variables:
	 * satelliteBitmap 	- The bitmap containing the satellite image.
	 * scaledBitmap 	- A sized copy of the image loaded into satelliteBitmap.
	 * errorDialog 		- The dialog to display an error message.
	 * context 			- the parent activities' context.
	 * destRect			- rectangle that is the bounds of the image on the canvas
	 * srcRect			- rectangle that holds the sized view into the satellite image
	 * scrollX			- horizontal offset of the visible part of the image
	 * scrollY			- vertical offset of the visible part of the image
	 * viewWidth		- width of the visible area
	 * viewHeight		- height of the visible area
	 * deltaX			- horizontal movement since the last touch event
	 * deltaY			- vertical movement since the last touch event
	 * lastRawX			- raw x coordinate of the last touch event
	 * lastRawY			- raw y coordinate of the last touch event
	 * scaleImage		- whether the image is resized by the "scale" preference
	 *************************************************************************/
	 /**************************************************************************
	  * Method called when the view is inflated.
	  * 
	  * passed Variables:
	  * @param context		- context of parent activities
	  * @param attributes	- attributes that created initially
	  * 
	  * Local variables:
	  * sharedPrefs, defaultDisplay, identifier, statusBarHeight
	  * 
	  * @returns nothing
	  *************************************************************************/
	public CustomView(Context context, AttributeSet attributes) {
		super(context, attributes);
		SharedPreferences sharedPrefs;
		Display defaultDisplay;
		int identifier;
		int statusBarHeight;
		
		this.context = context;
		scaleImage = false;
		sharedPrefs = this.context.getSharedPreferences("Weather_Prefs", 0);
		// Factor used for both axes when scaleImage is true; with the default 2, a 600x400 image
		// becomes 1200x800.
		scale = sharedPrefs.getFloat("scale", 2);
		
		int displaySize = sharedPrefs.getInt("display_size", 0);
		// Only display_size values 1, 2 and 3 turn on scaling; 0 (the default) and any other value
		// leave the image at its own size.
		if (displaySize==2 || displaySize==3 || displaySize==1)
			scaleImage = true;

		defaultDisplay = ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
		
		viewWidth = defaultDisplay.getWidth();

		// Find the height of the status bar.
		identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (identifier > 0)
			statusBarHeight = getResources().getDimensionPixelSize(identifier);
		else
			statusBarHeight = 0;
		// The visible height leaves out the status bar, so a 1920 pixel tall display with a 75
		// pixel bar gives 1845.
		viewHeight = defaultDisplay.getHeight() - statusBarHeight;
		
		destRect = new Rect(0, 0, viewWidth, viewHeight);
		srcRect = new Rect(0, 0, viewWidth, viewHeight);
		loaded = false;
		// The thread is started from the constructor, so the image may arrive before or after the
		// first onDraw; onDraw returns early until satelliteBitmap is set.
		loaderThread = new SatelliteLoader();
		loaderThread.start();
	}
	
	/**************************************************************************
	 * Method called to render the satellite image.
	 * 
	 * Local variables:
	 * matrix			- Matrix used to define the size of the image.
	 * newScrollX		- new horizontal offset into the image
	 * newScrollY		- new vertical offset into the image
	 * canvas			- The canvas on which to draw.
	 * 
	 * @returns nothing
	 *************************************************************************/
	@Override
	public void onDraw(Canvas canvas) {
		Matrix matrix;
		int newScrollX, newScrollY;
		
		if (satelliteBitmap == null)
			return;
		// Dropping the previous frame's bitmap here means a new scaled copy is made on every draw
		// while scaling is on.
		scaledBitmap = null;
		
		matrix = new Matrix();
        matrix.postScale(scale, scale);
		
        // Moving a finger right gives a positive deltaX, and subtracting it scrolls toward the
        // left edge of the image.
        newScrollX = scrollX - (int)deltaX;
        newScrollY = scrollY - (int)deltaY;
        if (newScrollX < 0)
        	newScrollX = 0;
        else if (newScrollX > (imageWidth-viewWidth))
        	newScrollX = imageWidth - viewWidth;
        if (newScrollY < 0)
        	newScrollY = 0;
        else if (newScrollY > (imageHeight-viewHeight)) {
        	newScrollY = imageHeight - viewHeight;
        }
        srcRect.set(newScrollX, newScrollY, newScrollX+viewWidth, newScrollY+viewHeight);
        scrollX = newScrollX;
        scrollY = newScrollY;
        // A drag step is applied once; a later redraw that no move asked for stays put.
        deltaX = 0;
        deltaY = 0;

		if (satelliteBitmap != null) {
			if (scaleImage) {
				int width;
				int height;
				width = satelliteBitmap.getWidth();
				height = satelliteBitmap.getHeight();
				// The scaled copy is rebuilt from satelliteBitmap on each draw, so it always
				// matches the current scale value.
				scaledBitmap = Bitmap.createBitmap(satelliteBitmap, 0, 0, width, height, matrix, false);
			} else
				scaledBitmap = satelliteBitmap;
		}
		
		// Copies only the scrolled window (srcRect) of the bitmap into the fixed destRect, with no
		// resizing between them.
		canvas.drawBitmap(scaledBitmap, srcRect, destRect, null);
	}
	
	
	/**************************************************************************
	 * This method is called when screen touches occur.
	 * 
	 * Variables:
	 * messageHandler		- The message handler for this screen.
	 * 
	 * Passed variables:
	 * @param event			- The motion event that occurred.
	 * 
	 * Local variables:
	 * action				- Type of touch event.
	 * rawX					- Touched point raw x value.
	 * rawY					- Touched point raw y value.
	 * message				- The message to send to the main thread.
	 * 
	 * @returns true, the event is always consumed.
	 *************************************************************************/
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Message message;

        int action = event.getAction();
        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            // Remember where the touch started.
        	lastRawX = event.getRawX();
        	lastRawY = event.getRawY();
            break;

        case MotionEvent.ACTION_MOVE:
        	float rawX, rawY;
        	rawX = event.getRawX();
        	rawY = event.getRawY();
        	// The delta is measured from the previous move event, not from the touch-down point,
        	// so each redraw scrolls only by the latest step.
        	deltaX = rawX - lastRawX;
        	deltaY = rawY - lastRawY;
        	lastRawX = rawX;
        	lastRawY = rawY;
            // Redraw the image at the new scroll position.
        	message = messageHandler.obtainMessage();
			// 27 is the redraw code that messageHandler turns into invalidate() on the main
			// thread.
			message.what = 27;
			messageHandler.sendMessage(message);
            break;

        case MotionEvent.ACTION_UP:
        	break;
        }
        return true;
    }

	
	/**************************************************************************
	 * Called when the view leaves its window, as its screen closes.
	 * 
	 * @returns nothing
	 *************************************************************************/
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Both bitmaps are recycled once the view has left its window; a screen that is only
		// stopped keeps them, as it shows them again when it comes back.
		if (scaledBitmap!=null)
			scaledBitmap.recycle();
		if (satelliteBitmap!=null)
			satelliteBitmap.recycle();
	}
	

	/**************************************************************************
	 * Class SatelliteLoader loads the satellite image and populates the canvas.
	 * 
	 * Local variables:
	 * localUrl				- The URL of the satellite image, read from the
	 * 							preferences.
	 * imageDownloader		- Thread used to download the satellite image.
	 * message				- The message passed to the main thread.
	 * result				- Flag that determines whether or not to create the
	 * 							image.
	 * errorMsg				- Storage for any error from the download.
	 * response				- The downloaded image bytes.
	 * 
	 * @returns nothing
	 *************************************************************************/
	public final class SatelliteLoader extends Thread {
	 	public final void run() {
			String errorMsg[] = new String[1];
			Message message;
			
	 		// Load the passed image.
			decodeOptions = new BitmapFactory.Options();
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			decodeOptions.inScaled = false;

			SharedPreferences sharedPrefs = context.getSharedPreferences("Weather_Prefs", 0);
			String localUrl = sharedPrefs.getString("satellite_url", "");

			imageDownloader = new HttpGetBRetryThread(localUrl, errorMsg);
			imageDownloader.start();
			// Busy-waits until the download finishes, using a static flag on HttpGetBRetryThread, not
			// this instance.
			while (!HttpGetBRetryThread.isFinished())
				Thread.yield();
			
			byte[] response = imageDownloader.responseBytes;
			// Loading counts as a success only when bytes arrived and no error text was set; an
			// empty error string is treated the same as no error.
			boolean result = (response!=null && (errorMsg[0]==null || errorMsg[0].equals("")));
			
			if (result) {
				// The decode uses RGB_565 and no density scaling, so the pixel size matches the
				// source and uses 2 bytes per pixel.
				satelliteBitmap = BitmapFactory.decodeByteArray(response, 0, response.length, decodeOptions);

		        if (satelliteBitmap != null) {
		        	if (scaleImage) {
		  	        	Matrix matrix = new Matrix();
		                matrix.postScale(scale, scale);
						int width;
						int height;
						width = satelliteBitmap.getWidth();
						height = satelliteBitmap.getHeight();
						scaledBitmap = Bitmap.createBitmap(satelliteBitmap, 0, 0, width, height, matrix, false);
						// The scroll limits are taken from the scaled size, because onDraw clips
						// against the scaled bitmap.
						imageWidth = scaledBitmap.getWidth();
						imageHeight = scaledBitmap.getHeight();
		        	} else {
		        		imageWidth = satelliteBitmap.getWidth();
		        		imageHeight = satelliteBitmap.getHeight();
		        	}
	                
	                // Shrink the visible area if the image is smaller than it.
		            if (imageHeight < viewHeight)
		            	viewHeight = imageHeight;
		            if (imageWidth < viewWidth)
		            	viewWidth = imageWidth;
	                // New rectangles are made after the view size may have shrunk, so that srcRect
	                // never reaches past the image.
	                destRect = new Rect(0, 0, viewWidth, viewHeight);
	                srcRect = new Rect(0, 0, viewWidth, viewHeight);
	                
		        }
				// A redraw is still sent when decoding returns null; onDraw then does nothing
				// because satelliteBitmap is null.
				message = messageHandler.obtainMessage();
				message.what = 27;
			} else {
				// Display an error message.
				message = messageHandler.obtainMessage();
				message.what = 8;
				message.obj = "No satellite images available.";
	    	}
			messageHandler.sendMessage(message);
			loaded = true;
		}
	}
    /*************************************************************************
     * MessageHandler - The message handler that routes messages from the image
     *  loading thread and the touch events.
     *  8 shows an error message, 27 redraws the view.
     * @param msg			- The message that was generated.
     * 
     * Local variables:
     * text					- The string that contains the error message for
     * 							display.
     * 
     * @returns nothing
     **************************************************************************/
    private Handler messageHandler = new Handler() {
    	@Override
        public final void handleMessage(Message msg) {
    		String text;
    		
            switch (msg.what) {
            case 8:
        		// The dialog is shown only when the message text is non-empty; otherwise it is
        		// built but never displayed.
        		errorDialog = new AlertDialog.Builder(context).create();
        		errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
        		errorDialog.setTitle("Error");
        		text = (String)msg.obj;
        		if (text!=null && !text.equals("")) {
        			errorDialog.setMessage(text);
        			errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", dialogClickListener);
        			errorDialog.setCancelable(true);
        			errorDialog.show();
        		}
            	break;
            case 27:
            	invalidate();
            	break;
            default:
            	break;
    		}
		}
    };
	/*************************************************************************
	 * Method that handles action for the "OK" button on the error dialog.
	 * 
	 * @param dialog		- The dialog that has had a button clicked.
	 * @param which			- The button that was clicked.
	 * 
	 * @return nothing.
	 ************************************************************************/
	protected DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	public final void onClick(DialogInterface dialog, int which) {
    		// Close the error dialog and the activity.
          	errorDialog.dismiss();
          	// Pressing OK also closes the whole activity, so an error ends this screen.
          	errorDialog = null;
          	((Activity)context).finish();
         }
       };
	
	Bitmap satelliteBitmap = null;
	Bitmap scaledBitmap = null;
	AlertDialog errorDialog = null;
	volatile boolean scaleImage;
	volatile Rect destRect = null;
	volatile Rect srcRect = null;
	int scrollX = 0;
	int scrollY = 0;
	int viewWidth = 0;
	int viewHeight = 0;
	float deltaX = 0;
	float deltaY = 0;
	float lastRawX = 0;
	float lastRawY = 0;
	volatile boolean loaded;
	SatelliteLoader loaderThread;
}
