/*
 * Drives the passenger screens used during and after a taxi trip. Orders are placed over HTTP, and
 * the backend then acts as the driver: it accepts, moves, arrives, sets the fare, cancels and
 * finishes. setUp signs in a passenger, puts the app's location at the same point as the orders'
 * start and places the driver near it. Each test builds screens through start(), reads the intents
 * and results they leave in Robolectric's shadows, and feeds results back by hand. tearDown
 * destroys every screen and the ServiceIm started by a test.
 */
package com.elratia.android.taxi.passenger;

import static com.elratia.android.taxi.passenger.TestSupport.app;
import static com.elratia.android.taxi.passenger.TestSupport.get;
import static com.elratia.android.taxi.passenger.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.elratia.android.taxi.passenger.activity.Activityqxorder;
import com.elratia.android.taxi.passenger.activity.ComplaintActivity;
import com.elratia.android.taxi.passenger.activity.DriverCancelOrderActivity;
import com.elratia.android.taxi.passenger.activity.EvaluationAddActivity;
import com.elratia.android.taxi.passenger.activity.NoGetOnReasonActivity;
import com.elratia.android.taxi.passenger.activity.OrderCancelDialogActivity;
import com.elratia.android.taxi.passenger.activity.OrderComfirmActivity;
import com.elratia.android.taxi.passenger.activity.OrderDetailActivity;
import com.elratia.android.taxi.passenger.activity.OrderFee;
import com.elratia.android.taxi.passenger.activity.OrderFinishActivity;
import com.elratia.android.taxi.passenger.activity.OrderGetOnActivity;
import com.elratia.android.taxi.passenger.activity.OrderOnHandlerActivity;
import com.elratia.android.taxi.passenger.activity.PassengerCancelOrder;
import com.elratia.android.taxi.passenger.activity.PassengerComplaint;
import com.elratia.android.taxi.passenger.activity.WallectPayWayActivity;
import com.elratia.android.taxi.passenger.entity.Order;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.im.ServiceIm;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.backend.Backend;

