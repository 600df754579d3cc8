/*
 * Robolectric tests that drive the login, registration, password-reset and account activities
 * against the Backend server started before each test. Passengers are created through
 * TestSupport.signIn and the helpers here. Activity work runs asynchronously, so results are
 * awaited with TestSupport.waitFor before assertions. Backend.passwordUrls is read once to reset
 * its record and again later, to check that no request URL for a given page carried the password.
 * Direct TestSupport.get queries confirm what the server stored.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.activity.ActivityAccount;
import com.elratia.android.taxi.passenger.activity.ActivityLogin;
import com.elratia.android.taxi.passenger.activity.ActivityPictureChoice;
import com.elratia.android.taxi.passenger.activity.ActivityRegister;
import com.elratia.android.taxi.passenger.activity.ActivityRegistering;
import com.elratia.android.taxi.passenger.activity.ForgetPasswordActivity;
import com.elratia.android.taxi.passenger.activity.ForgetPasswordNextActivity;
import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.activity.MyAccountActivity;
import com.elratia.android.taxi.passenger.activity.MyNicknameActivity;
import com.elratia.android.taxi.passenger.service.ServiceBdLocation;
import com.elratia.android.taxi.passenger.util.MD5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.Backend;

/** Login, registering, a forgotten password and the account screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** A phone number of its own for each use (the stand-in keeps its passengers across tests). */
	private static String phone(int n) {
		// n is zero-padded to four digits after a fixed prefix, so phone(12) ends in "0012"; each
		// test uses its own n because Backend keeps its passengers.
		return String.format("1390077%04d", n);
	}

	private static String md5(String pw) {
		// The upper-case hex MD5 matches the form of the stored password asserted in
		// passwordLoginOpensHome and the password parameter of the direct queries.
		return MD5Util.getMD5String(pw).toUpperCase();
	}

	/** A passenger known to the stand-in, with the app signed out. */
	private static String registered(int n, String pw) throws Exception {
		String p = phone(n);
		// Signing in and then logging out leaves the passenger known to Backend while the app
		// starts the test signed out.
		TestSupport.signIn(p, pw);
		TestSupport.app().logout();
		return p;
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void waitToast(final String text) throws InterruptedException {
		// The wait polls until the newest toast matches; the assert that follows reports the
		// actual text if the wait ended without a match.
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private static boolean loginAccepted(String phone, String pw) throws Exception {
		// Queries login directly with the hashed password; the reply is taken as accepted only
		// when it contains a "passenger" key.
		return TestSupport.get("login.faces?phoneNum=" + phone + "&password=" + md5(pw)).contains("\"passenger\"");
	}

	@Before
	public void setUp() {
		// Runs before each test, so every test can reach Backend.
		Backend.start();
	}

	@Test
	public void passwordLoginOpensHome() throws Exception {
		String p = registered(12, "secret1");
		// Calling passwordUrls here discards earlier entries, so the later check sees only
		// requests made by this login.
		Backend.passwordUrls();
		ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(a, R.id.phoneNumEdit, p);
		type(a, R.id.passwordEdit, "secret1");
		click(a, R.id.loginBtn);
		// The login finishes asynchronously, so the test waits for the activity to close before
		// checking.
		TestSupport.waitFor(a::isFinishing);
		assertFalse(Backend.passwordUrls().contains("login.faces")); // the password goes in the POST body

		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Home must be started with FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(p, TestSupport.app().getCurPassenger().getPhoneNum());
		assertEquals(md5("secret1"), TestSupport.app().getCurPassenger().getPassword());
	}

	@Test
	public void passwordLoginErrors() throws Exception { // empty field, bad rule, 706, 707, 709
		String p = registered(13, "secret1");
		ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(a, R.id.phoneNumEdit, p);
		// With the password field empty, a toast appears and no request is made.
		click(a, R.id.loginBtn);
		waitToast("\u8bf7\u8f93\u5165\u60a8\u7684\u767b\u5f55\u5bc6\u7801");
		// "ab" is shorter than the 6-character minimum; the null dialog check then shows the form
		// never got past validation.
		type(a, R.id.passwordEdit, "ab");
		click(a, R.id.loginBtn);
		waitToast("\u5bc6\u7801\u5fc5\u987b\u662f6~20\u4f4d\u5b57\u7b26");
		assertNull(ShadowDialog.getLatestDialog());

		type(a, R.id.passwordEdit, "wrong12");
		click(a, R.id.loginBtn);
		waitToast("\u5bc6\u7801\u9519\u8bef"); // 706
		// phone(14) was never registered, so the same password now hits the unknown-account reply.
		type(a, R.id.phoneNumEdit, phone(14));
		click(a, R.id.loginBtn);
		waitToast("\u8d26\u53f7\u4e0d\u5b58\u5728"); // 707
		// Marking the account invalid in Backend makes the correct password produce the 709 reply.
		Backend.setAccountValid(p, false);
		type(a, R.id.phoneNumEdit, p);
		type(a, R.id.passwordEdit, "secret1");
		click(a, R.id.loginBtn);
		waitToast("\u8d26\u53f7\u65e0\u6548"); // 709
		assertFalse(a.isFinishing());
		assertFalse(TestSupport.app().isLogin());
	}

	@Test
	public void smsCodeLoginOpensHomeAndStartsLocationService() throws Exception {
		String p = registered(15, "secret1");
		// Registers SmsInbox under the "sms" authority, so the app's SMS observer reads from it.
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		click(a, R.id.verificationLoginBtn);
		type(a, R.id.phoneNumEdit, p);
		click(a, R.id.verificationBtn);
		waitToast("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001"); // 10002
		// The code button is disabled after a successful send.
		assertFalse(a.findViewById(R.id.verificationBtn).isEnabled());

		String code = Backend.lastSmsCode(p);
		// Choosing "1111" when the real code is "0000", and "0000" otherwise, guarantees a wrong
		// code.
		type(a, R.id.verificationEdit, code.equals("0000") ? "1111" : "0000");
		click(a, R.id.verficaionLoginBtn);
		waitToast("\u8f93\u5165\u7684\u9a8c\u8bc1\u7801\u9519\u8bef"); // 710
		assertFalse(a.isFinishing());

		// the SMS arrives: SmsContentServer puts its code into the field
		SmsInbox.body = "Your verification code is " + code;
		// notifyChange on the inbox URI wakes the registered observer, which then queries SmsInbox
		// for the body set just above.
		a.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		final TextView codeEdit = a.findViewById(R.id.verificationEdit);
		TestSupport.waitFor(() -> code.equals(codeEdit.getText().toString()));
		assertEquals(code, codeEdit.getText().toString());
		click(a, R.id.verficaionLoginBtn);
		TestSupport.waitFor(a::isFinishing);
		assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// A code login also starts the location service, not just the home screen.
		assertEquals(ServiceBdLocation.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		assertEquals(p, TestSupport.app().getCurPassenger().getPhoneNum());
	}

	@Test
	public void registerWithSmsCodeOpensHome() throws Exception {
		String p = phone(16);
		ActivityRegister a = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		type(a, R.id.phoneNumEdit, p);
		click(a, R.id.verificationBtn);
		// Sending the code is asynchronous, so the test waits until Backend has generated one for
		// the phone.
		TestSupport.waitFor(() -> Backend.lastSmsCode(p) != null);
		type(a, R.id.verificationEdit, Backend.lastSmsCode(p));
		type(a, R.id.passwordEdit, "abc"); // fails ^[\w]{6,20}$: nothing is sent
		click(a, R.id.registBtn);
		assertNull(ShadowDialog.getLatestDialog());

		type(a, R.id.passwordEdit, "secret5");
		Backend.passwordUrls();
		click(a, R.id.registBtn);
		TestSupport.waitFor(a::isFinishing);
		// Registration must send its password in the body, so that page must not appear among the
		// password URLs.
		assertFalse(Backend.passwordUrls().contains("registe_android.faces"));
		assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(p, TestSupport.app().getCurPassenger().getPhoneNum());
		// The new passenger can log in with the password chosen at registration.
		assertTrue(loginAccepted(p, "secret5"));
	}

	@Test
	public void registerErrors() throws Exception { // a known phone, a wrong code
		String known = registered(17, "secret1");
		ActivityRegister a = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		type(a, R.id.phoneNumEdit, known);
		click(a, R.id.verificationBtn);
		// Asking for a code with an already registered phone must show the message of result
		// 30003.
		waitToast(com.elratia.android.taxi.passenger.util.Constant.USresultEnum.getMsg(30003));

		String p = phone(18);
		type(a, R.id.phoneNumEdit, p);
		// "12345" was never sent to phone(18), so registration must be rejected with result
		// 10000's message and the user stays signed out.
		type(a, R.id.verificationEdit, "12345");
		type(a, R.id.passwordEdit, "secret5");
		click(a, R.id.registBtn);
		waitToast(com.elratia.android.taxi.passenger.util.Constant.SMresultEnum.getMsg(10000));
		assertFalse(a.isFinishing());
		assertFalse(TestSupport.app().isLogin());
	}

	@Test
	public void forgotPasswordSetsNewPassword() throws Exception {
		String p = registered(19, "secret1");
		ForgetPasswordActivity a = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		type(a, R.id.phoneNumEdit, p);
		click(a, R.id.verificationBtn);
		TestSupport.waitFor(() -> Backend.lastSmsCode(p) != null); // the code is sent to the phone
		String code = Backend.lastSmsCode(p);
		// The wrong code is picked as in the SMS login test and must stop the flow with result
		// 10010's message.
		type(a, R.id.verificationEdit, code.equals("0000") ? "1111" : "0000");
		click(a, R.id.nextBtn); // a wrong code goes no further
		waitToast(com.elratia.android.taxi.passenger.util.Constant.SMresultEnum.getMsg(10010));
		assertFalse(a.isFinishing());
		type(a, R.id.verificationEdit, code);
		click(a, R.id.nextBtn);
		TestSupport.waitFor(a::isFinishing);
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ForgetPasswordNextActivity.class.getName(), next.getComponent().getClassName());

		// The next screen is built from the intent the first one started, so it receives the same
		// extras.
		ForgetPasswordNextActivity b = Robolectric.buildActivity(ForgetPasswordNextActivity.class, next).setup().get();
		// "short" has 5 characters, one below the minimum, so no dialog opens and nothing is sent.
		type(b, R.id.passwordEdit, "short");
		click(b, R.id.submitBtn);
		assertNull(ShadowDialog.getLatestDialog());
		type(b, R.id.passwordEdit, "newpass6");
		click(b, R.id.submitBtn);
		TestSupport.waitFor(b::isFinishing);
		assertTrue(b.isFinishing());
		assertTrue(loginAccepted(p, "newpass6"));
		// The old password must stop working once the new one is set.
		assertFalse(loginAccepted(p, "secret1"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void myAccountAvatarNicknameLogout() throws Exception {
		String p = phone(20);
		TestSupport.signIn(p, "secret7");
		Backend.passwordUrls(); // cleared: the pages asked from here on
		ActivityController<MyAccountActivity> account = Robolectric.buildActivity(MyAccountActivity.class).setup();
		MyAccountActivity a = account.get();
		final TextView nick = a.findViewById(R.id.nickname_txt);
		// The nickname loads asynchronously from the server, so the test waits for a non-empty
		// text.
		TestSupport.waitFor(() -> nick.getText().length() > 0);
		assertFalse(Backend.passwordUrls().contains("getPassengerInfo.faces")); // the password goes in the body
		assertEquals(TestSupport.app().getCurPassenger().getName(), nick.getText().toString());

		// avatar: picture choice -> broadcast -> uploadPic.faces -> shown from the stand-in
		click(a, R.id.myIconImgeView);
		Intent choice = shadowOf(a).getNextStartedActivity();
		ActivityPictureChoice c = Robolectric.buildActivity(ActivityPictureChoice.class, choice).setup().get();
		click(c, R.id.btn_choose);
		Intent gallery = shadowOf(c).getNextStartedActivityForResult().intent;
		// Delivers the gallery result directly, with a 40×40 bitmap under "data", the extra the
		// crop request asks for.
		shadowOf(c).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
		final ImageView avatar = a.findViewById(R.id.myIconImgeView);
		// The test waits until the avatar shows a 40-pixel-wide bitmap, which means the upload
		// finished and the page reloaded the picture.
		TestSupport.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 40);
		assertEquals(40, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth()); // not the 48 px default
		assertTrue(TestSupport.app().getCurPassenger().getIconPath().length() > 0);

		// nickname and sex
		click(a, R.id.sexLayout);
		MyNicknameActivity n = Robolectric.buildActivity(MyNicknameActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		type(n, R.id.nameEdit, "Zhang");
		// radio1 selects the sex option whose label the sexTxt assertion below expects.
		click(n, R.id.radio1);
		click(n, R.id.submitBtn);
		TestSupport.waitFor(n::isFinishing);
		// Pausing and resuming makes the account page reload the edited name and sex.
		account.pause().resume();
		assertEquals("Zhang", nick.getText().toString());
		assertEquals("\u5973", ((TextView) a.findViewById(R.id.sexTxt)).getText().toString());
		// The name is checked on the server as well as on screen.
		assertTrue(TestSupport.get("getPassengerInfo.faces?phoneNum=" + p + "&password=" + md5("secret7")).contains("Zhang"));

		click(a, R.id.logoutLayout);
		// Logout finishes the page synchronously, so no wait is needed here.
		assertTrue(a.isFinishing());
		assertEquals(ActivityLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(TestSupport.app().isLogin());
	}

	@Test
	public void legacyAccountAndRegistering() throws Exception {
		String p = phone(21);
		TestSupport.signIn(p, "secret8");
		Backend.passwordUrls();
		ActivityAccount a = Robolectric.buildActivity(ActivityAccount.class).setup().get();
		Preference name = ((PreferenceActivity) a).findPreference("contactName");
		// The preference listeners are called directly, in the same way as a user edit, without
		// opening their dialogs.
		name.getOnPreferenceChangeListener().onPreferenceChange(name, "Wang");
		Preference age = a.findPreference("age");
		age.getOnPreferenceChangeListener().onPreferenceChange(age, "09");
		assertTrue(TestSupport.app().isSuperMember);
		// The refresh button closes the page right away while the update is sent in the
		// background, so the server is polled below.
		click(a, R.id.btnRefresh);
		assertTrue(a.isFinishing());
		final String info = "getPassengerInfo.faces?phoneNum=" + p + "&password=" + md5("secret8");
		TestSupport.waitFor(() -> {
			try {
				return TestSupport.get(info).contains("Wang");
			} catch (Exception e) {
				// A failed query counts as not yet updated, so the polling simply continues.
				return false;
			}
		});
		assertTrue(TestSupport.get(info).contains("Wang"));
		// The update request must carry its password in the body, not in the URL.
		assertFalse(Backend.passwordUrls().contains("update_passenger.faces"));

		String q = phone(22);
		TestSupport.app().logout();
		// The local account (name, phone, password and a fourth value) is what ActivityRegistering
		// sends as soon as it is created.
		TestSupport.app().setAccount("Li", q, "secret9", "0");
		ActivityRegistering r = Robolectric.buildActivity(ActivityRegistering.class).setup().get();
		TestSupport.waitFor(r::isFinishing);
		// 701 is the code TaskRegister reports for an "ok" reply, which the activity passes back
		// as its result.
		assertEquals(701, shadowOf(r).getResultCode());
		assertFalse(Backend.passwordUrls().contains("register_passenger.faces"));
		// The login reply includes the registered name, which confirms the account was created
		// with it.
		assertTrue(TestSupport.get("login.faces?phoneNum=" + q + "&password=" + md5("secret9")).contains("\"Li\""));
	}

	/** The phone's SMS store (a test stand-in): its inbox holds the one message last delivered. */
	public static class SmsInbox extends ContentProvider {
		/**
		 * The field is static so that a test can set it from outside the provider instance
		 * Robolectric creates.
		 */
		static String body;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Uri, projection, selection and sort order are all ignored, so any inbox query sees
			// the same single message.
			MatrixCursor c = new MatrixCursor(new String[] { "body" });
			if (body != null) {
				c.addRow(new Object[] { body });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// The remaining operations do nothing; the app only queries this provider in these
			// tests.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
