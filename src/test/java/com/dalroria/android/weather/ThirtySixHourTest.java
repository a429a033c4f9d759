/*
 * Robolectric tests of the forecast screen. Places answers a place's requests on the
 * WeatherService and opens it on the Device. The tests check the three shown periods and the
 * zone's warnings, and that these survive a trip to the tracking screen. They also check a
 * forecast that starts at night, adding, switching and deleting saved places in the drawer, and
 * the current-conditions screen with sunrise and sunset.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class ThirtySixHourTest {
    private final WeatherService service = new WeatherService();
    private final Device device = new Device();

    public ThirtySixHourTest() throws Exception {
    }

    @After
    public void stop() {
        service.close();
    }

    @Test
    public void threePeriodsFromTheHourlySeriesAndTheWarningsOfTheZone() {
        // Des Moines' alert feed holds two entries, and the screen shows their count with the
        // first event. Only the first entry's detail page is answered, and it is the one tapped
        // later.
        service.answer("IAC153&y=1", "<feed><entry><id>https://warnings.test/sample/1</id><title>Tornado Warning issued</title>"
                + "<cap:event>Tornado Warning</cap:event></entry><entry><id>https://warnings.test/sample/2</id>"
                + "<title>Flood Watch issued</title><cap:event>Flood Watch</cap:event></entry></feed>")
                .answer("/sample/1", "<alert><headline>Tornado warning for Polk</headline><description>Take shelter."
                        + "</description></alert>");
        Places place = Places.desMoines().answer(service);
        place.open(device);
        // Kept as a Runnable so the same checks run before and after the trip to the tracking
        // screen.
        Runnable showsTheThreePeriods = () -> {
            String screen = device.screen();
            // Today: the observed 31, then the day's high and the night's low from the hourly series
            for (String shown : new String[] {"Updated Dec 14, 2026   11:54 AM CST", "(2) Tornado Warning", "Today",
                    "31    37/30", "Feels like:  25", "Precip: 7%", "Wind:    E 13", "Snow likely. Cloudy.", "Tonight",
                    "Low  30", "Precip: 9%", "Period 1 text.", "Tomorrow", "High  41"}) {
                assertTrue(shown + " in\n" + screen, screen.contains(shown));
            }
        };
        showsTheThreePeriods.run();
        // the place's series outlive a visit to the tracking screen
        device.act("menu");
        device.act("tap Tracking");
        device.waitFor(() -> device.top() instanceof StormAppCompat);
        // Leaves the tracking screen running for three seconds before going back.
        device.act("wait 3");
        device.act("back");
        // Waits for the forecast screen to be on top and drawn again before checking.
        device.waitFor(() -> device.top() instanceof ThirtySixHourActivity && device.screen().contains("Wind:"));
        showsTheThreePeriods.run();
        device.act("tap (2) Tornado Warning");
        // The alert's headline is shown upper-cased, with its description after a blank line.
        device.waitFor(() -> device.screen().contains("TORNADO WARNING FOR POLK\n\nTake shelter."));

        // a place with no county zone has no alert feed: it shows no warnings, not the last place's
        Places noZone = new Places("80202", "Denver", "CO", "", 39.753, -104.9992, "KDEN", "BOU", 62, 60, 11, 40,
                "Windy. Sunny.").answer(service);
        device.act("back");
        device.act("swipe right");
        device.act("tap Add location");
        // Types the zip code into the new_zipcode field.
        device.act("type new_zipcode " + noZone.zip);
        device.act("tap Submit");
        device.waitFor(() -> device.screen().contains(noZone.label()) && device.screen().contains(noZone.detail));
        // Checks the whole screen, so Des Moines' Tornado Warning must be gone as well.
        assertFalse(device.screen(), device.screen().contains("Warning"));
    }

    @Test
    public void aForecastThatStartsAtNightStartsWithTonight() {
        Places place = Places.desMoines();
        // The night-start periods are served on the forecast path before the place's other answers
        // are registered.
        service.answer("DMX/73,49/forecast", place.periods(true));
        place.answer(service);
        place.open(device);
        String screen = device.screen();
        assertTrue(screen, screen.contains("Tonight\n") && screen.contains("Tomorrow\n") && screen.contains("Tomorrow Night\n"));
        // Needs both Tonight first and no Today heading.
        assertFalse(screen, screen.contains("Today\n"));
    }

    @Test
    public void savedPlacesDrawerShowsAddsAndDeletesPlaces() {
        Places desMoines = Places.desMoines().answer(service);
        Places miami = Places.miami().answer(service);
        desMoines.open(device);
        device.act("swipe right");
        device.act("tap Add location");
        device.act("type new_zipcode " + miami.zip);
        device.act("tap Submit");
        device.waitFor(() -> device.screen().contains(miami.label()) && device.screen().contains(miami.detail));

        // Opens each saved place from the drawer in turn and waits for its label and detail.
        for (Places place : new Places[] {desMoines, miami}) {
            device.act("swipe right");
            device.act("tap " + place.label());
            device.waitFor(() -> device.screen().contains(place.label()) && device.screen().contains(place.detail));
        }
        // deleting the place shown leaves the first stored place to open at the next start
        device.act("swipe right");
        device.act("hold " + miami.label());
        device.act("tap Delete");
        // The stored list holds 17 places after the delete.
        assertEquals(17, WeatherUtils.loadLocations(RuntimeEnvironment.getApplication()).size());
        device.act("back");
        // Restarts the app, which must open Des Moines.
        device.start();
        device.waitFor(() -> device.screen().contains(desMoines.label()) && device.screen().contains(desMoines.detail));
    }

    @Test
    public void tappingTheForecastOpensCurrentConditionsWithSunriseAndSunset() {
        Places place = Places.desMoines();
        // The 07:29 and 16:41 answered here must be shown as 7:29 AM and 4:41 PM.
        service.answer("&lng=" + place.lon + "&username=", "<results><timezone><sunrise>2026-12-14 07:29</sunrise>"
                + "<sunset>2026-12-14 16:41</sunset></timezone></results>");
        place.answer(service);
        // The preference is set before the place opens; commit writes it at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sunrise_sunset", true).commit();
        place.open(device);
        // Tapping the forecast list opens the current-conditions screen.
        device.act("tap list_view");
        device.waitFor(() -> device.top() instanceof CurrentCondActivity && device.screen().contains("Sunset:"));
        String screen = device.screen();
        for (String shown : new String[] {"Updated Dec 14, 2026   11:54 AM CST", "Temp:           31",
                "Feels like:     25", "Sunrise:       7:29 AM", "Sunset:        4:41 PM"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
    }
}
