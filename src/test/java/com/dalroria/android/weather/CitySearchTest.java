/*
 * Robolectric tests that search for cities through Device against a stub WeatherService whose
 * answers are registered by query text. One test covers an unknown city, reported in a dialog, and
 * a city with a single match, which opens its forecast. The other covers several matches, chosen
 * from a DialogActivity list, and a later lookup that fails.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class CitySearchTest {
    private final WeatherService service = new WeatherService();
    private final Device device = new Device();

    public CitySearchTest() throws Exception {
    }

    @After
    public void stop() {
        // Runs after each test and closes the stub service.
        service.close();
    }

    /**
     * A first start: accepts the "I Agree" screen, then submits the entry typed into new_zipcode.
     */
    private void open(String entry) {
        device.start();
        device.act("tap I Agree");
        device.act("type new_zipcode " + entry);
        device.act("tap Submit");
    }

    /**
     * The forecast screen must show both the place's label and its detail; waitFor gives up after
     * 30 seconds.
     */
    private void waitForForecastOf(Places place) {
        device.waitFor(() -> device.top() instanceof ThirtySixHourActivity
                && device.screen().contains(place.label()) && device.screen().contains(place.detail));
    }

    @Test
    public void cityWithOneMatchOpensItsForecastAndAnUnknownCityIsSaidSo() {
        Places desMoines = Places.desMoines().answer(service);
        // the one match names no county
        service.answer("placename=Des%20Moines", "<results>" + desMoines.code().replace("Polk", "") + "</results>")
                .answer("placename=", "<results></results>");
        // Nowhere gets no match, which the app reports with "No City found." and an OK button.
        open("Nowhere");
        device.waitFor(() -> device.screen().contains("No City found."));
        device.act("tap OK");
        device.act("type new_zipcode Des Moines, IA");
        device.act("tap Submit");
        waitForForecastOf(desMoines);
    }

    @Test
    public void cityWithSeveralMatchesOpensTheOneChosen() {
        Places maine = Places.portlandMaine().answer(service);
        // the first match names no county
        Places oregon = new Places("97201", "Portland", "OR", "", 45.5078, -122.6897, "KPDX", "PQR", 112, 104,
                11, 45, "Rain. Breezy.").answer(service);
        // Both matches come in one result list, Oregon first.
        service.answer("placename=Portland", "<results>" + oregon.code() + maine.code() + "</results>");
        open("Portland");
        // Several matches open a chooser listing each city with its code.
        device.waitFor(() -> device.top() instanceof DialogActivity);
        device.act("tap Portland, ME (04101)");
        waitForForecastOf(maine);

        // a lookup that fails lists no city, not the last search's
        device.act("menu");
        device.act("tap Locations");
        device.act("tap Add location");
        // Salem is given no answer here, and the screen is expected to show "Failed to connect".
        device.act("type new_zipcode Salem");
        device.act("tap Submit");
        device.waitFor(() -> device.screen().contains("Failed to connect"));
        // After the failure message, a one-second wait checks that the top screen is back at
        // MainActivity and not a chooser.
        device.act("wait 1");
        assertTrue(device.top() instanceof MainActivity);
    }
}
