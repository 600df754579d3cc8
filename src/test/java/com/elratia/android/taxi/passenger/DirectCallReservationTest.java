/*
 * Drives the legacy direct call of a chosen driver and the carpool reservation screens from end to
 * end. requested builds the driver detail screen from a one-driver list in MyApp, sends a call
 * with a tip and hands back the waiting screen. reservation and history write and read orders
 * through the backend pages, and openReservation finds an order's row in the list MyApp holds. The
 * backend then accepts, refuses or cancels from the driver's side, and the tests wait on result
 * codes, app status, toasts, alarms and the server's order status.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.View;
import android.widget.*;
import com.elratia.android.taxi.passenger.activity.*;
import com.elratia.android.taxi.passenger.androidpn.client.*;
import com.elratia.android.taxi.passenger.entity.*;
import com.elratia.android.taxi.passenger.receiver.*;
import com.elratia.android.taxi.passenger.util.*;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import stub.backend.Backend;

/** The legacy direct driver call (kept in the legacy local history) and carpool reservations. */
@RunWith(RobolectricTestRunner.class)
public class DirectCallReservationTest {

	private ServiceController<NotificationService> push;

	@After
	public void stopPush() {
		if (push != null) {
			push.destroy();
		}
	}

	/** The driver detail of driver 2 from the legacy driver list; picks a tip and sends the request. */
	static ActivityConfirmingCar requestDriver(int tipId) throws Exception {
		return requested(tipId).get();
	}

