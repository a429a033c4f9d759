/*
 * Fetches a GeoJSON document by HTTP GET on a worker thread, trying up to six times, then appends
 * the last attempt's text to the caller's output buffer and sets the static finished flag. The
 * caller reads the error text of that last attempt from errorOut[0].
 */
package com.dalroria.android.weather;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class GeoJsonFetchThread extends Thread
{
	StringBuffer output;
	Context context ;
	String url;
	String[] errorOut;
	/**
	 * Shared by every instance: each constructor call resets it to false, and run sets it true
	 * only after the output is appended.
	 */
	static volatile boolean finished;

    public GeoJsonFetchThread(Context context, StringBuffer output, String url, String[] errorOut)
    {
        this.output = output;
        this.context = context;
        this.url = url;
        this.errorOut = errorOut;
        finished = false;
    }
    
    public static boolean isFinished() {
    	return(GeoJsonFetchThread.finished);
    }

    public final void run() 
    {   	
        StringBuffer outBuffer = new StringBuffer();
    	context.getApplicationContext();
    	errorOut[0] = "";
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        // up to 6 attempts, waiting a little longer after each one
        int sleepMillis = 2000;
    	for (int tries = 0; tries < 6; tries++) {
    		errorOut[0] = "";
    		// Each attempt starts with an empty buffer, so only its own text is kept.
    		outBuffer.setLength(0);
    	    try
    	    {
    	        conn = (HttpURLConnection) new URL(url).openConnection();
    	        conn.setRequestMethod("GET");
    	        String userAgent = "com.dalroria.android.weather";
    			conn.setRequestProperty("Accept", "application/geo+json");
    	        conn.setRequestProperty("User-Agent", userAgent);
    	        // A non-200 reply leaves outBuffer empty, so the length check below fails and the
    	        // loop retries.
    	        if (conn.getResponseCode() != 200) {
    	        	errorOut[0] = "Server connection failed.\nTry again later." ;
    	        }
    	        else
    	        {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));       
                    while (true) { 
                    	String result = reader.readLine();
                		if (result == null)
                    		break;
                    	// readLine strips line terminators, so the lines are joined with no
                    	// separator.
                    	outBuffer.append(result);
                    }
    	        }  			
    		} catch (IOException ioex) {
    		 	errorOut[0] = "Server connection failed.\nTry again later.";
    		} finally {
        		try 
       		{
       	    		if (reader != null) {
       	    			reader.close();
       	    			reader = null;
           		}
        	} catch (IOException ioex2) {
    			}
    		}
    	 	// Success means more than 1500 characters, not the status code; a shorter body is
    	 	// retried like a failure.
    	 	if ( outBuffer.length() > 1500 )
    	 		break;
    		try {
				Thread.sleep(sleepMillis);
			} catch ( InterruptedException e ) {}
    		// The waits run 2000, 2500, 3000, 3500, 4000 and 4500 ms, about 19.5 s if all six
    		// attempts fail, because a wait follows the sixth attempt too.
    		sleepMillis += 500;
		}
    	
    	// This may be empty; errorOut[0] then holds the last attempt's message.
    	output.append( outBuffer.toString());
    	finished = true;

    }
}
