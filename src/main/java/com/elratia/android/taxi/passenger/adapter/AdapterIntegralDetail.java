/*
 * Shows points history rows with a remark, a time, a signed amount and the balance after it. Rows
 * are recycled through a ViewHolder, and the amount's text and colour come from whether the entry
 * has an outlay or an income.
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
import com.elratia.android.taxi.passenger.entity.IntegralDetail;
import com.elratia.android.taxi.passenger.util.Constant;

import java.util.List;

/**
 * 积分明细适配器：说明、时间、收入（绿）或支出（橙）、余额
 */
public class AdapterIntegralDetail extends BaseAdapter implements Constant {

	private LayoutInflater layout;
	private List<IntegralDetail> list;
	private ListView listView;
	private Context context;

	public AdapterIntegralDetail(Context context, List<IntegralDetail> list, ListView listView) {
		this.layout = LayoutInflater.from(context);
		this.list = list;
		// Kept to read colour resources while binding.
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layout.inflate(R.layout.view_integral_item, null);
			holder.remarkTV = (TextView) convertView.findViewById(R.id.remarkTV);
			holder.timeTxt = (TextView) convertView.findViewById(R.id.timeTxt);
			holder.amountTxt = (TextView) convertView.findViewById(R.id.amountTxt);
			holder.balanceTv = (TextView) convertView.findViewById(R.id.balanceTv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		IntegralDetail detail = list.get(position);
		holder.remarkTV.setText(detail.getRemark());
		holder.timeTxt.setText(detail.getCreateTime());
		// A missing balance shows as empty text.
		holder.balanceTv.setText(detail.getOverage() != null ? detail.getOverage() : "");
		// Outlay is checked first, so an entry with both values counts as spending. For example,
		// outlay "20" shows "-20" in orange, and income "5" alone shows "+5" in green.
		if (detail.getOutlay() != null) {
			holder.amountTxt.setText("-" + detail.getOutlay());
			holder.amountTxt.setTextColor(context.getResources().getColor(R.color.orange_font_color));
		} else if (detail.getIncome() != null) {
			holder.amountTxt.setText("+" + detail.getIncome());
			holder.amountTxt.setTextColor(context.getResources().getColor(R.color.green_font_color));
		} else {
			// With neither value set, the amount is empty and the colour is not reset.
			holder.amountTxt.setText("");
		}
		return convertView;
	}

	static class ViewHolder {
		TextView remarkTV;
		TextView timeTxt;
		TextView amountTxt;
		TextView balanceTv;
	}
}
