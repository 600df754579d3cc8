/*
 * A long-running service that keeps a push connection open and turns incoming push messages into
 * local notification broadcasts. onCreate registers the forwarder for those broadcasts first, then
 * connects and logs in on a worker thread. The packet listener sends each headline as
 * ACTION_SHOW_NOTIFICATION, and the forwarder passes it to the NotificationReceiver. onDestroy
 * unregisters the forwarder and disconnects.
 */
package com.elratia.android.taxi.passenger.androidpn.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.packet.JivePropertiesExtension;

/**
 * The push service (androidpn client): logs in to the push server (openfire_url/openfire_port) as the
 * signed-in passenger under its own resource, so that ServiceIm's chats are not its, and turns each
 * notification (a headline whose Jive properties are androidpn's id, apiKey, title, message and uri) into
 * a Constants.ACTION_SHOW_NOTIFICATION broadcast. While it runs it receives those broadcasts
 * and hands each to a NotificationReceiver with this service as the Context, which that
 * receiver requires (a registered receiver is not always given the registering Context).
 */
public class NotificationService extends Service {

	private static final String LOGTAG = LogUtil.makeLogTag(NotificationService.class);
	/**
	 * The resource name keeps this session separate from other logins of the same account.
	 */
	private static final String XMPP_RESOURCE = "androidpn";

	/**
	 * Set in onCreate and cleared in onDestroy; while it is null, the forwarder ignores
	 * broadcasts.
	 */
	private NotificationReceiver notificationReceiver;
	/**
	 * Assigned on the worker thread and may still be null if login has not been reached or it
	 * failed.
	 */
	private XMPPConnection connection;

	private final BroadcastReceiver forwarder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (notificationReceiver != null) {
				// The receiver gets this service as its Context, not the Context that the
				// broadcast was delivered with.
				notificationReceiver.onReceive(NotificationService.this, intent);
			}
		}
	};

	private final PacketListener notificationListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			// Expects every headline to carry the Jive properties extension. Each property is cast
			// to String, and a missing one becomes a null extra.
			JivePropertiesExtension properties = (JivePropertiesExtension) packet.getExtension(JivePropertiesExtension.NAMESPACE);
			sendBroadcast(new Intent(Constants.ACTION_SHOW_NOTIFICATION)
					.putExtra(Constants.NOTIFICATION_ID, (String) properties.getProperty("id"))
					.putExtra(Constants.NOTIFICATION_API_KEY, (String) properties.getProperty("apiKey"))
					.putExtra(Constants.NOTIFICATION_TITLE, (String) properties.getProperty("title"))
					.putExtra(Constants.NOTIFICATION_MESSAGE, (String) properties.getProperty("message"))
					.putExtra(Constants.NOTIFICATION_URI, (String) properties.getProperty("uri")));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOGTAG, "onCreate()...");
		notificationReceiver = new NotificationReceiver();
		IntentFilter filter = new IntentFilter(Constants.ACTION_SHOW_NOTIFICATION);
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering this
		// action to the forwarder; older versions use the plain registration.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(forwarder, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(forwarder, filter);
		}
		final MyApp myApp = (MyApp) getApplication();
		// Connecting and logging in are network calls, so they run off the main thread; any
		// failure, including a null current passenger, is only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ConnectionConfiguration config = new ConnectionConfiguration(getString(R.string.openfire_url),
							Integer.parseInt(getString(R.string.openfire_port)));
					config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
					SASLAuthentication.supportSASLMechanism("PLAIN", 0);
					connection = new XMPPTCPConnection(config);
					// The listener is attached before connect and login, so headlines sent right
					// after login are not missed.
					connection.addPacketListener(notificationListener, new MessageTypeFilter(Message.Type.headline));
					connection.connect();
					// The account name is the passenger's phone number with "p" appended, logged
					// in with the stored password.
					connection.login(myApp.getCurPassenger().getPhoneNum() + "p", myApp.getCurPassenger().getPassword(),
							XMPP_RESOURCE);
				} catch (Exception e) {
					Log.e(LOGTAG, "push server login failed: " + e);
				}
			}
		}).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks Android to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(LOGTAG, "onDestroy()...");
		// notificationReceiver being non-null shows that the forwarder is still registered, so it
		// is unregistered only once.
		if (notificationReceiver != null) {
			unregisterReceiver(forwarder);
			notificationReceiver = null;
		}
		try {
			// A null or never-connected connection throws here, and the catch turns that into a
			// log line.
			connection.disconnect();
		} catch (Exception e) {
			Log.e(LOGTAG, "push server disconnect: " + e);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, not bound, so there is no binder.
		return null;
	}
}
