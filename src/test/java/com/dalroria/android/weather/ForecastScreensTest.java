/*
 * Checks the seven-day, hourly and graph screens against the canned Des Moines answers that Places
 * registers on a local WeatherService. Each test starts from the 36-hour forecast, which the setup
 * reaches through the licence and a ZIP search. It then opens a screen from the menu strip and
 * reads either the ForecastRow items in the screen's list adapter or a rendered bitmap. The
 * service is closed after every test, so each test registers its answers afresh.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import weatherservice.WeatherService;

/**
 * Native graphics mode gives rendered bitmaps real pixels, which the graph test scans for the
 * colours of its lines.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForecastScreensTest {
    private final WeatherService service = new WeatherService();
    private final Device device = new Device();

    /**
     * Declaring Exception lets the field initializers above throw checked exceptions, which Java
     * allows only when every constructor declares them.
     */
    public ForecastScreensTest() throws Exception {
    }

    @Before
    public void openDesMoines() {
        // The answers are registered before open runs, so the ZIP search and the forecast
        // downloads that follow it can find them.
        Places.desMoines().answer(service).open(device);
    }

    @After
    public void stop() {
        service.close();
    }

    /**
     * Opens a screen from the menu strip and returns the adapter of its list. The wait also
     * requires a non-null adapter, because the screen can be on top while its list has no adapter
     * yet.
     */
    private ListAdapter open(String entry, Class<?> screen) {
        device.act("menu");
        device.act("tap " + entry);
        device.waitFor(() -> screen.isInstance(device.top())
                && ((ListView) device.top().findViewById(R.id.list_view)).getAdapter() != null);
        return ((ListView) device.top().findViewById(R.id.list_view)).getAdapter();
    }

    private static void assertRow(ForecastRow row, String day, String temperature, String forecast, String precip, String wind) {
        assertEquals(day, row.dayTitle);
        assertEquals(temperature, row.temperature);
        assertEquals(forecast, row.forecast);
        assertEquals(precip, row.precip);
        assertEquals(wind, row.wind);
    }

    /**
     * Des Moines' fourteen canned periods give thirteen rows. Row 0's 31 is the observation's
     * baseTemp + 1. The low of 30 and the high of 41 equal the least and greatest hourly
     * temperatures, which run from baseTemp 30 to 30 + 11.
     */
    @Test
    public void sevenDayListsThirteenPeriodsFromTheFirstPeriodsDay() {
        ListAdapter rows = open("Seven Day", SevenDayActivity.class);
        assertEquals(13, rows.getCount());
        // the first row has the observed temperature; then the night's low and the next day's high
        assertRow((ForecastRow) rows.getItem(0), "Mon", "31", "Snow likely. Cloudy.", "7%", "Wind:     E 13");
        assertRow((ForecastRow) rows.getItem(1), "Mon Night", "Low  30", "Period 1 text.", "9%", "Wind:     E 14");
        assertRow((ForecastRow) rows.getItem(2), "Tue", "High  41", "Period 2 text.", "31%", "Wind:     E 14");
        // Row 1 comes from period 1, a night period whose icon URL holds night and few; the row's
        // key for that icon is nfew.
        assertEquals("nfew", ((ForecastRow) rows.getItem(1)).iconKey);
        assertEquals("Sun", ((ForecastRow) rows.getItem(12)).dayTitle);
        assertTrue(device.screen().contains("Mon Night"));
    }

    /**
     * Duluth's baseTemp is 0, so its hourly temperatures run from 0 to 11. The test checks that a
     * low of 0 still shows as "Low  0" and that the rows after it follow: a high of 11, then a low
     * of 0 again.
     */
    @Test
    public void sevenDayShowsAPeriodOfZeroDegreesAndThoseAfterIt() {
        // Duluth's answers are added alongside Des Moines', and Duluth is saved through the
        // Locations screen, which then opens its forecast.
        Places duluth = new Places("55802", "Duluth", "MN", "St. Louis", 46.7833, -92.1066, "KDLH", "DLH", 20, 30, 11, 0,
                "Snow. Cold.").answer(service);
        device.act("menu");
        device.act("tap Locations");
        device.act("tap Add location");
        device.act("type new_zipcode " + duluth.zip);
        device.act("tap Submit");
        // The wait checks for Duluth's label and detail text, so the seven-day screen opened next
        // belongs to Duluth rather than to Des Moines.
        device.waitFor(() -> device.screen().contains(duluth.label()) && device.screen().contains(duluth.detail));
        ListAdapter rows = open("Seven Day", SevenDayActivity.class);
        assertEquals("Low  0", ((ForecastRow) rows.getItem(1)).temperature);
        assertEquals("High  11", ((ForecastRow) rows.getItem(2)).temperature);
        assertEquals("Low  0", ((ForecastRow) rows.getItem(3)).temperature);
    }

    /**
     * With firstHour 11, row 0 is Monday 11 AM and carries index 0's values: 30 degrees, dew point
     * 30 - 10 = 20, precipitation 0 % 50 = 0, wind 5 and gusts 15. Row 13 is hour 11 + 13 = 24,
     * which rolls over to Tuesday 12 AM. Hourly rows have no forecast text, so it is null.
     */
    @Test
    public void hourlyListsTheHourlySeriesOneRowAnHour() {
        ListAdapter rows = open("Hourly", HourlyActivity.class);
        assertEquals(48, rows.getCount());
        assertRow((ForecastRow) rows.getItem(0), "Mon 11 AM", "30\u00b0F  Dew point 20\u00b0F", null,
                "Precipitation 0%  Humidity 60%", "Wind E 5 mph, gusts 15 mph");
        assertEquals("Tue 12 AM", ((ForecastRow) rows.getItem(13)).dayTitle);
        assertTrue(device.screen().contains("Mon 12 PM"));
    }

    /**
     * The graph view is the first child of the content view. The test scans one rendered frame for
     * each series' colour, then checks that a left swipe, followed by another render, moves
     * scrollX from 0 to a positive offset.
     */
    @Test
    public void graphDrawsTheHourlySeriesAndDragsSideways() {
        device.act("menu");
        device.act("tap Graph");
        device.waitFor(() -> device.top() instanceof GraphActivity);
        GraphView graph = (GraphView) ((ViewGroup) device.top().findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = device.render();
        // the series' lines in their colours: temperature, dew point, precipitation, humidity
        for (int colour : new int[] {0xFFFF0000, 0xFF008000, 0xFF1F45FC, 0xFFCD7F32}) {
            assertTrue(Integer.toHexString(colour), shows(shown, colour));
        }
        assertEquals(0, graph.scrollX);
        device.act("swipe left");
        device.render();
        assertTrue("scrolled " + graph.scrollX, graph.scrollX > 0);
    }

    /**
     * Scans every pixel until one lies within 7 of the colour in each of red, green and blue, so
     * pixels slightly off the exact colour still count. An empty bitmap gives false.
     */
    private static boolean shows(Bitmap bitmap, int colour) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Math.abs(Color.red(bitmap.getPixel(x, y)) - Color.red(colour)) < 8
                        && Math.abs(Color.green(bitmap.getPixel(x, y)) - Color.green(colour)) < 8
                        && Math.abs(Color.blue(bitmap.getPixel(x, y)) - Color.blue(colour)) < 8) {
                    return true;
                }
            }
        }
        return false;
    }
}
