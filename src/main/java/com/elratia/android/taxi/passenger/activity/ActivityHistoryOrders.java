/*
 * Lists the passenger's past orders after reading them on a background ReadHistoryOrderTask thread
 * behind a cancelable wait dialog. Results come back through the handler: code 9 builds one block
 * per order from myApp.getHistoryOrders(), and code 10 shows a no-history label. Orders the
 * passenger has not commented on whose driverResponse is "2" become clickable and open
 * ActivityScore with their array index. When that screen returns result 12, this activity restarts
 * so the list is read again.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.custom_views.HistoryOrderListBlockView;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.MyUtil;
import com.elratia.android.taxi.passenger.util.ReadHistoryOrderTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistoryOrders extends Activity implements Constant, Handler.Callback {
	/**
	 * Request code passed to ActivityScore and matched in onActivityResult.
	 */
	private static final int REQUEST_SCORE_ORDER = 11;
	
	private Button btnReturn;	
	private TextView tvTitle;
	private MyApp myApp;
	private Handler handler;
	LinearLayout viewContainer;
	ProgressDialog dialog = null;
	
	
	public Handler getHandler() {
		return handler;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_orders);
		this.handler = new Handler(this);
		this.myApp = (MyApp)this.getApplication();
		
		this.findViews();
		this.setListeners();
		
		this.startReadHistoryOrderThread();
	}
	
	/**
	 * 读取历史订单记录
	 */
	private void startReadHistoryOrderThread() {
		
		this.showWaitDialog();

		// Interrupts a reader that is still running before starting a new one, so that only one
		// thread is kept in the field.
		if(this.thread != null && this.thread.isAlive()){
			this.thread.interrupt();
		}
		
		this.thread = new Thread(new ReadHistoryOrderTask(this));
		this.thread.start();
	}
	
	Thread thread;

	private void findViews() {
		this.tvTitle = (TextView) this.findViewById(R.id.title);
		this.tvTitle.setText(this.getResources().getString(R.string.history));
		this.btnReturn = (Button) this.findViewById(R.id.btn);
		
		this.viewContainer = (LinearLayout)this.findViewById(R.id.ordersContainer);
	}

	private void setListeners() {
		this.btnReturn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHistoryOrders.this.finish();
			}
		});
	}

	/**
	 * 弹出等待窗口 请稍候
	 */
	protected void showWaitDialog() {
		this.dialog = ProgressDialog.show(
				this, 
				null, 
				"\ufffd\ufffd\ufffd\ufffd\u02e2\ufffd\ufffd\ufffd\ufffd\u02b7\ufffd\ufffd\u00bc\ufffd\ufffd\ufffd\ufffd\ufffd\u053a\ufffd..");
		
		this.dialog.setCancelable(true);
		this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				
				// Cancelling the dialog also interrupts the reader thread.
				if(thread != null && thread.isAlive()){
					thread.interrupt();
				}
			}
		});
	}
	
	/**
	 * The dialog must be non-null here; codes 9 and 10 each call this exactly once.
	 */
	protected void closeWaitDialog(){
		this.dialog.dismiss();
		this.dialog = null;
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
	}

	

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 对Handler输出的消息进行处理
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 9:
			JSONArray array = this.myApp.getHistoryOrders();
			
			// The loop guard stops at once when the array is null or empty.
			for(int i=0; array != null && array.length()>0 && i < array.length(); ++i){
				JSONObject obj = (JSONObject) array.opt(i);
				
				HistoryOrderListBlockView view = new HistoryOrderListBlockView(this);
				try {
					// Entries with id 0 are skipped before addView, so they get neither a block
					// nor a separator.
					if(obj.getInt("id")== 0){
						continue;
					}
					view.setId(obj.getInt("id"));
					view.setType(this.myApp.convertOrderTypeCodeToText(obj.getString("type")));
					view.setTips(obj.getInt("tips"));
					view.setTime(this.myApp.formatTime(obj.getString("createTime")));
					
					if(obj.has("driverResponse") && obj.getString("driverResponse") != null){
						view.setResponse(this.myApp.formatDriverResponse(obj.getString("driverResponse")));
					}
					
					if(obj.has("driver") && obj.getJSONObject("driver") != null && obj.getJSONObject("driver").has("realName") && obj.getJSONObject("driver").getString("realName") != null ){
						view.setDriverName(obj.getJSONObject("driver").getString("realName"));
					}
					
					if(obj.has("driver") && obj.getJSONObject("driver") != null && obj.getJSONObject("driver").has("username") && obj.getJSONObject("driver").getString("username") != null ){
						view.setDriverPhone(obj.getJSONObject("driver").getString("username"));
					}
					
					view.setWaitPos(obj.getString("addr"));
					
					if(obj.has("destination") && obj.getString("destination") != null){
						view.setDesPos(obj.getString("destination"));
					}
					
					if(obj.has("fromDriverCommentText") && obj.getString("fromDriverCommentText") != null){
						view.setCommentFromDriver(MyUtil.reverseCommentToCnFromEn(obj.getString("fromDriverCommentText")));
					}
					
					// 赠送了好评或差评
					if (obj.has("fromPassengerCommentText") && obj.getString("fromPassengerCommentText") != null ||!obj.getString("driverResponse").equals("2")) {
						if (obj.has("fromPassengerCommentText") && obj.getString("fromPassengerCommentText") != null) {
							view.setCommentFromPassenger(MyUtil.reverseCommentToCnFromEn(obj.getString("fromPassengerCommentText")));
						}// endif
						view.setClickable(false);
					} else {
						view.setClickable(true);
						
						if(view.isClickable()){
							// i is copied into a final variable so the listener sends this entry's
							// index into myApp's history array.
							final int index = i;
							
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(ActivityHistoryOrders.this,ActivityScore.class);
									intent.putExtra("jsonArray_index", index);
									startActivityForResult(intent, REQUEST_SCORE_ORDER);
								}
							});
						}// endif
					}// endif
				} catch (JSONException e) {
					e.printStackTrace();
				}

				
				this.viewContainer.addView(view);
				
				// A 1-pixel gray line follows each added block.
				TextView tvSeparate = new TextView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 1);
				tvSeparate.setLayoutParams(params);
				tvSeparate.setBackgroundColor(Color.GRAY);
				this.viewContainer.addView(tvSeparate);
			}
			
			closeWaitDialog();
			break;
		case 10:
			closeWaitDialog();
			
			TextView tvNoHistoryOrder = new TextView(this);
			tvNoHistoryOrder.setPadding(5, 5, 5, 5);
			tvNoHistoryOrder.setText("");
			this.viewContainer.addView(tvNoHistoryOrder);
			break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SCORE_ORDER:
			switch(resultCode){
			// Result 12 replaces this activity with a new instance, whose onCreate reads the
			// history again.
			case 12:				
				this.finish();
				Intent i = new Intent(this, ActivityHistoryOrders.class);
				startActivity(i);
				break;
			}//endswitch
			break;	
		}//endswitch
	}

}
