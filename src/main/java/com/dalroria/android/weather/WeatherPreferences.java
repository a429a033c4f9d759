/*
 * Shows the settings screen defined in R.xml.preferences and notes, in pendingChange, when one of
 * a fixed set of keys changes. The change listener is registered in onResume, which also clears
 * the flag, and removed in onPause. Changes made while the screen is paused are not seen, and each
 * resume starts with no pending change.
 */
package com.dalroria.android.weather;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class WeatherPreferences extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	/**
	 * Volatile so another thread sees the latest value; it is set only by
	 * onSharedPreferenceChanged.
	 */
	volatile boolean pendingChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override  
    protected void onPause()
    {  
        super.onPause();
        // Removed here to balance the registration in onResume, so the listener is active only
        // while the screen is in front.
        getPreferenceScreen().getSharedPreferences()
        	.unregisterOnSharedPreferenceChangeListener(this); 
    }

    @Override  
    protected void onResume()
    {  
        super.onResume();
        pendingChange = false;
        getPreferenceScreen().getSharedPreferences()
        	.registerOnSharedPreferenceChangeListener(this); 
    } 

	public void onSharedPreferenceChanged(
		SharedPreferences sharedPrefs, String key) 
	{
		// Only these keys set pendingChange. Other keys are ignored.
		if (key.equals("radarType")) 
		{
			pendingChange = true;
		}
		else if (key.equals("satellite_view")) 
		{
			pendingChange = true;
		}
		else if (key.equals("menu_beep")) 
		{
			pendingChange = true;
		}
		else if (key.equals("sunrise_sunset")) 
		{
			pendingChange = true;
		}
		else if (key.equals("track_model_tags")) 
		{
			pendingChange = true;
		}
		else if (key.equals("seekBarPreference_opacity")) 
		{
			pendingChange = true;
		}
		else if (key.equals("seekBarPreference_speed")) 
		{
			pendingChange = true;
		}
		else if (key.equals("stormTracking")) 
		{
			pendingChange = true;
		}
		else if (key.equals("stormModel")) 
		{
			pendingChange = true;
		}
	}
    
    @Override  
    protected void onStop()
    { 
        super.onStop();
    }
}
