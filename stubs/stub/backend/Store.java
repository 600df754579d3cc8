/*
 * Stand-in backend for the taxi passenger app (not the real server): its in-memory store. Passengers, SMS
 * codes, orders, drivers, favourites, coupons, credit log, exchange items, payments, bonds, complaints and
 * files live here; what only an operator creates is read from data.properties. The JSON views use the
 * key names the app's entity classes read (src/main/java/.../passenger/entity). Callers hold the store's
 * lock (synchronized on it).
 */
package stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

final class Store {

	/** TaxiOrder.status values (CommEnum.OrderStatus): waiting/accepted-less, finished, cancelled, driver coming, on board. */
	static final String UNFINISHED = "0", FINISHED = "1", CANCEL = "2", GET_TO_ON = "3", GET_ON = "4";
	/** payType of a fare the driver took in cash. */
	static final String CASH = "C";

	static final class Passenger {
		String id, phone, password, name = "", sex = "1", iconPath = "", address = "", registrationId;
		double money;
		int credits; // points balance, served as both score and credits
		boolean valid = true;
	}

	static final class Driver {
		String id, tel, name, carCode, terminal, credibility, serviceType;
		double lat, lng;
		int goodCount;
		final List<Object[]> track = new ArrayList<Object[]>(); // {Date, lat, lng}
	}

	static final class Order {
		int id;
		String phone, type = "p", status = UNFINISHED, startAddr, startLat, startLng, endAddr, endLat, endLng;
		String tip = "0", peopleCount = "1", useTime, driverId, payType, carNum, audioFileId;
		String passengerCancelReason, driverCancelReason, complaint, comment, commentContent;
		double countPrice, price, km;
		Double payPrice;
		int bondId, waitMinutes, standDistance;
		Date created = new Date(), accepted, onBoard, ended;
		boolean viaSocket, direct; // direct: a legacy direct call (send_new_order), told by androidpn push
		Coupon coupon;
		final Set<String> pushed = new LinkedHashSet<String>();
	}

	static final class Coupon {
		int id;
		String phone, name, status = "0";
		double money;
		Date validTo;
	}

	static final class Credit {
		int id, income, outlay, overage;
		String phone, operate, remark;
		Date time = new Date();
	}

	static final class Material {
		String id, name, intro;
		int credits, stock;
	}

	static final class Payment {
		int id;
		String phone, kind, orderId, payType;
		double amount;
		boolean paid;
	}

	/** A passenger's request to share another's reservation (legacy carpool): sent, accepted, refused, cancelled. */
	static final class ShareRequest {
		int id, orderId;
		String phone, sentence, status = "sent";
		boolean seen;
	}

	final Properties data = new Properties();
	final Map<String, Passenger> passengers = new LinkedHashMap<String, Passenger>(); // by phone
	final Map<String, Driver> drivers = new LinkedHashMap<String, Driver>(); // by driverId
	final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	final List<Coupon> coupons = new ArrayList<Coupon>();
	final List<Credit> creditLog = new ArrayList<Credit>();
	final Map<String, Material> materials = new LinkedHashMap<String, Material>();
	final List<Payment> payments = new ArrayList<Payment>();
	final Map<Integer, String> bonds = new LinkedHashMap<Integer, String>(); // bondId -> phone (unused bonds)
	final Map<String, String> smsCodes = new LinkedHashMap<String, String>();
	final List<String> passwordUrls = new ArrayList<String>(); // requests whose URL carried a password
	final Map<String, Set<String>> favourites = new LinkedHashMap<String, Set<String>>(); // passengerId -> driverIds
	final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>(); // path under /taxi_passenger/
	final List<Map<String, Object>> complaints = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> inbox = new ArrayList<Map<String, Object>>(); // messages, feedback, exchanges
	final List<ShareRequest> shareRequests = new ArrayList<ShareRequest>(); // legacy carpool
	private int nextPassenger = 1001, nextOrder = 1001, nextId = 1;
	private final SecureRandom random = new SecureRandom();

