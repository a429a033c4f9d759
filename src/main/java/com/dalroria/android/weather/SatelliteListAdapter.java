/*
 * Binds an expandable list of satellite views: each group shows a bold header taken from a String
 * in groups, and each child shows element 0 of a String[] taken from the matching ArrayList in
 * childrenByGroup. Tapping a child stores an image-size suffix in the shared Globals for some
 * known labels. It then saves the child's element 1 as "satellite_url" in the "Weather_Prefs"
 * preferences and starts WindowActivity with a layout id that depends on the group position.
 * Creating the adapter asks any running loader to stop. getChild and getGroup return null, so
 * callers get item data only through the rendered views.
 */
package com.dalroria.android.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public final class SatelliteListAdapter extends BaseExpandableListAdapter
{
	/**
	 * Used to inflate rows, open both preference stores and start WindowActivity from a click.
	 */
	private Context context;
	private ArrayList groups;
	/**
	 * Indexed in step with groups: entry g is an ArrayList of String[] rows for header g, each
	 * with the label at 0 and the URL at 1.
	 */
	private ArrayList childrenByGroup;
	/**
	 * Application-wide object cast from the application context; it carries the loader flags and
	 * the satellite suffix that this adapter writes.
	 */
	Globals globals;
	
	/**
	 * Overwritten on every child bind, so it holds whichever group was drawn last, not the group
	 * that was tapped.
	 */
	private ArrayList selectedGroupChildren;


	public SatelliteListAdapter(Context context, ArrayList groups, ArrayList childrenByGroup)
	{
		// The application object must be a Globals, or this cast throws ClassCastException.
		globals = (Globals)context.getApplicationContext();
		// A RADAR or satellite loader still running is asked to stop.
		if (globals.loaderRunning)
		{
			// Only raises the flag; the constructor goes on without waiting for the loader to end.
			globals.stopLoader = true;
		}

		this.context = context;
		this.groups = groups;
		this.childrenByGroup = childrenByGroup;
	}

	public final Object getChild(int groupPosition, int childPosition)
	{
		return null;
	}

	public final long getChildId(int groupPosition, int childPosition) 
	{ 
		// Ids are bare child positions, which is why hasStableIds reports false.
		return childPosition;
	}

	public final View getChildView(final int groupPosition, final int childPosition, 
			boolean isLastChild, View convertView, ViewGroup parent) 
	{
		this.selectedGroupChildren = (ArrayList)childrenByGroup.get(groupPosition);
		
		View view = convertView;
		if (view == null) 
		{
			LayoutInflater layoutInflater = 
				(LayoutInflater)this.context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.exlist_item, null);
		}

		// Each child row must be a String[]; element 0 is the visible label.
		String[] childInfo = (String[])this.selectedGroupChildren.get(childPosition);

		TextView textView = (TextView)view.findViewById(R.id.lblListItem);
		textView.setText(childInfo[0]);
		
		// A fresh listener replaces any listener on a recycled row, so the captured group and
		// child positions always match the label now shown.
		view.setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View view)
			{
				String name = "";
				String imageType = "";
				
				// Re-read from the captured group position, because later binds may have pointed
				// the field at another group by the time of the click.
				selectedGroupChildren = (ArrayList)childrenByGroup.get(groupPosition);
				
				SharedPreferences settings =
					context.getSharedPreferences("Weather_Prefs", 0);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				imageType = prefs.getString("imageType", "Infrared");

				String[] childInfo = (String[])selectedGroupChildren.get(
						childPosition);

				Log.d("ExpandableAdapter", "\n(get())");
				for (int i = 0; i < childInfo.length; i++)
				{
					Log.d("ExpandableAdapter", "["+i+"]: " + childInfo[i]);
				}

				// Labels are matched exactly and case-sensitively; for example "Hawaii" stores
				// "600x600.jpg<". A label not in this chain leaves the previous suffix and flag in
				// Globals untouched.
				if (childInfo[0].equals("Atlantic Coast"))
				{
					globals = (Globals)context.getApplicationContext();
					globals.satelliteImageSuffix = "500x500.jpg<";
					globals.satelliteSuffixSet = true;
				}
				else if (childInfo[0].equals("Tropical Atlantic"))
				{
					globals = (Globals)context.getApplicationContext();
					globals.satelliteImageSuffix = "900x540.jpg<";
					globals.satelliteSuffixSet = true;
				}
				else if (childInfo[0].equals("Caribbean") || childInfo[0].equals("Gulf of Mexico"))
				{
					globals = (Globals)context.getApplicationContext();
					globals.satelliteImageSuffix = "500x500.jpg<";
					globals.satelliteSuffixSet = true;
				}
				else if (childInfo[0].equals("Tropical Pacific"))
				{
					globals = (Globals)context.getApplicationContext();
					globals.satelliteImageSuffix = "900x540.jpg<";
					globals.satelliteSuffixSet = true;
				}
				else if (childInfo[0].equals("Eastern Pacific"))
				{
					globals = (Globals)context.getApplicationContext();
					globals.satelliteImageSuffix = "900x540.jpg<";
					globals.satelliteSuffixSet = true;
				}
				else if (childInfo[0].equals("Hawaii"))
				{
					globals = (Globals)context.getApplicationContext();
					globals.satelliteImageSuffix = "600x600.jpg<";
					globals.satelliteSuffixSet = true;
				}
				else if (childInfo[0].equals("Pacific Coast"))
				{
					globals = (Globals)context.getApplicationContext();
					globals.satelliteImageSuffix = "500x500.jpg<";
					globals.satelliteSuffixSet = true;
				}

				String url = "";
				SharedPreferences.Editor editor = 
					context.getSharedPreferences("Weather_Prefs", 
						0).edit();
				// Every child array needs a second element, since the URL is read from index 1
				// without a length check.
				url = childInfo[1];
				editor.putString("satellite_url", url);
				// commit writes before it returns, so the URL is stored before the new activity is
				// started.
				editor.commit();

				Bundle extras = new Bundle();
				int windowId = 0;
				try
				{
					Field field = null;
					
					// Group 8 opens the satellite view and every other group the custom view. Both
					// ids are read by reflection from R.layout.
					if (groupPosition == 8)
					{
						field = R.layout.class.getField("satellite_view");
					}
					else
					{
						field = R.layout.class.getField("custom_view");
					}
					
					// The R.layout fields are static, so the receiver is null; if the lookup
					// fails, the empty catch leaves windowId at 0 and it is passed on as is.
					windowId = field.getInt(null);
				}
				catch (Exception e)
				{
				}
				extras.putInt("VIEW", windowId);
				Intent intent = new Intent();
				intent.setClass(context, WindowActivity.class);
				// NEW_TASK lets a non-activity context start the activity; CLEAR_TOP clears any
				// activities above an existing WindowActivity in the task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			intent.putExtras(extras);
				context.startActivity(intent);
			}
		});

		return view;
	}

	public final int getChildrenCount(int groupPosition) 
	{ 
		int children = 0;
		// Groups past the end of childrenByGroup report zero children, so groups may hold more
		// headers than there are child lists.
		if (groupPosition < childrenByGroup.size())
		{
			ArrayList childGroup = (ArrayList)childrenByGroup.get(groupPosition);
			children = childGroup.size();
		}
		return children;
	}

	public final Object getGroup(int groupPosition) 
	{ 
		return null;
	}

	public final int getGroupCount() 
	{ 
		return groups.size(); 
	}

	public final void onGroupCollapsed(int groupPosition) 
	{ 
		super.onGroupCollapsed(groupPosition); 
	}

	public final void onGroupExpanded(int groupPosition)
	{ 
		super.onGroupExpanded(groupPosition); 
	}

	public final long getGroupId(int groupPosition) 
	{
		return groupPosition;
	}

	public final View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) 
	{
		View view = convertView;
		if (view == null) 
		{
			LayoutInflater layoutInflater = 
				(LayoutInflater)this.context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.exlist_group, null);
		}

		// Each entry in groups must be a String, which becomes the header text.
		String groupName = (String)this.groups.get(groupPosition);

		TextView textView = (TextView)view.findViewById(R.id.lblListHeader);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setText(groupName);

		return view;
	}

	public final boolean hasStableIds() { return false; }

	public final boolean isChildSelectable(int groupPosition, 
		int childPosition) 
	{ 
		return true; 
	}
	
	
}
