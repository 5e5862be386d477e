/*
 * Shows a SeekBar whose progress runs from 0 to maxValue minus minValue, and adds minValue back
 * whenever it reads the bar. This keeps the label and _currentValue inside the configured range.
 * Through the dialog the value changes only when it closes with OK and the change listener accepts
 * the new Integer.
 */
package com.welsanix.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsanix.R;

/**
 * A slider in a dialog (R.layout.dialog_slider) between the XML attributes minValue and maxValue.
 * On OK the chosen Integer goes to the change listener.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	private final int _minValue;
	private final int _maxValue;
	private int _currentValue;
	private SeekBar _seekBar;
	private TextView _currentText;

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_welsanix_util_SeekBarPreference);
		// Unset attributes fall back to a range of 0 to 100.
		_minValue = a.getInt(R.styleable.com_welsanix_util_SeekBarPreference_minValue, 0);
		_maxValue = a.getInt(R.styleable.com_welsanix_util_SeekBarPreference_maxValue, 100);
		a.recycle();
		setDialogLayoutResource(R.layout.dialog_slider);
	}

	public void setCurrentValue(int value)
	{
		// Clamps into the range: with min 10 and max 50, 70 becomes 50 and 3 becomes 10.
		_currentValue = Math.max(_minValue, Math.min(_maxValue, value));
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		((TextView) view.findViewById(R.id.min_value)).setText(Integer.toString(_minValue));
		((TextView) view.findViewById(R.id.max_value)).setText(Integer.toString(_maxValue));
		_currentText = (TextView) view.findViewById(R.id.current_value);
		_currentText.setText(Integer.toString(_currentValue));
		_seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		// With min 10, max 50 and current 30, the bar's max becomes 40 and its progress 20.
		_seekBar.setMax(_maxValue - _minValue);
		_seekBar.setProgress(_currentValue - _minValue);
		_seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if (positiveResult)
		{
			int value = _seekBar.getProgress() + _minValue;
			// A listener that returns false leaves _currentValue as it was.
			if (callChangeListener(Integer.valueOf(value)))
				_currentValue = value;
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Runs on every move, so the label follows the thumb before OK is pressed; with min 10,
		// progress 20 shows 30.
		_currentText.setText(Integer.toString(progress + _minValue));
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
