package com.dalroria.android.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

public class SatelliteView extends View
{
    Context context;
    ArrayList imageUrls;
    Hashtable bitmapCache;
	volatile String currentUrl;
	volatile int imageHeight;
	volatile int imageWidth;
	volatile int bitmapWidth;
	volatile int bitmapHeight;
	volatile boolean isConus;
	volatile boolean scaledDisplay;
	volatile String infoA;
	volatile String infoB;
	volatile String infoC;
	volatile String infoD;
	volatile String infoE;
	volatile int firstIndex;
	volatile int currentIndex;
	volatile int animationSpeed;
	volatile String lastUrl;
	volatile int statusBarHeight;
	volatile long lastFrameTime;
	float scale;
	HttpGetRetryThread downloader;
	UrlListLoader listLoader;
	ImageLoader imageLoader;
	AlertDialog errorDialog = null;
	Dialog progressDialog = null;
	Globals globals;
	volatile boolean threadReady;
	Bitmap pendingBitmap = null;
	volatile Rect sourceRect = null;
	volatile Rect destRect = null;
	int scrollX = 0;
	int scrollY = 0;
	volatile int viewWidth = 0;
	volatile int viewHeight = 0;
	float dragDeltaX = 0;
	float dragDeltaY = 0;
	float touchOffsetX = 0;
	float touchOffsetY = 0;
	static volatile float lastTouchX = 0;
	static volatile float lastTouchY = 0;
	volatile long touchTime;
	static volatile float touchDownX = 0;
	static volatile float touchDownY = 0;
	private static BitmapFactory.Options decodeOptions;

	private static Semaphore decodeLock = new Semaphore(1);

	private Bitmap cacheBitmap(int function, String name, Bitmap bitmap)
	{
		Bitmap returnBitmap = null;
		
		if (function == 0)
		{
			bitmapCache.put(name, bitmap);
		}
		else if (function == 1)
		{
			returnBitmap = (Bitmap)bitmapCache.get(name);
		}
		
		return returnBitmap;
	}


