package com.dalroria.android.weather;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class does an http get in a worker thread.
 * If there is no error, the result string is found in StringBuffer output, 
 * else the errorOut array contains error messages, 
 * and finished can be checked to see if the thread is done
 * 
 */
public final class HttpGetThread extends Thread
{
	StringBuffer output;
	String url;
	String[] errorOut;
	/**
	 * Static flag shared by every instance; callers poll it with no lock.
	 */
	static volatile boolean finished;

    public HttpGetThread(StringBuffer output, String url, String[] errorOut)
    {
        this.output = output;
        finished = false;
        this.url = url;
        this.errorOut = errorOut;
    }

    public final void run() 
    {
    	HttpURLConnection conn = null;
    	BufferedReader reader = null;
    	errorOut[0] = "";
    	try
    	{
    		conn = (HttpURLConnection) new URL(url).openConnection();
    		conn.setRequestMethod("GET");
    		conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (conn.getResponseCode() == 200) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while (true) { 
                	// readLine drops line breaks, so the lines arrive joined.
                	String result = reader.readLine();
            		if (result != null)
                		output.append(result);
            		else
                		break;
                }
            }
            else {
            	errorOut[0] = "Failed to connect.";
            }
		} catch (IOException ioex) {
		 	errorOut[0] = "Failed to connect.";
        	ioex.printStackTrace();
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
    	
    	if(conn != null) 
    		conn.disconnect();

    	// Set on every path, failure included, so errorOut must be checked too.
    	finished = true;
    }
    
    
}
