/*
 * Follows an immediate taxi order from Home through the order socket of ServiceBdLocation to its
 * end, with Backend acting as the driver. setUp performs a real password login, opens Home with a
 * fixed current address and starts the location service, whose socket carries the order. Helpers
 * chain: pickDestination makes Home start the waiting screen, waiting builds it and waits for the
 * operation id, and driverAnswers has the driver accept and collects the waiting screen's result.
 * orderId turns the hexadecimal operation id into the decimal id that Backend and the screens use.
 * Background cases flip the process importance through inForeground, then follow the
 * notification's intent back to a new Home, and use started to find what it opened.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.activity.ActivityHelp;
import com.elratia.android.taxi.passenger.activity.ActivityLogin;
import com.elratia.android.taxi.passenger.activity.Activitycharge;
import com.elratia.android.taxi.passenger.activity.AppointCallOrderActivity;
import com.elratia.android.taxi.passenger.activity.DriverCancelOrderActivity;
import com.elratia.android.taxi.passenger.activity.EndPlaceActivity;
import com.elratia.android.taxi.passenger.activity.EvaluationAddActivity;
import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.activity.StatusFinishOrder;
import com.elratia.android.taxi.passenger.activity.StatusNoFinishOrder;
import com.elratia.android.taxi.passenger.activity.WallectPayWayActivity;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.service.ServiceBdLocation;
import com.elratia.android.taxi.passenger.task.UploadFileTask;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import stub.backend.Backend;

/** Call a taxi now over the order socket (by voice too) and follow the order to its end, the driver acting through the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocketOrderTest.BlockingSleep.class)
public class SocketOrderTest {

	/**
	 * The passenger's phone, used for both sign-in steps in setUp.
	 */
	private static final String PHONE = "13655500010";
	/**
	 * The driver who accepts; the call tests expect a tel: link to this number.
	 */
	private static final String DRIVER = "13900000001";

	/**
	 * SystemClock.sleep blocks its thread on a device; Robolectric's only moves the fake clock, so
	 * ThreadManager's read loop would spin and run the screens' timers ahead. Off the main thread it sleeps.
	 */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class BlockingSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			// The main thread keeps the paused clock's behaviour: the fake time jumps forward by
			// millis with no real wait.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				ShadowPausedSystemClock.sleep(millis);
				return;
			}
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the sleeping thread's own loop can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * The app, shared by every helper; set in setUp.
	 */
	private MyApp app;
	/**
	 * Kept so tearDown can destroy the service started for this test.
	 */
	private ServiceController<ServiceBdLocation> service;
	/**
	 * Kept so leaveHome can pause and stop Home as leaving the app would.
	 */
	private ActivityController<HomeActivity> homeScreen;
	private HomeActivity home;

	/** Password login (20002) → Home, which starts ServiceBdLocation; the service runs as Android would run it. */
	@Before
	public void setUp() throws Exception {
		// The account is created through TestSupport and then logged out, so the login screen
		// below carries out a real password login.
		TestSupport.signIn(PHONE, "secret123");
		app = TestSupport.app();
		app.logout();
		// The service does not exist yet, so this only sets the process list and does not wait.
		inForeground(true);
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		((TextView) login.findViewById(R.id.phoneNumEdit)).setText(PHONE);
		((TextView) login.findViewById(R.id.passwordEdit)).setText("secret123");
		login.findViewById(R.id.loginBtn).performClick();
		TestSupport.waitFor(login::isFinishing);
		Intent toHome = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
		// Empties the app's queue of started activities so later searches see only what follows.
		shadowOf(app).clearNextStartedActivities();
		AddressInfo here = new AddressInfo();
		here.setName("贵阳火车站");
		here.setLati("26.5790");
		here.setLongi("106.7090");
		// Set before Home starts; the voice order later takes this name as its start address.
		app.setCurAddressInfo(here);
		homeScreen = Robolectric.buildActivity(HomeActivity.class, toHome).setup();
		home = homeScreen.get();
		service = TestSupport.startedService(ServiceBdLocation.class);
		// The socket thread manager appears only once the service is running; the order socket
		// must be open before any order is sent.
		TestSupport.waitFor(() -> ServiceBdLocation.getSocketThreadManager() != null);
		assertNotNull(ServiceBdLocation.getSocketThreadManager().getSocket());
	}

	/** What Android reports of the app's process; ServiceBdLocation turns it into MyApp's background flag within a second. */
	private void inForeground(boolean front) throws Exception {
		// The process is reported under the app's package name and this process id.
		ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				Process.myPid(), null);
		own.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(own));
		// Without the service nothing turns the importance into the flag, so the wait runs only
		// once the service exists.
		if (service != null) {
			TestSupport.waitFor(() -> app.isBackground() != front);
			assertEquals(!front, app.isBackground());
		}
	}

	/** The user leaves the app from Home. */
	private void leaveHome() throws Exception {
		// Home is paused and stopped first, then the process is reported as cached, as leaving the
		// app would do.
		homeScreen.pause().stop();
		inForeground(false);
	}

	private Intent notified(int id) throws Exception {
		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Waits for the notification with this id, then returns the intent saved in its content
		// PendingIntent.
		TestSupport.waitFor(() -> notes.getNotification(id) != null);
		return shadowOf(notes.getNotification(id).contentIntent).getSavedIntent();
	}

	/** The user taps the notification: a new Home (CLEAR_TOP) for its intent. */
	private ActivityController<HomeActivity> backToHome(Intent open) throws Exception {
		// The app is brought to the foreground and its queue emptied first, so started() finds
		// only what the new Home opens.
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		inForeground(true);
		shadowOf(app).clearNextStartedActivities();
		return Robolectric.buildActivity(HomeActivity.class, open).setup();
	}

	/** The next activity of that class started since the last look, or null. */
	private Intent started(Class<?> screen) {
		// Takes intents off the app's queue until one targets screen. Any others it passes are
		// dropped, and null comes back when the queue runs out.
		Intent next = shadowOf(app).getNextStartedActivity();
		while (next != null && !screen.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(app).getNextStartedActivity();
		}
		return next;
	}

	@After
	public void tearDown() {
		// Ends the service setUp started, once per test.
		service.destroy();
	}

	/** Home's call button → EndPlaceActivity (903); a destination is picked and the order goes out on the socket. */
	private ShadowActivity.IntentForResult pickDestination(boolean pick) throws Exception {
		AddressInfo dest = new AddressInfo();
		dest.setName("花果园");
		dest.setLati("26.5600");
		dest.setLongi("106.6900");
		// The destination is registered with the app, so the end-place history list offers it; the
		// pick below takes that list's last row.
		app.compareLocalAddressForName(dest);
		home.findViewById(R.id.callTaxiLayout).performClick();
		ShadowActivity.IntentForResult toEnd = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(EndPlaceActivity.class.getName(), toEnd.intent.getComponent().getClassName());
		assertEquals(903, toEnd.requestCode);
		EndPlaceActivity end = Robolectric.buildActivity(EndPlaceActivity.class, toEnd.intent).setup().get();
		if (pick) {
			ListView places = end.findViewById(R.id.historyAddrListView);
			// The click passes a null view at the last position, which must make the screen finish
			// with its result.
			places.performItemClick(null, places.getCount() - 1, 0);
			TestSupport.waitFor(end::isFinishing);
		} else {
			end.findViewById(R.id.backLayout).performClick();
		}
		// EndPlace's result is handed to Home by hand, as the two activities are built apart and
		// Robolectric does not route it.
		shadowOf(home).receiveResult(toEnd.intent, shadowOf(end).getResultCode(), shadowOf(end).getResultIntent());
		// Null when Home started nothing, as after going back with no destination.
		return shadowOf(home).getNextStartedActivityForResult();
	}

	/** The waiting screen Home opened (904), once the stand-in has answered the upload with the order's operation id. */
	private AppointCallOrderActivity waiting(ShadowActivity.IntentForResult toWait) throws Exception {
		assertEquals(AppointCallOrderActivity.class.getName(), toWait.intent.getComponent().getClassName());
		assertEquals(904, toWait.requestCode);
		AppointCallOrderActivity wait = Robolectric.buildActivity(AppointCallOrderActivity.class, toWait.intent)
				.setup().get();
		// The operation id is set only once the socket upload was answered, so orderId() can be
		// called from here on.
		TestSupport.waitFor(() -> !CommMethod.isEmpty(app.getCurTaxiOrder().getOperationId()));
		return wait;
	}

	private String orderId() {
		// The operation id is hexadecimal; "1f4" gives "500". An empty id would throw
		// NumberFormatException.
		return String.valueOf(Integer.parseInt(app.getCurTaxiOrder().getOperationId(), 16));
	}

	/** The driver answers; the waiting screen shows the car and returns driverResponse after 3 s. */
	private Intent driverAnswers(AppointCallOrderActivity wait) throws Exception {
		// Backend accepts the order for the driver, and the answer then reaches the waiting screen
		// through the socket.
		assertEquals("ok", Backend.acceptOrder(orderId(), DRIVER));
		View answer = wait.findViewById(R.id.driverResponseLayout);
		TestSupport.waitFor(() -> answer.getVisibility() == View.VISIBLE);
		assertEquals("贵A12345", ((TextView) wait.findViewById(R.id.carNumText)).getText().toString());
		assertEquals("张师傅", ((TextView) wait.findViewById(R.id.driverNameText)).getText().toString());
		// Three seconds of main-looper time pass the screen's delay before it closes with its
		// result.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(wait.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wait).getResultCode());
		return shadowOf(wait).getResultIntent();
	}

	@Test
	public void callNowDriverAnswers() throws Exception {
		AppointCallOrderActivity wait = waiting(pickDestination(true));
		assertEquals("花果园", app.getCurTaxiOrder().getEndAddr());
		Intent result = driverAnswers(wait);
		assertEquals("driverResponse", result.getStringExtra("returnResult"));
		// After the answer the order code and the last order id both hold the decimal order id.
		assertEquals(orderId(), app.getCurTaxiOrder().getOrderCode());
		assertEquals(orderId(), app.getLastOrderId());
	}

	/** The driver answered while the app was in the background; the waiting screen opened afterwards shows the car. */
	@Test
	public void waitingOpenedAfterTheAnswerShowsTheCar() throws Exception {
		waiting(pickDestination(true));
		// The app is in the background before the driver accepts, so no waiting screen is open to
		// show the answer.
		inForeground(false);
		assertEquals("ok", Backend.acceptOrder(orderId(), DRIVER));
		TestSupport.waitFor(() -> app.getCurTaxiOrder().getDriver() != null);
		app.setReceiveDriverResponse("driver_response"); // an answer kept for the screen
		inForeground(true);
		// Only create() runs, so the car must already show from what onCreate reads.
		AppointCallOrderActivity wait = Robolectric.buildActivity(AppointCallOrderActivity.class).create().get();
		assertEquals(View.VISIBLE, wait.findViewById(R.id.driverResponseLayout).getVisibility());
		assertEquals("贵A12345", ((TextView) wait.findViewById(R.id.carNumText)).getText().toString());
	}

	/** Home's trip panel after the answer: pay (0 < fare < 1000) → WallectPayWayActivity; finish on the socket → StatusFinishOrder. */
	@Test
	public void tripPanelPayAndFinish() throws Exception {
		ShadowActivity.IntentForResult toWait = pickDestination(true);
		Intent result = driverAnswers(waiting(toWait));
		// The trip panel stays hidden until Home receives the waiting screen's result.
		assertEquals(View.GONE, home.findViewById(R.id.bottomOperateLayout).getVisibility());
		shadowOf(home).receiveResult(toWait.intent, Activity.RESULT_OK, result);
		assertEquals("贵A12345", ((TextView) home.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.bottomOperateLayout).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.finishBottomOperateLayout).getVisibility());

		home.findViewById(R.id.payLayout).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.bottomPayLayout).getVisibility());
		TextView fare = home.findViewById(R.id.payPriceText);
		// 1000 is rejected; the limit excludes 1000 itself.
		fare.setText("1000");
		home.findViewById(R.id.paySubmitLayout).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("金额不能大于1000", ShadowToast.getTextOfLatestToast());
		// The rejected fare starts no payment screen.
		assertNull(shadowOf(home).getNextStartedActivityForResult());
		fare.setText("25.5");
		home.findViewById(R.id.paySubmitLayout).performClick();
		ShadowActivity.IntentForResult pay = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(WallectPayWayActivity.class.getName(), pay.intent.getComponent().getClassName());
		assertEquals(910, pay.requestCode);
		// The fare goes out as the text typed, with the taxi_price model and the decimal order id.
		assertEquals("25.5", pay.intent.getStringExtra("payPrice"));
		assertEquals("taxi_price", pay.intent.getStringExtra("payModel"));
		assertEquals(orderId(), pay.intent.getStringExtra("orderId"));

		String id = orderId();
		// Empties the queue so the finish screen is the next start seen.
		shadowOf(home).clearNextStartedActivities();
		home.findViewById(R.id.finishBottomOperateLayout).performClick();
		TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent finished = shadowOf(home).getNextStartedActivity();
		assertEquals(StatusFinishOrder.class.getName(), finished.getComponent().getClassName());
		assertEquals(id, finished.getStringExtra("orderId"));
		// After the finish, Home shows its bottom buttons again.
		assertEquals(View.VISIBLE, home.findViewById(R.id.bottem_btn_layout).getVisibility());
	}

	/** The driver cancels during the trip: Home's dialog leads to DriverCancelOrderActivity with the order (an immediate one) and the reason. */
	@Test
	public void driverCancels() throws Exception {
		ShadowActivity.IntentForResult toWait = pickDestination(true);
		shadowOf(home).receiveResult(toWait.intent, Activity.RESULT_OK, driverAnswers(waiting(toWait)));
		String id = orderId();
		// The dialog shown before the cancel is kept, so a new one is noticed by identity.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ok", Backend.driverCancel(id, "车坏了"));
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		// The close button lives in the dialog's own view, found through its window.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.closeBtn).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// Home may start other screens first; they are skipped to reach the cancel screen.
		while (next != null && !DriverCancelOrderActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(home).getNextStartedActivity();
		}
		TaxiOrder order = (TaxiOrder) next.getSerializableExtra("order");
		assertEquals(id, order.getOrderCode());
		assertEquals("车坏了", order.getDriverCancelReason());
		DriverCancelOrderActivity screen = Robolectric.buildActivity(DriverCancelOrderActivity.class, next).setup().get();
		// The cancel screen shows the destination taken from the order extra.
		assertEquals("花果园", ((TextView) screen.findViewById(R.id.tv_end_addr)).getText().toString());
	}

	/** A socket order that a driver took; then the passenger leaves Home (the app goes to the background). */
	private String answeredOrderInBackground() throws Exception {
		ShadowActivity.IntentForResult toWait = pickDestination(true);
		shadowOf(home).receiveResult(toWait.intent, Activity.RESULT_OK, driverAnswers(waiting(toWait)));
		String id = orderId();
		// Leaves Home only after the answer reached it, so the later socket messages arrive with
		// the app in the background.
		leaveHome();
		return id;
	}

	/** The driver cancels while the app is in the background: notification 4 → Home → DriverCancelOrderActivity, once. */
	@Test
	public void driverCancelsInBackground() throws Exception {
		String id = answeredOrderInBackground();
		assertEquals("ok", Backend.driverCancel(id, "车坏了"));
		ActivityController<HomeActivity> back = backToHome(notified(4));
		Intent next = started(DriverCancelOrderActivity.class);
		assertNotNull(next);
		TaxiOrder order = (TaxiOrder) next.getSerializableExtra("order");
		assertEquals(id, order.getOrderCode());
		assertEquals("车坏了", order.getDriverCancelReason());
		// Pausing and resuming the new Home must not start the cancel screen a second time.
		back.pause().resume();
		assertNull(started(DriverCancelOrderActivity.class));
	}

	/** Voice order: what follows the recording (UploadFileTask, as uploadFile runs it) → 1379 → the order on the socket → waiting screen. */
	@Test
	public void voiceOrder() throws Exception {
		// A recording file in the cache dir, of the kind uploadFile receives after a recording.
		File amr = new File(app.getCacheDir(), "20261216101010000.amr");
		// The bytes begin with the AMR header text; the server must later hand them back
		// unchanged.
		Files.write(amr.toPath(), "#!AMR\n voice".getBytes("US-ASCII"));
		// The task runs on its own thread, off the main thread.
		new Thread(new UploadFileTask(home, amr.getPath())).start();
		TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		waiting(shadowOf(home).getNextStartedActivityForResult());
		String voiceId = app.getCurTaxiOrder().getAudioFileID();
		// The server gives the recording an 18-digit id.
		assertTrue(voiceId.matches("\\d{18}"));
		assertEquals("贵阳火车站", app.getCurTaxiOrder().getStartAddr());
		// The server stored exactly the uploaded bytes under that id.
		assertEquals("#!AMR\n voice", TestSupport.get("voice/" + voiceId + ".amr"));
	}

	/** The driver takes the order while the app is in the background: notification → StatusNoFinishOrder; fare via DesDecrypt; finish. */
	@Test
	public void unfinishedOrder() throws Exception {
		waiting(pickDestination(true));
		String id = orderId();
		inForeground(false);
		assertEquals("ok", Backend.acceptOrder(id, DRIVER));
		// Notification 3 carries the order id to StatusNoFinishOrder.
		Intent open = notified(3);
		assertEquals(StatusNoFinishOrder.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getStringExtra("orderId"));
		assertEquals("ok", Backend.setFare(id, 25.5, 8));
		// The fare has reached the app once it holds a car-price order id.
		TestSupport.waitFor(() -> app.getCarPriceOrderId() != null);

		inForeground(true);
		StatusNoFinishOrder screen = Robolectric.buildActivity(StatusNoFinishOrder.class, open).setup().get();
		TextView fare = screen.findViewById(R.id.payPriceText);
		TestSupport.waitFor(() -> fare.getText().length() > 0);
		assertEquals("25.5", fare.getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomPayLayout).getVisibility());
		assertEquals("贵A12345", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		screen.findViewById(R.id.callBottomOperateLayout).performClick();
		// The call button asks first; confirming it starts the dialer for the driver's number.
		TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("tel:" + DRIVER, shadowOf(screen).getNextStartedActivity().getDataString());

		// Finishing closes the screen with RESULT_OK and opens the rating screen for this order.
		screen.findViewById(R.id.finishBottomOperateLayout).performClick();
		TestSupport.waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(EvaluationAddActivity.class.getName(), next.getComponent().getClassName());
		EvaluationAddActivity evaluation = Robolectric.buildActivity(EvaluationAddActivity.class, next).setup().get();
		assertEquals("贵A12345", ((TextView) evaluation.findViewById(R.id.carCodeTv)).getText().toString());
		assertEquals(id, ((TaxiOrder) next.getSerializableExtra("orderDetail")).getOrderId());
	}

	/** The driver finishes: Home opens StatusFinishOrder; track kept, favourite on and off, fee scale. */
	@Test
	public void finishedOrder() throws Exception {
		ShadowActivity.IntentForResult toWait = pickDestination(true);
		shadowOf(home).receiveResult(toWait.intent, Activity.RESULT_OK, driverAnswers(waiting(toWait)));
		String id = orderId();
		// Moving the driver gives the order a track, which keeps the rating screen from being
		// pushed later.
		assertEquals("ok", Backend.moveDriver(DRIVER, 26.5700, 106.7000));
		shadowOf(home).clearNextStartedActivities();
		assertEquals("ok", Backend.finishOrder(id, false));
		TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(StatusFinishOrder.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getStringExtra("orderId"));

		StatusFinishOrder screen = Robolectric.buildActivity(StatusFinishOrder.class, open).setup().get();
		TextView name = screen.findViewById(R.id.nameText);
		// The driver's details load asynchronously; the name is waited for first.
		TestSupport.waitFor(() -> name.getText().length() > 0);
		assertEquals("张师傅", name.getText().toString());
		assertEquals("花果园", ((TextView) screen.findViewById(R.id.endAddrText)).getText().toString());
		screen.findViewById(R.id.callLayout).performClick();
		TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("tel:" + DRIVER, shadowOf(screen).getNextStartedActivity().getDataString());
		ImageView collect = screen.findViewById(R.id.collectImage);
		screen.findViewById(R.id.collectLayout).performClick();
		// Each click on collect flips the icon, first to favourite, then back.
		TestSupport.waitFor(() -> shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.collect_record);
		assertEquals(R.drawable.collect_record, shadowOf(collect.getDrawable()).getCreatedFromResId());
		screen.findViewById(R.id.collectLayout).performClick();
		TestSupport.waitFor(() -> shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.no_collect_record);
		assertEquals(R.drawable.no_collect_record, shadowOf(collect.getDrawable()).getCreatedFromResId());
		assertNull(shadowOf(screen).getNextStartedActivity()); // the track exists: no evaluation pushed

		screen.findViewById(R.id.feescaleText).performClick();
		// The fee-scale text opens Activitycharge, whose WebView loads the fee page.
		Intent charge = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activitycharge.class.getName(), charge.getComponent().getClassName());
		Activitycharge page = Robolectric.buildActivity(Activitycharge.class, charge).setup().get();
		assertTrue(shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl().endsWith("/taxi_passenger/feeScale.html"));
	}

	/** No track: StatusFinishOrder asks for the rating once, not again once rated; a detail that fails to load leaves its buttons harmless. */
	@Test
	public void asksForTheRatingOnlyUntilRated() throws Exception {
		ShadowActivity.IntentForResult toWait = pickDestination(true);
		shadowOf(home).receiveResult(toWait.intent, Activity.RESULT_OK, driverAnswers(waiting(toWait)));
		String id = orderId();
		shadowOf(home).clearNextStartedActivities();
		assertEquals("ok", Backend.finishOrder(id, false));
		TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent open = shadowOf(home).getNextStartedActivity();
		StatusFinishOrder screen = Robolectric.buildActivity(StatusFinishOrder.class, open).setup().get();
		// With no track, the finished-order screen starts the rating screen by itself.
		TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent ask = shadowOf(screen).getNextStartedActivity();
		assertEquals(EvaluationAddActivity.class.getName(), ask.getComponent().getClassName());
		EvaluationAddActivity evaluation = Robolectric.buildActivity(EvaluationAddActivity.class, ask).setup().get();
		evaluation.findViewById(R.id.goodLayout).performClick();
		evaluation.findViewById(R.id.submitBtn).performClick();
		TestSupport.waitFor(evaluation::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(evaluation).getResultCode());

		StatusFinishOrder again = Robolectric.buildActivity(StatusFinishOrder.class, open).setup().get();
		// A second screen for the same order must not ask again now that it is rated.
		TestSupport.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null); // lets the track's answer come
		assertNull(shadowOf(again).getNextStartedActivity());

		// An order id the server has no detail for.
		StatusFinishOrder failed = Robolectric.buildActivity(StatusFinishOrder.class,
				new Intent(app, StatusFinishOrder.class).putExtra("orderId", "99999999")).setup().get();
		// Waits for the loading dialog to close before trying the buttons.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		failed.findViewById(R.id.collectLayout).performClick();
		failed.findViewById(R.id.evaluationAddLayout).performClick();
		// With no detail loaded, neither collect nor rating starts anything.
		assertNull(shadowOf(failed).getNextStartedActivity());
	}

	/** The driver finishes while the app is in the background: notification 6 → Home → StatusFinishOrder, once. */
	@Test
	public void driverFinishesInBackground() throws Exception {
		String id = answeredOrderInBackground();
		assertEquals("ok", Backend.finishOrder(id, false));
		ActivityController<HomeActivity> back = backToHome(notified(6));
		Intent next = started(StatusFinishOrder.class);
		assertNotNull(next);
		assertEquals(id, next.getStringExtra("orderId"));
		// Pausing and resuming the new Home must not open the finished screen again.
		back.pause().resume();
		assertNull(started(StatusFinishOrder.class));
	}

	/** Nobody takes the order: the socket's answer 00 shows the no-driver layout, whose cancel closes the order. */
	@Test
	public void noDriverAnswers() throws Exception {
		AppointCallOrderActivity wait = waiting(pickDestination(true));
		// Backend reports that no driver took this order.
		assertEquals("ok", Backend.noDriver(orderId()));
		View none = wait.findViewById(R.id.noDriverResponseLayout);
		TestSupport.waitFor(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, none.getVisibility());
		// The no-driver layout replaces the waiting layout.
		assertEquals(View.GONE, wait.findViewById(R.id.waitLayout).getVisibility());
		// Its cancel closes the wait with a "cancel" result.
		wait.findViewById(R.id.cancelNoDriverLayout).performClick();
		TestSupport.waitFor(wait::isFinishing);
		assertEquals("cancel", shadowOf(wait).getResultIntent().getStringExtra("returnResult"));
	}

	/** The legacy "more" screen checks for a new edition once the order socket is connected. */
	@Test
	public void newEditionCheckOnTheSocket() throws Exception {
		ActivityHelp more = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		more.findViewById(R.id.btn_chk_new_edition).performClick();
		String hint = app.getString(R.string.new_edition_hint);
		// String.valueOf turns the dialog message into text; the check waits until a dialog with
		// the new-edition hint appears.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& hint.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(hint, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	/** No destination picked: nothing is sent. Cancel before an answer: the socket cancel closes the wait and the order. */
	@Test
	public void checksNoDestinationAndCancelBeforeAnswer() throws Exception {
		// Going back without a destination starts no waiting screen and sends no order.
		assertNull(pickDestination(false));
		assertTrue(CommMethod.isEmpty(app.getCurTaxiOrder().getOperationId()));

		ShadowActivity.IntentForResult toWait = pickDestination(true);
		AppointCallOrderActivity wait = waiting(toWait);
		String id = orderId();
		wait.findViewById(R.id.cancelPointCarLayout).performClick();
		// The negative button is the one that confirms the cancel.
		TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		TestSupport.waitFor(wait::isFinishing);
		assertEquals("cancel", shadowOf(wait).getResultIntent().getStringExtra("returnResult"));
		shadowOf(home).receiveResult(toWait.intent, shadowOf(wait).getResultCode(), shadowOf(wait).getResultIntent());
		// Home gets the cancel result and shows its bottom buttons again.
		assertEquals(View.VISIBLE, home.findViewById(R.id.bottem_btn_layout).getVisibility());
		// The server now refuses the order, so the cancel closed it there too.
		assertTrue(Backend.acceptOrder(id, DRIVER).startsWith("error"));
	}
}
