/*
 * Shows history orders stored on the device, one map per row, keyed by the TABLE_HISTORY_ORDER_COL
 * names. Each row shows the plate, the driver's phone and the creation time. Rows are recycled
 * through a ViewHolder in the view's tag.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.Constant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 本机保存的历史订单适配器：车牌、司机电话、下单时间（行数据按 TABLE_HISTORY_ORDER_COL 取值）
 */
public class AdapterOrder extends BaseAdapter implements Constant {

	private LayoutInflater layout;
	private ArrayList<HashMap<String, String>> list;
	private ListView listView;

	public AdapterOrder(Context context, ArrayList<HashMap<String, String>> list, ListView listView) {
		this.layout = LayoutInflater.from(context);
		this.list = list;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layout.inflate(R.layout.order_view, null);
			holder.carCode = (TextView) convertView.findViewById(R.id.car_code);
			holder.driverTel = (TextView) convertView.findViewById(R.id.driver_tel);
			holder.createTime = (TextView) convertView.findViewById(R.id.create_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> map = list.get(position);
		holder.carCode.setText(map.get(TABLE_HISTORY_ORDER_COL.CAR_CODE));
		holder.driverTel.setText(map.get(TABLE_HISTORY_ORDER_COL.DRIVER_TEL));
		// The stored time is expected as epoch milliseconds in text form, formatted as "yyyy-MM-dd
		// HH:mm" in the device's default time zone.
		String createTime = map.get(TABLE_HISTORY_ORDER_COL.CREATE_TIME);
		try {
			// A value that is not a long, including a missing one, throws NumberFormatException,
			// and the raw value is shown unchanged.
			createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(createTime)));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		holder.createTime.setText(createTime);
		return convertView;
	}

	static class ViewHolder {
		TextView carCode;
		TextView driverTel;
		TextView createTime;
	}
}
