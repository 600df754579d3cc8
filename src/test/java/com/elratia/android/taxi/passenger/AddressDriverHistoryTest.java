/*
 * Exercises the passenger's saved places, favourite drivers and order history through their
 * screens, with the Backend class answering the HTTP calls. Helpers build the state first:
 * finishedOrder creates and completes trips through the order pages, api calls the module-style
 * pages directly, and editHome with pickFirstSuggestion walks the edit-address flow from the list
 * screen. Each test then opens a screen with Robolectric and waits in TestSupport.waitFor for its
 * asynchronous loads. It checks views, toasts, started intents and the backend's own answers.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.View;
import android.widget.*;
import com.baidu.mapapi.LocalGeo;
import com.elratia.android.taxi.passenger.activity.*;
import com.elratia.android.taxi.passenger.custom_views.*;
import com.elratia.android.taxi.passenger.entity.*;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import stub.backend.Backend;

/** Common addresses, favourite drivers and the order history. */
@RunWith(RobolectricTestRunner.class)
public class AddressDriverHistoryTest {

	/**
	 * Reads the whole response body: the "\A" delimiter matches only at the start of input, so the
	 * one token is the entire stream, and an empty body gives "".
	 */
	static String api(String query) throws Exception {
		try (InputStream in = new URL(Backend.BASE + query).openStream();
				Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	/** A trip of the passenger that driver 1 took and finished (paid in cash); returns its id. */
	static String finishedOrder(Passenger p) throws Exception {
		// The newOrder page answers with comma-separated fields, the second being the order id; an
		// answer with no comma makes the index throw.
		String id = TestSupport.get("newOrder.faces?phoneNum=" + p.getPhoneNum() + "&password=" + p.getPassword()
				+ "&startLati=26.58&startLongti=106.71&startAddr=A&endAddr=B&endLati=26.60&endLongti=106.72").split(",")[1];
		Backend.acceptOrder(id, "1");
		Backend.finishOrder(id, true);
		return id;
	}

	/** Starts the edit screen as MyAddressActivity does for the home row; returns it. */
	private EditAddressActivity editHome() {
		// The home row's click is what starts the edit screen, and its intent is read back from
		// the list's shadow.
		MyAddressActivity list = Robolectric.buildActivity(MyAddressActivity.class).setup().get();
		list.findViewById(R.id.homeLayout).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(EditAddressActivity.class.getName(), next.getComponent().getClassName());
		// The same intent is reused so the extras the list put in for the home row reach the edit
		// screen.
		return Robolectric.buildActivity(EditAddressActivity.class, next).setup().get();
	}

	/**
	 * Leaves the screen either finished, when the address was saved, or still open with a toast,
	 * when it was refused; callers tell the two apart.
	 */
	private void pickFirstSuggestion(EditAddressActivity edit, String keyword) throws Exception {
		ShadowGeocoder.setIsPresent(false); // Robolectric's Geocoder has no backend: each call waits 15 s for nothing
		((EditText) edit.findViewById(R.id.keywordEdit)).setText(keyword);
		final ListView lv = (ListView) edit.findViewById(R.id.listView);
		// Suggestions fill in asynchronously after the text changes, so the click waits for at
		// least one row.
		TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		TestSupport.waitFor(() -> edit.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void commonAddressIsKeptAndShown() throws Exception {
		LocalGeo.rememberFix(26.58, 106.71); // the device has a position fix
		EditAddressActivity edit = editHome();
		pickFirstSuggestion(edit, "花果园");
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The saved pick is the first of the own places, typed "home" after the row it came from.
		AddressInfo home = TestSupport.app().getLocalAddress().get(0);
		assertEquals("home", home.getType());
		assertEquals("花果园", home.getName());

		// A newly built list screen shows the stored name in its home row.
		MyAddressActivity list = Robolectric.buildActivity(MyAddressActivity.class).setup().get();
		assertEquals("花果园", ((TextView) list.findViewById(R.id.homeText)).getText().toString());
	}

	@Test
	public void savedAddressAgainAndEmptyKeyword() throws Exception {
		LocalGeo.rememberFix(26.58, 106.71);
		pickFirstSuggestion(editHome(), "喷水池");
		EditAddressActivity again = editHome(); // the saved one comes in, its name as keyword
		assertEquals("喷水池", ((EditText) again.findViewById(R.id.keywordEdit)).getText().toString());
		// Clearing old toasts is needed because pickFirstSuggestion stops waiting on any toast,
		// and one left from before would end its wait too early.
		ShadowToast.reset();
		pickFirstSuggestion(again, "喷水池");
		assertFalse(again.isFinishing());
		assertEquals("已保存过，请勿重复操作！", ShadowToast.getTextOfLatestToast());

		View cur = again.findViewById(R.id.curAddressLayout);
		// While the keyword has text, the current-position row is hidden; whitespace alone counts
		// as empty and shows it again.
		assertEquals(View.GONE, cur.getVisibility());
		((EditText) again.findViewById(R.id.keywordEdit)).setText("  ");
		assertEquals(View.VISIBLE, cur.getVisibility());
		cur.performClick(); // no position from the location service
		assertEquals("无当前位置，请先定位您的位置。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouriteDriversReserveAndDelete() throws Exception {
		Passenger p = TestSupport.signIn("13811120002", "abc123");
		// The favourite is stored at the backend before the list opens, so the list's first load
		// already has driver 2.
		api("module=User&action=StoreDrivers&userID=" + p.getId() + "&driversID=2");
		ActivityCollectList list = Robolectric.buildActivity(ActivityCollectList.class).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.listview);
		TestSupport.waitFor(() -> lv.getAdapter().getCount() > 0);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("贵A23456", ((TextView) row.findViewById(R.id.carCodeTv)).getText().toString());
		list.findViewById(R.id.goCollectLayout).performClick(); // back from the history: the list is loaded anew
		// Handing back RESULT_CANCELED from the opened screen still reloads the list, and the
		// reload replaces the rows rather than adding to them: one row again once the loading
		// image hides.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		TestSupport.waitFor(() -> list.findViewById(R.id.loadingGif).getVisibility() == View.GONE);
		assertEquals(1, lv.getAdapter().getCount());

		row.findViewById(R.id.reserveDriverLayout).performClick();
		Intent reserve = shadowOf(list).getNextStartedActivity();
		assertEquals(ReserveActivity.class.getName(), reserve.getComponent().getClassName());
		// The reserve area passes the row's Car, so the booking screen is for driver 2 and titles
		// itself as a reservation call.
		assertEquals("2", ((Car) reserve.getSerializableExtra("car")).getDriversID());
		ReserveActivity booking = Robolectric.buildActivity(ReserveActivity.class, reserve).setup().get();
		assertEquals(booking.getString(R.string.point_reserve_call), ((TextView) booking.findViewById(R.id.title)).getText().toString());

		row.findViewById(R.id.callCollectDriverLayout).performClick();
		// The call area asks first, and only the positive button dials the driver's phone number.
		TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> true);
		assertEquals("tel:13900000002", shadowOf(list).getNextStartedActivity().getData().toString());

		row.findViewById(R.id.cancelCollectLayout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		TestSupport.press(confirm, DialogInterface.BUTTON_POSITIVE);
		// Removing the last favourite shows the empty layout, and the backend list for the
		// passenger answers no_data.
		TestSupport.waitFor(() -> list.findViewById(R.id.nonContentLayout).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, list.findViewById(R.id.nonContentLayout).getVisibility());
		assertTrue(api("module=User&action=DriversList&userID=" + p.getId()).contains("no_data"));
	}

	@Test
	public void historyRowsOpenTheirScreensAndEmptyHistory() throws Exception {
		Passenger p = TestSupport.signIn("13811120003", "abc123");
		MyOrderHistoryListActivity empty = Robolectric.buildActivity(MyOrderHistoryListActivity.class).setup().get();
		TestSupport.waitFor(() -> empty.findViewById(R.id.nonContentLayout).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.nonContentLayout).getVisibility());

		String auth = "phoneNum=" + p.getPhoneNum() + "&password=" + p.getPassword();
		// Ten finished orders, one more whose id is kept, then a cancelled one: twelve orders,
		// with the cancelled one newest.
		for (int i = 0; i < 10; i++) {
			finishedOrder(p);
		}
		String id = finishedOrder(p);
		// This order has only a start and is cancelled straight away through cancel_order.faces.
		String cancelled = TestSupport.get("newOrder.faces?" + auth + "&startLati=26.58&startLongti=106.71&startAddr=C")
				.split(",")[1];
		TestSupport.get("cancel_order.faces?" + auth + "&orderId=" + cancelled);
		Backend.passwordUrls(); // cleared: the pages asked from here on

		MyOrderHistoryListActivity history = Robolectric.buildActivity(MyOrderHistoryListActivity.class).setup().get();
		final ListView lv = ((PullDownListView) history.findViewById(R.id.listView)).mListView;
		TestSupport.waitFor(() -> lv.getAdapter().getCount() == 12); // header, 10 rows, footer
		// history_orders.faces is not among the pages recorded since the clear above.
		assertFalse(Backend.passwordUrls().contains("history_orders.faces"));
		lv.performItemClick(null, 1, 0); // newest first: the cancelled order opens nothing
		assertNull(shadowOf(history).getNextStartedActivity());
		// Position 2 is the second-newest order, the last finished one, whose row opens
		// OrderFinishActivity with that order.
		lv.performItemClick(null, 2, 0);
		Intent finished = shadowOf(history).getNextStartedActivity();
		assertEquals(OrderFinishActivity.class.getName(), finished.getComponent().getClassName());
		assertEquals(id, ((TaxiOrder) finished.getSerializableExtra("taxiOrder")).getOrderId());

		history.onLoadMore(); // 12 orders: a page of 10, then 2 more, then no more
		// Ten rows plus two more, with the header and footer, make fourteen.
		TestSupport.waitFor(() -> lv.getAdapter().getCount() == 14);
		history.onLoadMore();
		TestSupport.waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());

		View reused = lv.getAdapter().getView(2, null, lv); // a finished row with a driver shown for the cancelled order
		assertFalse(((TextView) reused.findViewById(R.id.driverNameTxt)).getText().toString().isEmpty());
		// Reusing the view for position 1, the cancelled order, must clear the driver name that
		// the finished row set.
		lv.getAdapter().getView(1, reused, lv);
		assertEquals("", ((TextView) reused.findViewById(R.id.driverNameTxt)).getText().toString());
		lv.getAdapter().getView(2, reused, lv); // and again for a finished order: its call area is back
		assertEquals(View.VISIBLE, reused.findViewById(R.id.callLayout).getVisibility());

		View row = lv.getAdapter().getView(2, null, lv); // its favourite area leads to the favourite list
		row.findViewById(R.id.collectLayout).performClick();
		assertEquals(ActivityCollectList.class.getName(),
				shadowOf(history).getNextStartedActivity().getComponent().getClassName());
	}
}
