/*
 * Lists complaint entries, each with three texts: a date-time, the passenger's text and the
 * system's text. Each text view is hidden when its value is null or empty and shown otherwise, so
 * a row displays only the parts a complaint has.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.ComplaintEntibity;

import java.util.List;

public class ComplaintAdapter extends BaseAdapter {

	private LayoutInflater listContainer; 
	private List<ComplaintEntibity> listItems; 
	private Context context;
	public ComplaintAdapter(Context context, List<ComplaintEntibity> list) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		// The list is kept by reference, so later changes to it appear after notifyDataSetChanged.
		this.listItems = list;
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
			converView = listContainer.inflate(R.layout.comolaintadapter,null);
			listItemView.datetime=(TextView) converView.findViewById(R.id.textView1);
			listItemView.passenger=(TextView) converView.findViewById(R.id.textView2);
			listItemView.system=(TextView) converView.findViewById(R.id.textView3);
			converView.setTag(listItemView);
		}else {
			listItemView=(ListItemView)converView.getTag();
		}
		ComplaintEntibity complain=listItems.get(position);
		// A null value passed to setText shows as empty text; the checks below then hide that
		// view.
		listItemView.datetime.setText(complain.getDatetime());
		listItemView.passenger.setText(complain.getPassenger());
		listItemView.system.setText(complain.getSystem());
		// Both branches are needed because a recycled row may carry a view hidden for an earlier
		// entry.
		if(complain.getDatetime()==null||complain.getDatetime().equals("")){
			listItemView.datetime.setVisibility(View.GONE);
		}else{
			listItemView.datetime.setVisibility(View.VISIBLE);
		}
		if(complain.getPassenger()==null||complain.getPassenger().equals("")){
			listItemView.passenger.setVisibility(View.GONE);
		}else{
			listItemView.passenger.setVisibility(View.VISIBLE);
		}
		if(complain.getSystem()==null||complain.getSystem().equals("")){
			listItemView.system.setVisibility(View.GONE);
		}else{
			listItemView.system.setVisibility(View.VISIBLE);
		}
		return converView;
	}

	/**
	 * Holds the three text views of a row, stored as the row's tag for reuse.
	 */
	public final class ListItemView {                                       
		public TextView datetime;
		public TextView passenger;
		public TextView system;
	}
}
