/*
 * Binds a list of Carrecord entries to rows inflated from ownerinformation, each showing a name,
 * plate number, two dates, a start address, an end point, an order text and two kilometre fields.
 * getView caches child views in a ListItemView tag and fills the text fields from the entry at the
 * given position. It then compares the order text with two fixed strings to choose the cancel
 * area's background color and to hide the kilometre fields. Taps on the image and on the order
 * text show short fixed toast messages that do not depend on the row.
 */
package com.elratia.android.taxi.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Carrecord;

import java.util.List;

public class AdapterCarrecord extends BaseAdapter{
	private Context context;							//运行上下文
	private List<Carrecord> listItems;						//信息集合
	private LayoutInflater listContainer;				//视图容器
	private ListView listView;

	/**
	 * Per-row holder of child views, stored as the row's tag so they are looked up only once.
	 */
	public final class ListItemView {					
		public TextView name;			
		public TextView platenumber;
		public TextView date1;
		public TextView address;
		public TextView endpoint;
		public TextView date2;
		public TextView order;
		public ImageView imageView2;
		public LinearLayout canceLayout;
		public TextView kilometre1;
		public TextView kilometre2;
		public LinearLayout layoutown;

	}


	//实例化Adapter
	public AdapterCarrecord(Context context, List<Carrecord> list,ListView listView) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.listItems = list;
		this.listView = listView;
	}
	@Override
	public int getCount() {

		// The row count follows the list's current size.
		return listItems.size();	//返回记录条数
	}


	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}		

	//获得自定义布局
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ListItemView  listItemView;

		// A null convertView means there is no recycled row, so a new one is inflated; otherwise
		// the cached holder is taken from the tag.
		if (convertView == null) {
			listItemView = new ListItemView();
			//获取布局文件的视图
			convertView = listContainer.inflate(R.layout.ownerinformation, null);
			//获取控件对象
			listItemView.name = (TextView)convertView.findViewById(R.id.textView1);
			listItemView.platenumber = (TextView)convertView.findViewById(R.id.textView2);
			listItemView.date1 = (TextView)convertView.findViewById(R.id.textView3);
			listItemView.address = (TextView)convertView.findViewById(R.id.textView4);
			listItemView.endpoint = (TextView)convertView.findViewById(R.id.textView5);
			listItemView.date2 = (TextView)convertView.findViewById(R.id.textView6);
			listItemView.order = (TextView)convertView.findViewById(R.id.textView7);
			listItemView.imageView2 = (ImageView)convertView.findViewById(R.id.imageView5);
			listItemView.canceLayout=(LinearLayout)convertView.findViewById(R.id.cancelLayout);
			listItemView.kilometre1=(TextView)convertView.findViewById(R.id.kilometre1);
			listItemView.kilometre2=(TextView)convertView.findViewById(R.id.kilometre2);
			listItemView.layoutown=(LinearLayout)convertView.findViewById(R.id.layoutown);

			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
		//设置文字
		listItemView.name.setText(listItems.get(position).getName()+"\u02a6\ufffd\ufffd");
		listItemView.platenumber.setText(listItems.get(position).getPlatenumber());
		listItemView.date1.setText(listItems.get(position).getDate1());
		listItemView.address.setText(listItems.get(position).getAddress());
		listItemView.endpoint.setText(listItems.get(position).getEndpoint());
		listItemView.date2.setText(listItems.get(position).getDate2());
		listItemView.order.setText(listItems.get(position).getOrder());

		// getOrder() must not be null here, since equals is called on it. The first match gets a
		// green cancel area and the second a gray one, and both hide the kilometre fields. When
		// neither matches, nothing is reset, so a recycled row keeps the colors and visibility it
		// had before.
		if(listItems.get(position).getOrder().equals("\u0221\ufffd\ufffd\u0524\u053c")){
			listItemView.kilometre1.setVisibility(View.GONE);
			listItemView.kilometre2.setVisibility(View.GONE);
			// Writes a marker line to standard output each time this branch is taken.
			System.out.println("---------------------ssss-----------");
			listItemView.canceLayout.setBackgroundColor(context.getResources().getColor(R.color.green_font_color));
		}else if(listItems.get(position).getOrder().equals("\ufffd\u0479\ufffd\ufffd\ufffd")){
			listItemView.canceLayout.setBackgroundColor(context.getResources().getColor(R.color.gray));
			listItemView.kilometre1.setVisibility(View.GONE);
			listItemView.kilometre2.setVisibility(View.GONE);
		}

		// A new listener is set on every bind, replacing whatever the recycled row carried.
		listItemView.imageView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, "\ufffd\ufffd\ufffd\u0535\ufffd\ufffd\ufffd\ufffd\u0165 ", 2000).show();
			}
		});
		// The same applies to the order text, whose toast is also the same for every row.
		listItemView.order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, "\u0524\u053c\ufffd\ufffd\ufffd\ufffd", 2000).show();
			}
		});

		return convertView;
	}


}