/** The in-trip and after-trip screens, driven by the driver's side of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {

	/**
	 * setUp's passenger. The pay test looks up this phone's last payment, so that test must not
	 * sign in as anyone else.
	 */
	private static final String PHONE = "13800000917";
	/**
	 * DRIVER is the id the backend accepts and moves with; DRIVER_TEL is the number expected in
	 * tel: URIs and in the passenger's driver list.
	 */
	private static final String DRIVER = "1", DRIVER_TEL = "13900000001";
	private Passenger passenger;
	/**
	 * Every controller that start() builds, in order, so tearDown can take each one down.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	/**
	 * Set only by the tests that need XMPP events; left null otherwise.
	 */
	private ServiceController<ServiceIm> im;

	@Before
	public void setUp() throws Exception {
		passenger = TestSupport.signIn(PHONE, "trip123");
		BDLocation here = new BDLocation();
		// 26.58, 106.71 is also the start point that acceptedOrder posts, so location and order
		// agree.
		here.setLatitude(26.58);
		here.setLongitude(106.71);
		app().setCurLocation(here);
		// The driver starts about 0.003 degrees from the passenger in each direction, close by
		// before any test moves it.
		Backend.moveDriver(DRIVER, 26.583, 106.713);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : started) {
			try {
				// A screen that has already finished or been destroyed can throw here. That is
				// ignored so the rest still get torn down.
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		if (im != null) {
			im.destroy();
		}
	}

	// ---- driver on the way ----

	@Test
	public void followsTheDriverCallsAndCancels() throws Exception {
		passenger = TestSupport.signIn("13800000916", "trip123"); // its own: the stand-in resends events to an offline one
		im = TestSupport.startImFromHome();
		String id = acceptedOrder();
		// Every order passed to a screen is reloaded from the backend, so the screen sees its
		// current driver and status.
		OrderGetOnActivity a = start(OrderGetOnActivity.class, new Intent().putExtra("taxiOrder", order(id)));
		// 0.02 degrees of latitude north of 26.58 is about 0.02 × 111 km, roughly 2.22 km. That is
		// the distance the next lines expect, to two decimals here and to one decimal on the
		// in-trip screen.
		Backend.moveDriver(DRIVER, 26.60, 106.71);
		// The screen fills in the time and distance from work on other threads, so the label is
		// polled until it is set.
		waitFor(() -> text(a, R.id.useTime).endsWith("分钟"));
		assertTrue(text(a, R.id.useTime).endsWith("分钟"));
		assertEquals("2.22", text(a, R.id.distanct)); // km with its fraction

		// The call button asks first. Only after the positive button does the screen start the
		// tel: intent read below.
		a.findViewById(R.id.callDriverImage).performClick();
		confirmCall();
		assertEquals("tel:" + DRIVER_TEL, shadowOf(a).getNextStartedActivity().getDataString());

		// The dialog shown before the arrival is kept, so the wait can tell when a new dialog
		// replaces it.
		Dialog before = ShadowDialog.getLatestDialog();
		assertEquals("ok", Backend.arrive(id)); // driver_go_to_get_passenger over XMPP to ServiceIm
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("司机已到达上车地点，请尽快上车！", ((TextView) notice.findViewById(R.id.messageTv)).getText().toString());
		// Pressing the notice's submit row should switch the waiting text, which is checked next.
		notice.findViewById(R.id.submitLayout).performClick();
		assertEquals("请保持手机畅通，方便司机联系您！", text(a, R.id.waitview));

		// This button opens the no-get-on reason screen for the same order and finishes this one.
		a.findViewById(R.id.rightTv).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(NoGetOnReasonActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getStringExtra("orderId"));
		assertTrue(a.isFinishing());
	}

	// ---- in trip ----

	@Test
	public void inTripDrawsTheDriverAndGoesToPayOnTheFare() throws Exception {
		passenger = TestSupport.signIn("13800000918", "trip123"); // its own: the stand-in resends events to an offline one
		im = TestSupport.startImFromHome();
		String id = acceptedOrder();
		// Confirming the pick-up puts the order in the state this in-trip screen shows.
		Backend.confirmGetOn(id);
		OrderOnHandlerActivity a = start(OrderOnHandlerActivity.class, new Intent().putExtra("order", order(id)));
		Backend.moveDriver(DRIVER, 26.60, 106.71);
		waitFor(() -> "2.2".equals(text(a, R.id.distanct)));
		assertEquals("2.2", text(a, R.id.distanct));

		// The fare arrives only through ServiceIm. The price of 30 is what the fee screen's order
		// must carry.
		assertEquals("ok", Backend.setFare(id, 30, 9)); // pay_order over XMPP to ServiceIm
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderFee.class.getName(), next.getComponent().getClassName());
		assertEquals(30.0, ((TaxiOrder) next.getSerializableExtra("taxiOrder")).getPrice(), 0.001);
		assertFalse(a.isFinishing()); // it stays for OrderFee's result

		// Hands the screen the result OrderFee would return after a successful payment. It should
		// then finish and open evaluation.
		shadowOf(a).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("payResult", "success"));
		assertTrue(a.isFinishing());
		assertEquals(EvaluationAddActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tripScreensWithoutALocationFixOrADriver() throws Exception {
		// With no location fix, every screen below must still open and react to its buttons
		// without a current position.
		app().setCurLocation(null);
		String id = acceptedOrder();
		Backend.confirmGetOn(id);
		OrderOnHandlerActivity trip = start(OrderOnHandlerActivity.class, new Intent().putExtra("order", order(id)));
		assertEquals("贵A12345", text(trip, R.id.carCodeTv));

		// This order has no end point and no driver accepts it. The reply is "ok," followed by the
		// id, and the prefix is cut off.
		TaxiOrder waiting = order(get("newOrder.faces?" + auth() // not taken: no driver
				+ "&startLati=26.58&startLongti=106.71&startAddr=Start&endAddr=End").substring("ok,".length()));
		assertNull(waiting.getDriver());
		OrderGetOnActivity getOn = start(OrderGetOnActivity.class, new Intent().putExtra("taxiOrder", waiting));
		// With no driver, none of the three call buttons may show a call dialog. The null check
		// below covers all three.
		getOn.findViewById(R.id.callDriverImage).performClick();
		OrderFee fee = start(OrderFee.class, new Intent().putExtra("taxiOrder", waiting));
		fee.findViewById(R.id.callDriverLayout).performClick();
		OrderFinishActivity finished = start(OrderFinishActivity.class, new Intent().putExtra("taxiOrder", waiting));
		finished.findViewById(R.id.callDriverImage).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no driver to call
	}

	// ---- cancel with a reason ----

	@Test
	public void eachCancelScreenGetsItsOwnAnswer() throws Exception {
		String id = acceptedOrder();
		NoGetOnReasonActivity n = start(NoGetOnReasonActivity.class, new Intent().putExtra("orderId", id));
		LinearLayout row = (LinearLayout) n.findViewById(R.id.reason2Layout);
		// Selects the second reason. The text in the row's first child is what the backend must
		// store.
		row.performClick();
		n.findViewById(R.id.submitBtn).performClick();
		// The cancel screens confirm through the app's own dialog layout, not through an
		// AlertDialog, so its submit row is clicked directly.
		confirmDialog();
		assertCancelled(n, id);
		String shown = ((TextView) row.getChildAt(0)).getText().toString();
		assertFalse(shown.isEmpty());
		assertEquals(shown, order(id).getPassengerCancelReason()); // the backend got the row's reason

		String id2 = acceptedOrder();
		// Each screen cancels its own freshly accepted order, so one cancel cannot satisfy
		// another's check.
		OrderCancelDialogActivity d = start(OrderCancelDialogActivity.class, new Intent().putExtra("order", order(id2)));
		d.findViewById(R.id.cancel_layout).performClick();
		confirmDialog();
		assertCancelled(d, id2);

		String id3 = acceptedOrder();
		PassengerCancelOrder p = start(PassengerCancelOrder.class, new Intent().putExtra("order", order(id3)));
		p.findViewById(R.id.cancelBtn).performClick();
		confirmDialog();
		assertCancelled(p, id3);
	}

	// ---- driver cancelled, continue ordering ----

	@Test
	public void driverCancelledThenContinueOrdering() throws Exception {
		String id = acceptedOrder();
		OrderGetOnActivity a = start(OrderGetOnActivity.class, new Intent().putExtra("taxiOrder", order(id)));
		// An empty reason, so only the cancel event itself is being tested.
		Backend.driverCancel(id, "");
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent toCancelled = shadowOf(a).getNextStartedActivity();
		assertEquals(DriverCancelOrderActivity.class.getName(), toCancelled.getComponent().getClassName());
		assertFalse(a.isFinishing()); // it stays to offer "continue ordering"

		// The screen is built from the very intent the trip screen sent, so it gets the same
		// extras.
		DriverCancelOrderActivity c = start(DriverCancelOrderActivity.class, toCancelled);
		assertEquals("Start", text(c, R.id.tv_start_addr));
		c.findViewById(R.id.cancelBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

		// The cancel screen returns OK with no data, and the trip screen should then ask whether
		// to keep ordering.
		shadowOf(a).receiveResult(toCancelled, Activity.RESULT_OK, null);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("司机已取消订单，是否继续打车?", ((TextView) dialog.findViewById(R.id.messageTv)).getText().toString());
		dialog.findViewById(R.id.submitLayout).performClick();
		assertEquals(OrderComfirmActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Continuing reuses the cancelled order, so the app's current order keeps the same id.
		assertEquals(id, app().getCurTaxiOrder().getOrderId());
	}

	// ---- pay ----

	@Test
	public void payStaysUnpaidUntilThePaymentIsMarkedPaid() throws Exception {
		String id = acceptedOrder();
		Backend.confirmGetOn(id);
		// The order is finished but left unpaid, so the fee screen offers payment.
		Backend.finishOrder(id, false);
		TaxiOrder o = order(id);
		OrderFee f = start(OrderFee.class, new Intent().putExtra("taxiOrder", o));
		// The price is joined to the unit as Java prints it: a price of 30.0 shows as "30.0元",
		// with no space before the unit, unlike on the finish screen.
		assertEquals(o.getPrice() + "元", text(f, R.id.priceTxt));
		f.findViewById(R.id.btn_pay).performClick();
		Intent pay = shadowOf(f).getNextStartedActivity();
		assertEquals(String.valueOf(o.getPrice()), pay.getStringExtra("payPrice"));
		assertEquals("taxi_price", pay.getStringExtra("payModel"));
		assertEquals(id, pay.getStringExtra("orderId"));
		assertFalse(f.isFinishing());

		WallectPayWayActivity w = start(WallectPayWayActivity.class, pay);
		w.findViewById(R.id.submitBtn).performClick();
		// The refresh button appears only after the submit request returns.
		waitFor(() -> w.findViewById(R.id.btn_refresh).getVisibility() == View.VISIBLE);
		w.findViewById(R.id.btn_refresh).performClick();
		// Refreshing before the backend marks the payment keeps the pay screen open and only shows
		// a toast.
		waitFor(() -> "尚未收到付款。".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(w.isFinishing());

		// The submit above created this phone's latest payment. Marking it paid is what lets the
		// next refresh succeed.
		assertEquals("ok", Backend.markPaid(Backend.lastPayId(PHONE)));
		w.findViewById(R.id.btn_refresh).performClick();
		waitFor(w::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());

		// The pay screen's own result intent is passed on, so the fee screen sees exactly what the
		// pay screen returned.
		shadowOf(f).receiveResult(pay, Activity.RESULT_OK, shadowOf(w).getResultIntent());
		assertTrue(f.isFinishing());
		assertEquals("success", shadowOf(f).getResultIntent().getStringExtra("payResult"));
		assertNotNull(order(id).getPayPrice());
	}

	// ---- finished summary ----

	@Test
	public void finishedSummaryLeadsToEvaluation() throws Exception {
		String id = acceptedOrder();
		Backend.finishOrder(id, true);
		TaxiOrder o = order(id);
		OrderFinishActivity a = start(OrderFinishActivity.class, new Intent().putExtra("taxiOrder", o));
		// Unlike the fee screen, this one puts a space before the unit.
		assertEquals(o.getPrice() + " 元", text(a, R.id.costview));
		a.findViewById(R.id.rightTv).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(EvaluationAddActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, ((TaxiOrder) next.getSerializableExtra("orderDetail")).getOrderId());
	}

	// ---- evaluate ----

	@Test
	public void evaluateOnceThenThanks() throws Exception {
		String id = acceptedOrder();
		Backend.finishOrder(id, true);
		EvaluationAddActivity a = start(EvaluationAddActivity.class, new Intent().putExtra("orderDetail", order(id)));
		// The good rating is stored on the backend as "good"; the typed text is sent with it.
		a.findViewById(R.id.goodLayout).performClick();
		((EditText) a.findViewById(R.id.evaluationET)).setText("准时");
		a.findViewById(R.id.submitBtn).performClick();
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("good", order(id).getFromPassengerCommentText());

		// Opened again with the order reloaded after the evaluation, so the submit button is
		// disabled.
		EvaluationAddActivity again = start(EvaluationAddActivity.class, new Intent().putExtra("orderDetail", order(id)));
		assertFalse(again.findViewById(R.id.submitBtn).isEnabled());
	}

	// ---- complain ----

	@Test
	public void complainRejectsEmptyTextThenSendsAndReplies() throws Exception {
		String id = acceptedOrder();
		// The complaint is made against an order the driver cancelled.
		Backend.driverCancel(id, "");
		PassengerComplaint a = start(PassengerComplaint.class, new Intent().putExtra("order", order(id)));
		// With empty text the screen shows a toast and sends nothing, so the backend keeps no
		// complaint.
		a.findViewById(R.id.submitBtn).performClick();
		assertEquals("请输入您要投诉的内容！", ShadowToast.getTextOfLatestToast());
		assertNull(order(id).getPassengerComplaint());

		((EditText) a.findViewById(R.id.complaintEdit)).setText("司机无故取消");
		a.findViewById(R.id.submitBtn).performClick();
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("司机无故取消", order(id).getPassengerComplaint());

		// This screen takes the module form of the order. Its list starts with the complaint just
		// sent and gains an entry after the reply.
		ComplaintActivity c = start(ComplaintActivity.class, new Intent().putExtra("orderDetail", moduleOrder(id)));
		ListView list = (ListView) c.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		((EditText) c.findViewById(R.id.complaintEdit)).setText("请尽快处理");
		c.findViewById(R.id.submitBtn).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, list.getAdapter().getCount());
	}

	/** The complaint button of each cancel screen: the screen waits for the complaint and passes its OK on. */
	@Test
	public void complainFromTheCancelScreensReturnsThroughThem() throws Exception {
		String id = acceptedOrder();
		Backend.driverCancel(id, "车坏了");
		DriverCancelOrderActivity c = start(DriverCancelOrderActivity.class, new Intent().putExtra("order", order(id)));
		assertEquals("车坏了", text(c, R.id.reasonTv));
		complain(c, R.id.complaintBtn);

		String id2 = acceptedOrder();
		// Each of these two screens should clear the app's unfinished-order id when the complaint
		// comes back OK.
		app().setNoFinishOrderId(id2);
		complain(start(OrderCancelDialogActivity.class, new Intent().putExtra("order", order(id2))), R.id.complaint_layout);
		assertNull(app().getNoFinishOrderId());

		String id3 = acceptedOrder();
		app().setNoFinishOrderId(id3);
		complain(start(PassengerCancelOrder.class, new Intent().putExtra("order", order(id3))), R.id.complaintBtn);
		assertNull(app().getNoFinishOrderId());
	}

	// ---- order detail ----

	@Test
	public void detailShowsTheOrderCallsAndPaysOnlyMoney() throws Exception {
		String id = acceptedOrder();
		// The first call's result is dropped, so the check after loading looks only at the second
		// call's list.
		Backend.passwordUrls();
		OrderDetailActivity a = start(OrderDetailActivity.class, new Intent().putExtra("orderId", id));
		waitFor(() -> text(a, R.id.statusText).length() > 0);
		assertEquals("司机正在赶来", text(a, R.id.statusText));
		assertFalse(Backend.passwordUrls().contains("orderDetail.faces"));

		a.findViewById(R.id.callLayout).performClick();
		confirmCall();
		assertEquals("tel:" + DRIVER_TEL, shadowOf(a).getNextStartedActivity().getDataString());

		EditText price = (EditText) a.findViewById(R.id.payPriceText);
		// A price with three decimals starts nothing, while "20" opens the pay screen with the
		// amount passed through as typed.
		price.setText("12.345");
		a.findViewById(R.id.paySubmitLayout).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		price.setText("20");
		a.findViewById(R.id.paySubmitLayout).performClick();
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(WallectPayWayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("20", pay.getStringExtra("payPrice"));
		assertEquals(id, pay.getStringExtra("orderId"));

		// An order id the backend does not know makes the load fail: a toast is shown and the
		// loading dialog is no longer showing.
		start(OrderDetailActivity.class, new Intent().putExtra("orderId", "99999999"));
		waitFor(() -> "请求失败。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("请求失败。", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- cancelled order ----

	@Test
	public void cancelledOrderCallsAndKeepsTheDriver() throws Exception {
		String id = acceptedOrder();
		Backend.driverCancel(id, "");
		// This screen takes the module form of the order, read through the module query below.
		Activityqxorder a = start(Activityqxorder.class, new Intent().putExtra("orderDetail", moduleOrder(id)));
		assertEquals("贵A12345", text(a, R.id.carNumText));

		a.findViewById(R.id.callLayout).performClick();
		confirmCall();
		assertEquals("tel:" + DRIVER_TEL, shadowOf(a).getNextStartedActivity().getDataString());

		// The collect button saves the driver for this passenger and finishes with OK. The driver
		// list is then read to find the driver's number.
		a.findViewById(R.id.collectLayout).performClick();
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(module("module=User&action=DriversList&userID=" + passenger.getId()).contains(DRIVER_TEL));
	}

	// ---- helpers ----

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// Setting the class makes the intent explicit for type, so intents captured from another
		// screen can be replayed here.
		intent.setClass(app(), type);
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	private static String text(Activity a, int id) {
		TextView v = (TextView) a.findViewById(id);
		// A view missing from the layout reads as "", which lets waits keep polling instead of
		// throwing.
		return v == null ? "" : v.getText().toString();
	}

	private static void confirmCall() {
		TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// press already ran the looper once; this second run lets work posted by the call handler
		// finish before the tel: intent is read.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The screen must stay open while the complaint screen runs. The complaint's own result code
	 * is passed back, and the screen must then finish with OK.
	 */
	private void complain(Activity a, int button) throws Exception {
		a.findViewById(button).performClick();
		assertFalse(a.isFinishing());
		Intent toComplaint = shadowOf(a).getNextStartedActivity();
		assertEquals(PassengerComplaint.class.getName(), toComplaint.getComponent().getClassName());
		PassengerComplaint p = start(PassengerComplaint.class, toComplaint);
		((EditText) p.findViewById(R.id.complaintEdit)).setText("司机态度差");
		p.findViewById(R.id.submitBtn).performClick();
		waitFor(p::isFinishing);
		shadowOf(a).receiveResult(toComplaint, shadowOf(p).getResultCode(), null);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	private static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.submitLayout).performClick();
	}

	private void assertCancelled(Activity a, String id) throws Exception {
		// Waits for the screen to finish with OK, then reloads the order from the backend so its
		// status reflects the cancel.
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("2", order(id).getStatus());
	}

	private String auth() {
		// The phone and password as the signed-in Passenger holds them; every request under
		// /taxi_passenger/ sends them.
		return "phoneNum=" + passenger.getPhoneNum() + "&password=" + passenger.getPassword();
	}

	/** An order as NewOrderTask posts it, taken by the driver. */
	private String acceptedOrder() throws Exception {
		// The order carries both start and end points. The backend then has DRIVER accept it, so
		// screens see a driver and car.
		String reply = get("newOrder.faces?" + auth()
				+ "&startLati=26.58&startLongti=106.71&startAddr=Start&endAddr=End&endLati=26.62&endLongti=106.73");
		// substring throws if the reply is shorter than the "ok," prefix.
		String id = reply.substring("ok,".length());
		assertEquals("ok", Backend.acceptOrder(id, DRIVER));
		return id;
	}

	private String orderJson(String id) throws Exception {
		return get("orderDetail.faces?" + auth() + "&orderId=" + id);
	}

	private TaxiOrder order(String id) throws Exception {
		return new TaxiOrder(new JSONObject(orderJson(id)));
	}

	private static Order moduleOrder(String id) throws Exception {
		// The order sits under "Msg" in the module reply.
		return new Order(new JSONObject(module("module=Order&action=GetSignalOrderDetail&orderID=" + id))
				.getJSONObject("Msg"));
	}

	private static String module(String query) throws Exception {
		// Module queries are joined to Backend.BASE with "&", not put under a page path as in
		// get(); the query is sent without encoding.
		try (InputStream in = new URL(Backend.BASE + "&" + query).openStream();
				Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
