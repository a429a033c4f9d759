/*
 * A Robolectric test of the tracking map's storm layers. It serves an Atlantic feed with two
 * storms: Kim, whose items link KMZ layers, and Lee, whose only layer is a shapefile zip. The test
 * opens the tracking screen through TrackingTest.open, then taps storms and track points and reads
 * each dialog. It checks StormMapView's polygons, tracks and static stationRecords, and compares
 * rendered pixels inside and outside a cone. The helpers build KMZ archives and point placemarks.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import weatherservice.Shapes;
import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StormLayersTest {
    /**
     * Kim's items link four KMZ layers (track, cone, best track, warnings); Lee's link only a
     * shapefile zip.
     */
    static final String ATLANTIC = "<rss><channel><title>Storms (Atlantic)</title>"
            + "<item><title>Summary for Tropical Storm Kim (AT3/AL032026)</title><link>https://storms.test/kim/advisory</link>"
            + "<nhc:center>26.0, -77.5</nhc:center><nhc:movement>NW at 9 mph</nhc:movement></item>"
            + "<item><title>Kim Forecast Track [kmz]</title><link>https://storms.test/kim/track.kmz</link></item>"
            + "<item><title>Kim Cone of Uncertainty [kmz]</title><link>https://storms.test/kim/cone.kmz</link></item>"
            + "<item><title>Kim Best Track Points [kmz]</title><link>https://storms.test/kim/best.kmz</link></item>"
            + "<item><title>Kim Watches/Warnings [kmz]</title><link>https://storms.test/kim/warnings.kmz</link></item>"
            + "<item><title>Summary for Tropical Depression Lee (AT4/AL042026)</title><link>https://storms.test/lee/advisory"
            + "</link><nhc:center>31.5, -70.0</nhc:center><nhc:movement>NE at 12 mph</nhc:movement></item>"
            + "<item><title>Lee Forecast [shp]</title><link>https://storms.test/lee/forecast.zip</link></item></channel></rss>";

    private final WeatherService service = new WeatherService();
    private final Device device = new Device();

    public StormLayersTest() throws Exception {
    }

    @After
    public void stop() {
        service.close();
    }

    /**
     * Wraps the KML in a kml element and zips it as the archive's single entry, doc.kml.
     */
    static byte[] kmz(String kml) {
        return WeatherService.zip(Map.of("doc.kml", ("<kml>" + kml + "</kml>").getBytes()));
    }

    /**
     * KML order is longitude, latitude, altitude; the data is placed inside the placemark after
     * the point.
     */
    static String point(String style, double lon, double lat, String data) {
        return "<Placemark><styleUrl>#" + style + "</styleUrl><Point><coordinates>" + lon + "," + lat + ",0</coordinates>"
                + "</Point>" + data + "</Placemark>";
    }

    /**
     * Taps the map, waits for a Close button, keeps the screen text while the dialog is up, and
     * then closes it. It waits for the dialog to go, so the next tap starts with none open.
     */
    private String dialogAfterTapping(double lat, double lon) {
        TrackingTest.tapMap(device, lat, lon);
        device.waitFor(() -> device.screen().contains("Close"));
        String dialog = device.screen();
        device.act("tap Close");
        device.waitFor(() -> !device.screen().contains("Close"));
        return dialog;
    }

    @Test
    public void tappingAStormDrawsItsLayersAndShowsItsAdvisory() {
        // Data fields of Kim's forecast point; the gust value is wrapped in parentheses, and the
        // asserted dialog shows it as "Gust: 90 mph".
        String forecast = "<Data name=\"storm\"><value>Hurricane Kim</value></Data><Data name=\"location\"><value>29.0 N 80.2 W"
                + "</value></Data><Data name=\"maxWnd\"><value>75 mph</value></Data><Data name=\"wndGust\"><value>(90 mph)"
                + "</value></Data><Data name=\"fulldateLbl\"><value>10 AM Sun</value></Data>";
        Map<String, byte[]> shapefile = new LinkedHashMap<>();
        // The third vertex, -64,36, is what polygons.get(1)[2] must equal as LatLng(36.0, -64.0).
        shapefile.put("al042026_5day_pgn.shp", Shapes.shp("polygon\n-70,31 -66,33 -64,36 -62,36 -65,33 -70,32 -70,31"));
        // Pipe-separated rows under the header. The dialogs show MAXWIND and GUST scaled by 1.15:
        // 60 gives 69.0 and 65 gives 74.75. The "n/a" gust shows 0.0.
        shapefile.put("al042026_5day_pts.dbf", Shapes.dbf("A|B|C|D|E|F|DATELBL|GUST|LAT|LON|MAXWIND|L|M|NAME|O|TYPE|Q|R\n"
                + "x|1|4|AL|0|1008|11 AM Sat|40|31.5|-70.0|30|0|D|TD Lee|x|Tropical Cyclone|AST|x\n"
                + "x|1|4|AL|24|1002|11 AM Sun|60|32.8|-68.3|60|0|S|TS Lee|x|Tropical Cyclone|AST|x\n"
                + "x|1|4|AL|48|1000|11 AM Mon|n/a|33.6|-67.4|65|0|S|TS Lee|x|Tropical Cyclone|AST|x"));
        // The polyline with TCWW "HWA" must give the record "HWA~-64.9~32.2~-64.6~32.4~".
        shapefile.put("al042026_ww_wwlin.shp", Shapes.shp("polyline\n-64.9,32.2 -64.6,32.4"));
        shapefile.put("al042026_ww_wwlin.dbf", Shapes.dbf("NUM|TCWW\n4|HWA"));
        // The warning sentence spans two lines in the bulletin and must appear joined on one line
        // in the dialog.
        service.answer("kim/advisory", "<pre>\n000\nBULLETIN\nTropical Storm Kim Advisory Number 5\n\nWATCHES AND WARNINGS\n"
                        + "A Tropical Storm Warning is in effect\nfor the Florida east coast.\n$$\n</pre>")
                .answer("kim/track.kmz", kmz(point("ts_nhemi", -77.5, 26.0, "") + point("cat1_nhemi", -80.2, 29.0, forecast)))
                .answer("kim/cone.kmz", kmz("<Placemark><styleUrl>#c</styleUrl><Polygon><coordinates>-77.5,25.6,0 -77.1,26.2,0 "
                        + "-80.0,30.0,0 -82.0,30.0,0 -77.9,25.7,0 -77.5,25.6,0</coordinates></Polygon></Placemark>"))
                // a best track point's coordinates without their altitude
                .answer("kim/best.kmz", kmz("<B>Title:</B> Best Track of Kim</TD>" + point("ts", -76.6, 25.2, "<stormType>TS"
                        + "</stormType><stormName>Kim</stormName><intensityMPH>45</intensityMPH><minSeaLevelPres>1005"
                        + "</minSeaLevelPres><dtg>1200 UTC DEC 11</dtg>").replace("25.2,0", "25.2") + point("ts", -77.5, 26.0, "")))
                .answer("kim/warnings.kmz", kmz("<Placemark><styleUrl>#TWR</styleUrl><LineString><coordinates>-80.1,25.3,0 "
                        + "-80.5,28.0,0</coordinates></LineString></Placemark>"))
                .answer("lee/forecast.zip", WeatherService.zip(shapefile))
                .answer("lee/advisory", "<html>The advisory is not available.</html>");
        // Today's storm-list lines for both storms, so the basin heading counts two active storms.
        TrackingTest.open(service, device, ATLANTIC, TrackingTest.KIM,
                "04L  LEE        TODAY  1200  315N  700W");
        device.waitFor(() -> device.screen().contains("Atlantic   Active: 2"));
        StormMapView mapView = device.top().findViewById(R.id.mapview);

        // Kim: its advisory, then its cone, forecast and best tracks, and its warning line
        String dialog = dialogAfterTapping(26.0, -77.5);
        assertTrue(dialog, dialog.contains("Tropical Storm Kim\n"));
        assertTrue(dialog, dialog.contains("A Tropical Storm Warning is in effect for the Florida east coast."));
        // The cone's third vertex, -80.0,30.0, read as latitude 30, longitude -80.
        assertEquals(new LatLng(30.0, -80.0).toString(), mapView.polygons.get(0)[2].toString());
        // The forecast track and the best track.
        assertEquals(2, mapView.tracks.size());
        // A warning line becomes its style, then each longitude and latitude, each followed by
        // "~".
        assertEquals("TWR~-80.1~25.3~-80.5~28.0~", StormMapView.stationRecords.get(0));
        // One point inside Kim's cone polygon and one well east of it. The pixel colours must
        // differ, so the cone is drawn filled.
        Point inCone = mapView.map.getProjection().toScreenLocation(new LatLng(29.8, -81.3));
        Point outside = mapView.map.getProjection().toScreenLocation(new LatLng(29.5, -75.0));
        int[] origin = new int[2];
        // Projection points are relative to the map view, and the rendered bitmap is the whole
        // window, so the view's window origin is added.
        mapView.getLocationInWindow(origin);
        Bitmap shown = device.render();
        assertNotEquals(shown.getPixel(origin[0] + outside.x, origin[1] + outside.y),
                shown.getPixel(origin[0] + inCone.x, origin[1] + inCone.y));
        dialog = dialogAfterTapping(29.0, -80.2);
        assertTrue(dialog, dialog.contains("Hurricane Kim\nLocation: 29.0 N 80.2 W\nWind: 75 mph   Gust: 90 mph\n10 AM Sun"));
        dialog = dialogAfterTapping(25.2, -76.6);
        // This point's coordinates lack an altitude, yet it is still found and its fields shown.
        assertTrue(dialog, dialog.contains("TS Kim\nLocation: 25.2 N, 76.6 W\nWind: 45 MPH  Pressure: 1005 mb\n1200 UTC DEC 11"));

        // Lee: no track or cone, so its shapefile archive; its advisory page holds no bulletin, so its storm dialog
        dialog = dialogAfterTapping(31.5, -70.0);
        assertTrue(dialog, dialog.contains("Tropical Depression Lee\nLocation: 31.5 N, 70.0 W\nMovement: NE at 12 mph"));
        assertEquals(new LatLng(36.0, -64.0).toString(), mapView.polygons.get(1)[2].toString());
        assertEquals("HWA~-64.9~32.2~-64.6~32.4~", StormMapView.stationRecords.get(1));
        dialog = dialogAfterTapping(32.8, -68.3);
        // Lee's second point: MAXWIND 60 and GUST 60 both scaled to 69.0.
        assertTrue(dialog, dialog.contains("TS Lee\nLocation: 32.8 N, 68.3 W\nWind: 69.0   Gust: 69.0\n11 AM Sun"));
        // a point whose gust figure can't be read shows none, not the point before's
        dialog = dialogAfterTapping(33.6, -67.4);
        assertTrue(dialog, dialog.contains("TS Lee\nLocation: 33.6 N, 67.4 W\nWind: 74.75   Gust: 0.0\n11 AM Mon"));
    }
}
