/*
 * Checks the rules of CommMethod, MD5Util, MD5 and MyApp that callers depend on: money and date
 * formats that screens parse back, and the blank and money checks. It also covers the password
 * digest, how own places and past destinations are stored, the fresh current order after a reset,
 * and the launch counter kept across a new Application instance. Each test calls the helpers
 * directly, on the test application from TestSupport.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.MD5;
import com.elratia.android.taxi.passenger.util.MD5Util;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

/** The rules the core classes carry, as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void moneyIsFormattedAsTheScreensParseItBack() {
		// OrderComfirmActivity/OrderWaitingActivity: two decimals (null or "" pattern); the pay panels: one
		assertEquals("12.50", CommMethod.convertMoneyString(12.5, null));
		assertEquals("3.00", CommMethod.convertMoneyString(3, ""));
		assertEquals("1234.00", CommMethod.convertMoneyString(1234, null)); // no grouping: parsed with parseDouble
		// One decimal: 12.34 becomes "12.3".
		assertEquals("12.3", CommMethod.convertMoney1StringCN(12.34));
		// Both formats pass isMoney, so what a screen writes it can read back as money.
		assertTrue(CommMethod.isMoney(CommMethod.convertMoneyString(1234, null)));
		assertTrue(CommMethod.isMoney(CommMethod.convertMoney1StringCN(12.34)));
	}

	@Test
	public void isEmptyAndIsMoney() {
		assertTrue(CommMethod.isEmpty(null));
		assertTrue(CommMethod.isEmpty(" "));
		assertTrue(CommMethod.isEmpty("null")); // a JSON null read as text
		assertFalse(CommMethod.isEmpty("0"));

		for (String money : new String[] { "0", "12", "12.5", "12.50" }) {
			assertTrue(money, CommMethod.isMoney(money));
		}
		// Rejected are null, empty, letters, a minus sign, more than two decimals, a grouping
		// comma and no digit before the point.
		for (String no : new String[] { null, "", "abc", "-1", "12.345", "1,000", ".5" }) {
			assertFalse(no, CommMethod.isMoney(no));
		}
	}

	@Test
	public void datesRoundTripInTheScreensPatterns() {
		// ReserveActivity: the picker's "yyyy-MM-dd HH:mm" is kept as such and shown as "MM月dd日 HH:mm"
		Date d = CommMethod.convertStrToDate("2026-08-12 14:30", "yyyy-MM-dd HH:mm");
		assertEquals("2026-08-12 14:30", CommMethod.formatDate(d, "yyyy-MM-dd HH:mm"));
		assertEquals("08\u670812\u65e5 14:30", CommMethod.getDateStr(d));
		// Text that does not fit the pattern gives null rather than an exception.
		assertNull(CommMethod.convertStrToDate("tomorrow", "yyyy-MM-dd HH:mm"));
		assertEquals("", CommMethod.formatDate(null, "yyyy-MM-dd"));

		// server times in milliseconds; ActivityReservationDetail2 cuts formatTime at 6 into date and time
		MyApp app = TestSupport.app();
		String millis = String.valueOf(d.getTime());
		// formatTime drops the year, as "MM-dd HH:mm", while formatTime3 keeps it.
		assertEquals("08-12 14:30", app.formatTime(millis));
		assertEquals("2026-08-12 14:30", app.formatTime3(millis));
	}

	@Test
	public void md5IsTheUppercaseHexThatLoginSends() {
		String md5 = MD5Util.getMD5String("123456").toUpperCase();
		assertEquals("E10ADC3949BA59ABBE56E057F20F883E", md5);
		assertTrue(md5.equalsIgnoreCase(MD5.makeMD5Str("123456"))); // the legacy name is the same digest
	}

	@Test
	public void localAddressCompareResults() {
		MyApp app = TestSupport.app();
		// "ok" saves a new place; the same type, name and position again answers "had".
		assertEquals("ok", app.compareLocalAddress(address("home", "Home A", "26.6")));
		assertEquals("had", app.compareLocalAddress(address("home", "Home A", "26.6")));
		assertEquals("ok", app.compareLocalAddress(address("home", "Home B", "26.7"))); // replaces the old home
		// A place without coordinates answers "error" and is not stored.
		assertEquals("error", app.compareLocalAddress(address("company", "Work", null)));
		List<AddressInfo> own = app.getLocalAddress();
		// Only one own place is left: the second home replaced the first, and the one without
		// coordinates was refused.
		assertEquals(1, own.size());
		assertEquals("Home B", own.get(0).getName());

		// past destinations (ReserveActivity, OrderComfirmActivity): one entry per name, newest first
		app.compareLocalAddressForName(address(null, "Station", "26.5"));
		app.compareLocalAddressForName(address(null, "Airport", "26.4"));
		app.compareLocalAddressForName(address(null, "Station", "26.5"));
		List<AddressInfo> ends = app.getLocalAddress("endAddr");
		// Station is added twice but kept once and, as the latest, moves to the front.
		assertEquals(2, ends.size());
		assertEquals("Station", ends.get(0).getName());
		assertEquals(1, app.getLocalAddress().size()); // kept apart from the own places
	}

	@Test
	public void curTaxiOrderIsFreshAfterNull() {
		MyApp app = TestSupport.app();
		// After setCurTaxiOrder(null) the next get creates a new empty order, and later gets
		// return that same object, so writes through one get are seen by the next.
		TaxiOrder old = app.getCurTaxiOrder();
		old.setStartAddr("old start");
		app.setCurTaxiOrder(null); // ReserveActivity, then its place screens write into getCurTaxiOrder()
		TaxiOrder fresh = app.getCurTaxiOrder();
		assertNotNull(fresh);
		assertNotSame(old, fresh);
		assertNull(fresh.getStartAddr());
		fresh.setStartAddr("new start");
		assertSame(fresh, app.getCurTaxiOrder());
		assertEquals("new start", app.getCurTaxiOrder().getStartAddr());
	}

	@Test
	public void launchCountSurvivesARestart() throws Exception {
		MyApp app = TestSupport.app();
		// Starting from the fresh test application, two increments store 2.
		app.setLaunchCount(app.getLaunchCount() + 1);
		app.setLaunchCount(app.getLaunchCount() + 1);

		MyApp restarted = new MyApp(); // a new process' Application on the same storage
		// attachBaseContext is protected in ContextWrapper, so reflection attaches the old base
		// context; the new MyApp then reads the same stored data in onCreate.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(restarted, app.getBaseContext());
		restarted.onCreate();
		assertEquals(2, restarted.getLaunchCount());
	}

	/**
	 * The longitude is set only when the latitude is, so a null latitude gives a place with no
	 * coordinates.
	 */
	private static AddressInfo address(String type, String name, String lati) {
		AddressInfo a = new AddressInfo();
		a.setType(type);
		a.setName(name);
		a.setLati(lati);
		a.setLongi(lati == null ? null : "106.6");
		return a;
	}
}
