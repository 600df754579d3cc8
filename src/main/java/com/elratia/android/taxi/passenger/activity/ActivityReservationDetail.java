/*
 * Shows one reservation order, picked by index from the order list that MyApp holds, and changes
 * its screen and actions depending on whether the logged-in passenger owns the order. onCreate
 * runs a fixed sequence: bind views, read the order's JSON, decide ownership, adjust visibility
 * and start background loads, fill the text fields, then attach listeners. Background Threads and
 * AsyncTasks do the network work and report back only through the Handler as integer message
 * codes, so all view changes happen in handleMessage on the main thread. Child screens return
 * codes to onActivityResult, and isNeedRefreshRequestList is set to RESULT_OK on exit so the
 * caller knows to reload its list.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.custom_views.ReservationDetailNewRequestView;
import com.elratia.android.taxi.passenger.im.ActivityFormClient;
import com.elratia.android.taxi.passenger.receiver.ReceiverAlarm;
import com.elratia.android.taxi.passenger.util.AsyncImageLoader;
import com.elratia.android.taxi.passenger.util.CallbackImpl;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MD5;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.MyUtil;
import com.elratia.android.taxi.passenger.util.StreamUtil;
import com.elratia.android.taxi.passenger.util.TaskCancelHasKnown;
import com.elratia.android.taxi.passenger.util.TaskDriverAcceptedKnown;
import com.elratia.android.taxi.passenger.util.TaskIfSendRequestAndReply;
import com.elratia.android.taxi.passenger.util.TaskQueryShareCarFriends;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Handler.Callback lets the Handler built in onCreate send every background result to
 * handleMessage below, on the thread that created the Handler.
 */
public class ActivityReservationDetail extends Activity implements Constant, Handler.Callback {
	private Handler handler;
	private MyApp myApp;
	private SharedPreferences prefs;
	/**
	 * Server id of the order, read from the "orderId" JSON field; it is sent with every server
	 * query, used as the alarm PendingIntent request code and embedded in the preference key that
	 * records an alert.
	 */
	private int reservationOrderId;
	/**
	 * Id of the passenger who created the order; comparing it with myApp.getPassengerId() decides
	 * isMyOrder.
	 */
	private int passengerId;
	private String name;
	private String imageType;
	private String type;
	private String distance;
	private String label;
	private String createTime;
	/**
	 * Use time of the order as a millisecond count kept as a string; it is parsed with
	 * Long.parseLong for the out-of-date check and the alarm, and passed as a string to the
	 * scoring screen.
	 */
	private String time;
	private String fromAddr;
	private String destination;
	private String status;
	private String sucCount;
	private String goodCount;
	private String badCount;
	private String missCount;
	private String isShare;
	/**
	 * True when the order's driverId is non-zero, meaning a driver has taken the order; driverName
	 * and driverPhoneNum are only read from the JSON in that case and stay null otherwise.
	 */
	private boolean isDriverReceived;
	private boolean isEvaluate;
	private String driverIdStr;
	private String driverName;
	private String driverPhoneNum;
	private int newRequestNum;
	private int driverId;

	private String phoneNum;

	// 组件
	private Button btnReturn;
	private TextView tvTitle;
	private ImageView imageView;
	private RelativeLayout driverDetail;
	private RelativeLayout commentDriver;
	private LinearLayout newRequestListContainer;
	private TextView tvOutOfDate, tvComment_driver_text;
	private LinearLayout shareCarFriendsContainer;
	private LinearLayout commentFromDriver;
	private Button btnSend, btnCancel, btnCall, btnSMS, btnWeixin,btnSendMsg;
	private CheckBox chkDriverReceived;
	private TextView tvDriverReceivedTitle;
	private Button btnAlert;
	private LinearLayout driverContainer;
	private TextView tvIsShare;
	private TextView tvName;
	private ImageView imageGender;
	private TextView tvType, tvDistance, tvLabel, tvTime, tvCreateTime, tvFromAddr, tvDestination;
	private TextView tvDriverName, tvDriverPhoneNum;
	private TextView tvSucCount;
	private TextView tvGoodCount;
	private TextView tvBadCount;
	private TextView tvMissCount;

	// request list
	private LinearLayout myOrder0;
	private LinearLayout lvRequests;
	private LinearLayout contactContainer;
	private TextView tvLoadingNewRequest;
	/**
	 * Rows of new requests for this order, rebuilt on a background thread by GetDataTask; each map
	 * holds keys such as relation_p2p_id, passenger_id, name, type, distance, one_sentence and
	 * label.
	 */
	private ArrayList<HashMap<String, String>> list;
	private LinearLayout lvShareCarFriends;
	private TextView tvLoadingShareCarFriends;
	/**
	 * Rows of fellow passengers sharing the car; processDataShareCarFriends renders whatever
	 * setListShareCarFriends last stored here.
	 */
	private ArrayList<HashMap<String, String>> listShareCarFriends;

	/**
	 * True when the viewer created this order; owners see cancel, request and car-friend sections,
	 * while other passengers see the send button and a check of their own request state.
	 */
	private boolean isMyOrder;

	/**
	 * Request codes for child activities started for a result; they share no meaning with the
	 * handler message codes, even where numbers look alike.
	 */
	private static final int REQUEST_RESERVATION_CANCEL = 101;
	private static final int REQUEST_RESERVATION_REQUESTING = 102;
	private static final int REQUEST_RESERVATION_REQUEST_DETAIL = 105;
	private static final int REQUEST_RESERVATION_REQUEST_CANCEL = 106;
	private static final int REQUEST_SELECT_REPLY = 104;
	private static final int RESET_NEW_REQUEST_NUM_SUC = 201;
	/**
	 * Set whenever something changed server-side state; on leaving through the return button or
	 * the back key it becomes RESULT_OK so the previous screen reloads.
	 */
	private boolean isNeedRefreshRequestList = false;
	/**
	 * Set in freshPreference when the current time is past the use time; it blocks the request
	 * reload and shows the out-of-date label.
	 */
	private boolean bOutOfDate = false;

