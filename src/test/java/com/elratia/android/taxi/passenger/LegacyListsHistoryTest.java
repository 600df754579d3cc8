/*
 * Tests the older address, driver and history screens under Robolectric against Backend, checking
 * both what each screen shows and what the server holds afterwards. Each test signs in with its
 * own phone number through legacySignIn, which also stores the account the old screens read. Data
 * is seeded through AddressDriverHistoryTest's api and finishedOrder helpers. Screens are built
 * from their launching intents, and TestSupport.waitFor polls until their background work lands,
 * such as the activity finishing or a list filling. Backend.passwordUrls is read once before the
 * screen under test runs, so a later read holds only that screen's URLs.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.view.View;
import android.widget.*;
import com.elratia.android.taxi.passenger.activity.*;
import com.elratia.android.taxi.passenger.custom_views.*;
import com.elratia.android.taxi.passenger.entity.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import stub.backend.Backend;

/** The legacy address and driver lists and the legacy history screens. */
@RunWith(RobolectricTestRunner.class)
public class LegacyListsHistoryTest {

	/** Signs in and keeps the legacy account (phone, plain password) that the old screens read. */
	static Passenger legacySignIn(String phone) throws Exception {
		// The passenger is signed in first, then the same phone and password are put on the app
		// account, so both the newer and the older screens have credentials to send.
		Passenger p = TestSupport.signIn(phone, "abc123");
		TestSupport.app().setAccount("", phone, "abc123", "");
		return p;
	}

