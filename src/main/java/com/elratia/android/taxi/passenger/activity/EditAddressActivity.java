package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.AdapterSuggestionAddress;
import com.elratia.android.taxi.passenger.custom_views.ClearEditText;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;

public class EditAddressActivity extends Activity implements Constant,
		Handler.Callback {
	private MyApp myApp;
	private Handler handler;
	private TextView tvTitle;
	private AddressInfo addressInfo;
	private LinearLayout backLayout;
	private LinearLayout curAddressLayout; // 当前地址
	private TextView addressTypeText; // 地址类型
	private ImageView addressTypeImage; // 地址图标
	private ClearEditText keywordEdit;
	private TextView curAddressText;
	private ListView listView;

	GeoCoder mSearch;
	SuggestionSearch mSuggestionSearch;
	private AdapterSuggestionAddress adapterSuggestion; // 适配器
	// 屏幕键盘
	InputMethodManager manager;
	PopupWindow pop;
	View view;
	ProgressDialog dialog = null;
	Thread thread;
	
	private String district;

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_address);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		findViews();
		setListeners();
	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.title);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		curAddressLayout = (LinearLayout) findViewById(R.id.curAddressLayout);
		keywordEdit = (ClearEditText) findViewById(R.id.keywordEdit);

		tvTitle.setText(getResources().getString(R.string.set_address_title));
		curAddressText = (TextView) findViewById(R.id.curAddressText);
		addressTypeText = (TextView) findViewById(R.id.addressTypeText);
		listView = (ListView) findViewById(R.id.listView);
		// addressInfo must be non-null before a suggestion is picked or the current address is
		// saved, since both write into it.
		addressInfo = (AddressInfo) getIntent().getSerializableExtra("address");
		addressTypeImage = (ImageView) findViewById(R.id.addressTypeImage);

		manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

		if (addressInfo != null) {
			keywordEdit.setText(addressInfo.getName());
			// The type must be non-null. Values other than home, company and other leave the label
			// and icon as laid out.
			String addressType = addressInfo.getType();
			System.out.println("=====addressId:" + addressInfo.getId());
			if (addressType.equals("home")) {
				addressTypeText.setText("家");
				addressTypeImage.setImageResource(R.drawable.home);
			} else if (addressType.equals("company")) {
				addressTypeText.setText("公司");
				addressTypeImage.setImageResource(R.drawable.company);
			} else if (addressType.equals("other")) {
				addressTypeText.setText("其他");
				addressTypeImage.setImageResource(R.drawable.landmark);
			}
		}
		
		// 显示当前坐标位置
		if (myApp.curLocation != null) {
			// Province and city are stripped to shorten the text, e.g. "ProvinceCityDistrict Road"
			// becomes "District Road". replace removes every occurrence, not only the prefix.
			String addressStr = myApp.curLocation.getAddrStr();
			if (myApp.curLocation.getProvince() != null) {
				addressStr = addressStr.replace(myApp.curLocation.getProvince(),
						"");
			}
			if (myApp.curLocation.getCity() != null) {
				addressStr = addressStr.replace(myApp.curLocation.getCity(), "");
			}
			curAddressText.setText(addressStr);
		}

		// 搜索关键字
		mSuggestionSearch = SuggestionSearch.newInstance();
		OnGetSuggestionResultListener listener = new OnGetSuggestionResultListener() {
			public void onGetSuggestionResult(SuggestionResult res) {
				// A null result or null list is ignored, so the current-address row stays visible.
				if (res == null || res.getAllSuggestions() == null){
					return;
				}

				// The row stays hidden while suggestions are shown, and an empty keyword shows it
				// again.
				curAddressLayout.setVisibility(View.GONE);

				setListView(res.getAllSuggestions());
			}
		};
		mSuggestionSearch.setOnGetSuggestionResultListener(listener);

		// 搜索地址坐标
		mSearch = GeoCoder.newInstance();
		OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
			public void onGetGeoCodeResult(GeoCodeResult result) {
				// On failure addressInfo is left unchanged and the screen stays open.
				if (result == null
						|| result.error != SearchResult.ERRORNO.NO_ERROR) {
					myApp.displayToast("无法获取地址位置信息，请稍后再试");
					return;
				}else{
					// 获取经纬度

					System.out.println(result.getAddress());
					System.out.println("latlng:" + result.getLocation());
					System.out.println("result.getAddress():"+result.getAddress());
					
					String address = result.getAddress();
					// district was set by the suggestion click that started this geocode and is
					// put in front of the geocoded address.
					if(district!=null){
						address=district+address;
					}
					addressInfo.setName(address);
					addressInfo.setLati(result.getLocation().latitude+"");//纬度
					addressInfo.setLongi(result.getLocation().longitude+"");//经度
					
					// Only "ok" closes the screen with RESULT_OK. "error" and "had" show a toast,
					// and any other value does nothing.
					String result2 = myApp.compareLocalAddress(addressInfo);
					if(result2.equals("error")){
						myApp.displayToast("保存失败！");
					}else if(result2.equals("ok")){
						Intent data = new Intent();
						setResult(RESULT_OK, data);
						finish();
					}else if(result2.equals("had")){
						myApp.displayToast("已保存过，请勿重复操作！");
					}
				}
			}

			@Override
			public void onGetReverseGeoCodeResult(
					ReverseGeoCodeResult reverseGeoCodeResult) {
				if (reverseGeoCodeResult == null
						|| reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
					// 详细地址获取失败
				}
			}
		};
		mSearch.setOnGetGeoCodeResultListener(geoCoderListener);

	}

	public void setListView(final List<SuggestionResult.SuggestionInfo> list) {
		adapterSuggestion = new AdapterSuggestionAddress(this, list);

		listView.setAdapter(adapterSuggestion);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// list is the one the adapter was built from, so position indexes the tapped row.
				SuggestionResult.SuggestionInfo info = (SuggestionResult.SuggestionInfo) list.get(position);
				
				//区
				district= info.district;
				
				mSearch.geocode(new GeoCodeOption().city(info.city).address(
						info.key));
			}
		});
	}

	// 保存当前地址
	public void saveCurAddressDB() {
		// Saving needs a located position with a non-empty address string.
		if (myApp.curLocation != null
				&& !CommMethod.isEmpty(myApp.curLocation.getAddrStr())) {

			String addressStr = myApp.curLocation.getAddrStr();
			if (myApp.curLocation.getProvince() != null) {
				addressStr = addressStr.replace(myApp.curLocation.getProvince(),
						"");
			}
			if (myApp.curLocation.getCity() != null) {
				addressStr = addressStr.replace(myApp.curLocation.getCity(), "");
			}
			
			addressInfo.setName(addressStr);
			addressInfo.setLati(myApp.curLocation.getLatitude()+"");
			addressInfo.setLongi(myApp.curLocation.getLongitude()+"");
			
			// Only "ok" closes the screen, and every other result keeps it open.
			String result2 = myApp.compareLocalAddress(addressInfo);
			if(result2.equals("error")){
				myApp.displayToast("保存失败！");
			}else if(result2.equals("ok")){
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}
		} else {
			myApp.displayToast("无当前位置，请先定位您的位置。");
		}
	}

	private void setListeners() {
		// 返回
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 地址搜索关键字
		keywordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String keywordStr = s.toString().trim();

				// A blank or whitespace-only keyword sends no request and brings back the
				// current-address row.
				if (keywordStr.equals("")) {
					curAddressLayout.setVisibility(View.VISIBLE);
				} else {
					String cityName = null;
					if (myApp.getCurLocation() != null) {
						cityName = myApp.getCurLocation().getCity();
					}
					// When no city is located, or the city is the text "null", a fixed default
					// city is used.
					if (cityName == null || cityName.equals("null")) {
						cityName = "贵阳";
					}

					mSuggestionSearch
							.requestSuggestion((new SuggestionSearchOption())
									.keyword(keywordStr).city(cityName));
				}
			}
		});

		// 当前地址图标
		curAddressLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveCurAddressDB();
			}
		});

	}

	protected void showProgressDialog() {
		dialog = ProgressDialog.show(this, null, "正在发送，请稍后…");
		// The dialog can be cancelled with back, and cancelling only dismisses it.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 关闭旋转进度对话框
	 */
	protected void closeProgressDialog() {
		if (null != dialog) {
			dialog.dismiss();
			// dialog is cleared so a second close does nothing.
			dialog = null;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any message closes the progress dialog. Returning false lets the Handler's own
		// handleMessage run as well.
		closeProgressDialog();
		return false;
	}

	protected void onDestroy() {
		// Both searchers are created in onCreate, so they are non-null here and are released
		// before the activity goes.
		mSearch.destroy();
		mSuggestionSearch.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no view consumed reach here, so tapping blank space hides the
		// keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (EditAddressActivity.this.getCurrentFocus() != null)
				if (EditAddressActivity.this.getCurrentFocus()
						.getWindowToken() != null) {
					manager.hideSoftInputFromWindow(
							EditAddressActivity.this.getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
		}
		return super.onTouchEvent(event);
	}

}
