/*
 * Robolectric tests of the satellite screens, driven through a Device while a local WeatherService
 * answers the app's requests. Des Moines is opened before each test, and the service is closed
 * after it. Whether an image is on screen is judged by sampling the rendered window on a 4-pixel
 * grid for a known colour. In the loop test, each image carries its hour in its red channel, so
 * the order of frames can be read back from the screen.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SatelliteTest {
    /**
     * Opaque colour used as the whole image in the window tests; showsClouds matches this exact
     * pixel value, with no tolerance.
     */
    private static final int CLOUDS = 0xFF607D8B;
    private final WeatherService service = new WeatherService();
    private final Device device = new Device();

    public SatelliteTest() throws Exception {
    }

    @Before
    public void openDesMoines() {
        Places.desMoines().answer(service).open(device);
    }

    @After
    public void stop() {
        service.close();
    }

    /** A day's listing of twelve images of this size; the app reads its second half. */
    private static String listing(String size) {
        StringBuilder listing = new StringBuilder("<pre>\n");
        for (int i = 0; i < 12; i++) {
            // For i = 0 the name is "202634811000_TEST-14-" + size + ".jpg", and for i = 11 it is
            // "...2100_TEST...". The hour digits before "00_TEST" match the keys the loop test
            // answers, such as "1000_TEST-14-1250x750.jpg".
            String name = "20263481" + (10 + i) + "00_TEST-14-" + size + ".jpg";
            // Each entry is an anchor followed by a date, a time and a size; the size differs by
            // entry (300000 + i).
            listing.append("<a href=\"").append(name).append("\">").append(name).append("</a>   14-Dec-2026 ")
                    .append(10 + i).append(":00  ").append(300000 + i).append('\n');
        }
        // The StringBuilder is turned into its text by the string concatenation.
        return listing + "</pre>";
    }

    private boolean showsClouds() {
        Bitmap shown = device.render();
        // Only every fourth row and column is read, and the first match returns at once.
        for (int y = 0; y < shown.getHeight(); y += 4) {
            for (int x = 0; x < shown.getWidth(); x += 4) {
                if (shown.getPixel(x, y) == CLOUDS) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The listed image of this hour (10 to 21) shown, its red telling the hour; -1 with none. */
    private int hourShown() {
        Bitmap shown = device.render();
        for (int y = 0; y < shown.getHeight(); y += 4) {
            for (int x = 0; x < shown.getWidth(); x += 4) {
                int pixel = shown.getPixel(x, y);
                // Green near 0x80 and blue near 0xC0, each within 7, marks a loop image; red is
                // left free because it carries the hour.
                if (Math.abs(Color.green(pixel) - 0x80) < 8 && Math.abs(Color.blue(pixel) - 0xC0) < 8) {
                    // Red is (hour - 10) * 16, so hour 13 gives red 48, 48 / 16 = 3, and the
                    // result is 13; rounding absorbs small shifts in red.
                    return 10 + Math.round(Color.red(pixel) / 16f);
                }
            }
        }
        return -1;
    }

    @Test
    public void centralLoopPlaysTheListedImagesInTimeOrderAndWithNoneCloses() {
        for (int hour = 10; hour < 22; hour++) {
            // Shift binds looser than multiplication and tighter than OR, so for hour 12 the value
            // is 0xFF0080C0 | 32 << 16 = 0xFF2080C0. Hour 19 is answered with bytes that aren't an
            // image.
            service.answer(hour + "00_TEST-14-1250x750.jpg", hour == 19 ? "not an image".getBytes()
                    : WeatherService.png(0xFF0080C0 | (hour - 10) * 16 << 16));
        }
        service.answer("14/$", listing("1250x750"));
        device.act("menu");
        device.act("tap Central U.S.");
        // Waits until the loop screen is on top and a loop frame is drawn.
        device.waitFor(() -> device.top() instanceof SatCentralActivity && hourShown() != -1);
        // the loop runs from the oldest kept image on, and loads past the one that can't be read
        int first = hourShown();
        device.waitFor(() -> hourShown() != first);
        // The frame after the first must be the next hour.
        assertEquals(first + 1, hourShown());
        // Waits for the application's loaderRunning flag to clear before going back.
        device.waitFor(() -> !((Globals) device.top().getApplication()).loaderRunning);

        device.act("back");
        service.close();
        // With the old service closed, this service answers no listing, so opening the loop must
        // show the no-images dialog. Any IOException from the service is rethrown unchecked.
        try (WeatherService none = new WeatherService()) {
            device.act("menu");
            device.act("tap Central U.S.");
            device.waitFor(() -> device.screen().contains("No satellite images available."));
            device.act("tap OK");
            device.waitFor(() -> !(device.top() instanceof SatCentralActivity));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reaches the image list from the tracking screen's action menu, then waits a second before
     * the callers tap its entries.
     */
    private void openImages() {
        device.act("menu");
        device.act("tap Tracking");
        device.waitFor(() -> device.top() instanceof StormAppCompat);
        device.act("tap action_menu");
        device.act("tap Images");
        device.waitFor(() -> device.top() instanceof SatelliteImageActivity);
        device.act("wait 1");
    }

    @Test
    public void aRegionsImageOpensInItsOwnWindow() {
        // Answers what the thread named HttpGetBRetryThread fetches with a solid CLOUDS image.
        service.answerOpener("HttpGetBRetryThread", WeatherService.png(CLOUDS));
        openImages();
        device.act("tap GOES-East  Caribbean");
        device.act("wait 1");
        device.act("tap Infrared");
        device.waitFor(() -> device.top() instanceof WindowActivity && showsClouds());
        // away from the app and back: the image is still there
        device.act("home");
        device.act("start");
        // Asserted with no wait, so the image must be on screen as soon as the app returns.
        assertTrue(showsClouds());
    }

    @Test
    public void aLoopEntryOpensTheLoopOfItsRegionsImages() {
        // Every 500x500 image is the cloud image, and the listing names twelve of them.
        service.answer("-500x500.jpg", WeatherService.png(CLOUDS)).answer("14/$", listing("500x500"));
        openImages();
        device.act("tap GOES Loops");
        device.act("wait 1");
        device.act("tap Caribbean");
        device.waitFor(() -> device.top() instanceof WindowActivity && showsClouds());
        device.act("home");
        device.act("start");
        device.waitFor(this::showsClouds);
    }
}
