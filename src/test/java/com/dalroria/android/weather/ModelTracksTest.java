/*
 * Checks four sources of storm model tracks. For each source the test answers that source's file
 * and picks the source in the preferences. It then opens tropical storm Kim in the Atlantic
 * through TrackingTest's helpers, waits until Globals holds the parsed tracks, and taps Kim on the
 * map. The drawn track is read from the static StormMapView.features list. The screen text is kept
 * in shown so each test can check the toast naming the storm and its run time.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.time.LocalDate;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class ModelTracksTest {
    private final WeatherService service = new WeatherService();
    private final Device device = new Device();
    private final Globals globals = (Globals) RuntimeEnvironment.getApplication();
    /**
     * Screen text captured just after the tap, for the toast checks.
     */
    private String shown;

    public ModelTracksTest() throws Exception {
    }

    @After
    public void stop() {
        service.close();
    }

    /** Opens Kim's basin with this model chosen, waits for its tracks, taps Kim: the model track drawn. */
    private StormFeature modelTrackOfKim(String model, java.util.function.Supplier<ArrayList> tracks) {
        // The three settings choose model tracking, the source and model tags. commit stores them
        // before the tracking screen opens.
        PreferenceManager.getDefaultSharedPreferences(globals).edit().putString("stormTracking", "Track Model")
                .putString("stormModel", model).putBoolean("track_model_tags", true).commit();
        TrackingTest.open(service, device, TrackingTest.ATLANTIC, TrackingTest.KIM);
        // The supplier is read again on each poll, because the tracks list fills in after the
        // screen opens.
        device.waitFor(() -> tracks.get() != null && !tracks.get().isEmpty());
        // 26.0 N, 77.5 W is Kim's position, as the popup text checked next confirms.
        TrackingTest.tapMap(device, 26.0, -77.5);
        shown = device.screen();
        assertTrue(shown, shown.contains("Tropical Storm Kim\nLocation: 26.0 N, 77.5 W"));
        for (StormFeature feature : StormMapView.features) {
            // Returns the first feature of type 5, which this helper treats as the model track.
            if (feature.type == 5) {
                return feature;
            }
        }
        throw new AssertionError("no model track drawn");
    }

    @Test
    public void automatedEnsembleFromTheGzippedFileOfTheLatestRun() {
        // The listing dates aal03 today and aal01 on an earlier day; the toast shows that aal03's
        // file is the one read.
        String today = LocalDate.now().toString();
        service.answerOpener("StormAppCompat$CoastListThread", ("<pre><a href=\"aal012026.dat.gz\">aal012026.dat.gz</a>  "
                        + "2026-06-01 12:00  1K\n<a href=\"aal032026.dat.gz\">aal032026.dat.gz</a>  " + today + " 12:05  2K      \n")
                        .getBytes())
                .answer("aal032026.dat.gz", WeatherService.gzip(("AL, 03, 2026121206, 03, CARQ,   0, 252N,  765W,  40,\n"
                        + "AL, 03, 2026121212, 03, CARQ,   0, 260N,  775W,  45,\n"
                        + "AL, 03, 2026121212, 03, OFCL,  24, 290N,  802W,  65,\n"
                        + "AL, 03, 2026121212, 03, AP01,   0, 260N,  775W,  45,\n"
                        + "AL, 03, 2026121212, 03, AP01,  24, 281N,  788W,  50,\n").getBytes()));
        // The drawn track holds only AP01's points. Positions are in tenths of a degree with N and
        // W, so 260N 775W becomes 26.0 and -77.5, and 281N 788W becomes 28.1 and -78.8. The toast
        // names the run 2026121212, not the earlier 2026121206.
        StormFeature track = modelTrackOfKim("Automated Tropical Cyclone Forecast Ensemble", () -> globals.atcfEnsembleTracks);
        assertEquals("AP01~26.0~-77.5~AP01~28.1~-78.8~", track.trackData);
        // coords holds the track's first point.
        assertEquals("26.0~-77.5", track.coords);
        assertTrue(shown, shown.contains("-- toast: al03 from 2026121212"));
    }

    @Test
    public void universityTracksOfTheStormsWhoseFilesAnswer() {
        // The university file name carries the current year, so the answer follows the clock.
        String year = String.valueOf(LocalDate.now().getYear());
        service.answer("al03" + year + ".kml$", "<kml><description>Kim, 1200 UTC 12 September 2026.</description>"
                + "<Folder><name>Model CARQ</name><LineString><coordinates>-77.5,26.0,0</coordinates></LineString></Folder>"
                + "<Folder><name>Model AVNO</name><LineString><coordinates>-77.5,26.0,0,\n-79.2,28.4,0</coordinates>"
                + "</LineString></Folder></kml>");
        // KML coordinates come as longitude, latitude, altitude, and the track keeps that order:
        // -77.5,26.0,0 gives -77.5~26.0. Both folders' models enter the track, CARQ with one point
        // and AVNO with two. The description's date is shown as 1200 UTC 20260912.
        StormFeature track = modelTrackOfKim("University Track Models", () -> globals.universityTracks);
        assertEquals("CARQ~-77.5~26.0~AVNO~-77.5~26.0~AVNO~-79.2~28.4~", track.trackData);
        assertEquals("-77.5~26.0", track.coords);
        assertTrue(shown, shown.contains("-- toast: al03 from 1200 UTC 20260912"));
    }

    /** The South Florida file of these storm sections, each ending in a placemark with no track. */
    private void answerSouthFlorida(String... storms) {
        // Each storm section holds AVNO and AP01 placemarks with two points each and ends in an
        // AP02 placemark without coordinates. The whole document is the answer registered for
        // StormAppCompat$SingleKmlThread.
        StringBuilder kml = new StringBuilder("<kml>");
        for (String storm : storms) {
            kml.append("<Folder><LookAt></LookAt><name>").append(storm).append("</name><description>Initialized 12/12/2026 12Z")
                    .append(" + 120 hours</description>");
            for (String model : new String[] {"AVNO", "AP01"}) {
                kml.append("<Folder></Folder><Placemark><name>").append(model).append("</name><tessellate>1</tessellate>")
                        .append("<coordinates>\n-77.5,26.0,\n-79.2,28.4,\n</coordinates></Placemark>");
            }
            kml.append("<Folder></Folder><Placemark><name>AP02</name></Placemark></Folder>");
        }
        service.answerOpener("StormAppCompat$SingleKmlThread", (kml + "</kml>").getBytes());
    }

    @Test
    public void southFloridaTracksOfEachStormSection() {
        answerSouthFlorida("Storm03", "Storm04");
        StormFeature track = modelTrackOfKim("South Florida Track Models", () -> globals.southTracks);
        // The track-models source yields only AVNO's two points in lon~lat order, and the toast
        // takes the section's initialization time.
        assertEquals("AVNO~-77.5~26.0~AVNO~-79.2~28.4~", track.trackData);
        assertTrue(shown, shown.contains("-- toast: al03 from 12/12/2026 12Z"));
    }

    @Test
    public void southFloridaEnsembleOfTheLastStormSection() {
        // Storm03 now comes last, and the ensemble source's track holds AP01's two points.
        answerSouthFlorida("Storm04", "Storm03");
        StormFeature track = modelTrackOfKim("South Florida Ensemble Models", () -> globals.southEnsembleTracks);
        assertEquals("AP01~-77.5~26.0~AP01~-79.2~28.4~", track.trackData);
    }
}
