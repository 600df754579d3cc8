/*
 * Lists Statistics entries, one row per entry, showing the year text, kilometres, the money amount
 * and a progress bar scaled from that amount. Rows are reused through a ListItemView holder stored
 * as the view's tag.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Statistics;
import com.elratia.android.taxi.passenger.util.CommMethod;

import java.util.List;

public class Adaptestatisticslist extends BaseAdapter {
  
	private LayoutInflater listContainer; 
	private List<Statistics> listItems; 
	private Context context;
	private ListView listView;
	public Adaptestatisticslist(Context context, List<Statistics> listmonth,ListView  listView) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.listItems = listmonth;
		this.listView=listView;
	}

	@Override
	public int getCount() {
		return listItems.size();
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
	public View getView(final int position, View converView, ViewGroup parent) {
		ListItemView listItemView ;
		if (converView == null) {
			listItemView=new ListItemView();
			converView = listContainer.inflate(R.layout.statistic,null);
			listItemView.year=(TextView) converView.findViewById(R.id.textView1);
			listItemView.km=(TextView) converView.findViewById(R.id.textView2);
			listItemView.money=(TextView) converView.findViewById(R.id.textView3);
			listItemView.progressBar=(ProgressBar) converView.findViewById(R.id.progressBar1);
			listItemView.imageView=(ImageView) converView.findViewById(R.id.imageView1);
			listItemView.layoutList=converView.findViewById(R.id.layoutlist);
			converView.setTag(listItemView);
		}else {
			listItemView=(ListItemView)converView.getTag();
		}
		Statistics statistics=listItems.get(position);
		// Parsed only to choose the progress bar's scale; a non-numeric year throws
		// NumberFormatException.
		int year = Integer.parseInt(statistics.getYear());
		listItemView.year.setText(statistics.getYear() + "\ufffd\ufffd");
		listItemView.km.setText(statistics.getKm() + "km");
		// Parsed once and used for both the text and the bar; a non-numeric amount throws
		// NumberFormatException.
		double moneyDouble = Double.parseDouble(statistics.getMoney()); 
		// Amounts above zero are formatted by convertMoney1StringCN; zero and negatives show "0".
		listItemView.money.setText("\ufffd\ufffd"+(moneyDouble > 0 ? CommMethod.convertMoney1StringCN(moneyDouble) : "0")+"\u052a");
		// The amount is truncated to int, times 100, then divided by 1000 when year is over 12,
		// else by 250. For example, 500.7 with year 3 gives 500*100/250 = 200, and with year 2020
		// gives 50. ProgressBar clamps values beyond its range.
		listItemView.progressBar.setProgress(((int) moneyDouble)*100/ (year > 12 ? 1000 : 250));
		return converView;
	}
	public final class ListItemView {                                       
		public TextView year;
		public TextView km;
		public TextView money;
		public ProgressBar progressBar;
		public ImageView imageView;
		public View layoutList;
	}
}
