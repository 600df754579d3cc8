/*
 * Feeds a ListView with account-history rows: each AccountDetail in the supplied list becomes one
 * view_account_item row showing its remark, time, operation name, remaining balance and a colored
 * amount. getView reuses recycled rows through a ViewHolder kept as the row's tag, so child views
 * are looked up only when a row is first inflated. The list is kept by reference, so the row count
 * and contents always come from the caller's current list.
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
import com.elratia.android.taxi.passenger.entity.AccountDetail;
import com.elratia.android.taxi.passenger.util.Constant;

import java.util.List;

/**
 * @explain 账户明细适配器
 */
public class AdapterAccountDetail extends BaseAdapter implements Constant {
	private LayoutInflater layout;
	private List<AccountDetail> list;
	private ListView listView;
	private Context context;
	/**
	 * The listView and context are stored here; context is later used to look up the amount
	 * colors.
	 */
	public AdapterAccountDetail(Context context, List<AccountDetail> list,ListView listView) {
		this.layout = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		// One row per entry; an empty list gives an empty ListView.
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
		// A fresh row is inflated and its children are cached in the holder; a recycled row just
		// fetches the cached holder from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layout.inflate(R.layout.view_account_item, null);
			holder.remarkTV = (TextView) convertView.findViewById(R.id.remarkTV);
			holder.timeTxt = (TextView) convertView.findViewById(R.id.timeTxt);
			holder.amountTxt = (TextView) convertView.findViewById(R.id.amountTxt);
			holder.operateTv = (TextView) convertView.findViewById(R.id.operateTv);
			holder.callCollectDriverLayout = (LinearLayout) convertView.findViewById(R.id.callCollectDriverLayout);
			holder.cancelCollectLayout = (LinearLayout) convertView.findViewById(R.id.cancelCollectLayout);
			holder.reserveDriverLayout = (LinearLayout) convertView.findViewById(R.id.reserveDriverLayout);
			holder.balanceTv = (TextView) convertView.findViewById(R.id.balanceTv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The position indexes the list directly, so it must lie within 0 to getCount()-1.
		AccountDetail accountDetail = list.get(position);
		//备注
		holder.remarkTV.setText(accountDetail.getRemark());
		//日期
		holder.timeTxt.setText(accountDetail.getCreateTime());
		//操作名
		holder.operateTv.setText(accountDetail.getOperate());
		// The balance text is the overage value with a fixed one-character suffix added by string
		// concatenation.
		holder.balanceTv.setText(accountDetail.getOverage()+"\u052a");
		//收入和支出
		if(accountDetail.getOutlay()!=null){
			holder.amountTxt.setText(""+accountDetail.getOutlay());
			// Outlays are shown in orange and incomes in green.
			holder.amountTxt.setTextColor(context.getResources().getColor(R.color.orange_font_color));
		}else if(accountDetail.getIncome()!=null){
			holder.amountTxt.setText(""+accountDetail.getIncome());
			holder.amountTxt.setTextColor(context.getResources().getColor(R.color.green_font_color));
		}
		return convertView;
	}

	/**
	 * Holds the child views found once per inflated row, so later binds skip findViewById.
	 */
	static class ViewHolder {
		public LinearLayout callCollectDriverLayout;
		public LinearLayout reserveDriverLayout;
		public LinearLayout cancelCollectLayout;
		public ImageView callImage;
		public Button cancelBtn;
		public TextView operateTv;
		public TextView remarkTV;
		public TextView amountTxt;
		public TextView balanceTv;
		public TextView timeTxt;
	}
}
