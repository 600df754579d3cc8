/*
 * Starts ServiceIm for a signed-in passenger through TestSupport.startImFromHome and has Backend
 * play the driver's side. Backend sends chat and order events to the passenger and reads what the
 * passenger sends back. Each test checks where an event lands: notifications, the chat database,
 * the app's stored state and the activities it starts. The service controller is kept in im so
 * @After destroys the service after every test.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.activity.OrderGetOnActivity;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.im.ActivityFormClient;
import com.elratia.android.taxi.passenger.im.DatabaseHelper;
import com.elratia.android.taxi.passenger.im.Msg;
import com.elratia.android.taxi.passenger.im.ServiceIm;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import stub.backend.Backend;

/**
 * Order events and chat over XMPP: ServiceIm on the local prosody, the driver's side from the stand-in. The events
 * on a shown screen: accept_order in HomeOrderingTest (waiting for a driver), pay_order in TripTest (in trip).
 */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {

	private static final String DRIVER_TEL = "13900000002";
	private ServiceController<ServiceIm> im;

	@After
	public void stopIm() {
		// im is null when a test failed before the service was started.
		if (im != null) {
			im.destroy();
		}
	}

	@Test
	public void driverChatIsStoredShownAndAnswered() throws Exception {
		Passenger p = TestSupport.signIn("13712340471", "abc123");
		im = TestSupport.startImFromHome();
		NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("ok", Backend.driverChat(DRIVER_TEL, p.getPhoneNum(), "我到路口了"));
		// Notification id 1 is the chat notification; the message is also stored in DatabaseHelper
		// under the driver's number.
		TestSupport.waitFor(() -> shadowOf(nm).getNotification(1) != null);
		Notification n = shadowOf(nm).getNotification(1);
		assertNotNull("a chat notification", n);
		List<Msg> stored = DatabaseHelper.queryMessages(TestSupport.app(), DRIVER_TEL, "2");
		assertEquals("我到路口了", stored.get(stored.size() - 1).getMsg());

		// The notification's PendingIntent holds the intent that opens the chat screen, which is
		// then built from it as a tap would do.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ActivityFormClient.class.getName(), open.getComponent().getClassName());
		ActivityFormClient chat = Robolectric.buildActivity(ActivityFormClient.class, open).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		assertEquals("我到路口了", ((Msg) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getMsg());

		((EditText) chat.findViewById(R.id.formclient_text)).setText("马上到");
		// The reply reaches the driver's inbox from the passenger's address, the phone number plus
		// p@localhost, and is also appended to the open list.
		chat.findViewById(R.id.formclient_btsend).performClick();
		TestSupport.waitFor(() -> Backend.driverInbox(DRIVER_TEL).contains("马上到"));
		assertTrue(Backend.driverInbox(DRIVER_TEL).contains(p.getPhoneNum() + "p@localhost"));
		assertEquals("马上到", ((Msg) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getMsg());
	}

	@Test
	public void inBackgroundEventsGoToMyAppStateNotificationAndHome() throws Exception {
		Passenger p = TestSupport.signIn("13712340481", "abc123");
		im = TestSupport.startImFromHome();
		String orderId = TestSupport.get("newOrder.faces?phoneNum=" + p.getPhoneNum() + "&password=" + p.getPassword()
				+ "&startLati=26.5810&startLongti=106.7100&startAddr=A").split(",")[1];
		// In the background the app answers events by notifying and starting HomeActivity. The
		// loop first empties the queue of activities already started, so the one read later comes
		// from the event.
		TestSupport.app().setBackground(true);
		while (shadowOf(TestSupport.app()).getNextStartedActivity() != null) {
		}
		assertEquals("ok", Backend.acceptOrder(orderId, "2"));
		assertEquals("ok", Backend.arrive(orderId));
		NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 3 is the arrival notification. The order is also kept in the app, both as the last
		// driver response and as the waiting order.
		TestSupport.waitFor(() -> shadowOf(nm).getNotification(3) != null);
		assertNotNull("driver_go_to_get_passenger notifies", shadowOf(nm).getNotification(3));
		assertTrue(TestSupport.app().getReceiveDriverResponse().contains("\"orderId\":\"" + orderId + "\""));
		assertTrue(TestSupport.app().getWaitingOrder().contains("\"orderId\":\"" + orderId + "\""));
		Intent home = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

		// HomeActivity, built from that intent, goes straight on to the boarding screen with the
		// order as its taxiOrder extra.
		HomeActivity shown = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		Intent next = shadowOf(shown).getNextStartedActivity();
		assertEquals(OrderGetOnActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(orderId, ((TaxiOrder) next.getSerializableExtra("taxiOrder")).getOrderId());
	}

	@Test
	public void reconnectsWhenTheConnectionCloses() throws Exception {
		TestSupport.signIn("13712340491", "abc123");
		im = TestSupport.startImFromHome();
		// openFireConnection is static, so the test can close the live connection and wait for a
		// new, logged-in one to take its place.
		final XMPPConnection first = ServiceIm.openFireConnection;
		first.disconnect();
		TestSupport.waitFor(() -> ServiceIm.openFireConnection != first && ServiceIm.openFireConnection.isAuthenticated());
		assertTrue("logged in again", ServiceIm.openFireConnection != first && ServiceIm.openFireConnection.isAuthenticated());
		final XMPPConnection second = ServiceIm.openFireConnection;
		Thread.sleep(4000); // one reconnection only: no later second connection replaces it
		// assertSame checks identity, so any later reconnection would fail it even if that
		// connection were logged in.
		assertSame(second, ServiceIm.openFireConnection);
		assertTrue(second.isAuthenticated());
	}
}
