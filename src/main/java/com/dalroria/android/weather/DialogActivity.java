package com.dalroria.android.weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Shows the places stored in the "list_data" preference and returns the picked entry to the
 * caller in the "dataKey" extra.
 */
public class DialogActivity extends Activity {

	/**************************************************************************
	 * Sets up the activity that shows the list of places stored in the
	 * "list_data" preference.
	 * 
	 * Local variables:
	 * defaultDisplay	- The display object that pertains to the size of the
	 * 						display.
	 * width			- The available width of the display.
	 * height			- The available height of the display.
	 * density			- The display density.
	 * 
	 * @returns nothing.
	 *************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        StringBuffer text;
        int item;
        String city;
        String lastState;

        setContentView(R.layout.list_dialog);
        
		Display defaultDisplay;
		int width;
		int height;
		float density;

		defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
		width = defaultDisplay.getWidth();
		height = defaultDisplay.getHeight();
		// Wide landscape display.
		SharedPreferences prefs = getSharedPreferences("Weather_Prefs", 0);
		// Only a landscape display at least 1000 pixels wide gets a fixed-width list, centred
		// horizontally.
		if (width > height && width >= 1000) {
			// Pick the list width from the display density.
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.list_layout);
			density = prefs.getFloat("display_density", 0);
			// Below density 2 the list is 500 pixels wide, otherwise 768; the default of 0 when
			// the value is unset gives 500.
			if (density < 2)
				width = 500;
			else
				width = 768;
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			layout.setLayoutParams(layoutParams);
		}
		String listData = prefs.getString("list_data", "");
		
		String[] cities;
		if (!listData.equals("")) {
			text = new StringBuffer();
			ArrayList<String> custom_array = new ArrayList<String>();
			ArrayList<String> adapterArray = new ArrayList<String>();
			// Entries are separated by "~"; because StringTokenizer skips empty fields, an empty
			// field shifts every later position in the six-token groups.
			StringTokenizer st = new StringTokenizer(listData, "~");
	        while (st.hasMoreTokens()) {
	            custom_array.add(st.nextToken());
	        }
	        // Parse the list data, six tokens per entry.
	        item = 0;
	        lastState = "";
	        // Each entry is six tokens: city, state, a bracketed third field and three more
	        // that are ignored. For example, "A~X~1~…~B~X~2~…" lists only "A, X (1)".
	        while (item < custom_array.size()) {
	        	city = "";
	        	if (item<custom_array.size())
					city = custom_array.get(item);
	        	String state = "";
	        	if (item+1<custom_array.size())
					state = custom_array.get(item+1);
	        	// An entry is skipped when its second token matches that of the previously listed
	        	// entry, so only runs of consecutive matches are collapsed.
	        	if (state.equals(lastState)) {
	        		item += 6;
	        		continue;
	        	} else {
	        		text = new StringBuffer();
	        		text.append(city);
	        		text.append(", ");
	        		text.append(state);
	        		text.append(" (");
	        		if (item+2<custom_array.size())
	        			text.append(custom_array.get(item+2));
	        		text.append(")");
	        		adapterArray.add(text.toString());
	        		lastState = state;
	        	}
	        	item += 6;
	        }
	        cities = new String[adapterArray.size()];
	        for (int i=0;i<adapterArray.size();++i)
	        	cities[i] = adapterArray.get(i);
		} else
			cities = null;

        // Populate the list of places.
		ListView listView = (ListView)findViewById(R.id.listview);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.city_list_item, cities));

        // Return the place when clicked
        listView.setOnItemClickListener(itemClickListener);
	}
	
    @Override
    protected void onStart() {
        super.onStart();
    }
    
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
	    public final void onItemClick(AdapterView<?> listView, View itemView, int position, long rowId) {  
	       // The list item layout's root view must be a TextView, or this cast fails.
	       String itemName = ((TextView)itemView).getText().toString();
	       Intent result = new Intent();
	            // Create the Bundle.
	       Bundle bundle = new Bundle();
	       bundle.putString("dataKey", itemName);
	       result.putExtras(bundle);
	       DialogActivity.this.setResult(RESULT_OK, result);
	       // Save an indicator that an item was selected.
	       SharedPreferences prefs = getSharedPreferences("Weather_Prefs", 0);
	       SharedPreferences.Editor editor = prefs.edit();
	       // This flag is written alongside the result so that the choice can also be read from
	       // preferences.
	       editor.putBoolean("item_selected", true);
	       editor.commit();
	       DialogActivity.this.finish();
	    }
    };
}
