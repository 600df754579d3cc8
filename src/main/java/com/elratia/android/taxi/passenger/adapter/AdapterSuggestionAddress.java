/*
 * Shows address suggestions from the Baidu map search SDK, one row per SuggestionInfo. The row
 * shows the suggestion key as the address and city plus district as the second line, and reuses
 * views through a ViewHolder kept as the tag.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.sug.SuggestionResult;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.ActivityAddress;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;

/**
 * 地址搜索建议适配器
 */
public class AdapterSuggestionAddress extends BaseAdapter implements Constant {

	private LayoutInflater layout;

	/**
	 * The caller's list is kept by reference, so later changes to it appear after
	 * notifyDataSetChanged.
	 */
	private List<SuggestionResult.SuggestionInfo> list;

	private Context context;

	private MyApp myApp;

	private ActivityAddress activty;

	public AdapterSuggestionAddress(Context context,
			List<SuggestionResult.SuggestionInfo> list) {
		this.layout = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		this.myApp = (MyApp) context.getApplicationContext();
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
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layout.inflate(R.layout.suggestion_list_item, null);
			holder.cityName = (TextView) convertView.findViewById(R.id.cityName);
			holder.addressName = (TextView) convertView.findViewById(R.id.addressName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SuggestionResult.SuggestionInfo suggestion = list.get(position);
		if(suggestion != null){
			holder.addressName.setText(suggestion.key);
			// City and district are joined with no separator, e.g. "Beijing" and "Haidian" give
			// "BeijingHaidian".
			holder.cityName.setText(suggestion.city+suggestion.district);
		}

		return convertView;
	}

	static class ViewHolder {

		TextView cityName;
		TextView addressName;

	}

}
