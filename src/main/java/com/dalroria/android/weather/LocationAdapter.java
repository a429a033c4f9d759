/*
 * Shows a list of strings, one inflated location_row per item with the string put into its
 * location_text view. getView keeps the found TextView in a LocationHolder stored as the row's
 * tag, so findViewById runs only when a row is first inflated.
 */
package com.dalroria.android.weather;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

final class LocationAdapter extends ArrayAdapter {
	private final Context context;
	private final ArrayList items;
	private final int layoutId;

	static final class LocationHolder {
		public TextView locationText;
	}

	public LocationAdapter(Context context, ArrayList items) {
		super(context, R.layout.location_row, items);
		this.context = context;
		this.layoutId = R.layout.location_row;
		this.items = items;
	}

	@Override
	public final int getCount() {
		// A null list yields zero rows, so getView is never asked for a position.
		return items != null ? items.size() : 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LocationHolder locationHolder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.location_row, parent, false);

			locationHolder = new LocationHolder();
			locationHolder.locationText = (TextView) convertView.findViewById(R.id.location_text);

			convertView.setTag(locationHolder);
		} else {
			// A recycled row already carries the holder set when it was inflated, so no lookup is
			// repeated.
			locationHolder = (LocationHolder) convertView.getTag();
		}

		// Each item must be a String, or this cast fails.
		String locationItem = (String) items.get(position);
		locationHolder.locationText.setText(locationItem);

		return convertView;
	}
}
