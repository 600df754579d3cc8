/*
 * Static helpers around the XMPP connection stored in ServiceIm.openFireConnection: one returns it
 * as it is, the other disconnects it when it is open.
 */
package com.elratia.android.taxi.passenger.im;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 访问 ServiceIm 建立的 openfire 连接（ServiceIm.openFireConnection）
 */
public class XmppTool {

	/**
	 * ServiceIm 尚未建立连接时为 null
	 */
	public static XMPPConnection getConnection() {
		return ServiceIm.openFireConnection;
	}

	public static void closeConnection() throws XMPPException {
		XMPPConnection connection = ServiceIm.openFireConnection;
		// A null or closed connection is skipped, so calling this before ServiceIm connects, or
		// calling it twice, does nothing.
		if (connection != null && connection.isConnected()) {
			try {
				connection.disconnect();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}
}