	/**
	 * Exposes the Handler so code holding this activity can post result messages to handleMessage.
	 */
	public Handler getHandler() {
		return handler;
	}

	public ArrayList<HashMap<String, String>> getListShareCarFriends() {
		return listShareCarFriends;
	}

	/**
	 * Replaces the car-friend list; processDataShareCarFriends reads the field at the time a 3101
	 * message arrives, so it must be set before that message is sent.
	 */
	public void setListShareCarFriends(ArrayList<HashMap<String, String>> listShareCarFriends) {
		this.listShareCarFriends = listShareCarFriends;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: views must be bound before getValues and freshPreference touch them,
		// and ownership must be known before freshPreference chooses which sections to show.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reservation_detail);

		myApp = ((MyApp) ActivityReservationDetail.this.getApplication());

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		handler = new Handler(this);

		findViews();

		getValues();
		// finish() only schedules the close, so without this return the rest of onCreate would run
		// on the missing fields after getValues fails.
		if (isFinishing()) {
			return;
		}

		// A passenger whose id equals the logged-in passenger is the owner of this order.
		isMyOrder = (passengerId == myApp.getPassengerId());

		freshPreference();

		setViews();
		setListeners();

		// Only the owner resets the new-request counter on the server; a success message sets
		// isNeedRefreshRequestList.
		if (isMyOrder) {
			resetNewRequestNum();
		}
		// Does nothing for the owner; other passengers get a wait dialog until the query result
		// arrives as message 1101.
		chkIfSentRequestAndReply();
	}

	// 后台执行 TaskCancelHasKnown
	private void setCancelHasKnownIfExists() {
		// Runs the task on a plain Thread rather than an AsyncTask; it is started from the 1101
		// branch where the other side has canceled.
		TaskCancelHasKnown task = new TaskCancelHasKnown(this, reservationOrderId);
		new Thread(task).start();
	}

	// 查询合乘车友
	private void queryShareCarFriends() {
		// Result reaches handleMessage as 3101 on success or 3102/3103 on failure.
		TaskQueryShareCarFriends task = new TaskQueryShareCarFriends(this, reservationOrderId);
		new Thread(task).start();
	}

	/**
	 * Non-owners only: asks whether this passenger already sent a share request for the order and
	 * what reply it got; handleMessage closes the wait dialog when code 1101 comes back.
	 */
	private void chkIfSentRequestAndReply() {
		if (!isMyOrder) {
			showWaitDialog();
			TaskIfSendRequestAndReply task = new TaskIfSendRequestAndReply(this, reservationOrderId);
			new Thread(task).start();
		}
	}

	/**
	 * Wait dialog shown while the request-state query runs; null whenever no dialog is open.
	 */
	private ProgressDialog dialog = null;

