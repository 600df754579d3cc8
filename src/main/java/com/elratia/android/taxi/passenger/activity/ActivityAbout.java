package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Version;
import com.elratia.android.taxi.passenger.task.GetVersionNowTask;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

/**
 * About the app: its version; "version info" opens CurVersionInfoActivity, "check for updates"
 * runs GetVersionNowTask (newest_version_no.faces), which hands the newest Version to
 * setVersion and posts 20005 (or 10000 on error); a newer version opens NewVersionActivity
 * with extra "version".
 */
public class ActivityAbout extends Activity implements Constant, Handler.Callback {

	private MyApp myApp;
	private Handler handler;
	private Version version;
	private String curVersionName = "";
	private ProgressDialog dialog;

	public Handler getHandler() {
		return handler;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);

		try {
			curVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (curVersionName == null) {
			curVersionName = "";
		}
		((TextView) findViewById(R.id.versionText)).setText("V" + curVersionName);

		((LinearLayout) findViewById(R.id.backLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.versionInfoLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityAbout.this, CurVersionInfoActivity.class));
			}
		});
		findViewById(R.id.checkNewLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!myApp.isNetworkAvailable()) {
					myApp.displayToast(getResources().getString(R.string.no_network));
					return;
				}
				dialog = ProgressDialog.show(ActivityAbout.this, null, "正在检查…");
				new Thread(new GetVersionNowTask(ActivityAbout.this)).start();
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (msg.what == 20005 && version != null) {
			if (isNewer(version.getVersionNo(), curVersionName)) {
				Intent i = new Intent(this, NewVersionActivity.class);
				i.putExtra("version", version);
				startActivity(i);
			} else {
				myApp.displayToast("已是最新版本。");
			}
		} else {
			myApp.displayToast("版本检查失败。");
		}
		return false;
	}

	/** Compares dotted version numbers part by part ("1.10" is newer than "1.9"). */
	private static boolean isNewer(String remote, String local) {
		if (remote == null) {
			return false;
		}
		String[] remoteParts = remote.trim().replaceFirst("^[vV]", "").split("\\.");
		String[] localParts = local.trim().replaceFirst("^[vV]", "").split("\\.");
		for (int i = 0; i < Math.max(remoteParts.length, localParts.length); i++) {
			int remotePart = i < remoteParts.length ? parsePart(remoteParts[i]) : 0;
			int localPart = i < localParts.length ? parsePart(localParts[i]) : 0;
			if (remotePart != localPart) {
				return remotePart > localPart;
			}
		}
		return false;
	}

	private static int parsePart(String part) {
		String digits = part.replaceAll("\\D.*$", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}
}
