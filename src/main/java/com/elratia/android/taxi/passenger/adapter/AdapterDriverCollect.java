/*
 * Binds collected cars to rows that show the driver's name, plate and phone. Each row has three
 * actions: call, reserve and remove, and each is sent to the hosting ActivityCollectList with that
 * row's Car. Recycled views keep their sub-views in a ViewHolder.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityCollectList;
import com.elratia.android.taxi.passenger.entity.Car;
import com.elratia.android.taxi.passenger.util.Constant;

import java.util.List;

/**
 * 收藏司机列表适配器：司机名、车牌、电话；每行可打电话、预约、取消收藏
 */
public class AdapterDriverCollect extends BaseAdapter implements Constant {

	private LayoutInflater layout;
	private List<Car> list;
	private ListView listView;
	private ActivityCollectList activity;

	public AdapterDriverCollect(Context context, List<Car> list, ListView listView) {
		this.layout = LayoutInflater.from(context);
		this.list = list;
		this.listView = listView;
		// The context must be an ActivityCollectList, or the constructor throws
		// ClassCastException.
		this.activity = (ActivityCollectList) context;
	}

	@Override
	public int getCount() {
		// A null list means zero rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The view lookups run only when a new row is inflated; a recycled view gives them back
		// through its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layout.inflate(R.layout.view_driver_collect, null);
			holder.driverNameTv = (TextView) convertView.findViewById(R.id.driverNameTv);
			holder.carCodeTv = (TextView) convertView.findViewById(R.id.carCodeTv);
			holder.driverTel = (TextView) convertView.findViewById(R.id.driver_tel);
			holder.callCollectDriverLayout = (LinearLayout) convertView.findViewById(R.id.callCollectDriverLayout);
			holder.reserveDriverLayout = (LinearLayout) convertView.findViewById(R.id.reserveDriverLayout);
			holder.cancelCollectLayout = (LinearLayout) convertView.findViewById(R.id.cancelCollectLayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Kept final so that the three listeners below refer to this position's Car.
		final Car car = list.get(position);
		holder.driverNameTv.setText(car.getDriverName());
		holder.carCodeTv.setText(car.getCarNo());
		holder.driverTel.setText(car.getContactMobile());
		// All three listeners are replaced on every bind, so a recycled view never acts on the car
		// it showed before.
		holder.callCollectDriverLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.callCollectDriver(car);
			}
		});
		holder.reserveDriverLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.reserveCollectDriver(car);
			}
		});
		holder.cancelCollectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal goes through the activity's confirmation dialog rather than deleting
				// directly.
				activity.confirmDeleteDialog(car);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView driverNameTv;
		TextView carCodeTv;
		TextView driverTel;
		LinearLayout callCollectDriverLayout;
		LinearLayout reserveDriverLayout;
		LinearLayout cancelCollectLayout;
	}
}
