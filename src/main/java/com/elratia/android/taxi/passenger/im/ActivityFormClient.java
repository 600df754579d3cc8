/*
 * Runs the one-to-one chat screen: it works out the other party from extras or the local database,
 * reloads that conversation from DatabaseHelper into the app-wide myApp.listMsg on every resume,
 * and shows it through AdapterMsg. Sending runs on a background thread over the shared XmppTool
 * connection; only after Smack accepts the message is it stored locally, uploaded through
 * SaveMessageTask when the own phone is known, and appended to the list on the UI thread. While
 * resumed, the new-message receiver only redraws the list and does not reload it. onPause clears
 * userNameCurrentTalkingTo and unregisters the receiver, pairing with onResume.
 */
package com.elratia.android.taxi.passenger.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.androidpn.client.Constants;
import com.elratia.android.taxi.passenger.task.SaveMessageTask;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 聊天界面：显示与一个联系人的本地聊天记录，通过 openfire 连接发送文字消息。
 * Extras：THE_OTHER_USER_USERNAME（对方手机号）、THE_OTHER_USER_USERTYPE（"1" 乘客 / "2" 司机）、
 * THE_OTHER_USER_NICKNAME、USERID（本人手机号）；从通知栏进入时没有 extras，取最近一条未读消息的联系人。
 */
public class ActivityFormClient extends Activity implements Constant {

	private static final String ACTION_RECEIVER_NEW_MESSAGE = "com.elratia.android.taxi.passenger.action.receiver_new_message";

	private MyApp myApp;
	private TextView tvTitle;
	private LinearLayout backLayout;
	private ListView listView;
	private EditText textEdit;
	private Button sendBtn;
	private ProgressBar progressBar;
	private AdapterMsg adapter;
	private BroadcastReceiver receiver;
	/**
	 * Created on the first successful path through send and then reused, so its JID is fixed by
	 * otherPhone and otherType at that first send.
	 */
	private Chat chat;

