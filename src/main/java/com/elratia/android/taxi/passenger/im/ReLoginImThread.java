package com.elratia.android.taxi.passenger.im;

import android.util.Log;

import com.elratia.android.taxi.passenger.util.LogUtil;

/**
 * Retries the IM login with a growing delay until the connection has a user
 * or the thread is interrupted.
 */
public class ReLoginImThread extends Thread {

	private static final String LOGTAG = LogUtil.makeLogTag(ReLoginImThread.class);
	
	/**
	 * Number of login attempts made so far
	 */
	private int waiting;

	/**
	 * Reference to the ServiceIm
	 */
	private final ServiceIm serviceIm;

	ReLoginImThread(ServiceIm serviceIm) {
		this.serviceIm = serviceIm;
		this.waiting = 0;
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted() && XmppTool.getConnection().getUser()==null) {
				Log.d(LOGTAG, "Trying to login im in " + waiting() + " seconds");
				// Even the first attempt waits 10 seconds. An interrupt during the sleep ends the
				// loop.
				Thread.sleep(waiting() * 1000L);
				serviceIm.loginInstantMessenger();
				this.waiting++;
			}
		} catch (InterruptedException e) {
			Log.i(LOGTAG, "ReLoginImThread InterruptedException()");
			// Posted to the service handler so the listener callback runs on that handler's
			// thread.
			serviceIm.getHandler().post(new Runnable() {
				@Override
				public void run() {
					serviceIm.getConnectionListener().reconnectionFailed(e);
				}
			});
		}
	}

	/**
	 * Get the waiting time in seconds before the next login:
	 * 10s for the first attempts, then 60s, 300s and finally 600s.
	 */
	private int waiting() {
		// Attempts 0–7 wait 10s, 8–13 wait 60s, 14–20 wait 300s, later ones 600s. For example,
		// attempt 7 starts at 80s and attempt 8 at 140s.
		return waiting > 20 ? 600 : (waiting > 13 ? 300 : (waiting > 7 ? 60 : 10));
	}
}
