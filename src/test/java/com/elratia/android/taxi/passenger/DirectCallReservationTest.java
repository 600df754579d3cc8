package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.elratia.android.taxi.passenger.activity.ActivityCancelOrder;
import com.elratia.android.taxi.passenger.activity.ActivityConfirmingCar;
import com.elratia.android.taxi.passenger.activity.ActivityDriverDetail;
import com.elratia.android.taxi.passenger.androidpn.client.Constants;
import com.elratia.android.taxi.passenger.androidpn.client.NotificationService;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** J15 legacy direct driver call, J16 carpool reservations. */
@RunWith(RobolectricTestRunner.class)
public class DirectCallReservationTest {

	private Passenger legacySignIn(String phone) throws Exception {
		Passenger p = TestSupport.signIn(phone, "abc123");
		TestSupport.app().setAccount("", phone, "abc123", "");
		return p;
	}

	/** The driver detail of driver 2 from the legacy driver list; picks a tip and sends the request. */
	private ActivityConfirmingCar requestDriver(int tipId) throws Exception {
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
		dialog.findViewById(tipId).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		assertEquals(10, app.getTipMoney());
		Intent confirm = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActivityConfirmingCar.class.getName(), confirm.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityConfirmingCar.class, confirm).setup().get();
	}

	private JSONArray history(Passenger p) throws Exception {
		return new JSONArray(TestSupport.get("history_orders.faces?phoneNum=" + p.getPhoneNum() + "&password="
				+ p.getPassword()));
	}

	/** A push as the androidpn client hands it to the app. */
	private void push(String uri) {
		Robolectric.buildService(NotificationService.class).create();
		TestSupport.app().sendBroadcast(new Intent(Constants.ACTION_SHOW_NOTIFICATION)
				.putExtra(Constants.NOTIFICATION_URI, uri));
	}

	@Test
	public void directCallIsAcceptedByTheDriver() throws Exception {
		Passenger p = legacySignIn("13811120021");
		ActivityConfirmingCar waiting = requestDriver(R.id.tip_10);
		TestSupport.waitFor(() -> shadowOf(waiting).getResultCode() == 5);
		assertEquals(5, shadowOf(waiting).getResultCode()); // the order went out
		assertEquals("10", history(p).getJSONObject(0).getString("tip"));
		assertEquals(2, TestSupport.app().getAppStatus());

		push("responseForNewOrder@" + history(p).getJSONObject(0).getString("orderId") + "@2@2");
		TestSupport.waitFor(waiting::isFinishing);
		assertEquals(2, shadowOf(waiting).getResultCode());
		assertEquals(3, TestSupport.app().getAppStatus());
	}

	@Test
	public void busyDriverAndCancelledWait() throws Exception {
		Passenger p = legacySignIn("13811120022");
		ActivityConfirmingCar waiting = requestDriver(R.id.tip_10);
		TestSupport.waitFor(() -> shadowOf(waiting).getResultCode() == 5);
		push("driver_is_busy");
		TestSupport.waitFor(waiting::isFinishing);
		assertTrue(waiting.isFinishing());
		assertEquals(1, TestSupport.app().getAppStatus());

		ActivityConfirmingCar again = requestDriver(R.id.tip_10);
		TestSupport.waitFor(() -> shadowOf(again).getResultCode() == 5);
		again.findViewById(R.id.btn_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		Intent cancel = shadowOf(again).getNextStartedActivity();
		assertEquals(ActivityCancelOrder.class.getName(), cancel.getComponent().getClassName());
		Activity canceller = Robolectric.buildActivity(ActivityCancelOrder.class, cancel).setup().get();
		TestSupport.waitFor(canceller::isFinishing);
		assertEquals("2", history(p).getJSONObject(0).getString("status"));
	}
}
