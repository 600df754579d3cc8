package com.elratia.android.taxi.passenger.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;

/**
 * One order of the old history list (ActivityHistoryOrders): a block of "label value" lines. A line
 * stays hidden until its value is set. Built in code; the lines carry the ids R.id.type, tips, time,
 * response, driver_name, driver_phone, wait_pos, des_pos, tv_comment_from_driver and tv_comment_from_passenger.
 */
public class HistoryOrderListBlockView extends LinearLayout {

	private TextView tvType;
	private TextView tvTips;
	private TextView tvTime;
	private TextView tvResponse;
	private TextView tvDriverName;
	private TextView tvDriverPhone;
	private TextView tvWaitPos;
	private TextView tvDesPos;
	private TextView tvDriverComment;
	private TextView tvComment;

	public HistoryOrderListBlockView(Context context) {
		super(context);
		init();
	}

	public HistoryOrderListBlockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		int pad = dp(10);
		setPadding(pad, pad, pad, pad);
		tvType = addLine(R.id.type);
		tvTips = addLine(R.id.tips);
		tvTime = addLine(R.id.time);
		tvResponse = addLine(R.id.response);
		tvDriverName = addLine(R.id.driver_name);
		tvDriverPhone = addLine(R.id.driver_phone);
		tvWaitPos = addLine(R.id.wait_pos);
		tvDesPos = addLine(R.id.des_pos);
		tvDriverComment = addLine(R.id.tv_comment_from_driver);
		tvComment = addLine(R.id.tv_comment_from_passenger);
	}

	private TextView addLine(int id) {
		TextView tv = new TextView(getContext());
		tv.setId(id);
		tv.setPadding(0, dp(2), 0, dp(2));
		tv.setVisibility(View.GONE);
		addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return tv;
	}

	private void show(TextView tv, int labelId, String value) {
		if (value == null) {
			tv.setVisibility(View.GONE);
			return;
		}
		tv.setText(getResources().getString(labelId) + value);
		tv.setVisibility(View.VISIBLE);
	}

	private int dp(int v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setType(String type) {
		show(tvType, R.string.history_order_type, type);
	}

	public void setTips(int tips) {
		show(tvTips, R.string.history_order_tips, String.valueOf(tips));
	}

	public void setTime(String time) {
		show(tvTime, R.string.history_order_time, time);
	}

	public void setResponse(String response) {
		show(tvResponse, R.string.history_order_response, response);
	}

	public void setDriverName(String name) {
		show(tvDriverName, R.string.history_order_driver, name);
	}

	public void setDriverPhone(String phone) {
		show(tvDriverPhone, R.string.history_order_phone, phone);
	}

	public void setWaitPos(String pos) {
		show(tvWaitPos, R.string.from_addr, pos);
	}

	public void setDesPos(String pos) {
		show(tvDesPos, R.string.destination, pos);
	}

	public void setCommentFromDriver(String comment) {
		show(tvDriverComment, R.string.history_order_driver_comment, comment);
	}

	public void setCommentFromPassenger(String comment) {
		show(tvComment, R.string.history_order_comment, comment);
	}
}
