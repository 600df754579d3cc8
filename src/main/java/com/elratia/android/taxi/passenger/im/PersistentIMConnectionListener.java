/*
 * Reacts to XMPP connection events by closing any connection that still reports itself connected
 * and then asking ServiceIm to start its reconnection thread. A normal close does this only while
 * MyApp reports the user logged in; an error close always does it. The remaining callbacks only
 * log or do nothing.
 */
package com.elratia.android.taxi.passenger.im;

import android.util.Log;

import com.elratia.android.taxi.passenger.util.LogUtil;
import com.elratia.android.taxi.passenger.util.MyApp;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class PersistentIMConnectionListener implements ConnectionListener {
	private static final String LOGTAG = LogUtil
			.makeLogTag(PersistentIMConnectionListener.class);

	/*
	 * Handler to the ServiceIm so we can manage connects / disconnects
	 */
	private final ServiceIm serviceIm; 
	private MyApp myApp;
	
	public PersistentIMConnectionListener(ServiceIm serviceIm,MyApp myapp) {
		this.serviceIm = serviceIm; //负责启动重连线程
		this.myApp=myapp;
	}

	@Override
	public void connectionClosed() {
		Log.d(LOGTAG, "connectionClosed()...");
		// After logout a close is ignored, so no retry is started.
		if(myApp.isLogin()){//此时，是已经登录状态　　要关闭连接
			// Only a connection that is present and still connected is closed before the retry
			// starts.
			if(XmppTool.getConnection()!=null&&XmppTool.getConnection().isConnected()){
				try {
					XmppTool.closeConnection();
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
			// A failed close is caught above, so the reconnection thread is still started.
			serviceIm.startReconnectionThread();//直接启动重连线程
		}
	}
	
	@Override
	public void connectionClosedOnError(Exception e) {
		Log.d(LOGTAG, "connectionClosedOnError()...");
		// There is no login check here, so an error close always triggers the retry.
		if(XmppTool.getConnection()!=null&&XmppTool.getConnection().isConnected()){
			try {
				XmppTool.closeConnection();
			} catch (XMPPException e1) {
				e1.printStackTrace();
			}
		}
		serviceIm.startReconnectionThread();
	}

	/**
	 * Smack's own reconnection events are only logged; retries come from ServiceIm.
	 */
	@Override
	public void reconnectingIn(int seconds) {
		Log.d(LOGTAG, "reLoginingIn()...");
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.d(LOGTAG, "reLoginFailed()...");
	}

	@Override
	public void reconnectionSuccessful() {
		Log.d(LOGTAG, "reLoginSuccessful()...");
	}

	/**
	 * Nothing runs on connect or authentication.
	 */
	@Override
	public void authenticated(XMPPConnection connection) {

	}

	@Override
	public void connected(XMPPConnection connection) {
		
	}
}
