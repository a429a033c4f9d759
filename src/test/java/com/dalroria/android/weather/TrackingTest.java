package com.dalroria.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackingTest {
    /**
     * Area 1 has 20% for 48 hours and 50% for 7 days; the dialog shows the 50. The Eastern outlook
     * has no area.
     */
    static final String OUTLOOKS = "<rss><channel><item><title>NHC Atlantic Outlook</title><description>"
            + "Active Systems:<br />Advisories on Tropical Storm Kim.<br />\n1. Near Hispaniola:<br />\nA low.<br />\n"
            + "* Formation chance through 48 hours...low...20 percent.<br />\n"
            + "* Formation chance through 7 days...medium...50 percent.<br /></description></item>"
            + "<item><title>NHC Eastern Outlook</title><description>Outlook<br />\n<br />"
            + "Formation is not expected during the next 7 days.<br /></description></item></channel></rss>";
    /** The formation areas: one whose disturbance number can't be read, then the one near Hispaniola and its point. */
    static final String AREAS = "<kml><Placemark><styleUrl>#m</styleUrl><Polygon><coordinates>-50,15,0 -45,15,0 -45,20,0 "
            + "-50,15,0</coordinates></Polygon><Data name=\"Disturbance\"><value>n/a</value></Data><Data name=\"5day_percentage\">"
            + "<value>20</value></Data></Placemark><Placemark><styleUrl>#m</styleUrl><Polygon><coordinates>-74,17,0 -70,16,0 "
            + "-66,17,0 -64,21,0 -66,25,0 -74,25,0 -74,17,0</coordinates></Polygon><Data name=\"Disturbance\">"
            + "<value>1</value></Data><Data name=\"5day_percentage\"><value>50</value></Data></Placemark>"
            + "<Placemark><styleUrl>#p</styleUrl><Point><coordinates>-70,21,0</coordinates></Point></Placemark></kml>";
    /**
     * Kim's centre here is where its marker is drawn and tapped.
     */
    static final String ATLANTIC = "<rss><channel><title>Storms (Atlantic)</title><item><title>Summary for "
            + "Tropical Storm Kim (AT3/AL032026)</title><link>https://storms.test/kim/advisory</link>"
            + "<nhc:center>26.0, -77.5</nhc:center><nhc:datetime>10:00 AM EST Sat Dec 12</nhc:datetime>"
            + "<nhc:movement>NW at 9 mph</nhc:movement><nhc:pressure>1002 mb</nhc:pressure><nhc:wind>50 mph</nhc:wind>"
            + "</item></channel></rss>";
    /** Kim's line of today in the storm list. */
    static final String KIM = "03L  KIM        TODAY  1200  260N  775W";
    /**
     * Both Pacific feeds answer with this empty feed.
     */
    static final String NONE = "<rss><channel><title>Storms (Eastern North Pacific)</title><item><title>There are no "
            + "tropical cyclones at this time.</title></item></channel></rss>";

    private final WeatherService service = new WeatherService();
    private final Device device = new Device();
    private final Globals globals = (Globals) RuntimeEnvironment.getApplication();

    public TrackingTest() throws Exception {
    }

    /** The storm list page: old advisory lines, then today's lines of the storms. */
    static String stormList(String... todaysLines) {
        // BASIC_ISO_DATE gives yyyyMMdd, the form of the date field in the list lines, so TODAY
        // lines carry the current date.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        StringBuilder page = new StringBuilder("Advisories\n");
        // Thirty old lines come before today's lines.
        page.append("NHC  01L  ANA        20260601  1200  154N  621W    advisory issued at noon\n".repeat(30));
        for (String line : todaysLines) {
            page.append("NHC  ").append(line.replace("TODAY", today)).append("    advisory issued at noon\n");
        }
        return page.toString();
    }

    @Before
    public void openTracking() {
        // Leo, of today's list, has no marker in the feed and is far from the formation area
        open(service, device, ATLANTIC, KIM, "04L  LEO        TODAY  1200  190N  620W");
    }

    /**
     * The Atlantic's storms (this feed and today's storm list lines) and formation area, no
     * Pacific storms, the Atlantic discussion; the tracking screen opened from Miami's forecast. (A test class a JVM: the app's statics live
     * as long as its process.)
     */
    static void open(WeatherService service, Device device, String atlantic, String... todaysLines) {
        openOn(service, device, OUTLOOKS, AREAS, stormList(todaysLines), atlantic);
    }

    /** The tracking screen on these outlooks, formation areas, storm list page and Atlantic feed. */
    static void openOn(WeatherService service, Device device, String outlooks, String areas, String stormList, String atlantic) {
        Places.miami().answer(service);
        // The opener's answers go out as the Atlantic feed, then the empty feed twice.
        service.answerOpener("StormAppCompat$NhcFeedThread", outlooks.getBytes(StandardCharsets.UTF_8))
                .answerOpener("StormAppCompat$KmzThread", WeatherService.zip(Map.of("areas.kml", areas.getBytes())))
                .answerOpener("StormAppCompat$StormListThread", stormList.getBytes())
                .answerOpener("HttpGetRetryThread", atlantic.getBytes(), NONE.getBytes(), NONE.getBytes())
                .answer("MIATWDAT.shtml", "<title>Tropical Weather Discussion</title><pre>\n000\nTWDAT\n\n"
                        + "Special features:\nKim moves\nnorthwest.\n$$\n");
        // Tracking is opened from Miami's forecast.
        Places.miami().open(device);
        device.act("menu");
        device.act("tap Tracking");
        device.waitFor(() -> device.top() instanceof StormAppCompat);
    }

    @After
    public void stop() {
        service.close();
    }

    /** Taps the map where this place is, as a finger would. */
    static void tapMap(Device device, double lat, double lon) {
        StormMapView mapView = device.top().findViewById(R.id.mapview);
        Point at = mapView.map.getProjection().toScreenLocation(new LatLng(lat, lon));
        int[] origin = new int[2];
        mapView.getLocationInWindow(origin);
        // Lets the map settle before the touch and the dialog appear after it.
        device.act("wait 1.5");
        // The touch is in window coordinates: the map view's origin plus the projected point.
        Device.touch(mapView.getRootView(), origin[0] + at.x, origin[1] + at.y);
        device.act("wait 1");
    }

    @Test
    public void basinMapDrawsStormsAndFormationAreasWithTheirDialogs() {
        // Leo has no feed marker, so it is not counted. Only the area whose disturbance number can
        // be read counts as forming.
        device.waitFor(() -> device.screen().contains("Atlantic   Active: 1  Forming: 1"));
        // AL03 comes from the feed's AL032026.
        assertEquals("Kim (AL03)", ((ForecastDay) globals.stormTags.get(0)).label);
        StormMapView mapView = device.top().findViewById(R.id.mapview);
        Point storm = mapView.map.getProjection().toScreenLocation(new LatLng(26.0, -77.5));
        Point clear = mapView.map.getProjection().toScreenLocation(new LatLng(33.0, -77.5));
        int[] origin = new int[2];
        mapView.getLocationInWindow(origin);
        android.graphics.Bitmap shown = device.render();
        assertNotEquals(shown.getPixel(origin[0] + clear.x, origin[1] + clear.y),
                shown.getPixel(origin[0] + storm.x, origin[1] + storm.y));

        // the storm's dialog from its feed (its advisory page can't be had), for a tap within 200 km
        // (195 km east, 44 px)
        tapMap(device, 26.0, -75.55);
        String dialog = device.screen();
        assertTrue(dialog, dialog.contains("Tropical Storm Kim\nLocation: 26.0 N, 77.5 W\nMovement: NW at 9 mph\n"
                + "Maximum Winds: 50 mph\nPressure: 1002 mb\n10:00 AM EST Sat Dec 12\nClose"));
        device.act("tap Close");
        device.waitFor(() -> !device.screen().contains("Close"));

        // the formation area's outlook, by tapping its point; a tap far from all shows nothing
        tapMap(device, 21.0, -70.0);
        dialog = device.screen();
        // The chance is the 7-day figure, followed by the area's name and text from the outlook.
        assertTrue(dialog, dialog.contains("50% Chance of formation\nNear Hispaniola: A low."));
        device.act("tap Close");
        device.waitFor(() -> !device.screen().contains("Close"));
        // This tap is far from every storm and area.
        tapMap(device, 34.0, -60.0);
        assertFalse(device.screen().contains("Close"));

        device.act("tap action_menu");
        device.act("tap Eastern Pacific");
        // The empty Pacific feed and the Eastern outlook give zero storms and zero areas.
        device.waitFor(() -> device.screen().contains("Eastern Pacific   Active: 0  Forming: 0"));
    }
}
