/*
 * Fills a reservation list from string maps, one map per row, read by keys such as name, type,
 * time, passenger_id, driver_id and new_request_num. getView reuses rows through a ViewHolder kept
 * as the view's tag. It sets the avatar from a photo URL through loadImage or from a gender
 * default, then shows or hides the out-of-date, driver-received and new-request views from the
 * row's values. The current time is read once in the constructor, so every row's out-of-date test
 * compares against when the adapter was built. loadImage tags the ImageView with its URL so the
 * async callback can find the row again in the ListView.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.AsyncImageLoader;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.MyUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 预约信息适配器
 */
public class AdapterReservation extends BaseAdapter implements Constant {

	private LayoutInflater layout;

	private List<HashMap<String, String>> list;

	private Context context;

	private MyApp myApp;

	/**
	 * Shared loader from getInstance; loadImage passes it a callback per request.
	 */
	private AsyncImageLoader loader = AsyncImageLoader.getInstance();

	/**
	 * Searched by tag in the image callback, so it must be the ListView this adapter feeds.
	 */
	private ListView listView;
	/**
	 * Epoch milliseconds taken once at construction; a row's "time" must be in the same unit for
	 * the comparison in getView to mean anything.
	 */
	private Long currentTime;

	public AdapterReservation(Context context,
			List<HashMap<String, String>> list, ListView listView) {
		this.layout = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		this.listView = listView;
		// The application object must be a MyApp, or this cast throws ClassCastException.
		this.myApp = (MyApp) context.getApplicationContext();
		Time t = new Time();
		t.setToNow();
		currentTime = t.toMillis(false);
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
		// The id comes from the map's "index" value; a missing or non-numeric value makes
		// Long.parseLong throw NumberFormatException.
		return Long.parseLong(list.get(position).get("index"));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its child views are looked up once. A recycled row gets them
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layout.inflate(R.layout.reservation_block_view, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.genderImage = (ImageView) convertView
					.findViewById(R.id.icon_gender);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.distance = (TextView) convertView
					.findViewById(R.id.distance);
			holder.label = (TextView) convertView.findViewById(R.id.label);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.destination = (TextView) convertView
					.findViewById(R.id.destination);
			holder.chkDriverReceived = (CheckBox) convertView
					.findViewById(R.id.chk_driver_received);
			holder.tvDriverReceivedTitle = (TextView) convertView
					.findViewById(R.id.driver_received_title);
			holder.tvNewRequestNum = (TextView) convertView
					.findViewById(R.id.tv_new_request_num);
			holder.tvOutOfDate = (TextView) convertView
					.findViewById(R.id.tv_out_of_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 设置头像
		holder.image.setImageDrawable(null);
		holder.image.setTag(null);
		// The recycled view and its URL tag were cleared just above, so an earlier row's photo is
		// never shown, nor found by its late load. A photo URL is built only when image_type is non-empty, e.g.
		// passenger_id 42 and image_type "jpg" give the photo dir plus "42.jpg". Otherwise the
		// gender default is set directly.
		String imageType = list.get(position).get("image_type");
		// The same gender test picks both the loader's fallback drawable and the default set
		// directly below.
		boolean isMale = MyUtil.isMale(list.get(position).get("type"));
		if (imageType != null && !imageType.equals("")) {
			String url = myApp.getResources()
					.getString(R.string.passenger_photo_dir_url)
					+ list.get(position).get("passenger_id")
					+ "."
					+ imageType;
			if (isMale) {
				loadImage(holder.image, url, R.drawable.male);
			} else {
				loadImage(holder.image, url, R.drawable.female);
			}
		} else {
			if (isMale) {
				holder.image.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.male));
			} else {
				holder.image.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.female));
			}

		}

		holder.name.setText(list.get(position).get("name"));
		// The small gender icon uses the same "type" test as the avatar default.
		if (MyUtil.isMale(list.get(position).get("type"))) {
			holder.genderImage.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.icon_boy));
		} else {
			holder.genderImage.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.icon_girl));
		}
		holder.type.setText(MyUtil.reverseTypeToTxtFromCode(list.get(position)
				.get("type")));
		holder.distance
				.setText(list.get(position).get("distance") + "\ufffd\ufffd");
		holder.label.setText(list.get(position).get("label"));
		holder.time.setText(this.myApp.formatTime2(list.get(position)
				.get("time")));
		
		// Only the signed-in passenger's own reservations whose time is before adapter creation
		// are flagged. For example, currentTime 1000, time 900 and matching passenger ids give
		// VISIBLE; a later time or another passenger's id gives GONE. The else branch is needed
		// because a recycled row keeps its last visibility.
		if(currentTime > Long.parseLong(list.get(position).get("time")) 
				&& myApp.getPassengerId() == Integer.parseInt(list.get(position).get("passenger_id"))){
			holder.tvOutOfDate.setVisibility(View.VISIBLE);
		}else{
			holder.tvOutOfDate.setVisibility(View.GONE);
		}

		holder.destination.setText(list.get(position).get("destination"));

		String driverId = list.get(position).get("driver_id");
		// A driver_id of "0", after trimming, means no driver has taken the reservation, so the
		// checkbox is unchecked and hidden with its title. Any other value shows both, checked.
		if (driverId.trim().equals("0")) {
			holder.chkDriverReceived.setChecked(false);
			holder.chkDriverReceived.setVisibility(View.GONE);
			holder.tvDriverReceivedTitle.setVisibility(View.GONE);
		} else {
			holder.chkDriverReceived.setChecked(true);
			holder.chkDriverReceived.setVisibility(View.VISIBLE);
			holder.tvDriverReceivedTitle.setVisibility(View.VISIBLE);
		}
		// Compared as text, so only exactly "0" hides the badge; "00" would show it.
		if (!list.get(position).get("new_request_num").equals("0")) {
			holder.tvNewRequestNum.setVisibility(View.VISIBLE);
		} else {
			holder.tvNewRequestNum.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds a row's child views so a recycled row is rebound without calling findViewById again.
	 */
	static class ViewHolder {
		public ImageView image;
		public TextView name;
		public ImageView genderImage;
		public TextView type;
		public TextView distance;
		public TextView label;
		public TextView time;
		public TextView destination;
		public CheckBox chkDriverReceived;
		public TextView tvDriverReceivedTitle;
		public TextView tvNewRequestNum;
		public TextView tvOutOfDate;
	}

	/**
	 * Shows a cached drawable at once when the loader returns one, otherwise the default resource
	 * id until the callback runs. The callback finds the view by its URL tag. If the row has since
	 * been rebound to another URL, the lookup fails and nothing changes. A null drawable from the
	 * loader falls back to the default id. Any exception is printed and swallowed, leaving the
	 * view as it was.
	 */
	private void loadImage(final ImageView imageView, final String url,
			final int id) {
		try {
			// The tag is set before the request so the callback's findViewWithTag lookup can match
			// this view.
			imageView.setTag(url);
			Drawable cacheImage = loader.loadDrawable(url,
					new AsyncImageLoader.ImageCallback() {
						// 图片加载完成后，更新仍绑定该url的ImageView
						public void imageLoaded(Drawable imageDrawable) {
							// findViewWithTag compares tags with equals and returns the first
							// match, so when two visible rows share a URL only one of them is
							// updated here.
							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(url);
							if (imageViewByTag != null) {
								if (imageDrawable != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								} else {
									imageViewByTag.setImageResource(id);
								}
							}
						}
					});
			if (cacheImage != null) {
				imageView.setImageDrawable(cacheImage);
			} else {
				imageView.setImageResource(id);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