	public SatelliteView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);

		context = ctx;
		lastFrameTime = System.currentTimeMillis();
		bitmapCache = new Hashtable();
		currentUrl = "";
		imageHeight = 0;
		imageWidth = 0;
		isConus = false;
		scaledDisplay = false;
		
		infoA = ""; infoB = ""; infoC = ""; infoD = ""; infoE = "";
		
		// Set viewer animation speed based on value from preferences screen
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		animationSpeed = pref.getInt("seekBarPreference_speed", 3);
		
		// Rescale the bitmap based on value from preferences screen
		pref = context.getSharedPreferences("Weather_Prefs", Activity.MODE_PRIVATE);
		scale = pref.getFloat("scale", 2.0f);

		int displaySize = pref.getInt("display_size", 0);
		if ((displaySize == 2) || (displaySize == 3) || (displaySize == 1))
		{
			scaledDisplay = true;
		}

		// Determine status bar height and screen width/height
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		viewWidth = display.getWidth();

		statusBarHeight = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}

		viewHeight = display.getHeight();
		viewHeight = viewHeight - statusBarHeight;
		sourceRect = new Rect(0, 0, viewWidth, viewHeight);
		destRect = new Rect(0, 0, viewWidth, viewHeight);

		threadReady = false;
		listLoader = new UrlListLoader();
		// The constructor spins until UrlListLoader sets threadReady, so imageUrls is fully built
		// before ImageLoader starts reading it; this blocks the UI thread for the whole page
		// download and the HEAD checks.
		listLoader.start();

		while (!threadReady)
		{
			Thread.yield();
		}
		// Cleared again after the handshake so a later wait on threadReady cannot pass on the
		// stale true.
		threadReady = false;

		imageLoader = new ImageLoader();
		imageLoader.start();
	}



	@Override
	public void onDraw(final Canvas canvas)
	{
		// Frame delays in milliseconds, from slowest (index 0) to fastest (index 5).
		int[] frameDelays = {2048, 1024, 768, 512, 256, 100};


		// Set up image scaling transformation
		final Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		
		// Get image count
		int noOfImages = 0;
		
		if (imageUrls != null)
		{
			noOfImages = imageUrls.size();
		}	

		// dragDeltaX and dragDeltaY hold only the last ACTION_MOVE step and are cleared after each
		// draw, so each draw pans by the movement since the previous one.
		int x = scrollX - (int) dragDeltaX;
		int y = scrollY - (int) dragDeltaY;

		// Left or right border limits
		if (x < 0)
		{
			x = 0;
		}
		else if (x > (imageWidth - viewWidth))
		{
			x = imageWidth - viewWidth;
		}

		// Bottom or top border limits
		if (y < 0)
		{
			y = 0;
		}
		else if (y > (imageHeight - viewHeight))
		{
			y = imageHeight - viewHeight;
		}

		// Set up a Rect that will display the bitmap with a top left of (x, y) on the viewport
		destRect.set(x, y, x + viewWidth, y + viewHeight);
		scrollX = x;
		scrollY = y;

		final Paint paint = new Paint();
		
		// Test time since last image draw. If exceeds animation speed setting draw a new image
		long frameDiff = System.currentTimeMillis() - lastFrameTime;
		// animationSpeed indexes frameDelays directly, so the stored preference must stay within
		// 0..5; a value outside that range throws ArrayIndexOutOfBoundsException on every draw.
		// With the default 3 a new frame is shown at most every 512 ms.
		int animDelay = frameDelays[animationSpeed];

		if (frameDiff > animDelay)
		{
			// Fetch a bitmap from the cache if present
			int index = currentIndex;
			Bitmap dispBitmap = null;
			
			if (noOfImages > 0)
			{
				// currentIndex is only moved forward here and reset to firstIndex when lastUrl is
				// drawn, so it stays within firstIndex..count-1 as long as the final list entry is
				// drawn before the index runs past it.
				String url = (String)imageUrls.get(index);
				
				if ((url != null) && (url.length() > 0))
				{
					// A frame that has not been downloaded yet is not skipped; the previous frame
					// is redrawn and the index stays put until ImageLoader caches it.
					if (bitmapCache.containsKey(url))
					{
						dispBitmap = cacheBitmap(1, url, null);

						if (dispBitmap != null)
						{
						    if (scaledDisplay)
						    {
					            // Scaling makes a new bitmap on every draw; cached bitmaps stay at
					            // their decoded size, and imageWidth and imageHeight were measured
					            // after the same scale.
					            dispBitmap = Bitmap.createBitmap(dispBitmap, 0, 0, dispBitmap.getWidth(), dispBitmap.getHeight(), matrix, false);
						    }
						    
							// Reaching the final image wraps the animation back to the first of
							// the kept frames.
							if (url.equals(lastUrl))
							{
							// Reset counter
								currentIndex = firstIndex;
							}
							else
							{
							    currentIndex++;
				            }

						    if (dispBitmap != null)
						    {
						        bitmapWidth = dispBitmap.getWidth();
						        bitmapHeight = dispBitmap.getHeight();
						        canvas.drawBitmap(dispBitmap, destRect, sourceRect, null);
						    }

						    lastFrameTime = System.currentTimeMillis();
						    currentUrl = url;

	                        // Message 27 invalidates the view, so onDraw keeps requesting itself
	                        // and the animation runs without a timer.
	                        Message message = messageHandler.obtainMessage();
	                        message.what = 27;
	                        messageHandler.sendMessage(message);
					    }
					}
					else
					{
						if ((currentUrl != null) && (currentUrl.length() > 0))
						{
							dispBitmap = cacheBitmap(1, currentUrl, null);
						}

						if (dispBitmap != null)
						{
						    if (scaledDisplay)
						    {
					            dispBitmap = Bitmap.createBitmap(dispBitmap, 0, 0, dispBitmap.getWidth(), dispBitmap.getHeight(), matrix, false);
						    }
			                if (dispBitmap != null)
			                {
			                    canvas.drawBitmap(dispBitmap, destRect, sourceRect, null);
			                }
						}

						Message message = messageHandler.obtainMessage();
						message.what = 27;
						messageHandler.sendMessage(message);
					}
				}	
			}

			// Clearing the deltas stops one drag step from being applied on more than one draw.
			dragDeltaX = 0;
			dragDeltaY = 0;
		}
		else
		{
			// Draw an existing bitmap to the canvas
			Bitmap dispBitmap = null;
			
			if ((currentUrl != null) && (currentUrl.length() > 0))
            {
	            dispBitmap = cacheBitmap(1, currentUrl, null);
            }

			if (dispBitmap != null)
            {
				if (scaledDisplay)
				{
		            dispBitmap = Bitmap.createBitmap(dispBitmap, 0, 0, dispBitmap.getWidth(), dispBitmap.getHeight(), matrix, false);
				}
                canvas.drawBitmap(dispBitmap, destRect, sourceRect, null);
            }

			dragDeltaX = 0;
			dragDeltaY = 0;

			Message message = messageHandler.obtainMessage();
			message.what = 27;
			messageHandler.sendMessage(message);
		}
	}



	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                touchTime = System.currentTimeMillis();
                lastTouchX = event.getRawX();
                lastTouchY = event.getRawY();
                
                // Remember where the touch started
                touchDownX = lastTouchX;
                touchDownY = lastTouchY;
                break;
                
            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX();
                float y = event.getRawY();
                    
                // Raw screen coordinates are used, so the deltas do not depend on where the view
                // sits on screen.
                dragDeltaX = x - lastTouchX;
                dragDeltaY = y - lastTouchY;
                
                lastTouchX = x;
                lastTouchY = y;
                break;
        }

        return true;
    }



	@Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Ask a running image loader thread to stop
        globals = (Globals)context.getApplicationContext();
        
        // loaderRunning is set while ImageLoader is downloading; stopLoader asks its loop to break
        // and is cleared by the loader once it stops.
        if (globals.loaderRunning == true)
        {
            globals.stopLoader = true;
        }
        
        // Throw away progress dialog if present
        if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// Every cached bitmap is recycled once the view has left its window; a screen that is
		// only stopped keeps them, as it shows them again when it comes back.
		if (bitmapCache != null)
		{
		    Enumeration vals = bitmapCache.elements();
		    
			Bitmap bmp = null;
			
		    while (vals.hasMoreElements() == true)
		    {
		        bmp = (Bitmap)vals.nextElement();
		        
		        if (bmp != null)
		        {
		            bmp.recycle();
		        }
		    }
		    bitmapCache.clear();
		}
    }



	public final class UrlListLoader extends Thread
	{
		@Override
		public final void run()
		{
			// Extract image filenames from HTML page
			int index = 0;
			int secondIndex = 0;
			StringBuffer data = new StringBuffer();
			String url = "";
			StringBuffer smallConusUrl = new StringBuffer(); 
			StringBuffer largeConusUrl = new StringBuffer(); 
			String[] errorOut = new String[1];
			boolean sector = false;
			
			int htmlDataLength = 0;
			String imageName = "";
			String tempString = "";
			StringBuffer frameUrl = new StringBuffer();
			ArrayList tempImageUrls = new ArrayList();
			boolean badPage = false;
			int fileSize = 0;

			SharedPreferences pref = context.getSharedPreferences("Weather_Prefs", Activity.MODE_PRIVATE);
			url = pref.getString("satellite_url", "");

			// A URL holding both "CONUS" and "SECTOR" sets both flags; the CONUS branches then
			// take priority.
			if (url.indexOf("CONUS") != -1)
			{
				isConus = true;
				largeConusUrl.append(url);
			}
			if (url.indexOf("SECTOR") != -1)
			{
				sector = true;
				smallConusUrl.append(url);
			}

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			String imageType = preferences.getString("imageType", "Infrared");

			StringBuffer ext = new StringBuffer();
			if (imageType.equals("Infrared"))
			{
				if (isConus == true)
				{
					largeConusUrl.append("14/");
					// The trailing "<" ties the match to the end of a link text in the HTML, so
					// the search string can only match where a file name ends.
					ext.append("-1250x750.jpg<");
				}
				else if (sector == true)
				{
					smallConusUrl.append("14/");
					ext.append("-500x500.jpg<");
				}
				else
				{
					ext.append("ft.jpg<");
				}
			}
			else
			{
				if (isConus == true)
				{
					largeConusUrl.append("08/");
					ext.append("-1250x750.jpg<");
				}
				else if (sector == true)
				{
					smallConusUrl.append("08/");
					ext.append("-500x500.jpg<");
				}
				else
				{
					ext.append("wv.jpg<");
				}
			}

			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
			String currentTimestamp = format.format(calendar.getTime());

			globals = (Globals) context.getApplicationContext();

			// When satelliteSuffixSet is set the preference URL is fetched unchanged, without the
			// band subdirectory.
			if (globals.satelliteSuffixSet == false)
			{
				if (isConus == true)
				{
					url = largeConusUrl.toString();
				}
				else
				{
					if (sector == true)
					{
						url = smallConusUrl.toString();
					}
				}
			}

			// Go ahead and make sure that page is downloaded before continuing
			downloader = new HttpGetRetryThread(data, url, errorOut);
			downloader.start();

			// Waits on a static finished flag shared by all HttpGetRetryThread instances.
			while (!HttpGetRetryThread.finished)
			{
				Thread.yield();
			}

			// A non-empty errorOut[0] after the download marks the page as failed, and no list is
			// built; imageUrls then stays null and ImageLoader shows the "No satellite images
			// available." alert.
			if ((errorOut[0] != null) && (!errorOut[0].equals("")))
			{
				badPage = true;
			}

			// Retrieve global imageName search string
			globals = (Globals) context.getApplicationContext();
			imageName = globals.satelliteImageSuffix;

			if (badPage == false)
			{
				if (imageName.equals("ft.jpg<"))
				{
				    // Search the whole page
                    index = 0;
				}
				else
				{
				    // Start the search in the middle of the page
				    htmlDataLength = data.length();
                    // For the other image types only the second half of the page is searched,
                    // which assumes the wanted links sit there.
                    index = htmlDataLength / 2;
				}
				
				int counter = 0;
                int scanIndex = 0;
				
				// Advance the string search pointer through page looking for image references
				while ((index = data.indexOf(imageName, index)) != -1)
				{
					// The first match is always skipped (counter is 0 only on the first pass).
					if (counter != 0)
					{
						if ((imageName.equals("ft.jpg<")) || imageName.equals("wv.jpg<"))
						{
							// Value follows the second "right\">" after the image reference, string is like "699K"
							secondIndex = data.indexOf("right\">", index);

							if (secondIndex != -1)
							{
								// Moves one character past the first "right\">" so the next
								// indexOf finds the second one.
								secondIndex += 1;

								secondIndex = data.indexOf("right\">", secondIndex);

								if (secondIndex != -1)
								{
									scanIndex = data.indexOf("<", secondIndex);

									if (scanIndex != -1)
									{
										// Skips the seven characters of "right\">" so only the
										// size text remains, e.g. " 699K" becomes "699K".
										secondIndex += 7;
										tempString = data.substring(secondIndex, scanIndex);
										
										// Clean up temp string
										tempString = tempString.trim();
										
										// Validate that string is a value like "699K"
										if (tempString.indexOf("K") == -1)
										{
			                        		// No "K" in string, discard
											index++;
                                            counter++;
						    				continue;
										}
										
										// Remove trailing "K"
										tempString = tempString.substring(0, tempString.length() - 1);
										
										double val = 0;
										try
										{
										    val = Double.parseDouble(tempString);
										}
										catch (NumberFormatException nfe) {}
										// A parse failure leaves val at 0, so an unreadable size
										// is discarded the same as a small one; only files over
										// 65K are kept.
										if (!(val > 65))
										{
			                        		// Value too small, discard
											index++;
											counter++;
						    				continue;
										}
									}
								}
							}
						}
						else
						{
							// The size is taken as the last whitespace-separated token before the
							// next "<" that lies at least 25 characters past the match.
							secondIndex = data.indexOf("<", index + 25);

							if (secondIndex != -1)
							{
								// Step back over whitespace, then back to the start of the number
								do
								{
									secondIndex--;
								}
								while (Character.isWhitespace(data.charAt(secondIndex)));

								scanIndex = secondIndex;
								while (!Character.isWhitespace(data.charAt(scanIndex)))
								{
									scanIndex--;
								}

								secondIndex++;
								tempString = data.substring(scanIndex, secondIndex).trim();

								try
								{
									fileSize = Integer.parseInt(tempString);
								}
								catch (NumberFormatException nfe) {}

								// fileSize keeps the last parsed value when parsing fails, so an
								// unreadable size reuses the previous entry's size rather than
								// being rejected.
								if (fileSize < 20000)
								{
									// Value too small, discard
									index++;
									counter++;
									continue;
								}
							}
						}

						// Extract imageName
						scanIndex = index;
						
						// Data will always contain '>' character, used to get image reference
						while (data.charAt(scanIndex) != '>')
						{
							scanIndex--;
						}

						scanIndex += 1;
						tempString = data.substring(scanIndex, index + (imageName.length() - 1)).toString();

						// Add image name to the base URL
						frameUrl.append(url).append(tempString);

						// Save image URL for later display
						tempImageUrls.add(frameUrl.toString());

						// Point past current image reference
						index++;
						
						// A fresh buffer for each entry so URLs do not accumulate.
						frameUrl = new StringBuffer();
					}

					counter++;
				}

				// Build the final list of image URLs
				imageUrls = new ArrayList();
				boolean firstUrl = true;
				int code = 0;
				int fileCount = -1;

				// Walk the list from its end; skip entries that return 404 until the first existing image, keep at most ten
				int limit = tempImageUrls.size();
				// Walking from the end keeps the newest images; each is put in front of the
				// ones kept so far, so the list, and the loop, run in the page's order.
				for (int temp = limit - 1; temp >= 0; temp--)
				{
					url = (String)tempImageUrls.get(temp);
					
					if (firstUrl == true)
					{						
						try
						{
							// setFollowRedirects is static and turns redirects off for every
							// HttpURLConnection in the process, not only this request.
							HttpURLConnection.setFollowRedirects(false);
							HttpURLConnection con =  (HttpURLConnection) new URL(url).openConnection();
							con.setRequestMethod("HEAD");
							
							code = con.getResponseCode();
						}
				        catch (Exception ex)
				        {
				        	Log.d("SatelliteView", "Exception: " + ex.toString());
				        }

						// A 404 means the image does not exist yet, skip it
						if (code != HttpURLConnection.HTTP_NOT_FOUND)
						{
							firstUrl = false;
							imageUrls.add(0, url);
							fileCount++;
						}
						
						// fileCount starts at -1, so reaching 9 means ten URLs have been added.
						if (fileCount == 9)
						{
							break;
						}
					}
					else
					{
						imageUrls.add(0, url);
						
						if (++fileCount == 9)
						{
							break;
						}
					}
				}
			}

			threadReady = true;
		}
	}



	public final class ImageLoader extends Thread
	{
		@Override
		public final void run()
		{
			byte[] bitmapData = null;
			byte[] tempbuff = new byte[4096];
			Bitmap bmp = null;
			int index = 0;
			int count = 0;
			String url = null;
			InputStream dataStream = null;
			ByteArrayOutputStream baos = null;
			Message message = null;

			decodeOptions = new BitmapFactory.Options();
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			decodeOptions.inScaled = false;

			if ((imageUrls != null) && (imageUrls.size() > 0))
			{
				count = imageUrls.size();

			    // The list builder caps the list at ten, so firstIndex is normally 0.
			    if (count >= 10)
			    {
				    // Animate only the last ten images in the list
			        firstIndex = count - 10;
			    }
			    else
			    {
			        firstIndex = 0;
			    }
				
				// The final entry marks the end of the first download pass and the point where
				// onDraw wraps.
				lastUrl = (String)imageUrls.get(count - 1);
				
				globals = (Globals) context.getApplicationContext();
				globals.loaderRunning = true;

				index = firstIndex;

				currentIndex = firstIndex;

				while (true)
				{
					// An index past the last frame wraps around to the first kept one.
					if (index > (count - 1))
					{
						index = firstIndex;
					}

					if (globals.stopLoader == true)
					{
						break;
					}
					
					url = (String)imageUrls.get(index);

					if ((url != null) && (url.length() > 0))
					{
						// Once a URL is cached the loop does not advance index for it; this only
						// works because the pass ends at lastUrl, which is downloaded last.
						if (!bitmapCache.containsKey(url))
						{
							URL imageUrl = null;
							URLConnection uc = null;

							try
							{
								// A failed download leaves no bytes, not the previous image's.
								bitmapData = null;
								imageUrl = new URL(url);
								uc = imageUrl.openConnection();
								uc.getHeaderField( "Location" );
								
								dataStream = uc.getInputStream();
								baos = new ByteArrayOutputStream(12 * 1024);

								int numRead = 0;
								
								// Loop through and downloading image
								while ((numRead = dataStream.read(tempbuff)) != -1)
								{
									baos.write(tempbuff, 0, numRead);
								}

								baos.flush();

								bitmapData = baos.toByteArray();
							}
							catch (Exception ex) 
							{
								Log.d("SatelliteView", "Exception: " + ex.toString());
							}
							finally
							{
								try
								{
									// First set up code to close data stream
									if (dataStream != null)
									{
										dataStream.close();
										dataStream = null;
									}
									
									if (baos != null)
									{
										baos.close();
										baos = null;
									}										
								}
								catch (IOException ioe)
								{}
							}

							bmp = null;
						
							if (bitmapData != null)
							{
								if (bitmapData.length > 0)
								{
								    bmp = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, decodeOptions);
									
									if (bmp != null)
									{
										// The first decoded image sets the size used for scroll
										// limits; later images are assumed to share it.
										if (imageWidth == 0)
										{
										    if (scaledDisplay)
										    {
										        // Rescale the bitmap based on value from preferences screen
										        final Matrix matrix = new Matrix();
										        matrix.postScale(scale, scale);
												Bitmap sbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false); 
												imageWidth = sbmp.getWidth();
												imageHeight = sbmp.getHeight();
										    }
										    else
										    {
									            // Should contain image width and height
											    imageWidth = bmp.getWidth();
											    imageHeight = bmp.getHeight();
										    }
											
								            // Shrinks the viewport to the image so the scroll
								            // bounds in onDraw never go negative.
								            if (imageHeight < viewHeight)
								            {
								                viewHeight = imageHeight;
								            }
								            if (imageWidth < viewWidth)
								            {
								                viewWidth = imageWidth;
								            }
								            
								            sourceRect = new Rect(0, 0, viewWidth, viewHeight);
								    		destRect = new Rect(0, 0, viewWidth, viewHeight);
										}

										cacheBitmap(0, url, bmp);
										
										// The loop ends after lastUrl is cached.
										if (!url.equals(lastUrl))
										{
											// Bump to next image
											index += 1;
										}
										else
										{
											break;
										}
									}
								}
							}

							// A frame that can't be had or read is passed over, so the pass still ends
							// at lastUrl.
							if (bmp == null)
							{
								if (url.equals(lastUrl))
								{
									break;
								}
								index += 1;
							}
						}
					}
				}

				// Normal termination
				globals.loaderRunning = false;
				globals.stopLoader = false;
			}
			else
			{
				message = messageHandler.obtainMessage();
				
				if (message != null)
				{
					message.what = 8;
					message.obj = "No satellite images available.";
					messageHandler.sendMessage(message);
				}
			}
		}
	}

	
	
	private Handler messageHandler = new Handler()
	{
		@Override
		public final void handleMessage(final Message message)
		{
		    Object obj = null;
		    
			switch(message.what)
			{
				case 8: 						// Show alert
					errorDialog = new AlertDialog.Builder(context).create();

					errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
					errorDialog.setTitle("Error");
					String errMessage = (String)message.obj;

					// An empty or null message shows no dialog at all.
					if ((errMessage != null) && (!errMessage.equals("")))
					{
						errorDialog.setMessage(errMessage);
						errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", dismissListener);
						errorDialog.setCancelable(true);
						errorDialog.show();
					}
					break;
    
				case 12: 
	                obj = message.obj;
	                
	                // Show info message in a Toast for CONUS images
	                if (isConus)
	                {
        	    		// Toasts appear only for CONUS images.
        	    		if ((obj != null) && (!obj.equals("")))
        				{
				    		Toast.makeText(context, (CharSequence)obj, Toast.LENGTH_SHORT).show();
        				}
	                } 
	                break; 

				case 15: 						// Show progress dialog
					progressDialog = new Dialog(context, android.R.style.Theme_Translucent);

					if (progressDialog != null)
					{
						progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						progressDialog.setContentView(R.layout.custom_progress_dialog);
						progressDialog.setCancelable(true);
						progressDialog.show();
					}
                    break;

				case 27: 						// Force update of view
				    invalidate();
				    break;
			}
		}
	};
  

  
	protected DialogInterface.OnClickListener dismissListener =  new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int whichButton)
        {
        	// Close the error dialog and the activity
        	errorDialog.dismiss();
        	errorDialog = null;

        	((Activity)context).finish();
        }
	};
}
