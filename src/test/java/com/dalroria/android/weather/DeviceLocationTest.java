package com.dalroria.android.weather;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import weatherservice.WeatherService;

/** Apart from the other searches: a first start waits 20 s for a fix on a thread of its own. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLocationTest {
    private final WeatherService service = new WeatherService();
    private final Device device = new Device();

    public DeviceLocationTest() throws Exception {
    }

    @After
    public void stop() {
        service.close();
    }

    @Test
    public void firstStartOpensTheForecastOfWhereTheDeviceIs() {
        Places miami = Places.miami().answer(service);
        device.start();
        // These coordinates are Miami's lat and lon, so the fix resolves through the lookups
        // Places.miami() answered.
        device.act("location 25.7629 -80.1895");
        device.act("tap I Agree");
        device.waitFor(() -> device.top() instanceof ThirtySixHourActivity && device.screen().contains(miami.label()));
    }
}
