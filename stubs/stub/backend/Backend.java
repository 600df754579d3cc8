/*
 * Stand-in backend for the taxi passenger app (not the real server), written from the client's own calls
 * (the tasks and screens under src/main/java). One entry point: start()/stop() (idempotent, fixed loopback
 * ports) and main().
 *  - HTTP on 127.0.0.1:18080, base /api: one tolerant dispatcher for /taxi_passenger/<name>.faces|.jsp|.html
 *    (also inside the query, as the app's base "http://127.0.0.1:18080/api?" puts it there), module=M&action=A
 *    in the query or a form body, /driver/<action> (the driver's side) and /test/<action>; always 200, UTF-8.
 *  - the order socket on 127.0.0.1:6222 (OrderSocket), XMPP order events through the local prosody (Xmpp), and the
 *    androidpn pushes (legacy direct calls, carpool reservations) as XMPP headlines from the push account (Xmpp.push).
 *  - the driver's actions as static methods (a driver app can't be had) and test look-ups (SMS code, payments).
 * Payments stay unpaid unless a test calls markPaid.
 */
package stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class Backend {

	public static final int HTTP_PORT = 18080;
	/** The app's api_http_url / api_https_url. */
	public static final String BASE = "http://127.0.0.1:" + HTTP_PORT + "/api?";

	private static Store store;
	private static HttpServer http;
	private static OrderSocket socket;
	/** Another instance (other class loader or JVM) already serves the ports: calls go to it over HTTP. */
	private static boolean remote;

	private Backend() {
	}

	// ================= start / stop =================

	/** Starts the HTTP server, the order socket and (through stubs/prosody/start.sh) prosody; does nothing if running. */
	public static synchronized void start() {
		if (http != null || remote) {
			return;
		}
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 50);
		} catch (BindException e) {
			log("port " + HTTP_PORT + " is taken: using the stand-in that serves it");
			remote = true;
			return;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		try {
			store = new Store();
		} catch (RuntimeException e) {
			http.stop(0);
			http = null;
			throw e;
		}
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.setExecutor(Executors.newCachedThreadPool(OrderSocket.daemon("stub-http")));
		http.start();
		try {
			socket = new OrderSocket(store);
		} catch (IOException e) {
			log("order socket port " + OrderSocket.PORT + " not available: " + e);
		}
		Xmpp.ensureServer();
		log("serving " + BASE + " and the order socket on 127.0.0.1:" + OrderSocket.PORT);
	}

	/** Stops the servers and forgets all state (a later start() begins afresh). */
	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}
		Xmpp.stop();
		store = null;
		remote = false;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		log("drivers act through http://127.0.0.1:" + HTTP_PORT + "/driver/<action>?...; Ctrl-C stops");
		Thread.currentThread().join();
	}

	static void log(String s) {
		System.out.println("[stub-backend] " + s);
	}

	// ================= test look-ups =================

	/** The code last sent by SMS to phone (what the app's user would type), or null. */
	public static String lastSmsCode(String phone) {
		String s = call("/test/sms", "phone", phone);
		return s.length() == 0 ? null : s;
	}

	/** Id of the passenger's newest payment (trip, bond, recharge), or null. */
	public static String lastPayId(String phone) {
		String s = call("/test/payid", "phone", phone);
		return s.length() == 0 ? null : s;
	}

	/** A test marks an account invalid (login answers account_invalid, account calls forbidden) or valid again. */
	public static String setAccountValid(String phone, boolean valid) {
		return call("/test/valid", "phone", phone, "valid", String.valueOf(valid));
	}

	/** The chat texts the driver's XMPP account has received, one "<from jid> <body>" a line. */
	public static String driverInbox(String driverTel) {
		return call("/test/xmpp_inbox", "driverTel", driverTel);
	}

	/** The requests whose URL carried a password since the last call, one a line (the page or module/action). */
	public static String passwordUrls() {
		return call("/test/password_urls");
	}

	/** A test declares a payment paid; only then does it take effect. "ok" or "error: ...". */
	public static String markPaid(String payId) {
		return call("/test/paid", "payId", payId);
	}

	// ================= the driver's side (also GET /driver/<action>?...) =================

	/** The driver takes a waiting order: status 3, XMPP accept_order, socket answer 01 (a direct call: push
	 *  responseForNewOrder@id@driver@2; a reservation: also push reservation_order@id@plate@name). */
	public static String acceptOrder(String orderId, String driverId) {
		return call("/driver/accept", "orderId", orderId, "driverId", driverId);
	}

	/** Nobody takes a waiting socket order: socket answer 00; the order stays open for the passenger to cancel or send again. */
	public static String noDriver(String orderId) {
		return call("/driver/no_driver", "orderId", orderId);
	}

	/** The called driver turns a direct call down: cancelled, push driver_is_busy if busy, else responseForNewOrder@…@1. */
	public static String refuseCall(String orderId, boolean busy) {
		return call("/driver/refuse", "orderId", orderId, "busy", String.valueOf(busy));
	}

	/** The driver writes a chat text to the passenger over XMPP (no order event). */
	public static String driverChat(String driverTel, String phone, String text) {
		return call("/driver/chat", "driverTel", driverTel, "phone", phone, "text", text);
	}

	/** The driver's car moves (seen by query_driver_location, GetDriverInfoByTerminal, track history). */
	public static String moveDriver(String driverId, double lat, double lng) {
		return call("/driver/move", "driverId", driverId, "lat", String.valueOf(lat), "lng", String.valueOf(lng));
	}

	/** The driver is at the pickup point: XMPP driver_go_to_get_passenger. */
	public static String arrive(String orderId) {
		return call("/driver/arrive", "orderId", orderId);
	}

	/** The passenger got on: status 4, XMPP driver_confirm_get_on (a direct call: push confirm_get_on). */
	public static String confirmGetOn(String orderId) {
		return call("/driver/confirm_get_on", "orderId", orderId);
	}

	/** The driver sets the fare (price <= 0: by the fare rule from km): XMPP pay_order, socket fare. */
	public static String setFare(String orderId, double price, double km) {
		return call("/driver/set_fare", "orderId", orderId, "price", String.valueOf(price), "km", String.valueOf(km));
	}

	/** The driver cancels a taken order: status 2, XMPP driver_cancel_order, socket cancel (a direct call: push cancel;
	 *  a reservation: also push cancel_reservation_order@id@plate@name). */
	public static String driverCancel(String orderId, String reason) {
		return call("/driver/cancel", "orderId", orderId, "reason", reason);
	}

	/** The driver ends the trip (cash: payType C, paid in cash): status 1, credits, XMPP pay_order, socket finish. */
	public static String finishOrder(String orderId, boolean cash) {
		return call("/driver/finish", "orderId", orderId, "cash", String.valueOf(cash));
	}

	private static String call(String path, String... kv) {
		StringBuilder q = new StringBuilder(path).append('?');
		for (int i = 0; i + 1 < kv.length; i += 2) {
			q.append(kv[i]).append('=').append(enc(kv[i + 1])).append('&');
		}
		if (store == null && !remote) {
			start();
		}
		try {
			if (!remote) {
				return new String(dispatch("GET", q.toString(), "").body, "UTF-8");
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP_PORT + q).openConnection();
			return new String(readAll(c.getInputStream()), "UTF-8").trim();
		} catch (IOException e) {
			return "error: " + e;
		}
	}

	// ================= HTTP =================

	private static final class Reply {
		final String type;
		final byte[] body;

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	private static Reply text(String s) {
		return new Reply("text/plain; charset=UTF-8", utf8(s));
	}

	private static Reply json(Object o) {
		return new Reply("application/json; charset=UTF-8", utf8(Json.write(o)));
	}

	private static Reply html(String title, String body) {
		return new Reply("text/html; charset=UTF-8", utf8("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>"
				+ title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>"));
	}

	private static void serve(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String target = ex.getRequestURI().getRawPath()
					+ (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
			String body = new String(readAll(ex.getRequestBody()), "ISO-8859-1");
			r = dispatch(ex.getRequestMethod(), target, body);
			log(ex.getRequestMethod() + " " + shorten(target) + " -> " + shorten(new String(r.body, "UTF-8")));
		} catch (RuntimeException e) {
			log("error on " + ex.getRequestURI() + ": " + e);
			e.printStackTrace();
			r = text("error");
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(200, r.body.length == 0 ? -1 : r.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(r.body);
		out.close();
	}

	/** The tolerant dispatcher for every URL style the app's tasks build on R.string.api_http_url. */
	private static Reply dispatch(String method, String target, String body) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		String res = null, kind = null;
		int at = target.indexOf("/taxi_passenger/");
		if (at >= 0) {
			kind = "faces";
			res = target.substring(at + "/taxi_passenger/".length());
		} else if (target.startsWith("/driver/") || target.startsWith("/test/")) {
			kind = target.substring(1, target.indexOf('/', 1));
			res = target.substring(kind.length() + 2);
		}
		if (res != null) {
			int q = res.indexOf('?');
			if (q >= 0) {
				pairs(p, res.substring(q + 1));
				res = res.substring(0, q);
			}
		} else if (target.indexOf('?') >= 0) {
			pairs(p, target.substring(target.indexOf('?') + 1));
		}
		if (p.containsKey("password")) {
			synchronized (store) {
				store.passwordUrls.add(res != null ? res : v(p, "module") + "/" + v(p, "action"));
			}
		}
		if (body != null && body.length() > 0) {
			pairs(p, body);
		}
		synchronized (store) {
			if ("faces".equals(kind)) {
				return faces(res, p);
			} else if ("driver".equals(kind)) {
				return driver(res, p);
			} else if ("test".equals(kind)) {
				return test(res, p);
			} else if (p.containsKey("module")) {
				return module(p.get("module") + "/" + p.get("action"), p);
			}
		}
		return text("error");
	}

	private static void pairs(Map<String, String> p, String s) {
		for (String pair : s.split("[&?]")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			p.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
		}
	}

	/** First present value among the given parameter names (the app spells one value several ways). */
	private static String v(Map<String, String> p, String... names) {
		for (String n : names) {
			if (p.get(n) != null) {
				return p.get(n).trim();
			}
		}
		return null;
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0 || "null".equals(s);
	}

	private static Store.Passenger auth(Map<String, String> p) {
		return store.auth(v(p, "phoneNum", "phone_num", "PhoneNo", "phone"), v(p, "password", "pwd"));
	}

	private static String phoneOf(Map<String, String> p) {
		String phone = v(p, "phoneNum", "phone_num", "PhoneNo", "phone");
		return phone != null && phone.matches("1\\d{10}") ? phone : null;
	}

	/** An order of this passenger, or null. */
	private static Store.Order own(Store.Passenger pa, Map<String, String> p) {
		Store.Order o = store.order(v(p, "orderId", "orderID", "id"));
		return o != null && pa != null && o.phone.equals(pa.phone) ? o : null;
	}

	private static void sms(String phone) {
		String code = store.newSmsCode(phone);
		log("SMS to " + phone + ": your verification code is " + code);
	}

	private static <T> List<T> page(List<T> all, Map<String, String> p) {
		int size = (int) Store.num(v(p, "pageSize"), 10), cur = (int) Store.num(v(p, "curPage"), 1);
		int from = Math.max(0, (cur - 1) * size);
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + Math.max(1, size)));
	}

	private static Map<String, Object> wrapPassenger(Store.Passenger pa) {
		return Json.obj("passenger", store.passengerJson(pa));
	}

	// ---- /taxi_passenger/<name> ----

	private static Reply faces(String res, Map<String, String> p) {
		if (res.indexOf('/') > 0 || res.endsWith(".apk") || res.endsWith(".png") || res.endsWith(".jpg")) {
			return file(res);
		}
		String name = res.replaceFirst("\\.(faces|jsp|html|htm|do)$", "").toLowerCase(Locale.US);
		Store.Passenger pa = auth(p);
		String phone = phoneOf(p);
		switch (name) {
		case "send_sms":
			if (phone == null) {
				return text("error");
			}
			sms(phone);
			return text("ok");
		case "chk_phone_num":
			if (phone == null) {
				return text("error");
			}
			if (store.passenger(phone) != null) {
				return text("phone_num_exists");
			}
			sms(phone);
			return text("ok");
		case "registe_android": {
			String pw = v(p, "password");
			if (phone == null || empty(pw)) {
				return text("error");
			}
			if (store.passenger(phone) != null) {
				return text("phone_num_exists");
			}
			if (!store.useSmsCode(phone, v(p, "verificationCode", "code", "key"))) {
				return text("code_error");
			}
			Store.Passenger np = store.newPassenger(phone, pw.toUpperCase(Locale.US));
			Xmpp.register(phone + "p", np.password);
			log("registered passenger " + np.id + " " + phone);
			return json(store.passengerJson(np));
		}
		case "login": {
			Store.Passenger known = store.passenger(v(p, "phoneNum", "phone_num"));
			if (known == null) {
				return text("no_account");
			} else if (!known.valid) {
				return text("account_invalid");
			} else if (pa == null) {
				return text("password_error");
			}
			Xmpp.register(pa.phone + "p", pa.password);
			return json(wrapPassenger(pa));
		}
		case "login_by_code": {
			if (phone == null || !store.useSmsCode(phone, v(p, "verificationCode", "code"))) {
				return text("code_error");
			}
			Store.Passenger cp = store.passenger(phone);
			if (cp == null) {
				cp = store.newPassenger(phone, store.randomPassword());
			} else if (!cp.valid) {
				return text("account_invalid");
			}
			Xmpp.register(phone + "p", cp.password);
			return json(wrapPassenger(cp));
		}
		case "reset_password": {
			Store.Passenger rp = store.passenger(phone);
			String pw = v(p, "password", "newPassword");
			if (rp == null) {
				return text("no_account");
			} else if (empty(pw) || !store.useSmsCode(phone, v(p, "verificationCode", "code"))) {
				return text("code_error");
			}
			rp.password = pw.toUpperCase(Locale.US);
			Xmpp.register(phone + "p", rp.password);
			return text("ok");
		}
		case "update_passenger_info": {
			// the forgot-password screen's UpdateUserInfoTask: type 2 = new password (MD5-upper) for phoneNum
			Store.Passenger up = store.passenger(phone);
			if (up == null || !"2".equals(v(p, "type")) || empty(v(p, "value"))) {
				return text("error");
			}
			up.password = v(p, "value").toUpperCase(Locale.US);
			Xmpp.register(phone + "p", up.password);
			return text("ok");
		}
		case "register_passenger": {
			// legacy TaskRegister: phone_num, password (MD5 hex), real_name
			String pw = v(p, "password");
			if (phone == null || empty(pw)) {
				return text("error");
			} else if (store.passenger(phone) != null) {
				return text("phone_num_exists");
			}
			Store.Passenger lp = store.newPassenger(phone, pw.toUpperCase(Locale.US));
			if (!empty(v(p, "real_name"))) {
				lp.name = v(p, "real_name");
			}
			Xmpp.register(phone + "p", lp.password);
			return text("ok");
		}
		case "getsysinfo": {
			int newest = 0;
			for (int i = 1; store.data.containsKey("news." + i); i++) {
				newest = i;
			}
			return json(Json.obj("passengerId", Integer.parseInt(store.get("system.passengerId", "1")), "phoneNum",
					store.get("system.phone", "10000000000"), "orderWaitTime", store.get("system.orderWaitTime", "50,30"),
					"replayOrderTime", store.get("system.replayOrderTime", "3"), "newsId", String.valueOf(newest)));
		}
		case "newest_version_no":
			return json(store.versionJson(BASE));
		case "versioninfo":
			return html("V" + store.get("version.no", "1.0"), "<p>" + store.get("version.introductions", "").replace("\n", "<br/>") + "</p>");
		case "feescale": // Activitycharge: the fare rule that store.fare applies
			return html("收费标准", "<p>起步价 " + store.get("fare.start", "8") + " 元（" + store.get("fare.startKm", "3")
					+ " 公里内）</p><p>超出部分 " + store.get("fare.perKm", "2") + " 元/公里</p>");
		case "newsshow": {
			String n = "news." + (int) Store.num(v(p, "newsId"), 0);
			if (!store.data.containsKey(n)) {
				return html("", "<p>-</p>");
			}
			String[] f = store.field(n);
			return html(f[0], f.length > 1 ? f[1] : "");
		}
		case "nearby_drivers":
			return json(nearby(v(p, "lat", "latitude", "lati"), v(p, "lng", "longitude", "longi", "longtitude"), v(p, "serviceType")));
		case "count_price": {
			double km = Store.num(v(p, "distance"), -1);
			if (km < 0) {
				return text("error");
			}
			Store.Passenger cp = store.passengerById(v(p, "id", "passengerId"));
			Store.Coupon c = cp == null ? null : store.bestCoupon(cp.phone);
			return json(Json.obj("countPrice", store.fare(km), "couponPrice", c == null ? null : c.money));
		}
		case "countpricerule": // ShowCountPriceActivity: how count_price counts, from the fare data
			return html("计价规则", "<p>起步价" + store.get("fare.start", "8") + "元（含" + store.get("fare.startKm", "3")
					+ "公里），超出后每公里" + store.get("fare.perKm", "2") + "元。</p>");
		case "uploadpic":
			return uploadPic(v(p, "passengerId", "id"), v(p, "strbase64"));
		case "upload_voice": {
			byte[] b = base64(v(p, "strbase64", "file"));
			if (b == null) {
				return text("error");
			}
			String id = String.format("%018d", System.currentTimeMillis() * 100 + store.nextId() % 100);
			store.files.put("voice/" + id + ".amr", b);
			return text("ok," + id);
		}
		case "material_list": {
			List<Object> list = new ArrayList<Object>();
			for (Store.Material m : store.materials.values()) {
				list.add(store.materialJson(m));
			}
			return json(list);
		}
		case "pay_status": {
			for (Store.Payment pay : store.payments) {
				if (String.valueOf(pay.id).equals(v(p, "payId"))) {
					return json(Json.obj("payId", String.valueOf(pay.id), "status", pay.paid ? "paid" : "unpaid"));
				}
			}
			return text("error");
		}
		case "query_driver_location": {
			Store.Driver d = store.driver(v(p, "driverId"));
			if (d == null) {
				return text("error");
			}
			Store.Order o = store.order(v(p, "orderId"));
			return json(Json.obj("driver", store.driverJson(d, v(p, "latitude"), v(p, "longtitude", "longitude")),
					"taxiOrder", o == null ? null : store.orderJson(o)));
		}
		case "query_driver_distance": { // legacy: where the driver of that plate is now
			Store.Driver d = store.driver(v(p, "car_code"));
			return d == null ? text("error") : json(Json.obj("lati", d.lat, "longi", d.lng));
		}
		case "get_evaluation": {
			Store.Order o = store.order(v(p, "orderId"));
			if (o == null || o.comment == null) {
				return text("no_data");
			}
			return json(Json.obj("orderId", String.valueOf(o.id), "comment", o.comment, "content", o.commentContent));
		}
		case "get_chatting_user_info": { // ServiceIm's TaskGetChattingUserInfo: a chat partner's card
			Store.Driver cd = "2".equals(v(p, "userType")) ? store.driver(phone) : null;
			Store.Passenger cu = cd == null ? store.passenger(phone) : null;
			if (cd == null && cu == null) {
				return text("error");
			}
			return json(cd != null ? Json.obj("userId", Integer.parseInt(cd.id), "nickname", cd.name, "gender", "1", "imageType", "jpg")
					: Json.obj("userId", Integer.parseInt(cu.id), "nickname", cu.name, "gender", cu.sex, "imageType", "png"));
		}
		case "get_voice": // TaskDownloadVoice: a voice message ("--*" + the upload_voice id)
			return file("voice/" + v(p, "fileId") + ".amr");
		case "savemessage":
		case "feedback":
			store.inbox.add(new LinkedHashMap<String, Object>(p));
			return text("ok");
		default:
			break;
		}
		// everything below needs phoneNum + password
		if (pa == null) {
			return text("login_error");
		}
		if (!pa.valid) {
			return text("forbidden");
		}
		return account(name, pa, p);
	}

	private static Reply account(String name, Store.Passenger pa, Map<String, String> p) {
		Store.Order o = own(pa, p);
		switch (name) {
		case "getpassengerinfo":
			return json(wrapPassenger(pa));
		case "update_passenger":
			if (!empty(v(p, "name", "nickname", "real_name"))) {
				pa.name = v(p, "name", "nickname", "real_name");
			}
			if (!empty(v(p, "sex"))) {
				pa.sex = v(p, "sex");
			}
			if (!empty(v(p, "address"))) {
				pa.address = v(p, "address");
			}
			return json(wrapPassenger(pa));
		case "bindloginacccount":
			pa.registrationId = v(p, "registrationID");
			return text("ok");
		case "get_bond":
			for (Map.Entry<Integer, String> b : store.bonds.entrySet()) {
				if (b.getValue().equals(pa.phone)) {
					return json(Json.obj("bondId", String.valueOf(b.getKey())));
				}
			}
			return text("no_bond");
		case "neworder":
			return newOrder(pa, p);
		case "pushordertodriver": {
			Store.Driver d = store.driver(v(p, "driverPhoneNum"));
			if (o == null || d == null || !Store.UNFINISHED.equals(o.status) || o.driverId != null) {
				return text("error");
			}
			o.pushed.add(d.id);
			log("order " + o.id + " offered to driver " + d.id + " " + d.tel);
			return text("ok");
		}
		case "update_order_type":
			if (o == null || !store.open(o) || empty(v(p, "type"))) {
				return text("error");
			}
			o.type = v(p, "type");
			return text("ok");
		case "update_price":
			if (o == null || !Store.UNFINISHED.equals(o.status)) {
				return text("error");
			}
			o.countPrice = o.price = Store.num(v(p, "price"), o.price);
			o.tip = empty(v(p, "tip")) ? o.tip : String.valueOf((int) Store.num(v(p, "tip"), 0));
			return text("ok");
		case "cancel_order":
			if (o == null || !store.open(o)) {
				return text("error");
			}
			o.status = Store.CANCEL;
			o.passengerCancelReason = v(p, "reason");
			o.ended = new Date();
			return text("ok");
		case "waiting_cancel_order":
			if (o == null || !store.open(o)) {
				return text("error");
			} else if (o.driverId != null) {
				return text("accepted");
			}
			o.status = Store.CANCEL;
			o.passengerCancelReason = v(p, "reason");
			o.ended = new Date();
			return text("ok");
		case "confirm_get_on":
			if (o == null || o.driverId == null || !(Store.GET_TO_ON.equals(o.status) || Store.GET_ON.equals(o.status))) {
				return text("error");
			}
			o.status = Store.GET_ON;
			o.onBoard = o.onBoard == null ? new Date() : o.onBoard;
			return text("ok");
		case "orderdetail":
			return o == null ? text("error") : json(store.orderJson(o));
		case "history_orders": {
			List<Object> all = new ArrayList<Object>();
			for (Store.Order x : store.orders.values()) {
				if (x.phone.equals(pa.phone)) {
					all.add(0, store.orderJson(x));
				}
			}
			return all.isEmpty() ? text("no_data") : json(page(all, p));
		}
		case "comment_driver":
			if (o == null || !Store.FINISHED.equals(o.status) || o.comment != null) {
				return text("error");
			}
			o.comment = empty(v(p, "comment")) ? "normal" : v(p, "comment");
			o.commentContent = v(p, "content");
			if ("good".equals(o.comment) && store.driver(o.driverId) != null) {
				store.driver(o.driverId).goodCount++;
			}
			return text("ok");
		case "complaint":
			if (o == null || empty(v(p, "complaint"))) {
				return text("error");
			}
			o.complaint = v(p, "complaint");
			store.complaints.add(Json.obj("complaintID", String.valueOf(store.nextId()), "orderId", String.valueOf(o.id),
					"phone", pa.phone, "complaint", o.complaint, "reason", v(p, "reason")));
			return text("ok");
		case "complaint_detail": { // ComplaintActivity: the order's newest complaint and the passenger's reply
			Map<String, Object> found = null;
			for (Map<String, Object> c : store.complaints) {
				found = o != null && c.get("orderId").equals(String.valueOf(o.id)) ? c : found;
			}
			if (found == null) {
				return text("no_data");
			}
			List<Object> rows = new ArrayList<Object>();
			rows.add(Json.obj("passenger", found.get("complaint")));
			if (found.get("reply") != null) {
				rows.add(Json.obj("passenger", found.get("reply")));
			}
			return json(Json.obj("complaintID", found.get("complaintID"), "list", rows));
		}
		case "mycouponlist": {
			List<Object> all = new ArrayList<Object>();
			for (Store.Coupon c : store.coupons(pa.phone)) {
				all.add(store.couponJson(c));
			}
			return all.isEmpty() ? text("no_data") : json(page(all, p));
		}
		case "integral_detail_list": {
			List<Object> all = new ArrayList<Object>();
			for (Store.Credit c : store.creditLog) {
				if (c.phone.equals(pa.phone)) {
					all.add(store.creditJson(c));
				}
			}
			return all.isEmpty() ? text("") : json(page(all, p));
		}
		case "exchange_credit": {
			Store.Material m = store.materials.get(v(p, "materialId", "id"));
			for (Store.Material x : store.materials.values()) {
				if (m == null && x.name.equals(v(p, "materialName"))) {
					m = x; // ExchangeCreditTask names the item (its MaterialDetail has no id)
				}
			}
			if (m == null) {
				return text("error");
			} else if (m.stock <= 0) {
				return text("sold_out");
			} else if (pa.credits < m.credits) {
				return text("credit_not_enough");
			}
			m.stock--;
			store.addCredits(pa, -m.credits, "exchange", m.name);
			store.inbox.add(Json.obj("exchange", m.name, "phone", pa.phone, "name", v(p, "name"), "address",
					v(p, "address"), "mobile", v(p, "mobile"), "marks", v(p, "marks")));
			return text("ok");
		}
		case "account_detail_list": { // MyWallentActivity: the money ledger (paid recharges), newest first
			List<Object> all = new ArrayList<Object>();
			double overage = 0;
			for (Store.Payment pay : store.payments) {
				if (pay.paid && pay.phone.equals(pa.phone) && "recharge".equals(pay.kind)) {
					overage += pay.amount;
					all.add(0, Json.obj("remark", "充值", "operate", pay.payType, "income", pay.amount, "overage", overage));
				}
			}
			return all.isEmpty() ? text("no_data") : json(page(all, p));
		}
		case "passenger_statistics": { // ActivityStatistics: the passenger's own orders counted
			int total = 0, finished = 0, cancelled = 0;
			for (Store.Order x : store.orders.values()) {
				if (x.phone.equals(pa.phone)) {
					total++;
					finished += Store.FINISHED.equals(x.status) ? 1 : 0;
					cancelled += Store.CANCEL.equals(x.status) ? 1 : 0;
				}
			}
			return json(Json.obj("totalCount", total, "successCount", finished, "cancelCount", cancelled));
		}
		case "updateacountbyrecharge": {
			double amount = Store.num(v(p, "payPrice"), 0);
			if (amount <= 0) {
				return text("error");
			}
			store.newPayment(pa.phone, "recharge", null, v(p, "payType"), amount);
			return text("unpaid");
		}
		case "pay": {
			String model = v(p, "payModel", "kind");
			String kind = model == null || model.equals("taxi_price") ? "order" : model;
			double amount = Store.num(v(p, "payPrice"), 0);
			if (amount <= 0 || ("order".equals(kind) && o == null) || !("order".equals(kind) || "bond".equals(kind) || "recharge".equals(kind))) {
				return text("error");
			}
			Store.Payment pay = store.newPayment(pa.phone, kind, o == null ? null : String.valueOf(o.id), v(p, "payType"), amount);
			return json(Json.obj("payId", String.valueOf(pay.id), "status", "unpaid"));
		}
		case "send_new_order": { // legacy direct call (TaskNewOrder): an order offered to that one driver
			Store.Driver to = store.driver(v(p, "driver_id"));
			if (to == null || empty(v(p, "addr"))) {
				return text("error");
			}
			Store.Order n = store.newOrder(pa.phone);
			n.startAddr = v(p, "addr");
			n.startLat = v(p, "lati");
			n.startLng = v(p, "longi");
			n.endAddr = v(p, "destination");
			n.tip = String.valueOf((int) Store.num(v(p, "tips"), 0));
			n.pushed.add(to.id);
			n.direct = true;
			log("order " + n.id + " by " + pa.phone + " sent to driver " + to.id);
			return text("ok");
		}
		case "call_order": // legacy: the passenger phoned a driver directly
			log("passenger " + pa.phone + " phoned driver " + v(p, "driver_id"));
			return text("ok");
		case "cancel_new_order": { // the passenger's newest order that no driver has taken yet
			List<Store.Order> mine = new ArrayList<Store.Order>(store.orders.values());
			Collections.reverse(mine);
			for (Store.Order x : mine) {
				if (x.phone.equals(pa.phone) && Store.UNFINISHED.equals(x.status) && x.driverId == null) {
					x.status = Store.CANCEL;
					x.ended = new Date();
					return text("ok");
				}
			}
			return text("error");
		}
		case "reservation_orders": { // legacy carpool: open reservations, one's own ("mine") or the others'
			boolean mine = !"others".equals(v(p, "type"));
			List<Object> list = new ArrayList<Object>();
			for (Store.Order x : store.orders.values()) {
				if ("r".equals(x.type) && store.open(x) && x.phone.equals(pa.phone) == mine) {
					list.add(store.reservationJson(x));
				}
			}
			return json(list);
		}
		case "cancel_reservation_order": {
			Store.Order r = store.order(v(p, "reservationId"));
			if (r == null || !r.phone.equals(pa.phone) || !store.open(r)) {
				return text("error");
			}
			r.status = Store.CANCEL;
			r.ended = new Date();
			for (Store.ShareRequest q : store.shareRequests) {
				if (q.orderId == r.id && "accepted".equals(q.status)) {
					push(q.phone, "cancel_reservation_order_p2p@" + r.id + "@" + r.startAddr + "@" + r.useTime, "拼车的预约已取消");
				}
			}
			return text("ok");
		}
		case "my_drivers_push": { // H44, empty body = done: the reservation to the chosen drivers, else a share request
			Store.Order r = store.order(v(p, "reservation_id"));
			if (r == null || !"r".equals(r.type) || !store.open(r)) {
				return text("error");
			} else if (!empty(v(p, "reserve_drivers"))) {
				for (String id : v(p, "reserve_drivers").split("_")) {
					if (!r.phone.equals(pa.phone) || store.driver(id) == null) {
						return text("error");
					}
					r.pushed.add(store.driver(id).id);
				}
				return text("");
			} else if (r.phone.equals(pa.phone) || empty(v(p, "request_one_sentence"))) {
				return text("error");
			}
			Store.ShareRequest q = new Store.ShareRequest();
			q.id = store.nextId();
			q.orderId = r.id;
			q.phone = pa.phone;
			q.sentence = v(p, "request_one_sentence");
			store.shareRequests.add(q);
			push(r.phone, "new_request_hint", "有人请求与您拼车");
			return text("");
		}
		case "reservation_new_requests":
		case "query_share_car_friends":
		case "reservation_reset_new_requests_num": { // requests waiting on one's own reservation, or accepted
			Store.Order r = store.order(v(p, "reservation_order_id"));
			if (r == null || !r.phone.equals(pa.phone)) {
				return text("error");
			}
			List<Object> rows = new ArrayList<Object>();
			for (Store.ShareRequest q : store.shareRequests) {
				if (q.orderId == r.id && q.status.equals(name.startsWith("query") ? "accepted" : "sent")) {
					rows.add(store.requestCsv(q));
					q.seen |= name.endsWith("_num");
				}
			}
			return name.endsWith("_num") ? text("ok") : json(rows);
		}
		case "query_if_sent_request_and_reply": { // the app reads an empty answer as "sent, no reply yet"
			for (Store.ShareRequest q : store.shareRequests) {
				if (String.valueOf(q.orderId).equals(v(p, "reservation_order_id")) && q.phone.equals(pa.phone)) {
					return text("sent".equals(q.status) ? "" : q.status + "," + q.id);
				}
			}
			return text("none");
		}
		case "reservation_request_detail":
		case "reservation_request_reply": {
			Store.ShareRequest q = null;
			for (Store.ShareRequest x : store.shareRequests) {
				q = String.valueOf(x.id).equals(v(p, "requestP2pId", "relationP2pId")) ? x : q;
			}
			Store.Order r = q == null ? null : store.order(String.valueOf(q.orderId));
			boolean owner = r != null && r.phone.equals(pa.phone);
			if (q == null || !(owner || q.phone.equals(pa.phone))) {
				return text("error");
			} else if (name.endsWith("detail")) {
				Store.Passenger from = store.passenger(q.phone);
				return json(Json.obj("name", from.name, "type", from.sex + "1", "distance", "", "label", "", "oneSentence",
						q.sentence));
			}
			String action = v(p, "action");
			if (owner && "sent".equals(q.status) && ("accept".equals(action) || "refuse".equals(action))) {
				q.status = action.equals("accept") ? "accepted" : "refused";
				push(q.phone, q.status.equals("accepted") ? "new_request_accepted" : null, "车主已同意您的拼车请求");
			} else if (!owner && !"cancelled".equals(q.status)) {
				q.status = "cancelled";
			} else {
				return text("error");
			}
			return text("ok");
		}
		case "reservation_request_cancel_has_known":
		case "driver_accepted_known":
			return text("ok");
		case "driver_detail": {
			Store.Driver dr = store.driver(v(p, "driverId"));
			return dr == null ? text("error") : json(Json.obj("driver", store.driverJson(dr, null, null)));
		}
		case "history_order": { // legacy list: the passenger's orders, newest first
			List<Object> all = new ArrayList<Object>();
			for (Store.Order x : store.orders.values()) {
				Store.Driver dr = store.driver(x.driverId);
				if (x.phone.equals(pa.phone)) {
					all.add(0, Json.obj("id", x.id, "type", x.type, "tips", (int) Store.num(x.tip, 0), "createTime",
							String.valueOf(x.created.getTime()), "driverResponse", dr == null ? "0" : "2", "driver",
							dr == null ? null : Json.obj("realName", dr.name, "username", dr.tel), "addr", x.startAddr,
							"destination", x.endAddr, "fromPassengerCommentText", x.comment));
				}
			}
			return json(all);
		}
		case "car_statistics": { // finished trips per year: km and money
			Map<String, double[]> years = new java.util.TreeMap<String, double[]>();
			for (Store.Order x : store.orders.values()) {
				if (x.phone.equals(pa.phone) && Store.FINISHED.equals(x.status)) {
					String y = Store.fmt(Store.DAY, x.ended).substring(0, 4);
					double[] t = years.containsKey(y) ? years.get(y) : new double[2];
					t[0] += x.km;
					t[1] += x.price;
					years.put(y, t);
				}
			}
			List<Object> rows = new ArrayList<Object>();
			for (Map.Entry<String, double[]> e : years.entrySet()) {
				rows.add(Json.obj("year", Integer.valueOf(e.getKey()), "km", Store.round1(e.getValue()[0]), "money",
						e.getValue()[1]));
			}
			return json(rows);
		}
		case "my_drivers_del": { // H43, empty body = done: a favourite driver, or an own closed order, goes
			Store.Order del = store.order(v(p, "order_id"));
			if (del != null && del.phone.equals(pa.phone) && !store.open(del)) {
				store.orders.remove(del.id);
				return text("");
			}
			java.util.Set<String> fav = store.favourites.get(pa.id);
			return fav != null && fav.remove(v(p, "driver_id")) ? text("") : text("error");
		}
		default:
			return text("error");
		}
	}

	private static Reply newOrder(Store.Passenger pa, Map<String, String> p) {
		String startLat = v(p, "startLati"), startLng = v(p, "startLongti");
		if (empty(startLat) || empty(startLng) || empty(v(p, "startAddr"))) {
			return text("error");
		}
		int bondId = (int) Store.num(v(p, "bondId"), 0);
		if (bondId > 0 && !pa.phone.equals(store.bonds.get(bondId))) {
			return text("error");
		}
		Store.Order o = store.newOrder(pa.phone);
		o.startLat = startLat;
		o.startLng = startLng;
		o.startAddr = v(p, "startAddr");
		o.endAddr = v(p, "endAddr");
		o.endLat = v(p, "endLati");
		o.endLng = v(p, "endLongti");
		o.tip = empty(v(p, "tip")) ? "0" : String.valueOf((int) Store.num(v(p, "tip"), 0));
		o.peopleCount = empty(v(p, "peopleCount")) ? "1" : v(p, "peopleCount");
		double price = Store.num(v(p, "price"), 0);
		o.countPrice = o.price = price > 0 ? price : store.fare(Store.straightKm(o));
		if (!empty(v(p, "useTime"))) {
			o.useTime = v(p, "useTime");
			o.type = "r";
		}
		if (bondId > 0) {
			store.bonds.remove(bondId);
			o.bondId = bondId;
		}
		o.coupon = store.bestCoupon(pa.phone);
		log("order " + o.id + " by " + pa.phone + ": " + o.startAddr + " -> " + o.endAddr);
		return text("ok," + o.id);
	}

	private static List<Object> nearby(String lat, String lng, String serviceType) {
		final double la = Store.num(lat, 0), ln = Store.num(lng, 0);
		List<Store.Driver> ds = new ArrayList<Store.Driver>();
		for (Store.Driver d : store.drivers.values()) {
			boolean near = la == 0 || ln == 0 || Store.metres(la, ln, d.lat, d.lng) <= 20000;
			if (near && (empty(serviceType) || serviceType.equals(d.serviceType))) {
				ds.add(d);
			}
		}
		Collections.sort(ds, new Comparator<Store.Driver>() {
			@Override
			public int compare(Store.Driver a, Store.Driver b) {
				return Store.metres(la, ln, a.lat, a.lng) - Store.metres(la, ln, b.lat, b.lng);
			}
		});
		List<Object> list = new ArrayList<Object>();
		for (Store.Driver d : ds) {
			list.add(store.driverJson(d, lat, lng));
		}
		return list;
	}

	private static Reply uploadPic(String passengerId, String base64) {
		Store.Passenger pa = store.passengerById(passengerId);
		byte[] b = base64(base64);
		if (pa == null || b == null || b.length == 0) {
			return json(Json.obj("Result", "server_error", "Msg", ""));
		}
		String path = "upload/" + pa.id + "_" + store.nextId() + ".png";
		store.files.put(path, b);
		pa.iconPath = "/taxi_passenger/" + path;
		return json(Json.obj("Result", "OK", "Msg", pa.iconPath));
	}

	private static Reply file(String res) {
		byte[] b = store.files.get(res);
		if (b == null && res.startsWith("photo/")) { // legacy passenger_photo_dir_url + id + "." + ext
			Store.Passenger pa = store.passengerById(res.substring(6).replaceFirst("\\..*$", ""));
			b = pa == null || pa.iconPath.length() == 0 ? null : store.files.get(pa.iconPath.substring("/taxi_passenger/".length()));
		}
		if (b == null) {
			return text("error");
		}
		String type = res.endsWith(".apk") ? "application/vnd.android.package-archive"
				: res.endsWith(".amr") ? "audio/amr" : res.endsWith(".jpg") ? "image/jpeg" : "image/png";
		return new Reply(type, b);
	}

	// ---- module=M&action=A ----

	private static Reply module(String ma, Map<String, String> p) {
		String phone = v(p, "PhoneNo", "phoneNum");
		Store.Passenger byUser = store.passengerById(v(p, "userID"));
		Store.Driver d = store.driver(v(p, "driversID"));
		switch (ma.toLowerCase(Locale.US)) {
		case "public/desencrypt": {
			String t = v(p, "text");
			return json(Json.obj("Result", empty(t) ? "" : store.desEncrypt(t)));
		}
		case "public/desdecrypt": {
			String plain = store.desDecrypt(v(p, "text"));
			return json(Json.obj("Result", plain == null ? "" : plain));
		}
		case "public/sendauthcode":
			if (phone == null || !phone.matches("1\\d{10}")) {
				return json(Json.obj("Result", "SM0000"));
			}
			sms(phone);
			return json(Json.obj("Result", "SM0002")); // the app's code for "sent"
		case "public/authenticatephonebycode": {
			String sent = store.smsCodes.get(phone);
			return json(Json.obj("Result", sent != null && sent.equals(v(p, "key")) ? "SM0009" : "SM0010"));
		}
		case "user/authenticatephoneregister": {
			if (!store.useSmsCode(phone, v(p, "key"))) {
				return json(Json.obj("Result", "SM0010"));
			}
			Store.Passenger pa = store.passenger(phone);
			if (pa == null) {
				pa = store.newPassenger(phone, store.randomPassword());
			}
			Xmpp.register(phone + "p", pa.password);
			return json(Json.obj("Result", pa.id + "," + pa.phone));
		}
		case "user/resetpassword": {
			Store.Passenger pa = store.passenger(phone);
			String pw = v(p, "pwd", "password");
			if (pa == null || empty(pw)) {
				return json(Json.obj("Result", "US0002"));
			}
			pa.password = pw.toUpperCase(Locale.US);
			Xmpp.register(phone + "p", pa.password);
			return json(Json.obj("Result", "US0006"));
		}
		case "order/getsignalorderdetail": {
			Store.Order o = store.order(v(p, "orderID", "orderId"));
			return o == null ? json(Json.obj("Result", "OR0002")) : json(Json.obj("Msg", store.moduleOrderJson(o)));
		}
		case "order/gethistorydatabyterminal": {
			Store.Driver t = store.driver(v(p, "terminal"));
			Date from = parse(v(p, "stime")), to = parse(v(p, "etime"));
			List<Object> track = new ArrayList<Object>();
			if (t != null) {
				for (Object[] pt : t.track) {
					Date at = (Date) pt[0];
					if ((from == null || !at.before(from)) && (to == null || at.getTime() < to.getTime() + 1000)) { // etime: whole seconds
						track.add(Json.obj("Latitude", String.valueOf(pt[1]), "Longitude", String.valueOf(pt[2]), "GpsTime",
								Store.fmt(Store.SLASH, at)));
					}
				}
			}
			return json(Json.obj("HistoryData", track));
		}
		case "order/getdriverinfobyterminal": {
			Store.Driver t = d;
			for (String val : p.values()) { // the plate may come under carNo or an unnamed key
				t = t != null ? t : store.driver(val);
			}
			if (t == null) {
				return json(Json.obj("Result", "Failed"));
			}
			return json(Json.obj("Result", "Success", "Msg", Json.obj("Latitude", String.valueOf(t.lat), "Longitude",
					String.valueOf(t.lng), "driversID", t.id, "carNo", t.carCode, "driverName", t.name, "contactMobile",
					t.tel, "terminal", t.terminal)));
		}
		case "pocket/payrecord": {
			Store.Order o = store.order(v(p, "orderID"));
			return json(Json.obj("Result", o == null ? "PK0006" : o.payPrice != null ? "PK0001" : "PK0002"));
		}
		case "user/driverslist": {
			if (byUser == null) {
				return text("error");
			}
			List<Object> cars = new ArrayList<Object>();
			if (store.favourites.containsKey(byUser.id)) {
				for (String id : store.favourites.get(byUser.id)) {
					cars.add(store.carJson(store.drivers.get(id)));
				}
			}
			return cars.isEmpty() ? text("no_data") : json(Json.obj("DriversList", cars));
		}
		case "user/storedrivers":
			if (byUser == null || d == null) {
				return json(Json.obj("Result", "US0014"));
			}
			if (!store.favourites.containsKey(byUser.id)) {
				store.favourites.put(byUser.id, new LinkedHashSet<String>());
			}
			store.favourites.get(byUser.id).add(d.id);
			return json(Json.obj("Result", "US0013"));
		case "user/abolirdriverstore":
			if (byUser != null && d != null && store.favourites.containsKey(byUser.id)
					&& store.favourites.get(byUser.id).remove(d.id)) {
				return json(Json.obj("Result", "US0015"));
			}
			return json(Json.obj("Result", "US0016"));
		case "complaint/complaintionreply":
			for (Map<String, Object> c : store.complaints) {
				if (c.get("complaintID").equals(v(p, "complaintID"))) {
					c.put("reply", v(p, "contentOfReply"));
					return json(Json.obj("Result", "CP0005"));
				}
			}
			return json(Json.obj("Result", "CP0006"));
		case "test/sendrecordclientlog":
			log("client log from " + v(p, "phone") + ": " + v(p, "info"));
			return text("ok");
		default:
			return text("error");
		}
	}

	private static Date parse(String s) {
		try {
			return s == null ? null : Store.SLASH.parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- /driver/<action> ----

	private static Reply driver(String action, Map<String, String> p) {
		Store.Order o = store.order(v(p, "orderId"));
		Store.Driver d = store.driver(v(p, "driverId", "driverTel"));
		if ("move".equals(action)) {
			if (d == null) {
				return text("error: no such driver");
			}
			d.lat = Store.num(v(p, "lat"), d.lat);
			d.lng = Store.num(v(p, "lng"), d.lng);
			d.track.add(new Object[] { new Date(), d.lat, d.lng });
			return text("ok");
		}
		if ("chat".equals(action)) {
			if (d == null || store.passenger(v(p, "phone")) == null || empty(v(p, "text"))) {
				return text("error: no such driver or passenger");
			}
			Xmpp.send(d.tel + "d", store.get("driver.xmppPassword", "driver"), v(p, "phone") + "p", v(p, "text"), null, null);
			return text("ok");
		}
		if (o == null) {
			return text("error: no such order");
		}
		if ("no_driver".equals(action)) {
			if (!o.viaSocket || socket == null || !Store.UNFINISHED.equals(o.status) || o.driverId != null) {
				return text("error: not a waiting socket order");
			}
			socket.noDriver(o);
			return text("ok");
		}
		if ("accept".equals(action)) {
			if (d == null) {
				return text("error: no such driver");
			} else if (!Store.UNFINISHED.equals(o.status) || o.driverId != null) {
				return text("error: order is not waiting");
			}
			o.driverId = d.id;
			o.status = Store.GET_TO_ON;
			o.accepted = new Date();
			o.standDistance = Store.metres(d.lat, d.lng, Store.num(o.startLat, d.lat), Store.num(o.startLng, d.lng));
			notify(o, "accept_order", "司机已接单");
			push(o.phone, o.direct ? "responseForNewOrder@" + o.id + "@" + d.id + "@2" : "r".equals(o.type)
					? "reservation_order@" + o.id + "@" + d.carCode + "@" + d.name : null, "司机已接单");
			if (socket != null) {
				socket.accepted(o, d, o.standDistance, (int) (o.standDistance / 8.3));
			}
			return text("ok");
		}
		if ("refuse".equals(action)) {
			if (!o.direct || !Store.UNFINISHED.equals(o.status) || o.driverId != null) {
				return text("error: not a waiting direct call");
			}
			o.status = Store.CANCEL;
			o.ended = new Date();
			push(o.phone, "true".equals(v(p, "busy")) ? "driver_is_busy" : "responseForNewOrder@" + o.id + "@"
					+ o.pushed.iterator().next() + "@1", "司机未接单");
			return text("ok");
		}
		d = store.driver(o.driverId);
		if (d == null || !store.open(o)) {
			return text("error: order has no driver or is closed");
		}
		switch (action) {
		case "arrive":
			if (!Store.GET_TO_ON.equals(o.status)) {
				return text("error: passenger is on board");
			}
			o.waitMinutes = 0;
			notify(o, "driver_go_to_get_passenger", "司机已到达上车地点");
			return text("ok");
		case "confirm_get_on":
			o.status = Store.GET_ON;
			o.onBoard = o.onBoard == null ? new Date() : o.onBoard;
			notify(o, "driver_confirm_get_on", "您已上车");
			push(o.phone, o.direct ? "confirm_get_on" : null, "您已上车");
			return text("ok");
		case "set_fare":
			fare(o, p);
			notify(o, "pay_order", "本次车费" + o.price + "元");
			if (socket != null) {
				socket.price(o, store.desEncrypt(String.valueOf(Math.round(o.price * 10))));
			}
			return text("ok");
		case "cancel":
			o.status = Store.CANCEL;
			o.driverCancelReason = empty(v(p, "reason")) ? "" : v(p, "reason");
			o.ended = new Date();
			notify(o, "driver_cancel_order", "司机已取消订单");
			push(o.phone, o.direct ? "cancel" : "r".equals(o.type) ? "cancel_reservation_order@" + o.id + "@" + d.carCode
					+ "@" + d.name : null, "司机已取消订单");
			if (socket != null) {
				socket.driverCancel(o, o.driverCancelReason);
			}
			return text("ok");
		case "finish": {
			if (o.price <= 0 || p.containsKey("km") || p.containsKey("price")) {
				fare(o, p);
			}
			o.status = Store.FINISHED;
			o.ended = new Date();
			o.onBoard = o.onBoard == null ? o.accepted : o.onBoard;
			if ("true".equals(v(p, "cash"))) {
				o.payType = Store.CASH;
				o.payPrice = o.price;
			}
			Store.Passenger pa = store.passenger(o.phone);
			if (pa != null) {
				store.addCredits(pa, (int) Math.round(o.price * Store.num(store.get("fare.creditsPerYuan", "1"), 1)), "trip",
						"订单" + o.id);
			}
			notify(o, "pay_order", "行程结束，车费" + o.price + "元");
			if (socket != null) {
				socket.driverFinish(o);
			}
			return text("ok");
		}
		default:
			return text("error: unknown driver action " + action);
		}
	}

	/** Fare from the request's price, else by the fare rule from km (else the straight start-end distance). */
	private static void fare(Store.Order o, Map<String, String> p) {
		double km = Store.num(v(p, "km"), 0);
		if (km <= 0) {
			km = o.km > 0 ? o.km : Store.straightKm(o);
		}
		o.km = Store.round1(km);
		double price = Store.num(v(p, "price"), 0);
		o.price = price > 0 ? price : store.fare(o.km);
	}

	/** An order event to the passenger's app over XMPP, from the driver's account. */
	private static void notify(Store.Order o, String key, String body) {
		Store.Driver d = store.driver(o.driverId);
		// socket orders hear over the socket, direct calls by push
		if (store.passenger(o.phone) == null || d == null || o.viaSocket || o.direct) {
			return;
		}
		Xmpp.send(d.tel + "d", store.get("driver.xmppPassword", "driver"), o.phone + "p", body, key,
				Json.write(store.orderJson(o)));
	}

	/** An androidpn notification (uri: what NotificationReceiver reads; none if null) to the passenger's push client. */
	private static void push(String phone, String uri, String message) {
		if (uri != null && store.passenger(phone) != null) {
			Xmpp.push("push", store.get("push.xmppPassword", "push"), phone + "p", Json.obj("id", String.valueOf(store.nextId()),
					"apiKey", store.get("push.apiKey", "taxi_passenger"), "title", "叫车通知", "message", message, "uri", uri));
		}
	}

	// ---- /test/<action> ----

	private static Reply test(String action, Map<String, String> p) {
		if ("sms".equals(action)) {
			String code = store.smsCodes.get(v(p, "phone"));
			return text(code == null ? "" : code);
		} else if ("payid".equals(action)) {
			String id = "";
			for (Store.Payment pay : store.payments) {
				id = pay.phone.equals(v(p, "phone")) ? String.valueOf(pay.id) : id;
			}
			return text(id);
		} else if ("valid".equals(action)) {
			Store.Passenger pa = store.passenger(v(p, "phone"));
			if (pa == null) {
				return text("error: no such passenger");
			}
			pa.valid = !"false".equals(v(p, "valid"));
			return text("ok");
		} else if ("xmpp_inbox".equals(action)) {
			return text(Xmpp.inbox(v(p, "driverTel") + "d"));
		} else if ("password_urls".equals(action)) {
			String urls = String.join("\n", store.passwordUrls);
			store.passwordUrls.clear();
			return text(urls);
		} else if ("paid".equals(action)) {
			for (Store.Payment pay : store.payments) {
				if (String.valueOf(pay.id).equals(v(p, "payId"))) {
					store.applyPaid(pay);
					return text("ok");
				}
			}
			return text("error: no such payment");
		}
		return text("error");
	}

	// ================= helpers =================

	private static byte[] base64(String s) {
		try {
			return s == null ? null : Base64.getMimeDecoder().decode(s.replace(' ', '+'));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String shorten(String s) {
		s = s.replaceAll("(password|pwd)=[^&]*", "$1=***").replaceAll("\"password\":\"[^\"]*\"", "\"password\":\"***\"");
		return s.length() > 160 ? s.substring(0, 160) + "..." : s;
	}
}
