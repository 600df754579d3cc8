/*
 * Binds a history list of TaxiOrder objects to rows showing driver, car plate, addresses, order
 * status, an unpaid label and booking time. The constructor casts the context to
 * MyOrderHistoryListActivity, which places calls through callDriver and opens the favourite
 * drivers list. Each row's call action is gated by CommMethod.getHourFromNow on the order's use
 * time, or its creation time when no use time is set. The status string picks the status text
 * through CommEnum.OrderStatus, and it decides whether the payment label and call area show.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityCollectList;
import com.elratia.android.taxi.passenger.activity.MyOrderHistoryListActivity;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.util.CommEnum;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;

public class AdapterTaxiOrder extends BaseAdapter implements Constant {

	private LayoutInflater layout;

	private List<TaxiOrder> list;

	private Context context;

	private MyApp myApp;

	private MyOrderHistoryListActivity activty;
	private ListView listView;

	public AdapterTaxiOrder(Context context, List<TaxiOrder> list,
			ListView listView) {
		this.layout = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		// Building this adapter from any other kind of context throws ClassCastException.
		this.activty = (MyOrderHistoryListActivity) context;
		this.myApp = (MyApp) context.getApplicationContext();
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layout.inflate(R.layout.history_order_item, null);
			holder.driverNameTxt = (TextView) convertView
					.findViewById(R.id.driverNameTxt);
			holder.carCodeTxt = (TextView) convertView
					.findViewById(R.id.carCodeTxt);
			holder.timeTxt = (TextView) convertView.findViewById(R.id.timeTxt);
			holder.startTxt = (TextView) convertView
					.findViewById(R.id.startTxt);
			holder.endTxt = (TextView) convertView.findViewById(R.id.endTxt);
			holder.reserveTimeTxt = (TextView) convertView
					.findViewById(R.id.reserveTimeTxt);
			holder.collectImage = (ImageView) convertView
					.findViewById(R.id.collectImage);
			holder.collectLayout = (LinearLayout) convertView
					.findViewById(R.id.collectLayout);
			holder.callLayout = (LinearLayout) convertView
					.findViewById(R.id.callLayout);
			holder.timeLayout = (LinearLayout) convertView
					.findViewById(R.id.timeLayout);
			
			holder.statusTv = (TextView) convertView.findViewById(R.id.statusTv);
			holder.bookTimeTxt =(TextView) convertView.findViewById(R.id.bookTimeTxt);
			holder.peopleCountTv = (TextView) convertView.findViewById(R.id.peopleCountTv);
			holder.bookTimeLayout = (LinearLayout) convertView.findViewById(R.id.bookTimeLayout);
			holder.paytextview =(TextView) convertView.findViewById(R.id.paytextview);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Log.e(getClass().toString(), "position=====" + position);
		final TaxiOrder order = list.get(position);
		Driver driver = order.getDriver();
		// With no driver, the texts are cleared and the click listener is removed, so a recycled
		// row cannot call a previous order's driver.
		if (driver != null) {
			holder.driverNameTxt.setText(driver.getDriverName());
			holder.carCodeTxt.setText(driver.getCarCode());
			final String contactMobile = driver.getTel();
			// The booking (use) time takes priority over the creation time when it is set.
			String dateStr = order.getCreateTimeStr();
			if(order.getUseTime()!=null){
				dateStr = order.getUseTime();
			}
			// Computed when the row is bound and captured by the listener, so a click uses the
			// hour count from bind time, not click time.
			final int hourFromNow = CommMethod.getHourFromNow(dateStr);
			holder.callLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With an empty phone number the click does nothing.
					if (!CommMethod.isEmpty(contactMobile)) {
						System.out.println("==hourFromNow:"+hourFromNow);
						// More than 12 hours away shows a toast instead of calling, e.g. 13 gives
						// the toast and 12 places the call.
						if(hourFromNow>12){
							myApp.displayToast("");
						}else{
							activty.callDriver(contactMobile);							
						}
					}
				}
			});
		} else {
			holder.driverNameTxt.setText("");
			holder.carCodeTxt.setText("");
			holder.callLayout.setOnClickListener(null);
		}
		// the favourite area of a row leads to the favourite drivers list
		holder.collectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activty.startActivity(new Intent(activty, ActivityCollectList.class));
			}
		});
		holder.reserveTimeTxt.setText(order.getCreateTimeStr());

		holder.startTxt.setText(order.getStartAddr());
		holder.endTxt.setText(order.getEndAddr());
		
		// The status must be numeric; a non-numeric value makes parseInt throw
		// NumberFormatException.
		int status = Integer.parseInt(order.getStatus());
		Log.e("", "status==" + status);
		// Made visible first so a row recycled from a cancelled order shows the call area again;
		// only the cancel branch below hides it.
		holder.callLayout.setVisibility(View.VISIBLE);
		// The string status is compared with the enum's int value turned into text. A finished
		// order with no pay price shows the unpaid label.
		if (order.getStatus().equals(
				CommEnum.OrderStatus.FINISHED.getVauleInt() + "")) {
			if (order.getPayPrice() != null) {
				holder.paytextview.setVisibility(View.GONE);
			} else {
				holder.paytextview.setText("未付款");
				holder.paytextview.setVisibility(View.VISIBLE);

			}

		} else if (order.getStatus().equals(
				CommEnum.OrderStatus.CANCEL.getVauleInt() + "")) {
			holder.paytextview.setVisibility(View.GONE);
			holder.callLayout.setVisibility(View.GONE);
		} else {
			holder.paytextview.setVisibility(View.GONE);
		}
		holder.statusTv.setText(CommEnum.OrderStatus
				.convertEnum(status).getCnName());
		// The booking time area shows only when the order has a use time.
		if(order.getUseTime()!=null){
			holder.bookTimeTxt.setText(order.getUseTime());
			holder.bookTimeLayout.setVisibility(View.VISIBLE);
		}else{
			holder.bookTimeLayout.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches the row's child views so a recycled row is rebound without new lookups.
	 */
	static class ViewHolder {
		/** 司机姓名 */
		public TextView driverNameTxt;
		/** 车牌号 */
		public TextView carCodeTxt;
		public TextView timeTxt;
		/** 起点 */
		public TextView startTxt;
		/** 终点 */
		public TextView endTxt;
		/** 下单时间 */
		public TextView reserveTimeTxt;
		public TextView statusText;
		/** 订单状态 */
		public TextView statusTv;
		public TextView reserveTxt;
		/** 预约人数 */
		public TextView peopleCountTv;
		/** 预约时间 */
		public TextView bookTimeTxt;

		/** 收藏图片 */
		public ImageView collectImage;
		public LinearLayout layoutkm;
		public LinearLayout layouttime;
		/** 收藏的区域 */
		public LinearLayout collectLayout;
		/** 呼叫的区域 */
		public LinearLayout callLayout;
		public LinearLayout timeLayout;
		public LinearLayout reserveActionLayout;
		public LinearLayout notReserveLayout;
		/** 预约时间的区域 */
		public LinearLayout bookTimeLayout;
		/** 付款标签 */
		public TextView paytextview;
	}
}
