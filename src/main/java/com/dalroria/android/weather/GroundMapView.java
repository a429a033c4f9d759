package com.dalroria.android.weather;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

public class GroundMapView extends MapView implements OnMapReadyCallback {

	// locks for the shared bitmap cache
	private static Semaphore cacheLock = new Semaphore(1);
	private static Semaphore loadLock = new Semaphore(1);
	
	protected final class RadarLoader extends Thread {
		@Override
		public final void run() {
			int i;
			byte[] smallBuffer = new byte[4096];
			
			frameCount = 0;
			firstIndex = 0;
			decodeOptions = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4, halving memory for the cached frames.
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			decodeOptions.inScaled = false;
			
			int loaded = 0;

			globals = (Globals) context.getApplicationContext();
			globals.loaderRunning = true;

			if(imageUrls != null && imageUrls.size() > 0) {
			    
				frameCount = imageUrls.size();
				
				context.getSharedPreferences("Weather_Prefs", 0);
				PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

				if (frameCount >= 12) {
					// Only the last 12 URLs are animated; with 20 URLs, firstIndex is 8 and frames
					// 8..19 are loaded, so totalFrameCount is 12.
					firstIndex = frameCount - 12;
				} else {
					firstIndex = 0;
				}
				
    			// keep information about the total number of frames to be processed
				int totalFrameCount = frameCount - firstIndex;

				i = firstIndex;
				currentIndex = firstIndex;

				String originalUrl;
				
	    		// iterate over the URLs until all frames are cached
				InputStream inputStream = null;
				ByteArrayOutputStream byteStream = null;
				byte[] imageData = null;
					
				// loaded stays 1 unless the loop reaches a stop request or caches every frame; any
				// other exit (no data downloaded) leaves it at 1 and posts the error toast below.
				loaded = 1;
				
				// The loop has no iteration limit: if a URL keeps decoding to a null bitmap or
				// every URL is empty, it keeps wrapping until stopLoader is set.
				while(true) {

					// wrap around to the first frame
					if(i >= frameCount) {
						// Wrap back to firstIndex, not 0, so frames older than the last 12 are
						// never fetched.
						i = firstIndex;
					}
						
					// stop when requested
					if(globals.stopLoader) {
						loaded = 0;
						break;
					}
	
					originalUrl = (String) imageUrls.get(i);
					if(originalUrl == null || originalUrl.length() <= 0) {
						i++;
						continue;
					}

					// extract the unique image ID
					String uniqueID = "";
					int slashLoc = originalUrl.lastIndexOf("/");
					if(slashLoc != -1) {
						int dotLoc = originalUrl.indexOf(".", slashLoc);
						if(dotLoc != -1) {
							uniqueID = originalUrl.substring(slashLoc+1, dotLoc);
						}
					}

					// check the cache to see if this image already exists
					if(bitmapCache.containsKey(uniqueID)) {
						i++;
						continue;
					}
					
					int bytesRead = 0;
					imageData = null;
					
					//////////////////////////
					//      GET DATA        //
					//////////////////////////
					try {
						
						URL url = new URL(originalUrl);
					    URLConnection connection = url.openConnection();
					    connection.setUseCaches(false);
					    
					    // retrieve the data
					    inputStream = connection.getInputStream();
				        byteStream = new ByteArrayOutputStream(12 * 1024);
						
			            // Read in 4 KB chunks into a 12 KB initial buffer; the stream grows as
			            // needed for larger images.
			            while((bytesRead = inputStream.read(smallBuffer)) != -1) {
			        	    byteStream.write(smallBuffer, 0, bytesRead);
			            }
			            
			            byteStream.flush();
		
			            // successfully read the data, get it as a byte array
			            imageData = byteStream.toByteArray();

					} catch (Exception e) {
				        // ignored, missing data is handled below
					} finally {
						try {
							if(inputStream != null) {
								inputStream.close();
								inputStream = null;
							}
							if(byteStream != null) {
			    				byteStream.close();
			    				byteStream = null;
			    			}
						} catch (IOException e) {}
					}
					
					//////////////////////////
					//   DECODE STREAM      //
					//////////////////////////

					if(imageData != null && imageData.length > 0) {
	
						// decode image data as array
						Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, decodeOptions);
	
						// An undecodable image is skipped rather than treated as a failed
						// download.
						if(bitmap == null) {
							i++;
							continue;
						}
						
						// store bitmaps in cache
						accessCache(0, uniqueID, bitmap);
						
						// check if all bitmaps were processed
						if(bitmapCache != null && bitmapCache.size() == totalFrameCount) {
							loaded = 0;
							break;
						}
						
						i++;
					} else {
						// nothing was downloaded, give up
						break;
					}
				}
				
				// Reset both flags so the next startRadar runs without an earlier stop request
				// still pending.
				globals.loaderRunning = false;
				globals.stopLoader = false;
			}
			
