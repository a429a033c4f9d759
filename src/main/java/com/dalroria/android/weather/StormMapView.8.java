package com.dalroria.android.weather;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {
	volatile static int dialogState;
	static volatile int[] featureIds;
	static volatile boolean[] drawnTrackSegments;
	static volatile String pointsText;
	static volatile String coneText;
	static volatile String bestTrackText;
	static volatile String nationalKmlUrl;
	static volatile boolean bulletinDone;
	static volatile ArrayList<String> coordinateLabels = null;
	static volatile ArrayList<String> stationRecords = null;

	com.google.android.gms.maps.c map;
	HttpGetBRetryThread fetcher;
	volatile boolean dataReady;
	volatile String bufferText;
	Globals globals;
	WeatherMetric currentForecast;
	final String label;
	final int mapType;
	final int overlayType;
	ArrayList polygons;

	volatile Dialog alertDialog;
	volatile Dialog noticeDialog;
	volatile Dialog alertDialog2;
	volatile Dialog discussionDialog;

	Context context;

	final class ShapeArchiveLoader extends Thread{
		@Override
		public final void run() {
			byte buffer[] = new byte[2048];
			String errMsg = "";
			String headers[] = new String[1];
			headers[0] = "";
			
			String error[] = new String[1];

			fetcher = new HttpGetBRetryThread(pointsText, error);
			fetcher.start();
			// HttpGetBRetryThread.isFinished() is static, so this waits on a class-wide flag.
			// responseBytes is read only after that flag turns true.
			while (!HttpGetBRetryThread.isFinished()) {
				Thread.yield();
			}
			byte[] responseBody = fetcher.responseBytes;
			
			// The error text is kept only when a body came back. With a null body the error is
			// dropped, and the null stream fails below.
			if (responseBody != null && error[0] != null && !error[0].equals("")) {
				errMsg = error[0];
			}
			
			ZipInputStream zipInputStream = null;
			ArrayList stormArray = null;
			try{
				// A null responseBody makes ByteArrayInputStream throw here. The catch below logs
				// it, and dataReady is still set at the end.
				zipInputStream = new ZipInputStream(new ByteArrayInputStream(
						responseBody));
				ZipEntry entry;
				boolean doSomething = false;
				// pick the wanted .shp and .dbf entries by their names
				while((entry = zipInputStream.getNextEntry())!=null){
					doSomething = false;
					String name = entry.getName();
					int underscore = name.indexOf('_');
					
					// The table name is the part after the first underscore, so the prefix before
					// it can vary between archives.
					if (name.endsWith(".dbf")){
						// only the 5day_pts and ww_wwlin tables are read
						if (underscore != -1){
							String temp = name.substring(underscore + 1);
							if (temp.startsWith("5day_pts") || temp.startsWith("ww_wwlin")) doSomething = true;
						}
					}
					else if (name.endsWith(".shp")){
						// The 5day_pts and 5day_lin geometries are never read. Every other .shp
						// entry is buffered and then routed by its name below.
						if (name.endsWith("5day_pts.shp") || name.endsWith("5day_lin.shp")) continue;
						
						doSomething = true;
					}
									
					if (doSomething == true){
						ByteArrayOutputStream out = new ByteArrayOutputStream(5 * 1024);
						int count = 0;
						while (true){
							try{
								count = zipInputStream.read(buffer, 0, 2048);
							}catch(IOException ioe){
								count = -1;
							}
							if (count == -1) break;
							out.write(buffer, 0, count);
						}
						
	                    ArrayList <String> forecastPoints;
	                    
	                    int i,j;
	                    double longitude;
	                    double latitude;
	                    String tempF;
						
						byte[] rspDoc = out.toByteArray();
						// Entries with no underscore are still read to the end before being
						// skipped, which leaves the stream positioned at the next entry.
						if (underscore == -1) continue;
						String temp = name.substring(underscore + 1);
						if (temp.startsWith("5day_pgn")){                          
	                        forecastPoints = WeatherUtils.decodeSamples(rspDoc);
	                        if (forecastPoints != null){
		                        if (forecastPoints.size() > 0){   
	                                for (int ii=0;ii < forecastPoints.size();ii++){
	                                	tempF = (String)forecastPoints.get(ii);
	                                	if (tempF == null) continue;
	                                	if (tempF.length() <= 0) continue;                               
	                                	
	                                	// the coordinates follow the fourth ~
	                                	i = 0;
		                                j = 0;
                                        while(true){
                                            j = tempF.indexOf("~",j);
                                            if(j != -1 && ++i == 4) break;
                                            j++;
                                        }
                                        tempF = tempF.substring(j+1);
                                        StringTokenizer fSt = new StringTokenizer(tempF,"~");
                                        
                                        // Tokens are taken in pairs, so an odd last token is
                                        // dropped. If a parse fails, the loop breaks early and the
                                        // remaining slots stay null.
                                        LatLng[] currentPolygon = new LatLng[fSt.countTokens()/2];
                                        j = 0;
                                        while(fSt.hasMoreTokens()){
                                            try{
                                                // Each pair is stored as longitude first, then
                                                // latitude. That is why the LatLng arguments are
                                                // swapped.
                                                longitude = Double.parseDouble(fSt.nextToken());
                                                if (fSt.hasMoreTokens() == true){
                                                    latitude = Double.parseDouble(fSt.nextToken());
                                                }  
                                                else
                                                	break;
                                            }catch(NumberFormatException nfe ){
                                            	break;
                                            }
                                            
                                            LatLng newPoint = new LatLng(latitude, longitude);
                                            currentPolygon[j++] = newPoint;
                                        }
                                        
                                        // Each 5day_pgn record adds one polygon. The list is only
                                        // ever added to, so repeated loads keep the earlier
                                        // polygons as well.
                                        if (polygons == null) polygons = new ArrayList<>();
                                        polygons.add(currentPolygon);
	                                }
		                        }
	                        }
						}else if (temp.equals("ww_wwlin.shp")){
							stormArray = WeatherUtils.decodeSamples(rspDoc);
						}else if (temp.equals("ww_wwlin.dbf")){
							parseCoordinateTable(rspDoc);
						}else if (temp.equals("5day_pts.dbf")){
							parseStormData(rspDoc);
						}
					}
				}
				
				// Line records and labels are matched by index. Where there are fewer labels than
				// records, the label is empty but the record still keeps its ~ separator.
				if (stormArray != null && stormArray.size() > 0){
					if (coordinateLabels != null && coordinateLabels.size() > 0){
						StringBuffer stationString = new StringBuffer();

						int coordinateIndex = 0;
						int stormIndex = 0;
						
						while(stormIndex < stormArray.size()){
							String coordinateLabel = "";
							if (coordinateIndex < coordinateLabels.size()){
								coordinateLabel = (String)coordinateLabels.get(coordinateIndex);
							}
							
							stationString.append(coordinateLabel.trim());
							//add label
							stationString.append("~");
							
							int count = 0;
							int i = 0;
							String stormRecord = (String)stormArray.get(stormIndex);
							// Dropping the trailing ~ keeps the output from doubling the separator
							// that is appended after each record.
							if(stormRecord.endsWith("~")){
							    stormRecord = stormRecord.substring(0, stormRecord.length() - 1); //remove the duplicate ~
							}
			                // This keeps what follows the fourth ~. For example, "a~b~c~d~x~y~"
			                // becomes "x~y". A record with fewer than four ~ adds nothing between
			                // its separators.
			                while(i != -1){
			                    i = stormRecord.indexOf("~", i);
			                    if(i != -1){
			                        if(++count == 4){
			                            stormRecord = stormRecord.substring(i + 1);
			                            stationString.append(stormRecord.trim());
			                            break;
			                        }
			                    }
			                    i++;
			                }
			                stationString.append("~");
			                
			                stormIndex++;
			                coordinateIndex++;
						}
						
						// All the line records from one archive are joined into a single string,
						// so each run adds exactly one entry.
						if (stationRecords == null) stationRecords = new ArrayList<String>();
						stationRecords.add(stationString.toString());
					}
				}
			}catch(Exception e){
				Log.d("StormMapView", "Exception: " + e.toString());
			} finally {
		        if (zipInputStream != null) {
		            try {
		                zipInputStream.close();
		            } catch (IOException e) {
		            }
		        }
		    }
			
			// This is set on every path, including failure. A waiting reader therefore cannot tell
			// success from failure by this flag alone.
			dataReady = true;
		}
	}

	final class NationalKmlLoader extends Thread{
		@Override
		public final void run() {
			byte buffer[] = new byte[2048];
			String errMsg = "";
			String headers[] = new String[1];
			headers[0] = "";
			
			String error[] = new String[1];

			fetcher = new HttpGetBRetryThread(nationalKmlUrl, error);
			fetcher.start();
			while (!HttpGetBRetryThread.isFinished()) {
				Thread.yield();
			}
			byte[] responseBody = fetcher.responseBytes;
			
			// When the body is null, the error text is not copied and the stream fails below.
			if (responseBody != null && error[0] != null && !error[0].equals("")) {
				errMsg = error[0];
			}

			boolean success = false;
			ZipInputStream zipInputStream = null;
			byte[] kmzFileBytes = null;
			try{
				zipInputStream = new ZipInputStream(new ByteArrayInputStream(
						responseBody));
				ZipEntry entry;
				// only the first .kml entry is read
				while((entry = zipInputStream.getNextEntry())!=null){
					boolean doSomething = false;
					String name = entry.getName();
					
					if (name.endsWith(".kml")){
						doSomething = true;
					}
									
					if (doSomething == true){
						ByteArrayOutputStream out = new ByteArrayOutputStream(5 * 1024);
						int count = 0;
						while (true){
							try{
								count = zipInputStream.read(buffer, 0, 2048);
							}catch(IOException ioe){
								count = -1;
							}
							if (count == -1) break;
							out.write(buffer, 0, count);
						}
						
						kmzFileBytes = out.toByteArray();
						break;
					}
				}
				// Success means only that no exception occurred. When the archive holds no .kml
				// entry, kmzFileBytes is still null when it is handed to parseStyleUrls.
				success = true;
			}catch(Exception e){
			} finally {
		        if (zipInputStream != null) {
		            try {
		                zipInputStream.close();
		            } catch (IOException e) {
		            }
		        }
		    }
			
			if (success) parseStyleUrls(kmzFileBytes);
			
			// dataReady is set even when the download or unzip failed.
			dataReady = true;
		}
	}
	
	final class LocalKmlLoader extends Thread{
		@Override
		public final void run() {
			byte buffer[] = new byte[2048];
			String errMsg = "";
			String headers[] = new String[1];
			headers[0] = "";
			
			String error[] = new String[1];

			fetcher = new HttpGetBRetryThread(coneText, error);
			fetcher.start();
			while (!HttpGetBRetryThread.isFinished()) {
				Thread.yield();
			}
			byte[] responseBody = fetcher.responseBytes;
			
			// When the body is null, the error text is not copied and the stream fails below.
			if (responseBody != null && error[0] != null && !error[0].equals("")) {
				errMsg = error[0];
			}
			
			boolean success = false;
			ZipInputStream zipInputStream = null;
			byte[] kmzFileBytes = null;
			try{
				zipInputStream = new ZipInputStream(new ByteArrayInputStream(
						responseBody));
				ZipEntry entry;
				// only the first .kml entry is read
				while((entry = zipInputStream.getNextEntry())!=null){
					boolean doSomething = false;
					String name = entry.getName();
					
					if (name.endsWith(".kml")){
						doSomething = true;
					}
									
					if (doSomething == true){
						ByteArrayOutputStream out = new ByteArrayOutputStream(5 * 1024);
						int count = 0;
						while (true){
							try{
								count = zipInputStream.read(buffer, 0, 2048);
							}catch(IOException ioe){
								count = -1;
							}
							if (count == -1) break;
							out.write(buffer, 0, count);
						}
						
						kmzFileBytes = out.toByteArray();
						break;
					}
				}
				// Success means only that no exception occurred. When the archive holds no .kml
				// entry, parsePolygons receives null.
				success = true;
			}catch(Exception e){
			} finally {
		        if (zipInputStream != null) {
		            try {
		                zipInputStream.close();
		            } catch (IOException e) {
		            }
		        }
		    }
			
			if (success) parsePolygons(kmzFileBytes);
			
			// dataReady is set even when the download or unzip failed.
			dataReady = true;
		}
	}

	final class RegionalKmlLoader extends Thread{
		@Override
		public final void run() {
			byte buffer[] = new byte[2048];
			String errMsg = "";
			String headers[] = new String[1];
			headers[0] = "";
			
			String error[] = new String[1];

			fetcher = new HttpGetBRetryThread(bestTrackText, error);
			fetcher.start();
			while (!HttpGetBRetryThread.isFinished()) {
				Thread.yield();
			}
			byte[] responseBody = fetcher.responseBytes;
			
			// When the body is null, the error text is not copied and the stream fails below.
			if (responseBody != null && error[0] != null && !error[0].equals("")) {
				errMsg = error[0];
			}

			boolean success = false;
			ZipInputStream zipInputStream = null;
			byte[] kmzFileBytes = null;
			try{
				zipInputStream = new ZipInputStream(new ByteArrayInputStream(
						responseBody));
				ZipEntry entry;
				// only the first .kml entry is read
				while((entry = zipInputStream.getNextEntry())!=null){
					boolean doSomething = false;
					String name = entry.getName();
					
					if (name.endsWith(".kml")){
						doSomething = true;
					}
									
					if (doSomething == true){
						ByteArrayOutputStream out = new ByteArrayOutputStream(5 * 1024);
						int count = 0;
						while (true){
							try{
								count = zipInputStream.read(buffer, 0, 2048);
							}catch(IOException ioe){
								count = -1;
							}
							if (count == -1) break;
							out.write(buffer, 0, count);
						}
						
						kmzFileBytes = out.toByteArray();
						break;
					}
				}
				// Success means only that no exception occurred. When the archive holds no .kml
				// entry, parsePlacemarks receives null.
				success = true;
			}catch(Exception e){
			} finally {
		        if (zipInputStream != null) {
		            try {
		                zipInputStream.close();
		            } catch (IOException e) {
		            }
		        }
		    }
			
			if (success) parsePlacemarks(kmzFileBytes);
			
			// dataReady is set even when the download or unzip failed.
			dataReady = true;
		}
	}

	/**
	 * This closes the dialog that dialogState points to: 0, 1, 2 or 44. Resetting the state to -1
	 * means none of the later checks in the same run match.
	 */
	final class DialogDismisser extends Thread{
		@Override
		public final void run() {
			// A state whose dialog is already null is left as it is, so a later run can still act
			// on it.
			if (dialogState == 0 && alertDialog != null){
				alertDialog.dismiss();
				alertDialog = null;
				dialogState = -1;
			}
			if (dialogState == 1 && noticeDialog != null){
				noticeDialog.dismiss();
				noticeDialog = null;
				dialogState = -1;
			}
			if (dialogState == 2 && alertDialog2 != null){
				alertDialog2.dismiss();
				alertDialog2 = null;
				dialogState = -1;
			}	
			// Dismissing the discussion dialog also turns off show_discussion in Weather_Prefs and
			// clears globals.flagW. That way the dialog stays hidden beyond this screen.
			if (dialogState == 44 && discussionDialog != null){
				discussionDialog.dismiss();
				discussionDialog = null;
				SharedPreferences settings = context.getSharedPreferences("Weather_Prefs", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("show_discussion", false);
				// commit() writes synchronously. That is acceptable here because this runs on its
				// own thread.
				editor.commit();
				
				globals = (Globals)context.getApplicationContext();
				globals.flagW = false;
				
				dialogState = -1;
			}
		}
	}
}