	/** As requestDriver, the screen's controller. */
	static ActivityController<ActivityConfirmingCar> requested(int tipId) throws Exception {
		// MyApp's driver list holds only driver 2, so the detail screen opened with its phone
		// number finds that driver.
		MyApp app = TestSupport.app();
		Driver d = new Driver(new JSONObject("{\"driverId\":\"2\",\"tel\":\"13900000002\",\"carCode\":\"贵A23456\"}"));
		List<Driver> drivers = new ArrayList<Driver>();
		drivers.add(d);
		app.setDriverList(drivers);
		app.setStartPlace("花果园");
		ActivityDriverDetail detail = Robolectric.buildActivity(ActivityDriverDetail.class,
				new Intent().putExtra("driver_detail_phone_num", "13900000002")).setup().get();
		detail.findViewById(R.id.btn_record_request).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the tip option with the given id inside the dialog; the tip check below expects
		// 10, which R.id.tip_10 gives and every caller passes.
		dialog.findViewById(tipId).performClick();
		TestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> true);
		assertEquals(10, app.getTipMoney());
		Intent confirm = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActivityConfirmingCar.class.getName(), confirm.getComponent().getClassName());
		// setup runs the waiting screen through resume, and the controller is returned so callers
		// can later end its lifecycle.
		return Robolectric.buildActivity(ActivityConfirmingCar.class, confirm).setup();
	}

	/**
	 * The server's order history as JSON; callers take index 0 as the newest order.
	 */
	static JSONArray history(Passenger p) throws Exception {
		return new JSONArray(TestSupport.get("history_orders.faces?phoneNum=" + p.getPhoneNum() + "&password="
				+ p.getPassword()));
	}

	@Test
	public void directCallIsAcceptedByTheDriver() throws Exception {
		Passenger p = LegacyListsHistoryTest.legacySignIn("13811120021");
		push = TestSupport.startedByHome(NotificationService.class);
		ActivityController<ActivityConfirmingCar> screen = requested(R.id.tip_10);
		ActivityConfirmingCar waiting = screen.get();
		TestSupport.waitFor(() -> shadowOf(waiting).getResultCode() == 5);
		assertEquals(5, shadowOf(waiting).getResultCode()); // the order went out
		assertEquals("10", history(p).getJSONObject(0).getString("tip"));
		// Status 2 holds while the call waits for the driver.
		assertEquals(2, TestSupport.app().getAppStatus());

		// The legacy local history keeps the driver's car code and phone from the call.
		ActivityMyHistoryOrder local = Robolectric.buildActivity(ActivityMyHistoryOrder.class).setup().get();
		ListView rows = (ListView) local.findViewById(R.id.listview);
		TestSupport.waitFor(() -> rows.getAdapter() != null);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("贵A23456", ((TextView) row.findViewById(R.id.car_code)).getText().toString());
		assertEquals("13900000002", ((TextView) row.findViewById(R.id.driver_tel)).getText().toString());

		assertEquals("ok", Backend.acceptOrder(history(p).getJSONObject(0).getString("orderId"), "2"));
		TestSupport.waitFor(waiting::isFinishing);
		// Acceptance closes the waiting screen with result 2 and moves the status to 3.
		assertEquals(2, shadowOf(waiting).getResultCode());
		assertEquals(3, TestSupport.app().getAppStatus());
		// Ending the lifecycle unregisters the screen's driver_is_busy receiver.
		screen.pause().stop().destroy();
		assertTrue(shadowOf(TestSupport.app()).getReceiversForIntent(
				new Intent("com.elratia.android.taxi.passenger.action.driver_is_busy")).isEmpty()); // released
	}

	@Test
	public void busyDriverAndCancelledWait() throws Exception {
		Passenger p = LegacyListsHistoryTest.legacySignIn("13811120022");
		push = TestSupport.startedByHome(NotificationService.class);
		ActivityConfirmingCar waiting = requestDriver(R.id.tip_10);
		TestSupport.waitFor(() -> shadowOf(waiting).getResultCode() == 5);
		// The refusal from driver 2 closes the waiting screen and returns the status to 1.
		assertEquals("ok", Backend.refuseCall(history(p).getJSONObject(0).getString("orderId"), true));
		TestSupport.waitFor(waiting::isFinishing);
		assertTrue(waiting.isFinishing());
		assertEquals(1, TestSupport.app().getAppStatus());

		ActivityConfirmingCar again = requestDriver(R.id.tip_10);
		TestSupport.waitFor(() -> shadowOf(again).getResultCode() == 5);
		again.findViewById(R.id.btn_cancel).performClick();
		// Confirming the cancel dialog opens ActivityCancelOrder, which cancels the order at the
		// server (status "2") and closes.
		TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> true);
		Intent cancel = shadowOf(again).getNextStartedActivity();
		assertEquals(ActivityCancelOrder.class.getName(), cancel.getComponent().getClassName());
		Activity canceller = Robolectric.buildActivity(ActivityCancelOrder.class, cancel).setup().get();
		TestSupport.waitFor(canceller::isFinishing);
		assertEquals("2", history(p).getJSONObject(0).getString("status"));
	}

	/** A reservation of the passenger for the day after tomorrow; returns its id. */
	static String reservation(Passenger owner) throws Exception {
		// Two days ahead is 2 × 86,400,000 ms, formatted to the minute and sent as useTime.
		String use = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(
				System.currentTimeMillis() + 2 * 86400000L));
		// The answer's second comma-separated field is the order id.
		return TestSupport.get("newOrder.faces?phoneNum=" + owner.getPhoneNum() + "&password=" + owner.getPassword()
				+ "&startLati=26.58&startLongti=106.71&startAddr=A&endAddr=B&useTime=" + use).split(",")[1];
	}

	/** The reservation list on the given tab ("reservation_title" 1 mine, 0 others'); opens the order's row. */
	private ActivityReservationDetail openReservation(int tab, String orderId) throws Exception {
		// commit writes the tab synchronously, before the list screen reads it while setting up.
		TestSupport.app().prefs.edit().putInt("reservation_title", tab).commit();
		ActivityReservation list = Robolectric.buildActivity(ActivityReservation.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listview);
		TestSupport.waitFor(() -> lv.getAdapter() != null);
		int row = 0;
		// Finds the row whose orderId matches among the reservations MyApp holds; if none matches,
		// getJSONObject throws once the index passes the end.
		while (TestSupport.app().getReservationOrders().getJSONObject(row).getInt("orderId") != Integer.parseInt(orderId)) {
			row++;
		}
		// The click passes the row's item id, as the list itself would.
		lv.performItemClick(null, row, lv.getAdapter().getItemId(row));
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityReservationDetail.class.getName(), detail.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityReservationDetail.class, detail).setup().get();
	}

	@Test
	public void detailRestoredWithoutTheReservationListCloses() {
		// Android restores the screen after the app's process was gone: no reservation list in memory
		ActivityReservationDetail detail = Robolectric.buildActivity(ActivityReservationDetail.class,
				new Intent().putExtra("reservation_order_index", "0")).setup().get();
		// With the index given as a String extra and no list in MyApp, the screen has already
		// closed during setup.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void shareRequestToAnothersReservation() throws Exception {
		// The owner signs in first, then the other passenger signs in through the legacy flow, so
		// the request below is sent as them.
		String order = reservation(TestSupport.signIn("13811120031", "abc123"));
		LegacyListsHistoryTest.legacySignIn("13811120032");
		// Clears the recorded password pages, so the last check covers only this flow.
		Backend.passwordUrls();
		ActivityReservationDetail detail = openReservation(0, order);
		Button send = (Button) detail.findViewById(R.id.btn_send);
		send.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.et_content)).setText("Going the same way");
		TestSupport.press(ask, DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> true);
		Intent pushing = shadowOf(detail).getNextStartedActivity();
		// The pushing screen gets the reservation id as an int extra equal to the order.
		assertEquals(order, String.valueOf(pushing.getIntExtra("new_reservation_id", 0)));
		Activity requesting = Robolectric.buildActivity(ActivityMyDriversPushing.class, pushing).setup().get();
		TestSupport.waitFor(requesting::isFinishing);
		assertEquals(701, shadowOf(requesting).getResultCode());
		// Result 701 from the pushing screen, passed back to the detail, disables the send button.
		shadowOf(detail).receiveResult(pushing, 701, null);
		assertFalse(send.isEnabled());
		assertFalse(Backend.passwordUrls().contains("query_if_sent_request_and_reply.faces"));
	}

	@Test
	public void ownerAcceptsARequestSetsTheAlarmAndCancels() throws Exception {
		Passenger b = TestSupport.signIn("13811120034", "abc123");
		Passenger a = LegacyListsHistoryTest.legacySignIn("13811120033");
		String order = reservation(a);
		// Passenger b's request is sent straight to the backend, so the owner's detail screen has
		// one to show.
		TestSupport.get("my_drivers_push.faces?phone_num=" + b.getPhoneNum() + "&password=" + b.getPassword()
				+ "&reservation_id=" + order + "&request_one_sentence=Going%20the%20same%20way");
		ActivityReservationDetail detail = openReservation(1, order);
		LinearLayout requests = (LinearLayout) detail.findViewById(R.id.lv_requests);
		// Requests are added as child views once their load completes.
		TestSupport.waitFor(() -> requests.getChildCount() > 0);
		assertFalse(Backend.passwordUrls().contains("reservation_new_requests.faces"));
		requests.getChildAt(0).performClick();
		Intent show = shadowOf(detail).getNextStartedActivity();
		Activity request = Robolectric.buildActivity(ActivityReservationRequestDetail.class, show).setup().get();
		TextView sentence = (TextView) request.findViewById(R.id.tv_request_one_sentence);
		// The request screen loads its sentence asynchronously before the accept button is
		// pressed.
		TestSupport.waitFor(() -> sentence.getText().length() > 0);
		// Accepting closes the request screen with RESULT_OK.
		request.findViewById(R.id.btn_accept).performClick();
		TestSupport.waitFor(request::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
		// Once accepted, b's sentence is among the owner's share-car friends for this reservation.
		assertTrue(TestSupport.get("query_share_car_friends.faces?phone_num=" + a.getPhoneNum() + "&password="
				+ a.getPassword() + "&reservation_order_id=" + order).contains("Going the same way"));

		detail.findViewById(R.id.btn_alert).performClick(); // reminder 30 minutes before the time
		String other = reservation(a); // a reminder for another reservation is kept beside it
		ActivityReservationDetail second = openReservation(1, other);
		second.findViewById(R.id.btn_alert).performClick();
		second.findViewById(R.id.btn).performClick(); // back
		ShadowAlarmManager alarms = shadowOf((AlarmManager) detail.getSystemService(Context.ALARM_SERVICE));
		// Both reminders are scheduled side by side.
		assertEquals(2, alarms.getScheduledAlarms().size());
		// Picks the alarm whose saved intent carries this order as its reservation id.
		PendingIntent alarm = alarms.getScheduledAlarms().stream().map(s -> s.operation).filter(op -> shadowOf(op)
				.getSavedIntent().getIntExtra("alarm_reservation_id", 0) == Integer.parseInt(order)).findFirst().get();
		assertEquals(ReceiverAlarm.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());
		alarm.send(); // what the alarm manager does at the time: the reminder shows, the reservation's alarm is forgotten
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.getTextOfLatestToast().split("\n")[1].endsWith("AB")); // the reminder: from A to B
		assertFalse(TestSupport.app().prefs.contains("ALERM_ERSERVATION_ID_" + order));
		assertEquals(1, alarms.getScheduledAlarms().size()); // the other reservation's reminder is left

		detail.findViewById(R.id.btn_cancel).performClick();
		TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> true);
		// Confirming the cancel opens ActivityReservationCancel, which closes with result 2101
		// once the server has set status "2".
		Intent cancel = shadowOf(detail).getNextStartedActivity();
		Activity cancelling = Robolectric.buildActivity(ActivityReservationCancel.class, cancel).setup().get();
		TestSupport.waitFor(cancelling::isFinishing);
		assertEquals(2101, shadowOf(cancelling).getResultCode());
		assertEquals("2", new org.json.JSONObject(TestSupport.get("orderDetail.faces?phoneNum=" + a.getPhoneNum()
				+ "&password=" + a.getPassword() + "&orderId=" + order)).getString("status"));
	}
}
