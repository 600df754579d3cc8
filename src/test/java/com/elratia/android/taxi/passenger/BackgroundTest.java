/*
 * Checks what the app does with no screen in front: push messages handled by NotificationService,
 * order state changed from the driver's side, and the location, driver-come-time and connectivity
 * services and receivers. The push service is started as HomeActivity starts it and destroyed
 * after each test. The tests make orders change from the backend (accept, cancel, confirm
 * boarding) and then wait on MyApp's app status, toasts, notifications and recorded service or
 * activity starts. Foreground process, top task, running services and network are set on the
 * shadowed ActivityManager and ConnectivityManager.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.elratia.android.taxi.passenger.activity.ActivityConfirmGetOn;
import com.elratia.android.taxi.passenger.activity.ActivityConfirmingCar;
import com.elratia.android.taxi.passenger.activity.ActivityReservation;
import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.androidpn.client.NotificationService;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.im.ServiceIm;
import com.elratia.android.taxi.passenger.service.ServiceBdLocation;
import com.elratia.android.taxi.passenger.service.ServiceDriverComeTimeLong;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.backend.Backend;

/** androidpn push, ReceiverOrder, the background services and receivers (the reservation alarm in DirectCallReservationTest, which sets it). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * Prefix of the app's own broadcast actions; the action name is appended to it.
	 */
	private static final String ACTION = "com.elratia.android.taxi.passenger.action.";
	private ServiceController<NotificationService> push;

	/**
	 * Registers a receiver on the application that records each broadcast's
	 * "driver_come_time_long" extra as text, "-1" when absent; the returned list keeps growing as
	 * broadcasts arrive and is not unregistered here.
	 */
	private static List<String> listen(String action) {
		final List<String> seen = new ArrayList<String>();
		TestSupport.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(String.valueOf(intent.getIntExtra("driver_come_time_long", -1)));
			}
		}, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
		return seen;
	}

	/**
	 * Destroying the push service keeps it from running on into the next test; tests that never
	 * started it leave the field null.
	 */
	@After
	public void stopPush() {
		if (push != null) {
			push.destroy();
		}
	}

	@Test
	public void driverTakingAReservationIsNotified() throws Exception {
		MyApp app = TestSupport.app();
		Passenger p = TestSupport.signIn("13712340492", "abc123");
		push = TestSupport.startedByHome(NotificationService.class);
		assertEquals("ok", Backend.acceptOrder(DirectCallReservationTest.reservation(p), "2"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The reservation taken by driver 2 reaches the passenger as a push and shows under
		// notification id 2.
		TestSupport.waitFor(() -> shadowOf(nm).getNotification(2) != null);
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals(ActivityReservation.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Tapping it opens the reservation list on tab 1, the passenger's own reservations.
		assertEquals(1, app.prefs.getInt("reservation_title", -1));
	}

	/** A direct call to driver 2 that the driver takes; returns its order id. */
	private static String takenDirectCall(Passenger p) throws Exception {
		ActivityConfirmingCar waiting = DirectCallReservationTest.requestDriver(R.id.tip_10);
		// Result code 5 marks the request as sent; its id is then read from the server history,
		// newest first.
		TestSupport.waitFor(() -> shadowOf(waiting).getResultCode() == 5);
		String orderId = DirectCallReservationTest.history(p).getJSONObject(0).getString("orderId");
		assertEquals("ok", Backend.acceptOrder(orderId, "2"));
		// The driver's acceptance arrives as a push, which moves the app status to 3.
		TestSupport.waitFor(() -> TestSupport.app().getAppStatus() == 3);
		return orderId;
	}

	@Test
	public void confirmGetOnAndCancel() throws Exception {
		MyApp app = TestSupport.app();
		Passenger p = LegacyListsHistoryTest.legacySignIn("13712340501");
		push = TestSupport.startedByHome(NotificationService.class);
		// A driver's cancel after accepting returns the app status to 1 and shows the cancel hint
		// toast.
		assertEquals("ok", Backend.driverCancel(takenDirectCall(p), "堵车"));
		TestSupport.waitFor(() -> app.getAppStatus() == 1);
		assertEquals(1, app.getAppStatus());
		assertEquals(app.getString(R.string.driver_canceled_order_hint), ShadowToast.getTextOfLatestToast());

		String orderId = takenDirectCall(p);
		// The empty loop drains every activity started so far, so the next one read is the one the
		// boarding confirmation causes.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		assertEquals("ok", Backend.confirmGetOn(orderId));
		// peek waits without taking the intent off the queue.
		TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityConfirmGetOn.class.getName(), next.getComponent().getClassName());
		// The intent is read from the application's record, and Android requires
		// FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that is not an
		// activity.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		ActivityConfirmGetOn confirm = Robolectric.buildActivity(ActivityConfirmGetOn.class, next).setup().get();
		// The confirmation screen closes itself at once, leaving status 1 and location upload off.
		assertTrue(confirm.isFinishing());
		assertEquals(1, app.getAppStatus());
		assertFalse(app.isbUploadLocationInfo());
	}

	@Test
	public void serviceBdLocationFollowsForeground() throws Exception {
		MyApp app = TestSupport.app();
		TestSupport.signIn("13712340521", "abc123");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// A process entry carrying this app's package name and pid, whose importance the service
		// reads.
		ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				Process.myPid(), null);
		own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(am).setProcesses(Collections.singletonList(own));
		// It is marked background first, so only the service's check can turn it to foreground.
		app.setBackground(true);
		ServiceController<ServiceBdLocation> service = TestSupport.startedByHome(ServiceBdLocation.class);
		TestSupport.waitFor(() -> !app.isBackground());
		assertFalse(app.isBackground());
		// Dropping the importance to cached makes the service report background again on its next
		// check.
		own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(Collections.singletonList(own));
		TestSupport.waitFor(app::isBackground);
		assertTrue(app.isBackground());
		service.destroy();
	}

	@Test
	public void driverComeTimeCountsSeconds() throws Exception {
		MyApp app = TestSupport.app();
		List<String> seen = listen(ACTION + "driver_come_time_long");
		app.startServiceDriverComeTimeLong();
		// startServiceDriverComeTimeLong only asks for the service; the test builds it from the
		// recorded intent and gives it start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ServiceDriverComeTimeLong.class.getName(), started.getComponent().getClassName());
		ServiceController<ServiceDriverComeTimeLong> service = Robolectric
				.buildService(ServiceDriverComeTimeLong.class, started).create().startCommand(0, 1);
		TestSupport.waitFor(() -> seen.size() >= 2);
		app.startServiceDriverComeTimeLong(); // the next taken order starts it again; destroy stops every count
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		service.destroy();
		ShadowLooper.idleMainLooper();
		// Counts begin at 0 and step by one per broadcast.
		assertEquals("0", seen.get(0));
		assertEquals("1", seen.get(1));
		Thread.sleep(300); // a count already running when destroy came still arrives
		ShadowLooper.idleMainLooper();
		int sent = seen.size();
		// 1.5 s is more than one one-second step, so a count still going would have added to the
		// list.
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals("none after destroy", sent, seen.size());
	}

	@Test
	public void networkLossAlertsOnceAndRestartsIm() {
		MyApp app = TestSupport.app();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, HomeActivity.class);
		shadowOf(am).setTasks(Collections.singletonList(task));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network reads as disconnected Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Two broadcasts for the same loss raise only one toast while HomeActivity is the top
		// task.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.network_not_available_hint), ShadowToast.getTextOfLatestToast());

		ActivityManager.RunningServiceInfo im = new ActivityManager.RunningServiceInfo();
		im.service = new ComponentName(app, ServiceIm.class);
		// ServiceIm is listed as running, so regaining the network restarts it.
		shadowOf(am).setServices(Collections.singletonList(im));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// On reconnect, ServiceIm and then NotificationService are each stopped before being
		// started again, the lost-network count goes back to 0, and nothing else is started.
		assertEquals(ServiceIm.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(ServiceIm.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(0, app.getReceivedNetworkNotAvailableCount());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
