package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityAddress;
import com.elratia.android.taxi.passenger.util.Constant;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 常用地址列表适配器：行数据键 "addrName"（地址名）、"id"（地址编号，删除时用）
 */
public class AdapterAddress extends BaseAdapter implements Constant {

	private LayoutInflater layout;
	private ArrayList<HashMap<String, String>> list;
	private ListView listView;
	private ActivityAddress activity;

	public AdapterAddress(Context context, ArrayList<HashMap<String, String>> list, ListView listView) {
		this.layout = LayoutInflater.from(context);
		this.list = list;
		this.listView = listView;
		// The context must be an ActivityAddress, or this cast throws; delete clicks are sent to
		// it.
		this.activity = (ActivityAddress) context;
	}

	@Override
	public int getCount() {
		// A null list shows as zero rows instead of failing.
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
			convertView = layout.inflate(R.layout.address_view, null);
			holder.addressName = (TextView) convertView.findViewById(R.id.addressName);
			holder.delBtn = (Button) convertView.findViewById(R.id.delBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> map = list.get(position);
		holder.addressName.setText(map.get("addrName"));
		final String id = map.get("id");
		// Rows without an "id" hide the delete button.
		holder.delBtn.setVisibility(id != null ? View.VISIBLE : View.GONE);
		// The listener is set again on every bind because views are recycled; it captures this
		// row's id, not the id of the row the view first showed.
		holder.delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id must be a decimal integer string, or parseInt throws inside the click.
				activity.confirmDeleteDialog(Integer.parseInt(id));
			}
		});
		// 按钮不抢行的点击（行点击返回坐标）
		holder.delBtn.setFocusable(false);
		return convertView;
	}

	static class ViewHolder {
		TextView addressName;
		Button delBtn;
	}
}