	private String otherPhone;
	private String otherType;
	private String otherNickname;
	private String myPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.formclient);
		myApp = (MyApp) getApplication();
		// listMsg lives on the application object and is shared with the adapter; it is created
		// here only when nothing has created it yet.
		if (myApp.listMsg == null) {
			myApp.listMsg = new ArrayList<Msg>();
		}
		getValues();
		findViews();
		setListeners();
		// Created here but registered only between onResume and onPause.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshList();
			}
		};
	}

	private void getValues() {
		Intent intent = getIntent();
		otherPhone = intent.getStringExtra("THE_OTHER_USER_USERNAME");
		otherType = intent.getStringExtra("THE_OTHER_USER_USERTYPE");
		otherNickname = intent.getStringExtra("THE_OTHER_USER_NICKNAME");
		myPhone = intent.getStringExtra("USERID");
		// Without extras, as when opened from a notification, the contact of the newest unread
		// message is used; if there is none, otherPhone stays null, the list stays empty and send
		// refuses.
		if (otherPhone == null) {
			String[] user = DatabaseHelper.queryLastUnreadUser(this);
			if (user != null) {
				otherPhone = user[0];
				otherType = user[1];
			}
		}
		// Applies when neither the extras nor the database supplied a type.
		if (otherType == null) {
			otherType = Constants.USER_TYPE_PASSENGER;
		}
		// Falls back from the stored contact nickname to the phone number, so the title shows some
		// name whenever otherPhone is known.
		if (otherNickname == null && otherPhone != null) {
			otherNickname = DatabaseHelper.queryNickname(this, otherPhone, otherType);
			if (otherNickname == null) {
				otherNickname = otherPhone;
			}
		}
		// The own phone is needed only for SaveMessageTask; when not logged in it stays null and
		// sent messages are kept only in the local database.
		if (myPhone == null && myApp.isLogin()) {
			myPhone = myApp.getCurPassenger().getPhoneNum();
		}
	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		listView = (ListView) findViewById(R.id.formclient_listview);
		textEdit = (EditText) findViewById(R.id.formclient_text);
		sendBtn = (Button) findViewById(R.id.formclient_btsend);
		progressBar = (ProgressBar) findViewById(R.id.formclient_pb);
		tvTitle.setText(otherNickname != null ? otherNickname : getResources().getString(R.string.recent_chat));
		// The adapter holds this same list object, so the clear, addAll and add done elsewhere
		// show up after notifyDataSetChanged.
		adapter = new AdapterMsg(this, myApp.listMsg);
		listView.setAdapter(adapter);
	}

	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (otherPhone != null) {
			// ServiceIm 把发件人 JID（手机号 + p/d@服务器）与它比较，以决定直接加入本界面
			myApp.userNameCurrentTalkingTo = otherPhone + (Constants.USER_TYPE_PASSENGER.equals(otherType) ? "p" : "");
			// Loads the conversation before markRead, so the loaded Msg objects still carry their
			// old unread flags while the database rows become read.
			myApp.listMsg.clear();
			myApp.listMsg.addAll(DatabaseHelper.queryMessages(this, otherPhone, otherType));
			DatabaseHelper.markRead(this, otherPhone, otherType);
		} else {
			myApp.listMsg.clear();
		}
		IntentFilter filter = new IntentFilter(ACTION_RECEIVER_NEW_MESSAGE);
		// On API 33 and later the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		refreshList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must stay paired with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(receiver);
		// Empty, so no sender matches this screen while it is not in front.
		myApp.userNameCurrentTalkingTo = "";
	}

	private void refreshList() {
		adapter.notifyDataSetChanged();
		if (adapter.getCount() > 0) {
			// Scrolls to the last row so the newest message is visible; skipped when the list is
			// empty.
			listView.setSelection(adapter.getCount() - 1);
		}
	}

	private void send() {
		final String text = textEdit.getText().toString().trim();
		// Blank or whitespace-only input is ignored without any message.
		if (text.length() == 0) {
			return;
		}
		final XMPPConnection connection = XmppTool.getConnection();
		// These checks run before the input is cleared, so on refusal the typed text is kept.
		if (otherPhone == null || connection == null || !connection.isAuthenticated()) {
			myApp.displayToast(getResources().getString(R.string.network_not_good));
			return;
		}
		// The input is cleared and the button disabled until the UI-thread callback, so the same
		// text cannot be sent twice while one send is in flight.
		textEdit.setText("");
		progressBar.setVisibility(View.VISIBLE);
		sendBtn.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = false;
				try {
					if (chat == null) {
						// JID is the phone number plus "p" for a passenger or "d" for any other
						// type, then "@" and the openfire_name string; phone "123" with type "2"
						// gives "123d@" followed by that name.
						String jid = otherPhone + (Constants.USER_TYPE_PASSENGER.equals(otherType) ? "p" : "d") + "@"
								+ getResources().getString(R.string.openfire_name);
						chat = ChatManager.getInstanceFor(connection).createChat(jid, null);
					}
					chat.sendMessage(text);
					sent = true;
				} catch (XMPPException e) {
					e.printStackTrace();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
				// Taken once so the database row, the uploaded copy and the in-memory Msg all
				// share one timestamp.
				final long now = System.currentTimeMillis();
				if (sent) {
					// Saved as already read, since the user wrote it.
					DatabaseHelper.saveMessage(ActivityFormClient.this, Constants.OUT_GOING, otherPhone, otherType,
							Constants.MSG_TYPE_TEXT, text, Constants.UN_READ_FALSE, now);
					if (myPhone != null) {
						new Thread(new SaveMessageTask(ActivityFormClient.this, myPhone, otherPhone, text)).start();
					}
				}
				// Copied into a final variable so the UI-thread Runnable can read it.
				final boolean success = sent;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						sendBtn.setEnabled(true);
						if (success) {
							Time time = new Time();
							time.set(now);
							// Appended in memory instead of reloading from the database; the
							// stored copy replaces it on the next onResume.
							myApp.listMsg.add(new Msg(0, otherPhone, text, TimeRender.getDate(time),
									Constants.FROM_OUT, false, false, now + ""));
							refreshList();
						} else {
							// On failure the text goes back into the input for a retry, and
							// nothing is saved or uploaded.
							textEdit.setText(text);
							myApp.displayToast(getResources().getString(R.string.network_not_good));
						}
					}
				});
			}
		}).start();
	}
}
