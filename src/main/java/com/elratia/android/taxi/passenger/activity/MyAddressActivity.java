/*
 * Shows the passenger's saved home, company and other addresses from MyApp's local store, and
 * opens EditAddressActivity for the row tapped. Each row passes its AddressInfo as the "address"
 * extra, or a new one with only its type set if none is saved. All rows use request code 300, and
 * on RESULT_OK onActivityResult re-reads the local addresses to refresh the labels.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;

/**
 * 我的地址
 * 
 */
public class MyAddressActivity extends Activity
	implements Constant, Handler.Callback {

	private Handler handler;

	private MyApp myApp;
	private LinearLayout backLayout;// 返回
    private TextView tvTitle;// 标题
    
    private LinearLayout homeLayout;//家
    private LinearLayout companyLayout;//公司
    private LinearLayout otherLayout;//其他
    private TextView homeText;
    private TextView companyText; 
    private TextView otherText;
    
    /**
     * Each field holds the last address of its type found by setAddressText. It stays null until
     * one is found or its row is tapped.
     */
    private AddressInfo homeAddress;
    private AddressInfo companyAddress;
    private AddressInfo otherAddress;
	Thread thread;
	
	public Handler getHandler() {
		return handler;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_address);
		myApp = (MyApp) this.getApplication();
		handler = new Handler(this);
		findViews();
		setListeners();
	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		companyLayout = (LinearLayout) findViewById(R.id.companyLayout);
		homeLayout = (LinearLayout) findViewById(R.id.homeLayout);
		otherLayout = (LinearLayout) findViewById(R.id.otherLayout);

		tvTitle.setText(this.getResources().getString(R.string.my_address_title));
		
		homeText = (TextView) findViewById(R.id.homeText);
		companyText = (TextView) findViewById(R.id.companyText);
		otherText = (TextView) findViewById(R.id.otherText);
		setAddressText();
	}

	/**
	 * Names longer than 12 characters are cut: a 15-character name shows its first 12 characters
	 * plus "...". Types other than home, company and other are skipped, and if two entries share a
	 * type the later one wins. The method only overwrites, so a type missing from the list keeps
	 * its earlier label and object.
	 */
	private void setAddressText() {
		List<AddressInfo> list = myApp.getLocalAddress();
		
		for (AddressInfo address : list) {
			String name = address.getName();
			if (name.length() > 12) {
				name = name.substring(0, 12) + "...";
			}
			if (address.getType().equals("home")) {
				homeText.setText(name);
				homeAddress = address;
			} else if (address.getType().equals("company")) {
				companyText.setText(name);
				companyAddress = address;
			} else if (address.getType().equals("other")) {
				otherText.setText(name);
				otherAddress = address;
			}
		}
		
	}

	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		homeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyAddressActivity.this,
						EditAddressActivity.class);
				// The placeholder is kept in the field, so later taps send the same object with
				// its type already set.
				if (homeAddress == null) {
					homeAddress = new AddressInfo();
					homeAddress.setType("home");
				}
				Bundle b = new Bundle();
				b.putSerializable("address",
						homeAddress);
				i.putExtras(b);
				// All three rows share request code 300; the result does not say which row was
				// edited, so onActivityResult reloads every label.
				MyAddressActivity.this.startActivityForResult(i, 300);
			}
		});
		
		companyLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyAddressActivity.this,
						EditAddressActivity.class);
				if (companyAddress == null) {
					companyAddress = new AddressInfo();
					companyAddress.setType("company");
				}
				Bundle b = new Bundle();
				b.putSerializable("address",
						companyAddress);
				i.putExtras(b);
				MyAddressActivity.this.startActivityForResult(i, 300);
			}
		});
		
		otherLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyAddressActivity.this,
						EditAddressActivity.class);
				if (otherAddress == null) {
					otherAddress = new AddressInfo();
					otherAddress.setType("other");
				}
				Bundle b = new Bundle();
				b.putSerializable("address",
						otherAddress);
				i.putExtras(b);
				MyAddressActivity.this.startActivityForResult(i, 300);
			}
		});
	}
	
	ProgressDialog dialog = null;
	/**
	 * The dialog is cancelable and dismisses itself on cancel; closeProgressDialog also clears the
	 * field.
	 */
	protected void showProgressDialog() {
		dialog = ProgressDialog.show(this, null,
				"\ufffd\ufffd\ufffd\u06b7\ufffd\ufffd\u0363\ufffd\ufffd\ufffd\ufffd\u053a\ufffd");
	    dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

    protected void closeProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
      // Other request codes, and results other than RESULT_OK, leave the labels as they are.
      if (requestCode == 300) { 
        // 从本地取地址数据渲染界面
    	  if (Activity.RESULT_OK == resultCode) {
    		  setAddressText();
          }
      } 
    }
	
	/**
	 * Every message only closes the progress dialog; returning false lets the Handler's own
	 * handleMessage run afterwards.
	 */
	public boolean handleMessage(Message msg) {
		closeProgressDialog();
		int what = msg.what;

		return false;
	}
}
