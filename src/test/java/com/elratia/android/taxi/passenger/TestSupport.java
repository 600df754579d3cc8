/*
 * Steps shared by the Robolectric tests. They make real HTTP requests to the backend, sign a
 * passenger in and start the app's services from the intents the app itself sends. They also pump
 * the main looper while the app's background threads post results back. signIn must run before the
 * Home helpers, because Home starts its services only for a signed-in passenger. Every helper
 * works on the single application object that Robolectric gives each test.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.im.ServiceIm;
import com.elratia.android.taxi.passenger.util.MD5Util;
import com.elratia.android.taxi.passenger.util.MyApp;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import stub.backend.Backend;

/** Shared test steps: the backend stand-in, a registered and signed-in passenger, ServiceIm, waiting for the app's threads. */
public final class TestSupport {

	private TestSupport() {
	}

	public static MyApp app() {
		return (MyApp) RuntimeEnvironment.getApplication();
	}

	/** Registers the phone at the backend stand-in (SMS code and all) and signs the app in as that passenger. */
	public static Passenger signIn(String phone, String password) throws Exception {
		Backend.start();
		// The password always travels as upper-case MD5 hex, so registration and login send the
		// same string.
		String md5 = MD5Util.getMD5String(password).toUpperCase();
		get("send_sms.faces?phoneNum=" + phone);
		get("registe_android.faces?phone_num=" + phone + "&password=" + md5 + "&verificationCode="
				+ Backend.lastSmsCode(phone));
		// The login reply holds the passenger under "passenger". Setting it as the app's current
		// passenger is what later screens and tasks read. A second signIn in the same test
		// replaces the first one.
		JSONObject reply = new JSONObject(get("login.faces?phoneNum=" + phone + "&password=" + md5));
		Passenger passenger = new Passenger(reply.getJSONObject("passenger"));
		app().SetCurPassenger(passenger);
		return passenger;
	}

	/** Home's onResume starts the signed-in passenger's services; builds the given one from the app's own intent. */
	public static <T extends Service> ServiceController<T> startedByHome(Class<T> service) {
		Robolectric.buildActivity(HomeActivity.class).setup();
		return startedService(service);
	}

	/** The app's last start of the given service (other starts before it passed over), run as Android would. */
	public static <T extends Service> ServiceController<T> startedService(Class<T> service) {
		Intent started;
		// Reading Robolectric's queue of started services removes each intent as it is read, and
		// services of other classes are dropped. A later call for the same class sees only starts
		// made after this one. If nothing matches, started ends as null and the assert fails.
		do {
			started = shadowOf(app()).getNextStartedService();
		} while (started != null && !service.getName().equals(started.getComponent().getClassName()));
		assertNotNull("Home starts " + service.getSimpleName(), started);
		// startCommand(0, 1) passes flags 0 and start id 1, as for the first start of a service.
		return Robolectric.buildService(service, started).create().startCommand(0, 1);
	}

	/**
	 * Home's onResume starts ServiceIm for the signed-in passenger: runs it as Android would, waits until it is logged
	 * in to prosody as {@code <phone>p}, then pauses Home (its receivers off) for the job's screen; Home stays started,
	 * so the app stays in the foreground while that screen opens. The caller destroys the service after the test.
	 */
	public static ServiceController<ServiceIm> startImFromHome() throws Exception {
		// ServiceIm turns Smack's debugger on; off Android, Smack's default one is a Swing window: use its console one.
		System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
		// The controller is kept so Home can be paused after the service logs in. Building a
		// second Home would start the service again.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		ServiceController<ServiceIm> im = startedService(ServiceIm.class);
		// Login happens on the service's own threads, so the flag is polled while the looper runs.
		// waitFor does not fail on a timeout, which is why the assert follows.
		waitFor(() -> im.get().isLoginOpenfire);
		assertTrue("logged in as <phone>p", im.get().isLoginOpenfire);
		home.pause();
		return im;
	}

	/** GET of a backend page under /taxi_passenger/, as the app's tasks make it; returns the body. */
	public static String get(String page) throws Exception {
		// Only spaces are encoded (URLEncoder turns them into "+"). Any other reserved character
		// in page must already be safe in a URL.
		HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + "/taxi_passenger/" + page.replace(" ",
				URLEncoder.encode(" ", "UTF-8"))).openConnection();
		// With the "\A" delimiter, Scanner returns the whole body as one token, and an empty body
		// gives "". A non-2xx reply throws from getInputStream.
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	/** Presses a dialog button as a user does: it must be shown, with a label; its click runs on the main looper. */
	public static void press(AlertDialog dialog, int which) {
		Button button = dialog.getButton(which);
		Assert.assertTrue(dialog.isShowing());
		Assert.assertEquals(View.VISIBLE, button.getVisibility());
		Assert.assertTrue(button.getText().length() > 0);
		// The click listener may post work or dismiss the dialog through the main looper, so the
		// looper is run right after the click.
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds (the app's tasks post from their own threads). */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 50 ms each, about ten seconds in real time. Every round runs
		// whatever the app's threads have posted. A condition that never holds just ends the loop,
		// so callers assert afterwards.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// One last run picks up work posted between the last check and returning.
		ShadowLooper.idleMainLooper();
	}
}
