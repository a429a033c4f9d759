/*
 * Builds a place's canned web answers and drives its first opening. The constructor holds the
 * place's data. answer registers every lookup on a WeatherService, each keyed by a string such as
 * postalcode= plus the ZIP, and code, periods and hourly build the answer bodies. The numbers are
 * chosen so that forecasts can be traced: the observation reads baseTemp + 1, and hourly
 * temperatures run from baseTemp to baseTemp + 11.
 */
package com.dalroria.android.weather;

import java.util.Locale;

import weatherservice.WeatherService;

/**
 * Test data for one place, in the forms the weather services answer: the ZIP lookup, the grid
 * point, the forecast periods, the hourly series, the station observation and the alert feed.
 */
final class Places {
    final String zip, city, state, county, station, office, detail;
    final double lat, lon;
    /**
     * firstHour is the hour of day of the first hourly value; baseTemp is the temperature that the
     * hourly, observation and wind chill values are built from.
     */
    final int gridX, gridY, firstHour, baseTemp;

    Places(String zip, String city, String state, String county, double lat, double lon, String station,
            String office, int gridX, int gridY, int firstHour, int baseTemp, String detail) {
        this.zip = zip;
        this.city = city;
        this.state = state;
        this.county = county;
        this.lat = lat;
        this.lon = lon;
        this.station = station;
        this.office = office;
        this.gridX = gridX;
        this.gridY = gridY;
        this.firstHour = firstHour;
        this.baseTemp = baseTemp;
        this.detail = detail;
    }

    /**
     * Used by most tests: hourly temperatures run from 30 to 41, and the observation reads 31.
     */
    static Places desMoines() {
        return new Places("50309", "Des Moines", "IA", "Polk", 41.5887, -93.6212, "KDSM", "DMX", 73, 49, 11, 30,
                "Snow likely. Cloudy.");
    }

    /**
     * Miami's county, Miami-Dade, is the tag LocationSearchTest strips from one lookup.
     */
    static Places miami() {
        return new Places("33131", "Miami", "FL", "Miami-Dade", 25.7629, -80.1895, "KMIA", "MFL", 110, 50, 11, 78,
                "Sunny. Breezy.");
    }

    /** Answers this place's lookups; the alert feed has none unless the test adds its own first. */
    Places answer(WeatherService service) {
        // The same code() answers both the ZIP lookup and the lookup by latitude and longitude.
        // The grid point names the office and cell that the forecast's key is built from, for
        // example DMX/73,49/forecast. The observation reports baseTemp + 1 and a wind chill of
        // baseTemp - 5, which for Des Moines are 31 and 25.
        service.answer("postalcode=" + zip, "<results>" + code() + "</results>")
                .answer("lat=" + lat + "&lng=" + lon, "<results>" + code() + "</results>")
                .answer(lat + "," + lon, "{\"properties\": {\"gridId\": \"" + office + "\", \"gridX\": " + gridX
                        + ", \"gridY\": " + gridY + ", \"forecast\": \"\"}}")
                .answer(office + "/" + gridX + "," + gridY + "/forecast", periods(false))
                .answer("&lon=" + lon, hourly())
                .answer(station + ".xml", "<observation><observation_time>Last Updated on Dec 14 2026, "
                        + "11:54 am CST</observation_time><temp_f>" + (baseTemp + 1) + ".0</temp_f><wind_degrees>180"
                        + "</wind_degrees><wind_mph>10.0</wind_mph><windchill_f>" + (baseTemp - 5)
                        + "</windchill_f></observation>")
                .answer("&y=1", "<feed><entry><title>There are no active watches, warnings or advisories"
                        + "</title></entry></feed>");
        // Returns this, so a test can keep the place or chain open onto it.
        return this;
    }

    static Places portlandMaine() {
        return new Places("04101", "Portland", "ME", "Cumberland", 43.6606, -70.2589, "KPWM", "GYX", 76, 59, 11, 35,
                "Rain and snow. Windy.");
    }

