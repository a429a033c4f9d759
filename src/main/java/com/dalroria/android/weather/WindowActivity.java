/*
 * Shows whatever layout resource id arrives in the "VIEW" int extra, which SatelliteListAdapter
 * sends.
 */
package com.dalroria.android.weather;

import android.app.Activity;
import android.os.Bundle;

public class WindowActivity extends Activity 
{
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		Bundle extras = getIntent().getExtras();
		int view = extras.getInt("VIEW");
		setContentView(view);
	}
}
