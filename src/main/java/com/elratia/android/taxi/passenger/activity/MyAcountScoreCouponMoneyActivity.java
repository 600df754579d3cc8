/*
 * Shows the current passenger's wallet balance, score and coupon count, and opens the wallet,
 * score or coupon screen when its row is tapped. Creating the screen starts GetAccountBondTask,
 * which posts the phone number and password form to getPassengerInfo.faces. The task stores a
 * freshly parsed Passenger in MyApp and reports the outcome as a Message to this activity's
 * Handler. handleMessage then closes any progress dialog and, on code 701, re-reads the stored
 * passenger through initData. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, takes a picture intent, writes the bitmap to private storage and starts
 * TaskUploadImage, which records the returned icon path on the stored passenger.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.util.TextUtil;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.custom_views.CircularImage;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.AsyncImageLoader;
import com.elratia.android.taxi.passenger.util.CallbackImpl;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;
import com.elratia.android.taxi.passenger.util.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的账户，积分、钱包、优惠券界面
 * 
 */
public class MyAcountScoreCouponMoneyActivity extends Activity
	implements Constant, Handler.Callback {
	
	/**
	 * Created in onCreate with this activity as its callback, so messages sent from the background
	 * task are handled by handleMessage on the main thread.
	 */
	private Handler handler;
	
	private MyApp myApp;
	private LinearLayout backLayout;// 返回
    private TextView tvTitle;// 标题
    private TextView phoneNumText;//绑定手机号码
    
    private TextView scoreTxt;//积分
    private TextView moneyTxt;//钱包
    private TextView couponTxt;//优惠券
    private LinearLayout logoutLayout;//退出登录
    
    private LinearLayout moneyLayout;//钱包
    private LinearLayout scoreLayout;//积分
    private LinearLayout couponLayout;//优惠券
    
    
    /**
     * The message code TaskUploadImage sends after a successful upload.
     */
    private final int SUBMIT_OK = 101;
    private final int UPLOAD_OK = 102;
    

	Thread thread;
	
	/**
	 * GetAccountBondTask posts its result through this getter from its background thread.
	 */
	public Handler getHandler() {
		return handler;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_score_coupon_money_wallent);
		myApp = (MyApp) this.getApplication();
		// The handler must exist before findViews runs, because findViews starts
		// GetAccountBondTask, and that task posts to getHandler() when it finishes.
		handler = new Handler(this);
		findViews();
		setListeners();
		// Only broadcasts with exactly this action reach onGainPicture; onDestroy removes the
		// registration.
		registerReceiver(receiver, new IntentFilter(
    			"com.elratia.android.taxi.passenger.activity.action_picture_wjzb"));
	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		logoutLayout = (LinearLayout) findViewById(R.id.logoutLayout);
		
		moneyLayout = (LinearLayout) findViewById(R.id.moneyLayout);
		scoreLayout = (LinearLayout) findViewById(R.id.scoreLayout);
		couponLayout = (LinearLayout) findViewById(R.id.couponLayout);

		tvTitle.setText("我的钱包");
		
		phoneNumText = (TextView) findViewById(R.id.phoneNumText);
		
		scoreTxt = (TextView) findViewById(R.id.scoreTxt);
		moneyTxt = (TextView) findViewById(R.id.moneyTxt);
		couponTxt = (TextView) findViewById(R.id.couponTxt);

		// The account fetch starts once per creation of the activity, not on every resume.
		new GetAccountBondTask().execute();
	}

	/**
	 * Runs on every return to this screen, so the labels show whatever passenger MyApp holds now,
	 * before any fresh fetch has answered.
	 */
	protected void onResume() {
		initData();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// receiver is assigned when the object is built, so this branch always runs and balances
		// the registerReceiver call in onCreate.
		if (null != receiver) {
			this.unregisterReceiver(receiver);
		}
	}
	
	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.couponLayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyAcountScoreCouponMoneyActivity.this, CouponListActivity.class);
		        MyAcountScoreCouponMoneyActivity.this.startActivity(intent);
				
			}
		});
		
		findViewById(R.id.scoreLayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyAcountScoreCouponMoneyActivity.this, MyScoreActivity.class);
				MyAcountScoreCouponMoneyActivity.this.startActivity(intent);
				
			}
		});
		
		findViewById(R.id.moneyLayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyAcountScoreCouponMoneyActivity.this, MyWallentActivity.class);
				MyAcountScoreCouponMoneyActivity.this.startActivity(intent);
				
			}
		});
	}
	
	/**
	 * Shared by showWaitDialog and showProgressDialog; each call replaces the reference, so
	 * closeProgressDialog dismisses only the most recent dialog.
	 */
	ProgressDialog dialog = null;
	protected void showWaitDialog(String msg) {
		dialog = ProgressDialog.show(MyAcountScoreCouponMoneyActivity.this, null, msg);
	    dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	protected void showProgressDialog() {
		dialog = ProgressDialog.show(this, null, "正在发送，请稍后…");
	    dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

    /**
     * The null check makes repeated calls harmless; handleMessage calls this for every message,
     * even when no dialog is showing.
     */
    protected void closeProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    }
	
	/**
	 * Codes come from GetAccountBondTask: 701 means the passenger was refreshed, 4003 means the
	 * server answered "forbidden" or "error", and 20010 means "login_error". Code 703 and
	 * UPLOAD_OK fall to the default branch and only close the dialog.
	 */
	public boolean handleMessage(Message msg) {
		closeProgressDialog();
		switch (msg.what) {
		case 701:
			initData();
			break;
		case 4003:
			myApp.displayToast("请求失败。");
			break;
		case 20010:
			myApp.displayToast("登录失败。");
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Each label is set only when its value is non-empty, so an empty or missing value leaves the
	 * previous text in place; a null passenger leaves all three labels unchanged.
	 */
	public void initData() {
		
		Passenger p = myApp.getCurPassenger();
		
		if (p != null) {
			if (!TextUtil.isEmpty(p.getMoney())) {
				moneyTxt.setText(p.getMoney());
			}
			if (!TextUtil.isEmpty(p.getScore())) {
				scoreTxt.setText(p.getScore());
			}
			if (!TextUtil.isEmpty(p.getCouponNum())) {
				couponTxt.setText(p.getCouponNum());
			}
		}
	}
	
	/**
	 * Returns null in every case; the outcome travels as a handler message instead of through
	 * onPostExecute.
	 */
	private class GetAccountBondTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground( Void... params) {
			HttpClient httpclient = new DefaultHttpClient();
			// The phone number goes into the query string and the password goes into the form body
			// built by StreamUtil.
			Passenger p = myApp.getCurPassenger();
			String url = MyAcountScoreCouponMoneyActivity.this.getResources().getString(R.string.api_http_url);
			url = url + "/taxi_passenger/getPassengerInfo.faces?phoneNum="
				+ p.getPhoneNum();
			// 日志中不输出密码
			Log.d("TAXI_PASSENGER", "url:" + url);
			HttpPost request = new HttpPost(url);
			
			Message msg = new Message();
			// 703 is the fallback code: it stays if any exception is thrown or if the JSON has no
			// "passenger" key.
			msg.what = 703;
			try {
				request.setEntity(StreamUtil.passwordForm(p.getPassword()));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = httpclient.execute(request, responseHandler);
				Log.d("TAXI_PASSENGER", "response text------------:" + response);
				// Trimming lets a reply such as "error\n" still match the status words below.
				response = response.trim();
				if (response.equals("forbidden")) {
					msg.what = 4003;
				} else if (response.equals("login_error")) {
					msg.what = 20010;
				} else if (response.equals("error")) {
					msg.what = 4003;
				} else {
					try {
						JSONObject obj = new JSONObject(response);
						if( obj.has("passenger") ) {
							Passenger curPassenger = new Passenger(obj.getJSONObject("passenger"));
							// Replaces the app-wide passenger object, so every screen reading
							// getCurPassenger sees the new money, score and coupon values.
							myApp.SetCurPassenger(curPassenger);
			            	msg.what = 701;
		            	} 
					} catch (JSONException e) {
						e.printStackTrace();
						msg.what = 703;
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Sending from finally guarantees exactly one message per run, whichever branch or
				// exception was hit.
				MyAcountScoreCouponMoneyActivity.this.getHandler().sendMessage(msg);
			}
			return null;
		}
	}
	
	private void log(String message) {
		Log.e("ServiceSendTask", message) ;
	}
	
	/**
	 * Forwards every broadcast of the registered picture action to onGainPicture.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			log("9999####onReceive(" + i + ")");
			onGainPicture(i);
		}
	};
	
	/**
	 * Uses the "data" extra bitmap when present, otherwise the album bitmap MyApp holds. It saves
	 * the bitmap as a PNG to the private file temp_wjzb_response.png, overwriting any earlier
	 * copy, and starts an upload with that file name; a null intent or null bitmap does nothing.
	 */
	public void onGainPicture(final Intent data) {
		log("####onActivityResult(" + data + ")");
		if (null != data) {
			// 获取照相返回的数据，并转换为Bitmap图片格式
			Bitmap bm = data.getParcelableExtra("data");
			log("bm:" + bm);
			if (bm == null) {
				log("##from album");
				bm = myApp.getSelectAlbumPhotoBitmap();
			}
			log("bm:" + bm);
			if (null != bm) {
				FileOutputStream fos = null;
				try {
					String fileName = "temp_wjzb_response.png";
					fos = openFileOutput(fileName, Context.MODE_PRIVATE);
					boolean compressRs = bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
					log("保存到内部存储：" + compressRs);
					// Upload starts only when the PNG was written. Any earlier task is cancelled
					// and dropped first, so mTaskUploadImage always refers to the newest upload.
					if (compressRs) {
						if (null != mTaskUploadImage) {
							mTaskUploadImage.cancel(true);
							mTaskUploadImage = null;
						}
						mTaskUploadImage = new TaskUploadImage();
						mTaskUploadImage.execute(fileName);
					}
					if (null != fos) {
						fos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Also closes the stream when openFileOutput, compress or the task start
					// throws.
					if (null != fos) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private ProgressDialog mProgressDialog;
	
	private TaskUploadImage mTaskUploadImage;
	/**
	 * params[0] is a file name in this app's private storage. When the device is offline, no
	 * request is made and the result comes from Utils.getNetworkErrorJson. Otherwise the file is
	 * Base64-encoded and posted with the passenger id.
	 */
	private class TaskUploadImage extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsobj = null;
            if (!Utils.isNetworkAvailable(MyAcountScoreCouponMoneyActivity.this)) {
            	jsobj = Utils.getNetworkErrorJson();
            } else {
            	// Called once, so onProgressUpdate shows a single dialog on the main thread; the
            	// value 1 itself is never read.
            	publishProgress(1);
            	
			    String urlStr = MyAcountScoreCouponMoneyActivity.this.getResources().getString(R.string.api_http_url);
				urlStr = urlStr + "/taxi_passenger/uploadPic.faces";
				
				// 创建名词对数组
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			    String imageStr = Utils.File2StrByBase64AfterEncoded(MyAcountScoreCouponMoneyActivity.this, params[0]);
				nvps.add(new BasicNameValuePair("strbase64", imageStr)) ;
				nvps.add(new BasicNameValuePair("passengerId", myApp.getCurPassenger().getId()));
				jsobj = Utils.doHttpPost(MyAcountScoreCouponMoneyActivity.this, urlStr, nvps);
            }
			return jsobj;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(MyAcountScoreCouponMoneyActivity.this, 
	                null, // 不显示标题
	                "正在上传，请稍候…",	// 显示标题下面的信息
	                false,	// 非不确定进度
	                true,	// 可取消
	                new DialogInterface.OnCancelListener() {
	                    public void onCancel(DialogInterface dialog) {
	                    	if (null != mTaskUploadImage) {
	                    		// Cancelling the dialog cancels the upload and clears the field,
	                    		// so a later picture starts a fresh task.
	                    		mTaskUploadImage.cancel(true);
	                    		mTaskUploadImage = null;
							}
	                    }
	                });
		}

		@Override
		protected void onPostExecute(JSONObject jsobj) {
			// Dismissed first so the dialog closes on every result branch below.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
				
			// If "Result" is missing, result stays null and the empty check below routes it to the
			// server-error toast.
			String result = null;
			try {
				result = jsobj.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Routing: empty or "server_error" gives the server toast, "network_error" gives the
			// network toast, "OK" stores the icon path, and any other value gives the
			// upload-failed toast.
			if (TextUtils.isEmpty(result)
					|| TextUtils.equals(result, "server_error")) {
				Utils.toastServerError(MyAcountScoreCouponMoneyActivity.this);
			} else if (TextUtils.equals(result, "network_error")) {
				Utils.toastNetworkError(MyAcountScoreCouponMoneyActivity.this);
			} else if (TextUtils.equals(result, "OK")) {
				try {
					// "Msg" carries the new icon path. The message passes it on under "result"
					// with code UPLOAD_OK; handleMessage has no case for that code, so there it
					// only closes the progress dialog.
					String iconPath = jsobj.getString("Msg");
					Passenger passenger = myApp.getCurPassenger();
					passenger.setIconPath(iconPath);
					Bundle bundle = new Bundle();
					bundle.putString("result", iconPath);
					Message m = new Message();
					m.setData(bundle);
					m.what = UPLOAD_OK;
					MyAcountScoreCouponMoneyActivity.this.handler.sendMessage(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Utils.toast(MyAcountScoreCouponMoneyActivity.this, "上传失败！", Toast.LENGTH_LONG);
			}
		}
	}
	
	public CircularImage myIconImgeView;

	/**
	 * path is appended to the base URL with no separator, so it must carry any slash the URL
	 * needs.
	 */
	public void loadPic(String path) {
		String url = MyAcountScoreCouponMoneyActivity.this.getResources().getString(R.string.api_http_url);
		String imageUrl = url + path;
		loadImage(myIconImgeView, imageUrl,
				R.drawable.tx);
	}
	
	/**
	 * Shared loader instance obtained from AsyncImageLoader.getInstance().
	 */
	private AsyncImageLoader loader = AsyncImageLoader.getInstance();

	/**
	 * Shows the placeholder resId first. A non-null drawable from loader replaces it at once;
	 * otherwise CallbackImpl, which holds the view, is handed to the loader. Any exception leaves
	 * the placeholder in place.
	 */
	private void loadImage(ImageView iconView, String url, int resId) {
		try {
			iconView.setImageResource(resId);
			CallbackImpl callbackImpl = new CallbackImpl(iconView);
			Drawable cacheImage = loader.loadDrawable(url, callbackImpl);
			if (cacheImage != null) {
				iconView.setImageDrawable(cacheImage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
