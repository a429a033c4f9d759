package com.dalroria.android.weather;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Semaphore;

/**
 * This class does an http get in a worker thread.
 * If there is no error, the result string is found in StringBuffer output, 
 * else the errorOut array contains error messages, 
 * and isFinished() can be checked to see if the thread is done.
 * 
 * A Location redirect is followed, and a plain http url that fails is retried over https.
 * 
 */
public final class HttpGetRetryThread extends Thread
{
	StringBuffer output;
	String url;
	String[] errorOut;
	/**
	 * Static flag shared by all instances, cleared whenever one is constructed.
	 */
	static volatile boolean finished;
	
	private static Semaphore lock = new Semaphore(1);   //only one permit available

    public HttpGetRetryThread(StringBuffer output, String url, String[] errorOut)
    {
        this.output = output;
        this.url = url;
        this.errorOut = errorOut;
        HttpGetRetryThread.finished = false;
    }

    public static boolean isFinished() {
    	return(HttpGetRetryThread.finished);
    }
    
    public final void run() 
    {
    	try {
			lock.acquire();
		} catch (InterruptedException e2) {}
    	
        // used to read in HTTP response
    	char[] bufch = new char[1024];
        InputStreamReader reader = null;
        
        int bytesRead = 0;
    	URLConnection conn = null;
    	
    	this.errorOut[0] = "";
    	if (this.url != null && !this.url.equals(""))
    	{
    		String headerLocationField = "";
    		while (true)
    		{
    			// Each attempt reports its own outcome: an error of an earlier one is cleared.
    			errorOut[0] = "";
    			try
        		{
        			URL thisUrl = new URL(this.url);
        			conn = thisUrl.openConnection();
        			// Caching is turned off and reads time out after 6 seconds, and a timeout is
        			// reported as "Failed to connect.".
        			conn.setUseCaches(false);
        			conn.setReadTimeout(6000);
        			headerLocationField = conn.getHeaderField("Location"); 
        			reader = new InputStreamReader(conn.getInputStream());
        			// the characters read are appended after every read
        			while (true)
        			{
        				bytesRead = reader.read(bufch, 0, 1024);
    					// After a redirect the earlier body stays in output.
    					if (bytesRead == -1)
    						break;
    					output.append(bufch, 0, bytesRead);
            		} 
	        	} catch (SocketTimeoutException e) {
	        		Log.d("HTTPGetRetryThread", "HTTPGetRetryThread(), SocketTimeoutException ");
	        		errorOut[0] = "Failed to connect.";
	        	} catch (IOException ioex1) {
	        		Log.d("HTTPGetRetryThread", "(IOException)Exception: " + ioex1.toString());
	    			ioex1.printStackTrace();
	    		  	errorOut[0] = "Failed to connect.";
	    		} catch (Exception e1) {
					Log.d("HTTPGetRetryThread", "(Exception)Exception: " + e1.toString());
	    		  	errorOut[0] = "Failed to connect.";
    			} finally {
    				try 
    				{
    					if (reader != null) { 
   							reader.close();
   							reader = null;
    					}
    	        	} catch (IOException ioex) {
    	        	}
    				// done once there is output without a redirect, or when the url is no longer plain http
    				if ((output.length() > 0 && 
    				        (headerLocationField == null || headerLocationField.length() <= 0)) || 
    				        !this.url.startsWith("http:")) {
    					finished = true;
    					break;
    				}
    				// follow the redirect, else retry the same url over https
    				if (headerLocationField != null && headerLocationField.length() > 0 && 
    				        headerLocationField.startsWith("http")) {
    					this.url = headerLocationField;
    				} else {
    					StringBuffer httpsUrl = new StringBuffer("https");
    					int colonIndex = this.url.indexOf(":");
    					if (colonIndex != -1)
    						this.url = httpsUrl.append(this.url.substring(colonIndex)).toString();
    				}
    				conn = null;
   	    		}
        	}
    	}

    	finished = true;
    	lock.release();
    }
    
    
}
