/*
 * Lists Baidu offline-map city records for DownloadCityActivity and shows each city's download
 * state by calling MKOfflineMap.getUpdateInfo on every bind. A city with no update info gets a
 * start icon. An unfinished one gets a pause or play control, a colored percentage label and a
 * progress bar, and a finished one shows only the finish label. Tapping the status area calls the
 * activity's start or stop with the city ID. The context must be that activity, because the
 * constructor casts it.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.DownloadCityActivity;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;

public class AdapterCity extends BaseAdapter implements Constant{
	private LayoutInflater layout;
	private DownloadCityActivity activty;
	private List<MKOLSearchRecord> list;
	private Context context;
	private MKOfflineMap mOffline;
	private MyApp myApp;


	/**
	 * Throws ClassCastException unless the context is a DownloadCityActivity whose application
	 * object is a MyApp.
	 */
	public AdapterCity(Context context,List<MKOLSearchRecord> list,MKOfflineMap mOffline){
		this.layout = LayoutInflater.from(context);
		this.list=list;
		this.context=context;
		activty = (DownloadCityActivity) context;
		this.mOffline  = mOffline;
		myApp = (MyApp) context.getApplicationContext();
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
			//获取布局文件的视图
			convertView = layout.inflate(R.layout.view_city, null);
			//获取控件对象
			holder.cityNameText=(TextView) convertView.findViewById(R.id.cityNameText);
			holder.sizeText=(TextView) convertView.findViewById(R.id.sizeText);
			holder.finishText=(TextView) convertView.findViewById(R.id.finishText);
			holder.ratioText=(TextView) convertView.findViewById(R.id.ratioText);
			holder.statusImage = (ImageView)convertView.findViewById(R.id.statusImage);
			holder.statusLayout=(LinearLayout)convertView.findViewById(R.id.statusLayout);
			holder.downloadProgressBar=(ProgressBar) convertView.findViewById(R.id.downloadProgressBar);
			//设置控件集到convertView
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		MKOLSearchRecord recode=list.get(position);
		//设置文字和图片
		holder.cityNameText.setText(recode.cityName);
		holder.sizeText.setText(formatDataSize(recode.size));
		MKOLUpdateElement updateInfo = null;
		// The first branch runs only when the current download ID equals this record's ID, so
		// either way the query uses recode.cityID.
		int curDownloadCityId = activty.getCurDownloadCityId();
		if(curDownloadCityId > 0 && curDownloadCityId == recode.cityID){
			updateInfo = mOffline.getUpdateInfo(curDownloadCityId);
		}else{
			updateInfo = mOffline.getUpdateInfo(recode.cityID);
		}
		// Captured as final so the click listeners can change the icon of this row's view.
		final ImageView statusImage = holder.statusImage;
		if(updateInfo != null){
			// A row counts as unfinished only while its status is not FINISHED and its ratio is
			// not 100. Either one being true sends it to the finished branch.
			if(updateInfo.status != MKOLUpdateElement.FINISHED && updateInfo.ratio != 100){
				holder.statusLayout.setVisibility(View.VISIBLE);
				holder.finishText.setVisibility(View.GONE);
				// Downloading shows the pause icon. A tap switches to the play icon only when the
				// network is available, but it calls stop in every case.
				if(updateInfo.status == MKOLUpdateElement.DOWNLOADING){
					holder.statusImage.setImageResource(R.drawable.pause);
					final int cityId = recode.cityID;
					holder.statusLayout.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							if(myApp.isNetworkAvailable()){
								statusImage.setImageResource(R.drawable.down_play);
							}
							activty.stop(cityId);
						}
					});
				}else if(updateInfo.status == MKOLUpdateElement.WAITING){
					holder.statusImage.setImageResource(R.drawable.down_play);
					final int cityId = recode.cityID;
					holder.statusLayout.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							if(myApp.isNetworkAvailable()){
								statusImage.setImageResource(R.drawable.pause);
							}
							activty.start(cityId);
						}
					});
				}else if(updateInfo.status == MKOLUpdateElement.SUSPENDED){
					holder.statusImage.setImageResource(R.drawable.down_play);
					final int cityId = recode.cityID;
					holder.statusLayout.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							if(myApp.isNetworkAvailable()){
								statusImage.setImageResource(R.drawable.pause);
							}
							activty.start(cityId);
						}
					});
				}else if(updateInfo.status != 6 && updateInfo.status != 8 && updateInfo.status != 9){
					mOffline.remove(recode.cityID);
				}else{
					mOffline.remove(recode.cityID);
				}
				// The label and bar appear only when the ratio is above 0. At 0 they keep the
				// visibility the recycled row had. The label is green while downloading and orange
				// otherwise.
				if(updateInfo.ratio > 0){
					if(updateInfo.status == MKOLUpdateElement.DOWNLOADING){
						holder.ratioText.setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"+updateInfo.ratio+"%");
						holder.ratioText.setTextColor(convertView.getResources().getColor(R.color.green_font_color));
					}else{
						holder.ratioText.setText("\ufffd\ufffd\u0363\ufffd\ufffd"+updateInfo.ratio+"%");
						holder.ratioText.setTextColor(convertView.getResources().getColor(R.color.orange_font_color));
					}
					holder.ratioText.setVisibility(View.VISIBLE);
					// The ratio is a percentage and is used directly as the bar's progress.
					holder.downloadProgressBar.setProgress(updateInfo.ratio);
					holder.downloadProgressBar.setVisibility(View.VISIBLE);
				}
			}else{
				holder.finishText.setVisibility(View.VISIBLE);
				holder.statusLayout.setVisibility(View.GONE);
				holder.ratioText.setVisibility(View.GONE);
				holder.downloadProgressBar.setVisibility(View.GONE);
			}
		}else{
			holder.statusLayout.setVisibility(View.VISIBLE);
			holder.finishText.setVisibility(View.GONE);
			holder.ratioText.setVisibility(View.GONE);
			holder.downloadProgressBar.setVisibility(View.GONE);
			holder.statusImage.setImageResource(R.drawable.next);
			final int cityId = recode.cityID;
			holder.statusLayout.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					if(myApp.isNetworkAvailable()){
						statusImage.setImageResource(R.drawable.pause);
					}
					activty.start(cityId);
				}
			});
		}
		return convertView;
	}

	static class ViewHolder {
		TextView cityNameText;
		TextView sizeText;
		TextView ratioText;
		LinearLayout statusLayout;
		public ImageView statusImage;
		TextView finishText;
		ProgressBar downloadProgressBar;
	}
	/**
	 * Integer division truncates: 524288 gives "512K", and anything under 1024 gives "0K". From
	 * 1048576 up, one decimal is used: 1572864 gives "1.5M".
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
