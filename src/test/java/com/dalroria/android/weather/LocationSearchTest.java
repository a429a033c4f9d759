/*
 * Drives the ZIP search on the main screen against a local WeatherService and checks what
 * WeatherUtils saves. A known ZIP opens the 36-hour forecast and stores a row of seventeen values.
 * An empty or unknown entry stores nothing, and the last place reopens on a later start. Each test
 * starts the app, agrees to the licence, searches, and closes the service afterwards.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {
    private final WeatherService service = new WeatherService();
    private final Device device = new Device();

    public LocationSearchTest() throws Exception {
    }

    @After
    public void stop() {
        service.close();
    }

    private void search(String entry) {
        device.act("type new_zipcode " + entry);
        device.act("tap Submit");
    }

    /**
     * The forecast counts as shown once the 36-hour screen is on top and its text holds both the
     * place's label and its first period's detail.
     */
    private void waitForForecastOf(Places place) {
        device.waitFor(() -> device.top() instanceof ThirtySixHourActivity
                && device.screen().contains(place.label()) && device.screen().contains(place.detail));
    }

    /**
     * The saved row holds seventeen values. City, state, ZIP, county and the coordinates match
     * what Places puts in its ZIP lookup, and DMX matches the office in its grid-point answer.
     */
    @Test
    public void zipSearchSavesThePlaceAndOpensItsForecast() {
        Places place = Places.desMoines().answer(service);
        device.start();
        device.act("tap I Agree");
        search("50309");
        waitForForecastOf(place);
        assertEquals(place.label(), ((TextView) device.top().findViewById(R.id.city_state_title)).getText().toString());

        ArrayList row = WeatherUtils.loadLocation(RuntimeEnvironment.getApplication(), "50309");
        assertEquals(Arrays.asList("Des Moines", "IA", "50309", "Polk", "IAC153", "41.5887", "-93.6212", "#KDSM#KIKV",
                "DMX", "43.7994", "-96.4945", "39.6628", "-90.9513", "73", "49", "DMX", "0"), row);
    }

    @Test
    public void unknownZipEndsInItsMessageAndSavesNothing() {
        Places.desMoines().answer(service);
        // Other postal code lookups get a result count of zero, which the screen reports as "No
        // Zip code found."
        service.answer("postalcode=", "<results><totalResultsCount>0</totalResultsCount></results>");
        device.start();
        device.act("tap I Agree");
        // The empty entry goes first; half a second later the main screen must still be on top.
        search("");
        device.act("wait 0.5");
        assertTrue(device.top() instanceof MainActivity);
        search("99999");
        device.waitFor(() -> device.screen().contains("No Zip code found."));
        // Neither the empty entry nor the unknown one leaves a saved location.
        assertTrue(WeatherUtils.loadLocations(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void lastPlaceOpensAtStartAndASavedZipShowsItsOwnPlace() {
        Places desMoines = Places.desMoines().answer(service);
        // Miami's lookup names no county
        service.answer("postalcode=33131", "<results>" + Places.miami().code().replace("<adminName2>Miami-Dade</adminName2>", "")
                + "</results>");
        // The saved Miami row later shows an empty county, so the search is served the county-less
        // lookup registered just above, not the one this call adds.
        Places miami = Places.miami().answer(service);
        device.start();
        device.act("tap I Agree");
        search("50309");
        waitForForecastOf(desMoines);
        // Back from the forecast leaves no activity on top, so the next start has to reopen Des
        // Moines by itself.
        device.act("back");
        assertEquals(null, device.top());

        device.start();
        waitForForecastOf(desMoines);

        // Miami is added first, then Des Moines a second time.
        for (Places place : new Places[] {miami, desMoines}) {
            device.act("menu");
            device.act("tap Locations");
            device.act("tap Add location");
            search(place.zip);
            waitForForecastOf(place);
        }
        // loadLocations returns every row's fields in one flat list, seventeen per place.
        // Thirty-four fields mean two places, so adding Des Moines again did not store a second
        // row.
        assertEquals(2, WeatherUtils.loadLocations(RuntimeEnvironment.getApplication()).size() / 17);
        ArrayList row = WeatherUtils.loadLocation(RuntimeEnvironment.getApplication(), "33131");
        // With no county in the lookup, both the county and the field after it are saved empty.
        assertEquals(Arrays.asList("Miami", "FL", "33131", "", ""), row.subList(0, 5));
    }
}
