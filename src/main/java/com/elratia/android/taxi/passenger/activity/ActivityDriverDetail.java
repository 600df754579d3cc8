/*
 * Shows one driver chosen by phone number from the application's cached driver list, and lets the
 * passenger call that driver, add them to contacts, or start a ride request. onCreate reads the
 * phone number extra, finds the matching Driver in MyApp and fills the views; the activity
 * finishes at once if the extra is missing or the lookup throws. The record-request button checks
 * app status, login, start place and the driver list before it opens a destination dialog, whose
 * confirm button stores the destination and tip in MyApp and launches ActivityConfirmingCar with
 * request code 2. A push-to-talk path posts messages 6001 and 6002 to this activity's Handler,
 * which opens a 60-second countdown dialog and drives a MediaRecorder that writes AMR files into a
 * per-passenger folder. Dialog buttons set AlertDialog's private mShowing field by reflection to
 * decide whether a click closes the dialog.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.im.AdapterMsg;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.TaskCallOrder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own Handler.Callback, so messages sent to handler, from touch events or from code
 * that gets it through getHandler, run in handleMessage on the main thread.
 */
public class ActivityDriverDetail extends Activity implements Handler.Callback, Constant {
	private MyApp myApp;
	private Button btnAddContacts;
	private Button btnCall;
	private Button btnRecordRequest;
	private Button btnBack;
	private TextView tvTitle;
	private TextView tvDesResult;
	private TextView tvDriverName;
	private TextView tvCarNumber;
	private TextView tvDistance;
	private TextView tvSucOrderCount;
	private TextView tvGoodCount;
	private TextView tvBadCount;
	private TextView tvMissCount;
	private EditText destination;


	/**
	 * Copied from the matched Driver; alertDialog4Phone turns it into a string with "" + driverId,
	 * so a null id becomes the text "null".
	 */
	private String driverId;
	/**
	 * Key for the driver lookup and the number that is dialed; onCreate finishes the activity when
	 * the intent carries no value.
	 */
	private String driverPhoneNum = null;
	private String driverName = null;
	private JSONObject driverJson = null;
	/**
	 * The first list entry whose tel equals driverPhoneNum, or null when nothing matched.
	 */
	private Driver driver = null;
	/**
	 * Set only when a current order exists; the call and add-contact buttons work only while it
	 * equals driverPhoneNum.
	 */
	private String currentOrderDriverPhoneNum = null;
	private String suggestType = "";
	private boolean destinationGetGps = false;// 目的地是否获得了坐标
	private boolean selectedItem = false;// 已经选择了结果条目
	private boolean bNoResult = false;// 检索有误
	private boolean bDesNoResult = false;// 目的地检索无结果

	private ListView lvDesResult;
	private MediaRecorder iMediaRecorder;
	private File iRecAudioDir;
	private File iRecAudioFile;
	/**
	 * Keeps stopRecording from stopping or releasing the same recorder twice.
	 */
	private boolean isStopRecord;
	private String iTempFileNameString;
	private boolean isSDCardExit;
	File dirFile1, dirFile2, dirFile3;

	private Handler handler;

	private AdapterMsg adapter;
	private Dialog dlg;
	private CountDownTimer countDownTimer;
	private ProgressDialog pb;
	Drawable btnRecordDrawable;
	/**
	 * Elapsed milliseconds of the current recording, updated only on countdown ticks and compared
	 * with 1000 when the button is released.
	 */
	long recordTimeLong;

