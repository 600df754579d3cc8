/*
 * Stand-in backend for the taxi passenger app (not the real server): its XMPP side on the local prosody
 * (stubs/prosody). Makes accounts with prosodyctl (passenger <phone>p with the app's MD5-upper password,
 * driver <tel>d) and sends the order events ServiceIm listens for: a chat message from the driver's account
 * with a short body and a Jive property KEY = TaxiOrder JSON; also the driver's plain chat texts, and it keeps the
 * texts the driver accounts receive (the passenger's replies). A message bounced because the passenger is not
 * online yet (prosody keeps no offline store) is sent again for a while. The androidpn pushes go from the push
 * account as headlines (which ServiceIm's chats ignore) to the passenger's own push resource.
 */
package stub.backend;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.packet.JivePropertiesExtension;
import org.jivesoftware.smackx.ping.PingManager;

final class Xmpp {

	static final String DOMAIN = "localhost";
	static final int PORT = 5222;
	private static final int RESEND_TRIES = 60;
	/** The XMPP resource of the app's push client (androidpn NotificationService). */
	private static final String PUSH_RESOURCE = "androidpn";

	private static final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "stub-xmpp");
			t.setDaemon(true);
			return t;
		}
	});
	private static final Map<String, XMPPConnection> connections = new HashMap<String, XMPPConnection>();
	private static final Set<String> registered = new HashSet<String>();
	private static final Map<String, Integer> tries = new HashMap<String, Integer>(); // packet id -> sends
	private static final Map<String, Message> sent = new HashMap<String, Message>(); // packet id -> message
	private static final List<String[]> inbox = new ArrayList<String[]>(); // {user, from, body}

	private Xmpp() {
	}

	static boolean listening() {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 300);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				s.close();
			} catch (Exception ignored) {
			}
		}
	}

	/** Runs stubs/prosody/start.sh unless prosody already answers; true if it answers afterwards. */
	static boolean ensureServer() {
		if (listening()) {
			return true;
		}
		File script = new File(System.getProperty("stub.prosody.dir", "stubs/prosody"), "start.sh");
		if (script.exists()) {
			run(20, "sh", script.getAbsolutePath());
		}
		boolean up = listening();
		if (!up) {
			Backend.log("xmpp: prosody not reachable on 127.0.0.1:" + PORT + "; order events will not arrive");
		}
		return up;
	}

	/** Creates (or resets the password of) user@localhost; prosodyctl overwrites an existing account. */
	static synchronized boolean register(String user, String password) {
		if (user == null || password == null || registered.contains(user + "\n" + password)) {
			return true;
		}
		File cfg = new File(System.getProperty("stub.prosody.dir", "stubs/prosody"), "prosody.cfg.lua");
		boolean ok = run(15, "prosodyctl", "--config", cfg.getAbsolutePath(), "register", user, DOMAIN, password);
		if (ok) {
			registered.add(user + "\n" + password);
		}
		Backend.log("xmpp: account " + user + "@" + DOMAIN + (ok ? " ready" : " NOT created"));
		return ok;
	}

	private static boolean run(int seconds, String... cmd) {
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			return p.waitFor(seconds, TimeUnit.SECONDS) && p.exitValue() == 0;
		} catch (Exception e) {
			Backend.log("xmpp: cannot run " + cmd[0] + ": " + e);
			return false;
		}
	}

	/** Chat texts the stand-in's accounts received: user -> "<from> <body>" lines. */
	static synchronized String inbox(String user) {
		StringBuilder b = new StringBuilder();
		for (String[] m : inbox) {
			if (m[0].equals(user)) {
				b.append(m[1]).append(' ').append(m[2]).append('\n');
			}
		}
		return b.toString();
	}

	/** Sends, in order and off the caller's thread, a chat message (with one Jive property unless key is null) from fromUser. */
	static void send(final String fromUser, final String fromPassword, final String toUser, final String body,
			final String key, final String value) {
		exec.execute(new Runnable() {
			@Override
			public void run() {
				try {
					XMPPConnection c = connection(fromUser, fromPassword);
					Message m = new Message(toUser + "@" + DOMAIN, Message.Type.chat);
					m.setBody(body);
					if (key != null) {
						JivePropertiesExtension ext = new JivePropertiesExtension();
						ext.setProperty(key, value);
						m.addExtension(ext);
					}
					tries.put(m.getPacketID(), 1);
					sent.put(m.getPacketID(), m);
					c.sendPacket(m);
					Backend.log("xmpp: " + fromUser + " -> " + toUser + " " + key);
					forget(m.getPacketID());
				} catch (Exception e) {
					Backend.log("xmpp: send " + key + " to " + toUser + " failed: " + e);
				}
			}
		});
	}

	/**
	 * An androidpn notification: a headline to toUser's PUSH_RESOURCE with the fields (id, apiKey, title, message,
	 * uri) as Jive properties, sent once that resource answers a ping (prosody drops a headline to a resource that
	 * is not online), tried each second for a while.
	 */
	static void push(final String fromUser, final String fromPassword, final String toUser, final Map<String, Object> fields) {
		exec.execute(new Runnable() {
			private int tries;

			@Override
			public void run() {
				try {
					XMPPConnection c = connection(fromUser, fromPassword);
					String to = toUser + "@" + DOMAIN + "/" + PUSH_RESOURCE;
					if (!PingManager.getInstanceFor(c).ping(to)) {
						if (++tries < RESEND_TRIES) {
							exec.schedule(this, 1, TimeUnit.SECONDS);
						}
						return;
					}
					Message m = new Message(to, Message.Type.headline);
					m.setBody(String.valueOf(fields.get("message")));
					m.addExtension(new JivePropertiesExtension(fields));
					c.sendPacket(m);
					Backend.log("xmpp: push " + fields.get("uri") + " -> " + to);
				} catch (Exception e) {
					Backend.log("xmpp: push " + fields.get("uri") + " to " + toUser + " failed: " + e);
				}
			}
		});
	}

	private static void forget(final String id) {
		exec.schedule(new Runnable() {
			@Override
			public void run() {
				tries.remove(id);
				sent.remove(id);
			}
		}, 120, TimeUnit.SECONDS);
	}

	private static XMPPConnection connection(final String user, final String password) throws Exception {
		XMPPConnection c = connections.get(user);
		if (c != null && c.isConnected() && c.isAuthenticated()) {
			return c;
		}
		register(user, password);
		ConnectionConfiguration cfg = new ConnectionConfiguration("127.0.0.1", PORT, DOMAIN);
		cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		cfg.setReconnectionAllowed(false);
		cfg.setRosterLoadedAtLogin(false);
		cfg.setSendPresence(true);
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		final XMPPTCPConnection conn = new XMPPTCPConnection(cfg);
		conn.connect();
		conn.login(user, password, "stub");
		conn.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				resend(conn, (Message) packet);
			}
		}, new MessageTypeFilter(Message.Type.error));
		conn.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Message m = (Message) packet;
				if (m.getBody() != null) {
					synchronized (Xmpp.class) {
						inbox.add(new String[] { user, m.getFrom(), m.getBody() });
					}
				}
			}
		}, new MessageTypeFilter(Message.Type.chat));
		connections.put(user, conn);
		return conn;
	}

	/** A bounced event (passenger offline): send the kept original again in a second, up to RESEND_TRIES times. */
	private static void resend(final XMPPConnection conn, final Message bounced) {
		exec.execute(new Runnable() {
			@Override
			public void run() {
				final Message original = sent.get(bounced.getPacketID());
				Integer n = tries.get(bounced.getPacketID());
				if (original == null || n == null || n >= RESEND_TRIES) {
					return;
				}
				tries.put(bounced.getPacketID(), n + 1);
				exec.schedule(new Runnable() {
					@Override
					public void run() {
						try {
							conn.sendPacket(original);
						} catch (Exception e) {
							Backend.log("xmpp: resend failed: " + e);
						}
					}
				}, 1, TimeUnit.SECONDS);
			}
		});
	}

	static void stop() {
		exec.execute(new Runnable() {
			@Override
			public void run() {
				for (XMPPConnection c : connections.values()) {
					try {
						c.disconnect();
					} catch (Exception ignored) {
					}
				}
				connections.clear();
				tries.clear();
				sent.clear();
			}
		});
	}
}