	protected void showWaitDialog() {
		dialog = ProgressDialog.show(this, null, "");
		// Cancelling the wait, for example with the back key, closes the whole screen instead of
		// leaving it half initialized.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * Null-safe so it can be called from handleMessage even when no dialog was opened or it was
	 * already cancelled.
	 */
	protected void closeWaitDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void resetNewRequestNum() {
		new resetNewRequestNumTask().execute();
	}

	/**
	 * Decides visibility and state of sections from ownership, out-of-date status, driver status
	 * and stored alert; it must run after getValues and findViews.
	 */
	private void freshPreference() {

		Time currentTime = new Time();
		currentTime.setToNow();
		// The order counts as out of date once the current wall-clock time in milliseconds passes
		// the use time.
		if (currentTime.toMillis(false) > Long.parseLong(time)) {
			bOutOfDate = true;
		}

		if (isMyOrder) {
			btnCancel.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.GONE);
			myOrder0.setVisibility(View.VISIBLE);
			newRequestListContainer.setVisibility(View.VISIBLE);
			shareCarFriendsContainer.setVisibility(View.VISIBLE);
			commentFromDriver.setVisibility(View.GONE);
			// New requests are only fetched for an order still in the future; an expired order
			// shows the driver-comment row instead.
			if (!bOutOfDate) {
				reloadRequest();
			} else {
				commentDriver.setVisibility(View.VISIBLE);
				tvLoadingNewRequest.setText("");
				tvLoadingNewRequest.setVisibility(View.VISIBLE);
			}

			reloadCarFriends();
			// 1800000 ms is 30 minutes; the alert button is disabled when less than that remains,
			// for example use time 10:00 and now 09:40 gives 09:40 + 30 min = 10:10, which is past
			// 10:00, matching setAlert's trigger 30 minutes before use.
			if (currentTime.toMillis(false) + 1800000 > Long.parseLong(time)) {
				btnAlert.setEnabled(false);
			}
		}

		// handle driver received
		if (isDriverReceived) {
			chkDriverReceived.setChecked(true);
			if (isMyOrder) {
				driverContainer.setVisibility(View.VISIBLE);
				btnAlert.setVisibility(View.VISIBLE);
				TaskDriverAcceptedKnown task = new TaskDriverAcceptedKnown(ActivityReservationDetail.this, reservationOrderId);
				new Thread(task).start();
			}
		} else {
			// With no driver the checkbox and its title are hidden completely instead of shown
			// unchecked.
			chkDriverReceived.setChecked(false);
			chkDriverReceived.setVisibility(View.GONE);
			tvDriverReceivedTitle.setVisibility(View.GONE);
		}

		// handle if set alert
		if (isSetAlert()) {
			btnAlert.setText("");
		} else {
			btnAlert.setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		}

		if (time == null) {
			myApp.displayToast("");
			finish();
		} else {
			if (bOutOfDate) {
				tvOutOfDate.setVisibility(View.VISIBLE);
			} else {
				tvOutOfDate.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the order at the index passed in the "reservation_order_index" extra from myApp's JSON
	 * array and copies its fields; on any failure it shows a toast and finishes.
	 */
	private void getValues() {
		String reservationOrderIndex = getIntent().getStringExtra("reservation_order_index");
		int index = Integer.parseInt(reservationOrderIndex);

		// With no order list loaded there is nothing to show, so the screen closes; onCreate then
		// returns through its isFinishing check.
		if (myApp.getReservationOrders() == null) {
			finish();
		} else {

			// opt returns null for an index outside the array, and the next getInt then throws a
			// NullPointerException, which is caught below and closes the screen.
			JSONObject obj = (JSONObject) myApp.getReservationOrders().opt(index);

			try {
				this.reservationOrderId = obj.getInt("orderId");
				this.passengerId = Integer.parseInt(obj.getJSONObject("passenger").getString("id"));
				// imageType and label are optional in the passenger object and stay null when
				// absent; setViews then falls back to a default avatar.
				if (obj.getJSONObject("passenger").has("imageType")) {
					this.imageType = obj.getJSONObject("passenger").getString("imageType");
				}
				this.name = obj.getJSONObject("passenger").getString("name");
				this.type = obj.getJSONObject("passenger").getString("type");
				this.distance = obj.getJSONObject("passenger").getString("distance");
				if (obj.getJSONObject("passenger").has("label")) {
					this.label = obj.getJSONObject("passenger").getString("label");
				}
				this.createTime = obj.getString("createTime");
				this.time = obj.getString("useTime");
				this.fromAddr = obj.getString("fromAddr");
				this.destination = obj.getString("destination");
				this.status = obj.getString("status");
				this.sucCount = obj.getJSONObject("passenger").getString("successCount");
				this.goodCount = obj.getJSONObject("passenger").getString("goodCount");
				this.badCount = obj.getJSONObject("passenger").getString("badCount");
				this.missCount = obj.getJSONObject("passenger").getString("missCount");
				this.isShare = obj.getString("isShare");
				this.driverId = obj.getInt("driverId");
				// A driverId of 0 means no driver has accepted the order yet.
				this.isDriverReceived = (driverId != 0);
				this.isEvaluate = obj.getBoolean("isEvaluate");
				// Driver name and phone are only requested when a driver exists, so they stay null
				// otherwise.
				if (isDriverReceived) {
					this.driverIdStr = obj.getString("driverId");
					this.driverName = obj.getString("driverName");
					this.driverPhoneNum = obj.getString("driverPhoneNum");
				}
				this.newRequestNum = Integer.parseInt(obj.getString("newRequestNum"));

				this.phoneNum = obj.getJSONObject("passenger").getString("phoneNum");

			} catch (JSONException e) {
				e.printStackTrace();
				myApp.displayToast("");
				finish();
			} catch (NullPointerException e) {
				e.printStackTrace();
				myApp.displayToast("");
				finish();
			}
		}
	}

	private Drawable drawableInComing;

	/**
	 * Fills the header and order details from the fields read in getValues.
	 */
	private void setViews() {
		tvTitle.setText("");

		if (imageType != null && !imageType.equals("")) {
			// Avatar URL is the photo directory, the passenger id, a dot and the image type, for
			// example id 42 with type "jpg" ends in "42.jpg".
			String imageUrl = getResources().getString(R.string.passenger_photo_dir_url) + passengerId + "." + imageType;
			// loadDrawable may return a cached image right away or null; the callback sets the
			// image when it arrives later and updates drawableInComing so the chat screens receive
			// the loaded picture.
			drawableInComing = AsyncImageLoader.getInstance().loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable) {
					drawableInComing = imageDrawable;
					imageView.setImageDrawable(drawableInComing);
				}
			});
		} else {
			// 未上传头像，显示默认图片
			if (MyUtil.isMale(type)) {
				drawableInComing = getResources().getDrawable(R.drawable.male);
			} else {
				drawableInComing = getResources().getDrawable(R.drawable.female);
			}
		}
		// Shows the cached or default image immediately; if loading is still pending this may be
		// null until the callback fires.
		imageView.setImageDrawable(drawableInComing);

		tvName.setText(name);
		if (MyUtil.isMale(type)) {
			imageGender.setImageDrawable(getResources().getDrawable(R.drawable.icon_boy));
		} else {
			imageGender.setImageDrawable(getResources().getDrawable(R.drawable.icon_girl));
		}
		tvType.setText(MyUtil.reverseTypeToTxtFromCode(type));
		tvDistance.setText(distance + "\ufffd\ufffd");
		tvLabel.setText(label);
		tvTime.setText(myApp.formatTime2(time));
		tvFromAddr.setText(fromAddr);
		tvCreateTime.setText(myApp.formatTime3(createTime));
		tvDestination.setText(destination);
		tvSucCount.setText(sucCount);
		tvGoodCount.setText(goodCount);
		tvBadCount.setText(badCount);
		tvMissCount.setText(missCount);
		// isShare is a string from the JSON, so only the exact text "true" selects the first
		// label.
		tvIsShare.setText(isShare.equals("true") ? "\ufffd\ufffd" : "\ufffd\ufffd");

		// Driver fields are null when no driver accepted, so they are only copied then.
		if (isDriverReceived) {
			tvDriverName.setText(driverName);
			tvDriverPhoneNum.setText(driverPhoneNum);
		}
	}