	/**
	 * Lets code that holds this activity post the 6001–6006 messages that handleMessage reacts to.
	 */
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_detail);
		// Must be set before findViews, which reads the app status from it.
		myApp = (MyApp) getApplication();
		findViews();
		tvTitle.setText(getResources().getString(R.string.driver_info));
		setListeners();

		handler = new Handler(this);

		driverPhoneNum = getIntent().getStringExtra("driver_detail_phone_num");

		// finish() does not stop onCreate, so the return is needed to skip the lookup.
		if (driverPhoneNum == null) {
			finish();
			myApp.displayToast(""); 
			return;
		}

		// Any failure in the lookup, such as a null tel in the list or a car code shorter than two
		// characters, closes the screen instead of showing partial data.
		try {
			getAndSetDriverInfo();
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			myApp.displayToast("");
			return;
		} catch (NullPointerException e) {
			e.printStackTrace();
			finish();
			myApp.displayToast(""); 
			return;
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			myApp.displayToast("");
			return;
		}

		// Only in app status 3, with a current driver held by MyApp, is the current-order number
		// recorded; otherwise it stays null and calling is refused.
		if (myApp.getAppStatus() == 3 && myApp.getDriver() != null) {
			currentOrderDriverPhoneNum = myApp.getDriver().getTel();
		}
	}

	/**
	 * Scans the list in order and stops at the first matching tel; with no match, or a null list,
	 * driver stays null and the views keep their layout text.
	 */
	private void getAndSetDriverInfo() throws JSONException,
			NullPointerException, Exception {
		List<Driver> driverList = myApp.getDriverList();
		if (driverList != null) {
			for (int i = 0; i < driverList.size(); i++) {
				Driver driverTemp = driverList.get(i);
				if (driverTemp.getTel().equals(driverPhoneNum)) {
					driver = driverTemp;
					break;
				}
			}
		}
		if (driver != null) {
			driverId = driver.getDriverId();
			driverName = driver.getDriverName();
			// Masks all but the first two characters, e.g. "AB12345" shows as "AB*****"; a code
			// shorter than two characters throws and onCreate finishes.
			tvCarNumber.setText(driver.getCarCode().substring(0, 2) + "*****");
			tvSucOrderCount.setText(driver.getCredibilityName());
			tvDistance.setText(driver.getDistance() + ("")); 
		}
	}

	private void setListeners() {
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityDriverDetail.this.finish();
			}
		});

		btnAddContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Contact details are shared only for the driver of the passenger's current order.
				if (currentOrderDriverPhoneNum == null
						|| !currentOrderDriverPhoneNum
								.equals(driverPhoneNum)) {
					myApp.displayToast(""); 
					return;
				}

				// Checked first so the same number is not added to contacts twice.
				if (myApp.isExistInContacts(driverPhoneNum)) {
					myApp.displayToast("");
				} else {
					myApp.addContact(driverPhoneNum, driverName);
				}
			}
		});

		btnCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentOrderDriverPhoneNum == null
						|| !currentOrderDriverPhoneNum
								.equals(driverPhoneNum)) {
					myApp.displayToast("");
					return;
				}

				Log.d("TAXI_PASSENGER", "call:" + driverPhoneNum);
				// ACTION_CALL dials at once without a confirmation screen, which needs the
				// CALL_PHONE permission.
				Uri uri = Uri.parse("tel:" + driverPhoneNum);
				Intent intent = new Intent(Intent.ACTION_CALL, uri);
				startActivity(intent);
			}
		});

		btnRecordRequest.setOnClickListener(btnRecordRequestClickListener);
	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);

		btnBack = (Button) findViewById(R.id.btn);
		btnAddContacts = (Button) findViewById(R.id.btn_add_contacts);
		btnCall = (Button) findViewById(R.id.btn_call);
		btnRecordRequest = (Button) findViewById(R.id.btn_record_request);
		if (myApp.getAppStatus() != 1) {
			btnRecordRequest.setClickable(false);
		}
		tvDriverName = (TextView) findViewById(R.id.driver_name);
		tvCarNumber = (TextView) findViewById(R.id.car_number);
		tvDistance = (TextView) findViewById(R.id.distance);
		tvSucOrderCount = (TextView) findViewById(R.id.suc_num);
		tvGoodCount = (TextView) findViewById(R.id.good_num);
		tvBadCount = (TextView) findViewById(R.id.bad_num);
		tvMissCount = (TextView) findViewById(R.id.miss_num);
	}

	/**
	 * Uses tvDesResult, which only showDestinationDialog assigns, so it must run after that dialog
	 * has been built.
	 */
	private void clearDesNotResultHint() {
		bDesNoResult = false;
		tvDesResult.setVisibility(TextView.GONE);
	}

	/**
	 * Reverses showDesNoResultHint: hides the no-result text, shows the result list and empties
	 * the hint.
	 */
	private void clearDesResult() {
		System.out.println("clearDesResult===");
		clearDesNotResultHint();
		System.out.println("lvDesResult===" + lvDesResult);
		lvDesResult.setVisibility(ListView.VISIBLE);
		tvDesResult.setText("");
	}

	private void showDestinationDialog() {
		// When the start place still equals the "nearby" resource string, no dialog opens and only
		// a toast is shown.
		if (myApp.getStartPlace().equals(getResources().getString(R.string.nearby))) {
			myApp.displayToast(""); 
		} else {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.point_destination_dialog,
					(ViewGroup) findViewById(R.id.dialog));
			LinearLayout start_place_layout = (LinearLayout) layout.findViewById(R.id.start_place_layout);
			// Reset for each dialog; the button handlers read it to decide whether a typed start
			// place is required.
			myApp.isNearby = false;
			if (myApp.getStartPlace().equals(getResources().getString(R.string.nearby))) {  
				start_place_layout.setVisibility(LinearLayout.VISIBLE);
				myApp.isNearby = true;
			}

			final TextView tvTipMoney = (TextView) layout.findViewById(R.id.tip_money);

			// The confirm button parses this text with Integer.parseInt, so it must hold digits
			// when the passenger confirms; the four cases write 0, 5, 10 or 20.
			RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radioGroup1);
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (group.getCheckedRadioButtonId()) {
					case R.id.tip_5:
						tvTipMoney.setText("5");
						break;
					case R.id.tip_10:
						tvTipMoney.setText("10");
						break;
					case R.id.tip_20:
						tvTipMoney.setText("20");
						break;
					case R.id.tip_0:
						tvTipMoney.setText("0");
						break;
					default:
						break;
					}
				}
			});
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.destination_dialog_title));
			builder.setView(layout);
			tvDesResult = (TextView) layout.findViewById(R.id.tv_des_result);
			destination = (EditText) layout.findViewById(R.id.destinationEditText);
			lvDesResult = (ListView) layout.findViewById(R.id.lv_des_result);
			final EditText start_place = (EditText) layout.findViewById(R.id.start_place);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String des = destination.getText().toString();
					// An empty entry leaves the destination already stored in MyApp unchanged.
					if (des != null && !des.equals("")) {
						myApp.setDestination(des);
					}
					myApp.setTipMoney(Integer.parseInt(tvTipMoney.getText().toString()));
					if (myApp.isNearby) {
						// With isNearby set, a start place must be typed before the request can go
						// on.
						if (start_place.getText() == null 
								|| start_place.getText().toString().equals("")) {
							// mShowing set to false keeps the dialog open after the click
							try {
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
							myApp.displayToast(""); 
							return;
						} else {
							myApp.setStartPlace(start_place.getText().toString());
							startConfirmCar();
							try {
								// Restores mShowing to true, since an earlier refused click may
								// have left it false, so that dismiss() really closes the dialog.
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							dialog.dismiss();
						}
					} else {
						startConfirmCar();
						try {
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling puts the "nearby" start place back, so later requests still see
					// no chosen start.
					if (myApp.isNearby) myApp.setStartPlace(getResources().getString(R.string.nearby));
					try {
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Stores the chosen driver, possibly null, in MyApp for the next screen and starts it with
	 * request code 2, whose result onActivityResult handles.
	 */
	protected void startConfirmCar() {
		myApp.setDriver(driver);
		if (driver != null) {
			Log.d("TAXI_PASSENGER", "driver code :" + driver.getCarCode());
		}
		Intent i = new Intent();
		i.setClass(getApplicationContext(), ActivityConfirmingCar.class);
		i.putExtra("is_broadcast_type", "");
		startActivityForResult(i, 2);
	}

	/**
	 * Only request code 2 is handled: result 2 passes RESULT_OK to this screen's caller and closes
	 * it, results 1, 3 and 4 only show a toast, and other codes are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2) {
			if (resultCode == 2) {
				setResult(Activity.RESULT_OK);
				finish();
			} else if (resultCode == 1) {
				myApp.displayToast(""); 
			} else if (resultCode == 3) {
				myApp.displayToast(""); 
			} else if (resultCode == 4) {
				myApp.displayToast("");
			}
		}
	}

	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: app status must be 1, a passenger
	 * id of 0 opens the login screen, the start place must be known, and at least one driver must
	 * be listed.
	 */
	View.OnClickListener btnPickUpMeHereClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (myApp.getAppStatus() != 1) {
				myApp.displayToast("");
				return;
			}

			if (myApp.getPassengerId() == 0) {
				myApp.displayToast("");
				Intent i = new Intent(ActivityDriverDetail.this, ActivityLogin.class);
				startActivity(i);
				return;
			}

			if (myApp.getStartPlace() == null) {
				myApp.displayToast(getResources().getString(R.string.quering_addr));
				return;
			}

			if (myApp.getDriverList() == null
					|| myApp.getDriverList().size() == 0) { // 没有司机，不能广播
				myApp.displayToast(""); 
				return;
			}

			showDestinationDialog();
		}
	};

	/**
	 * Same checks as the listener above, except that a passenger without an id is sent to
	 * ActivityRegister instead of the login screen.
	 */
	View.OnClickListener btnRecordRequestClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (myApp.getAppStatus() != 1) {
				myApp.displayToast("");
				return;
			}

			if (myApp.getPassengerId() == 0) {
				myApp.displayToast("");
				Intent i = new Intent(ActivityDriverDetail.this, ActivityRegister.class);
				startActivity(i);
				return;
			}

			if (myApp.getStartPlace() == null) {
				myApp.displayToast(getResources().getString(R.string.quering_addr));
				return;
			}

			if (myApp.getDriverList() == null
					|| myApp.getDriverList().size() == 0) { // 没有司机，不能广播
				myApp.displayToast(""); 
				return; 
			}

			showDestinationDialog();
		}
	};

	/**
	 * Push-to-talk dialog: pressing the button posts 6001 to start recording, releasing it posts
	 * 6002 to stop, and Send goes on only if a recorded file exists.
	 */
	private void showRecordDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.record_dialog, (ViewGroup) findViewById(R.id.dialog));
		final Button btnRecord = (Button) layout.findViewById(R.id.btn_record_call);
		btnRecordDrawable = btnRecord.getBackground();
		btnRecord.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下
					btnRecordDrawable.setColorFilter(new PorterDuffColorFilter(
							Color.parseColor(""), PorterDuff.Mode.MULTIPLY));
					v.setBackgroundDrawable(btnRecordDrawable);
					handler.sendEmptyMessage(6001);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnRecordDrawable.setColorFilter(new PorterDuffColorFilter(
							Color.parseColor(""),
							PorterDuff.Mode.MULTIPLY));
					v.setBackgroundDrawable(btnRecordDrawable);
					handler.sendEmptyMessage(6002);

				}
				// Returning true consumes the whole gesture, so the button never treats it as a
				// normal click.
				return true;
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.record_dialog_title));
		builder.setView(layout);

		builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Without a recorded file, mShowing is set to false so the dialog stays open and
				// the passenger can record again.
				if (iRecAudioFile != null && iRecAudioFile.exists()) {
					startBroadcastVoiceToConfirmCar(iRecAudioFile
							.getAbsolutePath());
					playSound();
					
					try {
						Field field = dialog.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				} else {
					// mShowing set to false keeps the dialog open after the click
					try {
						Field field = dialog.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					myApp.displayToast("");
				}
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Field field = dialog.getClass().getSuperclass()
							.getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
				// Cancelling throws away the recording so it is not sent later.
				if (iRecAudioFile != null && iRecAudioFile.exists())
					iRecAudioFile.delete();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// 6001 and 6002 come from the record button; 6003 to 6006 each close the progress dialog
		// first, so showProgressDialog must have been called before them.
		switch (msg.what) {
		case 6001:
			showDialogRecording();
			startRecording();
			break;
		case 6002:
			// Releasing after 0.8 s leaves the value from the first tick, about 0, so the file is
			// deleted; releasing after 2.5 s leaves about 2000 and the file is kept. Because the
			// value changes only once a second, it can lag real time by up to a second.
			if (recordTimeLong < 1000) {
				myApp.displayToast("");
				stopRecording(false);
			} else {
				stopRecording(true);
			}

			closeDialgRecoding();

			break;
		case 6003:
			closeProgressDialog();
			alertDialog4Phone();
			break;
		case 6004:
			closeProgressDialog();
			alertDialog("");
			break;
		case 6005:
			closeProgressDialog();
			alertDialog("");
			break;
		case 6006:
			closeProgressDialog();
			alertDialog("");
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well, which does nothing for
		// a plain Handler.
		return false;
	}

	/**
	 * Starts a 60-second countdown with one-second ticks; when it ends only the dialog closes, and
	 * recording stops only through message 6002.
	 */
	private void showDialogRecording() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.recording, (ViewGroup) findViewById(R.id.dialog));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final TextView tvETA = (TextView) layout.findViewById(R.id.tvETA);
		dlg = builder.create();
		dlg.show();
		countDownTimer = new CountDownTimer(60 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				recordTimeLong = 60 * 1000 - millisUntilFinished;
				// Shows whole seconds left, e.g. 42500 ms remaining shows "42".
				tvETA.setText("" + millisUntilFinished / 1000);
			}

			@Override
			public void onFinish() {
				dlg.cancel();
			}
		}.start();
	}

	/**
	 * Needs dlg from showDialogRecording, which message 6001 always shows before 6002 can arrive.
	 */
	public void closeDialgRecoding() {
		dlg.cancel();
	}

	private void startRecording() {
		try {
			isSDCardExit = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (isSDCardExit) {
				iRecAudioDir = Environment.getExternalStorageDirectory();

				// Builds the nested folder path appName/ChatLogs/passengerId under /sdcard, one
				// level per File.
				String path1 = File.separator 
						+ File.separator + "sdcard" + File.separator + getResources().getString(R.string.app_name)
								+ File.separator;
				String path2=path1 + "ChatLogs" + File.separator;
				String path3=path2 + "" 
						+ myApp.getPassengerId() + File.separator;
				
				dirFile1 = new File(path1);
				dirFile2 = new File(path2);
				dirFile3 = new File(path3);
				// mkdir creates only one level, so when a parent is missing every lower level is
				// created after it, in order.
				if (!dirFile1.exists()) {
					dirFile1.mkdir();
					dirFile2.mkdir();
					dirFile3.mkdir();
				}else if (!dirFile2.exists()){
					dirFile2.mkdir();
					dirFile3.mkdir();
				}else if (!dirFile3.exists()){
					dirFile3.mkdir();
				}
			}

			// A millisecond timestamp gives createTempFile a prefix well above its three-character
			// minimum; the method then adds its own random digits.
			iTempFileNameString= new Date().getTime() + "";
			

			// If storage is not mounted, dirFile3 keeps its earlier value, or is null on first
			// use, in which case createTempFile uses the default temporary directory.
			iRecAudioFile = File.createTempFile(iTempFileNameString, "", dirFile3);
			
			// MediaRecorder needs this exact order, with source, format, encoder and output file
			// set before prepare and start; any other order throws IllegalStateException.
			iMediaRecorder = new MediaRecorder();
			iMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			iMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			iMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			iMediaRecorder.setOutputFile(iRecAudioFile.getAbsolutePath());
			System.out.println("-------path:"+iRecAudioFile.getAbsolutePath());
			iMediaRecorder.prepare();
			iMediaRecorder.start();
			// Cleared only after start succeeds, so after an IOException stopRecording will not
			// act on this recording.
			isStopRecord = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and releases the recorder once per start; passing false also deletes the file, as is
	 * done for recordings shorter than a second.
	 */
	protected void stopRecording(boolean isCurrentRecord) {
		if (iRecAudioFile != null && iMediaRecorder != null && !isStopRecord) {
			iMediaRecorder.stop();
			iMediaRecorder.release();
			iMediaRecorder = null;
			isStopRecord = true;
			if (!isCurrentRecord) {
				iRecAudioFile.delete();
			}
		}
	}

	/**
	 * Like startConfirmCar, but also passes the audio file path as the voice_path extra; the
	 * result comes back through request code 2 as well.
	 */
	protected void startBroadcastVoiceToConfirmCar(String path) {

		myApp.setDriverJson(driverJson);
		Intent i = new Intent();
		i.setClass(getApplicationContext(), ActivityConfirmingCar.class);
		i.putExtra("is_broadcast_type", "");
		i.putExtra("voice_path", path);
		startActivityForResult(i, 2);
	}

	/**
	 * Any exception from playback is caught and logged, so a sound problem never blocks sending.
	 */
	public void playSound() {
		try{
			if (myApp.sound != null) {
				myApp.sound.play(myApp.oldBicycle, 1, 1, 0, 0, 1);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private void initMKSearch() {
	}

	
	/**
	 * Cancelable; cancelling dismisses the dialog but leaves pb set, so a later
	 * closeProgressDialog still finds it.
	 */
	protected void showProgressDialog() {
		pb = ProgressDialog.show(this, null, "");
		pb.setCancelable(true);
		pb.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Must follow showProgressDialog; it clears pb, so each show pairs with one close.
	 */
	protected void closeProgressDialog() {
		pb.dismiss();
		pb = null;
	}

	/**
	 * 显示电话号码提示框
	 */
	public void alertDialog4Phone() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\ufffd\ufffd\ufffd\ufffd" + driverName + ""); 
		builder.setTitle("");
		// Copied into final locals so the click listener below can use them.
		final String callPhoneNum = driverPhoneNum;
		final String callDriverId = driverId + "";
		
		builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Starts TaskCallOrder on its own thread with this activity, 2 and the driver id
				// before the dial intent opens, so the call screen does not wait for it.
				new Thread(new TaskCallOrder(ActivityDriverDetail.this,
						2, callDriverId)).start();
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("" + callPhoneNum));
				ActivityDriverDetail.this.startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * 显示提示框
	 * 
	 * @param string
	 */
	protected void alertDialog(String string) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(string);
		builder.setTitle("");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Shows the no-result text and hides the list; it has the same precondition as clearDesResult,
	 * since both views come from the destination dialog.
	 */
	private void showDesNoResultHint() {
		bDesNoResult = true;
		String rs = "";
		tvDesResult.setVisibility(TextView.VISIBLE);
		lvDesResult.setVisibility(ListView.GONE);
		tvDesResult.setText(rs);
		Log.i("TAXI_PASSENGER", rs);
	}
}
