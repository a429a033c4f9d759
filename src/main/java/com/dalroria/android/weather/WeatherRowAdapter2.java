/*
 * Builds two-column forecast rows from ForecastRow objects and picks each row's icon from one of
 * three places. A bitmap already in iconCache is used as is; a key containing "~" is downloaded on
 * an IconFetchThread; any other key is read as the name of an R.drawable field through reflection.
 * The download hands its key in through the static pendingIconParams and hands the bitmap back
 * through fetchedBitmap, which getView polls until the thread delivers or ends. Icons are scaled
 * to a square whose side comes from a saved layout width, and new icons are written back to the
 * application's shared cache.
 */
package com.dalroria.android.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Two-column forecast rows. Icons come from R.drawable resources, from the shared cache in
 * Globals.iconCache, or from a download.
 */
final class WeatherRowAdapter2 extends ArrayAdapter {
	private final Context context;
	private final ArrayList rows;
	private final int rowLayout;
	/**
	 * Set only by the fetch thread and read by getView's poll; volatile, so the poll sees the
	 * thread's write.
	 */
	volatile Bitmap fetchedBitmap;
	IconFetchThread iconThread;
	/**
	 * Static, so every adapter instance shares it; getView sets it just before starting the thread
	 * that reads it.
	 */
	static String pendingIconParams;
	/**
	 * Keyed by each row's iconKey.
	 */
	Hashtable iconCache;
	Globals globals;

	static final class TwoColHolder {
		public ImageView currIcon;
		public TextView dayTitle;
		public TextView tempData;
		public TextView feelsLike;
		public TextView currForecast;
		public TextView precip;
		public TextView wind;
	}

	public final class IconFetchThread extends Thread {
		@Override
		public final void run() {
			StringBuffer urlBuilder = new StringBuffer();
			// The key is expected to hold two fields split by "~"; each fills one slot of tokens.
			StringTokenizer st = new StringTokenizer(pendingIconParams, "~");
			st.countTokens();
			String[] tokens = new String[2];
			int idx = 0;

			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				tokens[idx] = token;
				idx++;
			}

			// The decoded base address comes first, then the first field, then the second field
			// after "&j=".
			urlBuilder.append(WeatherUtils.decodeText("xMOunB2>%cw]zZ3v{%C2e{y(nBzblae[Y9Cfgo}>y!nFLxjSYmxMcgIjS><&"));
			urlBuilder.append(tokens[0]);
			urlBuilder.append("&j=");
			urlBuilder.append(tokens[1]);

