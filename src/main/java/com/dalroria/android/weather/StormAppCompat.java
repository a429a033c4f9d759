/*
 * Drives a tropical-storm map screen. onCreate starts background threads that download the NHC
 * outlook feed, three basin RSS feeds, the advisory list and the outlook KMZ archives, and
 * onResume starts whichever track-model loader the settings select. The threads hand their results
 * over through static lists and volatile ready flags, and the main thread polls those flags with
 * short sleeps before it reads the lists. NhcFeedThread must finish before KmzThread starts,
 * because KmzThread reads the basin status that NhcFeedThread stores. onResume then pairs outlook
 * points with nearby storms, turns the records into StormFeature markers for StormMapView and
 * posts summary toasts through the message handler.
 */
package com.dalroria.android.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StormAppCompat extends AppCompatActivity {
   /**
    * Set by KmzThread once the outlook placemarks are parsed and the Pacific duplicates are
    * removed. onResume sleeps in 250 ms steps until it is true before it reads trackRecords.
    */
   static volatile boolean trackDataReady;
   static volatile boolean firstLaunch;
   /**
    * Set by UrlProbeThread after it has probed every storm code. onResume waits for it before
    * starting the loader that downloads the probed addresses.
    */
   static volatile boolean universityListReady;
   /**
    * Cleared by each onResume branch that starts a track-model loader, and set by that loader when
    * its list is stored. onResume sets it to true first, so it stays true when no loader is
    * needed.
    */
   static volatile boolean trackModelsLoaded;
   /**
    * Set by StormListThread at the end of its run, whether or not the page was read. onResume
    * waits for it before it builds the summary toast.
    */
   static volatile boolean tropicalDataLoaded;
   /**
    * Set in onResume when returning from the settings screen. setUpMap then centres on
    * initialCenter once and clears the flag.
    */
   static volatile boolean cameraFromPrefs;
   static volatile String selectedStormKey;
   /**
    * Basin of the outlook point that onResume matched to a storm, or empty when there is none. It
    * lowers that basin's forming count by one.
    */
   static volatile String nearestStormBasin;
   /**
    * Text inside the parentheses of the RSS channel title. saveCurrentStorm uses it to pick which
    * active counter to raise.
    */
   static volatile String basinTitle;
   /**
    * Name and id of the storm that parseRssFeed is collecting. They are static and not cleared per
    * call, so each feed's parse starts with the values the previous feed left.
    */
   static volatile String stormName;
   static volatile String stormId;
   static volatile String defaultCoastKey;
   /**
    * Current position from the CARQ record of the latest ATCF file, as "lat~lon". A file without
    * CARQ leaves the previous value, which AtcfThread copies into each record.
    */
   static volatile String coastStartCoords;
   /**
    * First coordinate pair of the second folder seen by extractTrackInfo, as "a~b". The university
    * loaders copy it into startCoords, and a file with fewer folders leaves the older value in
    * place.
    */
   static volatile String firstTrackCoords;
   /**
    * Outlook items per basin. onResume recounts them on each resume and lowers the count by one
    * for the basin of a matched storm.
    */
   static volatile int atlanticForming;
   /**
    * Active storm counts per basin. saveCurrentStorm raises them on TextSourcesThread, and only
    * onCreate resets them. The main thread reads them after coastDataReady, a volatile flag
    * written after the last parse, so the counts are visible to it.
    */
   static int atlanticActive;
   static volatile int eastPacificForming;
   static int eastPacificActive;
   static volatile int centralPacificForming;
   static int centralPacificActive;
   static volatile int nearestAtlanticIndex;
   static volatile int nearestPacificIndex;
   static volatile int selectedTrackIndex;
   static volatile int selectedPointIndex;
   /**
    * Index of the ATCF file that AtcfThread is working on. It is static, and coastLock keeps a
    * second AtcfThread waiting while one run is using it.
    */
   static volatile int coastIndex;
   /**
    * Loop index over stormTitles while onResume builds storm markers under stormLock.
    */
   static volatile int stormIndex;
   /**
    * Camera centre for setUpMap. A latitude of exactly 0 means no centre was chosen, and the
    * camera is then left where it is.
    */
   static double centerLatitude;
   static double centerLongitude;
   static volatile float zoomLevel;
   static LatLng initialCenter;
   /**
    * Set by TextSourcesThread after all three basin feeds have been fetched and parsed. onResume
    * waits for it because the storm lists and counts come from those parses.
    */
   static volatile boolean coastDataReady;
   /**
    * True when mapMarkers still holds markers after onResume drops the type 2 ones. The stored
    * list is then reused instead of rebuilt.
    */
   static volatile boolean hasStoredStorms;
   /**
    * Set true in onResume when no markers are stored. parseRssFeed sets it false when a feed's
    * first item title is not a no-storm notice.
    */
   static volatile boolean resetStormList;
   /**
    * Whether the storm in progress in parseRssFeed came from a Summary item. An ATCF item with a
    * different name clears it, which starts a new storm.
    */
   static volatile boolean summaryFound;
   static volatile boolean nameFound;
   /**
    * True once parseRssFeed has a storm in progress, so the next storm start, or the end of the
    * feed, saves that storm first.
    */
   static volatile boolean hasPreviousSummary;
   static volatile boolean hasSelectedModel;
   /**
    * Set by NhcFeedThread in a finally block. onCreate polls it every 100 ms and does not return
    * until it is true.
    */
   static volatile boolean nhcFeedLoaded;
   /**
    * Set in onResume when the current basin's RSS download failed. It sends the "Failed to
    * connect" toast.
    */
   static volatile boolean showFailure;
   /**
    * Set by CoastListThread. onResume waits for it before starting AtcfThread, which reads
    * coastUrls and coastCodes.
    */
   static volatile boolean coastListLoaded;
   /**
    * Held for a whole AtcfThread run. A second run blocks in acquire until the first releases the
    * permit.
    */
   private static Semaphore coastLock = new Semaphore(1);
   private static Semaphore trackLock = new Semaphore(1);
   /**
    * Taken in onResume while storm markers are built from the instance lists that parseRssFeed
    * filled.
    */
   private static Semaphore stormLock = new Semaphore(1);
   /**
    * StormFeature markers handed to StormMapView: type 0 for outlook areas, 1 for storms and 3 for
    * outlook points. Entries of type 2 are dropped at every resume.
    */
   static ArrayList mapMarkers = null;
   /**
    * WeatherMetric entries for outlook areas and points not matched to a storm. Both lists are set
    * to null and rebuilt on each resume.
    */
   static ArrayList forecastTracks = null;
   static ArrayList forecastPoints = null;
   /**
    * Storm ids in save order. onResume reads them by the stormTitles index, so the two line up
    * only while every saved storm had an id.
    */
   static ArrayList stormIds = null;
   static ArrayList stormSources = null;
   static ArrayList trackSources = null;
   static ArrayList lateSources = null;
   /**
    * ATCF file names listed by CoastListThread. coastCodes holds the time text of the same listing
    * entry at the same index.
    */
   static ArrayList coastUrls = null;
   /**
    * TempRange outlook items from parseForecastText, appended across basins and never cleared in
    * this class. onCreate stores the list in globals.outlooks.
    */
   static ArrayList stormHighlights = null;
   /**
    * ForecastPeriod records from the outlook KMZ files: kind 0 for areas with an outline, kind 3
    * for single points. The center text is built from the first two coordinate tokens of the file.
    */
   static ArrayList trackRecords = null;
   static ArrayList pointRecords = null;
   /**
    * Model KML addresses that answered HEAD with 200, one list per model variant. UrlProbeThread
    * fills them and the matching loader reads them.
    */
   static ArrayList trackModelUrls = null;
   static ArrayList ensembleUrls = null;
   static ArrayList lateUrlList = null;
   static ArrayList coastCodes = null;
   static String[] stormNames = new String[15];
   /**
    * One entry per basin. TextSourcesThread sets an entry to 1 when that basin's RSS download
    * fails, and onResume reads it for the failure toast.
    */
   static int[] basinAvailable = new int[]{0, 0, 0};
   /**
    * DetailRecord of the storm that parseRssFeed is filling. Link items attach their addresses to
    * whichever record is current when they are read.
    */
   DetailRecord currentStorm;
   StormMapView mapView;
   ActionBar actionBar;
   StormAppCompat.DelayedToast toastThread;
   StormAppCompat.TextSourcesThread textSourcesThread;
   HttpGetRetryThread textThread;
   StormAppCompat.NhcFeedThread nhcFeedThread;
   StormAppCompat.AtcfThread atcfThread;
   StormAppCompat.CoastListThread coastThread;
   StormAppCompat.KmzThread kmzThread;
   StormAppCompat.UrlProbeThread universityThread;
   StormAppCompat.TrackModelThread trackModelThread;
   StormAppCompat.SingleKmlThread southThread;
   StormAppCompat.EnsembleTrackThread ensembleThread;
   StormAppCompat.LateTrackThread lateThread;
   StormAppCompat.StormListThread stormListThread;
   volatile String savedTrackString;
   /**
    * Chooses between the two preset centres of each coast in onResume. Only 2 and 3 select the
    * second preset.
    */
   int selectedRegion;
   /**
    * Link lists gathered over all three feeds in item order. Each link is also stored on the
    * current DetailRecord.
    */
   ArrayList trackUrls;
   ArrayList coneUrls;
   ArrayList shapeUrls;
   ArrayList bestTrackUrls;
   ArrayList watchUrls;
   private GoogleMap googleMap;
   Projection mapHandle;
   Context appContext;
   Globals globals;
   final int basinAtlantic = 1;
   final int basinEastPacific = 2;
   final int basinCentralPacific = 3;
   /**
    * parseRssFeed and saveCurrentStorm fill these lists. stormTitles gets a storm's name and
    * stormLinkUrls its dialog text when the storm is saved, while stormCoordinates gets an entry
    * whenever a centre is read. onResume pairs them by index.
    */
   ArrayList stormTitles = null;
   ArrayList stormLinks = null;
   ArrayList stormSummaries = null;
   ArrayList stormPositions = null;
   ArrayList stormCoordinates = null;
   ArrayList stormLinkUrls = null;
   ArrayList stormObjects = null;
   ArrayList stormDetails = null;
   AlertDialog dialog = null;
   AlertDialog secondDialog = null;
   String[] nameBuffer = null;
   final String defaultModel = "Automated Tropical Cyclone Forecast";
   final int regionAtlantic = 0;
   final int regionEastPacific = 1;
   private Handler messageHandler;

   /**
    * Handler() binds to the looper of the thread that constructs the activity. Messages sent from
    * the worker threads and from DelayedToast are therefore handled on that thread.
    */
   public StormAppCompat() {
      this.messageHandler = new Handler() {
         @Override
         public final void handleMessage(Message msg) {
            CharSequence text;
            // what 29 and 34 show a short toast and 31 a long one. A null or empty text, or any
            // other code such as the 15 sent from onStart, shows nothing.
            switch(msg.what) {
            case 29:
               StormAppCompat.this.getSharedPreferences("Weather_Prefs", 0);
               text = (CharSequence)msg.obj;
               if (text != null && !text.equals("")) {
                  break;
               }

               return;
            case 31:
               String s = (String)msg.obj;
               if (s != null && !s.equals("")) {
                  Toast.makeText(StormAppCompat.this.appContext, s, Toast.LENGTH_LONG).show();
               }

               return;
            case 34:
               text = (CharSequence)msg.obj;
               if (text != null && !text.equals("")) {
                  break;
               }

               return;
            default:
               return;
            }

            Toast.makeText(StormAppCompat.this.appContext, text, Toast.LENGTH_SHORT).show();
         }
      };
   }

   // Reads the advisory date from the description and flattens every folder's line string into "name~lon~lat~" triples.
   protected static String extractTrackInfo(String[] outString, String content) {
      // Only June to November are mapped. A month name outside this list adds no month digits to
      // the date.
      String[] monthNames = new String[]{"June", "July", "August", "September", "October", "November"};
      String[] monthValues = new String[]{"06", "07", "08", "09", "10", "11"};
      StringBuffer result = new StringBuffer();
      // An empty download returns "" and leaves outString unchanged.
      if (content.length() <= 0) {
         return "";
      }

      // The date comes only from the first description. The folder scan then starts at "UTC", or
      // at 0 when there is no description; a missing "UTC" gives -1, which indexOf treats as 0.
      int descriptionStart = content.indexOf("<description>");
      int cursor;
      if (descriptionStart != -1) {
         cursor = content.indexOf("UTC", descriptionStart);
         if (cursor != -1) {
            int dateStart;
            // Walks back over the blanks before "UTC" and then over the word before them, so
            // dateStart lands on the blank in front of that word.
            for(dateStart = cursor - 1; Character.isWhitespace(content.charAt(dateStart)); --dateStart) {
            }

            while(!Character.isWhitespace(content.charAt(dateStart))) {
               --dateStart;
            }

            int dateEnd = content.indexOf("<", cursor);
            if (dateEnd != -1) {
               // The span stops one character before the next tag, so the character just before
               // "<" is dropped.
               String kmlDate = content.substring(dateStart + 1, dateEnd - 1);
               StringTokenizer dateTokenizer = new StringTokenizer(kmlDate, " ");
               String[] kmlItems = new String[dateTokenizer.countTokens()];

               for(int itemIndex = 0; dateTokenizer.hasMoreTokens(); ++itemIndex) {
                  kmlItems[itemIndex] = dateTokenizer.nextToken();
                  kmlItems[itemIndex] = kmlItems[itemIndex].trim();
               }

               // Rebuilds the date as token 0, " UTC ", then tokens 4, 3 and 2, so "HHMM UTC DD
               // Month YYYY" becomes "HHMM UTC YYYYMMDD". kmlItems[0] and kmlItems[3] are read
               // without a length check, so the text needs at least four tokens.
               StringBuffer dateBuffer = new StringBuffer();
               dateBuffer.append(kmlItems[0]);
               dateBuffer.append(" UTC ");
               if (4 < kmlItems.length) {
                  dateBuffer.append(kmlItems[4]);
               }

               for(int index = 0; index < 6; ++index) {
                  if (kmlItems[3].equals(monthNames[index]) && index < 6) {
                     dateBuffer.append(monthValues[index]);
                     break;
                  }
               }

               if (2 < kmlItems.length) {
                  dateBuffer.append(kmlItems[2]);
               }

               outString[0] = dateBuffer.toString();
            }
         }
      } else {
         cursor = 0;
      }

      // folderName keeps its value when a folder has no name, so that folder's points carry the
      // previous folder's name.
      String folderName = "";
      int folderIndex = -1;

      while(true) {
         // folderIndex is 0 for the first folder, so firstTrackCoords below takes the second
         // folder's first pair.
         ++folderIndex;
         int folderStart = content.indexOf("<Folder>", cursor);
         if (folderStart == -1) {
            break;
         }

         int nameStart = content.indexOf("<name>", folderStart);
         if (nameStart != -1) {
            int nameEnd = content.indexOf("<", nameStart + 6);
            if (nameEnd != -1) {
               // The name text starts twelve characters past "<name>", six beyond the tag itself,
               // and ends at the next "<".
               folderName = content.substring(nameStart + 12, nameEnd).trim();
            }
         }

         int lineStart = content.indexOf("<LineString>", folderStart);
         if (lineStart != -1) {
            int coordStart = content.indexOf("<coordinates>", lineStart);
            if (coordStart != -1) {
               coordStart += 13;
               int coordEnd = content.indexOf("</coordinates>", coordStart);
               if (coordEnd != -1) {
                  // Only commas split the text. A blank between points stays inside the token that
                  // holds it, because trim removes only the outer blanks.
                  StringTokenizer coordTokenizer = new StringTokenizer(content.substring(coordStart, coordEnd), ",");
                  int tokenCount = coordTokenizer.countTokens();
                  String[] coordItems = new String[tokenCount];

                  for(int itemIndex = 0; coordTokenizer.hasMoreTokens(); ++itemIndex) {
                     coordItems[itemIndex] = coordTokenizer.nextToken();
                     coordItems[itemIndex] = coordItems[itemIndex].trim();
                  }

                  if (folderIndex == 1) {
                     firstTrackCoords = (new StringBuffer()).append(coordItems[0]).append("~").append(coordItems[1]).toString();
                  }

                  // Takes the first two tokens of each group of three. Under folder F,
                  // "a,b,c,d,e,f" gives "F~a~b~F~d~e~"; a missing second token leaves its field
                  // empty but keeps the separators.
                  for(int coordIndex = 0; coordIndex < tokenCount; coordIndex += 3) {
                     result.append(folderName);
                     result.append("~");
                     if (coordIndex < coordItems.length) {
                        result.append(coordItems[coordIndex]);
                     }

                     result.append("~");
                     int nextIndex = coordIndex + 1;
                     if (nextIndex < coordItems.length) {
                        result.append(coordItems[nextIndex]);
                     }

                     result.append("~");
                  }
               }
            }
         }

         // The next folder search starts one character past this folder's start, not past its
         // coordinates.
         cursor = folderStart + 1;
      }

      if (result.length() > 0) {
         return result.toString();
      } else {
         return "";
      }
   }

   // Turns the outlook placemarks (formation areas and points) into ForecastPeriod records.
   protected static void parseKmlPlacemarks(String content, String basinName) {
      // typeValue, confidenceValue and the centre values live across placemarks, so a placemark
      // lacking one of them reuses the last value read.
      String typeValue = "";
      String[] cornerCoords = new String[]{"", "", "", ""};
      if (content.length() <= 0) {
         return;
      }

      // These locals hide the static fields of the same names, which this method leaves unchanged.
      double centerLongitude = 0.0D;
      StringBuffer coordinateBuffer = null;
      ForecastPeriod forecastPeriod = null;
      double centerLatitude = 0.0D;
      String confidenceValue = "";
      int searchStart = 0;

      while(true) {
         int placemarkStart = content.indexOf("<Placemark>", searchStart);
         if (placemarkStart == -1) {
            return;
         }

         int placemarkEnd = content.indexOf("</Placemark", placemarkStart);
         // The styleUrl check looks anywhere after the placemark start, not only inside the
         // placemark.
         if (placemarkEnd != -1 && content.indexOf("</styleUrl", placemarkStart) != -1) {
            int polygonStart = content.indexOf("<Polygon>", placemarkStart);
            // Polygon and Point parts count only when they begin before this placemark's closing
            // tag.
            if (polygonStart != -1 && polygonStart < placemarkEnd) {
               int coordStart = content.indexOf("<coordinates>", polygonStart);
               if (coordStart != -1) {
                  int coordEnd = content.indexOf("</coordinates", coordStart);
                  if (coordEnd != -1) {
                     coordStart += 13;
                     String coordinateText = content.substring(coordStart, coordEnd).trim();
                     coordinateBuffer = new StringBuffer();
                     // Splits on both commas and blanks, so each number of a coordinate triple
                     // becomes its own token.
                     StringTokenizer coordTokenizer = new StringTokenizer(coordinateText, ", ");
                     int tokenCount = coordTokenizer.countTokens();
                     String[] coordParts = new String[tokenCount];

                     for(int coordIndex = 0; coordTokenizer.hasMoreTokens(); ++coordIndex) {
                        coordParts[coordIndex] = coordTokenizer.nextToken();
                        coordParts[coordIndex] = coordParts[coordIndex].trim();
                     }

                     // The first vertex is one corner of the pair whose midpoint becomes the
                     // area's centre.
                     cornerCoords[0] = coordParts[0];
                     cornerCoords[1] = coordParts[1];
                     // Tokens equal to "0" are left out of the outline, and the first such token
                     // past the middle of the list marks the opposite corner as the two tokens
                     // after it. With 15 tokens the middle is 7; if the zeros sit at 2, 5, 8, 11
                     // and 14, the zero at 8 picks tokens 9 and 10.
                     int midpoint = tokenCount / 2;
                     boolean foundOppositeCorner = false;

                     for(int coordIndex = 0; coordIndex < tokenCount; ++coordIndex) {
                        if (!coordParts[coordIndex].equals("0") && !coordParts[coordIndex].equals("")) {
                           if (coordIndex < coordParts.length) {
                              coordinateBuffer.append(coordParts[coordIndex]);
                           }

                           coordinateBuffer.append("~");
                        } else if (coordIndex > midpoint && !foundOppositeCorner) {
                           if (coordIndex + 1 < coordParts.length) {
                              cornerCoords[2] = coordParts[coordIndex + 1];
                           }

                           if (coordIndex + 2 < coordParts.length) {
                              cornerCoords[3] = coordParts[coordIndex + 2];
                           }

                           foundOppositeCorner = true;
                        }
                     }
                  }
               }

               // If a corner fails to parse, the centre keeps what was set before the failure,
               // which may be the first vertex without averaging, and the failure is only logged.
               try {
                  centerLongitude = Double.parseDouble(cornerCoords[0]);
                  centerLatitude = Double.parseDouble(cornerCoords[1]);
                  double oppositeLongitude = Double.parseDouble(cornerCoords[2]);
                  double oppositeLatitude = Double.parseDouble(cornerCoords[3]);
                  // Worked: corners (-60, 10) and (-50, 20) give the centre text "-55.0~15.0", in
                  // the same token order as the file.
                  centerLongitude = (centerLongitude + oppositeLongitude) / 2.0D;
                  centerLatitude = (centerLatitude + oppositeLatitude) / 2.0D;
               } catch (NumberFormatException e) {
                  Log.d("StormAppCompat", "Exception");
               }

               StringBuffer centerBuffer = (new StringBuffer()).append(String.valueOf(centerLongitude)).append("~").append(String.valueOf(centerLatitude));
               // The percentage and disturbance searches start at the polygon and are not bounded
               // by the placemark's end.
               int confidenceStart = content.indexOf("5day_percentage", polygonStart);
               if (confidenceStart != -1) {
                  int valueStart = content.indexOf("<value>", confidenceStart);
                  if (valueStart != -1) {
                     int valueEnd = content.indexOf("</value", valueStart);
                     if (valueEnd != -1) {
                        // Skips the seven characters of "<value>" and keeps the raw text up to the
                        // closing tag; Integer.parseInt below rejects any blanks.
                        confidenceValue = content.substring(valueStart + 7, valueEnd);
                     }
                  }
               }

               int typeStart = content.indexOf("Disturbance", polygonStart);
               if (typeStart != -1) {
                  int valueStart = content.indexOf("<value>", typeStart);
                  if (valueStart != -1) {
                     int valueEnd = content.indexOf("</value", valueStart);
                     if (valueEnd != -1) {
                        typeValue = content.substring(valueStart + 7, valueEnd);
                     }
                  }
               }

               try {
                  forecastPeriod = new ForecastPeriod();
                  // Kind 0 marks an area with an outline; the point record below uses kind 3 and
                  // has no outline. matched starts false for onResume to set.
                  forecastPeriod.kind = 0;
                  forecastPeriod.disturbanceNumber = Integer.parseInt(typeValue);
                  forecastPeriod.chance = Integer.parseInt(confidenceValue);
                  forecastPeriod.center = centerBuffer.toString();
                  forecastPeriod.outline = coordinateBuffer.toString();
                  forecastPeriod.basin = basinName;
                  forecastPeriod.matched = false;
                  forecastPeriod.index = -1;
               } catch (NumberFormatException e) {
                  Log.d("StormAppCompat", "Exception");
                  // A placemark without a readable disturbance or chance is left out.
                  forecastPeriod = null;
               }

               // trackRecords is shared and only appended to here, so records from earlier calls
               // stay in it.
               if (trackRecords == null) {
                  trackRecords = new ArrayList();
               }

               if (forecastPeriod != null) {
                  trackRecords.add(forecastPeriod);
               }
            }

            // One placemark can yield both an area record and a point record.
            int pointStart = content.indexOf("<Point>", placemarkStart);
            if (pointStart != -1 && pointStart < placemarkEnd) {
               int pointCoordStart = content.indexOf("<coordinates>", pointStart);
               if (pointCoordStart != -1) {
                  int pointCoordEnd = content.indexOf("</coordinates", pointCoordStart);
                  if (pointCoordEnd != -1) {
                     pointCoordStart += 13;
                     String pointText = content.substring(pointCoordStart, pointCoordEnd).trim();
                     coordinateBuffer = new StringBuffer();
                     // Point coordinates split on commas only, and the first two tokens become the
                     // centre text in file order.
                     StringTokenizer pointTokenizer = new StringTokenizer(pointText, ",");
                     String[] pointParts = new String[pointTokenizer.countTokens()];

                     for(int pointIndex = 0; pointTokenizer.hasMoreTokens(); ++pointIndex) {
                        pointParts[pointIndex] = pointTokenizer.nextToken();
                        pointParts[pointIndex] = pointParts[pointIndex].trim();
                     }

                     coordinateBuffer.append(pointParts[0]);
                     coordinateBuffer.append("~");
                     coordinateBuffer.append(pointParts[1]);
                  }
               }

               int pointConfidenceStart = content.indexOf("5day_percentage", pointStart);
               if (pointConfidenceStart != -1) {
                  int valueStart = content.indexOf("<value>", pointConfidenceStart);
                  if (valueStart != -1) {
                     int valueEnd = content.indexOf("</value", valueStart);
                     if (valueEnd != -1) {
                        confidenceValue = content.substring(valueStart + 7, valueEnd);
                     }
                  }
               }

               int pointTypeStart = content.indexOf("Disturbance", pointStart);
               if (pointTypeStart != -1) {
                  int valueStart = content.indexOf("<value>", pointTypeStart);
                  if (valueStart != -1) {
                     int valueEnd = content.indexOf("</value", valueStart);
                     if (valueEnd != -1) {
                        typeValue = content.substring(valueStart + 7, valueEnd);
                     }
                  }
               }

               try {
                  forecastPeriod = new ForecastPeriod();
                  // A point also needs a parseable disturbance number and chance, or it is left
                  // out.
                  forecastPeriod.kind = 3;
                  forecastPeriod.disturbanceNumber = Integer.parseInt(typeValue);
                  forecastPeriod.chance = Integer.parseInt(confidenceValue);
                  forecastPeriod.center = coordinateBuffer.toString();
                  forecastPeriod.basin = basinName;
                  forecastPeriod.matched = false;
                  forecastPeriod.index = -1;
               } catch (NumberFormatException e) {
                  Log.d("StormAppCompat", "Exception");
                  forecastPeriod = null;
               }

               if (trackRecords == null) {
                  trackRecords = new ArrayList();
               }

               if (forecastPeriod != null) {
                  trackRecords.add(forecastPeriod);
               }
            }
         }

         // The next search resumes five characters past the start of the closing tag.
         searchStart = placemarkEnd + 5;
      }
   }

   // Splits ATCF records into deterministic models (index 0) and ensemble members (index 1), as "model~lat~lon~" entries.
   static void parseTrackCoordinates(String coordinateString, String[] outputCoords) {
      String[] coordinates = new String[]{"", "", "", ""};
      if (coordinateString != null && coordinateString.length() > 0) {
         coordinateString.length();
         // All records are split in one pass. Line breaks stay inside the tokens where one record
         // ends and the next begins.
         StringTokenizer commaTokenizer = new StringTokenizer(coordinateString, ",");
         int tokenCount = commaTokenizer.countTokens();
         String[] tokens = new String[tokenCount];

         for(int tokenIndex = 0; commaTokenizer.hasMoreTokens(); ++tokenIndex) {
            tokens[tokenIndex] = commaTokenizer.nextToken();
            tokens[tokenIndex] = tokens[tokenIndex].trim();
         }

         // The first token is the label that a record starts with. The walk finds record starts by
         // an exact match on it.
         String recordLabel = tokens[0];

         // The whole token list is walked twice, once per output slot, with the model filter
         // inverted on the second pass.
         for(int outputIndex = 0; outputIndex < 2; ++outputIndex) {
            StringBuffer coordinateBuffer = new StringBuffer();
            int recordIndex = 0;

            while(true) {
               // Counting from a record's label token, offset 4 holds the model name, offset 6 the
               // latitude and offset 7 the longitude.
               recordIndex += 4;
               if (recordIndex >= tokenCount) {
                  break;
               }

               String modelName = "";
               if (recordIndex >= 0 && recordIndex < tokenCount) {
                  modelName = tokens[recordIndex];
               }

               modelName = modelName.trim();
               boolean matchesLabel;
               // Slot 0 takes every model that does not start with "AP" and is not "AC00"; slot 1
               // takes exactly those.
               if (outputIndex == 0) {
                  matchesLabel = !modelName.startsWith("AP") && !modelName.equals("AC00");
               } else {
                  matchesLabel = modelName.startsWith("AP") || modelName.equals("AC00");
               }

               if (matchesLabel) {
                  String latitudeText = "";
                  int latitudeIndex = recordIndex + 2;
                  if (latitudeIndex >= 0 && latitudeIndex < tokenCount) {
                     latitudeText = tokens[latitudeIndex];
                  }

                  int latitudeLength = latitudeText.length();
                  // A latitude starting with "0" is skipped together with its longitude and model
                  // name.
                  if (!latitudeText.startsWith("0")) {
                     coordinateBuffer.append(modelName);
                     coordinateBuffer.append("~");
                     StringBuffer pointBuffer = new StringBuffer();
                     // The last digit before the hemisphere letter becomes the decimal, so "123N"
                     // gives "12.3". A longitude without "E" gets a minus sign, so "456W" gives
                     // "-45.6". Model OFCL with these values adds "OFCL~12.3~-45.6~", latitude
                     // first.
                     int latitudeSplit = latitudeLength - 2;
                     pointBuffer.append(latitudeText.substring(0, latitudeSplit));
                     pointBuffer.append(".");
                     pointBuffer.append(latitudeText.substring(latitudeSplit, latitudeLength - 1));
                     pointBuffer.append("~");
                     String longitudeText = "";
                     int longitudeIndex = recordIndex + 3;
                     if (longitudeIndex >= 0 && longitudeIndex < tokenCount) {
                        longitudeText = tokens[longitudeIndex];
                     }

                     int longitudeLength = longitudeText.length();
                     if (longitudeText.indexOf("E") == -1) {
                        pointBuffer.append("-");
                     }

                     int longitudeSplit = longitudeLength - 2;
                     coordinateBuffer.append(pointBuffer.append(longitudeText.substring(0, longitudeSplit)).append(".").append(longitudeText.substring(longitudeSplit, longitudeLength - 1)).append("~").toString());
                  }
               }

               // Advance to the start of the next record, which begins with the same basin label.
               while(recordIndex < tokenCount && !tokens[recordIndex].equals(recordLabel)) {
                  ++recordIndex;
               }
            }

            // A slot with no matching record gets an empty string.
            if (outputIndex >= 0 && outputIndex < 2) {
               outputCoords[outputIndex] = coordinateBuffer.toString();
            }
         }
      }
   }

   /**
    * Turns the number after the first five characters into a lowercase id; callers drop records
    * for which it returns an empty string. The text must have at least five characters, and
    * exactly five gives "".
    */
   private static String formatStormId(String textId) {
      StringBuffer formattedId = new StringBuffer();
      if (textId != null && textId.length() > 0) {
         String rawNumber = textId.substring(5);
         int stormNumber = 0;

         try {
            stormNumber = Integer.parseInt(rawNumber);
         } catch (NumberFormatException e) {
         }

         // 1 to 48 become "al" plus two digits: "7" gives "al07", "12" gives "al12".
         if (stormNumber > 0 && stormNumber < 49) {
            formattedId.append("al");
            if (rawNumber.length() != 2) {
               formattedId.append("0");
            }

            formattedId.append(rawNumber);
         } else if (stormNumber >= 80 && stormNumber <= 99) {
            // 80 to 99 become "al9" plus the last digit: "91" gives "al91".
            formattedId.append("al");
            formattedId.append("9");
            rawNumber = rawNumber.substring(1);
            formattedId.append(rawNumber);
         } else if (stormNumber >= 180 && stormNumber <= 199) {
            // 180 to 199 become "ep9" plus the last digit: "191" gives "ep91".
            formattedId.append("ep");
            formattedId.append("9");
            rawNumber = rawNumber.substring(2);
            formattedId.append(rawNumber);
         } else if (stormNumber >= 101) {
            // Any other value from 101 up loses its first digit: "105" gives "ep05". Values 49 to
            // 79, 100, zero, negatives and text that does not parse all give "".
            formattedId.append("ep");
            rawNumber = rawNumber.substring(1);
            formattedId.append(rawNumber);
         }
      }

      return formattedId.toString();
   }

   /**
    * Deletes in place, walking from the end so a deletion never shifts a character that has not
    * been checked yet. It keeps printable ASCII and tabs, drops line breaks, and returns the same
    * buffer it was given.
    */
   static StringBuffer stripControlChars(StringBuffer input) {
      if (input.length() > 0) {
         for(int index = input.length() - 1; index >= 0; --index) {
            char currentChar = input.charAt(index);
            if ((currentChar < ' ' || currentChar > '~') && currentChar != '\t') {
               input.deleteCharAt(index);
            }
         }
      }

      return input;
   }

   // Collects the numbered formation outlooks ("1." to "5.") with their two percentage sentences.
   static void parseForecastText(String content, String basinName) {
      // The ranks must appear in order. Each marker is searched after the previous item, and the
      // first marker not found ends the scan.
      String[] rankMarkers = new String[5];
      int rankIndex = 0;
      rankMarkers[0] = "1.";
      rankMarkers[1] = "2.";
      rankMarkers[2] = "3.";
      rankMarkers[3] = "4.";
      rankMarkers[4] = "5.";
      // CR LF, inserted before each item's star sentences.
      String lineBreak = new String(new byte[]{13, 10});
      new String(new byte[]{13, 10, 13, 10});
      // Text without "1." yields no items.
      int rankStart = content.indexOf("1.");
      if (rankStart != -1) {
         String rankText = "1";

         while(true) {
            int starIndex = content.indexOf("*", rankStart);
            if (starIndex != -1) {
               StringBuffer itemText = new StringBuffer();
               // The item text starts two characters past the rank marker and runs to the first
               // star, with "<br />" removed.
               rankStart += 2;
               itemText.append(content.substring(rankStart, starIndex).trim().replace("<br />", ""));
               // The first star sentence runs from the character before the star through the word
               // "percent", and a period is added after it.
               int percentEnd = content.indexOf("percent", starIndex);
               if (percentEnd != -1) {
                  percentEnd += 7;
                  itemText.append(content.substring(starIndex - 1, percentEnd).replace("<br />", ""));
                  itemText.append(".");
               }

               // The second star sentence is found the same way after the first star. starIndex
               // then points at its "percent", which is where the next rank search starts.
               int secondStar = content.indexOf("*", starIndex + 1);
               if (secondStar != -1) {
                  starIndex = content.indexOf("percent", secondStar);
                  if (starIndex != -1) {
                     --secondStar;
                     itemText.append(content.substring(secondStar, starIndex + 7).replace("<br />", ""));
                     itemText.append(".");
                  }
               }

               if (stormHighlights == null) {
                  stormHighlights = new ArrayList();
               }

               TempRange percentRange = new TempRange();
               percentRange.basin = basinName;
               String joinedText = WeatherUtils.joinLines(itemText.toString());
               StringBuffer formattedText = new StringBuffer(joinedText);
               // Breaks go before the first and the last star. The last star is found after the
               // first insertion, so a text with a single star gets two breaks before it.
               int firstStar = formattedText.indexOf("*");
               if (firstStar != -1) {
                  formattedText.insert(firstStar, lineBreak);
               }

               int lastStar = formattedText.lastIndexOf("*");
               if (lastStar != -1) {
                  formattedText.insert(lastStar, lineBreak);
               }

               percentRange.text = formattedText.toString();

               // rankText is the first character of the marker that was found. If it fails to
               // parse, rank keeps its default.
               try {
                  percentRange.rank = Integer.parseInt(rankText);
               } catch (NumberFormatException e) {
                  Log.d("StormAppCompat", "Exception");
               }

               stormHighlights.add(percentRange);
            }

            ++rankIndex;
            if (rankIndex < 5) {
               // After a search with no star, starIndex is -1, and indexOf then searches from the
               // beginning.
               rankStart = content.indexOf(rankMarkers[rankIndex], starIndex);
            } else {
               rankStart = -1;
            }

            if (rankStart == -1) {
               return;
            }

            rankText = Character.toString(content.charAt(rankStart));
         }
      }
   }

   /**
    * Works on a copy and walks forward, staying on the same index after a deletion so the
    * character that slides in is checked. Unlike stripControlChars, it also removes tabs.
    */
   private static String removeControlChars(String input) {
      StringBuffer textBuffer = new StringBuffer(input);
      int index = 0;

      while(index < textBuffer.length()) {
         char currentChar = textBuffer.charAt(index);
         if (currentChar >= ' ' && currentChar <= '~') {
            ++index;
            continue;
         }

         textBuffer.deleteCharAt(index);
      }

      return textBuffer.toString();
   }

   // Drops central Pacific records that duplicate a nearby eastern Pacific record of the same kind.
   protected static void removeDuplicateStorms() {
      ArrayList records = trackRecords;
      if (records != null && records.size() > 0) {
         double eastLongitude = 0.0D;
         double centralLatitude = 0.0D;
         double eastLatitude = 0.0D;
         double centralLongitude = 0.0D;
         int recordIndex = 0;

         // The index advances only when nothing was removed, because a removal shifts the next
         // record into the current slot.
         while(recordIndex < trackRecords.size()) {
            boolean foundDuplicate = false;
            ForecastPeriod currentRecord = (ForecastPeriod)trackRecords.get(recordIndex);
            // Only central Pacific records are candidates, and each is compared with every eastern
            // Pacific record of the same kind.
            if (currentRecord.basin.equals("CENTRAL_PACIFIC")) {
               String centralCoordinates = currentRecord.center;
               int separatorIndex = centralCoordinates.indexOf("~");
               if (separatorIndex != -1) {
                  try {
                     // The centre text has the first number before "~". If parsing fails, the
                     // values from the previous record are used.
                     centralLongitude = Double.parseDouble(centralCoordinates.substring(0, separatorIndex));
                     centralLatitude = Double.parseDouble(centralCoordinates.substring(separatorIndex + 1));
                  } catch (NumberFormatException e) {
                  }
               }

               for(int innerIndex = 0; innerIndex < trackRecords.size(); ++innerIndex) {
                  ForecastPeriod comparisonRecord = (ForecastPeriod)trackRecords.get(innerIndex);
                  if (comparisonRecord.basin.equals("EAST_PACIFIC") && comparisonRecord.kind == currentRecord.kind) {
                     String comparisonCoordinates = comparisonRecord.center;
                     int comparisonSeparator = comparisonCoordinates.indexOf("~");
                     if (comparisonSeparator != -1) {
                        try {
                           eastLongitude = Double.parseDouble(comparisonCoordinates.substring(0, comparisonSeparator));
                           eastLatitude = Double.parseDouble(comparisonCoordinates.substring(comparisonSeparator + 1));
                        } catch (NumberFormatException e) {
                        }
                     }

                     // Haversine distance in kilometres.
                     double latitudeDelta = Math.toRadians(centralLatitude - eastLatitude);
                     double longitudeDelta = Math.toRadians(centralLongitude - eastLongitude);
                     double eastLatitudeRadians = Math.toRadians(eastLatitude);
                     double centralLatitudeRadians = Math.toRadians(centralLatitude);
                     double halfLatitude = latitudeDelta / 2.0D;
                     double latitudeTerm = Math.sin(halfLatitude) * Math.sin(halfLatitude);
                     double halfLongitude = longitudeDelta / 2.0D;
                     double distance = Math.asin(Math.sqrt(latitudeTerm + Math.sin(halfLongitude) * Math.sin(halfLongitude) * Math.cos(eastLatitudeRadians) * Math.cos(centralLatitudeRadians))) * 2.0D * 6372.8D;
                     // Points closer than 200 km and areas closer than 500 km count as duplicates.
                     // Centres one degree of latitude apart are about 111.2 km apart, so both
                     // kinds are removed; at two degrees, about 222.4 km, only an area is removed.
                     if (currentRecord.kind == 3 && distance < 200.0D || currentRecord.kind == 0 && distance < 500.0D) {
                        trackRecords.remove(recordIndex);
                        foundDuplicate = true;
                        break;
                     }
                  }
               }
            }

            if (!foundDuplicate) {
               ++recordIndex;
            }
         }
      }
   }

   /**
    * Closes the storm that parseRssFeed was filling. It counts the storm for the basin named by
    * basinTitle, stores its name, id and dialog text, and appends its DetailRecord.
    */
   private void saveCurrentStorm(StringBuffer stormInfo) {
      // basinTitle must match exactly. "Eastern Pacific" and "Eastern North Pacific" both count as
      // eastern Pacific, and any other title raises no counter.
      if (basinTitle.equals("Atlantic")) {
         ++atlanticActive;
      } else if (!basinTitle.equals("Eastern Pacific") && !basinTitle.equals("Eastern North Pacific")) {
         if (basinTitle.equals("Central North Pacific")) {
            ++centralPacificActive;
         }
      } else {
         ++eastPacificActive;
      }

      // Without a name, neither title nor text is stored, but the DetailRecord is still appended
      // below. stormObjects can therefore hold more entries than stormTitles.
      if (stormName != null && stormName.length() > 0) {
         if (stormId != null && stormId.length() > 0) {
            if (stormIds == null) {
               stormIds = new ArrayList();
            }

            stormIds.add(stormId);
         }

         this.stormTitles.add(stormName);
         // The storm dialog's text, beside its title.
         if (this.stormLinkUrls == null) {
            this.stormLinkUrls = new ArrayList();
         }

         // A null stormInfo is stored as the text "null".
         this.stormLinkUrls.add(String.valueOf(stormInfo));
      }

      if (this.stormObjects == null) {
         this.stormObjects = new ArrayList();
      }

      this.stormObjects.add(this.currentStorm);
   }

   /**
    * Splits a model KML into storm sections, each starting at a <LookAt>. Per section, tracks
    * whose names have a non-digit third character become model records in globals.southTracks, and
    * those with a digit become ensemble records in globals.southEnsembleTracks.
    */
   protected final void parseBasinKml(String content) {
      String stormCode = "";
      String dateText = "";
      ArrayList modelRecords = new ArrayList();
      ArrayList ensembleRecords = new ArrayList();
      if (content.length() <= 0) {
         return;
      }

      // Without a <LookAt>, no section is set up and the buffers stay null, and the placemark scan
      // starts from 0.
      int markerIndex = content.indexOf("<LookAt>");
      StringBuffer numberedTracks = null;
      StringBuffer namedTracks;
      StringBuffer collectedTracks;
      int cursor;
      int sectionEnd;
      if (markerIndex != -1) {
         // The first <name> after <LookAt> holds the section's storm code, which formatStormId
         // turns into the record id later.
         int searchFrom = content.indexOf("<name>", markerIndex);
         if (searchFrom != -1) {
            int nameEnd = content.indexOf("</name>", searchFrom);
            if (nameEnd != -1) {
               stormCode = content.substring(searchFrom + 6, nameEnd);
            }
         }

         // Up to five descriptions are tried. The first one holding both a blank and a "+" gives
         // dateText, the trimmed text between its first blank and the "+".
         int attempts = 0;

         while(true) {
            ++attempts;
            int descriptionStart = content.indexOf("<description>", searchFrom);
            if (descriptionStart != -1) {
               markerIndex = content.indexOf("</description>", descriptionStart);
               if (markerIndex != -1) {
                  descriptionStart += 13;
                  String description = content.substring(descriptionStart, markerIndex);
                  if (description.length() > 1) {
                     int plusIndex = description.indexOf("+");
                     if (plusIndex != -1) {
                        int spaceIndex = description.indexOf(" ");
                        if (spaceIndex != -1) {
                           dateText = description.substring(spaceIndex, plusIndex).trim();
                           break;
                        }
                     }
                  }
               }
            }

            if (attempts > 4) {
               break;
            }

            searchFrom = markerIndex;
         }

         // The next <LookAt>, or else the end of the text, closes this section.
         markerIndex = content.indexOf("<LookAt>", markerIndex + 2);
         if (markerIndex != -1) {
            sectionEnd = markerIndex;
         } else {
            sectionEnd = content.length();
         }

         // Placemarks are found only through the "</Folder><Placemark>" pair, so a placemark not
         // directly after a folder end is not seen.
         int placemarkIndex = content.indexOf("</Folder><Placemark>", searchFrom);
         cursor = placemarkIndex == -1 ? 0 : placemarkIndex;
         numberedTracks = new StringBuffer();
         namedTracks = new StringBuffer();
         collectedTracks = new StringBuffer();
      } else {
         namedTracks = null;
         collectedTracks = null;
         sectionEnd = 0;
         stormCode = "";
         cursor = 0;
      }

      // coordEnd keeps the end of the last coordinates block read, and it decides where the next
      // placemark search begins.
      int coordEnd = 0;
      String previousPlaceName = "";
      String firstCoords = "";
      // Starts at -1 so that the first placemark of the text counts as 0.
      int placemarkCount = -1;

      while(true) {
         ++placemarkCount;
         int placemarkStart = content.indexOf("</Folder><Placemark>", cursor);
         if (placemarkStart == -1) {
            break;
         }

         // sectionEnd is where the next <LookAt> begins. A placemark past it belongs to a new
         // section, whose code and date are read before its placemark is processed.
         if (placemarkStart > sectionEnd) {
            // A new storm section starts: store the tracks gathered for the previous one.
            if (numberedTracks != null && numberedTracks.length() > 0) {
               collectedTracks.append(numberedTracks.toString());
            }

            // The record key is dateText, "/" and the formatted id, so dateText "D" with an id
            // formatting to "al07" gives "D/al07". A record whose id formats to "" is dropped.
            WeatherInfo weatherInfo = new WeatherInfo();
            weatherInfo.track = collectedTracks.toString();
            weatherInfo.startCoords = firstCoords;
            weatherInfo.dateText = dateText;
            StringBuffer keyBuffer = new StringBuffer();
            if (dateText != null && dateText.length() > 0) {
               keyBuffer.append(dateText);
            }

            StringBuffer keyPrefix = keyBuffer.append("/");
            String formattedStormId = formatStormId(stormCode);
            if (formattedStormId != null && formattedStormId.length() > 0) {
               weatherInfo.url = keyPrefix.append(formattedStormId).toString();
               weatherInfo.stormCode = formattedStormId;
               ensembleRecords.add(weatherInfo);
            }

            // The next section's code and date are searched from the old section end, in the same
            // way as for the first section.
            int nameStart = content.indexOf("<name>", sectionEnd);
            if (nameStart != -1) {
               int nameEnd = content.indexOf("</name>", nameStart);
               if (nameEnd != -1) {
                  stormCode = content.substring(nameStart + 6, nameEnd);
               }
            }

            int attempts = 0;

            while(true) {
               ++attempts;
               int descriptionStart = content.indexOf("<description>", nameStart);
               if (descriptionStart != -1) {
                  markerIndex = content.indexOf("</description>", descriptionStart);
                  if (markerIndex != -1) {
                     descriptionStart += 13;
                     String description = content.substring(descriptionStart, markerIndex);
                     if (description.length() > 1) {
                        int plusIndex = description.indexOf("+");
                        if (plusIndex != -1) {
                           int spaceIndex = description.indexOf(" ");
                           if (spaceIndex != -1) {
                              dateText = description.substring(spaceIndex, plusIndex).trim();
                              break;
                           }
                        }
                     }
                  }
               }

               if (attempts > 4) {
                  break;
               }

               nameStart = markerIndex;
            }

            markerIndex = content.indexOf("<LookAt>", placemarkStart);
            sectionEnd = markerIndex != -1 ? markerIndex : content.length();
            numberedTracks = new StringBuffer();
            namedTracks = new StringBuffer();
            collectedTracks = new StringBuffer();
            // The counter is reset after this placemark was counted, so this placemark runs at -1
            // and the next at 0.
            placemarkCount = -1;
         }

         int nameStart = content.indexOf("<name>", placemarkStart);
         if (nameStart != -1) {
            int nameTextStart = nameStart + 6;
            markerIndex = content.indexOf("</name>", nameTextStart);
            if (markerIndex != -1) {
               String placeName = content.substring(nameTextStart, markerIndex);
               // Only the switch from a non-"AP" name to an "AP" name stores a model record.
               // collectedTracks is emptied afterwards, but namedTracks keeps its text.
               if (placeName.startsWith("AP") && !previousPlaceName.startsWith("AP")) {
                  // Ensemble members begin: store the named model tracks gathered so far.
                  if (namedTracks != null && namedTracks.length() > 0) {
                     collectedTracks.append(namedTracks.toString());
                  }

                  WeatherInfo coordinateInfo = new WeatherInfo();
                  coordinateInfo.track = collectedTracks.toString();
                  coordinateInfo.startCoords = firstCoords;
                  coordinateInfo.dateText = dateText;
                  StringBuffer pointBuffer = new StringBuffer();
                  if (dateText != null && dateText.length() > 0) {
                     pointBuffer.append(dateText);
                  }

                  StringBuffer pointPrefix = pointBuffer.append("/");
                  String formattedStormId = formatStormId(stormCode);
                  if (formattedStormId != null && formattedStormId.length() > 0) {
                     coordinateInfo.url = pointPrefix.append(formattedStormId).toString();
                     coordinateInfo.stormCode = formattedStormId;
                     modelRecords.add(coordinateInfo);
                  }

                  collectedTracks = new StringBuffer();
               }

               // The coordinates come from the first <tessellate> after the name, which may lie in
               // a later placemark.
               int tessellateStart = content.indexOf("<tessellate>", nameStart);
               if (tessellateStart != -1) {
                  int coordStart = content.indexOf("<coordinates>", tessellateStart);
                  if (coordStart != -1) {
                     coordEnd = content.indexOf("</coordinates>", coordStart + 6);
                     if (coordEnd != -1) {
                        coordStart += 13;
                        String coordinatesText = content.substring(coordStart, coordEnd);
                        // Coordinate text of 18 characters or fewer adds nothing.
                        if (coordinatesText.length() > 18) {
                           StringTokenizer coordinateTokenizer = new StringTokenizer(coordinatesText, ",");
                           int tokenCount = coordinateTokenizer.countTokens();
                           String[] tokenizedCoords = new String[tokenCount];

                           for(int tokenIndex = 0; coordinateTokenizer.hasMoreTokens(); ++tokenIndex) {
                              tokenizedCoords[tokenIndex] = coordinateTokenizer.nextToken();
                              // Cutting each token up to its line break removes the previous
                              // point's altitude: "-45.6,12.3,0\n-46.0,12.5,0" gives the tokens
                              // -45.6, 12.3, -46.0, 12.5 and 0, which the loop below reads in
                              // pairs.
                              int newlineIndex = tokenizedCoords[tokenIndex].indexOf('\n');
                              if (newlineIndex != -1) {
                                 String singleCoord = tokenizedCoords[tokenIndex];
                                 tokenizedCoords[tokenIndex] = singleCoord.substring(newlineIndex + 1);
                              }

                              tokenizedCoords[tokenIndex] = tokenizedCoords[tokenIndex].trim();
                           }

                           // firstCoords is overwritten by each of the first three placemarks of a
                           // section that have coordinates, so it ends with the latest of them.
                           if (placemarkCount < 3) {
                              firstCoords = (new StringBuffer()).append(tokenizedCoords[0]).append("~").append(tokenizedCoords[1]).toString();
                           }

                           // An empty token ends the pair loop early.
                           for(int coordIndex = 0; coordIndex < tokenCount; coordIndex += 2) {
                              if (coordIndex < tokenizedCoords.length && tokenizedCoords[coordIndex].equals("")) {
                                 break;
                              }

                              // A digit as the third character sends the pairs to the numbered
                              // buffer, and anything else to the named one. Each entry has the
                              // form "name~a~b~", and names must have at least three characters.
                              if (Character.isDigit(placeName.charAt(2))) {
                                 numberedTracks.append(placeName);
                                 numberedTracks.append("~");
                                 if (coordIndex < tokenizedCoords.length) {
                                    numberedTracks.append(tokenizedCoords[coordIndex]);
                                 }

                                 numberedTracks.append("~");
                                 int nextIndex = coordIndex + 1;
                                 if (nextIndex < tokenizedCoords.length) {
                                    numberedTracks.append(tokenizedCoords[nextIndex]);
                                 }

                                 numberedTracks.append("~");
                              } else {
                                 namedTracks.append(placeName);
                                 namedTracks.append("~");
                                 if (coordIndex < tokenizedCoords.length) {
                                    namedTracks.append(tokenizedCoords[coordIndex]);
                                 }

                                 namedTracks.append("~");
                                 int nextIndex = coordIndex + 1;
                                 if (nextIndex < tokenizedCoords.length) {
                                    namedTracks.append(tokenizedCoords[nextIndex]);
                                 }

                                 namedTracks.append("~");
                              }
                           }
                        }
                     }
                  }
               }

               previousPlaceName = placeName;
            }
         }

         // The search continues just past the last coordinates end, or past this placemark's
         // start when it had no coordinates.
         cursor = Math.max(coordEnd, placemarkStart) + 2;
      }

      // No next section follows the last one, so its ensemble tracks are stored here.
      if (numberedTracks != null && numberedTracks.length() > 0) {
         WeatherInfo weatherInfo = new WeatherInfo();
         weatherInfo.track = collectedTracks.append(numberedTracks.toString()).toString();
         weatherInfo.startCoords = firstCoords;
         weatherInfo.dateText = dateText;
         String formattedStormId = formatStormId(stormCode);
         if (formattedStormId != null && formattedStormId.length() > 0) {
            weatherInfo.url = (dateText != null ? dateText : "") + "/" + formattedStormId;
            weatherInfo.stormCode = formattedStormId;
            ensembleRecords.add(weatherInfo);
         }
      }

      // The globals are replaced only when at least one record was built. Otherwise they keep what
      // they held before the call.
      if (modelRecords.size() > 0) {
         this.globals = (Globals)this.appContext.getApplicationContext();
         this.globals.southTracks = modelRecords;
      }

      if (ensembleRecords.size() > 0) {
         this.globals = (Globals)this.appContext.getApplicationContext();
         this.globals.southEnsembleTracks = ensembleRecords;
      }
   }

   /**
    * Parses one basin RSS feed into storms. Each "Summary" item, or an ATCF item whose name
    * differs from the current storm, starts a new DetailRecord, and the link items after it attach
    * to that record until the next start. TextSourcesThread calls it once per basin, and it
    * appends to the instance lists, so storms of all basins collect in feed order.
    */
   protected final void parseRssFeed(StringBuffer information) {
      (new String[1])[0] = "";
      String feedText = information.toString();
      this.currentStorm = new DetailRecord();
      DetailRecord record = this.currentStorm;
      record.shapeUrl = "";
      record.trackUrl = "";
      record.coneUrl = "";
      record.warningsUrl = "";
      record.bestTrackUrl = "";
      record.link = "";
      if (this.stormTitles == null) {
         this.stormTitles = new ArrayList();
      }

      if (this.stormCoordinates == null) {
         this.stormCoordinates = new ArrayList();
      }

      if (this.trackUrls == null) {
         this.trackUrls = new ArrayList();
      }

      if (this.coneUrls == null) {
         this.coneUrls = new ArrayList();
      }

      if (this.shapeUrls == null) {
         this.shapeUrls = new ArrayList();
      }

      if (this.bestTrackUrls == null) {
         this.bestTrackUrls = new ArrayList();
      }

      if (this.watchUrls == null) {
         this.watchUrls = new ArrayList();
      }

      // The first <title> is the channel title, and the text inside its parentheses becomes
      // basinTitle.
      int channelTitle = feedText.indexOf("<title>");
      if (channelTitle != -1) {
         int openParen = feedText.indexOf(40, channelTitle);
         if (openParen != -1) {
            int closeParen = feedText.indexOf(41, openParen);
            if (closeParen != -1) {
               basinTitle = feedText.substring(openParen + 1, closeParen).trim();
            }
         }
      }

      // These flags are cleared per call. stormName and stormId are not, so they carry over from
      // the previous feed until an item sets them.
      summaryFound = false;
      nameFound = false;
      String summaryLink = "";
      hasPreviousSummary = false;
      String detailLink = "";
      String atcfId = "";
      StringBuffer stormInfo = null;
      String latitudeText = "";
      String atcfName = "";
      int itemStart = 0;
      String longitudeText = "";
      int itemIndex = 0;

      while(true) {
         // Each item is read through searches that start at its <item> and are not bounded by
         // </item>. A tag missing from one item is therefore taken from a later one.
         itemStart = feedText.indexOf("<item>", itemStart);
         if (itemStart == -1) {
            break;
         }

         int titleStart = feedText.indexOf("<title>", itemStart);
         if (titleStart != -1) {
            int titleEnd = feedText.indexOf("</title>", titleStart);
            if (titleEnd != -1) {
               titleStart += 7;
               String rssTitle = removeControlChars(feedText.substring(titleStart, titleEnd));
               // Only the first item decides here. A no-storm notice becomes stormName, and any
               // other title clears resetStormList.
               if (itemIndex == 0) {
                  if (!rssTitle.startsWith("There are no") && !rssTitle.startsWith("The Atlantic hurricane")) {
                     resetStormList = false;
                  } else {
                     stormName = rssTitle;
                  }
               }

               int summaryIndex = rssTitle.indexOf("Summary");
               if (summaryIndex != -1) {
                  // A Summary item saves the storm in progress before it starts a new record.
                  if (hasPreviousSummary) {
                     this.saveCurrentStorm(stormInfo);
                  } else {
                     hasPreviousSummary = true;
                  }

                  this.currentStorm = new DetailRecord();
                  record = this.currentStorm;
                  record.shapeUrl = "";
                  record.trackUrl = "";
                  record.coneUrl = "";
                  record.warningsUrl = "";
                  record.bestTrackUrl = "";
                  record.link = "";
                  summaryFound = true;
                  // The name is the text after "for" up to "(". If the title also has a "-", the
                  // text after the dash replaces it.
                  int forIndex = rssTitle.indexOf("for");
                  if (forIndex != -1) {
                     int parenIndex = rssTitle.indexOf("(");
                     if (parenIndex != -1) {
                        forIndex += 3;
                        stormName = rssTitle.substring(forIndex, parenIndex).trim();
                     }
                  }

                  int dashIndex = rssTitle.indexOf("-");
                  if (dashIndex != -1) {
                     int parenIndex = rssTitle.indexOf("(");
                     if (parenIndex != -1) {
                        ++dashIndex;
                        stormName = rssTitle.substring(dashIndex, parenIndex).trim();
                     }
                  }

                  // The id is the text after the slash that follows "Summary", up to ")" less four
                  // characters: "/AL09WXYZ)" gives "AL09".
                  int slashIndex = rssTitle.indexOf(47, summaryIndex);
                  if (slashIndex != -1) {
                     int closeIndex = rssTitle.indexOf(")", slashIndex);
                     if (closeIndex != -1) {
                        ++slashIndex;
                        closeIndex -= 4;
                        stormId = rssTitle.substring(slashIndex, closeIndex);
                     }
                  }

                  int linkStart = feedText.indexOf("<link>", itemStart);
                  if (linkStart != -1) {
                     int linkEnd = feedText.indexOf("</link>", linkStart);
                     if (linkEnd != -1) {
                        linkStart += 6;
                        summaryLink = feedText.substring(linkStart, linkEnd).trim();
                     }
                  }

                  if (summaryLink != null && summaryLink.length() > 0) {
                     this.currentStorm.link = summaryLink;
                  }

                  StringBuffer positionBuffer = new StringBuffer();
                  stormInfo = new StringBuffer();
                  // <nhc:center> holds "lat, lon", and the pair is stored as "lat~lon" in
                  // stormCoordinates.
                  int centerStart = feedText.indexOf("<nhc:center>", itemStart);
                  if (centerStart != -1) {
                     int commaIndex = feedText.indexOf(",", centerStart);
                     boolean hasCenter;
                     if (commaIndex != -1) {
                        int latitudeStart = centerStart + 12;
                        // An empty latitude leaves out the name, the Location text and the
                        // coordinate entry. A centre with no comma builds the Location text from
                        // the values last read.
                        if (latitudeStart == commaIndex) {
                           hasCenter = false;
                        } else {
                           latitudeText = feedText.substring(latitudeStart, commaIndex).trim();
                           positionBuffer.append(latitudeText);
                           ++centerStart;
                           int centerEnd = feedText.indexOf("<", centerStart);
                           if (centerEnd != -1) {
                              positionBuffer.append("~");
                              ++commaIndex;
                              longitudeText = feedText.substring(commaIndex, centerEnd).trim();
                              positionBuffer.append(longitudeText);
                              this.stormCoordinates.add(positionBuffer.toString());
                           }

                           hasCenter = true;
                        }
                     } else {
                        hasCenter = true;
                     }

                     if (hasCenter) {
                        stormInfo = new StringBuffer();
                        // The dialog text is tilde-separated: name, Location, Movement, Maximum
                        // Winds, Pressure and time. With latitude "25" and longitude "-80.5" the
                        // location reads "25.0 N, 80.5 W", because a value without a decimal point
                        // gets ".0" and the longitude's first character is dropped.
                        stormInfo.append(stormName);
                        stormInfo.append("~Location: ");
                        stormInfo.append(latitudeText);
                        if (latitudeText.indexOf(46) == -1) {
                           stormInfo.append(".0");
                        }

                        stormInfo.append(" N, ");
                        stormInfo.append(longitudeText.substring(1));
                        if (longitudeText.indexOf(46) == -1) {
                           stormInfo.append(".0");
                        }

                        stormInfo.append(" W");
                     }

                     // A missing movement, wind or pressure tag leaves out that value and the "~"
                     // after it, so the next label follows directly.
                     stormInfo.append("~Movement: ");
                     int movementStart = feedText.indexOf("<nhc:movement>", itemStart);
                     if (movementStart != -1) {
                        int movementEnd = feedText.indexOf("<", movementStart + 1);
                        if (movementEnd != -1) {
                           movementStart += 14;
                           stormInfo.append(feedText.substring(movementStart, movementEnd));
                           stormInfo.append("~");
                        }
                     }

                     stormInfo.append("Maximum Winds: ");
                     int windStart = feedText.indexOf("<nhc:wind>", itemStart);
                     if (windStart != -1) {
                        int windEnd = feedText.indexOf("<", windStart + 1);
                        if (windEnd != -1) {
                           windStart += 10;
                           stormInfo.append(feedText.substring(windStart, windEnd));
                           stormInfo.append("~");
                        }
                     }

                     stormInfo.append("Pressure: ");
                     int pressureStart = feedText.indexOf("<nhc:pressure>", itemStart);
                     if (pressureStart != -1) {
                        int pressureEnd = feedText.indexOf("<", pressureStart + 1);
                        if (pressureEnd != -1) {
                           pressureStart += 14;
                           stormInfo.append(feedText.substring(pressureStart, pressureEnd));
                           stormInfo.append("~");
                        }
                     }

                     int dateStart = feedText.indexOf("<nhc:datetime>", itemStart);
                     if (dateStart != -1) {
                        int dateEnd = feedText.indexOf("<", dateStart + 1);
                        if (dateEnd != -1) {
                           dateStart += 14;
                           stormInfo.append(removeControlChars(feedText.substring(dateStart, dateEnd)));
                        }
                     }
                  }
               }

               // An ATCF item whose name matches the current storm starts nothing new, and the
               // summary's text stays.
               if (rssTitle.indexOf("ATCF XML Prototype") != -1) {
                  int dashIndex = rssTitle.indexOf("-");
                  if (dashIndex != -1) {
                     int parenIndex = rssTitle.indexOf("(", dashIndex);
                     if (parenIndex != -1) {
                        atcfName = rssTitle.substring(dashIndex + 1, parenIndex).trim();
                        // A different name means a storm without a summary. The flag is cleared,
                        // and the four characters after the slash become the pending id.
                        if (!atcfName.equals(stormName)) {
                           summaryFound = false;
                           int slashIndex = rssTitle.indexOf("/", dashIndex);
                           if (slashIndex != -1) {
                              atcfId = rssTitle.substring(slashIndex + 1, slashIndex + 5);
                           }
                        }
                     }
                  }

                  // A storm in progress is saved first, and then the pending name and id take
                  // over. stormInfo is cleared so the details are fetched below.
                  if (!summaryFound) {
                     if (hasPreviousSummary) {
                        this.saveCurrentStorm(stormInfo);
                        hasPreviousSummary = true;
                        stormName = atcfName;
                        stormId = atcfId;
                        stormInfo = null;
                     } else {
                        hasPreviousSummary = true;
                     }

                     this.currentStorm = new DetailRecord();
                     record = this.currentStorm;
                     record.shapeUrl = "";
                     record.trackUrl = "";
                     record.coneUrl = "";
                     record.warningsUrl = "";
                     record.bestTrackUrl = "";
                     record.link = "";
                  }

                  // Fallbacks for the first storm of a feed, whose name and id are not taken over
                  // above.
                  if (stormName == null || stormName.equals("")) {
                     int nameDash = rssTitle.indexOf("-");
                     if (nameDash != -1) {
                        int nameParen = rssTitle.indexOf("(");
                        if (nameParen != -1) {
                           ++nameDash;
                           stormName = rssTitle.substring(nameDash, nameParen).trim();
                        }
                     }
                  }

                  // The literal text "null" also counts as no id.
                  if (stormId == null || stormId.equals("null") || stormId.length() <= 0) {
                     int idSlash = rssTitle.indexOf(47);
                     if (idSlash != -1) {
                        int idClose = rssTitle.indexOf(")", idSlash);
                        if (idClose != -1) {
                           ++idSlash;
                           idClose -= 4;
                           stormId = rssTitle.substring(idSlash, idClose);
                        }
                     }
                  }

                  // Without text from a summary, the item's link is fetched, and its XML tags
                  // supply the location, speed, intensity, pressure and local time.
                  if (stormInfo == null) {
                     stormInfo = new StringBuffer();
                     int linkStart = feedText.indexOf("<link>", itemStart);
                     if (linkStart != -1) {
                        int linkEnd = feedText.indexOf("</link>", linkStart);
                        if (linkEnd != -1) {
                           StringBuffer responseBuffer = new StringBuffer();
                           String[] errorText = new String[1];
                           linkStart += 6;
                           detailLink = feedText.substring(linkStart, linkEnd).trim();
                           this.textThread = new HttpGetRetryThread(responseBuffer, detailLink, errorText);
                           this.textThread.start();

                           // The parsing thread yields until HttpGetRetryThread.isFinished()
                           // reports the request done. Any errorText skips the details and leaves
                           // stormInfo empty.
                           while(!HttpGetRetryThread.isFinished()) {
                              Thread.yield();
                           }

                           if (errorText[0] == null || errorText[0].equals("")) {
                              StringBuffer positionBuffer = new StringBuffer();
                              int latitudeStart = responseBuffer.indexOf("<centerLocLatitude>");
                              if (latitudeStart != -1) {
                                 int latitudeEnd = responseBuffer.indexOf("<", latitudeStart + 2);
                                 if (latitudeEnd != -1) {
                                    latitudeStart += 19;
                                    latitudeText = responseBuffer.substring(latitudeStart, latitudeEnd).trim();
                                    positionBuffer.append(latitudeText);
                                    int longitudeStart = responseBuffer.indexOf("<centerLocLongitude>");
                                    if (longitudeStart != -1) {
                                       int longitudeEnd = responseBuffer.indexOf("<", longitudeStart + 1);
                                       if (longitudeEnd != -1) {
                                          positionBuffer.append("~");
                                          longitudeStart += 20;
                                          longitudeText = responseBuffer.substring(longitudeStart, longitudeEnd).trim();
                                          positionBuffer.append(longitudeText);
                                          this.stormCoordinates.add(positionBuffer.toString());
                                       }
                                    }
                                 }
                              }

                              // Same layout as the summary text, but speed and winds are in Mph
                              // and pressure is in Mb. Each value appears only when its tag is
                              // present.
                              stormInfo = new StringBuffer();
                              stormInfo.append(stormName);
                              stormInfo.append("~Location: ");
                              stormInfo.append(latitudeText);
                              if (latitudeText.indexOf(46) == -1) {
                                 stormInfo.append(".0");
                              }

                              stormInfo.append(" N, ");
                              stormInfo.append(longitudeText.substring(1));
                              if (longitudeText.indexOf(46) == -1) {
                                 stormInfo.append(".0");
                              }

                              stormInfo.append(" W");
                              int speedStart = responseBuffer.indexOf("<systemSpeedMph>");
                              if (speedStart != -1) {
                                 int speedEnd = responseBuffer.indexOf("<", speedStart + 1);
                                 if (speedEnd != -1) {
                                    speedStart += 16;
                                    String speedText = responseBuffer.substring(speedStart, speedEnd).trim();
                                    stormInfo.append("~Movement: ");
                                    stormInfo.append(speedText);
                                    stormInfo.append(" Mph");
                                 }
                              }

                              int intensityStart = responseBuffer.indexOf("<systemIntensityMph>");
                              if (intensityStart != -1) {
                                 int intensityEnd = responseBuffer.indexOf("<", intensityStart + 1);
                                 if (intensityEnd != -1) {
                                    intensityStart += 20;
                                    String intensityText = responseBuffer.substring(intensityStart, intensityEnd).trim();
                                    stormInfo.append("~Maximum Winds: ");
                                    stormInfo.append(intensityText);
                                    stormInfo.append(" Mph");
                                 }
                              }

                              int pressureStart = responseBuffer.indexOf("<systemMslpMb>");
                              if (pressureStart != -1) {
                                 int pressureEnd = responseBuffer.indexOf("<", pressureStart + 1);
                                 if (pressureEnd != -1) {
                                    pressureStart += 14;
                                    String pressureText = responseBuffer.substring(pressureStart, pressureEnd).trim();
                                    stormInfo.append("~Pressure : ");
                                    stormInfo.append(pressureText);
                                    stormInfo.append(" Mb");
                                 }
                              }

                              int timeStart = responseBuffer.indexOf("<messageDateTimeLocalStr>");
                              if (timeStart != -1) {
                                 int timeEnd = responseBuffer.indexOf("<", timeStart + 1);
                                 if (timeEnd != -1) {
                                    timeStart += 25;
                                    String timeText = responseBuffer.substring(timeStart, timeEnd).trim();
                                    stormInfo.append("~");
                                    stormInfo.append(timeText);
                                 }
                              }
                           }
                        }
                     }
                  }

                  // The fetched link becomes the storm's page link only when no summary link was
                  // set and it contains "_graphics". detailLink keeps its value from earlier
                  // items.
                  if ((this.currentStorm.link == null || this.currentStorm.link.length() <= 0) && detailLink.indexOf("_graphics") != -1) {
                     this.currentStorm.link = detailLink;
                  }
               }

               // Each link item attaches its address to the current storm and to the matching
               // list. A storm ends up with the last link of each kind.
               if (rssTitle.indexOf("Forecast Track") != -1) {
                  int linkStart = feedText.indexOf("<link>", itemStart);
                  if (linkStart != -1) {
                     int linkEnd = feedText.indexOf("</link>", linkStart);
                     if (linkEnd != -1) {
                        linkStart += 6;
                        String trackUrl = removeControlChars(feedText.substring(linkStart, linkEnd));
                        this.currentStorm.trackUrl = trackUrl;
                        this.trackUrls.add(trackUrl);
                     }
                  }
               }

               if (rssTitle.indexOf("Cone of Uncertainty") != -1) {
                  int linkStart = feedText.indexOf("<link>", itemStart);
                  if (linkStart != -1) {
                     int linkEnd = feedText.indexOf("</link>", linkStart);
                     if (linkEnd != -1) {
                        linkStart += 6;
                        String coneUrl = removeControlChars(feedText.substring(linkStart, linkEnd));
                        this.currentStorm.coneUrl = coneUrl;
                        this.coneUrls.add(coneUrl);
                     }
                  }
               }

               if (rssTitle.indexOf("Forecast [shp]") != -1) {
                  int linkStart = feedText.indexOf("<link>", itemStart);
                  if (linkStart != -1) {
                     int linkEnd = feedText.indexOf("</link>", linkStart);
                     if (linkEnd != -1) {
                        linkStart += 6;
                        String shapeUrl = removeControlChars(feedText.substring(linkStart, linkEnd));
                        this.currentStorm.shapeUrl = shapeUrl;
                        this.shapeUrls.add(shapeUrl);
                     }
                  }
               }

               // Both best-track titles fill the same field and list.
               int bestTrackIndex = rssTitle.indexOf("Best Track Points");
               int trackPointsIndex = rssTitle.indexOf("Track Points [kmz]");
               if (bestTrackIndex != -1 || trackPointsIndex != -1) {
                  int linkStart = feedText.indexOf("<link>", itemStart);
                  if (linkStart != -1) {
                     int linkEnd = feedText.indexOf("</link>", linkStart);
                     if (linkEnd != -1) {
                        linkStart += 6;
                        String bestTrackUrl = removeControlChars(feedText.substring(linkStart, linkEnd));
                        this.currentStorm.bestTrackUrl = bestTrackUrl;
                        this.bestTrackUrls.add(bestTrackUrl);
                     }
                  }
               }

               if (rssTitle.indexOf("Watches/Warnings [kmz]") != -1) {
                  int linkStart = feedText.indexOf("<link>", itemStart);
                  if (linkStart != -1) {
                     int linkEnd = feedText.indexOf("</link>", linkStart);
                     if (linkEnd != -1) {
                        linkStart += 6;
                        String warningsUrl = removeControlChars(feedText.substring(linkStart, linkEnd));
                        this.currentStorm.warningsUrl = warningsUrl;
                        this.watchUrls.add(warningsUrl);
                     }
                  }
               }
            }
         }

         // Stepping past "<item>" keeps the next search from finding the same item again.
         ++itemStart;
         ++itemIndex;
      }

      // The last storm has no following start, so it is saved here.
      if (hasPreviousSummary) {
         this.saveCurrentStorm(stormInfo);
      }
   }

   // Applies the map settings once the map is available and centres it on the stored or default position.
   private void setUpMap(GoogleMap map) {
      this.globals = (Globals)this.getApplicationContext();
      this.globals.googleMap = this.googleMap;
      this.googleMap = map;
      UiSettings settings = this.googleMap.getUiSettings();
      settings.setZoomControlsEnabled(false);
      settings.setCompassEnabled(false);
      settings.setMyLocationButtonEnabled(false);
      settings.setMapToolbarEnabled(false);
      this.googleMap.setTrafficEnabled(false);
      // Map type 2 is GoogleMap.MAP_TYPE_SATELLITE.
      this.googleMap.setMapType(2);
      boolean hasCenter = true;
      LatLng center;
      // The saved camera target is used once. Clearing the flag makes later map-ready calls use
      // centerLatitude and centerLongitude instead.
      if (cameraFromPrefs) {
         center = initialCenter;
         cameraFromPrefs = false;
      } else {
         // A latitude of exactly 0 means no centre was chosen, and the camera is not moved.
         if (centerLatitude == 0.0D) {
            hasCenter = false;
         }

         center = new LatLng(centerLatitude, centerLongitude);
      }

      if (hasCenter) {
         // The zoom here is always 5.
         this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 5.0F));
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.appContext = this;
      // bHaveTags is cleared at each creation. It gates the one-time track-model hint at the end
      // of onResume.
      SharedPreferences.Editor editor = this.appContext.getSharedPreferences("Weather_Prefs", 0).edit();
      editor.putBoolean("bHaveTags", false);
      editor.commit();
      centerLatitude = 0.0D;
      centerLongitude = 0.0D;
      // Forces the city, station and ATCF data to load again, and starts with empty caches and
      // basin state.
      this.globals = (Globals)this.appContext.getApplicationContext();
      Globals appGlobals = this.globals;
      appGlobals.cityLoaded = false;
      appGlobals.currentCity = "xxxx";
      appGlobals.stationLoaded = false;
      appGlobals.currentStation = "xxxx";
      appGlobals.atcfLoaded = false;
      appGlobals.disturbancesReady = false;
      appGlobals.cache = new Hashtable();
      appGlobals = this.globals;
      appGlobals.cache = new Hashtable();
      this.globals.secondaryCache = new Hashtable();
      this.globals.tertiaryCache = new Hashtable();
      atlanticActive = 0;
      eastPacificActive = 0;
      centralPacificActive = 0;
      nearestAtlanticIndex = -1;
      nearestPacificIndex = -1;
      summaryFound = false;
      hasSelectedModel = false;
      defaultCoastKey = "xxxx";
      firstLaunch = true;
      this.globals.basinState = new int[]{0, 0, 0};
      this.setContentView(R.layout.nu_mapview);
      this.actionBar = this.getSupportActionBar();
      ActionBar bar = this.actionBar;
      if (bar != null) {
         bar.setDisplayShowHomeEnabled(false);
         this.actionBar.setDisplayShowTitleEnabled(false);
         this.actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(128, 0, 0, 0)));
      }

      // The MapView gets the saved state first. The map arrives later through getMapAsync, and
      // setUpMap runs then.
      this.mapView = (StormMapView)this.findViewById(R.id.mapview);
      this.mapView.onCreate(savedInstanceState);

      try {
         MapsInitializer.initialize(this);
      } catch (Exception e) {
      }

      this.mapView.getMapAsync(new OnMapReadyCallback() {
         @Override
         public final void onMapReady(GoogleMap map) {
            StormAppCompat.this.setUpMap(map);
         }
      });
      this.globals = (Globals)this.appContext.getApplicationContext();
      ArrayList outlooks = this.globals.outlooks;
      // The outlook feed is downloaded only when no outlooks are cached. Otherwise nhcFeedLoaded
      // is still true from the run that cached them, so the wait below ends at once.
      if (outlooks == null || outlooks.size() <= 0) {
         nhcFeedLoaded = false;
         this.nhcFeedThread = new StormAppCompat.NhcFeedThread();
         this.nhcFeedThread.start();
      }

      coastDataReady = false;
      // TextSourcesThread and StormListThread run alongside everything after this point; onResume
      // waits for their flags.
      this.textSourcesThread = new StormAppCompat.TextSourcesThread();
      this.textSourcesThread.start();
      tropicalDataLoaded = false;
      this.stormListThread = new StormAppCompat.StormListThread();
      this.stormListThread.start();

      // Blocks the main thread in 100 ms steps until NhcFeedThread ends, because the outlooks and
      // basin status it stores are read next.
      while(!nhcFeedLoaded) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      this.globals = (Globals)this.appContext.getApplicationContext();
      // stormHighlights is the static list that NhcFeedThread fills through parseForecastText.
      this.globals.outlooks = stormHighlights;
      trackDataReady = false;
      // KmzThread starts only now because it reads globals.outlookStatus, which NhcFeedThread
      // stores.
      this.kmzThread = new StormAppCompat.KmzThread();
      this.kmzThread.start();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.action_bar_menu, menu);
      return true;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      this.mapView.onDestroy();
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
      this.mapView.onLowMemory();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The action_menu item opens or closes the gallery menu according to globals.menuVisible;
      // other items get the default handling.
      int itemId = item.getItemId();
      this.globals = (Globals)this.getApplicationContext();
      boolean menuShown = this.globals.menuVisible;
      if (itemId == R.id.action_menu) {
         if (menuShown) {
            WeatherUtils.hideMenu(this.appContext);
         } else {
            WeatherUtils.showMenu(this.appContext);
         }

         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      // Saves the camera target and zoom into globals. onResume restores them through
      // initialCenter when from_preferences is set.
      GoogleMap map = this.googleMap;
      if (map != null) {
         CameraPosition position = map.getCameraPosition();
         LatLng target = position.target;
         float zoom = position.zoom;
         this.globals = (Globals)this.appContext.getApplicationContext();
         Globals appGlobals = this.globals;
         appGlobals.selectedPoint = target;
         appGlobals.density = zoom;
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // Per-resume state is cleared before the lists and counts are rebuilt.
      nearestStormBasin = "";
      selectedTrackIndex = -1;
      selectedPointIndex = -1;
      atlanticForming = 0;
      eastPacificForming = 0;
      centralPacificForming = 0;
      this.mapView = (StormMapView)this.findViewById(R.id.mapview);
      this.globals = (Globals)this.appContext.getApplicationContext();
      System.gc();
      DisplayMetrics metrics = new DisplayMetrics();
      this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      this.globals.screenWidth = metrics.widthPixels;
      // menuEnabled decides whether the gallery row is shown. menuVisible tells whether the menu
      // is already open, which chooses between showMenu, buildMenu and hideMenu.
      boolean galleryVisible = this.globals.menuEnabled;
      boolean menuShown = this.globals.menuVisible;
      HorizontalScrollView scrollView = (HorizontalScrollView)this.findViewById(R.id.hscrollview);
      if (galleryVisible) {
         scrollView.setVisibility(View.VISIBLE);
      } else {
         scrollView.setVisibility(View.GONE);
      }

      LinearLayout gallery = (LinearLayout)this.findViewById(R.id.hsvgallery);
      Globals appGlobals = this.globals;
      appGlobals.layoutRoot = gallery;
      appGlobals.scrollView = scrollView;
      if (galleryVisible) {
         if (!menuShown) {
            WeatherUtils.showMenu(this.appContext);
         } else {
            WeatherUtils.buildMenu(this.appContext);
         }
      } else if (menuShown) {
         WeatherUtils.hideMenu(this.appContext);
      }

      SharedPreferences weatherPreferences = this.getSharedPreferences("Weather_Prefs", 0);
      // current_coast picks the basin for the camera and the summary: 0 Atlantic, 1 eastern
      // Pacific, 2 central Pacific. CoastListThread can switch it to 1.
      int currentCoast = weatherPreferences.getInt("current_coast", 0);
      weatherPreferences.edit();
      selectedStormKey = "";
      // Removes in place, keeping the index after a removal so the entry that shifts into the slot
      // is checked.
      ArrayList markers = mapMarkers;
      if (markers != null && markers.size() > 0) {
         int markerIndex = 0;

         while(markerIndex < mapMarkers.size()) {
            if (((StormFeature)mapMarkers.get(markerIndex)).type == 2) {
               mapMarkers.remove(markerIndex);
               continue;
            }

            ++markerIndex;
         }
      }

      // When markers remain, the stored list is reused and the rebuild further down is skipped.
      hasStoredStorms = false;
      ArrayList storedMarkers = mapMarkers;
      if (storedMarkers != null && storedMarkers.size() > 0) {
         hasStoredStorms = true;
      }

      if (!hasStoredStorms) {
         resetStormList = true;
         this.globals = (Globals)this.getApplicationContext();
      }

      // Building the storm list, the basin counts and the storm texts need all three basin feeds
      // parsed, so this waits for TextSourcesThread (stored storms or not).
      while(!coastDataReady) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      // The settings pick the model family by prefix and the variant by "Ensemble" or "Late". A
      // loader runs only with "Track Model" tracking and only when that variant has no cached
      // tracks.
      SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this.appContext);
      String stormModel = defaultPreferences.getString("stormModel", "Automated Tropical Cyclone Forecast");
      String stormTracking = defaultPreferences.getString("stormTracking", "Combined");
      // This pref keeps the track-model hint at the end from appearing once track models have been
      // chosen.
      if (stormTracking.equals("Track Model")) {
         SharedPreferences.Editor trackEditor = this.getSharedPreferences("Weather_Prefs", 0).edit();
         trackEditor.putBoolean("bHaveSelectedTrackModel", true);
         trackEditor.commit();
      }

      // Starts true, so the flag reads as done when no loader is needed; each branch that starts a
      // loader clears it.
      trackModelsLoaded = true;
      if (stormModel.startsWith("Automated") && stormTracking.equals("Track Model")) {
         ArrayList modelTracks;
         if (stormModel.contains("Ensemble")) {
            modelTracks = this.globals.atcfEnsembleTracks;
         } else {
            modelTracks = this.globals.atcfTracks;
         }

         // ATCF tracks need the file list first. CoastListThread must set coastListLoaded before
         // AtcfThread starts, and the main thread sleeps in 250 ms steps meanwhile.
         if (modelTracks == null || modelTracks.size() == 0) {
            coastListLoaded = false;
            this.coastThread = new StormAppCompat.CoastListThread();
            this.coastThread.start();

            do {
               try {
                  Thread.sleep(250L);
               } catch (InterruptedException e) {
               }
            } while(!coastListLoaded);

            trackModelsLoaded = false;
            this.atcfThread = new StormAppCompat.AtcfThread();
            this.atcfThread.start();
         }
      } else if (stormModel.startsWith("University") && stormTracking.equals("Track Model")) {
         ArrayList modelTracks;
         if (stormModel.contains("Late")) {
            modelTracks = this.globals.universityLateTracks;
         } else if (stormModel.contains("Ensemble")) {
            modelTracks = this.globals.universityEnsembleTracks;
         } else {
            modelTracks = this.globals.universityTracks;
         }

         // University tracks need the probed address list. After universityListReady, one loader
         // downloads the addresses of the chosen variant.
         if (modelTracks == null || modelTracks.size() == 0) {
            universityListReady = false;
            trackModelsLoaded = false;
            this.universityThread = new StormAppCompat.UrlProbeThread();
            this.universityThread.start();

            while(!universityListReady) {
               try {
                  Thread.sleep(250L);
               } catch (InterruptedException e) {
               }
            }

            if (stormModel.contains("Late")) {
               this.lateThread = new StormAppCompat.LateTrackThread();
               this.lateThread.start();
            } else if (stormModel.contains("Ensemble")) {
               this.ensembleThread = new StormAppCompat.EnsembleTrackThread();
               this.ensembleThread.start();
            } else {
               this.trackModelThread = new StormAppCompat.TrackModelThread();
               this.trackModelThread.start();
            }
         }
      } else if (stormModel.startsWith("South") && stormTracking.equals("Track Model")) {
         ArrayList modelTracks;
         if (stormModel.contains("Ensemble")) {
            modelTracks = this.globals.southEnsembleTracks;
         } else {
            modelTracks = this.globals.southTracks;
         }

         // The south family needs a single KML, which SingleKmlThread downloads and splits.
         if (modelTracks == null || modelTracks.size() == 0) {
            trackModelsLoaded = false;
            this.southThread = new StormAppCompat.SingleKmlThread();
            this.southThread.start();
         }
      }

      // Marks the outlook point closest to an active tropical storm, and its matching area, so they are not drawn twice.
      ArrayList titles = this.stormTitles;
      if (titles != null && titles.size() > 0) {
         String[] coordParts = new String[2];
         int pointRecordIndex = 0;
         int areaRecordIndex = 0;
         boolean foundPoint = false;
         boolean highlight = false;
         double stormLongitude = 0.0D;
         double stormLatitude = 0.0D;

         for(int titleIndex = 0; titleIndex < this.stormTitles.size(); ++titleIndex) {
            String title = (String)this.stormTitles.get(titleIndex);
            // Only titles with these prefixes are matched, and only when a coordinate entry exists
            // at the same index.
            if ((title.startsWith("Subtropical Cyclone") || title.startsWith("Tropical Depression") || title.startsWith("Subtropical Depression") || title.startsWith("Subtropical Storm") || title.startsWith("Tropical Cyclone") || title.startsWith("Potential Tropical Cyclone") || title.startsWith("Tropical Disturbance")) && titleIndex >= 0 && titleIndex < this.stormCoordinates.size()) {
               String stormPosition = (String)this.stormCoordinates.get(titleIndex);
               int separatorIndex = stormPosition.indexOf("~");
               if (separatorIndex != -1) {
                  coordParts[0] = stormPosition.substring(0, separatorIndex);
                  coordParts[1] = stormPosition.substring(separatorIndex + 1);
               }

               // The part that starts with "-" is taken as the longitude and the other part as the
               // latitude. A parse failure keeps the previous storm's values.
               try {
                  String latitudePart;
                  if (coordParts[0].charAt(0) == '-') {
                     stormLongitude = Double.parseDouble(coordParts[0]);
                     latitudePart = coordParts[1];
                  } else {
                     stormLongitude = Double.parseDouble(coordParts[1]);
                     latitudePart = coordParts[0];
                  }

                  stormLatitude = Double.parseDouble(latitudePart);
               } catch (NumberFormatException e) {
               }

               double nearestDistance = 99999.0D;
               // Each storm looks for its own point: one found for an earlier storm is not this one's.
               foundPoint = false;
               ArrayList records = trackRecords;
               if (records != null && records.size() > 0) {
                  String nearestBasin = "";
                  int nearestNumber = 0;
                  int nearestIndex = 0;

                  // Among the kind-3 points of all basins, the one with the smallest haversine
                  // distance to the storm is kept, using the same "-" rule to order its numbers.
                  for(int recordIndex = 0; recordIndex < trackRecords.size(); ++recordIndex) {
                     ForecastPeriod forecastPeriod = (ForecastPeriod)trackRecords.get(recordIndex);
                     if (forecastPeriod.kind == 3) {
                        String center = forecastPeriod.center;
                        String basin = forecastPeriod.basin;
                        int disturbanceNumber = forecastPeriod.disturbanceNumber;
                        int centerSeparator = center.indexOf("~");
                        if (centerSeparator != -1) {
                           coordParts[0] = center.substring(0, centerSeparator);
                           coordParts[1] = center.substring(centerSeparator + 1);
                        }

                        double pointLongitude = 0.0D;
                        double pointLatitude = 0.0D;

                        try {
                           if (coordParts[0].charAt(0) == '-') {
                              pointLongitude = Double.parseDouble(coordParts[0]);
                              pointLatitude = Double.parseDouble(coordParts[1]);
                           } else {
                              pointLongitude = Double.parseDouble(coordParts[1]);
                              pointLatitude = Double.parseDouble(coordParts[0]);
                           }
                        } catch (NumberFormatException e) {
                        }

                        // Haversine distance in kilometres.
                        double latitudeDelta = Math.toRadians(pointLatitude - stormLatitude);
                        double longitudeDelta = Math.toRadians(pointLongitude - stormLongitude);
                        double stormLatitudeRadians = Math.toRadians(stormLatitude);
                        double pointLatitudeRadians = Math.toRadians(pointLatitude);
                        double halfLatitude = latitudeDelta / 2.0D;
                        double latitudeTerm = Math.sin(halfLatitude) * Math.sin(halfLatitude);
                        double halfLongitude = longitudeDelta / 2.0D;
                        double distance = Math.asin(Math.sqrt(latitudeTerm + Math.sin(halfLongitude) * Math.sin(halfLongitude) * Math.cos(stormLatitudeRadians) * Math.cos(pointLatitudeRadians))) * 2.0D * 6372.8D;
                        if (distance < nearestDistance) {
                           nearestNumber = disturbanceNumber;
                           nearestIndex = recordIndex;
                           nearestBasin = basin;
                           nearestDistance = distance;
                        }
                     }
                  }

                  // A point within 350 km counts as this storm's point. Its area is the kind-0
                  // record with the same basin and disturbance number.
                  if (nearestDistance < 350.0D) {
                     nearestStormBasin = nearestBasin;
                     pointRecordIndex = nearestIndex;
                     foundPoint = true;
                     highlight = true;
                  }

                  if (foundPoint) {
                     for(int recordIndex = 0; recordIndex < trackRecords.size(); ++recordIndex) {
                        ForecastPeriod forecastPeriod = (ForecastPeriod)trackRecords.get(recordIndex);
                        if (forecastPeriod.kind == 0 && forecastPeriod.basin.equals(nearestBasin) && forecastPeriod.disturbanceNumber == nearestNumber) {
                           areaRecordIndex = recordIndex;
                           highlight = true;
                           break;
                        }
                     }
                  }
               }
            }
         }

         // Only one point index and one area index are kept, so the flags go to the match of the
         // last storm that found one. Flagged records are left out of the outline and point lists
         // below.
         if (highlight) {
            for(int recordIndex = 0; recordIndex < trackRecords.size(); ++recordIndex) {
               ForecastPeriod forecastPeriod = (ForecastPeriod)trackRecords.get(recordIndex);
               if (recordIndex == areaRecordIndex || recordIndex == pointRecordIndex) {
                  forecastPeriod.matched = true;
               }
            }

            this.globals = (Globals)this.getApplicationContext();
            this.globals.disturbances = trackRecords;
         }
      }

      SharedPreferences appPreferences = this.getSharedPreferences("Weather_Prefs", 0);
      // Returning from settings restores the camera saved in onPause. Otherwise the coast picks a
      // preset centre at zoom 5.
      if (appPreferences.getBoolean("from_preferences", false)) {
         SharedPreferences.Editor preferencesEditor = appPreferences.edit();
         preferencesEditor.putBoolean("from_preferences", false);
         preferencesEditor.commit();
         this.globals = (Globals)this.appContext.getApplicationContext();
         initialCenter = this.globals.selectedPoint;
         zoomLevel = 5.0F;
         zoomLevel = this.globals.density;
         cameraFromPrefs = true;
      } else if (currentCoast == 0) {
         // Regions 2 and 3 use the second preset of each coast.
         int region = this.selectedRegion;
         if (region != 3 && region != 2) {
            centerLatitude = 28.85D;
            centerLongitude = -74.0D;
         } else {
            centerLatitude = 30.688D;
            centerLongitude = -72.049D;
         }

         zoomLevel = 5.0F;
      } else if (currentCoast == 1) {
         int region = this.selectedRegion;
         if (region != 3 && region != 2) {
            centerLatitude = 23.48D;
            centerLongitude = -122.08D;
         } else {
            centerLatitude = 27.91D;
            centerLongitude = -119.553D;
         }

         zoomLevel = 5.0F;
      } else if (currentCoast == 2) {
         int region = this.selectedRegion;
         if (region != 3 && region != 2) {
            centerLatitude = 19.69D;
            centerLongitude = -152.5D;
         } else {
            centerLatitude = 19.656D;
            centerLongitude = -155.677D;
         }

         zoomLevel = 5.0F;
      }

      StringBuffer summaryText = null;
      forecastTracks = null;
      forecastPoints = null;

      // The outlook records must be complete before they are read, so this waits for KmzThread in
      // 250 ms steps.
      while(!trackDataReady) {
         try {
            Thread.sleep(250L);
         } catch (InterruptedException e) {
         }
      }

      this.globals = (Globals)this.appContext.getApplicationContext();
      Globals readyGlobals = this.globals;
      ArrayList records = trackRecords;
      readyGlobals.disturbances = records;
      readyGlobals.disturbancesReady = true;
      // Unmatched areas and points become WeatherMetric entries that point back to their record
      // index.
      if (records != null && records.size() > 0) {
         int pointCount = -1;
         int areaCount = -1;

         for(int recordIndex = 0; recordIndex < trackRecords.size(); ++recordIndex) {
            ForecastPeriod forecastPeriod = (ForecastPeriod)trackRecords.get(recordIndex);
            WeatherMetric metric;
            ArrayList targetList;
            if (forecastPeriod.kind == 0) {
               if (forecastPeriod.matched) {
                  continue;
               }

               // Area numbering skips matched areas, while point numbering below counts them. With
               // the first point matched, the second point gets kindIndex 1; with the first area
               // matched, the second area gets 0.
               ++areaCount;
               if (forecastTracks == null) {
                  forecastTracks = new ArrayList();
               }

               metric = new WeatherMetric();
               metric.coords = forecastPeriod.outline;
               metric.basin = forecastPeriod.basin;
               metric.recordIndex = recordIndex;
               metric.kindIndex = areaCount;
               targetList = forecastTracks;
            } else {
               if (forecastPeriod.kind != 3) {
                  continue;
               }

               ++pointCount;
               if (forecastPeriod.matched) {
                  continue;
               }

               if (forecastPoints == null) {
                  forecastPoints = new ArrayList();
               }

               metric = new WeatherMetric();
               metric.coords = forecastPeriod.center;
               metric.basin = forecastPeriod.basin;
               metric.recordIndex = recordIndex;
               metric.kindIndex = pointCount;
               targetList = forecastPoints;
            }

            targetList.add(metric);
         }
      }

      // Without stored markers the list is rebuilt in order: areas, then storms, then points.
      if (!hasStoredStorms) {
         if (this.savedTrackString != null && !this.savedTrackString.equals("")) {
            StringTokenizer trackTokenizer = new StringTokenizer(this.savedTrackString, "~");
            String[] savedParts = new String[trackTokenizer.countTokens()];

            for(int partIndex = 0; trackTokenizer.hasMoreTokens(); ++partIndex) {
               savedParts[partIndex] = trackTokenizer.nextToken();
            }
         }

         mapMarkers = new ArrayList();
         ArrayList tracks = forecastTracks;
         if (tracks != null && tracks.size() > 0) {
            for(int trackIndex = 0; trackIndex < forecastTracks.size(); ++trackIndex) {
               StormFeature areaMarker = new StormFeature();
               areaMarker.type = 0;
               areaMarker.listIndex = trackIndex;
               areaMarker.displayIndex = trackIndex;
               areaMarker.recordIndex = ((WeatherMetric)forecastTracks.get(trackIndex)).recordIndex;
               mapMarkers.add(areaMarker);
            }
         }

         ArrayList activeTitles = this.stormTitles;
         if (activeTitles != null && activeTitles.size() > 0) {
            try {
               // The storm markers read the instance lists while stormLock is held.
               stormLock.acquire();
            } catch (InterruptedException e) {
            }

            stormIndex = 0;

            while(stormIndex < this.stormTitles.size()) {
               ArrayList objects = this.stormObjects;
               // The DetailRecord at the same index supplies the links. If stormObjects is
               // shorter, the record that was current before stays in use.
               if (objects != null && objects.size() > 0 && stormIndex < this.stormObjects.size() && stormIndex >= 0) {
                  this.currentStorm = (DetailRecord)this.stormObjects.get(stormIndex);
               }

               StormFeature stormMarker = new StormFeature();
               stormMarker.trackUrl = "";
               stormMarker.coneUrl = "";
               stormMarker.warningsUrl = "";
               stormMarker.shapeUrl = "";
               stormMarker.bestTrackUrl = "";
               stormMarker.trackUrl = "";
               stormMarker.link = "";
               stormMarker.coords = "";
               if (stormIndex >= 0 && stormIndex < this.stormTitles.size()) {
                  stormMarker.name = (String)this.stormTitles.get(stormIndex);
                  stormMarker.title = (String)this.stormTitles.get(stormIndex);
               }

               stormMarker.type = 1;
               stormMarker.listIndex = stormIndex;
               if (this.stormCoordinates != null && stormIndex >= 0 && stormIndex < this.stormCoordinates.size()) {
                  stormMarker.coords = (String)this.stormCoordinates.get(stormIndex);
               }

               // The basin comes from the id prefix AL, EP or CP. Any other id leaves the basin
               // unset.
               if (stormIds != null && stormIndex >= 0 && stormIndex < stormIds.size()) {
                  stormMarker.stormId = (String)stormIds.get(stormIndex);
                  if (stormMarker.stormId.startsWith("AL")) {
                     stormMarker.basin = "ATLANTIC";
                  } else if (stormMarker.stormId.startsWith("EP")) {
                     stormMarker.basin = "EAST_PACIFIC";
                  } else if (stormMarker.stormId.startsWith("CP")) {
                     stormMarker.basin = "CENTRAL_PACIFIC";
                  }
               }

               // Empty links stay "" instead of being copied.
               stormMarker.displayIndex = stormIndex;
               String forecastPage = this.currentStorm.link;
               if (forecastPage != null && forecastPage.length() > 0) {
                  stormMarker.link = forecastPage;
               }

               String trackUrl = this.currentStorm.trackUrl;
               if (trackUrl != null && trackUrl.length() > 0) {
                  stormMarker.trackUrl = trackUrl;
               }

               String coneUrl = this.currentStorm.coneUrl;
               if (coneUrl != null && coneUrl.length() > 0) {
                  stormMarker.coneUrl = coneUrl;
               }

               String bestTrackUrl = this.currentStorm.bestTrackUrl;
               if (bestTrackUrl != null && bestTrackUrl.length() > 0) {
                  stormMarker.bestTrackUrl = bestTrackUrl;
               }

               String shapeUrl = this.currentStorm.shapeUrl;
               if (shapeUrl != null && shapeUrl.length() > 0) {
                  stormMarker.shapeUrl = shapeUrl;
               }

               String warningsUrl = this.currentStorm.warningsUrl;
               if (warningsUrl != null && warningsUrl.length() > 0) {
                  stormMarker.warningsUrl = warningsUrl;
               }

               mapMarkers.add(stormMarker);
               ++stormIndex;
            }
         }

         stormLock.release();
         ArrayList points = forecastPoints;
         if (points != null && points.size() > 0) {
            for(int pointIndex = 0; pointIndex < forecastPoints.size(); ++pointIndex) {
               StormFeature pointMarker = new StormFeature();
               pointMarker.type = 3;
               pointMarker.displayIndex = pointIndex;
               WeatherMetric metric = (WeatherMetric)forecastPoints.get(pointIndex);
               pointMarker.recordIndex = metric.recordIndex;
               pointMarker.coords = metric.coords;
               pointMarker.basin = metric.basin;
               mapMarkers.add(pointMarker);
            }
         }
      }

      // Waits for StormListThread after the markers are built and before the summary is made.
      while(!tropicalDataLoaded) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      // The camera is moved to 0,0 at zoom 5 before the projection is taken, so mapHandle reflects
      // that view.
      if (this.googleMap != null) {
         LatLng origin = new LatLng(0.0D, 0.0D);
         this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(origin, 5.0F));
         this.mapHandle = this.googleMap.getProjection();
      }

      this.globals = (Globals)this.appContext.getApplicationContext();
      String[] outlookTexts = this.globals.outlookTexts;
      showFailure = false;
      atlanticForming = 0;
      eastPacificForming = 0;
      centralPacificForming = 0;
      // The comparison is by reference. It counts only because TempRange.basin holds the same
      // literals that NhcFeedThread assigns; a basin name built at run time would not be counted.
      ArrayList highlights = stormHighlights;
      if (highlights != null && highlights.size() > 0) {
         for(int highlightIndex = 0; highlightIndex < stormHighlights.size(); ++highlightIndex) {
            String basin = ((TempRange)stormHighlights.get(highlightIndex)).basin;
            if (basin == "ATLANTIC") {
               ++atlanticForming;
            } else if (basin == "EAST_PACIFIC") {
               ++eastPacificForming;
            } else if (basin == "CENTRAL_PACIFIC") {
               ++centralPacificForming;
            }
         }
      }

      if (currentCoast == 0) {
         // The forming count drops by one when a storm was matched to an outlook point of this
         // basin, but never below 0. Three items become 2, and none stays 0.
         if (nearestStormBasin != null && nearestStormBasin.length() > 0 && nearestStormBasin.equals("ATLANTIC") && --atlanticForming < 0) {
            atlanticForming = 0;
         }

         // For example "Atlantic   Active: 1  Forming: 2".
         summaryText = new StringBuffer();
         summaryText.append("Atlantic   Active: ");
         summaryText.append(atlanticActive);
         summaryText.append("  Forming: ");
         summaryText.append(atlanticForming);
         // A failed RSS download of this basin sends the failure toast. For the central Pacific,
         // the outlook text must also be empty.
         if (basinAvailable[0] == 1) {
            showFailure = true;
         }

         if (outlookTexts != null && outlookTexts.length > 0) {
            String outlookText = outlookTexts[0];
            outlookText.equals("");
         }
      } else if (currentCoast != 1) {
         if (currentCoast == 2) {
            if (nearestStormBasin != null && nearestStormBasin.length() > 0 && nearestStormBasin.equals("CENTRAL_PACIFIC") && --centralPacificForming < 0) {
               centralPacificForming = 0;
            }

            summaryText = new StringBuffer();
            summaryText.append("Central Pacific   Active: ");
            summaryText.append(centralPacificActive);
            summaryText.append("  Forming: ");
            summaryText.append(centralPacificForming);
            if (basinAvailable[2] == 1 && outlookTexts != null && outlookTexts.length > 0 && outlookTexts[2].equals("")) {
               showFailure = true;
            }

            if (outlookTexts != null && outlookTexts.length > 0) {
               outlookTexts[2].equals("");
            }
         }
      } else {
         if (nearestStormBasin != null && nearestStormBasin.length() > 0 && nearestStormBasin.equals("EAST_PACIFIC") && --eastPacificForming < 0) {
            eastPacificForming = 0;
         }

         summaryText = new StringBuffer();
         summaryText.append("Eastern Pacific   Active: ");
         summaryText.append(eastPacificActive);
         summaryText.append("  Forming: ");
         summaryText.append(eastPacificForming);
         if (basinAvailable[1] == 1) {
            showFailure = true;
         }

         if (outlookTexts != null && outlookTexts.length > 0) {
            String outlookText = outlookTexts[1];
            outlookText.equals("");
         }
      }

      // quietMode suppresses the summary, the tap hint and the failure toasts.
      if (!this.globals.quietMode) {
         Message summaryMessage = this.messageHandler.obtainMessage();
         if (summaryMessage != null) {
            summaryMessage.what = 29;
            summaryMessage.obj = summaryText.toString();
            this.messageHandler.sendMessage(summaryMessage);
         }

         // The tap hint shows only when the current basin has active storms, tracking is not
         // "Track Model" and show_storm_toast is set. It appears four seconds later through
         // DelayedToast.
         if (currentCoast == 0 && atlanticActive > 0 || currentCoast == 1 && eastPacificActive > 0 || currentCoast == 2 && centralPacificActive > 0) {
            boolean showStormToast = appPreferences.getBoolean("show_storm_toast", false);
            if (!PreferenceManager.getDefaultSharedPreferences(this.appContext.getApplicationContext()).getString("stormTracking", "Combined").trim().equals("Track Model") && showStormToast) {
               this.toastThread = new StormAppCompat.DelayedToast("Tap storm object to show details");
               this.toastThread.start();
            }
         }

         if (showFailure) {
            Message failureMessage = this.messageHandler.obtainMessage();
            if (failureMessage != null) {
               failureMessage.what = 34;
               failureMessage.obj = "Failed to connect";
               this.messageHandler.sendMessage(failureMessage);
            }
         }

         this.globals = (Globals)this.appContext.getApplicationContext();
      }

      SharedPreferences tagPreferences = this.appContext.getSharedPreferences("Weather_Prefs", 0);
      // Shown at most once, because shown_track_model_toast is stored before the message is sent.
      // It also needs bHaveTags set while no track model has been chosen.
      if (tagPreferences.getBoolean("bHaveTags", false) && !tagPreferences.getBoolean("bHaveSelectedTrackModel", false) && !tagPreferences.getBoolean("shown_track_model_toast", false)) {
         SharedPreferences.Editor tagEditor = tagPreferences.edit();
         tagEditor.putBoolean("shown_track_model_toast", true);
         tagEditor.commit();
         Message modelMessage = this.messageHandler.obtainMessage();
         if (modelMessage != null) {
            modelMessage.what = 34;
            modelMessage.obj = "Display Track Models in Settings";
            this.messageHandler.sendMessage(modelMessage);
         }
      }

      this.mapView = (StormMapView)this.findViewById(R.id.mapview);

      try {
         MapsInitializer.initialize(this);
      } catch (Exception e) {
      }

      // A second map request runs setUpMap again, so the centre chosen above is applied.
      this.mapView.getMapAsync(new OnMapReadyCallback() {
         @Override
         public final void onMapReady(GoogleMap map) {
            StormAppCompat.this.setUpMap(map);
         }
      });
      // The map view gets the rebuilt marker, area and point lists along with the storm titles,
      // coordinates and texts that are paired by index.
      this.mapView.locationCoords(mapMarkers, forecastTracks, forecastPoints, this.stormTitles, this.stormCoordinates, this.stormLinkUrls);
      this.mapView.onResume();
      this.globals = (Globals)this.appContext.getApplicationContext();
      // The disclaimer is shown once per application process, tracked by a flag in globals.
      if (!this.globals.disclaimerShown) {
         this.globals.disclaimerShown = true;
         Toast.makeText(this.appContext, "Disclaimer: The data displayed here are informational only and should NOT be used for making life and death decisions. Always use official sources - the National Hurricane Center and the National Weather Service - when preparing for any potential storm impact.", Toast.LENGTH_SHORT).show();
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      this.mapView.onSaveInstanceState(outState);
   }

   @Override
   public void onStart() {
      // menuMode 1 is stored for the menu code. The what 15 message falls to the handler's default
      // case and shows nothing.
      super.onStart();
      SharedPreferences.Editor editor = this.getSharedPreferences("Weather_Prefs", 0).edit();
      editor.putInt("menuMode", 1);
      editor.commit();
      Message message = this.messageHandler.obtainMessage();
      if (message != null) {
         message.what = 15;
         this.messageHandler.sendMessage(message);
      }
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   // Probes which model KML files exist for the known storm codes of the current year.
   protected final class UrlProbeThread extends Thread {
      @Override
      public final void run() {
         // The model setting picks the file suffix: "_late.kml", "_ens.kml" or ".kml".
         String selectedModel = PreferenceManager.getDefaultSharedPreferences(StormAppCompat.this.appContext).getString("stormModel", "Automated Tropical Cyclone Forecast");
         StormAppCompat activity = StormAppCompat.this;
         activity.globals = (Globals)activity.appContext.getApplicationContext();
         // stormCodes comes from StormListThread in lowercase, such as "al09". With no codes, only
         // the ready flag is set.
         ArrayList codes = StormAppCompat.this.globals.stormCodes;
         int yearNumber = Calendar.getInstance().get(Calendar.YEAR);
         if (codes != null && codes.size() > 0) {
            int responseCode = 0;

            for(int codeIndex = 0; codeIndex < codes.size(); ++codeIndex) {
               String code = (String)codes.get(codeIndex);
               StringBuffer urlBuffer = new StringBuffer();
               // Each address is the decoded base, then the code, the current year and the suffix.
               urlBuffer.append(WeatherUtils.decodeText("xMOunB2>%cCv+koB:4WPwN]{pxMXuox>7N?wI4+qwmYN#fkUSrwO=Av"));
               urlBuffer.append(code);
               urlBuffer.append(yearNumber);
               urlBuffer.append(selectedModel.contains("Late") ? "_late.kml" : (selectedModel.contains("Ensemble") ? "_ens.kml" : ".kml"));

               try {
                  // setFollowRedirects is static, so it applies to every HttpURLConnection created
                  // afterwards in the process.
                  HttpURLConnection.setFollowRedirects(true);
                  HttpURLConnection connection = (HttpURLConnection)(new URL(urlBuffer.toString())).openConnection();
                  // HEAD checks whether the file exists without downloading it. Only a 200 answer
                  // adds the address to a list.
                  connection.setRequestMethod("HEAD");
                  responseCode = connection.getResponseCode();
               } catch (Exception e) {
                  Log.d("StormAppCompat", "Exception: " + e.toString());
               }

               if (responseCode == 200) {
                  ArrayList urlList;
                  if (selectedModel.contains("Late")) {
                     if (StormAppCompat.lateUrlList == null) {
                        StormAppCompat.lateUrlList = new ArrayList();
                     }

                     urlList = StormAppCompat.lateUrlList;
                  } else if (selectedModel.contains("Ensemble")) {
                     if (StormAppCompat.ensembleUrls == null) {
                        StormAppCompat.ensembleUrls = new ArrayList();
                     }

                     urlList = StormAppCompat.ensembleUrls;
                  } else {
                     if (StormAppCompat.trackModelUrls == null) {
                        StormAppCompat.trackModelUrls = new ArrayList();
                     }

                     urlList = StormAppCompat.trackModelUrls;
                  }

                  urlList.add(urlBuffer.toString());
               }
            }
         }

         // Set after the loop whether or not any address was found, which ends onResume's wait.
         StormAppCompat.universityListReady = true;
      }
   }

   // Reads the advisory list of the current year and keeps one entry per active storm.
   final class StormListThread extends Thread {
      @Override
      public final void run() {
         new ByteArrayOutputStream(4096);
         StringBuffer pageText = new StringBuffer();
         // The page address is the decoded base with the current year appended.
         int yearNumber = Calendar.getInstance().get(Calendar.YEAR);
         StringBuffer urlBuffer = new StringBuffer();
         urlBuffer.append(WeatherUtils.decodeText("xMOuniXJd1B-IIpv{%m^B1RGwy+x<uvr9#iwoxLCwPhNex([olC}SYpByu?Av%hNdvqH0(z/xo9fczwW"));
         urlBuffer.append(yearNumber);
         int entryIndex = 0;
         BufferedReader reader = null;
         boolean hadError = false;
         int responseCode = 0;

         // Up to six attempts, 1.5 s apart. A 200 answer with more than 1500 characters ends them
         // early.
         for(int attempt = 0; attempt < 6; ++attempt) {
            try {
               HttpURLConnection connection = (HttpURLConnection)(new URL(urlBuffer.toString())).openConnection();
               connection.setRequestMethod("GET");
               connection.setRequestProperty("User-Agent", "Mozilla/5.0");
               responseCode = connection.getResponseCode();
               if (responseCode == 200) {
                  reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                  while(true) {
                     String line = reader.readLine();
                     if (line == null) {
                        break;
                     }

                     pageText.append(line);
                  }

                  hadError = false;
               } else {
                  hadError = true;
               }
            } catch (Exception e) {
               Log.d("StormAppCompat", "Exception: " + e.toString());
               hadError = true;
            } finally {
               if (reader != null) {
                  try {
                     reader.close();
                     reader = null;
                  } catch (IOException e) {
                  }
               }
            }

            if (responseCode == 200 && pageText.length() > 1500) {
               break;
            }

            try {
               Thread.sleep(1500L);
            } catch (InterruptedException e) {
            }
         }

         // hadError reflects only the last attempt.
         if (!hadError) {
            String page = pageText.toString();
            Calendar calendar = Calendar.getInstance();
            int todayYear = calendar.get(Calendar.YEAR);
            int todayMonth = calendar.get(Calendar.MONTH);
            int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
            StringBuffer todayText = new StringBuffer();
            todayText.append(todayYear);
            // Calendar months start at 0, so an index below 9 is a month up to September and needs
            // a leading zero: index 8 gives "09" and index 9 gives "10".
            if (todayMonth < 9) {
               todayText.append("0");
            }

            todayText.append(todayMonth + 1);
            if (todayDay < 10) {
               todayText.append("0");
            }

            todayText.append(todayDay);
            // Lines dated tomorrow count as current too.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            int tomorrowYear = calendar.get(Calendar.YEAR);
            int tomorrowMonth = calendar.get(Calendar.MONTH);
            int tomorrowDay = calendar.get(Calendar.DAY_OF_MONTH);
            StringBuffer tomorrowText = new StringBuffer();
            tomorrowText.append(tomorrowYear);
            if (tomorrowMonth < 9) {
               tomorrowText.append("0");
            }

            tomorrowText.append(tomorrowMonth + 1);
            if (tomorrowDay < 10) {
               tomorrowText.append("0");
            }

            tomorrowText.append(tomorrowDay);
            ArrayList entries = new ArrayList();
            // The scan starts at the last "NHC" in the page and moves to earlier ones.
            int nhcIndex = page.lastIndexOf("NHC");
            int passCount = 0;
            int entryLatitude = 0;
            int lineLatitude = 0;

            // Walks the advisory lines backwards from the newest one; a page with none, as early in
            // a season, lists no storm.
            while(nhcIndex != -1) {
               // Each line is the 60 characters from the hit, split on blanks. Token 1 is the id,
               // 2 the label, 3 the date, and 5 and 6 the latitude and longitude, so at least
               // seven tokens must fit in those characters.
               String line = page.substring(nhcIndex, nhcIndex + 60);
               StringTokenizer lineTokenizer = new StringTokenizer(line, " ");
               String[] parts = new String[lineTokenizer.countTokens()];

               for(int partIndex = 0; lineTokenizer.hasMoreTokens(); ++partIndex) {
                  parts[partIndex] = lineTokenizer.nextToken();
               }

               // The first line not dated today or tomorrow ends the walk. Only then are the
               // entries and their lowercase codes stored in globals.
               boolean isCurrent = parts[3].equals(todayText.toString()) || parts[3].equals(tomorrowText.toString());
               if (!isCurrent) {
                  if (entries.size() > 0) {
                     ArrayList codes = new ArrayList();

                     while(entryIndex < entries.size()) {
                        codes.add(((ForecastEntry)entries.get(entryIndex)).code.toLowerCase());
                        ++entryIndex;
                     }

                     StormAppCompat activity = StormAppCompat.this;
                     activity.globals = (Globals)activity.appContext.getApplicationContext();
                     StormAppCompat.this.globals.stormCodes = codes;
                  }

                  if (entries.size() > 0) {
                     StormAppCompat activity = StormAppCompat.this;
                     activity.globals = (Globals)activity.appContext.getApplicationContext();
                     StormAppCompat.this.globals.advisoryEntries = entries;
                  }

                  break;
               }

               // The first hit is always read. Later hits are read only when "NHC" stands as a
               // whole token.
               boolean useLine = passCount == 0 || parts[0].equals("NHC");
               if (useLine) {
                  String atcfId = parts[1];
                  // The id's third character is the basin letter.
                  char basinLetter = atcfId.charAt(2);
                  String label = parts[2];
                  String latitudeRaw = parts[5];
                  String longitudeRaw = parts[6];
                  // The latitude without its hemisphere letter, in tenths: "123N" gives 123.
                  String latitudeValue = latitudeRaw.substring(0, latitudeRaw.length() - 1);

                  try {
                     lineLatitude = Integer.parseInt(latitudeValue);
                  } catch (NumberFormatException e) {
                  }

                  // A storm already listed under the same id, or nearby in the same basin, is skipped.
                  boolean isNew = true;

                  // A matching id, or the same basin letter with latitudes at most 24 tenths
                  // apart, marks a storm already listed. 123 against 140 is 17 apart, so the
                  // second line is skipped.
                  for(int existingIndex = 0; existingIndex < entries.size(); ++existingIndex) {
                     ForecastEntry existing = (ForecastEntry)entries.get(existingIndex);
                     if (!atcfId.equals(existing.id)) {
                        if (existing.id.charAt(2) != basinLetter) {
                           continue;
                        }

                        String existingLatitude = existing.latitudeText;
                        String existingValue = existingLatitude.substring(0, existingLatitude.length() - 1);

                        try {
                           entryLatitude = Integer.parseInt(existingValue);
                        } catch (NumberFormatException e) {
                        }

                        if (Math.abs(entryLatitude - lineLatitude) > 24) {
                           continue;
                        }
                     }

                     isNew = false;
                     break;
                  }

                  if (isNew) {
                     ForecastEntry entry = new ForecastEntry();
                     StringBuffer codeBuffer = new StringBuffer();
                     // The code is the basin prefix plus the id's first two characters, so an id
                     // starting "09L" gives "AL09".
                     if (atcfId.charAt(2) == 'E') {
                        codeBuffer.append("EP");
                     } else if (atcfId.charAt(2) == 'L') {
                        codeBuffer.append("AL");
                     } else if (atcfId.charAt(2) == 'C') {
                        codeBuffer.append("CP");
                     }

                     codeBuffer.append(atcfId.substring(0, 2));
                     // Coordinates follow the same rule as parseTrackCoordinates: "123N" and
                     // "456W" give "12.3~-45.6".
                     StringBuffer coordsBuffer = new StringBuffer();
                     int latitudeLength = latitudeRaw.length();
                     int latitudeSplit = latitudeLength - 2;
                     coordsBuffer.append(latitudeRaw.substring(0, latitudeSplit));
                     coordsBuffer.append(".");
                     coordsBuffer.append(latitudeRaw.substring(latitudeSplit, latitudeLength - 1));
                     coordsBuffer.append("~");
                     int longitudeLength = longitudeRaw.length();
                     if (longitudeRaw.indexOf("E") == -1) {
                        coordsBuffer.append("-");
                     }

                     int longitudeSplit = longitudeLength - 2;
                     coordsBuffer.append(longitudeRaw.substring(0, longitudeSplit)).append(".").append(longitudeRaw.substring(longitudeSplit, longitudeLength - 1));
                     entry.code = codeBuffer.toString();
                     entry.id = atcfId;
                     entry.label = label;
                     entry.latitudeText = latitudeRaw;
                     entry.longitudeText = longitudeRaw;
                     entry.coords = coordsBuffer.toString();
                     entries.add(entry);
                  }
               }

               // Steps back past the current hit and searches character by character for the
               // previous "NHC". Reaching index 0 stops the search there.
               nhcIndex -= 3;

               do {
                  --nhcIndex;
               } while(nhcIndex > 0 && (page.charAt(nhcIndex) != 'N' || page.charAt(nhcIndex + 1) != 'H' || page.charAt(nhcIndex + 2) != 'C'));

               ++passCount;
               entryIndex = 0;
            }
         }

         // Set whether or not the page was read, so onResume's wait ends either way.
         StormAppCompat.tropicalDataLoaded = true;
      }
   }

   /**
    * Downloads one KML of model tracks for the south family and hands it to parseBasinKml, which
    * stores the split tracks in globals.
    */
   final class SingleKmlThread extends Thread {
      @Override
      public final void run() {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4096);
         byte[] readBuffer = new byte[4096];
         StormAppCompat activity = StormAppCompat.this;
         activity.globals = (Globals)activity.appContext.getApplicationContext();
         // All six model-track lists are emptied first, so tracks of other families are dropped.
         StormAppCompat.this.globals.atcfEnsembleTracks = new ArrayList();
         StormAppCompat.this.globals.atcfTracks = new ArrayList();
         StormAppCompat.this.globals.universityTracks = new ArrayList();
         StormAppCompat.this.globals.universityEnsembleTracks = new ArrayList();
         StormAppCompat.this.globals.universityLateTracks = new ArrayList();
         StormAppCompat.this.globals.southTracks = new ArrayList();
         byte[] content = null;
         BufferedInputStream inputStream = null;
         boolean hadError = false;

         try {
            URLConnection urlConnection = (new URL(WeatherUtils.decodeText("xMOunB2>%cvq{gbe]$SGzdCniz*0^Pw{n95fjO{qzeTqBx(do>wPGIGwNPW]wPxCyy&sApflqkNA=2e(y?$.tzepsq"))).openConnection();
            urlConnection.setUseCaches(false);
            byteStream.reset();
            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            int bytesRead;
            while((bytesRead = inputStream.read(readBuffer, 0, 4096)) != -1) {
               byteStream.write(readBuffer, 0, bytesRead);
            }
         } catch (Exception e) {
            Log.d("StormAppCompat", "Exception: " + e.toString());
            hadError = true;
         } finally {
            if (inputStream != null) {
               try {
                  inputStream.close();
               } catch (IOException e) {
               }
            }
         }

         if (!hadError) {
            try {
               byteStream.flush();
               content = byteStream.toByteArray();
            } catch (IOException e) {
            }

            // trackModelsLoaded is set only after a successful download; after a failure it stays
            // false.
            StormAppCompat.this.parseBasinKml(new String(content));
            StormAppCompat.trackModelsLoaded = true;
         }
      }
   }

   /**
    * Downloads every late-model KML found by UrlProbeThread and stores one WeatherInfo per file in
    * globals.universityLateTracks.
    */
   final class LateTrackThread extends Thread {
      @Override
      public final void run() {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4096);
         byte[] readBuffer = new byte[4096];
         // Single-slot array that extractTrackInfo writes the date into. It is shared by all
         // files, so a file without a date gets the previous file's date.
         String[] dateText = new String[]{""};
         StormAppCompat activity = StormAppCompat.this;
         activity.globals = (Globals)activity.appContext.getApplicationContext();
         StormAppCompat.this.globals.atcfEnsembleTracks = new ArrayList();
         StormAppCompat.this.globals.atcfTracks = new ArrayList();
         StormAppCompat.this.globals.universityTracks = new ArrayList();
         StormAppCompat.this.globals.universityEnsembleTracks = new ArrayList();
         StormAppCompat.this.globals.universityLateTracks = new ArrayList();
         StormAppCompat.this.globals.southTracks = new ArrayList();
         // With no probed addresses, nothing is stored and trackModelsLoaded keeps the value
         // onResume gave it.
         if (StormAppCompat.lateUrlList != null && StormAppCompat.lateUrlList.size() > 0) {
            String fileName = "";
            ArrayList lateTrackList = null;
            BufferedInputStream inputStream = null;
            byte[] content = null;

            for(int urlIndex = 0; urlIndex < StormAppCompat.lateUrlList.size(); ++urlIndex) {
               String trackUrl = (String)StormAppCompat.lateUrlList.get(urlIndex);
               boolean hadError = false;

               try {
                  URLConnection urlConnection = (new URL(trackUrl)).openConnection();
                  urlConnection.setUseCaches(false);
                  byteStream.reset();
                  inputStream = new BufferedInputStream(urlConnection.getInputStream());

                  int bytesRead;
                  while((bytesRead = inputStream.read(readBuffer, 0, 4096)) != -1) {
                     byteStream.write(readBuffer, 0, bytesRead);
                  }
               } catch (Exception e) {
                  Log.d("StormAppCompat", "Exception: " + e.toString());
                  hadError = true;
               } finally {
                  if (inputStream != null) {
                     try {
                        inputStream.close();
                        inputStream = null;
                     } catch (IOException e) {
                     }
                  }
               }

               if (!hadError) {
                  try {
                     byteStream.flush();
                     content = byteStream.toByteArray();
                  } catch (IOException e) {
                  }

                  String stormCoordinates = StormAppCompat.extractTrackInfo(dateText, new String(content));
                  if (lateTrackList == null) {
                     lateTrackList = new ArrayList();
                  }

                  WeatherInfo weatherInfo = new WeatherInfo();
                  weatherInfo.track = stormCoordinates;
                  weatherInfo.url = trackUrl;
                  weatherInfo.dateText = dateText[0];
                  // The storm code is the four characters after the last slash of the address.
                  int slashIndex = trackUrl.lastIndexOf("/");
                  if (slashIndex != -1) {
                     fileName = trackUrl.substring(slashIndex + 1, slashIndex + 5);
                  }

                  weatherInfo.stormCode = fileName;
                  // firstTrackCoords was set by the extractTrackInfo call above, or keeps an older
                  // value when this file had fewer than two folders.
                  weatherInfo.startCoords = StormAppCompat.firstTrackCoords;
                  lateTrackList.add(weatherInfo);
               }
            }

            // If every download failed, the list is still null and null is stored.
            StormAppCompat owner = StormAppCompat.this;
            owner.globals = (Globals)owner.appContext.getApplicationContext();
            StormAppCompat.this.globals.universityLateTracks = lateTrackList;
            StormAppCompat.trackModelsLoaded = true;
         }
      }
   }

   /**
    * Same steps as LateTrackThread for the ensemble addresses, with the result stored in
    * globals.universityEnsembleTracks.
    */
   final class EnsembleTrackThread extends Thread {
      @Override
      public final void run() {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4096);
         byte[] readBuffer = new byte[4096];
         String[] dateText = new String[]{""};
         StormAppCompat activity = StormAppCompat.this;
         activity.globals = (Globals)activity.appContext.getApplicationContext();
         StormAppCompat.this.globals.atcfEnsembleTracks = new ArrayList();
         StormAppCompat.this.globals.atcfTracks = new ArrayList();
         StormAppCompat.this.globals.universityTracks = new ArrayList();
         StormAppCompat.this.globals.universityEnsembleTracks = new ArrayList();
         StormAppCompat.this.globals.universityLateTracks = new ArrayList();
         StormAppCompat.this.globals.southTracks = new ArrayList();
         if (StormAppCompat.ensembleUrls != null && StormAppCompat.ensembleUrls.size() > 0) {
            String fileName = "";
            ArrayList ensembleList = null;
            BufferedInputStream inputStream = null;
            byte[] content = null;

            for(int urlIndex = 0; urlIndex < StormAppCompat.ensembleUrls.size(); ++urlIndex) {
               String trackUrl = (String)StormAppCompat.ensembleUrls.get(urlIndex);
               boolean hadError = false;

               try {
                  URLConnection urlConnection = (new URL(trackUrl)).openConnection();
                  urlConnection.setUseCaches(false);
                  byteStream.reset();
                  inputStream = new BufferedInputStream(urlConnection.getInputStream());

                  int bytesRead;
                  while((bytesRead = inputStream.read(readBuffer, 0, 4096)) != -1) {
                     byteStream.write(readBuffer, 0, bytesRead);
                  }
               } catch (Exception e) {
                  Log.d("StormAppCompat", "Exception: " + e.toString());
                  hadError = true;
               } finally {
                  if (inputStream != null) {
                     try {
                        inputStream.close();
                        inputStream = null;
                     } catch (IOException e) {
                     }
                  }
               }

               if (!hadError) {
                  try {
                     byteStream.flush();
                     content = byteStream.toByteArray();
                  } catch (IOException e) {
                  }

                  String stormCoordinates = StormAppCompat.extractTrackInfo(dateText, new String(content));
                  if (ensembleList == null) {
                     ensembleList = new ArrayList();
                  }

                  WeatherInfo weatherInfo = new WeatherInfo();
                  weatherInfo.track = stormCoordinates;
                  weatherInfo.url = trackUrl;
                  weatherInfo.dateText = dateText[0];
                  int slashIndex = trackUrl.lastIndexOf("/");
                  if (slashIndex != -1) {
                     fileName = trackUrl.substring(slashIndex + 1, slashIndex + 5);
                  }

                  weatherInfo.stormCode = fileName;
                  weatherInfo.startCoords = StormAppCompat.firstTrackCoords;
                  ensembleList.add(weatherInfo);
               }
            }

            StormAppCompat owner = StormAppCompat.this;
            owner.globals = (Globals)owner.appContext.getApplicationContext();
            StormAppCompat.this.globals.universityEnsembleTracks = ensembleList;
            StormAppCompat.trackModelsLoaded = true;
         }
      }
   }

   /**
    * Same steps for the plain model addresses, with the result stored in globals.universityTracks.
    */
   final class TrackModelThread extends Thread {
      @Override
      public final void run() {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4096);
         byte[] readBuffer = new byte[4096];
         String[] dateText = new String[]{""};
         StormAppCompat activity = StormAppCompat.this;
         activity.globals = (Globals)activity.appContext.getApplicationContext();
         StormAppCompat.this.globals.atcfEnsembleTracks = new ArrayList();
         StormAppCompat.this.globals.atcfTracks = new ArrayList();
         StormAppCompat.this.globals.universityTracks = new ArrayList();
         StormAppCompat.this.globals.universityEnsembleTracks = new ArrayList();
         StormAppCompat.this.globals.universityLateTracks = new ArrayList();
         StormAppCompat.this.globals.southTracks = new ArrayList();
         if (StormAppCompat.trackModelUrls != null && StormAppCompat.trackModelUrls.size() > 0) {
            String fileName = "";
            ArrayList modelList = null;
            BufferedInputStream inputStream = null;
            byte[] content = null;

            for(int urlIndex = 0; urlIndex < StormAppCompat.trackModelUrls.size(); ++urlIndex) {
               String trackUrl = (String)StormAppCompat.trackModelUrls.get(urlIndex);
               boolean hadError = false;

               try {
                  URLConnection urlConnection = (new URL(trackUrl)).openConnection();
                  urlConnection.setUseCaches(false);
                  byteStream.reset();
                  inputStream = new BufferedInputStream(urlConnection.getInputStream());

                  int bytesRead;
                  while((bytesRead = inputStream.read(readBuffer, 0, 4096)) != -1) {
                     byteStream.write(readBuffer, 0, bytesRead);
                  }
               } catch (Exception e) {
                  Log.d("StormAppCompat", "Exception: " + e.toString());
                  hadError = true;
               } finally {
                  if (inputStream != null) {
                     try {
                        inputStream.close();
                        inputStream = null;
                     } catch (IOException e) {
                     }
                  }
               }

               if (!hadError) {
                  try {
                     byteStream.flush();
                     content = byteStream.toByteArray();
                  } catch (IOException e) {
                  }

                  String stormCoordinates = StormAppCompat.extractTrackInfo(dateText, new String(content));
                  if (modelList == null) {
                     modelList = new ArrayList();
                  }

                  WeatherInfo weatherInfo = new WeatherInfo();
                  weatherInfo.track = stormCoordinates;
                  weatherInfo.url = trackUrl;
                  weatherInfo.dateText = dateText[0];
                  int slashIndex = trackUrl.lastIndexOf("/");
                  if (slashIndex != -1) {
                     fileName = trackUrl.substring(slashIndex + 1, slashIndex + 5);
                  }

                  weatherInfo.stormCode = fileName;
                  weatherInfo.startCoords = StormAppCompat.firstTrackCoords;
                  modelList.add(weatherInfo);
               }
            }

            StormAppCompat owner = StormAppCompat.this;
            owner.globals = (Globals)owner.appContext.getApplicationContext();
            StormAppCompat.this.globals.universityTracks = modelList;
            StormAppCompat.trackModelsLoaded = true;
         }
      }
   }

   // Downloads the gzipped ATCF files listed by CoastListThread and splits them into model and ensemble tracks.
   final class AtcfThread extends Thread {
      @Override
      public final void run() {
         // coastLock keeps a second run waiting until this one releases the permit at the end.
         try {
            StormAppCompat.coastLock.acquire();
         } catch (InterruptedException e) {
         }

         byte[] readBuffer = new byte[2048];
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4096);
         StormAppCompat activity = StormAppCompat.this;
         activity.globals = (Globals)activity.appContext.getApplicationContext();
         ArrayList modelList = new ArrayList();
         ArrayList ensembleList = new ArrayList();
         StormAppCompat.this.globals.atcfEnsembleTracks = new ArrayList();
         StormAppCompat.this.globals.atcfTracks = new ArrayList();
         StormAppCompat.this.globals.universityTracks = new ArrayList();
         StormAppCompat.this.globals.universityEnsembleTracks = new ArrayList();
         StormAppCompat.this.globals.universityLateTracks = new ArrayList();
         StormAppCompat.this.globals.southTracks = new ArrayList();
         // A setting that contains "Ensemble" keeps only the ensemble tracks; any other keeps only
         // the model tracks.
         String selectedModel = PreferenceManager.getDefaultSharedPreferences(StormAppCompat.this.appContext.getApplicationContext()).getString("stormModel", "Automated Tropical Cyclone Forecast").trim();
         StormAppCompat.coastIndex = 0;
         if (StormAppCompat.coastUrls != null && StormAppCompat.coastUrls.size() > 0) {
            String stormLabel = "";
            String fileName = "";
            GZIPInputStream zipInputStream = null;
            int sectionStart = 0;
            int sectionEnd = 0;

            while(StormAppCompat.coastIndex < StormAppCompat.coastUrls.size()) {
               String[] coastTracks = new String[2];
               StringBuffer coastUrl = new StringBuffer();
               // Each file's address is the listing address that CoastListThread reads, with the
               // listed name appended.
               coastUrl.append(WeatherUtils.decodeText("xMOunB2>%cw]}#AzFiJjzF@@(e[Y9Cfjw%jw?NObwm6p#vR/:*fczwW"));
               String urlPart = "";
               if (StormAppCompat.coastIndex >= 0 && StormAppCompat.coastIndex < StormAppCompat.coastUrls.size()) {
                  urlPart = (String)StormAppCompat.coastUrls.get(StormAppCompat.coastIndex);
               }

               coastUrl.append(urlPart);
               if (StormAppCompat.coastCodes != null && StormAppCompat.coastCodes.size() > 0 && StormAppCompat.coastIndex < StormAppCompat.coastCodes.size()) {
                  String codePart = (String)StormAppCompat.coastCodes.get(StormAppCompat.coastIndex);
                  if (codePart != null && codePart.length() > 0 && (!codePart.contains(".") || !codePart.contains("M"))) {
                     try {
                        Integer.parseInt(codePart);
                     } catch (NumberFormatException e) {
                     }
                  }
               }

               urlPart.substring(1, 5);
               String fullUrl = coastUrl.toString();

               try {
                  URLConnection coastConnection = (new URL(coastUrl.toString())).openConnection();
                  coastConnection.setUseCaches(false);
                  // Files are gzip-compressed and are unpacked while read. A failure is logged and
                  // keeps whatever bytes were read.
                  zipInputStream = new GZIPInputStream(coastConnection.getInputStream());
                  byteStream.reset();

                  int bytesRead;
                  while((bytesRead = zipInputStream.read(readBuffer, 0, 2048)) != -1) {
                     byteStream.write(readBuffer, 0, bytesRead);
                  }
               } catch (Exception e) {
                  Log.d("StormAppCompat", "Exception: " + e.toString());
               } finally {
                  if (zipInputStream != null) {
                     try {
                        zipInputStream.close();
                     } catch (IOException e) {
                     }
                  }
               }

               // The buffer is reset after copying, so the next file starts empty.
               byte[] coastText = null;

               try {
                  byteStream.flush();
                  coastText = byteStream.toByteArray();
                  byteStream.reset();
               } catch (IOException e) {
               }

               if (coastText != null && coastText.length > 0) {
                  String trackText = "";
                  String contentString = new String(coastText);
                  if (contentString.length() > 0) {
                     // The CARQ record carries the storm's current position.
                     int carqIndex = contentString.lastIndexOf("CARQ");
                     if (carqIndex != -1) {
                        StringBuffer coordinates = new StringBuffer();
                        // The first "N" after the last CARQ is taken as the latitude's hemisphere
                        // letter. The digits back to the previous blank form the value, so "123N"
                        // gives "12.3".
                        int northIndex = contentString.indexOf("N", carqIndex);
                        if (northIndex != -1) {
                           int latitudeStart;
                           for(latitudeStart = northIndex; !Character.isWhitespace(contentString.charAt(latitudeStart)); --latitudeStart) {
                           }

                           ++latitudeStart;
                           int latitudeSplit = northIndex - 1;
                           coordinates.append(contentString.substring(latitudeStart, latitudeSplit));
                           coordinates.append(".");
                           coordinates.append(contentString.substring(latitudeSplit, northIndex));
                           coordinates.append("~");
                           northIndex += 2;
                           int commaIndex = contentString.indexOf(",", northIndex);
                           if (commaIndex != -1) {
                              --commaIndex;
                              // A "W" before the next comma adds a minus sign, so "456W" gives
                              // "-45.6" and the position is stored as "12.3~-45.6".
                              if (contentString.charAt(commaIndex) == 'W') {
                                 coordinates.append("-");
                              }

                              int longitudeStart;
                              for(longitudeStart = commaIndex; !Character.isWhitespace(contentString.charAt(longitudeStart)); --longitudeStart) {
                              }

                              ++longitudeStart;
                              int longitudeSplit = commaIndex - 1;
                              coordinates.append(contentString.substring(longitudeStart, longitudeSplit));
                              coordinates.append(".");
                              coordinates.append(contentString.substring(longitudeSplit, commaIndex));
                           }

                           StormAppCompat.coastStartCoords = coordinates.toString();
                        }
                     }

                     // With ensemble members present, the section is every line that contains a
                     // label taken from the last "AP" record.
                     int ensembleIndex = contentString.lastIndexOf("AP");
                     if (ensembleIndex != -1) {
                        while(contentString.charAt(ensembleIndex) != ',') {
                           --ensembleIndex;
                        }

                        // From the "AP" name, the walk goes back to the comma before it, then to
                        // the comma before the previous field, then to the comma before the field
                        // ahead of that. The text between the last two commas is the label.
                        do {
                           --ensembleIndex;
                        } while(contentString.charAt(ensembleIndex) != ',');

                        int labelStart;
                        for(labelStart = ensembleIndex - 1; contentString.charAt(labelStart) != ','; --labelStart) {
                        }

                        ++labelStart;
                        stormLabel = contentString.substring(labelStart, ensembleIndex).trim();
                        // The section runs from the start of the first line containing the label
                        // to the line break after its last occurrence, or else to the last
                        // character.
                        int firstLine = contentString.indexOf(stormLabel);
                        if (firstLine != -1) {
                           while(true) {
                              if (firstLine < 0) {
                                 firstLine = 0;
                                 break;
                              }

                              if (contentString.charAt(firstLine) == '\n') {
                                 ++firstLine;
                                 break;
                              }

                              --firstLine;
                           }

                           int lastLine = contentString.lastIndexOf(stormLabel);
                           sectionStart = firstLine;
                           if (lastLine != -1) {
                              sectionEnd = contentString.length() - 1;

                              while(lastLine < contentString.length()) {
                                 if (contentString.charAt(lastLine) == '\n') {
                                    sectionEnd = lastLine;
                                    break;
                                 }

                                 ++lastLine;
                              }
                           }
                        }

                        trackText = contentString.substring(sectionStart, sectionEnd);
                     } else {
                        // Without ensemble members, the label is the third field of the last
                        // record, found through the first field. In "AL, 09, X, …" the first comma
                        // closes "AL,", and the third field starts right after the comma at offset
                        // 6.
                        int commaIndex = contentString.indexOf(",");
                        if (commaIndex != -1) {
                           ++commaIndex;
                           int lastRecord = contentString.lastIndexOf(contentString.substring(0, commaIndex));
                           if (lastRecord != -1) {
                              int nextComma = contentString.indexOf(",", lastRecord + 3);
                              if (nextComma != -1) {
                                 lastRecord += 10;
                                 int labelEnd = contentString.indexOf(",", lastRecord);
                                 if (labelEnd != -1) {
                                    ++nextComma;
                                    stormLabel = contentString.substring(nextComma, labelEnd).trim();
                                    int labelIndex = contentString.indexOf(stormLabel);
                                    if (labelIndex != -1) {
                                       // Backing up eight characters reaches the record start when
                                       // the first two fields take "AL, 09, ", so the text runs
                                       // from that record to the end.
                                       sectionStart = labelIndex - 8;
                                       trackText = contentString.substring(sectionStart);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }

                  // parseTrackCoordinates fills slot 0 with the model tracks and slot 1 with the
                  // ensemble tracks.
                  if (trackText != null && trackText.length() > 0) {
                     StormAppCompat.parseTrackCoordinates(trackText, coastTracks);
                  }

                  for(int trackKind = 0; trackKind < 2; ++trackKind) {
                     if (selectedModel != null && selectedModel.length() > 0) {
                        if (selectedModel.contains("Ensemble")) {
                           if (trackKind == 0) {
                              continue;
                           }
                        } else if (trackKind == 1) {
                           break;
                        }
                     }

                     WeatherInfo weatherInfo = new WeatherInfo();
                     if (trackKind >= 0 && trackKind < 2) {
                        weatherInfo.track = coastTracks[trackKind];
                     }

                     weatherInfo.url = fullUrl;
                     weatherInfo.dateText = stormLabel;
                     // The code skips the first character after the last slash and takes the next
                     // four.
                     int slashIndex = fullUrl.lastIndexOf("/");
                     if (slashIndex != -1) {
                        fileName = fullUrl.substring(slashIndex + 2, slashIndex + 6);
                     }

                     weatherInfo.stormCode = fileName;
                     weatherInfo.startCoords = StormAppCompat.coastStartCoords;
                     if (trackKind == 0) {
                        modelList.add(weatherInfo);
                     } else {
                        ensembleList.add(weatherInfo);
                     }
                  }
               }

               ++StormAppCompat.coastIndex;
            }

            StormAppCompat owner = StormAppCompat.this;
            owner.globals = (Globals)owner.appContext.getApplicationContext();
            StormAppCompat.this.globals.atcfEnsembleTracks = ensembleList;
            StormAppCompat.this.globals.atcfTracks = modelList;
         }

         // Both flags are set even when no file was listed; the track lists then stay as the empty
         // ones created above.
         StormAppCompat.this.globals.atcfLoaded = true;
         StormAppCompat.trackModelsLoaded = true;
         StormAppCompat.coastLock.release();
      }
   }

   // Lists the ATCF files dated tomorrow or today.
   final class CoastListThread extends Thread {
      @Override
      public final void run() {
         new StringBuffer(4096);
         String[] errorText = new String[]{""};
         String[] basinTexts = new String[]{"", "", ""};
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4096);
         byte[] readBuffer = new byte[4096];
         byte[] resultBytes = null;
         BufferedInputStream inputStream = null;

         try {
            // Reads the listing page whose entries are file links followed by dates.
            URLConnection urlConnection = (new URL(WeatherUtils.decodeText("xMOunB2>%cw]}#AzFiJjzF@@(e[Y9Cfjw%jw?NObwm6p#vR/:*fczwW"))).openConnection();
            urlConnection.setUseCaches(false);
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            byteStream.reset();

            int bytesRead;
            while((bytesRead = inputStream.read(readBuffer, 0, 4096)) != -1) {
               byteStream.write(readBuffer, 0, bytesRead);
            }
         } catch (IOException e) {
            Log.d("StormAppCompat", "(IOException)Exception: " + e.toString());
            errorText[0] = "Failed to connect.";
         } catch (Exception e) {
            Log.d("StormAppCompat", "(Exception)Exception: " + e.toString());
            errorText[0] = "Failed to connect.";
         } finally {
            if (inputStream != null) {
               try {
                  inputStream.close();
               } catch (IOException e) {
               }
            }
         }

         // After a failed download only coastListLoaded is set, and coastUrls keeps its previous
         // contents.
         if (errorText[0] == null || errorText[0].equals("")) {
            try {
               byteStream.flush();
               resultBytes = byteStream.toByteArray();
            } catch (IOException e) {
            }

            if (resultBytes != null && resultBytes.length > 0) {
               String htmlText = new String(resultBytes);
               Calendar todayCalendar = Calendar.getInstance();
               int currentYear = todayCalendar.get(Calendar.YEAR);
               int currentMonth = todayCalendar.get(Calendar.MONTH);
               int currentDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
               todayCalendar.get(Calendar.HOUR_OF_DAY);
               // These dates use dashes, so month index 8 appears as "-09-".
               StringBuffer todayDateText = new StringBuffer();
               todayDateText.append(currentYear);
               todayDateText.append("-");
               if (currentMonth < 9) {
                  todayDateText.append("0");
               }

               todayDateText.append(currentMonth + 1);
               todayDateText.append("-");
               if (currentDay < 10) {
                  todayDateText.append("0");
               }

               todayDateText.append(currentDay);
               Calendar tomorrowCalendar = Calendar.getInstance();
               tomorrowCalendar.add(Calendar.DAY_OF_MONTH, 1);
               int tomorrowYear = tomorrowCalendar.get(Calendar.YEAR);
               int tomorrowMonth = tomorrowCalendar.get(Calendar.MONTH);
               int tomorrowDay = tomorrowCalendar.get(Calendar.DAY_OF_MONTH);
               StringBuffer tomorrowDateText = new StringBuffer();
               tomorrowDateText.append(tomorrowYear);
               tomorrowDateText.append("-");
               if (tomorrowMonth < 9) {
                  tomorrowDateText.append("0");
               }

               tomorrowDateText.append(tomorrowMonth + 1);
               tomorrowDateText.append("-");
               if (tomorrowDay < 10) {
                  tomorrowDateText.append("0");
               }

               tomorrowDateText.append(tomorrowDay);
               // Both lists are replaced, so the entries of an earlier run are dropped.
               StormAppCompat.coastUrls = new ArrayList();
               StormAppCompat.coastCodes = new ArrayList();
               // Tomorrow's date is searched first, then today's.
               String searchText = tomorrowDateText.toString();
               int searchIndex = 0;
               int searchPass = 0;
               boolean foundEastPacific = false;

               while(true) {
                  searchIndex = htmlText.indexOf(searchText, searchIndex);
                  if (searchIndex != -1) {
                     int tagEnd;
                     // From the date, the walk goes back to the '>' that closes the link, then to
                     // the '>' that opens its text.
                     for(tagEnd = searchIndex; htmlText.charAt(tagEnd) != '>'; --tagEnd) {
                     }

                     int nameStart;
                     for(nameStart = tagEnd - 1; htmlText.charAt(nameStart) != '>'; --nameStart) {
                     }

                     ++nameStart;
                     // Subtracting 3 drops the three characters before that '>', the start of a
                     // closing tag such as "</a>", so the link text becomes the file name.
                     tagEnd -= 3;
                     String coastFile = htmlText.substring(nameStart, tagEnd);
                     // Characters 1 to 4 starting with "ep0" mark an eastern Pacific file, and the
                     // camera pref then switches to that coast.
                     if (coastFile.substring(1, 5).startsWith("ep0")) {
                        foundEastPacific = true;
                     }

                     // The five characters that start 16 past the date, trimmed, are kept at the
                     // same index as the file name.
                     String forecastTime = htmlText.substring(searchIndex + 16, searchIndex + 21).trim();
                     StormAppCompat.coastCodes.add(forecastTime);
                     StormAppCompat.coastUrls.add(coastFile);
                  } else {
                     // The second miss ends the scan; the first switches the search to today's
                     // date.
                     if (searchPass > 0) {
                        if (foundEastPacific) {
                           SharedPreferences.Editor preferenceEditor = StormAppCompat.this.getSharedPreferences("Weather_Prefs", 0).edit();
                           preferenceEditor.putInt("current_coast", 1);
                           preferenceEditor.commit();
                        }

                        StormAppCompat.coastListLoaded = true;
                        return;
                     }

                     searchText = todayDateText.toString();
                     ++searchPass;
                  }

                  // After a miss searchIndex is -1, so this increment restarts the scan at 0 for
                  // today's date.
                  ++searchIndex;
               }
            }

            return;
         }

         StormAppCompat.coastListLoaded = true;
      }
   }

   // Reads the NHC outlook feed: per-basin status, outlook texts and formation chances.
   final class NhcFeedThread extends Thread {
      @Override
      public final void run() {
         try {
            new StringBuffer(4096);
            String[] errorText = new String[]{""};
            String[] outlookTexts = new String[]{"", "", ""};
            String currentBasin = "";
            // Per basin: 0 means nothing, 1 advisories mentioned, 2 formation chances, 3 both.
            // KmzThread downloads areas for 2 and 3.
            int[] basinStatus = new int[]{0, 0, 0};
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4096);
            byte[] readBuffer = new byte[4096];
            BufferedInputStream inputStream = null;

            try {
               URLConnection urlConnection = (new URL(WeatherUtils.decodeText("xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfk2xJz.uoKy-<&y"))).openConnection();
               urlConnection.setUseCaches(false);
               byteStream.reset();
               inputStream = new BufferedInputStream(urlConnection.getInputStream());

               int bytesRead;
               while((bytesRead = inputStream.read(readBuffer, 0, 4096)) != -1) {
                  byteStream.write(readBuffer, 0, bytesRead);
               }
            } catch (IOException e) {
               Log.d("StormAppCompat", "(IOException)Exception: " + e.toString());
               errorText[0] = "Failed to connect.";
            } catch (Exception e) {
               Log.d("StormAppCompat", "(Exception)Exception: " + e.toString());
               errorText[0] = "Failed to connect.";
            } finally {
               if (inputStream != null) {
                  try {
                     inputStream.close();
                  } catch (IOException e) {
                  }
               }
            }

            if (errorText[0] == null || errorText[0].equals("")) {
               byte[] feedBytes = null;

               try {
                  byteStream.flush();
                  feedBytes = byteStream.toByteArray();
               } catch (IOException e) {
               }

               if (feedBytes != null && feedBytes.length > 0) {
                  String rssContent = new String(feedBytes);
                  int itemStart = 0;
                  int basinIndex = 0;

                  // Items are read in order. A title prefix sets the basin for this item and the
                  // later ones until another basin title appears.
                  while(true) {
                     itemStart = rssContent.indexOf("<item>", itemStart);
                     if (itemStart == -1) {
                        break;
                     }

                     int titleStart = rssContent.indexOf("<title>", itemStart);
                     if (titleStart == -1) {
                        break;
                     }

                     titleStart += 7;
                     int titleEnd = rssContent.indexOf("</title", titleStart);
                     if (titleEnd != -1) {
                        String sectionTitle = rssContent.substring(titleStart, titleEnd);
                        if (sectionTitle.startsWith("NHC Atlantic")) {
                           currentBasin = "ATLANTIC";
                           basinIndex = 0;
                        } else if (sectionTitle.startsWith("NHC Eastern")) {
                           currentBasin = "EAST_PACIFIC";
                           basinIndex = 1;
                        } else if (sectionTitle.startsWith("CPHC Central")) {
                           currentBasin = "CENTRAL_PACIFIC";
                           basinIndex = 2;
                        }
                     }

                     int descriptionStart = rssContent.indexOf("<description>", itemStart);
                     if (descriptionStart != -1) {
                        int descriptionEnd = rssContent.indexOf("</description>", descriptionStart);
                        if (descriptionEnd != -1) {
                           descriptionStart += 13;
                           String basinHeadline = rssContent.substring(descriptionStart, descriptionEnd).trim();
                           // "dvisories" matches both "Advisories" and "advisories".
                           if (basinHeadline.indexOf("dvisories") != -1 && basinIndex >= 0 && basinIndex < 3) {
                              basinStatus[basinIndex] = 1;
                           }

                           if (basinHeadline.indexOf("Formation chance") != -1) {
                              if (basinIndex >= 0 && basinIndex < 3) {
                                 // A formation chance after an advisories mention in the same
                                 // basin gives 3; otherwise 2.
                                 if (basinStatus[basinIndex] == 1) {
                                    basinStatus[basinIndex] = 3;
                                 } else {
                                    basinStatus[basinIndex] = 2;
                                 }
                              }

                              StormAppCompat.parseForecastText(basinHeadline, currentBasin);
                           } else {
                              // Items without formation chances keep only the outlook sentence
                              // that ends in "days.<br />".
                              int daysIndex = basinHeadline.indexOf("days.<br />");
                              if (daysIndex != -1) {
                                 int outlookStart;
                                 // Walks back to a '>' that has another '>' seven characters
                                 // before it. The text after it, through "days" without the
                                 // period, becomes the basin's outlook text.
                                 for(outlookStart = daysIndex; basinHeadline.charAt(outlookStart) != '>' || basinHeadline.charAt(outlookStart - 7) != '>'; --outlookStart) {
                                 }

                                 ++outlookStart;
                                 daysIndex += 4;
                                 String weeklyText = basinHeadline.substring(outlookStart, daysIndex).trim().replace("<br />", "");
                                 if (basinIndex >= 0 && basinIndex < 3) {
                                    outlookTexts[basinIndex] = weeklyText;
                                 }
                              }
                           }
                        }
                     }

                     itemStart += 6;
                  }

                  // The globals are set only after a successful download.
                  StormAppCompat.nhcFeedLoaded = true;
                  StormAppCompat activity = StormAppCompat.this;
                  activity.globals = (Globals)activity.appContext.getApplicationContext();
                  StormAppCompat.this.globals.outlookTexts = outlookTexts;
                  StormAppCompat.this.globals.outlookStatus = basinStatus;
               }
            }
         } finally {
            // A failed download, or a feed that can't be parsed, ends onCreate's wait too.
            StormAppCompat.nhcFeedLoaded = true;
         }
      }
   }

   // Loads the three basin RSS feeds and parses each one that downloaded.
   protected final class TextSourcesThread extends Thread {
      @Override
      public final void run() {
         (new String[1])[0] = "";
         String rssLink = "";

         // Index i sets basinAvailable[i] on failure, and onResume reads that entry for coast i.
         for(int basinIndex = 0; basinIndex < 3; ++basinIndex) {
            String encodedLink;
            if (basinIndex == 0) {
               encodedLink = "xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfk20ueN--NCX}mt";
               rssLink = WeatherUtils.decodeText(encodedLink);
            } else if (basinIndex == 1) {
               encodedLink = "xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfk20ueOe(NCX}mt";
               rssLink = WeatherUtils.decodeText(encodedLink);
            } else if (basinIndex == 2) {
               encodedLink = "xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfk20ueN@-LCX}mt";
               rssLink = WeatherUtils.decodeText(encodedLink);
            }

            StringBuffer workBuffer = new StringBuffer(4096);
            String[] errorText = new String[1];
            // Each fetch waits on HttpGetRetryThread.isFinished() before the next one starts.
            // parseRssFeed's detail fetches also run on this thread, so the requests go one at a
            // time.
            StormAppCompat.this.textThread = new HttpGetRetryThread(workBuffer, rssLink, errorText);
            StormAppCompat.this.textThread.start();

            while(!HttpGetRetryThread.isFinished()) {
               try {
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
               }
            }

            boolean succeeded;
            // A non-empty errorText marks the basin as failed for the toast in onResume, and the
            // basin is not parsed.
            if (errorText[0] != null && !errorText[0].equals("")) {
               if (StormAppCompat.basinAvailable != null && StormAppCompat.basinAvailable.length > 0 && basinIndex >= 0 && basinIndex < StormAppCompat.basinAvailable.length) {
                  StormAppCompat.basinAvailable[basinIndex] = 1;
               }

               succeeded = false;
            } else {
               succeeded = true;
            }

            if (succeeded) {
               // Line breaks and other control characters are removed first, so the tag searches
               // work on a single line of text.
               StringBuffer cleanBuffer = StormAppCompat.stripControlChars(workBuffer);
               StormAppCompat.this.parseRssFeed(cleanBuffer);
            }
         }

         // Set after all three basins, whether each one failed or not.
         StormAppCompat.coastDataReady = true;
      }
   }

   // Downloads the outlook KMZ archive of every basin that reports formation chances.
   protected final class KmzThread extends Thread {
      @Override
      public final void run() {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream(2048);
         byte[] byteBuffer = new byte[2048];
         // Read once at the start. It must already hold NhcFeedThread's result, which onCreate
         // ensures by starting this thread after that wait.
         int[] basinStatus = StormAppCompat.this.globals.outlookStatus;
         String basinName = "";
         URL url = null;
         BufferedInputStream inputStream = null;
         byte[] zippedContent = null;
         ZipInputStream zipInputStream = null;

         for(int basinIndex = 0; basinIndex < 3; ++basinIndex) {
            // Only basins with formation chances, status 2 or 3, are downloaded.
            if (basinStatus != null && basinStatus.length > 0 && (basinIndex < basinStatus.length && basinStatus[basinIndex] == 3 || basinIndex < basinStatus.length && basinStatus[basinIndex] == 2)) {
               boolean hadError = false;

               try {
                  if (basinIndex == 0) {
                     basinName = "ATLANTIC";
                     url = new URL(WeatherUtils.decodeText("xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfl?bKCw/cEBA.UgvrurryI!wu"));
                  } else if (basinIndex == 1) {
                     basinName = "EAST_PACIFIC";
                     url = new URL(WeatherUtils.decodeText("xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfl?bKCw/cEBA.UgAa9leyI!wu"));
                  } else if (basinIndex == 2) {
                     basinName = "CENTRAL_PACIFIC";
                     url = new URL(WeatherUtils.decodeText("xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfl?bKCw/cEBA.Ugv@L<^e]brI"));
                  }

                  URLConnection urlConnection = url.openConnection();
                  urlConnection.setUseCaches(false);
                  inputStream = new BufferedInputStream(urlConnection.getInputStream());
                  byteStream.reset();

                  int bytesRead;
                  while((bytesRead = inputStream.read(byteBuffer, 0, 2048)) != -1) {
                     byteStream.write(byteBuffer, 0, bytesRead);
                  }
               } catch (IOException e) {
                  Log.d("StormAppCompat", "(IOException)Exception: " + e.toString());
                  hadError = true;
               } catch (Exception e) {
                  Log.d("StormAppCompat", "(Exception)Exception: " + e.toString());
                  hadError = true;
               } finally {
                  if (inputStream != null) {
                     try {
                        inputStream.close();
                        inputStream = null;
                     } catch (IOException e) {
                     }
                  }
               }

               if (!hadError) {
                  try {
                     byteStream.flush();
                     zippedContent = byteStream.toByteArray();
                  } catch (IOException e) {
                  }

                  try {
                     // A new buffer receives the unzipped KML; the downloaded bytes are already
                     // copied into zippedContent.
                     byteStream = new ByteArrayOutputStream(6144);
                     zipInputStream = new ZipInputStream(new ByteArrayInputStream(zippedContent));

                     ZipEntry zipEntry;
                     // Entries are skipped until one ends in ".kml", and only that one is read.
                     do {
                        zipEntry = zipInputStream.getNextEntry();
                     } while(zipEntry != null && !zipEntry.getName().endsWith(".kml"));

                     int count;
                     while((count = zipInputStream.read(byteBuffer, 0, 2048)) != -1) {
                        byteStream.write(byteBuffer, 0, count);
                     }

                     byte[] placemarkBytes = byteStream.toByteArray();
                     // Every basin appends to the shared trackRecords, tagged with its basin name.
                     StormAppCompat.parseKmlPlacemarks(new String(placemarkBytes), basinName);
                  } catch (Exception e) {
                     Log.d("StormAppCompat", "Exception: " + e.toString());
                  } finally {
                     if (zipInputStream != null) {
                        try {
                           zipInputStream.close();
                        } catch (IOException e) {
                        }
                     }
                  }
               }
            }
         }

         // The Pacific duplicates are removed before the ready flag lets onResume read the
         // records.
         StormAppCompat.removeDuplicateStorms();
         StormAppCompat.trackDataReady = true;
      }
   }

   /**
    * Sends its text to the message handler after a delay, so the toast is shown on the handler's
    * thread and not on this one.
    */
   final class DelayedToast extends Thread {
      long delayMillis = 4000L;
      String toastText;

      public DelayedToast(String text) {
         this.toastText = text;
      }

      @Override
      public final void run() {
         try {
            Thread.sleep(this.delayMillis);
         } catch (InterruptedException e) {
         }

         // what 34 makes the handler show a short toast; an empty text shows nothing.
         Message message = StormAppCompat.this.messageHandler.obtainMessage();
         if (message != null) {
            message.what = 34;
            message.obj = this.toastText;
            StormAppCompat.this.messageHandler.sendMessage(message);
         }
      }
   }
}
