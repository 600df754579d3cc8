/*
 * Stand-in backend for the taxi passenger app (not the real server): the order socket ThreadManager and
 * RenrenSocket talk to on port 6222. Frames: 0x7E · escaped(msgId 2B · account 20B (phone digits, 0-padded)
 * · serial 2B · body · XOR 1B) · 0x7E, escaping 7E→7D02 and 7D→7D01; coordinates (int)(deg×600000), texts
 * GBK ended by 00 (socket.ConvertUtil). It takes orders, cancels and finishes from the passenger, answers each
 * with a general response, and pushes the driver's answer (or that nobody took it), fare, cancel and finish.
 * One frame per write, spaced out, as the app reads one available() chunk as one message.
 */
package stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class OrderSocket {

	// Message ids (2 bytes as 4 hex chars) - the app's RenrenSocket/ThreadManager constants must carry the same.
	/** client general response to a push (RenrenSocket.SEND_RESPONSE) */
	static final String CLIENT_RESPONSE = "1001";
	/** passenger uploads an order (RenrenSocket.UP_ORDER) */
	static final String UP_ORDER = "1002";
	/** passenger cancels (RenrenSocket.UP_CANCEL_ORDER) */
	static final String UP_CANCEL_ORDER = "1003";
	/** passenger finishes (RenrenSocket.FINISH_ORDER) */
	static final String FINISH_ORDER = "1004";
	/** passenger reports a payment (RenrenSocket.UP_PAY_RESULT) */
	static final String UP_PAY_RESULT = "1005";
	/** server general response (ThreadManager.RECEIVE_RESPONSE "9001") */
	static final String SERVER_RESPONSE = "9001";
	/** a driver took (or nobody took) the order (RenrenSocket.CENTER_PUSH_ACCEPT_DRIVER_MSG) */
	static final String DRIVER_ACCEPT = "9002";
	/** the fare (RenrenSocket.REVEIVE_CAR_PRICE) */
	static final String CAR_PRICE = "9003";
	/** the driver cancelled (RenrenSocket.DRIVER_CANCEL_ORDER) */
	static final String DRIVER_CANCEL = "9004";
	/** the driver finished (RenrenSocket.CENTER_PUSH_DRIVER_FINISH_ORDER) */
	static final String DRIVER_FINISH = "9005";
	/** general response results (RenrenSocket.RESULT_SUCCESS / RESULT_FAILURE / RESULT_ERROR) */
	static final String RESULT_SUCCESS = "00", RESULT_FAILURE = "01", RESULT_ERROR = "02";

	static final int PORT = 6222;
	private static final Charset GBK = Charset.forName("GBK");

	private final Store store;
	private final ServerSocket server;
	private final Map<String, Conn> byPhone = new HashMap<String, Conn>();
	private int serial;

	private static final class Conn {
		final Socket socket;
		final ExecutorService out = Executors.newSingleThreadExecutor(daemon("stub-socket-out"));

		Conn(Socket socket) {
			this.socket = socket;
		}

		void send(final byte[] frame) {
			out.execute(new Runnable() {
				@Override
				public void run() {
					try {
						OutputStream o = socket.getOutputStream();
						o.write(frame);
						o.flush();
						Thread.sleep(300); // keep frames apart: the app reads one chunk as one frame
					} catch (Exception e) {
						Backend.log("socket: write failed: " + e);
					}
				}
			});
		}
	}

	OrderSocket(Store store) throws IOException {
		this.store = store;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		Thread t = daemon("stub-socket-accept").newThread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						daemon("stub-socket-read").newThread(new Runnable() {
							@Override
							public void run() {
								read(new Conn(s));
							}
						}).start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		});
		t.start();
	}

	static ThreadFactory daemon(final String name) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	void close() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
		synchronized (byPhone) {
			for (Conn c : byPhone.values()) {
				try {
					c.socket.close();
				} catch (IOException ignored) {
				}
			}
			byPhone.clear();
		}
	}

	private void read(Conn c) {
		try {
			InputStream in = c.socket.getInputStream();
			ByteArrayOutputStream cur = null;
			int b;
			while ((b = in.read()) >= 0) {
				if (b == 0x7e) {
					if (cur != null && cur.size() > 0) {
						handle(c, cur.toByteArray());
						cur = null;
					} else {
						cur = new ByteArrayOutputStream();
					}
				} else if (cur != null) {
					cur.write(b);
				}
			}
		} catch (IOException e) {
			// connection gone
		}
	}

	private void handle(Conn c, byte[] escaped) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int i = 0; i < escaped.length; i++) {
			if (escaped[i] == 0x7d && i + 1 < escaped.length) {
				raw.write(escaped[++i] == 0x02 ? 0x7e : 0x7d);
			} else {
				raw.write(escaped[i]);
			}
		}
		byte[] f = raw.toByteArray();
		if (f.length < 25) {
			Backend.log("socket: short frame " + Store.hex(f));
			return;
		}
		byte x = 0;
		for (int i = 0; i < f.length - 1; i++) {
			x ^= f[i];
		}
		String hex = Store.hex(f);
		String msgId = hex.substring(0, 4), clientSerial = hex.substring(44, 48);
		String phone = hex.substring(4, 44).replaceFirst("^0+", "");
		String body = hex.substring(48, hex.length() - 2);
		Backend.log("socket: in " + msgId + " from " + phone + " " + hex);
		if (phone.length() > 0) {
			synchronized (byPhone) {
				byPhone.put(phone, c);
			}
		}
		if (x != f[f.length - 1]) {
			c.send(frame(SERVER_RESPONSE, phone, clientSerial + msgId + RESULT_ERROR + "00000000"));
			return;
		}
		String result = RESULT_ERROR, opId = "00000000";
		try {
			if (CLIENT_RESPONSE.equalsIgnoreCase(msgId)) {
				return; // the app acknowledged a push
			} else if (UP_ORDER.equalsIgnoreCase(msgId)) {
				opId = String.format("%08x", newOrder(phone, body));
				result = RESULT_SUCCESS;
			} else if (UP_CANCEL_ORDER.equalsIgnoreCase(msgId) || FINISH_ORDER.equalsIgnoreCase(msgId)
					|| UP_PAY_RESULT.equalsIgnoreCase(msgId)) {
				boolean finish = FINISH_ORDER.equalsIgnoreCase(msgId);
				opId = finish ? body.substring(16, 24) : body.substring(0, 8);
				result = passengerUpdate(phone, msgId, Integer.parseInt(opId, 16)) ? RESULT_SUCCESS : RESULT_FAILURE;
			}
		} catch (RuntimeException e) {
			Backend.log("socket: bad body " + body + ": " + e);
			result = RESULT_ERROR;
		}
		c.send(frame(SERVER_RESPONSE, phone, clientSerial + msgId + result + opId));
	}

	/** UP_ORDER body: ctrl · createTime BCD6 · startLng · startLat · carNum 10B · bookTime BCD6 · voice BCD9 · endLng · endLat · phone\0 startAddr\0 endAddr\0 */
	private int newOrder(String phone, String b) {
		String ctrl = b.substring(0, 2), book = b.substring(50, 62), voice = b.substring(62, 80);
		String[] texts = new String(Store.unhex(b.substring(96)), GBK).split("\u0000", -1);
		synchronized (store) {
			Store.Order o = store.newOrder(phone);
			o.viaSocket = true;
			o.startLng = deg(b.substring(14, 22));
			o.startLat = deg(b.substring(22, 30));
			o.carNum = gbk(b.substring(30, 50));
			o.endLng = deg(b.substring(80, 88));
			o.endLat = deg(b.substring(88, 96));
			o.startAddr = texts.length > 1 ? texts[1] : "";
			o.endAddr = texts.length > 2 ? texts[2] : "";
			if ("01".equals(ctrl) && !book.matches("0+")) {
				o.type = "r";
				o.useTime = "20" + book.substring(0, 2) + "-" + book.substring(2, 4) + "-" + book.substring(4, 6) + " "
						+ book.substring(6, 8) + ":" + book.substring(8, 10);
			}
			if (!voice.matches("0+")) {
				o.audioFileId = voice;
			}
			o.countPrice = o.price = store.fare(Store.straightKm(o));
			Backend.log("socket: order " + o.id + " from " + phone + " " + o.startAddr + " -> " + o.endAddr);
			return o.id;
		}
	}

	/** The passenger's cancel, finish or pay report on an own order; a pay report is only noted (unpaid). */
	private boolean passengerUpdate(String phone, String msgId, int orderId) {
		synchronized (store) {
			Store.Order o = store.orders.get(orderId);
			if (o == null || !phone.equals(o.phone)) {
				return false;
			}
			if (UP_PAY_RESULT.equalsIgnoreCase(msgId)) {
				return true;
			}
			if (!store.open(o) || (FINISH_ORDER.equalsIgnoreCase(msgId) && o.driverId == null)) {
				return false;
			}
			if (FINISH_ORDER.equalsIgnoreCase(msgId)) {
				o.status = Store.FINISHED;
				o.ended = new Date();
			} else {
				o.status = Store.CANCEL;
				o.passengerCancelReason = "";
			}
			return true;
		}
	}

	// ---- pushes from the driver's side ----

	void accepted(Store.Order o, Store.Driver d, int metres, int seconds) {
		push(o.phone, DRIVER_ACCEPT, "01" + op(o) + fixedGbk(d.carCode, 10)
				+ String.format("%02x", (int) Store.num(d.credibility, 0) & 0xff) + dw(d.lng) + dw(d.lat)
				+ String.format("%04x", Math.min(metres, 0xffff)) + String.format("%04x", Math.min(seconds, 0xffff))
				+ gbkZ(d.name) + gbkZ(d.tel));
	}

	void noDriver(Store.Order o) {
		push(o.phone, DRIVER_ACCEPT, "00" + op(o));
	}

	/** km as 6 digits of tenths (the app puts the point before the last digit); price = DES cipher of the fare in tenths. */
	void price(Store.Order o, String priceCipher) {
		push(o.phone, CAR_PRICE, op(o) + String.format("%04x", o.waitMinutes & 0xffff)
				+ String.format(Locale.US, "%06d", Math.round(o.km * 10)) + gbkZ(priceCipher));
	}

	void driverCancel(Store.Order o, String reason) {
		push(o.phone, DRIVER_CANCEL, op(o) + gbkZ(reason));
	}

	void driverFinish(Store.Order o) {
		push(o.phone, DRIVER_FINISH, op(o));
	}

	private void push(String phone, String msgId, String body) {
		Conn c;
		synchronized (byPhone) {
			c = byPhone.get(phone);
		}
		if (c == null || c.socket.isClosed()) {
			return; // the passenger's app holds no socket
		}
		Backend.log("socket: push " + msgId + " to " + phone);
		c.send(frame(msgId, phone, body));
	}

	private synchronized byte[] frame(String msgId, String phone, String body) {
		String account = phone.replaceAll("\\D", "");
		while (account.length() < 40) {
			account = "0" + account;
		}
		String serialNum = String.format("%04d", serial++ % 10000);
		byte[] raw = Store.unhex(msgId + account + serialNum + body);
		byte x = 0;
		for (byte b : raw) {
			x ^= b;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x7e);
		for (int i = 0; i <= raw.length; i++) {
			byte b = i < raw.length ? raw[i] : x;
			if (b == 0x7e || b == 0x7d) {
				out.write(0x7d);
				out.write(b == 0x7e ? 0x02 : 0x01);
			} else {
				out.write(b);
			}
		}
		out.write(0x7e);
		return out.toByteArray();
	}

	private static String op(Store.Order o) {
		return String.format("%08x", o.id);
	}

	private static String dw(double deg) {
		return String.format("%08x", (int) (deg * 600000));
	}

	private static String deg(String dw) {
		return String.format(Locale.US, "%.6f", (int) Long.parseLong(dw, 16) / 600000.0);
	}

	private static String gbk(String hex) {
		return new String(Store.unhex(hex), GBK).replace("\u0000", "").trim();
	}

	private static String gbkZ(String s) {
		return Store.hex((s == null ? "" : s).getBytes(GBK)) + "00";
	}

	private static String fixedGbk(String s, int bytes) {
		StringBuilder h = new StringBuilder(Store.hex((s == null ? "" : s).getBytes(GBK)));
		h.setLength(Math.min(h.length(), bytes * 2));
		while (h.length() < bytes * 2) {
			h.append('0');
		}
		return h.toString();
	}
}
