/*
 * Shows the current passenger's wallet balance and lets them pick a recharge amount from six
 * preset buttons. onCreate binds the views, wires the listeners, copies the starting amount into
 * the pay-price label, and starts GetDataTask. GetDataTask posts the phone number and password to
 * the server, stores the parsed passenger in MyApp and reports the outcome as a message code
 * through handler. handleMessage runs on the main thread, closes the wait dialog and then shows
 * the balance, shows a toast or refreshes again. UpdateRechargeAcountTask follows the same
 * request-and-message path to submit the chosen amount, and its success triggers a refresh that
 * reloads the balance.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Material;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Handler.Callback, so every message the background tasks send arrives in
 * handleMessage on the main thread that created handler.
 */
public class RechargeActivity extends Activity implements Callback, Constant{
	
	/**
	 * Holds whichever progress dialog is currently shown, from either showWaitDialog or
	 * showProgressDialog; closeWaitDialog dismisses it and resets it to null.
	 */
	private ProgressDialog dialog = null;
	/**
	 * These local codes are distinct from the numeric codes the tasks send (701, 703, 4003,
	 * 20010); RQF_PAY and PAY_RECHARGE_SUCCESS are handled identically.
	 */
	private final static int RQF_PAY = 1;
	private final static int RQF_LOGIN = 2;
	private final static int PAY_RECHARGE_SUCCESS = 3;
	private final static int UPDATE_ORDER_PAY_SUCCESS = 4;
	
	private Button rechargeBtn;
	
	MyApp myApp;
	/**
	 * Created in onCreate with this activity as callback; both tasks send to it from background
	 * threads, so it must exist before refresh() runs.
	 */
	Handler handler;	
	private Button moreBtn;
	private ProgressBar morePb;
	
	Thread thread;	
	Button leftBtn,btn100,btn300,btn500,btn1000,btn3000,btn5000;

	TextView realPayPriceTv;
	private LinearLayout nonContentLayout;
	ColorStateList main_font_color,white_color;
	TextView moneyTv;

	private GifView loadingGif;
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	private LinearLayout backLayout;
	/**
	 * Lets other code post messages that will be processed by handleMessage.
	 */
	public Handler getHandler() {
		return handler;
	}