    /** The place as a postal code lookup lists it. */
    String code() {
        // The state goes in adminCode1 and the county in adminName2.
        return "<code><postalcode>" + zip + "</postalcode><name>" + city + "</name><lat>" + lat + "</lat><lng>" + lon
                + "</lng><adminCode1>" + state + "</adminCode1><adminName2>" + county + "</adminName2></code>";
    }

    /** From a first start: the licence agreed, the ZIP searched, until the forecast shows. */
    void open(Device device) {
        // Waits for the 36-hour screen to show both the label and the "Wind:" text.
        device.start();
        device.act("tap I Agree");
        device.act("type new_zipcode " + zip);
        device.act("tap Submit");
        device.waitFor(() -> device.top() instanceof ThirtySixHourActivity && device.screen().contains(label())
                && device.screen().contains("Wind:"));
    }

    /**
     * For example, "Des Moines, IA (50309)".
     */
    String label() {
        return city + ", " + state + " (" + zip + ")";
    }

    /** Fourteen periods from Monday 14 December 2026, daytime first unless the night is. */
    String periods(boolean nightFirst) {
        StringBuilder json = new StringBuilder("{\"properties\": {\"periods\": [");
        for (int i = 0; i < 14; i++) {
            // With nightFirst false the odd indexes are nights; with true, the even ones.
            boolean night = i % 2 == (nightFirst ? 0 : 1);
            // Two periods share each date, 14 + i/2, so period 13 falls on the 20th. Nights start
            // at 18:00 and days at 06:00, with icon few at night and sct by day. Period 0 carries
            // the place's detail text, and the others read "Period i text.".
            json.append(i == 0 ? "" : ",").append(String.format(Locale.US,
                    "{\"startTime\": \"2026-12-%02dT%s:00:00-06:00\", \"icon\": \"https://icons.test/icons/land/%s/%s?size=medium\","
                            + " \"shortForecast\": \"Period %d\", \"detailedForecast\": \"%s\"}",
                    14 + i / 2, night ? "18" : "06", night ? "night" : "day", night ? "few" : "sct", i,
                    i == 0 ? detail : "Period " + i + " text."));
        }
        return json.append("]}}").toString();
    }

    /**
     * 48 hours from firstHour on 14 December: temperature baseTemp + (hour index % 12), dew point
     * 10 below, wind 5 + index % 10 from 90 degrees, precipitation index % 50, humidity 60 and
     * gusts 10 above the wind.
     */
    String hourly() {
        StringBuilder times = new StringBuilder(), temp = new StringBuilder(), dew = new StringBuilder(),
                wind = new StringBuilder(), pop = new StringBuilder(), hum = new StringBuilder(),
                dir = new StringBuilder(), chill = new StringBuilder(), gust = new StringBuilder();
        for (int i = 0; i < 48; i++) {
            // h counts hours from midnight of the 14th: with firstHour 11, i = 13 gives h = 24,
            // which is the 15th at 00:00.
            int h = firstHour + i;
            times.append(String.format(Locale.US, "<start-valid-time>2026-12-%02dT%02d:00:00-06:00</start-valid-time>", 14 + h / 24, h % 24));
            temp.append(value(baseTemp + i % 12));
            dew.append(value(baseTemp + i % 12 - 10));
            wind.append(value(5 + i % 10));
            pop.append(value(i % 50));
            hum.append(value(60));
            dir.append(value(90));
            chill.append(value(baseTemp - 5));
            // The gust is always the wind speed plus 10.
            gust.append(value(15 + i % 10));
        }
        // Each series lists its 48 values in the order of the time layout.
        return "<hourly><time-layout>" + times + "</time-layout>"
                + "<temperature type=\"hourly\">" + temp + "</temperature><temperature type=\"dew point\">" + dew
                + "</temperature><wind-speed type=\"sustained\">" + wind + "</wind-speed><probability-of-precipitation>"
                + pop + "</probability-of-precipitation><humidity>" + hum + "</humidity><direction>" + dir
                + "</direction><temperature type=\"wind chill\">" + chill + "</temperature><wind-speed type=\"gust\">"
                + gust + "</wind-speed></hourly>";
    }

    private static String value(int v) {
        return "<value>" + v + "</value>";
    }
}
