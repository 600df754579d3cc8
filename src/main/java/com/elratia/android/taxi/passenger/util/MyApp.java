/*
 * Holds the process-wide state in one Application object, which screens, services and tasks reach
 * through getApplication or the static getAppContext. onCreate must run first: it sets the static
 * instance, the main Handler and prefs, reloads the stored passenger and account, creates the
 * notification channels, prepares the SoundPool and registers ActivityTracker. ActivityTracker
 * keeps the front activity and the background flag current. Session setters write through to
 * SharedPreferences as JSON, and the address helpers read and rewrite one JSON array per change.
 * Local history lives in a SQLite table created on demand, and the UI helpers post to the main
 * thread when called from a worker.
 */
package com.elratia.android.taxi.passenger.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.androidpn.client.Constants;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.entity.Advertisement;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.im.DatabaseHelper;
import com.elratia.android.taxi.passenger.im.Msg;
import com.elratia.android.taxi.passenger.receiver.ReceiverAlarm;
import com.elratia.android.taxi.passenger.service.ServiceDriverComeTimeLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Application: session, current order and the state the screens, services and receivers
 * share. The login session, the legacy account, the launch count, the sound setting, the last
 * map position, the last read news id and the kept addresses live in the default
 * SharedPreferences (they survive a restart); chat messages and local history orders are
 * SQLite tables of the im database; everything else is in fields.
 */
public class MyApp extends Application implements Constant {

	private static final String TAG = LogUtil.makeLogTag(MyApp.class);

	// keys in prefs
	private static final String KEY_PASSENGER = "cur_passenger";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_SOUND = "sound_on_off";
	private static final String KEY_LOCAL_ADDRESS = "local_address";
	private static final String KEY_LOCAL_ADDRESS_NEXT_ID = "local_address_next_id";
	private static final String KEY_LAST_NEWS_ID = "last_news_id";

	/** Address type of the kept destinations (history); other types are the user's own places. */
	private static final String TYPE_END_ADDR = "endAddr";
	/**
	 * The cap per address type that compareLocalAddressForName applies; the oldest entries beyond
	 * it are dropped.
	 */
	private static final int MAX_END_ADDR = 20;
	/** Legacy account array: name, phone, password, type code, -, photo path, -, sex, age. */
	private static final int ACCOUNT_SIZE = 9;

	// results of compareLocalAddress
	private static final String ADDRESS_OK = "ok";
	private static final String ADDRESS_HAD = "had";
	private static final String ADDRESS_ERROR = "error";

	/** appStatus of the legacy direct call: 1 idle, 2 waiting for a driver, 3 driver accepted. */
	private static final int APP_STATUS_IDLE = 1;

	/** Map centre before any position is known: Guiyang, the code's default city. */
	private static final double DEFAULT_LATI = 26.647;
	private static final double DEFAULT_LONGI = 106.630;

	private static final String TABLE_HISTORY_ORDER = "history_order";
	/** The reservation list screen (legacy), named here so the Application does not load it. */
	private static final String RESERVATION_LIST_ACTIVITY =
			"com.elratia.android.taxi.passenger.activity.ActivityReservation";
	private static final String NOTIFICATION_CHANNEL = "passenger_notice";
	private static final String NOTIFICATION_CHANNEL_SILENT = "passenger_notice_silent";
	private static final String PREF_ALARM_PREFIX = "ALERM_ERSERVATION_ID_";

	/**
	 * Set at the start of onCreate; getAppContext returns null before that.
	 */
	private static MyApp instance;

	// ---- fields read and written directly by other classes ----
	public SharedPreferences prefs;
	public BDLocation curLocation;
	/** The Home screen, for push messages (msg 500); set by whoever shows it. */
	public HomeActivity activity01;
	public SoundPool sound;
	/**
	 * Sound id returned by SoundPool.load; stays 0 when the raw resource is missing or the pool
	 * could not be built.
	 */
	public int oldBicycle;
	/** Messages of the chat shown now. */
	public List<Msg> listMsg = new ArrayList<Msg>();
	/** Class name of the activity in front ("" when none). */
	public String currentActivity = "";
	public String userNameCurrentTalkingTo;
	/** Kind of the last socket command sent (RenrenSocket), read by the socket reader. */
	public String socketCMDType = "";
	public Socket socket;
	public boolean isNearby;
	public boolean isSuperMember;
	public Driver historyDriver;

	// ---- session and order state ----
	private Passenger curPassenger;
	private Passenger servicePassenger;
	/**
	 * After onCreate always nine non-null strings; the setters write single slots in place and
	 * then save the whole array.
	 */
	private String[] account;
	private TaxiOrder curTaxiOrder;
	private List<Driver> curDriverList;
	private List<Driver> driverList;
	private Driver driver;
	private AddressInfo curAddressInfo;
	/**
	 * getClickPayOrderIds returns this list itself, so callers change it directly; it lives in
	 * memory only.
	 */
	private final List<String> clickPayOrderIds = new ArrayList<String>();
	private String lastOrderId;
	private String noFinishOrderId;
	private String finishOrderId;
	private String cancelOrderId;
	private String carPriceOrderId;
	private String payOrder;
	private String waitingOrder;
	private String confirmOrder;
	private String driverCancel;
	private String receiveDriverResponse;
	private int orderSerial;
	private int appStatus = APP_STATUS_IDLE;
	private String startPlace;
	private String destination;
	private int tipMoney;
	private JSONObject driverJson;
	private JSONArray historyOrders;
	private JSONArray reservationOrders;
	private Advertisement advertisement;
	private int firstWaitTime;
	private int secondWaitTime;
	private int replayOrderTime;
	private int newIds;
	private String localhostFilePath;
	private String remoteUpdateVersionAddress;
	private Bitmap selectAlbumPhotoBitmap;
	private Drawable drawableInComing;
	private Drawable drawableOutGoing;
	private int receivedNetworkNotAvailableCount;

