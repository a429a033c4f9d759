/*
 * Opens the WeatherPreferences screen under Robolectric, finds the speed slider preference in its
 * list by key and clicks it to open its dialog. The test moves the dialog's seek bar and confirms
 * it, then checks that the value reaches the default shared preferences under that key. It also
 * checks that the preference's summary shows the new value. The steps must run in this order,
 * because the dialog exists only after the click and the stored value only after the positive
 * button.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WeatherPreferencesTest {

    @Test
    public void sliderStoresItsValueUnderItsOwnKey() {
        WeatherPreferences screen = Robolectric.setupActivity(WeatherPreferences.class);
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        // Stays -1 if no list item has the key, so the test depends on the screen showing a
        // preference named seekBarPreference_speed.
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("seekBarPreference_speed".equals(((Preference) adapter.getItem(i)).getKey())) {
                position = i;
            }
        }
        // The click opens the slider's dialog, which ShadowDialog then returns as the latest
        // dialog shown.
        list.performItemClick(null, position, adapter.getItemId(position));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's top label must read 5 before the seek bar is touched.
        assertEquals("5", ((TextView) dialog.findViewById(R.id.max_value)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(4);
        // Setting the progress to 4 must update the current-value label at once, before the dialog
        // is confirmed.
        assertEquals("4", ((TextView) dialog.findViewById(R.id.current_value)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click posted to the main looper, so the stored value and the
        // summary are in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        // The slider's value is stored as an int under its own key; the 0 default makes a missing
        // value fail this check.
        assertEquals(4, prefs.getInt("seekBarPreference_speed", 0));
        // The test also expects menu_beep to read true afterwards; its false default means a
        // missing entry fails here.
        assertTrue(prefs.getBoolean("menu_beep", false));
        // The summary is read from the same adapter position that was clicked, after the save.
        assertEquals("Speed: 4", ((Preference) adapter.getItem(position)).getSummary().toString());
    }
}
