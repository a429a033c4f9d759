/*
 * A Robolectric test of the warning screen. It stores two warnings in the Weather_Prefs
 * warningInfo string and starts WarningActivity. It checks how the first warning's text is laid
 * out, then selects the other in the spinner and checks its text.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class WarningActivityTest {
    private final WeatherService service = new WeatherService();

    public WarningActivityTest() throws Exception {
    }

    @After
    public void stop() {
        service.close();
    }

    @Test
    public void showsTheSelectedWarningAndSwitchesToTheOther() {
        // texts with no bullets are reflowed at their four-space indents, also where one ends the text
        service.answer("/sample/tornado", "<alert><headline>Tornado Warning issued</headline>"
                + "<description>A tornado was seen near town. Take cover now.    Stay </description>"
                + "<instruction>Go to a basement.    </instruction></alert>");
        service.answer("/sample/flood", "<alert><headline>Flood Watch</headline>"
                + "<description>Heavy rain is expected.</description><instruction> ... </instruction></alert>");
        Context app = RuntimeEnvironment.getApplication();
        // The string is a leading "~", then each warning's event and URL, each separated by "~".
        // The two pairs here give the spinner its two entries.
        app.getSharedPreferences("Weather_Prefs", 0).edit().putString("warningInfo",
                "~Tornado Warning~http://warnings.test/sample/tornado~Flood Watch~http://warnings.test/sample/flood")
                .commit();

        WarningActivity screen = Robolectric.setupActivity(WarningActivity.class);
        // Used here only to wait for the text to load.
        Device device = new Device();
        TextView text = screen.findViewById(R.id.warning_text);
        device.waitFor(() -> text.getText().length() > 0);
        String shown = text.getText().toString();
        // The headline is upper-cased and followed by a blank line. The four-space runs in the
        // description are shown as three spaces.
        assertTrue(shown, shown.startsWith("TORNADO WARNING ISSUED\n\n A tornado was seen near town. Take cover now.   Stay"));
        // The instruction's heading is followed by three line breaks.
        assertTrue(shown, shown.contains("INSTRUCTIONS:\n\n\nGo to a basement."));

        Spinner spinner = screen.findViewById(R.id.warning_spinner);
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        device.waitFor(() -> text.getText().toString().startsWith("FLOOD WATCH"));
        // The whole text is compared, so an instruction of " ... " shows nothing after its
        // heading.
        assertEquals("FLOOD WATCH\n\nHeavy rain is expected.\n\nINSTRUCTIONS:\n\n", text.getText().toString());
    }
}
