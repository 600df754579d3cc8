/*
 * Extends the record screen with a toggle that stores the driver as a favourite or removes him.
 * The click handler picks the task from the collected flag, shows a progress dialog and runs the
 * task on a worker thread. The task's result message arrives in handleMessage on the main thread.
 * handleMessage changes collected and the icon only on the two success codes, so the flag follows
 * the last confirmed change.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.task.AbolirDriverStoreTask;
import com.elratia.android.taxi.passenger.task.StoreDriversTask;
import com.elratia.android.taxi.passenger.util.CommMethod;

/**
 * A ride from the ride record list (ActivityCarrecord puts the Carrecord under the extra key
 * ""), shown like a cancelled reservation, plus "collect": the driver (named by his phone, the
 * record has no driver id) is stored as a favourite by StoreDriversTask or removed by
 * AbolirDriverStoreTask, both with fromActivity "ActivitycarDetails" (41101 stored, 41102 not
 * stored, 41103 removed, 41104 not removed, 10000 error).
 */
public class ActivitycarDetails extends Activitycancelreservation implements Handler.Callback {

	private Handler handler;
	private ImageView collectImage;
	/**
	 * Starts false every time the screen opens, so the first tap always runs StoreDriversTask.
	 */
	private boolean collected = false;
	private ProgressDialog dialog;

	public Handler getHandler() {
		return handler;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cardetails;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate has already called finish when no record came in, so the rest of the
		// setup is skipped.
		if (record == null) {
			return;
		}
		handler = new Handler(this);
		collectImage = (ImageView) findViewById(R.id.collectImage);
		((LinearLayout) findViewById(R.id.collectLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The driver is identified only by the record's phone, so a record without one
				// cannot be collected; being logged out gives the same toast.
				if (CommMethod.isEmpty(record.getPhone()) || !myApp.isLogin()) {
					myApp.displayToast("无法收藏该司机。");
					return;
				}
				if (!myApp.isNetworkAvailable()) {
					myApp.displayToast(getResources().getString(R.string.no_network));
					return;
				}
				dialog = ProgressDialog.show(ActivitycarDetails.this, null, "请稍候…");
				if (collected) {
					new Thread(new AbolirDriverStoreTask(ActivitycarDetails.this, record.getPhone(), "ActivitycarDetails")).start();
				} else {
					new Thread(new StoreDriversTask(ActivitycarDetails.this, record.getPhone(), "ActivitycarDetails")).start();
				}
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		switch (msg.what) {
		case 41101:
			collected = true;
			collectImage.setImageResource(R.drawable.collect_record);
			myApp.displayToast("已收藏该司机。");
			break;
		case 41103:
			collected = false;
			collectImage.setImageResource(R.drawable.no_collect_record);
			myApp.displayToast("已取消收藏该司机。");
			break;
		// 41102, 41104, 10000 and any other code leave collected and the icon unchanged, so the
		// next tap retries the same action.
		default:
			myApp.displayToast("请重试。");
			break;
		}
		return false;
	}
}
