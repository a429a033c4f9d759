/*
 * Checks that an outlook area stays drawn on the tracking map when no depression is near it, while
 * another depression sits inside a different area. The test builds two outlook areas, two
 * depressions and a second outlook entry. It opens the Atlantic tracking screen through
 * TrackingTest.openOn, then compares a rendered pixel inside the second area with one just outside
 * it.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import weatherservice.WeatherService;

/** Depressions matched to the outlook points near them (a class of its own: the app's statics live as long as its process). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutlookMatchTest {
    private final WeatherService service = new WeatherService();
    private final Device device = new Device();

    public OutlookMatchTest() throws Exception {
    }

    @After
    public void stop() {
        service.close();
    }

    @Test
    public void aDepressionFarFromEveryAreaLeavesTheAreasOfOthersShown() {
        // Area 1 spans about 16 to 25 N and 64 to 74 W, around depression Four at 21.2, -70.1.
        // Area 2 spans 28.5 to 31.5 N and 66.5 to 70 W. Depression Five, at 40, -30, is far from
        // both.
        String areas = "<kml>" + area(1, "-74,17,0 -70,16,0 -66,17,0 -64,21,0 -66,25,0 -74,25,0 -74,17,0", "-70,21,0")
                + area(2, "-70,28.5,0 -66.5,28.5,0 -66.5,31.5,0 -70,31.5,0 -70,28.5,0", "-68,30.5,0") + "</kml>";
        String atlantic = "<rss><channel><title>Storms (Atlantic)</title>" + depression("Four", "AL04", "21.2, -70.1")
                + depression("Five", "AL05", "40.0, -30.0") + "</channel></rss>";
        // A second outlook entry is added after the first one's 50 percent line, so the outlook
        // has two areas to match.
        String outlooks = TrackingTest.OUTLOOKS.replace("50 percent.<br />", "50 percent.<br />\n2. Central Atlantic:<br />\n"
                + "A wave.<br />\n* Formation chance through 48 hours...low...10 percent.<br />\n"
                + "* Formation chance through 7 days...low...30 percent.<br />");
        TrackingTest.openOn(service, device, outlooks, areas, TrackingTest.stormList(), atlantic);
        device.waitFor(() -> device.screen().contains("Atlantic   Active: 2"));
        device.act("wait 1.5");
        // the second area, which no depression is near, is drawn
        StormMapView mapView = device.top().findViewById(R.id.mapview);
        // Both points are at 69.5 W; 29.0 N lies inside area 2, and 27.5 N lies below its 28.5 N
        // edge.
        Point inside = mapView.map.getProjection().toScreenLocation(new LatLng(29.0, -69.5));
        Point outside = mapView.map.getProjection().toScreenLocation(new LatLng(27.5, -69.5));
        // The rendered bitmap covers the whole window, so points from the map's projection are
        // shifted by the map view's position within it.
        int[] origin = new int[2];
        mapView.getLocationInWindow(origin);
        Bitmap shown = device.render();
        // Different pixels show that area 2 is drawn.
        assertNotEquals(shown.getPixel(origin[0] + outside.x, origin[1] + outside.y),
                shown.getPixel(origin[0] + inside.x, origin[1] + inside.y));
    }

    private static String area(int number, String outline, String point) {
        // An area's polygon and point placemarks carry the same number and a five-day percentage
        // of number times 20: 20 for area 1 and 40 for area 2.
        String data = "<Data name=\"Disturbance\"><value>" + number + "</value></Data><Data name=\"5day_percentage\"><value>"
                + number * 20 + "</value></Data>";
        return "<Placemark><styleUrl>#m</styleUrl><Polygon><coordinates>" + outline + "</coordinates></Polygon>" + data
                + "</Placemark><Placemark><styleUrl>#p</styleUrl><Point><coordinates>" + point + "</coordinates></Point>" + data
                + "</Placemark>";
    }

    private static String depression(String name, String id, String center) {
        // Builds the feed's summary title from AT4 and the id plus 2026, for example
        // (AT4/AL042026).
        return "<item><title>Summary for Tropical Depression " + name + " (AT4/" + id + "2026)</title><link>https://storms.test/"
                + name + "/advisory</link><nhc:center>" + center + "</nhc:center><nhc:movement>W at 5 mph</nhc:movement></item>";
    }
}
