/*
 * Runs ActivityLoad through Robolectric's full setup twice against one shared MyApp, reading the
 * launch counter from the application and any started screen from the activity's shadow.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.elratia.android.taxi.passenger.activity.ActivityLoad;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The splash counts each launch and, once the demo date has passed, shows the notice and goes no further. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoadTest {

	@Test
	public void expiredDemoShowsNoticeAndStartsNothing() {
		ActivityController<ActivityLoad> controller = Robolectric.buildActivity(ActivityLoad.class).setup();
		ActivityLoad activity = controller.get();
		MyApp app = (MyApp) activity.getApplication();
		assertEquals(1, app.getLaunchCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.demolayout).getVisibility());

		// Five seconds of main-looper time let any delayed start the splash posted run, and none
		// comes.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

		// The second splash sees the same application object, so the counter goes from 1 to 2.
		Robolectric.buildActivity(ActivityLoad.class).setup();
		assertEquals(2, app.getLaunchCount());
	}
}
