/*
 * Checks the licence dialog that a first start of the main screen shows. Declining finishes the
 * activity. Agreeing dismisses the dialog, keeps the activity open and records bEulaAgree in the
 * Weather_Prefs preferences. The dialog is taken from Robolectric's record of the latest dialog,
 * and each button is pressed with Device.touch.
 */
package com.dalroria.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void licenceAgreementLeadsToTheLocationsScreenOrClosesTheApp() {
        // Each choice gets a fresh activity, because declining finishes the first one.
        MainActivity declined = Robolectric.setupActivity(MainActivity.class);
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("End-User License Agreement", shadowOf(licence).getTitle().toString());
        assertTrue(shadowOf(licence).getMessage().toString().startsWith("Weather - End-User License Agreement"));
        Device.touch(licence.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(declined.isFinishing());

        MainActivity agreed = Robolectric.setupActivity(MainActivity.class);
        licence = (AlertDialog) ShadowDialog.getLatestDialog();
        Device.touch(licence.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(licence.isShowing());
        assertFalse(agreed.isFinishing());
        assertTrue(agreed.getSharedPreferences("Weather_Prefs", 0).getBoolean("bEulaAgree", false));
        // The ZIP field, its submit button and the current-location button must all be visible
        // once the licence is agreed.
        for (int id : new int[] {R.id.new_zipcode, R.id.submit_button, R.id.get_location_button}) {
            assertEquals(View.VISIBLE, agreed.findViewById(id).getVisibility());
        }
    }
}