	Store() {
		load();
		for (int i = 1; data.containsKey("driver." + i); i++) {
			String[] f = field("driver." + i);
			Driver d = new Driver();
			d.id = String.valueOf(i);
			d.tel = f[0];
			d.name = f[1];
			d.carCode = f[2];
			d.lat = Double.parseDouble(f[3]);
			d.lng = Double.parseDouble(f[4]);
			d.goodCount = Integer.parseInt(f[5]);
			d.terminal = f[6];
			d.credibility = f[7];
			d.serviceType = f[8];
			d.track.add(new Object[] { new Date(), d.lat, d.lng });
			drivers.put(d.id, d);
		}
		for (int i = 1; data.containsKey("material." + i); i++) {
			String[] f = field("material." + i);
			Material m = new Material();
			m.id = String.valueOf(i);
			m.name = f[0];
			m.credits = Integer.parseInt(f[1]);
			m.stock = Integer.parseInt(f[2]);
			m.intro = f.length > 3 ? f[3] : "";
			materials.put(m.id, m);
		}
		files.put("download/" + get("version.file", "taxi_passenger.apk"), apkBytes());
		files.put("taxi_passenger_xingtu.apk", files.get("download/" + get("version.file", "taxi_passenger.apk")));
	}

	/** data.properties: from the class path, else stubs/stub/backend/ under the working folder, else -Dstub.data. */
	private void load() {
		InputStream in = Store.class.getResourceAsStream("data.properties");
		try {
			if (in == null) {
				File f = new File(System.getProperty("stub.data", "stubs/stub/backend/data.properties"));
				in = new FileInputStream(f);
			}
			data.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException("stand-in data file not found: " + e.getMessage(), e);
		}
	}

	String get(String key, String def) {
		return data.getProperty(key, def).replace("\\n", "\n");
	}

	String[] field(String key) {
		return data.getProperty(key).split("\\|", -1);
	}

	int nextId() {
		return nextId++;
	}

	// ---- passengers and codes ----

	Passenger passenger(String phone) {
		return phone == null ? null : passengers.get(phone.trim());
	}

