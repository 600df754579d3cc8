/*
 * Covers the settings screens end to end: sound switch, common address, offline city maps, help
 * and notice pages, the share invitation, version info and update, and the older "more" screen
 * with its feedback form. Each test starts signed in through setUp and opens screens with start,
 * either fresh or from the intent an earlier screen started, which next checks and returns. page
 * fetches whatever URL a WebView was last told to load, so web pages are checked by their text.
 * Asynchronous work is awaited with TestSupport.waitFor or by moving the main looper's clock with
 * ShadowLooper.
 */
package com.elratia.android.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.activity.*;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.im.ServiceIm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import stub.backend.Backend;

/** Settings and offline maps, help, notices, share, about and version update, legacy "more" and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The passenger signed in before each test.
	 */
	private Passenger me;

	@Before
	public void setUp() throws Exception {
		// Signs in with a fixed phone and password before every test, so each screen finds a
		// logged-in account.
		me = TestSupport.signIn("13811110040", "setting1");
	}

	/**
	 * Builds the screen with the given intent and runs it through setup(), so it is resumed and
	 * visible when returned.
	 */
	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static <T extends Activity> T start(Class<T> screen) {
		// An explicit intent from the application context to the screen's own class, for screens
		// opened with no extras.
		return start(screen, new Intent(TestSupport.app(), screen));
	}

	/**
	 * Unlike a builder, this only checks the started intent, which must exist and target expected,
	 * and returns it for the caller to build.
	 */
	private static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** What the stand-in serves for the URL a screen's WebView was given. */
	private static String page(WebView web) throws Exception {
		// Reads the URL the page was last told to load, then downloads it over a plain URL
		// connection.
		String url = shadowOf(web).getLastLoadedUrl();
		// The \A delimiter makes Scanner return the whole stream as one token; an empty body makes
		// next() throw.
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.next();
		}
	}

	@Test
	public void settingsKeepSoundAndDownloadAnOfflineCity() throws Exception {
		MySettingActivity settings = start(MySettingActivity.class);
		CompoundButton sound = (CompoundButton) settings.findViewById(R.id.slideSwitch);
		// Sound is on by default.
		assertTrue(sound.isChecked());
		sound.performClick();
		assertFalse(TestSupport.app().getSoundOnOff());
		// A second settings screen reads the switch off, so the click was stored on the app and
		// not only on the view.
		assertFalse(((CompoundButton) start(MySettingActivity.class).findViewById(R.id.slideSwitch)).isChecked());
		settings.findViewById(R.id.commonAddressLayout).performClick();
		next(settings, MyAddressActivity.class);

		settings.findViewById(R.id.downloadLayout).performClick();
		DownloadCityActivity maps = start(DownloadCityActivity.class, next(settings, DownloadCityActivity.class));
		((TextView) maps.findViewById(R.id.cityEdit)).setText("贵阳");
		// Searching with the city name must list that city first.
		maps.findViewById(R.id.cityListBtn).performClick();
		ListView cities = (ListView) maps.findViewById(R.id.curCityList);
		View cityRow = cities.getAdapter().getView(0, null, cities);
		assertEquals("贵阳", ((TextView) cityRow.findViewById(R.id.cityNameText)).getText().toString());
		cityRow.findViewById(R.id.statusImage).performClick(); // AdapterDownloadCity: start the city
		// A non-zero current city id means a download is running.
		int cityId = maps.getCurDownloadCityId();
		assertTrue(cityId > 0);
		assertEquals(View.VISIBLE, maps.findViewById(R.id.downloadedLayout).getVisibility());

		ListView downloads = (ListView) maps.findViewById(R.id.downloadedList);
		// One second of main-looper time lets progress arrive; the row is built fresh from the
		// adapter because an earlier row view would not show later data.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View row = downloads.getAdapter().getView(0, null, downloads);
		int ratio = ((android.widget.ProgressBar) row.findViewById(R.id.downloadProgressBar)).getProgress();
		// Strictly between 0 and 100, so the download is under way but not done.
		assertTrue(ratio > 0 && ratio < 100);
		row.findViewById(R.id.statusLayout).performClick(); // AdapterCity: pause
		// Pausing clears the current download id to 0.
		assertEquals(0, maps.getCurDownloadCityId());
		row = downloads.getAdapter().getView(0, null, downloads);
		row.findViewById(R.id.statusLayout).performClick(); // AdapterCity: go on
		// Going on restores the same city id.
		assertEquals(cityId, maps.getCurDownloadCityId());
		// Five more seconds of looper time let the download end, which clears the current id and
		// shows the finished text.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(0, maps.getCurDownloadCityId());
		row = downloads.getAdapter().getView(0, null, downloads);
		assertEquals(View.VISIBLE, row.findViewById(R.id.finishText).getVisibility());
	}

	@Test
	public void helpShowsTheHelpPage() throws Exception {
		HelpActivity help = start(HelpActivity.class);
		// The help WebView's page must contain the help heading.
		String page = page((WebView) help.findViewById(R.id.web));
		assertTrue(page, page.contains("使用帮助"));
	}

	@Test
	public void newNoticeShowsRedDotUntilRead() throws Exception {
		ActivityManager.RunningServiceInfo chat = new ActivityManager.RunningServiceInfo();
		chat.service = new ComponentName(TestSupport.app(), ServiceIm.class); // the chat service runs already
		// The running-service list is set before Home starts, so Home sees the chat service as
		// running.
		shadowOf((ActivityManager) TestSupport.app().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(java.util.Collections.singletonList(chat));
		HomeActivity home = start(HomeActivity.class,
				new Intent(TestSupport.app(), HomeActivity.class).putExtra("source_activity", "ActivityLoad"));
		final View dot = home.findViewById(R.id.newNoticeImg);
		// Home shows the red dot once it learns of a notice newer than the one last read.
		TestSupport.waitFor(() -> dot.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, dot.getVisibility());

		home.findViewById(R.id.noticeLayout).performClick();
		// Home opens the notice screen for a result, so Home can react when it returns.
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(NoticeActivity.class.getName(), intent.getComponent().getClassName());
		NoticeActivity notice = start(NoticeActivity.class, intent);
		assertTrue(page((WebView) notice.findViewById(R.id.web)).contains("服务公告"));
		// Reading the notices stores "2" as the last news id.
		assertEquals("2", TestSupport.app().getLastNewsId());
		// Home hides the dot even on a cancelled result.
		shadowOf(home).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, dot.getVisibility());

		TestSupport.app().setNewIds(0); // Home again, with no newer notice than the one read
		HomeActivity again = start(HomeActivity.class, new Intent(TestSupport.app(), HomeActivity.class));
		// Home asks again and gets 2 as the newest id; with 2 already read, the dot stays hidden.
		TestSupport.waitFor(() -> TestSupport.app().getNewIds() == 2);
		assertEquals(View.GONE, again.findViewById(R.id.newNoticeImg).getVisibility());
	}

	@Test
	public void shareInviteHandsTheInvitationToAndroidsShare() throws Exception {
		ShareInviteActivity invite = start(ShareInviteActivity.class);
		// The invite screen's button opens ShowShareMenuActivity, which is built from that intent.
		invite.findViewById(R.id.rechargeBtn).performClick();
		ShowShareMenuActivity menu = start(ShowShareMenuActivity.class, next(invite, ShowShareMenuActivity.class));
		menu.findViewById(R.id.shareBtn).performClick();
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a SEND intent, whose text must end with the app package's download
		// path.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/taxi_passenger/taxi_passenger_xingtu.apk"));
	}

	@Test
	public void aboutFindsNewerVersionDownloadsAndInstallsIt() throws Exception {
		ActivityAbout about = start(ActivityAbout.class);
		about.findViewById(R.id.versionInfoLayout).performClick();
		CurVersionInfoActivity info = start(CurVersionInfoActivity.class, next(about, CurVersionInfoActivity.class));
		// The version-info page must mention V2.1.
		assertTrue(page((WebView) info.findViewById(R.id.web)).contains("V2.1"));

		about.findViewById(R.id.checkNewLayout).performClick();
		// The check runs in the background; peek waits without taking the intent off the queue for
		// next.
		TestSupport.waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
		NewVersionActivity update = start(NewVersionActivity.class, next(about, NewVersionActivity.class));
		// The server offers 2.1 as the newer version.
		assertEquals("2.1", ((TextView) update.findViewById(R.id.versionText)).getText().toString());
		update.findViewById(R.id.updateLayout).performClick();
		// The install intent is started from the application context, so the app's queue is
		// watched, not the activity's.
		TestSupport.waitFor(() -> shadowOf(TestSupport.app()).peekNextStartedActivity() != null);
		Intent install = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The data URI points to the downloaded package, which must hold bytes.
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void aboutWithTheNewestVersionOpensNoUpdate() throws Exception {
		// The installed version name is set to 2.1, the version the server offers, so the check
		// finds nothing newer.
		shadowOf(TestSupport.app().getPackageManager())
				.getInternalMutablePackageInfo(TestSupport.app().getPackageName()).versionName = "2.1";
		ActivityAbout about = start(ActivityAbout.class);
		about.findViewById(R.id.checkNewLayout).performClick();
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("已是最新版本。", ShadowToast.getTextOfLatestToast());
		// Only the toast appears; no update screen is started.
		assertNull(shadowOf(about).getNextStartedActivity());
	}

	@Test
	public void legacyMoreSendsFeedbackButNotAnEmptyOne() throws Exception {
		ActivityHelp more = start(ActivityHelp.class);
		more.findViewById(R.id.btn_statistics).performClick();
		ActivityStatistics stats = start(ActivityStatistics.class, next(more, ActivityStatistics.class));
		final TextView total = (TextView) stats.findViewById(R.id.total_count);
		TestSupport.waitFor(() -> total.getText().length() > 0);
		// The statistics screen fills its total asynchronously and is expected to show 0.
		assertEquals("0", total.getText().toString());
		more.findViewById(R.id.settings).performClick();
		ActivitySettings settings = start(ActivitySettings.class, next(more, ActivitySettings.class));
		settings.findViewById(R.id.feedback).performClick();
		final ActivityFeedbacking feedback = start(ActivityFeedbacking.class, next(settings, ActivityFeedbacking.class));

		feedback.findViewById(R.id.submitBtn).performClick();
		// An empty feedback shows no dialog and does not close the form.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(feedback.isFinishing());

		((TextView) feedback.findViewById(R.id.feedbackEditText)).setText("The driver was kind.");
		feedback.findViewById(R.id.submitBtn).performClick();
		// A non-empty feedback is sent, the form finishes and a thank-you toast is shown.
		TestSupport.waitFor(() -> feedback.isFinishing());
		assertTrue(feedback.isFinishing());
		assertEquals("感谢您的反馈。", ShadowToast.getTextOfLatestToast());
	}
}
