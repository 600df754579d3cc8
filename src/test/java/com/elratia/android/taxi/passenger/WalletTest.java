/*
 * Drives the passenger wallet screens under Robolectric against the Backend server. Each test
 * signs in its own passenger, sets up account data with direct server calls (recharges, finished
 * trips, a password change), then builds each screen with start() and follows the intents it
 * starts with next(). Backend.passwordUrls() returns the pages asked with the password in their
 * URL and clears that list. A test therefore calls it once to reset and again at the end, to check
 * that the screens kept the password out of the URL. Screens load asynchronously, hence
 * TestSupport.waitFor before each check of loaded data.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.activity.CouponListActivity;
import com.elratia.android.taxi.passenger.activity.ExchangeCreditActivity;
import com.elratia.android.taxi.passenger.activity.MaterialDetailActivity;
import com.elratia.android.taxi.passenger.activity.MyAcountScoreCouponMoneyActivity;
import com.elratia.android.taxi.passenger.activity.MyScoreActivity;
import com.elratia.android.taxi.passenger.activity.MyWallentActivity;
import com.elratia.android.taxi.passenger.activity.RechargeActivity;
import com.elratia.android.taxi.passenger.custom_views.PullDownListView;
import com.elratia.android.taxi.passenger.entity.Material;
import com.elratia.android.taxi.passenger.entity.Passenger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.Backend;

/** The wallet overview, coupons, credits history, exchanging credits, the demo-disabled recharge. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	/**
	 * Set by signIn and read by auth(), tripOf and the recharge test; the phone is also the key
	 * Backend.lastPayId looks payments up by.
	 */
	private String phone;
	private Passenger me;

	/** Each test signs in as its own passenger (the stand-in keeps its state for the whole run). */
	private void signIn(int n) throws Exception {
		// n picks the last two digits: signIn(1) gives 13811110031 and signIn(6) gives
		// 13811110036, so no two of these tests share an account.
		phone = "138111100" + (30 + n);
		me = TestSupport.signIn(phone, "wallet1");
	}

	/**
	 * Query parameters for the test's own direct calls. These calls put the password in the URL,
	 * so tests clear Backend.passwordUrls() after them and before checking the screens.
	 */
	private String auth() {
		return "phoneNum=" + me.getPhoneNum() + "&password=" + me.getPassword();
	}

	/**
	 * Runs the activity through the whole setup() lifecycle, so its views exist and its loads have
	 * been started when it returns.
	 */
	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Reads and consumes the next intent the activity started, failing unless it targets the
	 * expected class. The returned intent is then passed to start(), which is how a test walks
	 * from one screen to the next.
	 */
	private static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** A trip of the given fare, finished by the driver: it earns the passenger credits. */
	private void tripOf(double fare) throws Exception {
		// newOrder.faces answers with comma-separated fields, the second being the order id.
		// Backend then accepts and finishes the order, which is what credits the passenger. In
		// these tests the credits equal the fare: 80 and 25 give 105, and 150 gives 150.
		String order = TestSupport.get("newOrder.faces?" + auth() + "&startLati=26.58&startLongti=106.71&startAddr=A"
				+ "&endAddr=B&price=" + fare).split(",")[1];
		assertEquals("ok", Backend.acceptOrder(order, "1"));
		assertEquals("ok", Backend.finishOrder(order, true));
	}

	@Test
	public void walletShowsAccountAndOpensMoneyScreenThenRecharge() throws Exception {
		signIn(1);
		// The 50 recharge only counts once Backend marks its payment paid, found through the
		// phone's last pay id; the wallet then shows 50.0.
		TestSupport.get("updateAcountByRecharge.faces?" + auth() + "&payType=A&payPrice=50");
		assertEquals("ok", Backend.markPaid(Backend.lastPayId(phone)));
		tripOf(80);
		tripOf(25);
		// Clears the list, since the recharge and trip calls above all carried the password in the
		// query.
		Backend.passwordUrls();

		MyAcountScoreCouponMoneyActivity wallet = start(MyAcountScoreCouponMoneyActivity.class,
				new Intent(TestSupport.app(), MyAcountScoreCouponMoneyActivity.class));
		final TextView money = (TextView) wallet.findViewById(R.id.moneyTxt);
		TestSupport.waitFor(() -> "50.0".equals(money.getText().toString()));
		assertEquals("50.0", money.getText().toString());
		// A new account has 2 coupons, the same count couponListShowsThePassengersCoupons expects.
		assertEquals("2", ((TextView) wallet.findViewById(R.id.couponTxt)).getText().toString());
		assertEquals("105", ((TextView) wallet.findViewById(R.id.scoreTxt)).getText().toString()); // the points, not 2 trips
		assertFalse(Backend.passwordUrls().contains("getPassengerInfo.faces")); // the password goes in the body

		// The click only starts an intent; start() has to build the ledger screen from it.
		wallet.findViewById(R.id.moneyLayout).performClick();
		MyWallentActivity ledger = start(MyWallentActivity.class, next(wallet, MyWallentActivity.class));
		final ListView rows = (ListView) ledger.findViewById(R.id.listview);
		TestSupport.waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("50.0", ((TextView) ledger.findViewById(R.id.moneyTxt)).getText().toString());
		// The demo behaviour of the recharge screen itself is checked in
		// rechargeOnlyShowsTheDemoNotice.
		ledger.findViewById(R.id.rechargeBtn).performClick();
		next(ledger, RechargeActivity.class);
	}

	@Test
	public void couponListShowsThePassengersCoupons() throws Exception {
		signIn(2);
		Backend.passwordUrls(); // cleared: the pages asked from here on
		MyAcountScoreCouponMoneyActivity wallet = start(MyAcountScoreCouponMoneyActivity.class,
				new Intent(TestSupport.app(), MyAcountScoreCouponMoneyActivity.class));
		wallet.findViewById(R.id.couponLayout).performClick();
		CouponListActivity coupons = start(CouponListActivity.class, next(wallet, CouponListActivity.class));
		final ListView list = (ListView) coupons.findViewById(R.id.listview);
		// Waits for the adapter to be set. After that, the adapter already holds both coupons and
		// nonContentLayout, the empty-list notice, is hidden.
		TestSupport.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, coupons.findViewById(R.id.nonContentLayout).getVisibility());
		assertFalse(Backend.passwordUrls().contains("myCouponList.faces"));
	}

	@Test
	public void scoreScreenListsCreditsEarnedOrShowsNone() throws Exception {
		signIn(3);
		Backend.passwordUrls();
		// A passenger with no trips has no credit rows, so the empty notice becomes visible.
		MyScoreActivity empty = start(MyScoreActivity.class, new Intent(TestSupport.app(), MyScoreActivity.class));
		final View none = empty.findViewById(R.id.nonContentLayout);
		TestSupport.waitFor(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, none.getVisibility());

		tripOf(30);
		MyAcountScoreCouponMoneyActivity wallet = start(MyAcountScoreCouponMoneyActivity.class,
				new Intent(TestSupport.app(), MyAcountScoreCouponMoneyActivity.class));
		wallet.findViewById(R.id.scoreLayout).performClick();
		MyScoreActivity score = start(MyScoreActivity.class, next(wallet, MyScoreActivity.class));
		// PullDownListView keeps its inner ListView in mListView. That list has header views, so
		// its adapter is a HeaderViewListAdapter, and only the wrapped adapter counts the data
		// rows alone.
		final ListView list = ((PullDownListView) score.findViewById(R.id.listView)).mListView;
		final ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		TestSupport.waitFor(() -> rows.getCount() > 0);
		// Builds the first row view straight from the adapter: one trip of 30 gives an amount of
		// +30 and a balance of 30.
		View row = rows.getView(0, null, list);
		assertEquals("+30", ((TextView) row.findViewById(R.id.amountTxt)).getText().toString());
		assertEquals("30", ((TextView) row.findViewById(R.id.balanceTv)).getText().toString());
		assertEquals(View.GONE, score.findViewById(R.id.nonContentLayout).getVisibility()); // no "nothing here" over the list

		// rows was taken once, so the test relies on the screen reusing the same adapter. Refresh
		// empties it at once (count 0), then refills page 1 with the one row.
		score.onRefresh(); // pulled down: page 1 again
		assertEquals(0, rows.getCount());
		TestSupport.waitFor(() -> rows.getCount() == 1);
		assertEquals(1, rows.getCount());
		// Page 2 holds nothing, so the toast says there is no more data and the single row stays.
		score.onLoadMore(); // page 2 is empty
		TestSupport.waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows.getCount());
		// Neither the list pages nor the passenger-info refresh may have carried the password in
		// the URL.
		String urls = Backend.passwordUrls();
		assertFalse(urls.contains("integral_detail_list.faces") || urls.contains("getPassengerInfo.faces"));
	}

	/**
	 * Kept by exchangeScreen so exchangeSpendsCreditsAndReturnsOk can feed the exchange result
	 * back into detail with the same intent that started the exchange screen.
	 */
	private MaterialDetailActivity detail;
	private Intent toExchange;

	/** The credit-shop item of that id, as a row hands it to its detail screen. */
	private static Material item(String materialId) {
		Material item = new Material();
		item.setId(materialId);
		return item;
	}

	/** The item's detail screen, then its exchange screen. */
	private ExchangeCreditActivity exchangeScreen(Intent toDetail) throws Exception {
		detail = start(MaterialDetailActivity.class, toDetail);
		TestSupport.waitFor(() -> detail.findViewById(R.id.submitBtn).isEnabled());
		detail.findViewById(R.id.submitBtn).performClick();
		toExchange = next(detail, ExchangeCreditActivity.class);
		return start(ExchangeCreditActivity.class, toExchange);
	}

	/**
	 * Reads the balance directly from the server. This call itself puts the password in the URL,
	 * so a test must check passwordUrls() before calling it.
	 */
	private int credits() throws Exception {
		return new JSONObject(TestSupport.get("getPassengerInfo.faces?" + auth())).getJSONObject("passenger")
				.getInt("credits");
	}

	@Test
	public void exchangeSpendsCreditsAndReturnsOk() throws Exception {
		signIn(4);
		// 150 credits; item 2 costs 100, so 50 should remain after the exchange.
		tripOf(150);
		MyScoreActivity score = start(MyScoreActivity.class, new Intent(TestSupport.app(), MyScoreActivity.class));
		// lookDetail is called directly with a bare Material instead of through a list row.
		score.lookDetail(item("2")); // as a credit-shop row calls it
		Intent toDetail = next(score, MaterialDetailActivity.class);
		final ExchangeCreditActivity exchange = exchangeScreen(toDetail);
		assertEquals("100", ((TextView) exchange.findViewById(R.id.materialCreditTxt)).getText().toString());
		((TextView) exchange.findViewById(R.id.receiverEdit)).setText("Wang");
		((TextView) exchange.findViewById(R.id.addressEdit)).setText("Guiyang Road 1");
		// Cleared after setup, so the check below sees only what the exchange click caused.
		Backend.passwordUrls();
		exchange.findViewById(R.id.duihuanLayout).performClick();
		TestSupport.waitFor(() -> exchange.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(exchange).getResultCode());
		// This check must come before credits(), which would add getPassengerInfo.faces to the
		// list on its own.
		assertFalse(Backend.passwordUrls().contains("getPassengerInfo.faces")); // GetClientDetailTask's refresh
		assertEquals(50, credits());
		// The app's cached passenger was refreshed as well, not only the server balance.
		assertEquals("50", TestSupport.app().getCurPassenger().getCredits());

		// Passes the results back up the chain by hand. The exchange returns RESULT_OK to detail,
		// which then finishes. Detail's result code then reaches score, which shows the 50 credits
		// left.
		shadowOf(detail).receiveResult(toExchange, shadowOf(exchange).getResultCode(), shadowOf(exchange).getResultIntent());
		assertTrue(detail.isFinishing());
		shadowOf(score).receiveResult(toDetail, shadowOf(detail).getResultCode(), null);
		assertEquals("50", ((TextView) score.findViewById(R.id.scoreValue)).getText().toString()); // the credits left
	}

	@Test
	public void exchangeRefusedWithoutReceiverOrPhoneOrEnoughCredits() throws Exception {
		signIn(5);
		// 150 credits against item 1's price of 200, so even a complete form must be refused.
		tripOf(150);
		final ExchangeCreditActivity exchange = exchangeScreen(new Intent(TestSupport.app(), MaterialDetailActivity.class)
				.putExtra("material", item("1"))); // 200 credits
		((TextView) exchange.findViewById(R.id.addressEdit)).setText("Guiyang Road 1");
		((TextView) exchange.findViewById(R.id.receiverEdit)).setText("");
		// First an empty receiver, then a filled receiver with an empty mobile; each click must be
		// stopped on the form.
		exchange.findViewById(R.id.duihuanLayout).performClick();
		((TextView) exchange.findViewById(R.id.receiverEdit)).setText("Wang");
		((TextView) exchange.findViewById(R.id.mobileEdit)).setText("");
		exchange.findViewById(R.id.duihuanLayout).performClick();
		// A click that sent a request would have shown a dialog, so null proves both clicks were
		// stopped before sending.
		assertNull(ShadowDialog.getLatestDialog()); // neither click sends anything

		((TextView) exchange.findViewById(R.id.mobileEdit)).setText(phone);
		// With every field filled the request is sent and its dialog closes. The screen stays
		// open, and the server still holds 150 credits because 150 is less than 200.
		exchange.findViewById(R.id.duihuanLayout).performClick();
		final Dialog sending = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !sending.isShowing());
		assertFalse(sending.isShowing());
		assertFalse(exchange.isFinishing());
		assertEquals(150, credits());
	}

	@Test
	public void rechargeOnlyShowsTheDemoNotice() throws Exception {
		signIn(6);
		Backend.passwordUrls();
		RechargeActivity recharge = start(RechargeActivity.class, new Intent(TestSupport.app(), RechargeActivity.class));
		// Choosing 500 and pressing recharge shows a ProgressDialog first. ProgressDialog is
		// itself an AlertDialog, so the wait skips past it to the real notice.
		recharge.findViewById(R.id.btn500).performClick();
		recharge.findViewById(R.id.rechargeBtn).performClick();
		TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		// The notice says recharging is suspended in the demo version, and no payment id was
		// created for this phone.
		assertEquals("演示版暂停充值功能！", shadowOf(notice).getMessage().toString());
		assertEquals(null, Backend.lastPayId(phone));
		// The balance text gets its currency sign only after the account has loaded.
		TestSupport.waitFor(() -> ((TextView) recharge.findViewById(R.id.moneyTv)).getText().toString().startsWith("￥"));
		assertFalse(Backend.passwordUrls().contains("getPassengerInfo.faces"));

		// the password was changed elsewhere: the server answers login_error, the wait ends
		TestSupport.get("update_passenger_info.faces?phoneNum=" + phone + "&type=2&value=" + me.getPassword() + "0");
		// The new screen still uses the old password, so its load is refused. The waiting dialog
		// shown during setup must close with a login-failed toast while the screen stays open.
		RechargeActivity stale = start(RechargeActivity.class, new Intent(TestSupport.app(), RechargeActivity.class));
		final Dialog waiting = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> "登录失败。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("登录失败。", ShadowToast.getTextOfLatestToast());
		assertFalse(waiting.isShowing());
		assertFalse(stale.isFinishing());
	}
}