	Passenger passengerById(String id) {
		for (Passenger p : passengers.values()) {
			if (p.id.equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** The passenger if password matches (MD5-upper as stored, any case, or its DES cipher), else null; validity is the caller's check. */
	Passenger auth(String phone, String password) {
		Passenger p = passenger(phone);
		if (p == null || password == null) {
			return null;
		}
		if (password.equalsIgnoreCase(p.password) || p.password.equals(desDecrypt(password))) {
			return p;
		}
		return null;
	}

	Passenger newPassenger(String phone, String password) {
		Passenger p = new Passenger();
		p.id = String.valueOf(nextPassenger++);
		p.phone = phone;
		p.password = password;
		p.name = phone.length() > 4 ? "乘客" + phone.substring(phone.length() - 4) : phone;
		passengers.put(phone, p);
		for (int i = 1; data.containsKey("coupon." + i); i++) {
			String[] f = field("coupon." + i);
			Coupon c = new Coupon();
			c.id = nextId();
			c.phone = phone;
			c.name = f[0];
			c.money = Double.parseDouble(f[1]);
			c.validTo = new Date(System.currentTimeMillis() + Long.parseLong(f[2]) * 86400000L);
			coupons.add(c);
		}
		return p;
	}

	String newSmsCode(String phone) {
		String code = String.format("%04d", random.nextInt(10000));
		smsCodes.put(phone, code);
		return code;
	}

	/** True if code is the one last sent to phone; a code serves once. */
	boolean useSmsCode(String phone, String code) {
		String sent = smsCodes.get(phone);
		if (sent != null && sent.equals(code == null ? null : code.trim())) {
			smsCodes.remove(phone);
			return true;
		}
		return false;
	}

	String randomPassword() {
		return md5Upper(Long.toHexString(random.nextLong()));
	}

	List<Coupon> coupons(String phone) {
		List<Coupon> list = new ArrayList<Coupon>();
		for (Coupon c : coupons) {
			if (c.phone.equals(phone)) {
				if ("0".equals(c.status) && c.validTo.before(new Date())) {
					c.status = "2";
				}
				list.add(c);
			}
		}
		return list;
	}

	Coupon bestCoupon(String phone) {
		Coupon best = null;
		for (Coupon c : coupons(phone)) {
			if ("0".equals(c.status) && (best == null || c.money > best.money)) {
				best = c;
			}
		}
		return best;
	}

	void addCredits(Passenger p, int amount, String operate, String remark) {
		Credit c = new Credit();
		c.id = nextId();
		c.phone = p.phone;
		p.credits += amount;
		if (amount >= 0) {
			c.income = amount;
		} else {
			c.outlay = -amount;
		}
		c.overage = p.credits;
		c.operate = operate;
		c.remark = remark;
		creditLog.add(0, c);
	}

	// ---- orders, drivers, fares ----

	Order newOrder(String phone) {
		Order o = new Order();
		o.id = nextOrder++;
		o.phone = phone;
		orders.put(o.id, o);
		return o;
	}

	Order order(String id) {
		try {
			return id == null ? null : orders.get(Integer.valueOf(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	boolean open(Order o) {
		return !FINISHED.equals(o.status) && !CANCEL.equals(o.status);
	}

	Driver driver(String idOrTel) {
		if (idOrTel == null) {
			return null;
		}
		for (Driver d : drivers.values()) {
			if (d.id.equals(idOrTel) || d.tel.equals(idOrTel) || d.terminal.equals(idOrTel) || d.carCode.equals(idOrTel)) {
				return d;
			}
		}
		return null;
	}

	/** Straight start-end distance of an order in km, 0 if an end is unknown. */
	static double straightKm(Order o) {
		double a = num(o.startLat, 0), b = num(o.startLng, 0), c = num(o.endLat, 0), d = num(o.endLng, 0);
		return a == 0 || b == 0 || c == 0 || d == 0 ? 0 : metres(a, b, c, d) / 1000.0;
	}

	double fare(double km) {
		double start = Double.parseDouble(get("fare.start", "8"));
		double startKm = Double.parseDouble(get("fare.startKm", "3"));
		double perKm = Double.parseDouble(get("fare.perKm", "2"));
		return round1(start + Math.max(0, km - startKm) * perKm);
	}

	static double round1(double v) {
		return Math.round(v * 10) / 10.0;
	}

	static double num(String s, double def) {
		try {
			return s == null || s.trim().length() == 0 ? def : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Metres between two points given in degrees. */
	static int metres(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return (int) Math.round(r * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	Payment newPayment(String phone, String kind, String orderId, String payType, double amount) {
		Payment pay = new Payment();
		pay.id = nextId();
		pay.phone = phone;
		pay.kind = kind;
		pay.orderId = orderId;
		pay.payType = payType;
		pay.amount = amount;
		payments.add(pay);
		return pay;
	}

	/** Applies a payment a test has declared paid: trip fare, bond or wallet recharge. */
	void applyPaid(Payment pay) {
		if (pay.paid) {
			return;
		}
		pay.paid = true;
		Passenger p = passenger(pay.phone);
		if ("bond".equals(pay.kind)) {
			bonds.put(pay.id, pay.phone);
		} else if ("recharge".equals(pay.kind) && p != null) {
			p.money += pay.amount;
		} else if ("order".equals(pay.kind)) {
			Order o = order(pay.orderId);
			if (o != null) {
				o.payPrice = pay.amount;
				o.payType = pay.payType == null || pay.payType.length() == 0 ? "A" : pay.payType;
				if (o.coupon != null) {
					o.coupon.status = "1";
				}
			}
		}
	}

	// ---- JSON views (the key names of the app's entity classes) ----

	static final SimpleDateFormat MINUTE = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	static final SimpleDateFormat SLASH = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	static synchronized String fmt(SimpleDateFormat f, Date d) {
		return d == null ? null : f.format(d);
	}

	Map<String, Object> passengerJson(Passenger p) {
		int usable = 0;
		for (Coupon c : coupons(p.phone)) {
			if ("0".equals(c.status)) {
				usable++;
			}
		}
		return Json.obj("id", p.id, "phoneNum", p.phone, "password", p.password, "name", p.name, "sex", p.sex,
				"iconPath", p.iconPath, "money", p.money, "score", p.credits, "credits", p.credits, "couponNum", usable,
				"address", p.address);
	}

	Map<String, Object> driverJson(Driver d, String fromLat, String fromLng) {
		Integer dist = null, secs = null;
		if (num(fromLat, 0) != 0 && num(fromLng, 0) != 0) {
			dist = metres(d.lat, d.lng, num(fromLat, 0), num(fromLng, 0));
			secs = (int) (dist / 8.3); // 30 km/h in town
		}
		return Json.obj("driverId", d.id, "driverName", d.name, "carCode", d.carCode, "tel", d.tel, "lati", d.lat,
				"longi", d.lng, "goodCount", d.goodCount, "distance", dist, "useSecond", secs, "credibility",
				d.credibility, "credibilityName", d.credibility + "星", "terminal", d.terminal);
	}

	Map<String, Object> orderJson(Order o) {
		Driver d = driver(o.driverId);
		Long longTime = o.onBoard == null ? null : ((o.ended == null ? new Date() : o.ended).getTime() - o.onBoard.getTime()) / 60000;
		return Json.obj("orderId", String.valueOf(o.id), "orderCode", String.valueOf(o.id), "operationId",
				String.format("%08x", o.id), "type", o.type, "status", o.status, "startAddr", o.startAddr, "startLat",
				o.startLat, "startLng", o.startLng, "endAddr", o.endAddr, "endLat", o.endLat, "endLng", o.endLng, "tip",
				o.tip, "peopleCount", o.peopleCount, "price", o.price, "countPrice", o.countPrice, "payPrice", o.payPrice,
				"payType", o.payType, "useTime", o.useTime, "createTimeStr", fmt(MINUTE, o.created), "bondId", o.bondId,
				"bondReback", o.bondId > 0 && !open(o), "distance", o.km, "longTime", longTime,
				"fromPassengerCommentText", o.comment, "passengerCancelReason", o.passengerCancelReason,
				"driverCancelReason", o.driverCancelReason, "passengerComplaint", o.complaint, "carNum",
				d == null ? o.carNum : d.carCode, "driver", d == null ? null : driverJson(d, o.startLat, o.startLng));
	}

	/** The module API's Order (H21): status 1 waiting, 2 driver on it, 3 finished, 4 cancelled. */
	Map<String, Object> moduleOrderJson(Order o) {
		Driver d = driver(o.driverId);
		String st = FINISHED.equals(o.status) ? "3" : CANCEL.equals(o.status) ? "4" : d == null ? "1" : "2";
		Passenger p = passenger(o.phone);
		boolean stored = p != null && d != null && favourites.containsKey(p.id) && favourites.get(p.id).contains(d.id);
		Long used = o.onBoard == null ? null : ((o.ended == null ? new Date() : o.ended).getTime() - o.onBoard.getTime()) / 1000;
		return Json.obj("orderID", String.valueOf(o.id), "status", st, "payStatus", o.payPrice == null ? "0" : "1",
				"amount", o.price, "createDate", fmt(SLASH, o.created), "endDate", fmt(SLASH, o.ended == null ? new Date() : o.ended),
				"bookingTime", o.useTime == null ? null : o.useTime.replace('-', '/') + ":00", "carNum",
				d == null ? o.carNum : d.carCode, "contactMobile", d == null ? null : d.tel, "driverName",
				d == null ? null : d.name, "driversID", d == null ? null : d.id, "startAddr", o.startAddr, "endAddr",
				o.endAddr, "level", o.comment, "terminal", d == null ? null : d.terminal, "usedTime", used,
				"taxiStandDistance", o.standDistance, "driverLat", d == null ? null : String.valueOf(d.lat), "driverLng",
				d == null ? null : String.valueOf(d.lng), "orderAttritute", "r".equals(o.type) ? "2" : "1", "isStore", stored);
	}

	/** A reservation as the legacy carpool screens read it (times in milliseconds). */
	Map<String, Object> reservationJson(Order o) {
		Passenger p = passenger(o.phone);
		Driver d = driver(o.driverId);
		int fresh = 0, trips = 0;
		for (ShareRequest r : shareRequests) {
			fresh += r.orderId == o.id && !r.seen && "sent".equals(r.status) ? 1 : 0;
		}
		for (Order x : orders.values()) {
			trips += x.phone.equals(o.phone) && FINISHED.equals(x.status) ? 1 : 0;
		}
		long use;
		try {
			synchronized (Store.class) {
				use = MINUTE.parse(o.useTime).getTime();
			}
		} catch (Exception e) {
			use = o.created.getTime();
		}
		return Json.obj("orderId", o.id, "createTime", String.valueOf(o.created.getTime()), "useTime", String.valueOf(use),
				"fromAddr", o.startAddr, "destination", o.endAddr == null ? "" : o.endAddr, "status", o.status, "isShare",
				"true", "driverId", d == null ? 0 : Integer.parseInt(d.id), "driverName", d == null ? null : d.name,
				"driverPhoneNum", d == null ? null : d.tel, "isEvaluate", o.comment != null, "newRequestNum",
				String.valueOf(fresh), "passenger", Json.obj("id", p.id, "name", p.name, "type", p.sex + "1", "distance", "",
						"phoneNum", p.phone, "successCount", String.valueOf(trips), "goodCount", "0", "badCount", "0",
						"missCount", "0"));
	}

	/** A share request as the legacy list line: id,passengerId,imageType,name,type,distance,sentence. */
	String requestCsv(ShareRequest r) {
		Passenger p = passenger(r.phone);
		return r.id + "," + p.id + ",," + p.name.replace(',', ' ') + "," + p.sex + "1,," + r.sentence.replace(',', ' ');
	}

	Map<String, Object> carJson(Driver d) {
		return Json.obj("driversID", d.id, "carNo", d.carCode, "driverName", d.name, "contactMobile", d.tel);
	}

	Map<String, Object> couponJson(Coupon c) {
		return Json.obj("id", String.valueOf(c.id), "name", c.name, "money", c.money, "status", c.status,
				"validDateStr", fmt(DAY, c.validTo));
	}

	Map<String, Object> creditJson(Credit c) {
		return Json.obj("id", String.valueOf(c.id), "income", c.outlay == 0 ? c.income : null, "outlay",
				c.outlay == 0 ? null : c.outlay, "overage", c.overage,
				"operate", c.operate, "remark", c.remark, "createTime", fmt(MINUTE, c.time));
	}

	Map<String, Object> materialJson(Material m) {
		return Json.obj("id", m.id, "materialName", m.name, "kingtouAmount", m.credits, "stock", m.stock,
				"introduction", m.intro);
	}

	Map<String, Object> versionJson(String base) {
		String file = get("version.file", "taxi_passenger.apk");
		byte[] apk = files.get("download/" + file);
		return Json.obj("versionNo", get("version.no", "1.0"), "introductions", get("version.introductions", ""),
				"fileSize", String.format(Locale.US, "%.1fK", apk.length / 1024.0), "downloadHttp",
				base + "/taxi_passenger/download/" + file);
	}

	/** The newest version's package: a small zip carrying its version text. */
	private byte[] apkBytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			zip.putNextEntry(new ZipEntry("assets/version.txt"));
			zip.write((get("version.no", "1.0") + "\n" + get("version.introductions", "") + "\n").getBytes("UTF-8"));
			zip.closeEntry();
			zip.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- ciphers ----

	static String md5Upper(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))).toUpperCase(Locale.US);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Cipher des(int mode) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(get("des.key", "tx58stub").getBytes("UTF-8"))));
		return c;
	}

	String desEncrypt(String text) {
		try {
			return hex(des(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"))).toUpperCase(Locale.US);
		} catch (Exception e) {
			return null;
		}
	}

	/** Plain text of a hex DES cipher, or null if it is none. */
	String desDecrypt(String cipherHex) {
		try {
			if (cipherHex == null || cipherHex.length() == 0 || cipherHex.length() % 16 != 0) {
				return null;
			}
			return new String(des(Cipher.DECRYPT_MODE).doFinal(unhex(cipherHex)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
