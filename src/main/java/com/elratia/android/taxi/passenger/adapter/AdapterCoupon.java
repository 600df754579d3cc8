/*
 * Shows the user's coupons inside CouponListActivity, one view_coupon row per Coupon with its
 * amount, name, expiry date and a status word. Coupons with status "0" use the main text color,
 * and every other status is grayed. When a selectCoupon is present, each row shows a select or
 * no-select mark chosen by comparing coupon IDs. selectCoupon is public and read on every bind, so
 * a replaced value appears in rows the next time they are bound.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.CouponListActivity;
import com.elratia.android.taxi.passenger.entity.Coupon;
import com.elratia.android.taxi.passenger.util.AsyncImageLoader;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;

/**
 * @explain 优惠券适配器
 */
public class AdapterCoupon extends BaseAdapter implements Constant {
	private LayoutInflater layout;
	private List<Coupon> list;
	private ListView listView;
	private Context context;
	private CouponListActivity activity;
	private AsyncImageLoader loader = AsyncImageLoader.getInstance();
	private MyApp myApp;
	public Coupon selectCoupon;
	/**
	 * Throws ClassCastException unless the context is a CouponListActivity whose application
	 * object is a MyApp.
	 */
	public AdapterCoupon(Context context, List<Coupon> list,ListView listView,Coupon selectCoupon) {
		this.layout = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		this.activity = (CouponListActivity)context;
		this.myApp = (MyApp) context.getApplicationContext();
		this.selectCoupon = selectCoupon;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		// One row per coupon in the caller's list.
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
		// The inflated row's children are cached in a ViewHolder tag, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layout.inflate(R.layout.view_coupon, null);
			holder.CouponPriceTv = (TextView) convertView.findViewById(R.id.couponsPriceTv);
			holder.titleTv = (TextView) convertView.findViewById(R.id.titleTv);
			holder.validityDateTv = (TextView) convertView.findViewById(R.id.validityDateTv);
			holder.statusShowLayout = (LinearLayout) convertView.findViewById(R.id.statusShowLayout);
			holder.imageView = (ImageView) convertView.findViewById(R.id.selectImage);
			holder.priceUnitTv = (TextView) convertView.findViewById(R.id.priceUnitTv);
			holder.usedTv = (TextView) convertView.findViewById(R.id.usedTv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The amount is truncated by intValue rather than rounded, so 9.9 would show as 9.
		Coupon coupon = list.get(position);
		// The amount is shown as an integer.
		//优惠券金额
		holder.CouponPriceTv.setText(coupon.getMoney().intValue()+"");
		//标题
		holder.titleTv.setText(coupon.getName());

		// The status must be a numeric string, or parseInt throws NumberFormatException. Codes 1
		// to 3 map to used, expired and voided. Any other code leaves statusName empty, so the
		// validity text ends with a trailing space.
		int status = Integer.parseInt(coupon.getStatus());
		String statusName="";
		switch (status){
			case 1:
				statusName="已使用";
				break;
			case 2:
				statusName="已过期";
				break;
			case 3:
				statusName="已作废";
				break;

		}
		//有效期
		holder.validityDateTv.setText("有效期至"+coupon.getValidDateStr()+" "+statusName);

		// This compares the raw string, not the parsed number, so a status like "00" parses to 0
		// but is still grayed.
		if(coupon.getStatus().equals("0")){
			holder.statusShowLayout.setBackgroundColor(myApp.getResources().getColor(R.color.main_word_font_color));
			// The used label is hidden in both branches.
			holder.usedTv.setVisibility(View.GONE);
			holder.statusShowLayout.setBackgroundColor(myApp.getResources().getColor(R.color.main_word_font_color));
			holder.priceUnitTv.setTextColor(myApp.getResources().getColor(R.color.main_word_font_color));
			holder.validityDateTv.setTextColor(myApp.getResources().getColor(R.color.main_word_font_color));
			holder.CouponPriceTv.setTextColor(myApp.getResources().getColor(R.color.main_word_font_color));
			holder.titleTv.setTextColor(myApp.getResources().getColor(R.color.main_word_font_color));

		}else{
			// Every non-"0" status, including unknown codes, gets the gray background and
			// gray-white text.
			holder.usedTv.setVisibility(View.GONE);
			holder.statusShowLayout.setBackgroundColor(myApp.getResources().getColor(R.color.gray_color));
			holder.priceUnitTv.setTextColor(myApp.getResources().getColor(R.color.gray_white));
			holder.validityDateTv.setTextColor(myApp.getResources().getColor(R.color.gray_white));
			holder.CouponPriceTv.setTextColor(myApp.getResources().getColor(R.color.gray_white));
			holder.titleTv.setTextColor(myApp.getResources().getColor(R.color.gray_white));
		}

		//判断选中优惠券
		if(selectCoupon!=null){
			final ImageView imageView = holder.imageView;
			// Only the row whose ID equals the selected coupon's ID gets the select drawable. All
			// others get no-select.
			if(selectCoupon.getId().equals(coupon.getId())){
				imageView.setImageDrawable(myApp.getResources().getDrawable(R.drawable.select));
			}else{
				imageView.setImageDrawable(myApp.getResources().getDrawable(R.drawable.no_select));
			}
			holder.imageView.setVisibility(View.VISIBLE);
		}else{
			// Without a selection the mark is hidden on every row.
			holder.imageView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Child views found once per inflated row.
	 */
	static class ViewHolder {
		public LinearLayout statusShowLayout;
		public TextView commentTv;
		public TextView usedTv;
		public TextView CouponPriceTv;
		public TextView priceUnitTv;
		public TextView titleTv;
		public TextView validityDateTv;
		public ImageView imageView;
		public Button cancelBtn;
	}
}
