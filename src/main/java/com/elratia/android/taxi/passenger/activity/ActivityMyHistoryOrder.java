/*
 * Lists the history orders held by MyApp and lets a recent one start a distance query for its
 * driver. onCreate starts GetDataTask and shows a wait dialog; the task fills list from MyApp and
 * posts 701, and handleMessage then builds the adapter and closes the dialog. Tapping an order
 * created within the last 12 hours offers a dialog whose confirm button stores the driver in
 * MyApp, starts QueryDistanceTask on a new thread and closes the screen. confirmDeleteDialog hands
 * deletion to ActivityMyDriversDeleting and, on result 701, restarts this activity to reload the
 * list.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.AdapterOrder;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.QueryDistanceTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ActivityMyHistoryOrder extends Activity implements Constant,
		Handler.Callback {
	/**
	 * Written by GetDataTask on a background thread and read on the main thread after its 701
	 * message; click positions index straight into it.
	 */
	private ArrayList<HashMap<String, String>> list;
	private Handler handler;
	private ListView listView;
	private TextView tvLoading,tvTitle;
	private GifView loadingGif;
	private Intent i;
	/**
	 * Request code that ties ActivityMyDriversDeleting's result back to onActivityResult.
	 */
	private static final int REQUEST_MY_DRIVER_DEL = 101;
	private Button btnReturn;
	private MyApp myApp;
    /**
     * Set by the latest qualifying item click and read by startQueryDistance.
     */
    private Driver driver=null;
	private String tempCarCode;
	private ProgressDialog dialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_history_order);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		findViews();
		setListeners();
		tvTitle.setText(getResources().getString(R.string.history_order));	
		// The dialog appears before the task's message is handled, because that message waits in
		// the main queue until onCreate returns, so closeWaitDialog finds the dialog already
		// shown.
		new GetDataTask().execute();
		showWaitDialog();
	}

	private void processData() {
		// A null or empty list hides the ListView and shows tvLoading instead, and no click
		// handling is set up.
		if (list != null && list.size() > 0) {
			listView.setAdapter(new AdapterOrder(this, list, listView));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long id) {
					Log.i("TAXI_PASSENGER", ""+id);
					Log.i("TAXI_PASSENGER", "------------position:"+position);
					HashMap<String, String> map=list.get(position);
					String carCode = map.get(Constant.TABLE_HISTORY_ORDER_COL.CAR_CODE);
					String driverTel  = map.get(Constant.TABLE_HISTORY_ORDER_COL.DRIVER_TEL);
					Log.i("TAXI_PASSENGER", ""+carCode);
					Log.i("TAXI_PASSENGER", "------------driverTel:"+driverTel);
					
					Log.i("TAXI_PASSENGER", "------------CREATE_TIME:"+
							map.get(Constant.TABLE_HISTORY_ORDER_COL.CREATE_TIME));
					
					// CREATE_TIME is parsed as epoch milliseconds; a non-numeric value throws
					// here.
					long createTime=Long.parseLong(map.get(Constant.TABLE_HISTORY_ORDER_COL.CREATE_TIME));
					Calendar cal=Calendar.getInstance();
					cal.add(Calendar.HOUR, -12);
					// A negative difference means the order is newer than the cutoff. With now at
					// 100h the cutoff is 88h, so an order at 90h gives 88 - 90 < 0 and qualifies,
					// while one at 80h does not.
					if((cal.getTimeInMillis()-createTime)<0)
					{
						//---------order created less than 12 hours ago---
						alertLocationDriver(carCode);
						// Setting driver after show() still works, since the dialog does not block
						// and none of its buttons can be tapped before this listener returns.
						driver = new Driver();
						driver.setTel(driverTel);
						driver.setCarCode(carCode);	
					}
				}
			});
		} else {
			listView.setVisibility(View.GONE);
			tvLoading.setText("");
			tvLoading.setVisibility(View.VISIBLE);
		}
	}

	private void alertLocationDriver(String carCode){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.tip_get_driver_sign_action));
		builder.setTitle(this.getResources().getString(R.string.tip_can_get_driver_sign));
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startQueryDistance();
				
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
    * Expects driver to have been set by an item click. The activity finishes at once while the
    * query keeps running on its own thread.
    */
   public void startQueryDistance()
   {
	  myApp.historyDriver=driver;
	  new Thread(new QueryDistanceTask(this,
			  myApp.getAccount()[1], driver.getCarCode())).start();
		finish();
	}
	
	private void setListeners() {
		btnReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();				
			}});
	}

	private void findViews() {
		loadingGif = (GifView) findViewById(R.id.loadingGif);
		loadingGif.setGifImage(R.drawable.loading);
		tvTitle=(TextView)findViewById(R.id.title);
		btnReturn=(Button)findViewById(R.id.btn);
		listView = (ListView) findViewById(R.id.listview);
		tvLoading = (TextView) findViewById(R.id.tvLoading);
	}

	/*  
	 * reload the list after an order was deleted
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 701 means the delete succeeded, so the screen finishes and starts a fresh copy of
		// itself, which reloads list; 702 and 703 only show a toast.
		if (requestCode == REQUEST_MY_DRIVER_DEL) {
			if (resultCode == 701) {
				finish();
				Intent i = new Intent(ActivityMyHistoryOrder.this,
						ActivityMyHistoryOrder.class);
				ActivityMyHistoryOrder.this.startActivity(i);
			} else if (resultCode == 703) {
				myApp.displayToast("");
			} else if (resultCode == 702) {
				myApp.displayToast("");
			}
		}
	}

	public boolean handleMessage(Message msg) {
		// Other codes are ignored; 703 shows a toast and closes the screen.
		switch (msg.what) {
		case 701: // data loaded
			processData();
			closeWaitDialog();
			break;
		case 703: // exception
			myApp.displayToast("");
			finish();
			break;
		}
		return false;
	}

	protected void showWaitDialog() {
		loadingGif.setVisibility(View.VISIBLE);
		dialog = ProgressDialog.show(this, null, "");
		// Cancelling the dialog, for example with Back while loading, closes the whole screen.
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
	 * The null check and reset let repeated calls pass without dismissing the same dialog again.
	 */
	protected void closeWaitDialog() {
		loadingGif.setVisibility(View.GONE);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * The confirm button launches ActivityMyDriversDeleting with the order id and the list name
	 * order, so the delete request carries order_id. Its result comes back through
	 * onActivityResult under REQUEST_MY_DRIVER_DEL.
	 */
	public void confirmDeleteDialog(final int orderId) {
		System.out.println("confirmDeleteDialog:" + orderId);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage("");
		builder.setPositiveButton("删除",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						myApp.setDialogVisible(dialog, false);
						dialog.dismiss();
						Intent i = new Intent(ActivityMyHistoryOrder.this,
								ActivityMyDriversDeleting.class);
						i.putExtra("my_driver_del_id", orderId);
						i.putExtra("my_driver_del_list", "order");
						ActivityMyHistoryOrder.this.startActivityForResult(i,
								REQUEST_MY_DRIVER_DEL);
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						myApp.setDialogVisible(dialog, false);
						dialog.dismiss();
					}
				});
		builder.create().show();

	}

	private class GetDataTask extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {
			list = null;
			list = new ArrayList<HashMap<String, String>>();
			// Replaces the list field with the history that MyApp stores.
			list = (ArrayList<HashMap<String, String>>) myApp.getLocalHistoryOrder();
			System.out.println("list:" + list.size());
			Message msg = new Message();
			msg.what = 703;
			// The UI update is driven by this 701 message, not by onPostExecute.
			msg.what = 701;
			handler.sendMessage(msg);
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
		}

	}
}