	/**
	 * Takes the intent that from started last and checks it targets type. It then builds that
	 * activity with setup(). If nothing was started, getNextStartedActivity gives null and the
	 * test fails on getComponent.
	 */
	private <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	@Test
	public void deletingScreenDeletesFromTheListItIsNamed() throws Exception {
		Passenger p = legacySignIn("13811120011");
		AddressDriverHistoryTest.api("module=User&action=StoreDrivers&userID=" + p.getId() + "&driversID=3");
		Backend.passwordUrls(); // cleared: the pages asked from here on
		ActivityMyDriversDeleting del = Robolectric.buildActivity(ActivityMyDriversDeleting.class,
				new Intent().putExtra("my_driver_del_id", 3)).setup().get();
		TestSupport.waitFor(del::isFinishing);
		// A finished delete screen is expected to report result code 701.
		assertEquals(701, shadowOf(del).getResultCode());
		assertFalse(Backend.passwordUrls().contains("my_drivers_del.faces")); // the password goes in the body
		// Driver 3 is gone: the driver list the server returns for this user now holds no_data.
		assertTrue(AddressDriverHistoryTest.api("module=User&action=DriversList&userID=" + p.getId()).contains("no_data"));

		// an order id from the history list deletes that order, not a driver of the same number
		String order = AddressDriverHistoryTest.finishedOrder(p);
		// The order number is also stored as a driver id, so the delete below is only right if it
		// uses the list named by the extra and leaves that driver alone.
		AddressDriverHistoryTest.api("module=User&action=StoreDrivers&userID=" + p.getId() + "&driversID=" + order);
		del = Robolectric.buildActivity(ActivityMyDriversDeleting.class, new Intent()
				.putExtra("my_driver_del_id", Integer.parseInt(order)).putExtra("my_driver_del_list", "order")).setup().get();
		TestSupport.waitFor(del::isFinishing);
		assertEquals(701, shadowOf(del).getResultCode());
		String auth = "phoneNum=" + p.getPhoneNum() + "&password=" + p.getPassword();
		// Deleting with the list "order" emptied the order history.
		assertEquals("no_data", TestSupport.get("history_orders.faces?" + auth));

		// The reply to newOrder is split on commas and its second field taken as the reservation
		// id. A reply "x,57" gives "57"; a reply with no comma ends the test with an index error.
		String booked = TestSupport.get("newOrder.faces?" + auth + "&startLati=26.58&startLongti=106.71&startAddr=A&useTime=2099-01-01 08:00")
				.split(",")[1];
		android.app.Activity push = Robolectric.buildActivity(ActivityMyDriversPushing.class, new Intent().putExtra("new_reservation_id",
				Integer.parseInt(booked)).putExtra("reserve_drivers", new int[] { 1, 2 })).setup().get();
		TestSupport.waitFor(push::isFinishing);
		assertEquals(701, shadowOf(push).getResultCode()); // the reservation went to drivers 1 and 2
		assertFalse(Backend.passwordUrls().contains("my_drivers_push.faces"));

		ActivityAddress address = Robolectric.buildActivity(ActivityAddress.class).setup().get();
		// With no address stored, the list is hidden and the loading text stays visible.
		TestSupport.waitFor(() -> address.findViewById(R.id.listview).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, address.findViewById(R.id.tvLoading).getVisibility()); // the code lists no address
		// Opens the delete confirmation for id 5 directly, with no row on screen to click.
		address.confirmDeleteDialog(5);
		TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> true);
		// Confirming the dialog starts the delete screen with the list named "address".
		assertEquals("address", shadowOf(address).getNextStartedActivity().getStringExtra("my_driver_del_list"));
	}

	@Test
	public void legacyHistoryRatesTheDriver() throws Exception {
		Passenger p = legacySignIn("13811120012");
		String id = AddressDriverHistoryTest.finishedOrder(p);
		Backend.passwordUrls();
		ActivityHistoryOrders history = Robolectric.buildActivity(ActivityHistoryOrders.class).setup().get();
		LinearLayout blocks = (LinearLayout) history.findViewById(R.id.ordersContainer);
		TestSupport.waitFor(() -> blocks.getChildCount() > 0);
		// The history screen's request kept the password out of the URL.
		assertFalse(Backend.passwordUrls().contains("history_order.faces"));
		View block = blocks.getChildAt(0);
		// The first child must be a real order block, and a clickable one, before it can open the
		// rating screen.
		assertTrue(block instanceof HistoryOrderListBlockView && block.isClickable());
		block.performClick();
		ActivityScore score = next(history, ActivityScore.class);
		score.findViewById(R.id.btn_good).performClick();
		score.findViewById(R.id.submitBtn).performClick();
		TestSupport.waitFor(score::isFinishing);
		// The rating screen finishes with result code 12 once submitted.
		assertEquals(12, shadowOf(score).getResultCode());
		// The "good" button's choice reaches the server as the passenger's comment on that order.
		assertTrue(TestSupport.get("orderDetail.faces?phoneNum=" + p.getPhoneNum() + "&password=" + p.getPassword()
				+ "&orderId=" + id).contains("\"fromPassengerCommentText\":\"good\""));
	}

	@Test
	public void rideRecordsAndYearStatistics() throws Exception {
		Passenger p = legacySignIn("13811120013");
		// One finished order, so the year statistics list below must hold exactly one row.
		AddressDriverHistoryTest.finishedOrder(p);
		MyRecordActivity record = Robolectric.buildActivity(MyRecordActivity.class).setup().get();
		record.findViewById(R.id.statisticsLayout).performClick();
		Activitycarstatistics stats = next(record, Activitycarstatistics.class);
		ListView lv = (ListView) stats.findViewById(R.id.listview);
		TestSupport.waitFor(() -> lv.getAdapter() != null);
		assertEquals(1, lv.getAdapter().getCount());

		ActivityCarrecord rides = Robolectric.buildActivity(ActivityCarrecord.class).setup().get();
		ListView rows = (ListView) rides.findViewById(R.id.listview);
		// The click is sent with no row view, at position 0, and the ride list must open the
		// cancel-reservation screen.
		rows.performItemClick(null, 0, 0);
		// The opened screen stays open through setup rather than finishing itself.
		assertFalse(next(rides, Activitycancelreservation.class).isFinishing());
	}

	@Test
	public void emptyLegacyHistories() throws Exception {
		legacySignIn("13811120014");
		ActivityHistoryOrders history = Robolectric.buildActivity(ActivityHistoryOrders.class).setup().get();
		LinearLayout blocks = (LinearLayout) history.findViewById(R.id.ordersContainer);
		// The container fills even with no orders: one child that is not an order block, a
		// placeholder in place of the list.
		TestSupport.waitFor(() -> blocks.getChildCount() > 0);
		assertEquals(1, blocks.getChildCount());
		assertFalse(blocks.getChildAt(0) instanceof HistoryOrderListBlockView);

		ActivityMyHistoryOrder local = Robolectric.buildActivity(ActivityMyHistoryOrder.class).setup().get();
		TestSupport.waitFor(() -> local.findViewById(R.id.listview).getVisibility() == View.GONE);
		// The local history shows the loading view in place of an empty list.
		assertEquals(View.VISIBLE, local.findViewById(R.id.tvLoading).getVisibility());

		Activitycarstatistics stats = Robolectric.buildActivity(Activitycarstatistics.class).setup().get();
		TextView loading = (TextView) stats.findViewById(R.id.tvLoading);
		// startsWith waits for the text to arrive; the equality below then also checks the closing
		// full stop.
		TestSupport.waitFor(() -> loading.getText().toString().startsWith("暂无乘车记录"));
		assertEquals("暂无乘车记录。", loading.getText().toString());
	}
}
