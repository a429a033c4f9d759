package com.dalroria.android.weather;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Semaphore;

/**
 * This class does an http get of a byte stream in a worker thread.
 * If there is no error, the result is found in byte array responseBytes, 
 * else the errorOut array contains error messages, 
 * and isFinished() can be checked to see if the thread is done.
 * 
 * A Location redirect is followed, and a plain http url that fails is retried over https.
 * 
 */
public final class HttpGetBRetryThread extends Thread
{
	String url;
	byte[] responseBytes;
	String[] errorOut;
	/**
	 * Static, so one flag is shared by every instance, and constructing a new thread clears it
	 * even while another one runs.
	 */
	static volatile boolean finished;
	
	/**
	 * Static semaphore so that only one fetch runs at a time across every instance; run waits here
	 * even if interrupted.
	 */
	private static Semaphore lock = new Semaphore(1);   //only one permit available

    public HttpGetBRetryThread(String url, String[] errorOut)
    {
        this.url = url;
        this.errorOut = errorOut;
        HttpGetBRetryThread.finished = false;
    }

    public static boolean isFinished() {
    	return(HttpGetBRetryThread.finished);
    }
    
    public final void run() 
    {
    	try {
			lock.acquire();
		} catch (InterruptedException e2) {}
    	   	
    	int bytesGot = 1;
    	
    	URLConnection conn = null;
    	InputStream responseInput = null;
    	ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(1024);
    	byte [] buf = new byte[2048];
    	
    	this.errorOut[0] = "";
    	if (this.url != null && !this.url.equals(""))
    	{
    		String headerLocationField = "";
    		// Loops over redirects and the https retry; it exits when bytes arrived without a
    		// Location header or when the url no longer begins with "http:".
    		while (true)
    		{
    			// Each attempt reports its own outcome: an error of an earlier one is cleared.
    			errorOut[0] = "";
    			try
        		{
        			URL thisUrl = new URL(this.url);
        			conn = thisUrl.openConnection();
        			// Reading a header first carries out the request, so the Location value is
        			// known before the body is read.
        			headerLocationField = conn.getHeaderField("Location"); 
        			responseInput = conn.getInputStream();
        			// Clears data from an earlier pass, so a redirect does not append onto the old
        			// body.
        			byteBuffer.reset();
        			while ( (bytesGot = responseInput.read(buf, 0, 2048)) != -1) {
        		        byteBuffer.write(buf, 0, bytesGot);
        		 	}
        			byteBuffer.flush();
        			this.responseBytes = byteBuffer.toByteArray();  // <-- The return data is here in this.responseBytes.
        		} catch (SocketTimeoutException e1) {
        			Log.d("HTTPGetBRetryThread", "HTTPGetBThread(), SocketTimeoutException: " + e1.toString());
        		  	errorOut[0] = "Failed to connect.";
        		} catch (Exception e1) {
        			Log.d("HTTPGetBRetryThread", "HTTPGetBThread(), Exception: " + e1.toString());
        		  	errorOut[0] = "Failed to connect.";
        		} finally {
        			try 
        			{
        				if (responseInput != null) { 
        					responseInput.close();
        					responseInput = null;
        				}
    	        	} catch (IOException ioex) {}
        			// done once data arrived without a redirect, or when the url is no longer plain http
        			if ((this.responseBytes != null && 
        			        (headerLocationField == null || headerLocationField.length() <= 0)) || 
        			        !this.url.startsWith("http:")) {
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
