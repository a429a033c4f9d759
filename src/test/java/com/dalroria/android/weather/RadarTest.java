/*
 * Checks the radar screen against canned listings and images for the DMX station. The cases are a
 * loop of the twelve latest frames centred on the place, a single image and a message when no
 * listing answers, a message when there are no images, and a draw before the map exists. Each test
 * starts from Des Moines' opened forecast, and the service is closed afterwards.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarTest {
    private final WeatherService service = new WeatherService();
    private final Device device = new Device();
    private final Globals globals = (Globals) RuntimeEnvironment.getApplication();

    public RadarTest() throws Exception {
    }

    @Before
    public void openDesMoines() {
        Places.desMoines().answer(service).open(device);
    }

    @After
    public void stop() {
        service.close();
    }

    private void openRadar() {
        device.act("menu");
        device.act("tap RADAR");
        device.waitFor(() -> device.top() instanceof MapsAppCompat);
    }

    @Test
    public void radarLoopsTheTwelveLatestFramesOverThePlace() {
        StringBuilder listing = new StringBuilder("<pre>");
        // Minutes 0 to 65 in steps of 5 give fourteen names. minute % 60 + minute / 60 turns 60
        // and 65 into 01 and 06, so the names end 1100 through 1155, then 1101 and 1106.
        for (int minute = 0; minute < 70; minute += 5) {
            String name = String.format("DMX_N0Q_2026121411%02d.png", minute % 60 + minute / 60);
            listing.append("<a href=\"").append(name).append("\">").append(name).append("</a>\n");
        }
        // the listing's download was cut off in its last link
        service.answer("/GIS/ridge/DMX/N0Q/DMX_N0Q_", WeatherService.png(0xFF2E7D32))
                .answer("/GIS/ridge/DMX/N0Q/", listing + "<a href=\"DMX_N0Q_202612141210.png\">DMX_N0Q_2026");
        // The frame images answer with a solid PNG of 0xFF2E7D32, and the listing ends in a
        // cut-off link after its fourteen whole ones.
        openRadar();
        device.waitFor(() -> globals.radarBitmaps != null && globals.radarBitmaps.size() == 12);
        // The radar centre must equal Des Moines' coordinates.
        assertEquals(41.5887, MapsAppCompat.radarCenter.latitude, 1e-9);
        assertEquals(-93.6212, MapsAppCompat.radarCenter.longitude, 1e-9);
        // the frames are drawn over the radar's box, which covers the middle of the map
        Bitmap shown = device.render();
        // In 0xFF2E7D32, green 0x7D exceeds red 0x2E, so a middle pixel whose green exceeds its
        // red shows a frame drawn there.
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), (middle & 0xFF00) >> 8 > (middle & 0xFF0000) >> 16);
    }

    @Test
    public void withoutAListingTheLatestImageAndWithoutImagesAMessage() {
        // Only the single latest image answers, with no listing, so the screen shows its message
        // and holds one bitmap.
        service.answer("DMX/N0Q_0.png", WeatherService.png(0xFF2E7D32));
        openRadar();
        device.waitFor(() -> device.screen().contains("Loop images not available,\nusing single image."));
        device.waitFor(() -> globals.radarBitmaps != null && globals.radarBitmaps.size() == 1);

        device.act("back");
        // A listing with no image links leads to the no-data message.
        service.answer("/GIS/ridge/DMX/N0Q/", "<pre>no images today</pre>");
        openRadar();
        device.waitFor(() -> device.screen().contains("No RADAR data available."));
    }

    @Test
    public void drawingBeforeTheMapArrivesDrawsTheMapAlone() {
        // The activity is created but not started, and its map view is drawn at 100 by 100 before
        // a map arrives; the test passes if draw does not throw.
        MapsAppCompat radar = Robolectric.buildActivity(MapsAppCompat.class).create().get();
        View map = radar.findViewById(R.id.groundmapview);
        map.layout(0, 0, 100, 100);
        map.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }
}
