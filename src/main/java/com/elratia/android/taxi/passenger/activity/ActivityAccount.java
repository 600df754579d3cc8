/*
 * Shows the passenger's account details as preference rows and writes each accepted edit straight
 * into the shared MyApp object. onCreate finds the views and preferences, attaches the listeners,
 * and then calls updatePrefs to fill the summaries from MyApp's account array: index 0 is the
 * name, 1 the phone, 7 the sex code and 8 the age. Each change listener checks its input, updates
 * the summary and MyApp, and returns false so the preference framework never stores the value
 * itself. bChangedFlag records only name or phone changes, and the OK button starts TaskUpdateUser
 * on a new thread only when that flag is set.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.MyUtil;
import com.elratia.android.taxi.passenger.util.TaskUpdateUser;

public class ActivityAccount extends PreferenceActivity implements Constant {

	private EditTextPreference etpName;
	private EditTextPreference etpPhone;
	private EditTextPreference etpAge;
	private EditTextPreference etpLabel;

	private TextView tvTitle;
	private ImageView accountImageView;
	private TextView tvTypeSummary;
	private LinearLayout accountImage;
	private LinearLayout typePreference;

	private ListPreference sexListPreference;

	private Button btnReturn;
	private Button btnOk;

	private MyApp myApp;

	/**
	 * Set only by the name and phone listeners, and only when the new value differs from the
	 * stored one. It is never cleared, so once set, OK always starts an update.
	 */
	private boolean bChangedFlag = false;

	String[] typeArray = null;

	private boolean bOldPasswordCorrect = false;
	private static final String ENTER_TO_UPDATE_PASSWORD = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		addPreferencesFromResource(R.xml.prefs_account);
		myApp = (MyApp) this.getApplication();

		typeArray = getResources().getStringArray(R.array.passenger_type);
		// Must run before setListeners and updatePrefs, which dereference these fields; the
		// findPreference keys must match those in prefs_account.
		findViewsAndPreferences();
		tvTitle.setText(getResources().getString(R.string.account));
		btnReturn.setText(getResources().getString(R.string.go_back));
		btnOk.setText("");
		setListeners();
		// Runs last so the summaries show MyApp's current account values rather than whatever the
		// preference XML holds.
		updatePrefs();				
	}

	private void findViewsAndPreferences() {
		tvTitle = (TextView) findViewById(R.id.title);
		btnReturn = (Button) findViewById(R.id.btnRight);
		btnOk = (Button) findViewById(R.id.btnRefresh);
		etpName = (EditTextPreference) findPreference("contactName");
		etpPhone = (EditTextPreference) findPreference("contactPhone");
		etpAge = (EditTextPreference) findPreference("age");
		sexListPreference = (ListPreference) findPreference("sexListPreference");
		tvTypeSummary = (TextView) findViewById(R.id.type_summary);
	}

	private void setListeners() {

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish is called right after start without waiting for the task, so the update
				// runs while the activity closes.
				if (bChangedFlag) {
					new Thread(new TaskUpdateUser(ActivityAccount.this))
							.start();
				}
				ActivityAccount.this.finish();

			}
		});

		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityAccount.this.finish();
			}

		});

		etpName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				// Blank or whitespace-only names only produce a toast; the summary and stored
				// account stay unchanged.
				if (newValue == null || ((String) newValue).trim().equals("")) {
					myApp.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				} else {
					// Compared with the stored name at index 0, so re-entering the same name does
					// not mark a change.
					if (!((String) newValue).equals(myApp.getAccount()[0])) {
						bChangedFlag = true;
					}
					etpName.setSummary((String) newValue);
					// The other three values are read back from getAccount and passed unchanged,
					// so only the name differs.
					myApp.setAccount((String) newValue, myApp.getAccount()[1],
							myApp.getAccount()[2],
							myApp.getAccount()[3]);
				}
				// Returning false stops the framework from saving the value; the summary and MyApp
				// carry the edit instead.
				return false;
			}

		});

		etpPhone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue == null || ((String) newValue).trim().equals("")) {
					myApp.displayToast("");
				} else {
					// A non-blank phone must also pass MyUtil.isValidatePhoneNum before it is
					// accepted.
					if (!MyUtil.isValidatePhoneNum((String) newValue)) {
						myApp.displayToast("");
					} else {
						if (!((String) newValue).equals(myApp.getAccount()[1])) {
							bChangedFlag = true;
						}
						etpPhone.setSummary((String) newValue);
						myApp.setAccount(myApp.getAccount()[0],
								(String) newValue, myApp.getAccount()[2],
								myApp.getAccount()[3]);
					}
				}
				return false;
			}

		});

		sexListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// newValue is the list entry's value string, and parseInt throws on a non-numeric
				// one. getSexCn maps only 0 and 1, so any other code gives a null summary.
				sexListPreference.setSummary(getSexCn(Integer
						.parseInt((String) newValue)));
				// The one-argument setAccount stores the sex code. bChangedFlag is not set here,
				// so a change to sex alone does not trigger an update on OK.
				myApp.setAccount((String) newValue);
				// Because the listener returns false, setValue is called explicitly so the list
				// shows the new entry as selected.
				sexListPreference.setValue((String) newValue);
				return false;
			}

		});

		etpAge.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// "09" marks the account as a super member
				if (newValue == null || ((String) newValue).equals("09")) {
					// A null value also takes this branch: only the summary and flag are set, and
					// setAccountAge is not called.
					etpAge.setSummary((String) newValue);
					myApp.isSuperMember = true;
				} else {
					// Any other age must pass isValidateAgeNum; a rejected value leaves both the
					// summary and the super-member flag as they were.
					if (!MyUtil.isValidateAgeNum((String) newValue)) {
						myApp.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
					} else {
						etpAge.setSummary((String) newValue);
						myApp.setAccountAge((String) newValue);
						// Any accepted ordinary age clears the super-member flag.
						myApp.isSuperMember = false;
					}
				}
				return false;
			}

		});
	}

	/**
	 * Returns null for any code other than 0 or 1.
	 */
	public static String getSexCn(int i) {
		String sRet = null;
		switch (i) {
		case 0:
			sRet = "";
			break;
		case 1:
			sRet = "\ufffd\ufffd";
			break;
		}
		return sRet;
	}

	protected void imageDialog() {
		new AlertDialog.Builder(this)
				.setMessage("")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
							}
						}).show();
	}

	// Masks the password by one placeholder per character unless it is the hint text
	protected String echoPassword(String passwordOld) {
		String passwordHint = getResources().getString(R.string.password_hint);
		String result = "";
		if (!passwordOld.equals(passwordHint)) {
			// Each input character adds the two-character placeholder, so a 3-character password
			// yields 6 characters.
			for (int i = 0; passwordOld != null && i < passwordOld.length(); i++) {
				result += "\ufffd\ufffd";
			}
		} else {
			result = passwordOld;
		}
		return result;
	}

	/**
	 * Strings up to 10 characters come back unchanged; longer ones are cut to their first 10
	 * characters plus a two-character suffix, so a 15-character summary becomes 12. A null
	 * argument throws.
	 */
	private String keepShort(String oldSummary) {
		String newSummary = null;
		if (oldSummary.length() < 11)
			newSummary = oldSummary;
		else
			newSummary = oldSummary.substring(0, 10) + "\ufffd\ufffd";
		return newSummary;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


	}

	/**
	 * Builds an image picker intent whose extras ask for a square 1:1 crop scaled to 200 by 200,
	 * with the bitmap returned in the result data.
	 */
	public static Intent getImageClipIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		return intent;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Assumes getAccount returns at least nine entries, since indexes 7 and 8 are read.
	 */
	public void updatePrefs() {
		String[] accountArray = myApp.getAccount();
		etpName.setSummary(accountArray[0]);
		etpPhone.setSummary(accountArray[1]);
		// A blank sex code is skipped, since parseInt would throw on it.
		if (!myApp.getAccount()[7].equals("")) {
			sexListPreference.setSummary(getSexCn(Integer.parseInt(myApp.getAccount()[7])));
			sexListPreference.setValue(myApp.getAccount()[7]);
		}
		// The age summary is set only when index 8 differs from this fixed marker string.
		if (!myApp.getAccount()[8].equals("\ufffd\ufffd\ufffd\ufffd")) {
			etpAge.setSummary(myApp.getAccount()[8]);
			
		} 
		// The super-member flag overrides any stored age, so the summary shows "09".
		if (myApp.isSuperMember)
			etpAge.setSummary("09");
	}
}
