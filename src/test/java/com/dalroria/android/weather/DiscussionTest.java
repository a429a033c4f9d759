/*
 * Robolectric tests of the Discussion menu entry on the tracking screen, opened by
 * TrackingTest.open for the Atlantic basin and KIM before each test. The Atlantic discussion must
 * appear in a window with a Close button. After a switch to an Eastern Pacific basin with no
 * active storms, Discussion must open nothing.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class DiscussionTest {
    private final WeatherService service = new WeatherService();
    private final Device device = new Device();

    public DiscussionTest() throws Exception {
    }

    @Before
    public void openTracking() {
        // Shared setup that runs before each test.
        TrackingTest.open(service, device, TrackingTest.ATLANTIC, TrackingTest.KIM);
    }

    @After
    public void stop() {
        service.close();
    }

    @Test
    public void discussionShowsTheBasinsDiscussionAndNothingWhereItCannotBeHad() {
        device.act("tap action_menu");
        device.act("tap Discussion");
        device.waitFor(() -> device.screen().contains("Special features: Kim moves northwest."));
        assertTrue(device.screen().contains("Tropical Weather Discussion\n"));
        device.act("tap Close");
        // Waits until the window is gone, so the next menu tap reaches the tracking screen.
        device.waitFor(() -> !device.screen().contains("Close"));

        device.act("tap action_menu");
        device.act("tap Eastern Pacific");
        // The basin header confirms the switch before Discussion is tried again.
        device.waitFor(() -> device.screen().contains("Eastern Pacific   Active: 0"));
        device.act("tap action_menu");
        device.act("tap Discussion");
        // A fixed two-second wait is used because waitFor cannot prove that something never
        // appears; after it, no Close button may be showing.
        device.act("wait 2");
        assertFalse(device.screen().contains("Close"));
    }
}
