/*
 * Fills view_material rows for the gift list. A click on a row passes that row's Material to the
 * hosting screen's lookDetail. No fields are bound here.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.MyScoreActivity;
import com.elratia.android.taxi.passenger.activity.RechargeActivity;
import com.elratia.android.taxi.passenger.entity.Material;
import com.elratia.android.taxi.passenger.util.Constant;

import java.util.List;

/**
 * 积分兑换礼品列表适配器：点击一行打开礼品详情（调用界面的 lookDetail）
 */
public class AdapterMaterial extends BaseAdapter implements Constant {

	private LayoutInflater layout;
	private List<Material> list;
	private ListView listView;
	private Context context;

	public AdapterMaterial(Context context, List<Material> list, ListView listView) {
		this.layout = LayoutInflater.from(context);
		this.list = list;
		// Kept so that clicks can be sent to the screen that created the adapter.
		this.context = context;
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
		// With nothing bound from the data, a recycled view is reused as it is, with no holder.
		if (convertView == null) {
			convertView = layout.inflate(R.layout.view_material, null);
		}
		final Material material = list.get(position);
		// Set again on each bind so that a recycled view opens the Material at its current
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only MyScoreActivity and RechargeActivity get the click; in any other context
				// the click does nothing.
				if (context instanceof MyScoreActivity) {
					((MyScoreActivity) context).lookDetail(material);
				} else if (context instanceof RechargeActivity) {
					((RechargeActivity) context).lookDetail(material);
				}
			}
		});
		return convertView;
	}
}
