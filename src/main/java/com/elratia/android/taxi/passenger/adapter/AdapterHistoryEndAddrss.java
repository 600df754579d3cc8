/*
 * Shows each saved destination as one line with its name, in history_end_address_item rows. Rows
 * are recycled with a ViewHolder stored in the view's tag.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.util.Constant;

import java.util.List;

/**
 * 历史目的地适配器（本地保存的 endAddr 地址），一行一个地址名
 */
public class AdapterHistoryEndAddrss extends BaseAdapter implements Constant {

	private LayoutInflater layout;
	private List<AddressInfo> list;

	public AdapterHistoryEndAddrss(Context context, List<AddressInfo> list) {
		this.layout = LayoutInflater.from(context);
		this.list = list;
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
		// A new view is inflated only when none is offered for reuse; otherwise the saved holder
		// is read back.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layout.inflate(R.layout.history_end_address_item, null);
			holder.addressName = (TextView) convertView.findViewById(R.id.addressName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AddressInfo address = list.get(position);
		// A null entry is allowed and simply sets no text.
		if (address != null) {
			holder.addressName.setText(address.getName());
		}
		return convertView;
	}

	static class ViewHolder {
		TextView addressName;
	}
}