	// ---- flags ----
	private volatile boolean background = true;
	private volatile boolean homeActivity;
	private boolean autoCreatedAndVabrated;
	private boolean bUploadLocationInfo = true;

	private Handler mainHandler;
	/**
	 * Weak, so a finished activity is not held in memory; ActivityTracker updates it on resume and
	 * pause.
	 */
	private WeakReference<Activity> resumedActivity = new WeakReference<Activity>(null);
	/**
	 * Activities started and not yet stopped; when it reaches zero, background becomes true.
	 */
	private int startedActivities;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that anything created below can already use getAppContext.
		instance = this;
		mainHandler = new Handler(Looper.getMainLooper());
		// Must be set before loadPassenger and loadAccount, which both read from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		curPassenger = loadPassenger();
		account = loadAccount();
		createNotificationChannels();
		initSound();
		registerActivityLifecycleCallbacks(new ActivityTracker());
	}

	public static Context getAppContext() {
		return instance;
	}

	// ======================= session =======================

	public void SetCurPassenger(Passenger passenger) {
		curPassenger = passenger;
		SharedPreferences.Editor editor = prefs.edit();
		if (passenger == null) {
			editor.remove(KEY_PASSENGER);
		} else {
			// Stored under the keys that Passenger(JSONObject) reads, so loadPassenger restores
			// the same session after a restart.
			editor.putString(KEY_PASSENGER, passengerToJson(passenger).toString());
		}
		// commit writes synchronously on the calling thread, so the stored session has changed by
		// the time this returns.
		editor.commit();
	}

	/** The signed-in passenger; an empty one when nobody is signed in (HomeActivity reads it before any login). */
	public Passenger getCurPassenger() {
		// Returns a new empty Passenger on every call when signed out, so changes made to it are
		// not kept.
		return curPassenger != null ? curPassenger : new Passenger();
	}

	public boolean isLogin() {
		// Signed in means a passenger object is held, whatever its fields contain.
		return curPassenger != null;
	}

	/** The signed-in passenger's id as a number; 0 when nobody is signed in. */
	public int getPassengerId() {
		if (curPassenger == null || curPassenger.getId() == null) {
			return 0;
		}
		try {
			// Non-numeric ids, e.g. p12, also give 0.
			return Integer.parseInt(curPassenger.getId().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Signs out: the session and the order state of this passenger are dropped. */
	public void logout() {
		SetCurPassenger(null);
		// Only the order state listed here is cleared; the kept account, addresses and last
		// position stay.
		curTaxiOrder = null;
		curDriverList = null;
		lastOrderId = null;
		noFinishOrderId = null;
		receiveDriverResponse = null;
		waitingOrder = null;
		confirmOrder = null;
		driverCancel = null;
		payOrder = null;
	}

	private Passenger loadPassenger() {
		String json = prefs.getString(KEY_PASSENGER, null);
		if (json == null) {
			return null;
		}
		try {
			return new Passenger(new JSONObject(json));
		} catch (JSONException e) {
			// A corrupt stored value is treated as signed out.
			Log.e(TAG, "stored passenger unreadable: " + e);
			return null;
		}
	}

	/** The passenger in the keys of Passenger(JSONObject). */
	private static JSONObject passengerToJson(Passenger p) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", p.getId());
			obj.put("phoneNum", p.getPhoneNum());
			obj.put("password", p.getPassword());
			obj.put("name", p.getName());
			obj.put("sex", p.getSex());
			obj.put("iconPath", p.getIconPath());
			obj.put("money", p.getMoney());
			obj.put("score", p.getScore());
			obj.put("credits", p.getCredits());
			obj.put("couponNum", p.getCouponNum());
			obj.put("address", p.getAddress());
		} catch (JSONException e) {
			// constant keys cannot fail
		}
		return obj;
	}

	/**
	 * Legacy account: [0] name, [1] phone, [2] password, [3] type code, [5] photo path,
	 * [7] sex, [8] age ("" when unset). Name and phone default to the signed-in passenger's.
	 */
	public String[] getAccount() {
		// A copy, so writes by callers do not change the stored account; the passenger's name and
		// phone fill only empty slots 0 and 1.
		String[] copy = account.clone();
		if (curPassenger != null) {
			if (copy[0].length() == 0 && curPassenger.getName() != null) {
				copy[0] = curPassenger.getName();
			}
			if (copy[1].length() == 0 && curPassenger.getPhoneNum() != null) {
				copy[1] = curPassenger.getPhoneNum();
			}
		}
		return copy;
	}

	/** Sets the sex code of the account. */
	public void setAccount(String sex) {
		// Slot 7 of the nine-slot array; null is stored as an empty string.
		account[7] = nonNull(sex);
		saveAccount();
	}

	public void setAccount(String name, String phone, String password, String type) {
		account[0] = nonNull(name);
		account[1] = nonNull(phone);
		account[2] = nonNull(password);
		account[3] = nonNull(type);
		saveAccount();
	}

	public void setAccountAge(String age) {
		account[8] = nonNull(age);
		saveAccount();
	}

	private String[] loadAccount() {
		String[] a = new String[ACCOUNT_SIZE];
		// Starts with nine empty strings, so a missing or shorter stored array still leaves every
		// index readable.
		for (int i = 0; i < ACCOUNT_SIZE; i++) {
			a[i] = "";
		}
		String json = prefs.getString(KEY_ACCOUNT, null);
		if (json != null) {
			try {
				JSONArray arr = new JSONArray(json);
				for (int i = 0; i < ACCOUNT_SIZE && i < arr.length(); i++) {
					a[i] = arr.optString(i, "");
				}
			} catch (JSONException e) {
				Log.e(TAG, "stored account unreadable: " + e);
			}
		}
		return a;
	}

	private void saveAccount() {
		JSONArray arr = new JSONArray();
		for (String s : account) {
			arr.put(s);
		}
		// The whole array is written on each change; commit blocks until it is stored.
		prefs.edit().putString(KEY_ACCOUNT, arr.toString()).commit();
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** The system chat account (id and phone from getSysInfo); never null. */
	public Passenger getServicePassenger() {
		if (servicePassenger == null) {
			// Created once and kept, so callers can fill in the returned object and later calls
			// see it.
			servicePassenger = new Passenger();
		}
		return servicePassenger;
	}

	public void setServicePassenger(Passenger servicePassenger) {
		this.servicePassenger = servicePassenger;
	}

	public String getSystemChatInfoId() {
		return getServicePassenger().getId();
	}

	public String getSystemChatInfoPhone() {
		return getServicePassenger().getPhoneNum();
	}

	public int getLaunchCount() {
		return prefs.getInt(Constants.PREFS.START_COUNT, 0);
	}

	public void setLaunchCount(int count) {
		prefs.edit().putInt(Constants.PREFS.START_COUNT, count).commit();
	}

	// ======================= current order =======================

	/**
	 * The order being made or followed. When none is set a new empty one is created and kept, so
	 * the place screens can write into it right after setCurTaxiOrder(null).
	 */
	public TaxiOrder getCurTaxiOrder() {
		if (curTaxiOrder == null) {
			// Created and kept, so two calls in a row return the same object.
			curTaxiOrder = new TaxiOrder();
		}
		return curTaxiOrder;
	}

	public void setCurTaxiOrder(TaxiOrder taxiOrder) {
		this.curTaxiOrder = taxiOrder;
	}

	/** Drivers near the pick-up point (set by the car list task); null before the first list. */
	public List<Driver> getCurDriverList() {
		return curDriverList;
	}

	public void setCurDriverList(List<Driver> curDriverList) {
		this.curDriverList = curDriverList;
	}

	/** Drivers of the legacy driver list; null before one is loaded. */
	public List<Driver> getDriverList() {
		return driverList;
	}

	public void setDriverList(List<Driver> driverList) {
		this.driverList = driverList;
	}

	public Driver getDriver() {
		return driver;
	}

	public void setDriver(Driver driver) {
		this.driver = driver;
	}

	public String getLastOrderId() {
		return lastOrderId;
	}

	public void setLastOrderId(String lastOrderId) {
		this.lastOrderId = lastOrderId;
	}

	public String getNoFinishOrderId() {
		return noFinishOrderId;
	}

	public void setNoFinishOrderId(String noFinishOrderId) {
		this.noFinishOrderId = noFinishOrderId;
	}

	public void setFinishOrderId(String finishOrderId) {
		this.finishOrderId = finishOrderId;
	}

	public String getFinishOrderId() {
		return finishOrderId;
	}

	public String getCancelOrderId() {
		return cancelOrderId;
	}

	public void setCancelOrderId(String cancelOrderId) {
		this.cancelOrderId = cancelOrderId;
	}

	public String getCarPriceOrderId() {
		return carPriceOrderId;
	}

	public void setCarPriceOrderId(String carPriceOrderId) {
		this.carPriceOrderId = carPriceOrderId;
	}

	/** Order codes whose fare notice the user has already opened. */
	public List<String> getClickPayOrderIds() {
		return clickPayOrderIds;
	}

	/** Pay push (TaxiOrder JSON) kept while the app was in the background. */
	public String getPayOrder() {
		return payOrder;
	}

	public void setPayOrder(String payOrder) {
		this.payOrder = payOrder;
	}

	/** "Driver is coming" push (TaxiOrder JSON) kept while in the background. */
	public String getWaitingOrder() {
		return waitingOrder;
	}

	public void setWaitingOrder(String waitingOrder) {
		this.waitingOrder = waitingOrder;
	}

	/** "Passenger got on" push (TaxiOrder JSON) kept while in the background. */
	public String getConfirmOrder() {
		return confirmOrder;
	}

	public void setConfirmOrder(String confirmOrder) {
		this.confirmOrder = confirmOrder;
	}

	/** "Driver cancelled" push (TaxiOrder JSON) kept while in the background. */
	public String getDriverCancel() {
		return driverCancel;
	}

	public void setDriverCancel(String driverCancel) {
		this.driverCancel = driverCancel;
	}

	/** Driver's answer kept while in the background (accept JSON, or "0" for none). */
	public String getReceiveDriverResponse() {
		return receiveDriverResponse;
	}

	public void setReceiveDriverResponse(String receiveDriverResponse) {
		this.receiveDriverResponse = receiveDriverResponse;
	}

	/** Serial number of the next socket command (0..9999). */
	public int getOrderSerial() {
		return orderSerial;
	}

	public void setOrderSerial(int orderSerial) {
		// Negative values become 0 and larger ones wrap, e.g. 10003 is stored as 3.
		this.orderSerial = orderSerial < 0 ? 0 : orderSerial % 10000;
	}

	public int getAppStatus() {
		return appStatus;
	}

	public void setAppStatus(int appStatus) {
		this.appStatus = appStatus;
	}

	public String getStartPlace() {
		return startPlace;
	}

	public void setStartPlace(String startPlace) {
		this.startPlace = startPlace;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDestination() {
		return destination;
	}

	public void setTipMoney(int tipMoney) {
		this.tipMoney = tipMoney;
	}

	public int getTipMoney() {
		return tipMoney;
	}

	public void setDriverJson(JSONObject driverJson) {
		this.driverJson = driverJson;
	}

	/** Legacy history list (set by the history task). */
	public JSONArray getHistoryOrders() {
		return historyOrders;
	}

	public void setHistoryOrders(JSONArray historyOrders) {
		this.historyOrders = historyOrders;
	}

	/** Legacy reservation list (set by the reservation list); null before one is loaded. */
	public JSONArray getReservationOrders() {
		return reservationOrders;
	}

	public void setReservationOrders(JSONArray reservationOrders) {
		this.reservationOrders = reservationOrders;
	}

	public void setAdvertisement(Advertisement advertisement) {
		this.advertisement = advertisement;
	}

	public void setFirstWaitTime(int firstWaitTime) {
		this.firstWaitTime = firstWaitTime;
	}

	public void setSecondWaitTime(int secondWaitTime) {
		this.secondWaitTime = secondWaitTime;
	}

	public void setReplayOrderTime(int replayOrderTime) {
		this.replayOrderTime = replayOrderTime;
	}

	/** Newest news id the server announced. */
	public int getNewIds() {
		return newIds;
	}

	public void setNewIds(int newIds) {
		this.newIds = newIds;
	}

	/** Newest news id the user has opened (kept across restarts). */
	public String getLastNewsId() {
		// Defaults to "0" when nothing has been opened yet.
		return prefs.getString(KEY_LAST_NEWS_ID, "0");
	}

	public void setLastNewsId(String lastNewsId) {
		prefs.edit().putString(KEY_LAST_NEWS_ID, lastNewsId).commit();
	}

	// ======================= places and position =======================

	public BDLocation getCurLocation() {
		return curLocation;
	}

	public void setCurLocation(BDLocation location) {
		this.curLocation = location;
	}

	public AddressInfo getCurAddressInfo() {
		return curAddressInfo;
	}

	public void setCurAddressInfo(AddressInfo curAddressInfo) {
		this.curAddressInfo = curAddressInfo;
	}

	/** The last map position (kept across restarts); the default city before any is known. */
	public LatLng getLastLatiLongi() {
		// setLastLatiLongi stores both values as text; if either is missing or unparseable, the
		// default point is returned.
		String lati = prefs.getString(Constants.PREFS.LOCATION_LAST_LATITUDE, null);
		String longi = prefs.getString(Constants.PREFS.LOCATION_LAST_LONGITUDE, null);
		if (lati != null && longi != null) {
			try {
				return new LatLng(Double.parseDouble(lati), Double.parseDouble(longi));
			} catch (NumberFormatException e) {
				// fall through to the default
			}
		}
		return new LatLng(DEFAULT_LATI, DEFAULT_LONGI);
	}

	public void setLastLatiLongi(double lati, double longi) {
		// apply writes in the background, unlike the commit used elsewhere, so this is cheap to
		// call on every map move.
		prefs.edit().putString(Constants.PREFS.LOCATION_LAST_LATITUDE, String.valueOf(lati))
				.putString(Constants.PREFS.LOCATION_LAST_LONGITUDE, String.valueOf(longi))
				.apply();
	}

	/** Distance in metres between two points given as longitude, latitude. */
	public double getShortDistance(double lon1, double lat1, double lon2, double lat2) {
		return CommMethod.getShortDistance(lon1, lat1, lon2, lat2);
	}

	/** The user's own kept places (home, company, other). */
	public List<AddressInfo> getLocalAddress() {
		List<AddressInfo> own = new ArrayList<AddressInfo>();
		for (AddressInfo a : readLocalAddresses()) {
			// Type endAddr marks past destinations; every other type, including the empty one from
			// an entry without a type, counts as the user's own.
			if (!TYPE_END_ADDR.equals(a.getType())) {
				own.add(a);
			}
		}
		return own;
	}

	/** Kept places of one type, newest first (e.g. "endAddr" for past destinations). */
	public List<AddressInfo> getLocalAddress(String type) {
		List<AddressInfo> list = new ArrayList<AddressInfo>();
		for (AddressInfo a : readLocalAddresses()) {
			// A null type matches nothing, so the result is an empty list.
			if (type != null && type.equals(a.getType())) {
				list.add(a);
			}
		}
		return list;
	}

	/**
	 * Keeps the address as the user's place of its type (one per type, replacing the old one).
	 * Returns "ok" when saved, "had" when that place already has this name and position, and
	 * "error" when the address lacks type, name or position or cannot be stored.
	 */
	public String compareLocalAddress(AddressInfo addressInfo) {
		if (addressInfo == null || CommMethod.isEmpty(addressInfo.getType())
				|| CommMethod.isEmpty(addressInfo.getName())
				|| CommMethod.isEmpty(addressInfo.getLati())
				|| CommMethod.isEmpty(addressInfo.getLongi())) {
			return ADDRESS_ERROR;
		}
		try {
			List<AddressInfo> list = readLocalAddresses();
			int index = -1;
			for (int i = 0; i < list.size(); i++) {
				// Only the first entry of the type is checked, keeping one place per type.
				if (addressInfo.getType().equals(list.get(i).getType())) {
					index = i;
					break;
				}
			}
			if (index >= 0) {
				AddressInfo old = list.get(index);
				if (addressInfo.getName().equals(old.getName())
						&& addressInfo.getLati().equals(old.getLati())
						&& addressInfo.getLongi().equals(old.getLongi())) {
					// The place is unchanged, so nothing is written.
					return ADDRESS_HAD;
				}
				// The replacement keeps the old id and position in the list.
				addressInfo.setId(old.getId());
				list.set(index, addressInfo);
			} else {
				// New places take the next id from the persistent counter.
				addressInfo.setId(nextAddressId());
				list.add(addressInfo);
			}
			return writeLocalAddresses(list) ? ADDRESS_OK : ADDRESS_ERROR;
		} catch (RuntimeException e) {
			// Any runtime failure while reading or building the list reads as error rather than
			// propagating.
			Log.e(TAG, "cannot keep address: " + e);
			return ADDRESS_ERROR;
		}
	}

	/**
	 * Keeps a past destination: an entry of the same type and name is moved to the front with
	 * the new position, otherwise the address is added in front (at most 20 per type). An empty
	 * type counts as "endAddr"; addresses without name or position are not kept.
	 */
	public void compareLocalAddressForName(AddressInfo addressInfo) {
		if (addressInfo == null || CommMethod.isEmpty(addressInfo.getName())
				|| CommMethod.isEmpty(addressInfo.getLati())
				|| CommMethod.isEmpty(addressInfo.getLongi())) {
			return;
		}
		if (CommMethod.isEmpty(addressInfo.getType())) {
			// The type is also set on the caller's object.
			addressInfo.setType(TYPE_END_ADDR);
		}
		String type = addressInfo.getType();
		List<AddressInfo> list = readLocalAddresses();
		String id = null;
		for (int i = 0; i < list.size(); i++) {
			AddressInfo a = list.get(i);
			// Matched by type and name only, so the stored position is replaced by the new one.
			if (type.equals(a.getType()) && addressInfo.getName().equals(a.getName())) {
				id = a.getId();
				list.remove(i);
				break;
			}
		}
		addressInfo.setId(id != null ? id : nextAddressId());
		// Inserted at the front of the whole list, so getLocalAddress(type) returns the newest
		// first.
		list.add(0, addressInfo);
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			// Counts entries of this type in list order and removes each one past the twentieth;
			// i-- keeps the index on the element that moved up. With 21 endAddr entries, the 21st
			// is removed.
			if (type.equals(list.get(i).getType()) && ++count > MAX_END_ADDR) {
				list.remove(i--);
			}
		}
		// The result is ignored; a failed write leaves the stored list as it was.
		writeLocalAddresses(list);
	}

	private synchronized List<AddressInfo> readLocalAddresses() {
		// Each call decodes a fresh list from prefs; callers change their own copy and write it
		// back whole.
		List<AddressInfo> list = new ArrayList<AddressInfo>();
		String json = prefs.getString(KEY_LOCAL_ADDRESS, null);
		if (json == null) {
			return list;
		}
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				AddressInfo a = new AddressInfo();
				a.setId(o.optString("id", null));
				a.setName(o.optString("name", null));
				a.setLati(o.optString("lati", null));
				a.setLongi(o.optString("longi", null));
				// A missing type reads as an empty string, which getLocalAddress() counts as one
				// of the user's own places.
				a.setType(o.optString("type", ""));
				list.add(a);
			}
		} catch (JSONException e) {
			// A corrupt array returns the entries read before the bad one.
			Log.e(TAG, "kept addresses unreadable: " + e);
		}
		return list;
	}

	private synchronized boolean writeLocalAddresses(List<AddressInfo> list) {
		JSONArray arr = new JSONArray();
		try {
			for (AddressInfo a : list) {
				JSONObject o = new JSONObject();
				o.put("id", a.getId());
				o.put("name", a.getName());
				o.put("lati", a.getLati());
				o.put("longi", a.getLongi());
				o.put("type", a.getType());
				arr.put(o);
			}
		} catch (JSONException e) {
			return false;
		}
		// Returns commit's result, which compareLocalAddress turns into ok or error.
		return prefs.edit().putString(KEY_LOCAL_ADDRESS, arr.toString()).commit();
	}

	private synchronized String nextAddressId() {
		// Ids start at 1 and grow by one per call; the counter survives restarts, and removed ids
		// are never handed out again.
		int id = prefs.getInt(KEY_LOCAL_ADDRESS_NEXT_ID, 1);
		prefs.edit().putInt(KEY_LOCAL_ADDRESS_NEXT_ID, id + 1).commit();
		return String.valueOf(id);
	}

	// ======================= local tables =======================

	/**
	 * Rows of the local history order table, newest first, keyed by TABLE_HISTORY_ORDER_COL
	 * names (every value as text). Empty when there is none.
	 */
	public List<HashMap<String, String>> getLocalHistoryOrder() {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		DatabaseHelper helper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			helper = new DatabaseHelper(this, Constants.DB_NAME, Constants.DB_VERSION_NUM);
			// Creates the table if needed first, so a fresh install gives an empty list instead of
			// an SQL error.
			db = openHistoryOrders(helper);
			// create_time is an INTEGER column, so DESC sorts numerically; getString returns it as
			// digits, which parseAnyDate reads as milliseconds.
			cursor = db.query(TABLE_HISTORY_ORDER, null, null, null, null, null,
					TABLE_HISTORY_ORDER_COL.CREATE_TIME + " DESC");
			while (cursor.moveToNext()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Keys come from the cursor's column names, so every column, including _id,
					// becomes a key.
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				rows.add(row);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot read local history orders: " + e);
		} finally {
			// Closed in reverse order of opening, also after a failure.
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
			if (helper != null) {
				helper.close();
			}
		}
		return rows;
	}

	/** The database of the local history order table, the table made if missing; closed with the helper. */
	private SQLiteDatabase openHistoryOrders(DatabaseHelper helper) {
		// Opened for writing because the CREATE statement below needs write access.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY_ORDER + " ("
				+ TABLE_HISTORY_ORDER_COL.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TABLE_HISTORY_ORDER_COL.ORDER_ID + " TEXT, "
				+ TABLE_HISTORY_ORDER_COL.CAR_CODE + " TEXT, "
				+ TABLE_HISTORY_ORDER_COL.DRIVER_TEL + " TEXT, "
				+ TABLE_HISTORY_ORDER_COL.START_ADDR + " TEXT, "
				+ TABLE_HISTORY_ORDER_COL.END_ADDR + " TEXT, "
				+ TABLE_HISTORY_ORDER_COL.CREATE_TIME + " INTEGER)");
		return db;
	}

	/** Keeps a placed legacy order in the local history table: the called driver's plate and phone, the addresses, now. */
	public void saveLocalHistoryOrder(Driver driver, String startAddr, String endAddr) {
		DatabaseHelper helper = new DatabaseHelper(this, Constants.DB_NAME, Constants.DB_VERSION_NUM);
		try {
			ContentValues row = new ContentValues();
			// A null driver throws NullPointerException here; the catch only logs it and no row is
			// stored.
			row.put(TABLE_HISTORY_ORDER_COL.CAR_CODE, driver.getCarCode());
			row.put(TABLE_HISTORY_ORDER_COL.DRIVER_TEL, driver.getTel());
			row.put(TABLE_HISTORY_ORDER_COL.START_ADDR, startAddr);
			row.put(TABLE_HISTORY_ORDER_COL.END_ADDR, endAddr);
			// Current time in milliseconds, stored in the INTEGER column that getLocalHistoryOrder
			// sorts on.
			row.put(TABLE_HISTORY_ORDER_COL.CREATE_TIME, System.currentTimeMillis());
			openHistoryOrders(helper).insert(TABLE_HISTORY_ORDER, null, row);
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot store local history order: " + e);
		} finally {
			helper.close();
		}
	}

	/**
	 * Stores a chat message in the local message table (im DatabaseHelper): direction ("1" in,
	 * "2" out), the partner's phone and user type, message type ("1" text, "2" voice), the text,
	 * the unread flag ("1" unread, "2" read) and the time in milliseconds.
	 */
	public void saveMessage(String direction, String userPhoneNum, String userType,
			String msgType, String content, String unRead, long timeLong) {
		try {
			// Failures are only logged, so the caller cannot tell when a message was not stored.
			DatabaseHelper.saveMessage(this, direction, userPhoneNum, userType, msgType, content,
					unRead, timeLong);
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot store message: " + e);
		}
	}

	// ======================= flags =======================

	public boolean isBackground() {
		return background;
	}

	public void setBackground(boolean background) {
		this.background = background;
	}

	public boolean isHomeActivity() {
		return homeActivity;
	}

	public void setHomeActivity(boolean homeActivity) {
		this.homeActivity = homeActivity;
	}

	/** Whether the reservation list is the screen in front. */
	public boolean isCurrentReservationListActivity() {
		// currentActivity holds the full class name that ActivityTracker sets on resume, so the
		// compare uses the full name.
		return RESERVATION_LIST_ACTIVITY.equals(currentActivity);
	}

	/** Whether the GPS location provider is switched on. */
	public boolean isGPSLaunched() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Any exception from the provider query reads as off.
			return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Sound for answers and pushes (kept across restarts; on by default). */
	public boolean getSoundOnOff() {
		return prefs.getBoolean(KEY_SOUND, true);
	}

	public void setSoundOnOff(boolean on) {
		prefs.edit().putBoolean(KEY_SOUND, on).commit();
	}

	public void setAutoCreatedAndVabrated(boolean value) {
		this.autoCreatedAndVabrated = value;
	}

	public void setbUploadLocationInfo(boolean value) {
		this.bUploadLocationInfo = value;
	}

	public boolean isbUploadLocationInfo() {
		return bUploadLocationInfo;
	}

	/**
	 * Decides whether a dialog closes after a button click: true keeps it open (the click's
	 * dismiss is ignored), false lets it close again.
	 */
	public void setDialogVisible(DialogInterface dialog, boolean keepOpen) {
		try {
			// Sets Dialog's private mShowing to the opposite of keepOpen through reflection; if
			// the field cannot be reached, the exception is only logged and the dialog closes as
			// usual.
			Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, !keepOpen);
		} catch (Exception e) {
			Log.w(TAG, "cannot keep dialog open: " + e);
		}
	}

	public int getReceivedNetworkNotAvailableCount() {
		return receivedNetworkNotAvailableCount;
	}

	public void setReceivedNetworkNotAvailableCount(int count) {
		this.receivedNetworkNotAvailableCount = count;
	}

	public Bitmap getSelectAlbumPhotoBitmap() {
		return selectAlbumPhotoBitmap;
	}

	public void setSelectAlbumPhotoBitmap(Bitmap bitmap) {
		this.selectAlbumPhotoBitmap = bitmap;
	}

	public void setDrawableInComing(Drawable drawable) {
		this.drawableInComing = drawable;
	}

	public void setDrawableOutGoing(Drawable drawable) {
		this.drawableOutGoing = drawable;
	}

	/** Enables the get-code button. */
	public void validBtn(Button btn) {
		btn.setEnabled(true);
		btn.setBackgroundResource(R.drawable.yellow_btn_style);
	}

	/** Disables the get-code button and greys it. */
	public void invalidBtn(Button btn) {
		btn.setEnabled(false);
		btn.setBackgroundResource(R.color.gray_color);
	}

	/** Driver answer code of the legacy direct call ("1" refused, "2" accepted); else 0. */
	public int getPlainResponse(String response) {
		if (response == null) {
			return 0;
		}
		try {
			// Any other integer passes through unchanged; text that is not an integer gives 0.
			return Integer.parseInt(response.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ======================= texts =======================

	/** A time given in milliseconds (or a server date) as "MM-dd HH:mm". */
	public String formatTime(String time) {
		return formatMillis(time, "MM-dd HH:mm");
	}

	/** A time given in milliseconds (or a server date) as "MM月dd日 HH:mm". */
	public String formatTime2(String time) {
		return formatMillis(time, "MM月dd日 HH:mm");
	}

	/** A time given in milliseconds (or a server date) as "yyyy-MM-dd HH:mm". */
	public String formatTime3(String time) {
		return formatMillis(time, "yyyy-MM-dd HH:mm");
	}

	private static String formatMillis(String time, String pattern) {
		// parseAnyDate takes ten or more digits as milliseconds, or one of the server date forms.
		Date date = CommMethod.parseAnyDate(time);
		if (date == null) {
			// Anything else is returned as it came, with null as an empty string.
			return time == null ? "" : time;
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/** The driver's answer text of a legacy history order, as the server sent it. */
	public String formatDriverResponse(String response) {
		return response == null ? "" : response;
	}

	/** The order type of a legacy history order, as the server sent it. */
	public String convertOrderTypeCodeToText(String typeCode) {
		return typeCode == null ? "" : typeCode;
	}

	// ======================= user feedback =======================

	/** Shows a toast; safe from any thread. */
	public void displayToast(final String text) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyApp.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows a message with an OK button over the screen in front; with no screen in front it
	 * becomes a toast. Safe from any thread.
	 */
	public void displayAlertDialog(final String message) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// A dialog needs an activity window. resumedActivity is cleared on pause, so while
				// no screen is resumed the message falls back to a long toast.
				Activity top = resumedActivity.get();
				if (top != null && !top.isFinishing()) {
					new AlertDialog.Builder(top).setMessage(message)
							.setPositiveButton(android.R.string.ok, null).show();
				} else {
					Toast.makeText(MyApp.this, message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/** Rings the notification sound (when sound is on) and vibrates briefly. */
	public void NotificationAlert() {
		if (getSoundOnOff()) {
			try {
				Ringtone ringtone = RingtoneManager.getRingtone(this,
						RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if (ringtone != null) {
					ringtone.play();
				}
			} catch (RuntimeException e) {
				Log.w(TAG, "no notification sound: " + e);
			}
		}
		try {
			// The 300 ms vibration runs even when sound is off; a failure is only logged.
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(300);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "no vibration: " + e);
		}
	}

	/** sendNotification without extras. */
	public void sendNotification(String title, String content, String activityClassName,
			String from, int id) {
		sendNotification(title, content, activityClassName, from, id, null);
	}

	/**
	 * Posts a status-bar notification with the given id that opens the activity class. The
	 * sender's name goes in as extra "source_activity"; paramsAndValue holds further String
	 * extras as name, value, name, value, ...
	 */
	public void sendNotification(String title, String content, String activityClassName,
			String from, int id, String[] paramsAndValue) {
		Intent intent = new Intent();
		intent.setClassName(this, activityClassName);
		// NEW_TASK is needed to start an activity from the Application context; CLEAR_TOP brings
		// an existing instance forward.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("source_activity", from);
		if (paramsAndValue != null) {
			// Pairs are read two at a time, and an odd last element is skipped: {orderId, 7, x}
			// adds only orderId.
			for (int i = 0; i + 1 < paramsAndValue.length; i += 2) {
				intent.putExtra(paramsAndValue[i], paramsAndValue[i + 1]);
			}
		}
		// The notification id doubles as the request code, so each id keeps its own PendingIntent,
		// and UPDATE_CURRENT replaces its extras.
		PendingIntent pi = PendingIntent.getActivity(this, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		boolean soundOn = getSoundOnOff();
		Notification.Builder builder;
		// From API 26 on, sound comes from the channel, so the choice is made by channel; older
		// versions add default sound and vibration only when sound is on.
		if (Build.VERSION.SDK_INT >= 26) {
			builder = new Notification.Builder(this, soundOn ? NOTIFICATION_CHANNEL
					: NOTIFICATION_CHANNEL_SILENT);
		} else {
			builder = new Notification.Builder(this);
			if (soundOn) {
				builder.setDefaults(Notification.DEFAULT_ALL);
			}
		}
		builder.setSmallIcon(notificationIcon()).setContentTitle(title)
				.setContentText(content).setTicker(content).setWhen(System.currentTimeMillis())
				.setContentIntent(pi).setAutoCancel(true);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.notify(id, builder.build());
		}
	}

	private int notificationIcon() {
		int icon = getApplicationInfo().icon;
		// Falls back to a platform chat icon when the application has no icon.
		return icon != 0 ? icon : android.R.drawable.stat_notify_chat;
	}

	private void createNotificationChannels() {
		if (Build.VERSION.SDK_INT < 26) {
			return;
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		String name = getString(R.string.app_name);
		nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, name,
				NotificationManager.IMPORTANCE_DEFAULT));
		NotificationChannel silent = new NotificationChannel(NOTIFICATION_CHANNEL_SILENT, name,
				NotificationManager.IMPORTANCE_LOW);
		// A channel's sound cannot be changed once the channel exists, so a second, silent channel
		// is created instead.
		silent.setSound(null, null);
		nm.createNotificationChannel(silent);
	}

	/** Cancels the reminder alarm of a reservation and forgets that it was set. */
	public void cancelAlert(int reservationId) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), ReceiverAlarm.class);
		// FLAG_NO_CREATE returns null when no PendingIntent with this request code and an equal
		// intent exists, and then nothing is cancelled.
		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), reservationId, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (am != null && pi != null) {
			am.cancel(pi);
			pi.cancel();
		}
		// The marker for this reservation id is removed even when no alarm was found.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.remove(PREF_ALARM_PREFIX + reservationId).commit();
	}

	/** Opens the SMS editor for the number with the text filled in. */
	public void showSMS(String phoneNum, String body) {
		// A null number becomes empty, which opens the editor without a recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + nonNull(phoneNum)));
		intent.putExtra("sms_body", body);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (RuntimeException e) {
			Log.w(TAG, "no SMS app: " + e);
		}
	}

	// ======================= contacts =======================

	public boolean isExistInContacts(String phoneNum) {
		if (CommMethod.isEmpty(phoneNum)) {
			return false;
		}
		Cursor cursor = null;
		try {
			// Reading contacts needs permission; a refusal throws SecurityException, which counts
			// as not found.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNum));
			cursor = getContentResolver().query(uri,
					new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
			return cursor != null && cursor.getCount() > 0;
		} catch (RuntimeException e) {
			Log.w(TAG, "cannot read contacts: " + e);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** Adds a contact with the name and mobile number. */
	public void addContact(String phoneNum, String name) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The first insert creates a raw contact with no account; the next two take its new id
		// through back reference 0, so all three apply as one batch.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
				.build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNum)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.w(TAG, "cannot add contact: " + e);
		}
	}

	// ======================= system =======================

	/**
	 * POSTs the params, with the signed-in passenger's phoneNum and password added, to
	 * api_http_url/taxi_passenger/<page>; the trimmed reply, or null when the request failed.
	 */
	public String postAsPassenger(String page, Map<String, String> params) {
		Passenger p = getCurPassenger();
		// Changes the caller's map; when signed out, the empty Passenger's phone and password are
		// put in.
		params.put("phoneNum", p.getPhoneNum());
		params.put("password", p.getPassword());
		String url = getString(R.string.api_http_url) + "/taxi_passenger/" + page;
		String response = StreamUtil.sendHttpClientPOSTRequestString4ReturnId(url, params, "utf-8");
		// Trimmed, so replies with trailing line breaks compare equal to plain codes.
		return response == null ? null : response.trim();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Whether a service with that class name is running. */
	@SuppressWarnings("deprecation")
	public boolean isServiceRunning(String className) {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null || className == null) {
			return false;
		}
		// On Android 8 and later, this only lists the calling app's own services.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (info.service != null && className.equals(info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Starts the timer service that counts how long the accepted driver takes. */
	public void startServiceDriverComeTimeLong() {
		startService(new Intent(this, ServiceDriverComeTimeLong.class));
	}

	/** Sets the address of the newest app package (from the version check). */
	public void setRemoteUpdateVersionAddress(String remoteUpdateVersionAddress) {
		this.remoteUpdateVersionAddress = remoteUpdateVersionAddress;
	}

	/**
	 * Address of the newest app package: the one the version check set, else the
	 * newest_edition_download_url setting, else the API's apk.
	 */
	public String getRemoteUpdateVersionAddress() {
		if (!CommMethod.isEmpty(remoteUpdateVersionAddress)) {
			return remoteUpdateVersionAddress;
		}
		// Looked up by name, so a build may leave this string out; getIdentifier then returns 0.
		int id = getResources().getIdentifier("newest_edition_download_url", "string",
				getPackageName());
		if (id != 0) {
			String url = getString(id);
			if (!CommMethod.isEmpty(url)) {
				return url;
			}
		}
		return getString(R.string.api_http_url) + "/taxi_passenger/taxi_passenger_xingtu.apk";
	}

	public void setLocalhostFilePath(String localhostFilePath) {
		this.localhostFilePath = localhostFilePath;
	}

	/** Whether the downloaded package file is there and not empty. */
	public boolean isNewEditionDownloadedSuc() {
		if (localhostFilePath == null) {
			return false;
		}
		File file = new File(localhostFilePath);
		// A missing file, a directory or a zero-length file counts as not downloaded.
		return file.isFile() && file.length() > 0;
	}

	/** Hands the downloaded package to the system installer. */
	public void startInstall() {
		if (localhostFilePath == null) {
			return;
		}
		// A failure to start the installer is logged and shown to the user as a toast.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(localhostFilePath)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot start installer: " + e);
			displayToast("无法安装新版本");
		}
	}

	/** Loads a picture from the URL (call off the main thread); null when it fails. */
	public static Bitmap getHttpBitmap(String url) {
		if (CommMethod.isEmpty(url)) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(StreamUtil.CONNECT_TIMEOUT);
			conn.setReadTimeout(StreamUtil.READ_TIMEOUT);
			conn.setDoInput(true);
			// Any status except 200 gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				byte[] data = StreamUtil.readStream(in);
				// decodeByteArray returns null for bytes that are not an image, so that also gives
				// null.
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "cannot load picture " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void initSound() {
		try {
			// A failure here leaves sound null and oldBicycle at 0.
			sound = new SoundPool.Builder().setMaxStreams(2)
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION).build()).build();
			// Looked up by name, so a build without old_bicycle keeps oldBicycle at 0.
			int raw = getResources().getIdentifier("old_bicycle", "raw", getPackageName());
			if (raw != 0) {
				oldBicycle = sound.load(this, raw, 1);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "no sound pool: " + e);
		}
	}

	private void runOnMain(Runnable r) {
		// Runs at once on the main thread, keeping the order with the caller's other UI work; from
		// any other thread it is posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	/** Follows the activities: the one in front, and whether any is visible. */
	private class ActivityTracker implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			startedActivities++;
			// Any started activity puts the app in the foreground.
			background = false;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			resumedActivity = new WeakReference<Activity>(activity);
			currentActivity = activity.getClass().getName();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Cleared only when the paused activity is the one recorded, so it never wipes the
			// entry of a newer screen.
			if (resumedActivity.get() == activity) {
				resumedActivity = new WeakReference<Activity>(null);
				currentActivity = "";
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// The guard keeps the count from going negative when a stop arrives for an activity
			// started before these callbacks were registered.
			if (startedActivities > 0) {
				startedActivities--;
			}
			if (startedActivities == 0) {
				background = true;
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
