/*
 * Shows the signed-in passenger's account screen: nickname, sex and avatar come from the app's
 * current passenger, a background request refreshes that passenger from the server, and a newly
 * picked avatar is uploaded. Each background task reports through the Handler built in onCreate,
 * and handleMessage either redraws the views with initData or shows a toast. A picked picture
 * comes back as a broadcast whose action is passed to ActivityPictureChoice; the receiver saves it
 * as a private PNG and starts TaskUploadImage. Logout stops the background services, clears the
 * session and opens the login screen.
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

import com.example.util.TextUtil;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.androidpn.client.NotificationService;
import com.elratia.android.taxi.passenger.custom_views.CircularImage;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.im.ServiceIm;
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

public class MyAccountActivity extends Activity implements Constant, Handler.Callback{
	/**
	 * Returns null until onCreate has created the handler.
	 */
	public Handler getHandler() {
		return handler;
	}

	private MyApp myApp;
	private TextView phoneNumText;
	private LinearLayout backLayout;
	private LinearLayout nicknameLayout;
	private TextView nicknameTxt;
	private TextView sexTxt;
	private LinearLayout logoutLayout;
	private TextView tvTitle;
	private LinearLayout materiaLayout;
	private TextView editTxt;
	public CircularImage myIconImgeView;
	private Handler handler;
	private final int SUBMIT_OK = 101;
    /**
     * Posted only by TaskUploadImage.onPostExecute once the server accepts a new avatar and the
     * stored passenger has been updated.
     */
    private final int UPLOAD_OK = 102;
	private AsyncImageLoader loader = AsyncImageLoader.getInstance();

	
	/**
	 * Shared by showWaitDialog, showProgressDialog and closeProgressDialog, which dismisses
	 * whichever of the first two was shown most recently.
	 */
	ProgressDialog dialog = null;
	protected void showWaitDialog(String title) {
		dialog = ProgressDialog.show(MyAccountActivity.this, null, title);
		// Cancelable, so the back key closes the dialog while a request is still running.
		dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();        
                    }
        });
	}

	protected void showProgressDialog() {
		dialog = ProgressDialog.show(MyAccountActivity.this, null,
				"正在发送，请稍后…");
		dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
        });
	}

	protected void closeProgressDialog() {
		// Clearing the field makes repeated calls harmless, because handleMessage calls this for
		// every message, with or without a dialog showing.
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Left empty because the picture chooser is started with startActivity, and its result comes
	 * back through receiver instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the main thread for every message. 701 and UPLOAD_OK mean the stored passenger
		// changed, so the views are redrawn; 4003 comes from a "forbidden" or "error" reply and
		// 20010 from "login_error". Any other code, such as 703, only closes the dialog. Returning
		// false lets the Handler fall through to its own handleMessage, which does nothing on a
		// plain Handler.
		closeProgressDialog();
		switch (msg.what) {
			case 701:
				initData();
				break;
			case UPLOAD_OK:
				initData();
				break;
			case 4003:
				myApp.displayToast("请求失败。");
				break;
            case 20010:
                myApp.displayToast("登录失败。");
                break;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account);

		myApp = (MyApp) getApplication();
		// Built on onCreate's thread, the main looper, so messages sent from doInBackground are
		// handled on the UI thread. It must exist before findViews, which starts a task that posts
		// to it.
		handler = new Handler(this);

		findViews();
		setListeners();
		// Registered here and released only in onDestroy, so the broadcast still arrives while
		// ActivityPictureChoice covers this screen.
		registerReceiver(receiver,new IntentFilter("com.elratia.android.taxi.passenger.activity.action_picture_wjzb"));
	}
	
	@Override
	protected void onResume() {
		// Re-read on every return to the screen, so changes made to the app's current passenger
		// while another screen was in front show up here.
		initData();
		super.onResume();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if(receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		logoutLayout = (LinearLayout) findViewById(R.id.logoutLayout);
		nicknameLayout = (LinearLayout) findViewById(R.id.nicknameLayout);
		
		tvTitle.setText(getResources().getString(R.string.my_account_title));
		phoneNumText = (TextView) findViewById(R.id.phoneNumText);
		nicknameTxt = (TextView) findViewById(R.id.nickname_txt);
		sexTxt = (TextView) findViewById(R.id.sexTxt);
		myIconImgeView  = (CircularImage) findViewById(R.id.myIconImgeView);
		// Started only after every view is bound, since its reply leads to initData, which writes
		// to those views.
		new GetAccountBondTask().execute();
	}

	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.myIconImgeView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyAccountActivity.this,ActivityPictureChoice.class);
				// This action string matches the IntentFilter registered in onCreate, so the
				// chooser can send the picked image back to receiver.
				intent.putExtra("ReceiverCode","com.elratia.android.taxi.passenger.activity.action_picture_wjzb");
				startActivity(intent);
			}
		});

		findViewById(R.id.nicknameLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyAccountActivity.this,MyNicknameActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.sexLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyAccountActivity.this,MyNicknameActivity.class);
				startActivity(intent);
			}
		});

		logoutLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logout runs in this order: close this screen, stop ServiceIm if it is running
				// (found by class name), stop NotificationService, clear the session, open login,
				// then broadcast "update_left_menu" to any receiver of that action.
				finish();
				String serviceIm = ServiceIm.class.getName();
				System.out.println("关闭service:" + myApp.isServiceRunning(serviceIm));
				if(myApp.isServiceRunning(serviceIm)) {
					Intent i = new Intent().setClassName(MyAccountActivity.this, serviceIm);
					stopService(i);
					System.out.println("关闭service");
				}
				stopService(new Intent(MyAccountActivity.this, NotificationService.class));
				myApp.logout();
				Intent i = new Intent(MyAccountActivity.this, ActivityLogin.class);
				startActivity(i);
				Intent mIntent = new Intent("update_left_menu");
				sendBroadcast(mIntent);
			}
		});
	}

	public void initData() {
		// Does nothing when no passenger is stored. A null name, an empty sex or an empty icon
		// path leaves that view as it was; a sex of "1" gives the first label and any other
		// non-empty value the second.
		Passenger curPassenger = myApp.getCurPassenger();
		if(curPassenger != null) {
			if(curPassenger.getName() != null){
				nicknameTxt.setText(curPassenger.getName());
			}
			if(!TextUtil.isEmpty(curPassenger.getSex())){
                sexTxt.setText(curPassenger.getSex().equals("1")?"男":"女");
            }
			if(!TextUtil.isEmpty(curPassenger.getIconPath())) {
            	loadPic(curPassenger.getIconPath());
            }
		}
	}
	
	/**
	 * POSTs to getPassengerInfo with the phone number in the query and a password form body. It
	 * always returns null and reports only through the handler.
	 */
	private class GetAccountBondTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... voids) {
			String url = "";
			HttpClient httpclient = new DefaultHttpClient();
			Passenger passenger = myApp.getCurPassenger();
			url = getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/getPassengerInfo.faces?phoneNum="+passenger.getPhoneNum();
			Log.d("TAXI_PASSENGER", "url:" + url);
			HttpPost request = new HttpPost(url);
				
			Message msg = new Message();
			// The default code: if the reply is valid JSON without a "passenger" key, or fails to
			// parse, 703 is what gets sent.
			msg.what = 703;
    		try {
    			request.setEntity(StreamUtil.passwordForm(passenger.getPassword()));
    			ResponseHandler<String> responseHandler = new BasicResponseHandler();
    			String response = httpclient.execute(request, responseHandler);
				Log.d("TAXI_PASSENGER", "response text------------:" + response);
				// Trimmed so that a reply ending in whitespace or a newline still equals the
				// keywords below.
				response = response.trim();
				if(response.equals("forbidden")) {
					msg.what = 4003;
				} else if(response.equals("login_error")) {
					msg.what = 20010;
				} else if(response.equals("error")) {
					msg.what = 4003;
				} else {
					try {
						JSONObject obj = new JSONObject(response);
						if (obj.has("passenger")){
							Passenger curPassenger = new Passenger(obj.getJSONObject("passenger"));
							// Replaces the app-wide passenger, which initData reads once code 701
							// reaches handleMessage.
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
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on every path, including the early returns in the catch blocks, so exactly
				// one message is posted per request; after an exception it carries 703.
				handler.sendMessage(msg);
			}
    		return null;
    	}
	}
	
	/**
	 * params[0] is a file name in the app's private storage. With no network it returns Utils'
	 * network-error JSON without contacting the server; otherwise it sends the file as base64
	 * together with the passenger id.
	 */
	private class TaskUploadImage extends AsyncTask<String, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            if(!Utils.isNetworkAvailable(MyAccountActivity.this)){ 
                jsonObject = Utils.getNetworkErrorJson();
            }else{
                // The only purpose is to reach the UI thread so the upload dialog can be shown;
                // the value 1 is not read.
                publishProgress(1);
                String urlStr = getResources().getString(R.string.api_http_url);
                urlStr += "/taxi_passenger/uploadPic.faces";
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                String imageStr = Utils.File2StrByBase64AfterEncoded(MyAccountActivity.this, params[0]);
                pairs.add(new BasicNameValuePair("strbase64", imageStr));
                Passenger passenger = myApp.getCurPassenger();
                pairs.add(new BasicNameValuePair("passengerId", passenger.getId()));
                jsonObject = Utils.doHttpPost(MyAccountActivity.this, urlStr, pairs);
            }
            return jsonObject;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Canceling the dialog cancels the task and clears mTaskUploadImage. A cancelled
            // AsyncTask calls onCancelled instead of onPostExecute, so no result toast follows.
            mProgressDialog = ProgressDialog.show(MyAccountActivity.this, null,
                    "正在上传，请稍候…", false, true,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskUploadImage != null) {
                                mTaskUploadImage.cancel(true);
                                mTaskUploadImage = null;
                            }
                        }
                    });
        }
       
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            String resultCode = null;
            try {
                // If the Result key is missing, resultCode stays null and the empty check below
                // shows the server-error toast.
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
                Utils.toastServerError(MyAccountActivity.this);
            }else if(TextUtils.equals(resultCode, "network_error")){
                Utils.toastNetworkError(MyAccountActivity.this);
            }else if(TextUtils.equals(resultCode, "OK")){
                try {
                    // On success, Msg holds the new icon path. Storing it and posting UPLOAD_OK
                    // makes initData call loadPic, which turns the path into a URL.
                    String iconPath = result.getString("Msg");
                    Passenger passenger = myApp.getCurPassenger();
                    passenger.setIconPath(iconPath);
                    myApp.SetCurPassenger(passenger);
                    Bundle data = new Bundle();
                    data.putString("result", iconPath);
                    Message msg = new Message();
                    msg.setData(data);
                    msg.what = UPLOAD_OK;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Utils.toast(MyAccountActivity.this, "上传失败！", 1);
            }
        }
       
    }
	/**
	 * The upload currently running, kept so that a cancel from the dialog or a newer picture can
	 * stop it.
	 */
	private TaskUploadImage mTaskUploadImage;
	/**
	 * The upload's own dialog, kept apart from dialog, so closeProgressDialog never dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	
	private void log(String s) {
		Log.e("ServiceSendTask", s);
	}
	
	
	public void onGainPicture(Intent intent) {
		// A camera result carries its bitmap in the "data" extra. When that is absent, the album
		// selection kept by the app is used instead.
		log("####onActivityResult("+intent+")");
		if(intent != null){
			Bitmap bm = intent.getParcelableExtra("data");
			log("bm:"+bm);
			if(bm == null){ //从相册中选取
				log("##from album");
				bm = myApp.getSelectAlbumPhotoBitmap();
			}
			log("bm:"+bm);
			if(bm != null){
			    FileOutputStream outputStream = null;
			    try {
			        // The fixed name means each new picture overwrites the previous temporary
			        // file.
			        String tempImage = "temp_wjzb_response.png";
			        outputStream = openFileOutput(tempImage, MODE_PRIVATE);
			        // PNG is lossless, so the quality argument of 100 has no effect. Only a
			        // successful write starts an upload.
			        boolean compressRs = bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			        log("保存到内部存储："+compressRs);
			        if(compressRs){
			            // 调用上传用户头像数据
			            if (mTaskUploadImage != null) {
			                mTaskUploadImage.cancel(true);
			                mTaskUploadImage = null;
			            }
			            mTaskUploadImage = new TaskUploadImage();
			            mTaskUploadImage.execute(tempImage);
			        }
			        
			    }catch (Exception e) {
			        e.printStackTrace();
                }finally{
                    if(outputStream != null){
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
			} 
		}
	}
	
	
	   /**
     * 加载头像
     * @param path
     */
    public void loadPic(String path) {
        // The icon path is appended to the API base with no separator added between them.
        String url = getResources().getString(R.string.api_http_url);
        String imageUrl = url + path;
        loadImage(myIconImgeView, imageUrl, R.drawable.tx);
    }
    
    private void loadImage(ImageView imageView, String url, int defaultImage) {
        try {
            // The placeholder goes in first, so a slow or failed load still shows the default
            // avatar.
            imageView.setImageResource(defaultImage);
            CallbackImpl callbackImpl = new CallbackImpl(imageView);
            // A non-null return is a drawable available right now and replaces the placeholder.
            // Otherwise the placeholder stays, and the loader keeps the CallbackImpl that wraps
            // this view.
            Drawable cacheImage = loader.loadDrawable(url,callbackImpl);
            if (cacheImage != null) {
                imageView.setImageDrawable(cacheImage);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Registered without a handler, so onReceive and the file write and upload start inside
     * onGainPicture run on the main thread.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			log("9999####onReceive("+intent+")");
			onGainPicture(intent);
		}

	};
	
}
