package com.dalroria.android.weather;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import weatherservice.WeatherService;

/** The tracking screen on feeds that its parsers must get through early in a season. */
@RunWith(RobolectricTestRunner.class)
public class TrackingFeedsTest {
    private final WeatherService service = new WeatherService();
    private final Device device = new Device();

    public TrackingFeedsTest() throws Exception {
    }

    @After
    public void stop() {
        service.close();
    }

    @Test
    public void earlyInASeasonTheMapOpens() {
        // no advisory line in the storm list yet; the Eastern outlook's sentence with no break before it
        TrackingTest.openOn(service, device, TrackingTest.OUTLOOKS.replace("Outlook<br />\n<br />Formation", "Outlook: Formation"),
                TrackingTest.AREAS, "Advisories for 2026\n", TrackingTest.ATLANTIC);
        // Kim still counts from the Atlantic feed alone.
        device.waitFor(() -> device.screen().contains("Atlantic   Active: 1"));
    }
}
