package com.dalroria.android.weather;
import android.content.Context;
import android.content.SharedPreferences;

public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {

	Globals globals;
    Context context;
    
    final int mapType;
    final String label;
    
    HttpGetBRetryThread fetcher;
    
	static volatile String urlAl;
	static volatile String urlAm;
	static volatile String urlBt;
	static volatile boolean flagS;
	static volatile boolean flagT;	

	volatile String bufferText;
    
    WeatherMetric currentForecast;    

  //////////////////////////////////////////////////
  //
  // Extract the data we want from the discussion we retrieved
  //
  //////////////////////////////////////////////////
	
	final class CoastDiscussionLoader extends Thread {      
		@Override
		public final void run() {
      String domainName = "";
      final SharedPreferences mPrefs = context.getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
      int domain = mPrefs.getInt("discussion_coast", 0);
      switch(domain) {                                               
        case 0:
          domainName = "https://www.nhc.noaa.gov/text/MIATWDAT.shtml";
          break;
        case 1:
          domainName = "https://www.nhc.noaa.gov/text/MIATWDEP.shtml";
          break;
        case 2:
          // Choice 2 has no discussion page. Setting the done flag with no text lets whoever waits
          // on flagT go on.
          flagT = true;
          return;
      }
      
      final String DOUBLE_EOL = new String(new byte[]{10, 10});
      final String SINGLE_EOL = new String(new byte[]{10});      
      final StringBuffer urlHeaderData = new StringBuffer();
      StringBuffer urlBody = null;            

      //
      // get the data from NOAA
      //
      String[] returnData = new String[1];
      fetcher = new HttpGetBRetryThread(domainName,returnData);
      fetcher.start();

  		// Busy-waits on the fetch thread, giving up the processor each time, until the retrying
  		// fetch finishes.
  		while(!HttpGetBRetryThread.isFinished())
  			Thread.yield();
      
      byte[] buf = fetcher.response;
      if(buf != null && returnData[0] != null)
        returnData[0].equals("");
  		
  		if((buf == null) || (buf.length <= 0))
  			return;

  		int i, j, k;
  		boolean flag = false;
  
      String body = new String(buf);
      
      // Title becomes the header
      k = body.indexOf("<title>",0);            
      if(k != -1) {
        j = body.indexOf("</title>",k);
        if(j != -1) {
          i = k + 7;
          urlHeaderData.append(body.substring(i,j).trim());                      
        }
      }
  
      k = body.indexOf("<pre>",0);
  		if (k != -1) {            
  		  i = k + 7;            
  		  j = body.indexOf(DOUBLE_EOL,i);
    		if (j != -1) {	          
          i = j;
    			j = body.indexOf("$$",i);
    			if (j != -1) {

            urlBody = new StringBuffer(body.substring(i,j));
    			  
            // Strip out a href links or they show up in output
            //
            int m,n;
            i = 0;
            while(true) {
              m = urlBody.indexOf("<a",i);
              if(m == -1)
                break;
              
              // If no closing bracket follows "<a", nothing is deleted and the search goes on one
              // character further on.
              j = urlBody.indexOf(">",m+2);
              if(j != -1) {
                // delete every char inclusive of m to j
                urlBody.delete(m, j+1);
                // seek </a> and delete it
                n = urlBody.indexOf("</a>",m);
                if(n != -1) {
                  urlBody.delete(n,n+4);
                }
              }
                 
              // Restart at m + 1 so the next "<a" is found even when deletions moved text into the
              // spot at m.
              i = m + 1;              
                
            }            
                      
            // Remove extraneous line feeds but not double eol
            i = urlBody.length();
            j = 0;
    		    while(true) {
              j = urlBody.indexOf(SINGLE_EOL, j);
              if (j == -1)
                 break;      

              flag = true;

              // The break survives if the character before it is a dash, a period or a line feed.
              // Checking for a line feed on either side keeps double line feeds, the paragraph
              // breaks, intact.
              k = j - 1;
              if(k >= 0)
                if(urlBody.charAt(k) == '-' || urlBody.charAt(k) == '.' || urlBody.charAt(k) == '\n') 
                    flag = false;

              k = j + 1;
              if(k < i) {
                 if(urlBody.charAt(k) == '-' || urlBody.charAt(k) == '\n')
                    flag = false;
              }                                              
                    
              if(flag)              
                urlBody.setCharAt(j, ' ');   
              // The search always moves past the line feed just handled, so the loop ends even
              // when that line feed was kept.
              j = j + 1;              
            }              
            
            // "~" separates the header from the body in the published string. urlAm is written
            // before flagT so a reader that sees the flag finds the text ready.
            urlHeaderData.append("~");
            urlHeaderData.append(urlBody.toString());
            urlAm = urlHeaderData.toString();
            flagT = true;
            return;
  				}
  		  }
  		}  		
		}

	}
  
	final class BulletinLoader extends Thread {
		@Override
		public final void run() {
			// With no bulletin URL there is nothing to load. Setting flagS anyway tells the
			// waiting side this loader is done.
			if(urlAl == null || urlAl.length() <= 0) {
			  flagS = true;
			  return;
			}
			
      final String DOUBLE_EOL = new String(new byte[]{10, 10});
      final String SINGLE_EOL = new String(new byte[]{10});

			boolean hasBulletin = false;
			final StringBuffer urlHeaderData = new StringBuffer();
      StringBuffer urlBody = null;      

      // The previous bulletin is cleared first, so a failed fetch leaves an empty string and not
      // stale text.
      urlBt = "";

      String[] returnData = new String[1];
      fetcher = new HttpGetBRetryThread(urlAl,returnData);
      fetcher.start();

      while(!HttpGetBRetryThread.isFinished())
        Thread.yield();
        
      byte[] tmp = fetcher.response;
      if(tmp != null && returnData[0] != null)
        returnData[0].equals("");
        
      if(tmp == null || tmp.length <= 0)
        return;

      String body = new String(tmp);
      int i,j,k;
                                                              
      // Graphics pages hold the text in a <message> element and end it at "NEXT ADVISORY". Other
      // pages use <pre> and "$$".
      if(urlAl.indexOf("_graphics") != -1) {

        int afterWords = 80;
        int firstWords = 8;
        k = body.indexOf("BULLETIN",0);          
        // Only the first 80 characters after "BULLETIN" are searched. The header skips the first 8
        // characters ("BULLETIN") and ends before "Advisory" or "ADVISORY".
        if(k != -1 && (k+afterWords) < body.length()) {
          String dummy = body.substring(k,k+afterWords);
          i = dummy.indexOf("Advisory");
          j = dummy.indexOf("ADVISORY");
          if(i != -1) 
            urlHeaderData.append(dummy.substring(firstWords,i).trim());                      
          else if(j != -1) 
            urlHeaderData.append(dummy.substring(firstWords,j).trim());      
        }

        i = body.indexOf("<message>", 0);          
        if(i != -1) {
          j = body.indexOf("BULLETIN",i); 
          if(j != -1) {                
            k = body.indexOf("NEXT ADVISORY",j);
            if(k != -1) {
              urlBody = new StringBuffer(body.substring(j,k));
              hasBulletin = true;
            }
          }            
        }
                          
      }
      else {	

        int startWords = 80;
        int firstWords = 8;
        k = body.indexOf("BULLETIN",0);          
        if(k != -1 && (k+startWords) < body.length()) {
          String dummy = body.substring(k,k+startWords);
          i = dummy.indexOf("Advisory");
          j = dummy.indexOf("ADVISORY");
          if(i != -1) 
            urlHeaderData.append(dummy.substring(firstWords,i).trim());                      
          else if(j != -1) 
            urlHeaderData.append(dummy.substring(firstWords,j).trim());      
        }

        i = body.indexOf("<pre>", 0);
        if(i == -1) {
          j = body.indexOf("$$");
          if(j != -1)
            urlBody = new StringBuffer(body.substring(k,j));
          else
            urlBody = new StringBuffer(body.substring(k));
          hasBulletin = true;	              
        }	                
        else {	
          j = body.indexOf("BULLETIN",i);                
          if(j != -1) {
            k = body.indexOf("$$", j);              
            if(k != -1) {
              urlBody = new StringBuffer(body.substring(j,k));	            
              hasBulletin = true;	              
            }
            else {
              k = body.indexOf("</pre>",j);
              if(k != -1) {
                urlBody = new StringBuffer(body.substring(j,k));
                hasBulletin = true;	                  
              }
            }
          }
        
        }          
      }
      
      if(hasBulletin) {
        boolean flag;

        // Line feeds are only joined after the watches or discussion section starts
        int sectionStart = urlBody.indexOf("WATCHES",0);
        if(sectionStart == -1)
          sectionStart = urlBody.indexOf("DISCUSSION",0);

        // Remove extraneous line feeds but not double eol
        i = 0;
        while(true) {
          j = urlBody.indexOf(SINGLE_EOL, i);              
          if (j == -1)
            break;      

          // A line feed is joined into a space only when the character before it is not a dash, a
          // period or another line feed, so list items, sentence ends and blank lines keep their
          // breaks.
          char prev = urlBody.charAt(j - 1);
          flag = prev != '-' && prev != '.' && prev != '\n';

          i = j + 1;
          if(i < urlBody.length()) {
             char next = urlBody.charAt(i);
             if(next == '-' || next == '\n')
                flag = false;
          }

          // Breaks at or before the first WATCHES heading, or DISCUSSION when there is none, are
          // kept as they are. When neither is found, sectionStart is -1 and every eligible break
          // is joined.
          if(flag && j > sectionStart && j < urlBody.length())              
            urlBody.setCharAt(j, ' ');   
        }

        // Strip out the first a href link and the next tag after it
        //
        int m = urlBody.indexOf("<a");
        if(m != -1) {
          int p;
          // Scans forward from "<a" to the first '>' to find the end of the opening tag.
          for(p = m; urlBody.charAt(p) != '>'; p++) {}
          urlBody = urlBody.replace(m, p + 1, "");
          int n = urlBody.indexOf("<");
          // Removes 4 characters at the next '<', which is the length of "</a>".
          if(n != -1)
            urlBody = urlBody.replace(n, n + 4, "");
        }

        // The bulletin is published as header, "~", body and a trailing blank line, and only after
        // that is flagS set.
        urlBt = urlHeaderData.toString() + "~" + urlBody.toString() + DOUBLE_EOL;
        flagS = true;
      }
		}

	}

}
