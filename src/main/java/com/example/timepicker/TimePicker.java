/*
 * A horizontal row of three NumberPickers that together pick a day, hour and minute. All three
 * wheels share one change listener. After every change, the time they show is rebuilt from
 * firstDay plus the wheel values and compared with the next whole minute. If it is earlier, the
 * wheels are moved forward, and then the resulting time is passed to the listener as a DateTime.
 * The wheels start 30 minutes after the earliest allowed time.
 */
package com.example.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.elratia.android.taxi.passenger.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import datetime.DateTime;

/**
 * Picks a reservation time: three wheels side by side for the day (today and the next
 * DAY_COUNT - 1 days), the hour (00-23) and the minute (00-59); ids R.id.wheel_view_date,
 * wheel_view_hour, wheel_view_minute. A time before the next whole minute is not allowed: the
 * wheels are moved up to it. The shown time is reported to the listener after each change.
 */
public class TimePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

	public interface TimePickerListener {
		void onPick(DateTime time);
	}

	/**
	 * Three entries on the day wheel: the day of construction and the two days after it.
	 */
	private static final int DAY_COUNT = 3;
	/** minutes from now that the wheels first show */
	private static final int DEFAULT_LEAD_MINUTES = 30;

	private NumberPicker datePicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	/** midnight starting the first day of the day wheel */
	private Calendar firstDay;
	private TimePickerListener listener;

	public TimePicker(Context context) {
		super(context);
		init();
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		// firstDay is fixed when the view is built, so the day labels and day offsets always count
		// from that midnight.
		firstDay = Calendar.getInstance();
		firstDay.set(Calendar.HOUR_OF_DAY, 0);
		firstDay.set(Calendar.MINUTE, 0);
		firstDay.set(Calendar.SECOND, 0);
		firstDay.set(Calendar.MILLISECOND, 0);

		String[] days = new String[DAY_COUNT];
		// Each label is month-day plus the weekday name in the default locale.
		SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd E", Locale.getDefault());
		for (int i = 0; i < DAY_COUNT; i++) {
			Calendar c = (Calendar) firstDay.clone();
			c.add(Calendar.DAY_OF_MONTH, i);
			days[i] = dayFormat.format(c.getTime());
		}
		// The weight of 2 against 1 for each of the other wheels gives the day wheel half the row
		// width.
		datePicker = addWheel(R.id.wheel_view_date, 0, DAY_COUNT - 1, 2f);
		datePicker.setDisplayedValues(days);
		// Without wrapping, scrolling past the last day does not jump back to the first.
		datePicker.setWrapSelectorWheel(false);
		hourPicker = addWheel(R.id.wheel_view_hour, 0, 23, 1f);
		minutePicker = addWheel(R.id.wheel_view_minute, 0, 59, 1f);

		// At 10:15:40, earliest() is 10:16, so the wheels first show 10:46. At 23:50 the shown
		// time is 00:21 of the next day, which selects day index 1.
		Calendar start = earliest();
		start.add(Calendar.MINUTE, DEFAULT_LEAD_MINUTES);
		show(start);
	}

	private NumberPicker addWheel(int id, int min, int max, float weight) {
		NumberPicker picker = new NumberPicker(getContext());
		picker.setId(id);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// Blocking descendant focus keeps the wheel's inner text field from taking focus, so
		// touching a wheel does not bring up a keyboard.
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// Only the hour and minute wheels are zero-padded (7 shows as "07"); the day wheel uses
		// its displayed labels.
		if (id != R.id.wheel_view_date) {
			picker.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int value) {
					return String.format(Locale.US, "%02d", value);
				}
			});
		}
		picker.setOnValueChangedListener(this);
		addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
		return picker;
	}

	/** The next whole minute: the earliest time that may be picked. */
	private Calendar earliest() {
		// Clearing seconds and adding one minute rounds up: 10:15:00 and 10:15:59 both give 10:16.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, 1);
		return c;
	}

	/** The time the wheels show. */
	private Calendar shown() {
		// The day wheel value is a day offset from firstDay, and the hour and minute wheels
		// overwrite those fields of the result.
		Calendar c = (Calendar) firstDay.clone();
		c.add(Calendar.DAY_OF_MONTH, datePicker.getValue());
		c.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
		c.set(Calendar.MINUTE, minutePicker.getValue());
		return c;
	}

	private void show(Calendar time) {
		Calendar day = (Calendar) time.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		int index = 0;
		Calendar c = (Calendar) firstDay.clone();
		// The loop counts whole days from firstDay to the time's day, capped at the last index, so
		// a later day is shown on the last entry and an earlier day on entry 0.
		while (c.before(day) && index < DAY_COUNT - 1) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			index++;
		}
		datePicker.setValue(index);
		hourPicker.setValue(time.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(time.get(Calendar.MINUTE));
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		Calendar min = earliest();
		// For example, picking an hour earlier than now on the first day moves all three wheels to
		// the next whole minute.
		if (shown().before(min)) {
			show(min);
		}
		// The listener is called after every change, including a clamped one, and receives the
		// corrected time.
		notifyListener();
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onPick(new DateTime(shown()));
		}
	}

	/**
	 * Setting the listener does not report the current time; only later wheel changes reach it.
	 */
	public void setTimePickerListener(TimePickerListener listener) {
		this.listener = listener;
	}
}
