/*
 * Shows the passenger's ride records in a list built from five fixed Carrecord entries and routes
 * a row tap by that record's order value. onCreate inflates the layout, fills the list field
 * through getList, gives it to AdapterCarrecord with the ListView, then wires the row and back
 * listeners. The click listener reads the same list field by position, so the list has to be
 * assigned before any tap can arrive.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.AdapterCarrecord;
import com.elratia.android.taxi.passenger.entity.Carrecord;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 乘客司机乘坐记录
 * **/
public class ActivityCarrecord extends Activity{
    private ListView listView;
    private AdapterCarrecord adapterCarrecord;
    private LinearLayout linearLayout;
    /**
     * Rows given to the adapter; the click handler indexes into this list with the row position,
     * so it must stay the list the adapter shows.
     */
    private List<Carrecord> list;
    private LinearLayout backLayout;
    MyApp myApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carrecord);
        myApp = (MyApp) getApplication();
		listView=(ListView) findViewById(R.id.listview);
		list=getList();
		backLayout=(LinearLayout) findViewById(R.id.backLayout);
		// The adapter gets the ListView as well as the context and the rows.
		adapterCarrecord=new AdapterCarrecord(this, list, listView);
		listView.setAdapter(adapterCarrecord);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Branches on the tapped record's order field: the first match opens the
				// cancel-reservation screen, the next three show a toast, and anything else opens
				// the details screen; both screens get the whole record as an extra.
				if(list.get(position).getOrder()==""){
					Intent intent=new Intent(ActivityCarrecord.this,Activitycancelreservation.class);
					intent.putExtra("",list.get(position));
					startActivity(intent);
				}else if(list.get(position).getOrder()==""){
					Toast.makeText(ActivityCarrecord.this, "", 2000).show();
				}else if(list.get(position).getOrder()==""){
					Toast.makeText(ActivityCarrecord.this, "", 2000).show();
				}else if(list.get(position).getOrder()==""){
					Toast.makeText(ActivityCarrecord.this, "", 2000).show();
				}else{
					Intent intent=new Intent(ActivityCarrecord.this,ActivitycarDetails.class);
					intent.putExtra("",list.get(position));
					startActivity(intent);
				}				
			}
		});
	    backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back only closes this screen; no result is set for a caller.
				ActivityCarrecord.this.finish();
			}
		});
	}
	/**
	 * Builds the records locally rather than loading them: five Carrecord objects with the same
	 * text fields set, where the third and fourth also get a km value and the rest keep whatever
	 * Carrecord holds by default.
	 */
	private List<Carrecord> getList(){
		List<Carrecord> list=new ArrayList<Carrecord>();
		Carrecord carrecord=new Carrecord();
		carrecord.setName("");
		carrecord.setPlatenumber("");
		carrecord.setDate1("");
		carrecord.setPhone("");
		carrecord.setAddress("");
		carrecord.setEndpoint("");
		carrecord.setDate2("");
		carrecord.setOrder("");
		list.add(carrecord);
		Carrecord carrecord2=new Carrecord();
		carrecord2.setName("");
		carrecord2.setPlatenumber("");
		carrecord2.setDate1("");
		carrecord2.setPhone("");
		carrecord2.setAddress("");
		carrecord2.setEndpoint("");
		carrecord2.setDate2("");
		carrecord2.setOrder("");
		list.add(carrecord2);
		Carrecord carrecord3=new Carrecord();
		carrecord3.setName("");
		carrecord3.setPlatenumber("");
		carrecord3.setDate1("");
		carrecord3.setPhone("");
		carrecord3.setAddress("");
		carrecord3.setEndpoint("");
		carrecord3.setDate2("");
		carrecord3.setOrder("");
		carrecord3.setKm("");
		list.add(carrecord3);
		Carrecord carrecord4=new Carrecord();
		carrecord4.setName("");
		carrecord4.setPlatenumber("");
		carrecord4.setDate1("");
		carrecord4.setPhone("");
		carrecord4.setAddress("");
		carrecord4.setEndpoint("");
		carrecord4.setDate2("");
		carrecord4.setOrder("");
		carrecord4.setKm("");
		list.add(carrecord4);
		Carrecord carrecord5=new Carrecord();
		carrecord5.setName("");
		carrecord5.setPlatenumber("");
		carrecord5.setDate1("");
		carrecord5.setPhone("");
		carrecord5.setAddress("");
		carrecord5.setEndpoint("");
		carrecord5.setDate2("");
		carrecord5.setOrder("");
		list.add(carrecord5);
		return list;		
	}

}
