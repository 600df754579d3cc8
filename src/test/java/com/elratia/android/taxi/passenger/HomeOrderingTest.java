/*
 * Robolectric tests drive the passenger app's home, reserve, confirm, waiting and price-raise
 * screens, then check both what each screen shows and what the backend's order detail reports.
 * Each test signs in afresh in setUp, builds its activities with Robolectric, clicks their views,
 * and passes results between screens by replaying the recorded for-result intents through
 * receiveResult. Orders are created directly by placeOrder and read back by serverOrder, so UI
 * values can be compared with server fields. Only the waiting-acceptance test starts the IM
 * service, and stopIm destroys it after every test.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.elratia.android.taxi.passenger.activity.*;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.entity.Car;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.im.ServiceIm;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Locale;

import javax.imageio.ImageIO;

import stub.backend.Backend;

/** Home, reserving, confirming with the fare, waiting for a driver, raising the price. */
@RunWith(RobolectricTestRunner.class)
public class HomeOrderingTest {

	/**
	 * Pickup coordinates used as the device fix, as the start of every placed order and as the
	 * app's current location, so every nearby-car count is measured from this point.
	 */
	private static final double LAT = 26.5830, LNG = 106.7130;
	private MyApp app;
	/**
	 * Signed-in passenger whose phone and password authenticate every newOrder and orderDetail
	 * request; one test replaces it with its own account.
	 */
	private Passenger me;
	/**
	 * Set only by the test that needs pushes; stays null elsewhere, so stopIm has nothing to
	 * destroy.
	 */
	private ServiceController<ServiceIm> im;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.app();
		me = TestSupport.signIn("13700000702", "home123");
		// Robolectric's media shadow rejects a data source it has no info for, so every sound the
		// screens play is given a 100 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void stopIm() {
		if (im != null) {
			im.destroy();
		}
	}

	@Test
	public void homeShowsPositionPickupPointAndNearbyCarsThenAPickedStart() throws Exception {
		// The last-known GPS fix is set before the home screen exists, so its first position read
		// returns LAT/LNG, as the current-location assertions below expect.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// A 7×7 image is used because its width is unusual, so a home avatar 7 pixels wide shows
		// that this upload reached the screen.
		ByteArrayOutputStream png = new ByteArrayOutputStream(); // an avatar uploaded earlier (on the account screen)
		ImageIO.write(new BufferedImage(7, 7, BufferedImage.TYPE_INT_RGB), "png", png);
		// The base64 text is URL-encoded because its '+', '/' and '=' characters would otherwise
		// be altered inside the query string.
		TestSupport.get("uploadPic.faces?passengerId=" + me.getId() + "&strbase64="
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(png.toByteArray()), "UTF-8"));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(app, HomeActivity.class).putExtra("source_activity", "ActivityLoad")).setup().get();
		// Car markers and news ids arrive separately, so the wait needs both before any assertion
		// reads them.
		TestSupport.waitFor(() -> home.carMarkerList != null && home.carMarkerList.size() == 4 && app.getNewIds() > 0);
		assertEquals(4, home.carMarkerList.size());
		assertEquals(LAT, app.getCurLocation().getLatitude(), 1e-9);
		assertEquals(LAT, app.getLastLatiLongi().latitude, 1e-9);
		assertFalse(((TextView) home.findViewById(R.id.startAddressTv)).getText().toString().isEmpty());
		// Two new news ids are expected; the notice image must become visible because none of them
		// has been read.
		assertEquals(2, app.getNewIds());
		TestSupport.waitFor(() -> home.findViewById(R.id.newNoticeImg).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, home.findViewById(R.id.newNoticeImg).getVisibility()); // news 2 not read yet
		assertEquals("10000000000", app.getServicePassenger().getPhoneNum());
		TestSupport.waitFor(() -> home.myIconImgeView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) home.myIconImgeView.getDrawable()).getBitmap().getWidth() == 7);
		assertEquals(7, ((BitmapDrawable) home.myIconImgeView.getDrawable()).getBitmap().getWidth());
		assertFalse(Backend.passwordUrls().contains("getPassengerInfo.faces")); // the account info sends its password in the body

		// the map dragged by a finger: the pickup is its new centre, named by the map's reverse geocode
		View map = home.findViewById(R.id.bmapsView);
		// A drag built from MotionEvent.obtain(downTime, eventTime, action, x, y, meta): down at
		// (100,100), then move and up at (200,200), which shifts the map centre away from LAT.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_UP, 200 } }) {
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[1], 0));
		}
		// The address object is captured once, and the wait polls this same object, so the test
		// requires the reverse-geocoded name to be written into it rather than into a replacement.
		AddressInfo moved = app.getCurAddressInfo();
		assertNotEquals(LAT, Double.parseDouble(moved.getLati()), 1e-6);
		TestSupport.waitFor(() -> moved.getName() != null);
		assertFalse(TextUtils.isEmpty(moved.getName()));
		assertEquals(moved.getName(), ((TextView) home.findViewById(R.id.startAddressTv)).getText().toString());

		// pickup point: a kept place far from every car
		AddressInfo far = place("home", "far home", 27.6, 106.9);
		assertEquals("ok", app.compareLocalAddress(far));
		home.findViewById(R.id.startAddrLayout).performClick();
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MyOptionLocationActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The pickup picker must be started for result with this request code, which the replay
		// below reuses.
		assertEquals(901, pick.requestCode);
		MyOptionLocationActivity option = Robolectric.buildActivity(MyOptionLocationActivity.class, pick.intent).setup().get();
		ListView places = option.findViewById(R.id.historyAddrListView);
		// The last history row is clicked, which is expected to be the far home just kept.
		shadowOf(places).performItemClick(places.getCount() - 1);
		assertEquals(Activity.RESULT_OK, shadowOf(option).getResultCode());
		// The result is replayed with null data, so the home screen must take the chosen pickup
		// from app state; getCurAddressInfo then reads "27.6".
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> app.getCurDriverList().isEmpty());
		assertTrue(app.getCurDriverList().isEmpty());
		assertEquals("27.6", app.getCurAddressInfo().getLati());
		assertEquals(27.6, app.getLastLatiLongi().latitude, 1e-9);
	}

	@Test
	public void homeMenuEntriesBackPendingAnswerAndLoggedOutEntries() throws Exception {
		// The order is accepted and the driver's answer stored in the app before any home screen
		// exists, so creating the home screen must itself open the pickup screen for that order.
		TaxiOrder taken = placeOrder();
		Backend.acceptOrder(taken.getOrderId(), "1");
		app.setReceiveDriverResponse(serverOrder(taken.getOrderId()).toString()); // ServiceIm, app in background
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent pending = shadowOf(home).getNextStartedActivity();
		assertEquals(OrderGetOnActivity.class.getName(), pending.getComponent().getClassName());
		assertEquals(taken.getOrderId(), ((TaxiOrder) pending.getSerializableExtra("taxiOrder")).getOrderId());
		// ids and screens are paired by index: clicking ids[i] must start screens[i];
		// getNextStartedActivity consumes each intent, so every click is checked on its own.
		int[] ids = { R.id.profileLayout, R.id.wallentLayout, R.id.useRecordLayout, R.id.setLayout, R.id.usehelpLayout,
				R.id.aboutLayout, R.id.noticeLayout, R.id.shareLayout, R.id.reserveLayout };
		Class<?>[] screens = { MyAccountActivity.class, MyAcountScoreCouponMoneyActivity.class,
				MyOrderHistoryListActivity.class, MySettingActivity.class, HelpActivity.class, ActivityAbout.class,
				NoticeActivity.class, ShareInviteActivity.class, ReserveActivity.class };
		for (int i = 0; i < ids.length; i++) {
			home.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// While signed in, this entry starts no activity.
		home.findViewById(R.id.leftLayout).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());

		// A first back press only shows the press-again-to-exit toast and leaves the activity
		// running.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());

		// With no current passenger, a fresh home screen must send each of these three entries to
		// the login screen instead of their own screens.
		app.SetCurPassenger(null);
		HomeActivity out = Robolectric.buildActivity(HomeActivity.class).setup().get();
		for (int id : new int[] { R.id.leftLayout, R.id.reserveLayout, R.id.callTaxiLayout }) {
			out.findViewById(id).performClick();
			assertEquals(ActivityLogin.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void reserveWithTimeStartAndEndPlacesAnOrderAndWaits() throws Exception {
		// Kept as an earlier end, this place becomes row 0 of the start-place list picked below.
		app.compareLocalAddressForName(place("endAddr", "start here", LAT, LNG));
		assertEquals("ok", app.compareLocalAddress(place("company", "the office", 26.60, 106.70)));
		ReserveActivity reserve = Robolectric.buildActivity(ReserveActivity.class).setup().get();

		reserve.findViewById(R.id.reserveTimeLayout).performClick();
		IntentForResult time = shadowOf(reserve).getNextStartedActivityForResult();
		assertEquals(905, time.requestCode);
		SelectTimeDialogActivity picker = Robolectric.buildActivity(SelectTimeDialogActivity.class, time.intent).setup().get();
		android.widget.NumberPicker hour = (android.widget.NumberPicker) picker.findViewById(R.id.wheel_view_hour);
		((com.example.timepicker.TimePicker) picker.findViewById(R.id.time_picker)).onValueChange(hour, 0, hour.getValue());
		picker.findViewById(R.id.confirm).performClick();
		String useTime = shadowOf(picker).getResultIntent().getStringExtra("reservetime");
		// The returned time must match the yyyy-MM-dd HH:mm pattern; the same string is later
		// compared with the order's useTime.
		assertTrue(useTime, useTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		shadowOf(reserve).receiveResult(time.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		reserve.findViewById(R.id.reserveStartPlaceLayout).performClick();
		IntentForResult start = shadowOf(reserve).getNextStartedActivityForResult();
		ReserveStartPlaceActivity startScreen = Robolectric.buildActivity(ReserveStartPlaceActivity.class, start.intent).setup().get();
		shadowOf((ListView) startScreen.findViewById(R.id.historyAddrListView)).performItemClick(0); // an earlier end
		// Replayed with null data, so the reserve screen must read the chosen start from app
		// state.
		shadowOf(reserve).receiveResult(start.intent, shadowOf(startScreen).getResultCode(), null);

		reserve.findViewById(R.id.reserveEndPlaceLayout).performClick();
		IntentForResult end = shadowOf(reserve).getNextStartedActivityForResult();
		assertEquals(ReserveEndPlaceActivity.class.getName(), end.intent.getComponent().getClassName());
		ReserveEndPlaceActivity endScreen = Robolectric.buildActivity(ReserveEndPlaceActivity.class, end.intent).setup().get();
		shadowOf((ListView) endScreen.findViewById(R.id.historyAddrListView)).performItemClick(0);
		shadowOf(reserve).receiveResult(end.intent, shadowOf(endScreen).getResultCode(), null);
		assertEquals("the office", ((TextView) reserve.findViewById(R.id.reserveEndText)).getText().toString());

		reserve.findViewById(R.id.reserveSubmitLayout).performClick();
		// Submitting places the order asynchronously; the screen finishes only after it has
		// started the waiting screen.
		TestSupport.waitFor(reserve::isFinishing);
		assertEquals(OrderWaitingActivity.class.getName(), shadowOf(reserve).getNextStartedActivity().getComponent().getClassName());
		JSONObject order = serverOrder(app.getCurTaxiOrder().getOrderId());
		assertEquals("r", order.getString("type"));
		assertEquals(useTime, order.getString("useTime"));
		assertEquals("start here", order.getString("startAddr"));
		assertEquals("the office", order.getString("endAddr"));
		// Two ends are kept: the one seeded at the start of the test and the office, saved when
		// the order was placed.
		assertEquals(2, app.getLocalAddress("endAddr").size()); // the end kept for later picks
	}

	@Test
	public void reserveRefusesWithoutTimeStartOrEndAndShowsAFavouriteCar() throws Exception {
		ReserveActivity reserve = Robolectric.buildActivity(ReserveActivity.class).setup().get();
		View submit = reserve.findViewById(R.id.reserveSubmitLayout);
		// The checks run in a fixed order (time, then start, then end), and each is passed by
		// setting a label's text directly, which shows the screen reads these labels rather than
		// separate state.
		TextView time = reserve.findViewById(R.id.reserveTimeText), startText = reserve.findViewById(R.id.reserveStartText);
		submit.performClick();
		assertEquals("请选择出发时间", ShadowToast.getTextOfLatestToast());
		time.setText("tomorrow");
		submit.performClick();
		assertEquals("请输入出发地", ShadowToast.getTextOfLatestToast());
		startText.setText("start here");
		submit.performClick();
		assertEquals("请输入目的地", ShadowToast.getTextOfLatestToast());
		// None of the three refusals may start another screen.
		assertNull(shadowOf(reserve).getNextStartedActivity());

		ActivityCollectList collect = Robolectric.buildActivity(ActivityCollectList.class).setup().get();
		// A favourite car built from JSON; reserveCollectDriver must start a reserve screen that
		// shows that car's number and the point-reserve title.
		collect.reserveCollectDriver(new Car(new JSONObject("{\"driversID\":\"1\",\"carNo\":\"贵A12345\",\"driverName\":\"张师傅\"}"), "collect"));
		Intent withCar = shadowOf(collect).getNextStartedActivity();
		ReserveActivity pointed = Robolectric.buildActivity(ReserveActivity.class, withCar).setup().get();
		assertEquals("贵A12345", ((TextView) pointed.findViewById(R.id.carCodeTxt)).getText().toString());
		assertEquals(app.getString(R.string.point_reserve_call), ((TextView) pointed.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void confirmCountsTheFareAndPlacesTheOrder() throws Exception {
		// placeOrder sets type "p" locally; the kept order supplies the end and the app's address
		// and location supply the start.
		TaxiOrder kept = placeOrder(); // the order whose driver cancelled: "continue ordering" keeps it
		String keptId = kept.getOrderId();
		app.setCurTaxiOrder(kept);
		app.setCurAddressInfo(place(null, "start here", LAT, LNG));
		app.setCurLocation(location(LAT, LNG));
		OrderComfirmActivity confirm = Robolectric.buildActivity(OrderComfirmActivity.class).setup().get();
		TextView price = confirm.findViewById(R.id.priceTxt);
		// The fare is counted asynchronously; the text is read only once it is non-empty and later
		// compared with the placed order's price.
		TestSupport.waitFor(() -> price.getText().length() > 0);
		String fare = price.getText().toString();
		assertTrue(((TextView) confirm.findViewById(R.id.distanceTv)).getText().toString().contains("公里"));

		confirm.findViewById(R.id.showCountPriceTv).performClick();
		assertEquals(ShowCountPriceActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
		confirm.findViewById(R.id.bondLayout).performClick();
		IntentForResult bond = shadowOf(confirm).getNextStartedActivityForResult();
		assertEquals(BondPayWayActivity.class.getName(), bond.intent.getComponent().getClassName());
		// The bond payment screen must be asked for a price of "5".
		assertEquals("5", bond.intent.getStringExtra("payPrice"));
		BondPayWayActivity pay = Robolectric.buildActivity(BondPayWayActivity.class, bond.intent).setup().get();
		pay.findViewById(R.id.submitBtn).performClick();
		// While the payment is unpaid, submitting only reveals the refresh button and the screen
		// stays open; once markPaid marks the passenger's latest payment as paid, refreshing
		// finishes it.
		TestSupport.waitFor(() -> pay.findViewById(R.id.btn_refresh).getVisibility() == View.VISIBLE);
		assertFalse(pay.isFinishing()); // the payment stand-in answers unpaid until paid
		assertEquals("ok", Backend.markPaid(Backend.lastPayId(me.getPhoneNum())));
		pay.findViewById(R.id.btn_refresh).performClick();
		TestSupport.waitFor(pay::isFinishing);
		shadowOf(confirm).receiveResult(bond.intent, shadowOf(pay).getResultCode(), null);
		assertEquals("已缴保证金", ((TextView) confirm.findViewById(R.id.bondText)).getText().toString());

		// Two people and a tip of 5, both checked later in the server's order detail.
		confirm.findViewById(R.id.people2Btn).performClick();
		confirm.findViewById(R.id.price5Btn).performClick();
		confirm.findViewById(R.id.reserveSubmitLayout).performClick();
		TestSupport.waitFor(confirm::isFinishing);
		assertEquals(OrderWaitingActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
		String orderId = app.getCurTaxiOrder().getOrderId();
		// A new order must be placed; the kept order's id must not be reused.
		assertNotEquals(keptId, orderId);
		JSONObject order = serverOrder(orderId);
		assertEquals("2", order.getString("peopleCount"));
		assertEquals("5", order.getString("tip"));
		// The placed price must equal the fare shown on screen, within 0.001.
		assertEquals(Double.parseDouble(fare), order.getDouble("price"), 0.001);
		assertEquals(kept.getEndAddr(), order.getString("endAddr"));
		assertTrue(order.getInt("bondId") > 0);
	}

	@Test
	public void confirmRefusesWithoutEndOrFare() {
		// With no current order, submitting must ask for a destination and start nothing.
		app.setCurTaxiOrder(null);
		app.setCurAddressInfo(place(null, "start here", LAT, LNG));
		app.setCurLocation(location(LAT, LNG));
		OrderComfirmActivity confirm = Robolectric.buildActivity(OrderComfirmActivity.class).setup().get();
		confirm.findViewById(R.id.reserveSubmitLayout).performClick();
		assertEquals("请输入目的地", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(confirm).getNextStartedActivity());

		// getCurTaxiOrder is dereferenced here, so the first confirm screen must have left an
		// order in app state; only its end text is set, with no coordinates.
		app.getCurTaxiOrder().setEndAddr("an end without coordinates: no route, no fare");
		OrderComfirmActivity noFare = Robolectric.buildActivity(OrderComfirmActivity.class).setup().get();
		noFare.findViewById(R.id.reserveSubmitLayout).performClick();
		// With an end but no fare, submitting must report that the fare is still being counted.
		assertEquals("正在计算费用，请稍后", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(noFare).getNextStartedActivity());
	}

	@Test
	public void waitingPushesEveryNearbyDriverAndOpensPickupOnAcceptance() throws Exception {
		me = TestSupport.signIn("13700000713", "home123"); // its own: the stand-in resends events to an offline one
		im = TestSupport.startImFromHome();
		TaxiOrder order = placeOrder();
		app.setCurTaxiOrder(order);
		OrderWaitingActivity waiting = Robolectric.buildActivity(OrderWaitingActivity.class).setup().get();
		TextView pushed = waiting.findViewById(R.id.pushDriverCount);
		// The pushed-driver count is text; the wait needs "3", matching the three drivers in the
		// app's list.
		TestSupport.waitFor(() -> "3".equals(pushed.getText().toString()));
		assertEquals("3", pushed.getText().toString()); // the three taxis ("1") near the start
		assertEquals(3, app.getCurDriverList().size());

		String driverId = app.getCurDriverList().get(0).getDriverId();
		// One of the pushed drivers accepts; the waiting screen must close and open pickup for
		// that exact order and driver.
		assertEquals("ok", Backend.acceptOrder(order.getOrderId(), driverId)); // accept_order over XMPP to ServiceIm
		TestSupport.waitFor(waiting::isFinishing);
		assertTrue(waiting.isFinishing());
		// The accepted order becomes the app's unfinished order.
		assertEquals(order.getOrderId(), app.getNoFinishOrderId());
		Intent pickup = shadowOf(waiting).getNextStartedActivity();
		assertEquals(OrderGetOnActivity.class.getName(), pickup.getComponent().getClassName());
		TaxiOrder taken = (TaxiOrder) pickup.getSerializableExtra("taxiOrder");
		assertEquals(order.getOrderId(), taken.getOrderId());
		assertEquals(driverId, taken.getDriver().getDriverId());
		assertNull(shadowOf(waiting).getNextStartedActivity()); // opened once
	}

	@Test
	public void waitingEndsWhenNoDriverAnswersAndCancels() throws Exception {
		app.setCurTaxiOrder(placeOrder());
		ActivityController<OrderWaitingActivity> idleCtl = Robolectric.buildActivity(OrderWaitingActivity.class).setup();
		OrderWaitingActivity idle = idleCtl.get();
		// The private countdown runnable is read through reflection and run 50 times directly, so
		// the test does not have to wait 50 seconds for the timer.
		Field task = OrderWaitingActivity.class.getDeclaredField("task");
		task.setAccessible(true);
		for (int i = 0; i < 50; i++) { // the countdown's 50 one-second ticks
			((Runnable) task.get(idle)).run();
		}
		assertEquals("0", ((TextView) idle.findViewById(R.id.timeWait)).getText().toString());
		// When the countdown reaches "0", the latest dialog must carry the no-driver message;
		// confirming it finishes the screen.
		Dialog noDriver = ShadowDialog.getLatestDialog();
		assertEquals("附近没有司机应答，请稍后在试!", ((TextView) noDriver.findViewById(R.id.messageTv)).getText().toString());
		noDriver.findViewById(R.id.submitLayout).performClick();
		assertTrue(idle.isFinishing());

		TaxiOrder order = placeOrder();
		app.setCurTaxiOrder(order);
		ActivityController<OrderWaitingActivity> waitingCtl = Robolectric.buildActivity(OrderWaitingActivity.class).setup();
		OrderWaitingActivity waiting = waitingCtl.get();
		// Cancelling needs two clicks, the cancel button and then the dialog's confirm, before the
		// screen finishes.
		waiting.findViewById(R.id.cancelBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.submitLayout).performClick();
		TestSupport.waitFor(waiting::isFinishing);
		assertTrue(waiting.isFinishing());
		// The server's status for the cancelled order must read "2".
		assertEquals("2", serverOrder(order.getOrderId()).getString("status")); // cancelled
		idleCtl.destroy();
		waitingCtl.destroy();
	}

	@Test
	public void raisingThePriceFromWaitingUpdatesTheOrder() throws Exception {
		// The order is placed through the confirm screen, so the current order carries a counted
		// fare that later raises are compared with.
		app.setCurTaxiOrder(placeOrder()); // an earlier order whose end is kept
		app.setCurAddressInfo(place(null, "start here", LAT, LNG));
		app.setCurLocation(location(LAT, LNG));
		OrderComfirmActivity confirm = Robolectric.buildActivity(OrderComfirmActivity.class).setup().get();
		TextView fare = confirm.findViewById(R.id.priceTxt);
		TestSupport.waitFor(() -> fare.getText().length() > 0);
		double counted = Double.parseDouble(fare.getText().toString());
		confirm.findViewById(R.id.reserveSubmitLayout).performClick();
		TestSupport.waitFor(confirm::isFinishing);
		TaxiOrder order = app.getCurTaxiOrder();
		ActivityController<OrderWaitingActivity> waitingCtl = Robolectric.buildActivity(OrderWaitingActivity.class).setup();
		OrderWaitingActivity waiting = waitingCtl.get();
		// onActivityResult is not public, so it is invoked through reflection with an addPrice
		// flag; the waiting screen must react by starting the price-update screen for result.
		Method result = OrderWaitingActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(waiting, 3, Activity.RESULT_OK, new Intent().putExtra("addPrice", true));
		IntentForResult raise = shadowOf(waiting).getNextStartedActivityForResult();
		assertEquals(OrderUpdatePriceActivity.class.getName(), raise.intent.getComponent().getClassName());
		// The request code is asserted so the later replay through receiveResult matches the
		// started intent.
		assertEquals(1071, raise.requestCode);

		OrderUpdatePriceActivity update = Robolectric.buildActivity(OrderUpdatePriceActivity.class, raise.intent).setup().get();
		EditText price = update.findViewById(R.id.priceEdit);
		View send = update.findViewById(R.id.updateLayout);
		// An empty price is sent first; nothing is asserted for it and the test continues on the
		// same screen.
		price.setText("");
		send.performClick();
		// Locale.US keeps '.' as the decimal sign; for a counted fare of 23.5 this gives "22.50",
		// which the screen must refuse with a toast that names the fare.
		price.setText(String.format(Locale.US, "%.2f", counted - 1)); // below the counted fare
		send.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains(fare.getText())); // refused, naming the fare
		// The main looper is drained so any pending finish would already have run before
		// isFinishing is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(update.isFinishing());

		// For a counted fare of 23.5 this gives "33.50"; together with the tip-5 button the server
		// must then hold both the new price and the tip "5".
		String raised = String.format(Locale.US, "%.2f", counted + 10);
		price.setText(raised);
		update.findViewById(R.id.price5Btn).performClick();
		send.performClick();
		TestSupport.waitFor(update::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
		JSONObject server = serverOrder(order.getOrderId());
		assertEquals(Double.parseDouble(raised), server.getDouble("price"), 0.001);
		assertEquals("5", server.getString("tip"));

		// After the replayed result, the waiting screen's price must start with the raised value
		// and its tip must read "5.00元".
		shadowOf(waiting).receiveResult(raise.intent, Activity.RESULT_OK, null);
		assertTrue(((TextView) waiting.findViewById(R.id.priceTv)).getText().toString().startsWith(raised));
		assertEquals("5.00元", ((TextView) waiting.findViewById(R.id.tipTv)).getText().toString());

		// A second update screen built from the same intent changes only the price; the server
		// must keep the earlier tip of "5".
		OrderUpdatePriceActivity again = Robolectric.buildActivity(OrderUpdatePriceActivity.class, raise.intent).setup().get();
		String raisedAgain = String.format(Locale.US, "%.2f", counted + 12);
		((EditText) again.findViewById(R.id.priceEdit)).setText(raisedAgain); // the price only
		again.findViewById(R.id.updateLayout).performClick();
		TestSupport.waitFor(again::isFinishing);
		assertEquals(Double.parseDouble(raisedAgain), serverOrder(order.getOrderId()).getDouble("price"), 0.001);
		assertEquals("5", serverOrder(order.getOrderId()).getString("tip")); // the tip kept
		waitingCtl.destroy();
	}

	// ---- steps ----

	private static AddressInfo place(String type, String name, double lat, double lng) {
		// The coordinates are stored as String.valueOf text, so 27.6 becomes "27.6", the exact
		// string the home test compares.
		AddressInfo a = new AddressInfo();
		a.setType(type);
		a.setName(name);
		a.setLati(String.valueOf(lat));
		a.setLongi(String.valueOf(lng));
		return a;
	}

	private static BDLocation location(double lat, double lng) {
		BDLocation l = new BDLocation();
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	/** A taxi order placed at the stand-in as NewOrderTask places it; the app's order as NewOrderTask leaves it. */
	private TaxiOrder placeOrder() throws Exception {
		// The end point is fixed at 26.60,106.66 with tip 0, one passenger and price 0; a success
		// reply must begin with "ok,".
		String reply = TestSupport.get("newOrder.faces?phoneNum=" + me.getPhoneNum() + "&password=" + me.getPassword()
				+ "&startLati=" + LAT + "&startLongti=" + LNG + "&startAddr=start&endAddr=end&endLati=26.60&endLongti=106.66"
				+ "&tip=0&peopleCount=1&price=0").trim();
		assertTrue(reply, reply.startsWith("ok,"));
		// substring(3) strips the "ok," prefix, leaving the new order id; the order is then
		// rebuilt from the server's detail, so it holds the server's fields rather than the
		// request's.
		TaxiOrder order = new TaxiOrder(serverOrder(reply.substring(3)));
		order.setType("p");
		assertNotNull(order.getOrderId());
		return order;
	}

	private JSONObject serverOrder(String orderId) throws Exception {
		// Returns the server's JSON detail for the order, authenticated with the current
		// passenger's phone and password, so it follows any change to me.
		return new JSONObject(TestSupport.get("orderDetail.faces?phoneNum=" + me.getPhoneNum() + "&password="
				+ me.getPassword() + "&orderId=" + orderId));
	}
}
