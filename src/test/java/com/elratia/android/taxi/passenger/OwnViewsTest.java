/*
 * Exercises the app's own widgets outside any screen of the app, hosting each in a bare Activity
 * or opening SelectTimeDialogActivity. Touches are built by touch and passed straight to
 * onTouchEvent or onTouch, with no dispatch through the view tree. The ClearEditText test measures
 * and lays the field out first so that x positions mean known spots. The PullDownListView test
 * records listener calls in order. The picker test checks that the result intent's time string
 * parses to tomorrow at 09:30.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;

import com.elratia.android.taxi.passenger.activity.SelectTimeDialogActivity;
import com.elratia.android.taxi.passenger.custom_views.ClearEditText;
import com.elratia.android.taxi.passenger.custom_views.PullDownListView;
import com.example.timepicker.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The project's own views: the clear icon, pull to refresh / load more, and the reservation time picker. */
@RunWith(RobolectricTestRunner.class)
public class OwnViewsTest {

	@Test
	public void clearIconClearsTheText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A plain Activity is enough as a host; the field is its whole content view.
		ClearEditText edit = new ClearEditText(activity);
		activity.setContentView(edit);
		edit.setText("Airport road 1");
		edit.requestFocus();
		// An exact 400 by 80 layout fixes the right edge at x = 400, which the second touch is
		// measured from.
		edit.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
		edit.layout(0, 0, 400, 80);

		// A tap in the middle of the text leaves the text as it was.
		edit.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 40));
		assertEquals("Airport road 1", edit.getText().toString());
		// The second tap lands 2 px inside the right padding edge; with a right padding of 20 it
		// is at x = 378. The test expects it to clear the field.
		edit.onTouchEvent(touch(MotionEvent.ACTION_UP, 400 - edit.getPaddingRight() - 2, 40));
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void pullRefreshesAndFooterLoadsMore() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullDownListView list = new PullDownListView(activity);
		activity.setContentView(list);
		// The inner ListView is reached through the public mListView field and given two rows.
		list.mListView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b")));
		final List<String> calls = new ArrayList<String>();
		list.setRefreshListioner(new PullDownListView.OnRefreshListioner() {
			public void onRefresh() {
				calls.add("refresh");
			}

			public void onLoadMore() {
				calls.add("more");
			}
		});

		// A press at y = 0 dragged to y = 600 and released is a 600 px pull, which must call
		// onRefresh once and nothing else.
		list.onTouch(list.mListView, touch(MotionEvent.ACTION_DOWN, 10, 0));
		list.onTouch(list.mListView, touch(MotionEvent.ACTION_MOVE, 10, 600));
		list.onTouch(list.mListView, touch(MotionEvent.ACTION_UP, 10, 600));
		assertEquals(Arrays.asList("refresh"), calls);

		// The refresh is closed before the footer is tried.
		list.onRefreshComplete();
		// The last adapter position is the spot the test treats as the load-more row; building and
		// clicking its view must add "more" after "refresh".
		int last = list.mListView.getAdapter().getCount() - 1;
		list.mListView.getAdapter().getView(last, null, list.mListView).performClick();
		assertEquals(Arrays.asList("refresh", "more"), calls);
	}

	@Test
	public void timePickerReportsThePickedTime() throws Exception {
		SelectTimeDialogActivity activity = Robolectric.buildActivity(SelectTimeDialogActivity.class).setup().get();
		// Confirm with nothing picked must keep the dialog open.
		activity.findViewById(R.id.confirm).performClick();
		assertFalse("nothing picked yet", activity.isFinishing());

		TimePicker picker = (TimePicker) activity.findViewById(R.id.time_picker);
		NumberPicker day = (NumberPicker) picker.findViewById(R.id.wheel_view_date);
		NumberPicker hour = (NumberPicker) picker.findViewById(R.id.wheel_view_hour);
		NumberPicker minute = (NumberPicker) picker.findViewById(R.id.wheel_view_minute);
		// Day index 1 stands for tomorrow, as the date check at the end asserts.
		day.setValue(1);
		hour.setValue(9);
		minute.setValue(30);
		// NumberPicker.setValue does not notify the value-change listener, so the picker's own
		// callback is called by hand to take the new values.
		picker.onValueChange(minute, 0, 30);
		activity.findViewById(R.id.confirm).performClick();

		assertTrue(activity.isFinishing());
		Intent result = Shadows.shadowOf(activity).getResultIntent();
		String time = result.getStringExtra("reservetime");
		java.util.Calendar picked = java.util.Calendar.getInstance();
		picked.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time));
		java.util.Calendar tomorrow = java.util.Calendar.getInstance();
		tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
		// Only the day of the year is compared, so a run on the last day of a year still matches 1
		// to 1.
		assertEquals(tomorrow.get(java.util.Calendar.DAY_OF_YEAR), picked.get(java.util.Calendar.DAY_OF_YEAR));
		assertEquals(9, picked.get(java.util.Calendar.HOUR_OF_DAY));
		assertEquals(30, picked.get(java.util.Calendar.MINUTE));
	}

	/**
	 * Down time and event time are both now, with meta state 0; the same helper serves the down,
	 * move and up events.
	 */
	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}
}
