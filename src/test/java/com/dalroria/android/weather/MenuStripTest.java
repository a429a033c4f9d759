/*
 * Checks the menu strip: which entries it lists on the locations, forecast and storm screens, that
 * the action bar item shows and hides it, and that each entry opens its screen. Each tap beeps
 * until the menu_beep setting is turned off. The strip's state is read from the Globals
 * application object, and beeps are counted through Robolectric's record of played tones.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class MenuStripTest {
    private final WeatherService service = new WeatherService();
    private final Device device = new Device();
    /**
     * The application object is the Globals instance, whose menuVisible flag and scrollView the
     * test reads.
     */
    private final Globals globals = (Globals) RuntimeEnvironment.getApplication();

    public MenuStripTest() throws Exception {
    }

    @After
    public void stop() {
        service.close();
    }

    @Test
    public void everyEntryOpensItsScreenAndTheStripFollowsItsMode() {
        Places place = Places.desMoines().answer(service);
        device.start();
        device.act("tap I Agree");
        // the locations screen's strip holds Settings alone
        device.act("menu");
        // The screen text lists entries one per line, which is why each check adds a trailing
        // newline.
        assertTrue(device.screen().contains("Settings\n"));
        assertFalse(device.screen().contains("Seven Day"));
        device.act("menu");
        device.act("type new_zipcode " + place.zip);
        device.act("tap Submit");
        // Waiting for "Wind:" as well means the forecast has loaded, not merely its screen.
        device.waitFor(() -> device.top() instanceof ThirtySixHourActivity && device.screen().contains("Wind:"));

        // the action bar's menu item shows the strip and hides it again
        device.act("tap action_menu");
        assertTrue(globals.menuVisible);
        String strip = device.screen();
        for (String entry : new String[] {"Locations", "Seven Day", "Hourly", "Graph", "RADAR", "Tracking", "Central U.S.", "Settings"}) {
            assertTrue(entry + " in\n" + strip, strip.contains(entry + "\n"));
        }
        // The 36-hour screen's strip leaves out its own entry.
        assertFalse(strip, strip.contains("36 Hour"));
        device.act("tap action_menu");
        // After the strip is hidden, the test waits a second before checking the flag and the
        // strip's GONE visibility.
        device.act("wait 1");
        assertFalse(globals.menuVisible);
        assertEquals(View.GONE, globals.scrollView.getVisibility());

        // Each pair is a strip entry and the screen it must bring to the top. Locations, tapped
        // from the 36-hour screen, expects the 36-hour screen first and the list of saved places
        // afterwards.
        Object[][] entries = {{"Seven Day", SevenDayActivity.class}, {"36 Hour", ThirtySixHourActivity.class},
                {"Hourly", HourlyActivity.class}, {"Graph", GraphActivity.class}, {"RADAR", MapsAppCompat.class},
                {"Central U.S.", SatCentralActivity.class}, {"Settings", WeatherPreferences.class},
                {"Locations", ThirtySixHourActivity.class}};
        for (Object[] entry : entries) {
            device.act("menu");
            device.act("tap " + entry[0]);
            device.waitFor(() -> ((Class<?>) entry[1]).isInstance(device.top()));
            // The three forecast screens stay open; the others are closed with back, so the next
            // menu press comes from a forecast screen.
            if (!(device.top() instanceof ThirtySixHourActivity || device.top() instanceof SevenDayActivity
                    || device.top() instanceof HourlyActivity)) {
                device.act("back");
            }
        }
        // Locations opens the saved places
        device.waitFor(() -> device.screen().contains("Add location"));
        // One played tone per tapped entry, eight in all.
        assertEquals(entries.length, ShadowToneGenerator.getPlayedTones().size());

        // no beep once the setting is off; the tracking screens list the basins
        PreferenceManager.getDefaultSharedPreferences(globals).edit().putBoolean("menu_beep", false).commit();
        device.act("menu");
        device.act("tap Tracking");
        device.waitFor(() -> device.top() instanceof StormAppCompat);
        assertEquals(entries.length, ShadowToneGenerator.getPlayedTones().size());
        // The storm screen's strip lists the three basins, Discussion, Images and Settings.
        device.act("tap action_menu");
        strip = device.screen();
        for (String entry : new String[] {"Central Pacific", "Eastern Pacific", "Atlantic", "Discussion", "Images", "Settings"}) {
            assertTrue(entry + " in\n" + strip, strip.contains(entry + "\n"));
        }
    }
}