	TextView tvTitle,rightTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge);
		myApp = (MyApp) getApplication();		
		handler = new Handler(this);
		findViews();
		setListeners();
		setRealPayPrice();
		refresh();
	}

	/**
	 * With no network this only shows a toast. Otherwise the wait dialog opens before the task
	 * starts, so the task's reply message always has a dialog to close.
	 */
	private void refresh() {
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			showWaitDialog("正在获取数据…");
			new GetDataTask().execute();
		}
	}
	
	TextView creditTv;
	private void findViews() {
		// Loaded once and reused by every amount button: white_color marks the selected button and
		// main_font_color marks the other five.
		main_font_color = this.getResources().getColorStateList(R.color.main_font_color);
		white_color = this.getResources().getColorStateList(R.color.normal);
		
		loadingGif = (GifView)findViewById(R.id.loadingGif);
		loadingGif.setGifImage(R.drawable.loading);
		
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText("我的钱包");
		rightTv = (TextView) findViewById(R.id.rightTv);
		rightTv.setText("");
		// The right-hand title text is cleared and hidden, so its click listener is never
		// reachable.
		rightTv.setVisibility(View.GONE);
		moneyTv = (TextView) findViewById(R.id.moneyTv);
		realPayPriceTv = (TextView) findViewById(R.id.realPayPriceTv);

		btn100 = (Button)findViewById(R.id.btn100);
		btn300 = (Button)findViewById(R.id.btn300);
		btn500 = (Button)findViewById(R.id.btn500);
		btn1000 = (Button)findViewById(R.id.btn1000);
		btn3000 = (Button)findViewById(R.id.btn3000);
		btn5000 = (Button)findViewById(R.id.btn5000);
		
		// The chosen amount lives only as this button's text. setRealPayPrice copies it into
		// realPayPriceTv, and UpdateRechargeAcountTask sends that label's text as payPrice.
		rechargeValue = (Button)findViewById(R.id.rechargeValue);
		
		rechargeBtn = (Button) findViewById(R.id.rechargeBtn);
				
		backLayout = (LinearLayout)findViewById(R.id.backLayout);

		getIntent().getExtras();
	}
	private Button rechargeValue;
	private void setListeners() {	
		
		rightTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});	
		rechargeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping recharge never starts a request here; it only shows a fixed alert
				// message.
				myApp.displayAlertDialog("演示版暂停充值功能！");
			}
		});
		
		// Each preset handler highlights itself, resets the other five, writes its amount into
		// rechargeValue and calls setRealPayPrice. For example, tapping btn300 leaves both labels
		// at "300", so the next update request carries payPrice=300. Adding a preset means adding
		// it to every handler's reset list.
		btn100.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn100.setBackgroundResource(R.drawable.rect_green_right_layout_selector);
				btn100.setTextColor(white_color);
				
				btn300.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn300.setTextColor(main_font_color);
				btn500.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn500.setTextColor(main_font_color);
				btn1000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn1000.setTextColor(main_font_color);
				btn3000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn3000.setTextColor(main_font_color);
				btn5000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn5000.setTextColor(main_font_color);
				
				rechargeValue.setText("100");
				setRealPayPrice();
			}
		});
		btn300.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn100.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn100.setTextColor(main_font_color);
				
				btn300.setBackgroundResource(R.drawable.rect_green_right_layout_selector);
				btn300.setTextColor(white_color);
				
				btn500.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn500.setTextColor(main_font_color);
				btn1000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn1000.setTextColor(main_font_color);
				btn3000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn3000.setTextColor(main_font_color);
				btn5000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn5000.setTextColor(main_font_color);
				
				rechargeValue.setText("300");
				setRealPayPrice();
			}
		});
		btn500.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn100.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn100.setTextColor(main_font_color);
				btn300.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn300.setTextColor(main_font_color);
				
				btn500.setBackgroundResource(R.drawable.rect_green_right_layout_selector);
				btn500.setTextColor(white_color);
				
				btn1000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn1000.setTextColor(main_font_color);
				btn3000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn3000.setTextColor(main_font_color);
				btn5000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn5000.setTextColor(main_font_color);
				
				rechargeValue.setText("500");
				setRealPayPrice();
			}
		});
		btn1000.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn100.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn100.setTextColor(main_font_color);
				btn300.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn300.setTextColor(main_font_color);
				btn500.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn500.setTextColor(main_font_color);
				
				btn1000.setBackgroundResource(R.drawable.rect_green_right_layout_selector);
				btn1000.setTextColor(white_color);
				
				btn3000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn3000.setTextColor(main_font_color);
				btn5000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn5000.setTextColor(main_font_color);
				
				rechargeValue.setText("1000");
				setRealPayPrice();
			}
		});
		btn3000.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn100.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn100.setTextColor(main_font_color);
				btn300.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn300.setTextColor(main_font_color);
				btn500.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn500.setTextColor(main_font_color);
				btn1000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn1000.setTextColor(main_font_color);
				
				btn3000.setBackgroundResource(R.drawable.rect_green_right_layout_selector);
				btn3000.setTextColor(white_color);
				
				btn5000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn5000.setTextColor(main_font_color);
				
				rechargeValue.setText("3000");
				setRealPayPrice();
			}
		});
		btn5000.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn100.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn100.setTextColor(main_font_color);
				btn300.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn300.setTextColor(main_font_color);
				btn500.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn500.setTextColor(main_font_color);
				btn1000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn1000.setTextColor(main_font_color);
				btn3000.setBackgroundResource(R.drawable.rect_no_select_bg);
				btn3000.setTextColor(main_font_color);
				
				btn5000.setBackgroundResource(R.drawable.rect_green_right_layout_selector);
				btn5000.setTextColor(white_color);
				
				rechargeValue.setText("5000");
				setRealPayPrice();
			}
		});
				
		// The back area simply closes the activity and does not wait for any running task.
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RechargeActivity.this.finish();
			}
		});
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case RQF_PAY:
			closeWaitDialog();
			myApp.displayToast("支付成功");
			this.refresh();
			break;
		case 202:
			closeWaitDialog();
			myApp.displayToast("提交失败，请稍后再试。");
			break;			

		case 701:
			closeWaitDialog();
			// Reads the balance from the passenger that GetDataTask has just stored in MyApp.
			moneyTv.setText("￥"+myApp.getCurPassenger().getMoney());
			break;

		case 4001:
			closeWaitDialog();
			// Starts a new GetDataTask and opens a new wait dialog.
			refresh();
			break;
		case 4003:
			closeWaitDialog();
			myApp.displayToast("提交失败，请稍后再试。");
			break;
		case 20010:
			closeWaitDialog();
			myApp.displayToast("登录失败。");
			break;

		case 203:
			myApp.displayToast("取消失败，请稍候再试！");
			closeWaitDialog();
			break;

		case 703:
			myApp.displayToast("加载数据失败，请稍候再试！");
			closeWaitDialog();
			break;
		case PAY_RECHARGE_SUCCESS:
			closeWaitDialog();
			myApp.displayToast("支付成功");
			// A successful recharge reloads the passenger, so the balance label reflects the
			// server's new amount.
			this.refresh();
			break;
		}
		return false;
	}

	protected void showWaitDialog(String msg) {
		// Cancelling this dialog, for example with the back key, finishes the whole activity
		// instead of only hiding the dialog.
		loadingGif.setVisibility(View.VISIBLE);
		dialog = ProgressDialog.show(this, null, msg);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				RechargeActivity.this.finish();
			}
		});
	}

	protected void closeWaitDialog() {
		// The gif is hidden even when no dialog exists, and the null check makes repeated calls a
		// no-op.
		loadingGif.setVisibility(View.GONE);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Reacts only to the request started by lookDetail (code 1376) that returned RESULT_OK,
		// and only while a passenger is logged in.
		if (requestCode == 1376 && resultCode == RESULT_OK) {
			if(myApp.isLogin()){
				creditTv.setText(myApp.getCurPassenger().getCredits());
			}
		}
	}
	
	/**
	 * Passes the material as a serializable extra; request code 1376 links the returned result
	 * back to onActivityResult.
	 */
	public void lookDetail(Material material) {
		Intent intent = new Intent(this, MaterialDetailActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("material", material);
		intent.putExtras(b);
		startActivityForResult(intent, 1376);
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}
	/**
	 * Copies the text verbatim without parsing, so whatever rechargeValue shows becomes the price
	 * sent to the server.
	 */
	public void setRealPayPrice() {
		realPayPriceTv.setText(rechargeValue.getText().toString());
	}
	
	/**
	 * Unlike showWaitDialog, cancelling here only dismisses the dialog and no gif is shown.
	 * closeWaitDialog still closes it because both use the same field.
	 */
	protected void showProgressDialog() {
		dialog = ProgressDialog.show(this, null, "正在发送，请稍后…");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Submits the chosen amount. The price is read from realPayPriceTv when the background task
	 * builds its URL.
	 */
	public void updateRechargeAcount() {
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			showProgressDialog();
			new UpdateRechargeAcountTask().execute();
		}
	}
	
	/**
	 * Always returns null; the outcome is delivered only through the message sent to handler.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			HttpClient httpclient = new DefaultHttpClient();
			Passenger passenger = myApp.getCurPassenger();
	   	    String url = RechargeActivity.this.getResources().getString(R.string.api_http_url);
	   	    // The phone number travels in the query string, and the password goes in the body
	   	    // through StreamUtil.passwordForm.
	   	    url += "/taxi_passenger/getPassengerInfo.faces?phoneNum="+
	   	    		passenger.getPhoneNum();
			// the query carries the phone number, so only the path is logged
			Log.d("TAXI_PASSENGER", "url:" + url.substring(0, url.indexOf('?')));
			HttpPost request = new HttpPost(url);

			Message msg = new Message();
			// Defaulting to 703 means any path that sets no code, including the exceptions caught
			// below, is reported as a load failure.
			msg.what = 703;
			try {
				request.setEntity(StreamUtil.passwordForm(passenger.getPassword()));
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text------------:" + response);
				// Trimming lets a reply with a trailing newline still match the plain-text
				// keywords, which are checked before any JSON parsing.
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
						// A JSON reply without a "passenger" key leaves the code at 703.
						if(obj.has("passenger")){													
							Passenger curPassenger = new Passenger(obj.getJSONObject("passenger"));			
							// Replaces the app-wide current passenger; handleMessage reads the
							// balance from it when it receives 701.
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
				RechargeActivity.this.handler.sendMessage(msg);				
			}
			return null;
		}
	}
	/**
	 * Mirrors GetDataTask, but posts payType A and the chosen payPrice. Only an exact "ok" reply
	 * yields PAY_RECHARGE_SUCCESS; any other unknown text leaves 703.
	 */
	private class UpdateRechargeAcountTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			HttpClient httpclient = new DefaultHttpClient();
			Passenger passenger = myApp.getCurPassenger();
	   	    String url = RechargeActivity.this.getResources().getString(R.string.api_http_url);
	   	    // For example, with realPayPriceTv showing "500" the query ends in
	   	    // payType=A&payPrice=500.
	   	    url += "/taxi_passenger/updateAcountByRecharge.faces?phoneNum="+
	   	    		passenger.getPhoneNum()+
	   	    		"&payType="+"A"+"&payPrice="+realPayPriceTv.getText().toString();
			// the query carries the phone number, so only the path is logged
			Log.d("TAXI_PASSENGER", "url:" + url.substring(0, url.indexOf('?')));
			HttpPost request = new HttpPost(url);

			Message msg = new Message();
			msg.what = 703;
			try {
				request.setEntity(StreamUtil.passwordForm(passenger.getPassword()));
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text------------:" + response);
				response = response.trim();
				if (response.equals("forbidden")) {
					msg.what = 4003;
				} else if (response.equals("login_error")) {
					msg.what = 20010;					
				} else if (response.equals("error")) {
					msg.what = 4003;
				} else if (response.equals("ok")) {
					msg.what = PAY_RECHARGE_SUCCESS;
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
				// Runs after both success and caught exceptions, so the wait dialog is always
				// closed by handleMessage.
				RechargeActivity.this.handler.sendMessage(msg);				
			}
			return null;
		}
	}
}
