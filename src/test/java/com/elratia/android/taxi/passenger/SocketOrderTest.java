package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.activity.AppointCallOrderActivity;
import com.elratia.android.taxi.passenger.activity.EndPlaceActivity;
import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.activity.StatusFinishOrder;
import com.elratia.android.taxi.passenger.activity.WallectPayWayActivity;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.service.ServiceBdLocation;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stub.backend.Backend;

/** Call a taxi now over the order socket (J9, J10, J19, J20, J27, J48), the driver acting through the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocketOrderTest.BlockingSleep.class)
public class SocketOrderTest {

	private static final String PHONE = "13655500010";
	private static final String DRIVER = "13900000001";

	/**
	 * SystemClock.sleep blocks its thread on a device; Robolectric's only moves the fake clock, so
	 * ThreadManager's read loop would spin and run the screens' timers ahead. Off the main thread it sleeps.
	 */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class BlockingSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				ShadowPausedSystemClock.sleep(millis);
				return;
			}
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private MyApp app;
	private ServiceController<ServiceBdLocation> service;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		TestSupport.signIn(PHONE, "secret123");
		app = TestSupport.app();
		AddressInfo here = new AddressInfo();
		here.setName("贵阳火车站");
		here.setLati("26.5790");
		here.setLongi("106.7090");
		app.setCurAddressInfo(here);
		service = Robolectric.buildService(ServiceBdLocation.class).create();
		TestSupport.waitFor(() -> ServiceBdLocation.getSocketThreadManager() != null);
		assertNotNull(ServiceBdLocation.getSocketThreadManager().getSocket());
		home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	/** Home's call button → EndPlaceActivity (903); a destination is picked and the order goes out on the socket. */
	private ShadowActivity.IntentForResult pickDestination(boolean pick) throws Exception {
		AddressInfo dest = new AddressInfo();
		dest.setName("花果园");
		dest.setLati("26.5600");
		dest.setLongi("106.6900");
		app.compareLocalAddressForName(dest);
		home.findViewById(R.id.callTaxiLayout).performClick();
		ShadowActivity.IntentForResult toEnd = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(EndPlaceActivity.class.getName(), toEnd.intent.getComponent().getClassName());
		assertEquals(903, toEnd.requestCode);
		EndPlaceActivity end = Robolectric.buildActivity(EndPlaceActivity.class, toEnd.intent).setup().get();
		if (pick) {
			ListView places = end.findViewById(R.id.historyAddrListView);
			places.performItemClick(null, places.getCount() - 1, 0);
			TestSupport.waitFor(end::isFinishing);
		} else {
			end.findViewById(R.id.backLayout).performClick();
		}
		shadowOf(home).receiveResult(toEnd.intent, shadowOf(end).getResultCode(), shadowOf(end).getResultIntent());
		return shadowOf(home).getNextStartedActivityForResult();
	}

	/** The waiting screen Home opened (904), once the stand-in has answered the upload with the order's operation id. */
	private AppointCallOrderActivity waiting(ShadowActivity.IntentForResult toWait) throws Exception {
		assertEquals(AppointCallOrderActivity.class.getName(), toWait.intent.getComponent().getClassName());
		assertEquals(904, toWait.requestCode);
		AppointCallOrderActivity wait = Robolectric.buildActivity(AppointCallOrderActivity.class, toWait.intent)
				.setup().get();
		TestSupport.waitFor(() -> !CommMethod.isEmpty(app.getCurTaxiOrder().getOperationId()));
		return wait;
	}

	private String orderId() {
		return String.valueOf(Integer.parseInt(app.getCurTaxiOrder().getOperationId(), 16));
	}

	/** The driver answers; the waiting screen shows the car and returns driverResponse after 3 s. */
	private Intent driverAnswers(AppointCallOrderActivity wait) throws Exception {
		assertEquals("ok", Backend.acceptOrder(orderId(), DRIVER));
		View answer = wait.findViewById(R.id.driverResponseLayout);
		TestSupport.waitFor(() -> answer.getVisibility() == View.VISIBLE);
		assertEquals("贵A12345", ((TextView) wait.findViewById(R.id.carNumText)).getText().toString());
		assertEquals("张师傅", ((TextView) wait.findViewById(R.id.driverNameText)).getText().toString());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(wait.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wait).getResultCode());
		return shadowOf(wait).getResultIntent();
	}

	@Test
	public void j9CallNowDriverAnswers() throws Exception {
		AppointCallOrderActivity wait = waiting(pickDestination(true));
		assertEquals("花果园", app.getCurTaxiOrder().getEndAddr());
		Intent result = driverAnswers(wait);
		assertEquals("driverResponse", result.getStringExtra("returnResult"));
		assertEquals(orderId(), app.getCurTaxiOrder().getOrderCode());
		assertEquals(orderId(), app.getLastOrderId());
	}

	/** Home's trip panel after the answer: pay (0 < fare < 1000) → WallectPayWayActivity; finish on the socket → StatusFinishOrder. */
	@Test
	public void j19TripPanelPayAndFinish() throws Exception {
		ShadowActivity.IntentForResult toWait = pickDestination(true);
		Intent result = driverAnswers(waiting(toWait));
		shadowOf(home).receiveResult(toWait.intent, Activity.RESULT_OK, result);
		assertEquals("贵A12345", ((TextView) home.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.bottomOperateLayout).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.finishBottomOperateLayout).getVisibility());

		home.findViewById(R.id.payLayout).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.bottomPayLayout).getVisibility());
		TextView fare = home.findViewById(R.id.payPriceText);
		fare.setText("1000");
		home.findViewById(R.id.paySubmitLayout).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("金额不能大于1000", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivityForResult());
		fare.setText("25.5");
		home.findViewById(R.id.paySubmitLayout).performClick();
		ShadowActivity.IntentForResult pay = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(WallectPayWayActivity.class.getName(), pay.intent.getComponent().getClassName());
		assertEquals(910, pay.requestCode);
		assertEquals("25.5", pay.intent.getStringExtra("payPrice"));
		assertEquals("taxi_price", pay.intent.getStringExtra("payModel"));
		assertEquals(orderId(), pay.intent.getStringExtra("orderId"));

		String id = orderId();
		shadowOf(home).clearNextStartedActivities();
		home.findViewById(R.id.finishBottomOperateLayout).performClick();
		TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent finished = shadowOf(home).getNextStartedActivity();
		assertEquals(StatusFinishOrder.class.getName(), finished.getComponent().getClassName());
		assertEquals(id, finished.getStringExtra("orderId"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.bottem_btn_layout).getVisibility());
	}
}