			try {
				URL url = new URL(urlBuilder.toString());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("User-Agent", "Mozilla/5.0");

				int resCode = conn.getResponseCode();
				// A non-200 answer or an IOException leaves fetchedBitmap null, and the thread
				// then ends, which stops getView's poll.
				if (resCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					fetchedBitmap = BitmapFactory.decodeStream(is);
				}
			} catch (IOException e) {
			}
		}
	}

	public WeatherRowAdapter2(Context context, ArrayList rows) {
		super(context, R.layout.two_col_list_row, rows);
		this.context = context;
		this.rowLayout = R.layout.two_col_list_row;
		this.rows = rows;
		this.globals = (Globals) context.getApplicationContext();
		this.iconCache = globals.iconCache;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		boolean cacheChanged = false;
		TwoColHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.two_col_list_row, parent, false);

			holder = new TwoColHolder();
			holder.currIcon = (ImageView) convertView.findViewById(R.id.curr_icon);
			holder.dayTitle = (TextView) convertView.findViewById(R.id.day_title);
			holder.tempData = (TextView) convertView.findViewById(R.id.temp_data);
			holder.feelsLike = (TextView) convertView.findViewById(R.id.feels_like);
			holder.currForecast = (TextView) convertView.findViewById(R.id.curr_forecast);
			holder.precip = (TextView) convertView.findViewById(R.id.precip);
			holder.wind = (TextView) convertView.findViewById(R.id.wind);

			convertView.setTag(holder);
		} else {
			holder = (TwoColHolder) convertView.getTag();
		}

		// Items must be ForecastRow objects.
		ForecastRow row = (ForecastRow) this.rows.get(position);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();

		SharedPreferences sharedPrefs = context.getSharedPreferences("Weather_Prefs", Context.MODE_PRIVATE);
		// The saved width sets the icon size below; with no saved value it is 0.
		int targetWidth = sharedPrefs.getInt("two_col_layout_width", 0);

		double divisor = 5.0;

		TextView currForecast = (TextView) convertView.findViewById(R.id.curr_forecast);
		// Applied on every call, recycled rows included, so each forecast text gets the same zero
		// height and weight 4.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4.0f);
		currForecast.setLayoutParams(lp);

		TextView feelsLikeView = (TextView) convertView.findViewById(R.id.feels_like);
		// Only the first row can show a feels-like line, and only when its text is non-empty; a
		// recycled view is hidden again otherwise.
		if (position == 0 && row.feelsLike != null && !row.feelsLike.equals("")) {
			feelsLikeView.setVisibility(View.VISIBLE);
		} else {
			feelsLikeView.setVisibility(View.GONE);
		}

		if (row.iconKey != null) {
			Bitmap cached;
			boolean useResource;
			boolean addToCache;

			// With a non-empty cache, a missing icon is loaded and added; with an empty or absent
			// cache, resource icons are loaded but not added.
			if (iconCache != null && iconCache.size() > 0) {
				cached = (Bitmap) iconCache.get(row.iconKey);
				if (cached != null) {
					useResource = false;
					addToCache = false;
				} else {
					useResource = true;
					addToCache = true;
				}
				// A "~" key never goes through the resource lookup, though a bitmap already cached
				// for it is still used without a download.
				if (row.iconKey.contains("~")) {
					pendingIconParams = row.iconKey;
					useResource = false;
				}
			} else {
				if (row.iconKey.contains("~")) {
					pendingIconParams = row.iconKey;
					cached = null;
					useResource = false;
				} else {
					cached = null;
					useResource = true;
				}
				addToCache = false;
			}

			int resId = 0;
			if (useResource) {
				try {
					// The key is taken as a drawable field name; a name with no such field leaves
					// resId at 0.
					Field f = R.drawable.class.getField(row.iconKey);
					resId = f.getInt(null);
				} catch (Exception ex) {
					resId = 0;
				}
			}

			// For example, a width of 640 picks 4.5 and gives floor(640 / 4.5) = 142; 500 picks
			// 2.8 and gives 178; 720 picks 2.0 and gives 360.
			if (targetWidth >= 700) {
				divisor = 2.0;
			} else if (targetWidth >= 600) {
				divisor = 4.5;
			} else if (targetWidth >= 480) {
				divisor = 2.8;
			}

			double scaledSize = (double) targetWidth / divisor;
			scaledSize = Math.floor(scaledSize);

			boolean storeInCache = false;
			// This branch covers "~" keys and cache hits; a cache hit skips the download and is
			// not stored again.
			if (!useResource) {
				if (cached == null) {
					// blocks until the download thread has delivered the icon
					fetchedBitmap = null;
					iconThread = new IconFetchThread();
					iconThread.start();
					while (true) {
						// A fetch that ends without an icon leaves the row without one.
						boolean fetchEnded = !iconThread.isAlive();
						cached = fetchedBitmap;
						if (cached != null || fetchEnded) {
							break;
						}
						try {
							Thread.sleep(50L);
						} catch (InterruptedException ex) {
						}
					}
					// Only a delivered icon is cached, so a failed fetch is tried again the next
					// time the row is drawn.
					storeInCache = cached != null;
				}
			} else {
				cached = BitmapFactory.decodeResource(context.getResources(), resId);
				storeInCache = cached != null && addToCache;
			}

			if (storeInCache) {
				iconCache.put(row.iconKey, cached);
				cacheChanged = true;
			}

			// When no bitmap is found, the icon view is left as it is, which on a recycled row
			// means its earlier icon.
			if (cached != null) {
				int iScaled = (int) scaledSize;
				Bitmap scaledIcon = Bitmap.createScaledBitmap(cached, iScaled, iScaled, true);
				if (scaledIcon != null) {
					holder.currIcon.setImageBitmap(scaledIcon);
				}
			}
		}

		if (row.dayTitle != null) {
			holder.dayTitle.setText(row.dayTitle);
		}

		if (row.temperature != null) {
			holder.tempData.setText(row.temperature);
		}

		if (row.feelsLike != null && !row.feelsLike.equals("")) {
			holder.feelsLike.setText(row.feelsLike);
		}

		if (row.forecast != null) {
			holder.currForecast.setText(row.forecast);
		}

		if (row.precip != null) {
			holder.precip.setText(row.precip);
		}

		if (row.wind != null) {
			holder.wind.setText(row.wind);
		}

		// Points the application's shared cache at this adapter's table so later adapters see the
		// icons added here.
		if (cacheChanged) {
			globals = (Globals) context.getApplicationContext();
			globals.iconCache = iconCache;
		}

		return convertView;
	}
}
