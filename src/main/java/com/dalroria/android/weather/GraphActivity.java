/*
 * Inflates the graph_view layout on every resume and records the display's current pixel width in
 * the shared Globals application object; onCreate only keeps the application context.
 */
package com.dalroria.android.weather;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

public class GraphActivity extends Activity {
	Context appContext;
	Globals globals;
	
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		
		appContext = getApplicationContext();
	}
	
	@Override
    protected void onResume()  {
        super.onResume();
        
        setContentView(R.layout.graph_view);
        
        // The cast only succeeds when Globals is the app's Application class.
        globals = (Globals)getApplicationContext();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        globals.screenWidth = displayMetrics.widthPixels;
	}
}
