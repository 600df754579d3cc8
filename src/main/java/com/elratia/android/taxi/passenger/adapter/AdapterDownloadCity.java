/*
 * Lists Baidu offline-map search records for DownloadCityActivity, one view_download_city row per
 * record with the city name and formatted size. Records that have child cities show a down arrow
 * with no click handling. Leaf cities show a start icon, and tapping it calls the activity's start
 * with the city ID. Sizes use the same kilobyte and megabyte rule as AdapterCity.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.DownloadCityActivity;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.ArrayList;
import java.util.List;

public class AdapterDownloadCity extends BaseAdapter implements Constant{
	private LayoutInflater layout;
	private DownloadCityActivity activty;
	private List<MKOLSearchRecord> list;
	private ListView listView;
	private Context context;
	private MyApp myApp;
	
	
	/**
	 * Throws ClassCastException unless the context is a DownloadCityActivity whose application
	 * object is a MyApp.
	 */
	public AdapterDownloadCity(Context context,List<MKOLSearchRecord> list,ListView listView){
		this.layout = LayoutInflater.from(context);
		this.list=list;
		this.context=context;
		activty = (DownloadCityActivity) context;
		myApp = (MyApp) context.getApplicationContext();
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
		// New rows cache their children in a ViewHolder tag, and recycled rows reuse it.
		if (convertView == null) {
			holder = new ViewHolder();
			//获取布局文件的视图
			convertView = layout.inflate(R.layout.view_download_city, null);
			//获取控件对象
			holder.cityNameText=(TextView) convertView.findViewById(R.id.cityNameText);
			holder.sizeText=(TextView) convertView.findViewById(R.id.sizeText);
			holder.statusImage = (ImageView)convertView.findViewById(R.id.statusImage);
			//设置控件集到convertView
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		MKOLSearchRecord recode=list.get(position);
		//设置文字和图片
		holder.cityNameText.setText(recode.cityName);
		holder.sizeText.setText(formatDataSize(recode.size));
		ArrayList<MKOLSearchRecord> childCities = recode.childCities;
		// A city with child cities gets the down arrow and no listener (a tap opens its cities). A
		// leaf city gets the start icon and a listener that starts its download.
		if(childCities != null && childCities.size() > 0){
			holder.statusImage.setImageResource(R.drawable.arrow_down);
			// Clearing both the listener and clickability matters because rows are recycled. A row
			// last bound to a leaf city would otherwise keep that city's start listener.
			holder.statusImage.setOnClickListener(null);
			holder.statusImage.setClickable(false);
		}else{
			holder.statusImage.setImageResource(R.drawable.next);
			// Captured as final so the listener starts the city this row was bound to.
			final int cityId = recode.cityID;
			holder.statusImage.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					activty.start(cityId);
				}
			});
		}
		return convertView;
	}

	static class ViewHolder {
		TextView cityNameText;
		TextView sizeText;
		public ImageView statusImage;
	}
	/**
	 * Whole kilobytes under 1 MiB, so 1048575 gives "1023K". From there up, one decimal of
	 * megabytes is used, so 2097152 gives "2.0M".
	 */
	public String formatDataSize(int size) {
		String ret = "";
		if (size < (1024 * 1024)) {
			ret = String.format("%dK", size / 1024);
		} else {
			ret = String.format("%.1fM", size / (1024 * 1024.0));
		}
		return ret;
	}

}
