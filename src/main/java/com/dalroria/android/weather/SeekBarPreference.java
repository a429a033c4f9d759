/*
 * A dialog preference that lets the user pick a whole number between a minimum and a maximum with
 * a slider, and stores it as a persisted int. The constructor picks the range and default from the
 * XML attributes. onCreateDialogView loads the stored value and shifts it into the seek bar's
 * zero-based range. onProgressChanged keeps mCurrentValue and its label in step while the user
 * drags, and onDialogClosed saves that value only when the dialog is confirmed.
 */
package com.dalroria.android.weather;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	/** Current selected value */
	private int mCurrentValue;

	/** Default value */
	private int mDefaultValue = 0;
	
	/** Maximum selectable value */
	private int mMaxValue = 0;

	/** Minimum selectable value */
	private int mMinValue = 0;

	/** SeekBar used to pick the new value */
	private SeekBar mSeekBar;

	/** Textview displays currently selected value */
	private TextView mCurrentValueView;

	public SeekBarPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );

		// The attribute at position 2 is taken as the key name. Only two names set a range; for
		// any other name, min, max and default all stay 0. Attributes missing from the XML fall
		// back to the given numbers, for example 0..255 with default 130 for opacity.
		String keyName = attrs.getAttributeValue(2);
		if (keyName.equals("seekBarPreference_opacity")) {
			mMinValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.dalroria.android.weather", "minValue", 0);
			mMaxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.dalroria.android.weather", "maxValue", 255);
			mDefaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 130);
		} else if (keyName.equals("seekBarPreference_speed")) {
			mMinValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.dalroria.android.weather", "minValue", 0);
			mMaxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.dalroria.android.weather", "maxValue", 5);
			mDefaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 3);
		}
	}
	
	@Override
	public CharSequence getSummary() {
		// The summary text is used as a format string for the stored value, so "Speed: %d" with a
		// stored 3 becomes "Speed: 3".
		String summary = super.getSummary().toString();
		int value = getPersistedInt(mDefaultValue);
		return String.format(summary, value);
	}

	@Override
	protected View onCreateDialogView() {
		mCurrentValue = getPersistedInt(mDefaultValue);
		
		View slider = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_slider, null);
		((TextView) slider.findViewById(R.id.min_value)).setText(Integer.toString(mMinValue));
		((TextView) slider.findViewById(R.id.max_value)).setText(Integer.toString(mMaxValue));
		
		mSeekBar = (SeekBar) slider.findViewById(R.id.seek_bar);
		// SeekBar progress always starts at 0, so the range is shifted by mMinValue; with min 1,
		// max 5 and stored value 3, the bar gets max 4 and progress 2.
		mSeekBar.setMax(mMaxValue - mMinValue);
		mSeekBar.setProgress(mCurrentValue - mMinValue);
		
		mSeekBar.setOnSeekBarChangeListener(this);

		mCurrentValueView = (TextView) slider.findViewById(R.id.current_value);
		mCurrentValueView.setText(Integer.toString(mCurrentValue));

		return slider;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// A cancelled dialog keeps the old stored value; the dragged value in mCurrentValue is
		// simply dropped.
		if (!positiveResult) {
			return;
		}

		if (shouldPersist()) {
			persistInt(mCurrentValue);
		}

		// This lets the preference screen redraw, so getSummary shows the new value.
		notifyChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		// This reverses the shift made when the dialog was built: progress 2 with min 1 gives 3.
		mCurrentValue = progress + mMinValue;
		mCurrentValueView.setText(Integer.toString(mCurrentValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// No-op
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// No-op
	}

}