			if(loaded > 0) {

				Message message = messageHandler.obtainMessage();
				message.what = 24;
				message.obj = "Could not get RADAR information";
				messageHandler.sendMessage(message);
			}

		}
	}

	private GoogleMap map;
	private OnMapReadyCallback mapReadyCallback;
	private Button okButton;

	/**
	 * Variables needed for the RADAR overlay 
	 */
	ArrayList imageUrls;

	static LatLng topLatLng, bottomLatLng, centerLatLng;

	volatile int alpha;
	
	volatile int speedIndex;
	volatile boolean fetchDone;
	
	Projection projection;
	Point topLeft, bottomRight;
	Hashtable bitmapCache;

	RadarLoader loader;
	static Bitmap pendingBitmap;
	
	Globals globals;
	private static BitmapFactory.Options decodeOptions;

	volatile int frameCount, firstIndex;
	volatile int currentIndex;
	volatile long lastFrameTime, currentTime;
	volatile boolean warningPending;
	volatile String pendingKey, shownKey;

	volatile Dialog warningDialog = null;
	Context context;

	// state of the warning dialog
	static volatile int messageState;
	
	/*
	 * Helper method to handle cache access
	 * @param type [0: put; 1: get]
	 */
	private Bitmap accessCache(int type, String key, Bitmap bitmap) {
		Bitmap newBitmap = null;
		try {
			// An interrupt while waiting is ignored, so the cache is then used without holding the
			// lock, yet release still runs and can raise the permit count above one.
			cacheLock.acquire();
		} catch (InterruptedException e) {
		}
		
		globals = (Globals) context.getApplicationContext();
		// The cache lives in the application object, so it is shared by every GroundMapView and
		// survives this view.
		bitmapCache = globals.radarBitmaps;
		
		if(bitmapCache != null) {
			if(type == 0) {
				bitmapCache.put(key, bitmap);
			} else if(type == 1) {
				newBitmap = (Bitmap)bitmapCache.get(key);
			}
			globals.radarBitmaps = bitmapCache;
		}
		
		cacheLock.release();
		return newBitmap;
	}
	
	/*
	 * Dismiss the warning dialog
	 */
	private View.OnClickListener okClickListener = new View.OnClickListener() { 
		@Override
		public final void onClick(View view) {
			if(okButton.isPressed()) {
				Message message = messageHandler.obtainMessage();
				// For any other state the message has what 0, which the handler ignores.
				if(messageState == 32) {
					message.what = 33;
				}
				messageHandler.sendMessage(message);
			}
		}
	};

    /*
     * ================================================================================================
     * Constructor
     * ================================================================================================
     */
	public GroundMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setWillNotDraw(false);
	}

	/*
	 * Start the RADAR loader
	 */
	public final void startRadar(int alpha, int speedIndex, ArrayList imageUrls, LatLng topLatLng, LatLng bottomLatLng, LatLng centerLatLng) {

		this.imageUrls = imageUrls;
		GroundMapView.topLatLng = topLatLng;
		GroundMapView.bottomLatLng = bottomLatLng;
		GroundMapView.centerLatLng = centerLatLng;
		this.alpha = alpha;
		this.speedIndex = speedIndex;

		// init
		fetchDone = false;
		warningPending = false;
		pendingBitmap = null;
		pendingKey = "";
		shownKey = "";
		lastFrameTime = System.currentTimeMillis();
		// Starting at -1 means the first draw reads index -1; imageUrls.get(-1) throws unless
		// frameCount has already been set, making index >= frameCount false only for valid
		// indices.
		currentIndex = -1;

		bitmapCache = null;
		// This table is replaced by the shared one in globals on the first accessCache call.
		bitmapCache = new Hashtable();
		
		globals = (Globals) context.getApplicationContext();
		if(globals.loaderRunning == true) {
			globals.stopLoader = true;
		}

		// start RADAR loader thread
		loader = new RadarLoader();
		loader.start();
	}

	/*
	 * Method to setup the projections after the map is ready 
	 */
	@Override
	public final void onMapReady(GoogleMap map) {
		this.map = map;
		// The map's callback triggers a redraw so the overlay follows the map as it moves.
		map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {

			@Override
			public final void onCameraMove() {

				// redraw the overlay
				invalidate();
			}
		});
		/*
		 * Call deferred callback
		 */
		if (mapReadyCallback != null) {
			mapReadyCallback.onMapReady(this.map);
		}
	}

	/*
	 * Method to register callback to be called when map is ready
	 */
	@Override
	public final void getMapAsync(OnMapReadyCallback callback) {
		mapReadyCallback = callback;
		// Register this view as the listener so onMapReady can store the map before handing it to
		// the caller's callback.
		super.getMapAsync(this);
	}

	/*
	 * Method to draw overlay on the map - called repeatedly
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {

		super.dispatchDraw(canvas);
		
		canvas.save();
		
		String key = "";

		// Frame interval in ms per speed setting; speedIndex must be 0..5, e.g. speedIndex 3 shows
		// a new frame every 512 ms.
		int[] intervalArray = {2048, 1024, 768, 512, 256, 100}; 
		
		globals = (Globals) context.getApplicationContext();

		// Until onMapReady delivers the map there is no projection, and no overlay to draw.
		projection = this.map != null ? this.map.getProjection() : null;
		if(projection != null) {

			// Without both corners there is no rectangle to draw the overlay into.
			if(topLatLng == null) {
				Log.d("GroundMapView", "topLatLng null");
				canvas.restore();
				return;
			} else if(bottomLatLng == null) {
				Log.d("GroundMapView", "bottomLatLng null");
				canvas.restore();
				return;
			}
			
			if(topLatLng != null) {
				topLeft = projection.toScreenLocation(topLatLng);
			}
			if(bottomLatLng != null) {
				bottomRight = projection.toScreenLocation(bottomLatLng);
			}
		}

		Paint paint = new Paint();
		paint.setAlpha(alpha);

		/*
		 * Frame interval in milliseconds
		 */
		int radarInterval = intervalArray[speedIndex];
		currentTime = System.currentTimeMillis();
		long diff = currentTime - lastFrameTime;
		
		/*
		 * Time for the next frame
		 */
		if(diff > radarInterval) {

			int index = currentIndex;
			// Guard against frameCount shrinking under a running animation; the index is clamped
			// back to the start of the window.
			if(index >= frameCount) {
				index = firstIndex;
			}

			if(imageUrls != null && imageUrls.size() > 0) {
				
				String fullUrl = (String) imageUrls.get(index);
			    int slashLoc = fullUrl.lastIndexOf("/");
			    String bitmapKey = "";
	
			    if(slashLoc != -1) {
			      int dotLoc = fullUrl.indexOf(".", slashLoc);
			      if(dotLoc != -1) {
			        bitmapKey = fullUrl.substring(slashLoc + 1, dotLoc);
			      }
			    }
	
			    // check to see if the bitmap exists in the cache
			    if(bitmapCache.containsKey(bitmapKey)) {

			    	// Advance only when the current frame is cached, so the animation waits on a
			    	// frame still being downloaded.
			    	currentIndex++;
			    	if(currentIndex >= frameCount) {
			    		currentIndex = firstIndex;
			    	}
			    	
			    	Bitmap frameBitmap = accessCache(1, bitmapKey, null);

			    	if(frameBitmap != null) {
			      
			    		Rect rect = new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
			    		canvas.drawBitmap(frameBitmap, null, rect, paint);
			      
			    		key = bitmapKey;
			    		// The interval is measured from when a frame was actually drawn, not from
			    		// the previous tick.
			    		lastFrameTime = System.currentTimeMillis();
			    		shownKey = key;
			    	}
			    } else {

			    	// show previous bitmap if exists
					if(shownKey != null && shownKey.length() > 0) { 

						Bitmap frameBitmap = accessCache(1, shownKey, null);
						
						if(frameBitmap != null) {
							Rect rect = new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
							canvas.drawBitmap(frameBitmap, null, rect, paint);
						}
					}
			    }
			}
		} else {
			
			// show previous bitmap if exists
			if(shownKey != null && shownKey.length() > 0) { 

				Bitmap frameBitmap = accessCache(1, shownKey, null);
				
				if(frameBitmap != null) {
					Rect rect = new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
					canvas.drawBitmap(frameBitmap, null, rect, paint);
				}
			}
		}
		
		// Requesting a redraw on every draw keeps the animation ticking continuously.
		invalidate();

		canvas.restore();
	}

	private Handler messageHandler = new Handler() {

		@Override
		public final void handleMessage(Message message) {

			switch (message.what) {
			
			case 24:
				String infoMsg = (String) message.obj;
				// Empty or missing text is not shown.
				if(infoMsg != null && !infoMsg.equals("")) {
					Toast.makeText(context, infoMsg, Toast.LENGTH_LONG).show();
				}
				break;
			case 32:
				// Opens the warning dialog near the top of the screen on a mostly opaque white
				// background.
				warningPending = false;
				warningDialog = new Dialog(context, R.style.DialogTheme);
				messageState = 32;
				warningDialog.setContentView(R.layout.warning_key_dialog);
				warningDialog.setCancelable(true);
				okButton = (Button) warningDialog.findViewById(R.id.ok_button);
				okButton.setOnClickListener(okClickListener);
				Drawable d = new ColorDrawable(Color.WHITE);
				d.setAlpha(230);
				Window window = warningDialog.getWindow();
				window.setGravity(Gravity.TOP);
				window.setBackgroundDrawable(d);
				warningDialog.show();
				break;
			case 33:
				// Dismissing twice is harmless because the reference is cleared.
				if(warningDialog != null) {
					warningDialog.dismiss();
					warningDialog = null;
				}
				break;
			}
		}
	};
}