	/**
	 * Attaches all click handlers; it relies on setViews and getValues having filled phoneNum,
	 * passengerId and driverId.
	 */
	private void setListeners() {

		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same exit rule as the back key in onKeyDown: report RESULT_OK only if something
				// changed.
				if (isNeedRefreshRequestList) {
					setResult(RESULT_OK);
				}
				finish();
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Element 3 of the account array decides whether the user is sent to the account
				// screen first; otherwise the share request dialog opens.
				if (myApp.getAccount()[3].equals("00")) {
					myApp.displayToast("");
					Intent i = new Intent(ActivityReservationDetail.this, ActivityAccount.class);
					startActivity(i);
				} else {
					showOneSentenceDialog();
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDialog();
			}
		});

		btnAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the alarm: a stored alert is canceled through myApp, otherwise setAlert
				// schedules one and writes its preference entry.
				if (isSetAlert()) {
					myApp.displayToast("");
					myApp.cancelAlert(reservationOrderId);
					btnAlert.setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				} else {
					myApp.displayToast("");
					setAlert();
					btnAlert.setText("");
				}
			}
		});

		driverDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled on click so a double tap cannot open two detail screens; onResume
				// enables it again on return.
				driverDetail.setEnabled(false);
				Intent i = new Intent(ActivityReservationDetail.this, ActivityDriverDetail2.class);
				i.putExtra("driver_id", driverId);
				startActivity(i);
			}
		});

		// The comment row only gets a click handler while the order has not been evaluated;
		// afterwards tapping it does nothing.
		if (!isEvaluate) {
			tvComment_driver_text.setText("");
			commentDriver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					commentDriver.setEnabled(false);
					Intent i = new Intent(ActivityReservationDetail.this, ActivityScoreReservation.class);
					i.putExtra("orderId", reservationOrderId);
					i.putExtra("driver_id", driverId);
					i.putExtra("time", time);
					i.putExtra("from_addr", fromAddr);
					i.putExtra("to_addr", destination);
					startActivity(i);
				}
			});
		} else {
			tvComment_driver_text.setText("");
		}

		btnCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_CALL dials the order's passenger phone at once and needs the CALL_PHONE
				// permission.
				Uri uri = Uri.parse("tel:" + phoneNum);
				Intent intent = new Intent(Intent.ACTION_CALL, uri);
				startActivity(intent);
			}
		});
		
		btnSMS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myApp.showSMS(phoneNum, "");
			}
		});

		// Both chat buttons start the same chat screen with the same extras; the avatar is handed
		// over through myApp instead of the Intent.
		btnWeixin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myApp.setDrawableInComing(ActivityReservationDetail.this.drawableInComing);
				Intent intent = new Intent(ActivityReservationDetail.this, ActivityFormClient.class);
				intent.putExtra("THE_OTHER_USER_NICKNAME", name);
				intent.putExtra("USERID", myApp.getAccount()[1] + "");
				intent.putExtra("THE_OTHER_USER_USERNAME", phoneNum);
				intent.putExtra("THE_OTHER_USER_USERTYPE", "1");
				intent.putExtra("THE_OTHER_USER_USERID", passengerId);
				startActivity(intent);
			}
		});

		btnSendMsg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myApp.setDrawableInComing(ActivityReservationDetail.this.drawableInComing);
				Intent intent = new Intent(ActivityReservationDetail.this, ActivityFormClient.class);
				intent.putExtra("THE_OTHER_USER_NICKNAME", name);
				intent.putExtra("USERID", myApp.getAccount()[1] + "");
				intent.putExtra("THE_OTHER_USER_USERNAME", phoneNum);
				intent.putExtra("THE_OTHER_USER_USERTYPE", "1");
				intent.putExtra("THE_OTHER_USER_USERID", passengerId);
				startActivity(intent);
			}
		});
	}

	/**
	 * Asks the passenger for a short message to send with the share request and then starts the
	 * pushing screen with it.
	 */
	protected void showOneSentenceDialog() {
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.one_sentence_dialog, (ViewGroup) findViewById(R.id.dialog));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.one_sentence_dialog_title));
		builder.setView(layout);

		final EditText etContent = (EditText) layout.findViewById(R.id.et_content);

		builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String content = etContent.getText().toString();
				if (content == null || content.equals("")) {
					myApp.displayToast("");
					myApp.setDialogVisible(dialog, true);
				} else {
					// The trimmed text must be at least 5 characters, for example "  ab  " trims
					// to "ab" of length 2 and is rejected; in both reject branches true is passed
					// to myApp.setDialogVisible before the toast.
					if (content.trim().length() < 5) {
						myApp.setDialogVisible(dialog, true);
						myApp.displayToast("");
					} else {
						myApp.setDialogVisible(dialog, false);
						dialog.dismiss();
						// The pushing screen receives the order id and the message; its result
						// code, 701, 702 or 703, is handled in onActivityResult.
						Intent i = new Intent(ActivityReservationDetail.this, ActivityMyDriversPushing.class);
						i.putExtra("new_reservation_id", reservationOrderId);
						i.putExtra("request_one_sentence", content);
						startActivityForResult(i, REQUEST_RESERVATION_REQUESTING);
					}
				}
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				myApp.setDialogVisible(dialog, false);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Confirms cancellation before handing over to the cancel screen, whose result comes back
	 * under REQUEST_RESERVATION_CANCEL.
	 */
	protected void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage("");

		builder.setPositiveButton("取消预约", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				myApp.setDialogVisible(dialog, false);
				dialog.dismiss();
				Intent i = new Intent(ActivityReservationDetail.this, ActivityReservationCancel.class);
				i.putExtra("new_reservation_id", reservationOrderId);
				startActivityForResult(i, REQUEST_RESERVATION_CANCEL);
			}
		});

		builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				myApp.setDialogVisible(dialog, false);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Binds every widget from the reservation_detail layout; it must run before any method touches
	 * the views.
	 */
	private void findViews() {
		btnReturn = (Button) findViewById(R.id.btn);
		tvTitle = (TextView) findViewById(R.id.title);
		imageView = (ImageView) findViewById(R.id.image);
		tvName = (TextView) findViewById(R.id.name);

		imageGender = ((ImageView) findViewById(R.id.icon_gender));
		tvType = (TextView) findViewById(R.id.type);
		tvDistance = (TextView) findViewById(R.id.distance);
		tvLabel = (TextView) findViewById(R.id.label);
		tvTime = (TextView) findViewById(R.id.time);
		tvDestination = (TextView) findViewById(R.id.destination);

		tvComment_driver_text = ((TextView) findViewById(R.id.comment_driver_text));

		btnSend = (Button) findViewById(R.id.btn_send);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnSendMsg = (Button) findViewById(R.id.btn_send_msg);
		chkDriverReceived = (CheckBox) findViewById(R.id.chk_driver_received);

		tvDriverReceivedTitle = ((TextView) findViewById(R.id.driver_received_title));

		btnAlert = (Button) findViewById(R.id.btn_alert);
		driverContainer = ((LinearLayout) findViewById(R.id.driver_container));
		driverDetail = ((RelativeLayout) findViewById(R.id.driver_detail));
		commentDriver = (RelativeLayout) findViewById(R.id.comment_driver);

		tvCreateTime = (TextView) findViewById(R.id.create_time);
		tvFromAddr = (TextView) findViewById(R.id.from_addr);
		tvDriverName = (TextView) findViewById(R.id.driver_name);
		tvDriverPhoneNum = (TextView) findViewById(R.id.driver_phone_num);

		myOrder0 = (LinearLayout) findViewById(R.id.my_order_0);
		lvRequests = (LinearLayout) findViewById(R.id.lv_requests);
		lvShareCarFriends = ((LinearLayout) findViewById(R.id.lv_share_car_friends));
		tvLoadingNewRequest = (TextView) findViewById(R.id.tv_loading_new_requests);
		tvLoadingShareCarFriends = ((TextView) findViewById(R.id.tv_loading_share_car_friends));

		tvSucCount = (TextView) findViewById(R.id.suc_num);
		tvGoodCount = (TextView) findViewById(R.id.good_num);
		tvBadCount = (TextView) findViewById(R.id.bad_num);
		tvMissCount = (TextView) findViewById(R.id.miss_num);
		tvIsShare = (TextView) findViewById(R.id.is_share);
		shareCarFriendsContainer = (LinearLayout) findViewById(R.id.share_car_friends_container);
		commentFromDriver = (LinearLayout) findViewById(R.id.comment_from_driver);
		tvOutOfDate = (TextView) findViewById(R.id.tv_out_of_date);

		contactContainer = (LinearLayout) findViewById(R.id.contact_container);
		newRequestListContainer = (LinearLayout) findViewById(R.id.new_request_list_container);

		btnCall = (Button) findViewById(R.id.btn_call);
		btnSMS = (Button) findViewById(R.id.btn_sms);
		btnWeixin = (Button) findViewById(R.id.btn_weixin);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes here are set by the child screens: 2101 for a canceled order, 701/702/703
		// for a share request, RESULT_OK for a changed request detail and 804 for a canceled share
		// request.
		if (requestCode == REQUEST_RESERVATION_CANCEL) {
			if (resultCode == 2101) {
				// 2101 is passed on to the caller and the order's alarm is removed, since the
				// order no longer exists.
				setResult(2101);
				isNeedRefreshRequestList = true;
				// 取消预约成功
				myApp.cancelAlert(reservationOrderId);
				// finish() only schedules closing, so the SMS composer below still opens; it is
				// skipped when no driver accepted and driverPhoneNum is null.
				finish();
				// 短信通知驾驶员
				if (driverPhoneNum != null) {
					myApp.showSMS(driverPhoneNum, "" + myApp.formatTime3(time) + "");
				}
			} else {
				myApp.displayToast("");
			}
		} else if (requestCode == REQUEST_RESERVATION_REQUESTING) {
			if (resultCode == 701) {
				// 申请合乘成功
				btnSend.setEnabled(false);
				btnSend.setText(getResources().getString(R.string.already_sent_share_request));
			} else if (resultCode == 703) {
				myApp.displayToast("");
			} else if (resultCode == 702) {
				myApp.displayToast("");
			}
		} else if (requestCode == REQUEST_RESERVATION_REQUEST_DETAIL) {
			// A request detail screen that changed something triggers a reload of both lists.
			if (resultCode == RESULT_OK) {
				reloadRequest();
				reloadCarFriends();
				isNeedRefreshRequestList = true;
			}
		} else if (requestCode == REQUEST_RESERVATION_REQUEST_CANCEL) {
			// 804 means the share request was canceled; the button is disabled and relabelled, and
			// the car-friend list is reloaded whether or not that succeeded.
			if (resultCode == 804) {
				reloadCarFriends();
				btnSend.setText(getResources().getString(R.string.I_already_canceled_reservation_request));
				btnSend.setEnabled(false);
				isNeedRefreshRequestList = true;
			} else {
				myApp.displayToast("");
				reloadCarFriends();
			}
		}
	}

	/**
	 * Shows the loading label, hides the old list and queries again; results come back through
	 * handleMessage.
	 */
	private void reloadCarFriends() {
		tvLoadingShareCarFriends.setText("");
		tvLoadingShareCarFriends.setVisibility(View.VISIBLE);
		lvShareCarFriends.setVisibility(View.GONE);
		queryShareCarFriends();
	}

	/**
	 * Hides the old rows and starts GetDataTask, which always answers with message 701 or 703.
	 */
	private void reloadRequest() {
		tvLoadingNewRequest.setText("");
		lvRequests.setVisibility(View.GONE);
		tvLoadingNewRequest.setVisibility(View.VISIBLE);
		new GetDataTask().execute();
	}

	/**
	 * Schedules a wake-up broadcast to ReceiverAlarm 30 minutes before the use time, carrying a
	 * text with time, route and driver details, then records the alert in preferences.
	 */
	protected void setAlert() {
		String alertContent = "";
		alertContent += myApp.formatTime3(time);
		alertContent += ("\n\ufffd\ufffd\ufffd\ufffd\ufffd\u0623\ufffd" + fromAddr + "" + destination);
		alertContent += ("\n\ufffd\u04f5\ufffd\u02fe\ufffd\ufffd" + driverName + "" + driverPhoneNum);
		// 获取闹钟服务
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// 创建意图
		Intent intent = new Intent(getApplicationContext(), ReceiverAlarm.class);
		intent.putExtra("alarm_content", alertContent);
		intent.putExtra("alarm_reservation_id", reservationOrderId);
		// Using the order id as request code gives each order its own PendingIntent, and
		// FLAG_UPDATE_CURRENT replaces the extras if an alarm for the same order is set again.
		PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), reservationOrderId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Time useTime = new Time();
		useTime.set(Long.parseLong(time));
		// 30 * 60 * 1000 = 1,800,000 ms, so a use time at 10:00 fires the alarm at 09:30;
		// RTC_WAKEUP wakes the device at that wall-clock time.
		long triggerAtTime = useTime.toMillis(false) - 30 * 60 * 1000;
		System.out.println("triggerAtTime:" + useTime.format2445());
		alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendIntent);

		// The stored value is the order id itself, which isSetAlert reads back as a non-zero flag.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ALERM_ERSERVATION_ID_" + reservationOrderId, reservationOrderId);
		editor.commit();
	}

	/**
	 * An absent key reads as 0, so an order whose id is 0 would always count as having no alert.
	 */
	private boolean isSetAlert() {
		int alertReservationId = prefs.getInt("ALERM_ERSERVATION_ID_" + reservationOrderId, 0);
		return alertReservationId != 0 ? true : false;
	}

	/**
	 * Main-thread dispatcher for every background result; returning false leaves the message
	 * unconsumed, though no other handling is attached to this Handler.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Codes 51, 201 and 9001 only mark that the previous screen must reload when this one
		// closes.
		case 51:
			isNeedRefreshRequestList = true;
			break;

		case RESET_NEW_REQUEST_NUM_SUC:
			isNeedRefreshRequestList = true;
			break;

		// Answer to the request-state query; the Bundle stays final so a listener created here can
		// read request_p2p_id later when tapped.
		case 1101:
			final Bundle msgData = msg.getData();
			String queryResult = msgData.getString("query_if_sent_request_and_reply_result");
			// "none" means no request was sent, so btnSend keeps its original behaviour.
			if (queryResult.equals("none")) {

			} else if (queryResult.equals("") || queryResult.equals("")) {
				btnSend.setEnabled(false);
				btnSend.setText(getResources().getString(R.string.already_sent_share_request));
				isNeedRefreshRequestList = true;
			} else if (queryResult.equals("")) {
				isNeedRefreshRequestList = true;
				btnSend.setText(getResources().getString(R.string.cancel_reservation_request));
				// Here btnSend is repurposed: its listener is replaced so tapping it opens the
				// reply screen for this request, and contact buttons are shown while the separate
				// message button is hidden.
				btnSend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int requestP2pId = msgData.getInt("request_p2p_id");
						replyToRequest(requestP2pId, "");
					}
				});
				contactContainer.setVisibility(View.VISIBLE);
				btnSendMsg.setVisibility(View.GONE);
			} else if (queryResult.equals("")) {
				btnSend.setEnabled(false);
				btnSend.setText("");
				isNeedRefreshRequestList = true;
			} else if (queryResult.equals("")) {
				btnSend.setEnabled(false);
				btnSend.setText(getResources().getString(R.string.I_already_canceled_reservation_request));
				isNeedRefreshRequestList = true;
			} else if (queryResult.equals("")) {
				btnSend.setEnabled(false);
				btnSend.setText(getResources().getString(R.string.the_other_already_canceled_reservation_request));
				// When the other side canceled, a background task reports that this passenger has
				// now seen the cancellation.
				setCancelHasKnownIfExists();
				isNeedRefreshRequestList = true;
			}
			// Closes the wait dialog opened by chkIfSentRequestAndReply for every query result.
			closeWaitDialog();
			break;

		// 701 means GetDataTask parsed a reply; an empty list keeps the loading label visible with
		// its text reset instead of showing an empty container.
		case 701:
			if (list.size() == 0) {
				tvLoadingNewRequest.setText("");
				tvLoadingNewRequest.setVisibility(View.VISIBLE);
			} else {
				processData();
				tvLoadingNewRequest.setVisibility(View.GONE);
				lvRequests.setVisibility(View.VISIBLE);
			}

			break;

		// 703 is GetDataTask's default code, sent for error replies, forbidden replies and
		// exceptions.
		case 703:
			tvLoadingNewRequest.setText("");
			break;

		// 3101 carries a loaded car-friend list, 3102 and 3103 are failures that only change the
		// loading label.
		case 3101:
			processDataShareCarFriends();
			break;

		case 3102:
		case 3103:
			tvLoadingShareCarFriends.setText("");
			break;

		case 9001:
			isNeedRefreshRequestList = true;
			break;

		default:
			break;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void processDataShareCarFriends() {
		lvShareCarFriends.removeAllViews();

		// A null or empty list shows the loading label instead of the container.
		if (listShareCarFriends == null || listShareCarFriends.size() == 0) {
			tvLoadingShareCarFriends.setText("");
			tvLoadingShareCarFriends.setVisibility(View.VISIBLE);
			lvShareCarFriends.setVisibility(View.GONE);
		} else {
			tvLoadingShareCarFriends.setVisibility(View.GONE);
			lvShareCarFriends.setVisibility(View.VISIBLE);
			for (int i = 0; i < listShareCarFriends.size(); i++) {
				ReservationDetailNewRequestView view = new ReservationDetailNewRequestView(this);
				String imageType = listShareCarFriends.get(i).get("image_type");
				if (imageType != null && !imageType.equals("")) {
					// Same avatar URL scheme as the header, built from the row's passenger_id and
					// image_type.
					String imageUrl = myApp.getResources().getString(R.string.passenger_photo_dir_url) + listShareCarFriends.get(i).get("passenger_id") + "." + imageType;
					// CallbackImpl receives this row's image view, so a late download lands in the
					// right row even though the loop has moved on.
					Drawable cacheImage = AsyncImageLoader.getInstance().loadDrawable(imageUrl, new CallbackImpl(view.getImage()));
					view.getImage().setImageDrawable(cacheImage);
				} else {
					// 未上传头像，显示默认图片
					if (MyUtil.isMale(listShareCarFriends.get(i).get("type"))) {
						view.getImage().setImageDrawable(getResources().getDrawable(R.drawable.male));
					} else {
						view.getImage().setImageDrawable(getResources().getDrawable(R.drawable.female));
					}
				}
				view.setName(listShareCarFriends.get(i).get("name"));
				if (MyUtil.isMale(listShareCarFriends.get(i).get("type"))) {
					view.getGenderImage().setImageDrawable(getResources().getDrawable(R.drawable.icon_boy));
				} else {
					view.getGenderImage().setImageDrawable(getResources().getDrawable(R.drawable.icon_girl));
				}
				view.setType(MyUtil.reverseTypeToTxtFromCode(listShareCarFriends.get(i).get("type")));
				if (!listShareCarFriends.get(i).get("distance").equals("")) {
					view.setDistance(listShareCarFriends.get(i).get("distance") + "\ufffd\ufffd");
				} else {
					view.setDistance(listShareCarFriends.get(i).get(""));
				}
				view.setLabel(listShareCarFriends.get(i).get("label"));
				view.setOneSentence(listShareCarFriends.get(i).get("one_sentence"));
				// Copied to a final local so each click listener reads its own row index when
				// tapped.
				final int index = i;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showCarFriendsDetail(Integer.parseInt(ActivityReservationDetail.this.listShareCarFriends.get(index).get("relation_p2p_id")));
					}
				});

				lvShareCarFriends.addView(view);
				// A 1-pixel gray TextView serves as the divider after every row.
				TextView tvSeparate = new TextView(ActivityReservationDetail.this);
				tvSeparate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				tvSeparate.setBackgroundColor(Color.GRAY);
				lvShareCarFriends.addView(tvSeparate);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void processData() {
		lvRequests.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			ReservationDetailNewRequestView view = new ReservationDetailNewRequestView(this);
			String imageType = list.get(i).get("image_type");
			if (imageType != null && !imageType.equals("")) {
				String imageUrl = myApp.getResources().getString(R.string.passenger_photo_dir_url) + list.get(i).get("passenger_id") + "." + imageType;
				Drawable cacheImage = AsyncImageLoader.getInstance().loadDrawable(imageUrl, new CallbackImpl(view.getImage()));
				view.getImage().setImageDrawable(cacheImage);
			} else {
				// 未上传头像，显示默认图片
				if (MyUtil.isMale(list.get(i).get("type"))) {
					view.getImage().setImageDrawable(getResources().getDrawable(R.drawable.male));
				} else {
					view.getImage().setImageDrawable(getResources().getDrawable(R.drawable.female));
				}
			}
			view.setName(list.get(i).get("name"));
			if (MyUtil.isMale(list.get(i).get("type"))) {
				view.getGenderImage().setImageDrawable(getResources().getDrawable(R.drawable.icon_boy));
			} else {
				view.getGenderImage().setImageDrawable(getResources().getDrawable(R.drawable.icon_girl));
			}
			view.setType(MyUtil.reverseTypeToTxtFromCode(list.get(i).get("type")));
			if (!list.get(i).get("distance").equals("")) {
				view.setDistance(list.get(i).get("distance") + "\ufffd\ufffd");
			} else {
				view.setDistance(list.get(i).get(""));
			}
			view.setLabel(list.get(i).get("label"));
			view.setOneSentence(list.get(i).get("one_sentence"));
			final int index = i;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is resolved against the field when tapped, so a later reload that
					// replaces list changes what the old row points to.
					showCarFriendsDetail(Integer.parseInt(ActivityReservationDetail.this.list.get(index).get("relation_p2p_id")));
				}
			});

			lvRequests.addView(view);
			TextView tvSeparate = new TextView(ActivityReservationDetail.this);
			tvSeparate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			tvSeparate.setBackgroundColor(Color.GRAY);
			lvRequests.addView(tvSeparate);
		}
	}

	/**
	 * Fetches new requests for this order; the result goes to the shared list field and
	 * handleMessage, not to onPostExecute.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			String result = null;
			// list is replaced on the worker thread while handleMessage reads it on the main
			// thread, so it is only safe to read after message 701 arrives.
			list = null;
			list = new ArrayList<HashMap<String, String>>();

			HttpClient httpclient = new DefaultHttpClient();
			String url = getResources().getString(R.string.reservation_new_requests_url);
			// Account element 1 is sent as phone_num; element 2 is hashed with MD5 and sent in the
			// POST body.
			url += ("?phone_num=" + myApp.getAccount()[1]);
			String password = MD5.makeMD5Str(myApp.getAccount()[2]); // 密码放在POST正文里，不进地址
			url += ("&passenger_id=" + myApp.getPassengerId());
			url += ("&reservation_order_id=" + reservationOrderId);
			// 日志中隐藏密码
			Log.d("TAXI_PASSENGER", "url:" + url.replaceAll("password=[^&]*", "password=***"));
			HttpPost request = new HttpPost(url);

			Message msg = new Message();
			// Defaults to the failure code 703 so every path that does not finish parsing reports
			// failure.
			msg.what = 703;

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				request.setEntity(StreamUtil.passwordForm(password));
				result = httpclient.execute(request, responseHandler);
				Log.d("TAXI_PASSENGER", "response text:" + result);
				if (result != null) {
					result = result.trim();
					if (result.equals("error")) {

					} else if (result.equals("forbidden")) {

					} else {

						// The server returns a JSON array whose elements are comma-separated
						// strings rather than objects.
						JSONArray array = new JSONArray(result);

						for (int i = 0; array != null && array.length() > 0 && i < array.length(); i++) {
							// Fields by position: relation id, passenger id, image type, name,
							// type, distance, one sentence and an optional eighth label, for
							// example "12,34,jpg,A,1,2.5,hi,x" puts 12 under relation_p2p_id and x
							// under label.
							String[] strArray = array.opt(i).toString().split(",");
							HashMap<String, String> detailMap = new HashMap<String, String>();

							detailMap.put("relation_p2p_id", strArray[0]);
							detailMap.put("passenger_id", strArray[1]);
							// An empty image-type field is left out of the map, so get returns
							// null and processData picks a default avatar.
							if (strArray[2] != null && !strArray[2].equals("")) {
								detailMap.put("image_type", strArray[2]);
							}
							detailMap.put("name", strArray[3]);
							detailMap.put("type", strArray[4]);
							detailMap.put("distance", strArray[5]);
							detailMap.put("one_sentence", strArray[6]);
							// With only 7 fields the label defaults to an empty string.
							if (strArray.length == 8 && strArray[7] != null && !strArray.equals("")) {
								detailMap.put("label", strArray[7]);
							} else {
								detailMap.put("label", "");
							}
							list.add(detailMap);
						}
						// Set only after the whole array is parsed, so a parse failure still sends
						// 703.
						msg.what = 701;
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Sent in finally so the UI always leaves its loading state, whatever happened
				// above.
				handler.sendMessage(msg);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Tells the server the owner has seen this order's new requests; only a reply other than error
	 * or forbidden sends RESET_NEW_REQUEST_NUM_SUC, and failures send no message at all.
	 */
	private class resetNewRequestNumTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			String result = null;
			ArrayList<HashMap<String, String>> list = null;
			list = new ArrayList<HashMap<String, String>>();
			HttpClient httpclient = new DefaultHttpClient();
			String url = getResources().getString(R.string.reservation_reset_new_requests_num_url);
			url += ("?phone_num=" + myApp.getAccount()[1]);
			String password = MD5.makeMD5Str(myApp.getAccount()[2]); // 密码放在POST正文里，不进地址
			url += ("&reservation_order_id=" + reservationOrderId);
			// 日志中隐藏密码
			Log.d("TAXI_PASSENGER", "url:" + url.replaceAll("password=[^&]*", "password=***"));
			HttpPost request = new HttpPost(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				request.setEntity(StreamUtil.passwordForm(password));
				result = httpclient.execute(request, responseHandler);
				Log.d("TAXI_PASSENGER", "response text:" + result);
				if (result != null) {
					result = result.trim();
					if (result.equals("error")) {

					} else if (result.equals("forbidden")) {

					} else {
						Message msg = new Message();
						msg.what = RESET_NEW_REQUEST_NUM_SUC;
						handler.sendMessage(msg);
						Log.i("TAXI_PASSENGER", "reset new request num success ....");
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Opens the detail of one request or car friend; a RESULT_OK from it reloads both lists.
	 */
	private void showCarFriendsDetail(int requestP2pId) {
		Intent i = new Intent(ActivityReservationDetail.this, ActivityReservationRequestDetail.class);
		i.putExtra("request_p2p_id", requestP2pId);
		startActivityForResult(i, REQUEST_RESERVATION_REQUEST_DETAIL);
	}

	// 请求拼车取消
	private void replyToRequest(long id, String action) {
		Intent i = new Intent(ActivityReservationDetail.this, ActivityReservationRequestReply.class);
		i.putExtra("relation_p2p_id", (int) id);
		i.putExtra("relation_p2p_reply_action", action);
		startActivityForResult(i, REQUEST_RESERVATION_REQUEST_CANCEL);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back behaves like the return button: report RESULT_OK if needed, then finish before the
		// default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isNeedRefreshRequestList) {
				setResult(RESULT_OK);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Re-enables the rows disabled on click, so returning from the driver detail or scoring screen
	 * makes them tappable again; the null checks cover a resume before findViews bound them.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (driverDetail != null) {
			driverDetail.setEnabled(true);
		}
		if (commentDriver != null) {
			commentDriver.setEnabled(true);
		}
	}
}
