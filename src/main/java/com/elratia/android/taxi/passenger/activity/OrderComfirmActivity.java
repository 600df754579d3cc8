/*
 * Lets a passenger confirm a taxi order. It shows the start and end addresses from the app's
 * shared current order, asks the Baidu map SDK for a driving route between them, and uses the
 * route distance to start a price calculation on a worker thread. Price, bond and new-order tasks
 * are built with this activity, which exposes getHandler and the price setters. Messages then
 * reach handleMessage, which closes the progress dialog and updates prices or bond state, or opens
 * the waiting screen. Address pickers and bond payment return through onActivityResult. One thread
 * field holds the latest task, and starting a new task interrupts the previous one if it is still
 * alive.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.custom_views.ClearEditText;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.task.CountPriceTask;
import com.elratia.android.taxi.passenger.task.GetBondTask;
import com.elratia.android.taxi.passenger.task.NewOrderTask;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;

public class OrderComfirmActivity extends Activity implements Constant,
		Handler.Callback {

	private LinearLayout backLayout;

	private TextView tvTitle;

	private Button people1Btn;
	private Button people2Btn;
	private Button people3Btn;

	private Button price0Btn;
	private Button price3Btn;
	private Button price5Btn;
	private Button price10Btn;

	private ClearEditText priceEdit;
	private TextView priceTxt;
	private TextView couponPriceTxt;
	private TextView bondText;
	private LinearLayout couponLayout;

	/**
	 * 这是个coupon的价格，不单是价格。
	 * */
	private String couponPrice;
	/**
	 * 这个是指，在页面没有弹出来的时候，获取的价格。
	 * */
	private String countPrice;

	private TextView distanceTv;
	private ProgressBar progressBar;

	/**
	 * Passenger count copied into the order on submit; the three people buttons set it to "1", "2"
	 * or "3".
	 */
	private String peopleCount = "1";

	private LinearLayout reserveSubmitLayout;

	private LinearLayout reserveEndPlaceLayout;
	private LinearLayout reserveStartPlaceLayout;

	private TextView reserveStartText;
	private TextView reserveEndText;
	private LinearLayout bondLayout;

	/**
	 * Tip copied into the order on submit; it stays null unless one of the tip buttons was
	 * pressed.
	 */
	private String tip;

	private TextView reserveDriverSign;

	private MyApp myApp;
	private Handler handler;

	/**
	 * Sent once from onCreate so that handleMessage centres the map on the current location.
	 */
	private final int WHAT_NEW_LOCATION = 107;
	private MapView mMapView;
	private BaiduMap mBaiduMap;

	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
	private final int MAP_ANIMATION_DEFAULT_DURATION = 300;

	// 路线搜索模块
	private RoutePlanSearch mRoutePlanSearch;

	View view;

	int width;
	int height;

	/**
	 * Used by onTouchEvent to hide the soft keyboard; assigned in onCreate after the views are
	 * wired.
	 */
	InputMethodManager manager;

	/**
	 * Shared by the bond, price and new-order tasks, so whichever task started last replaces and
	 * interrupts the one before it.
	 */
	Thread thread;

	public String getCouponPrice() {
		return couponPrice;
	}

	public void setCouponPrice(String couponPrice) {
		this.couponPrice = couponPrice;
	}

	public void setCountPrice(String countPrice) {
		this.countPrice = countPrice;
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.order_comfirm);

		myApp = (MyApp) getApplication();
		handler = new Handler(this);

		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();

		// The route listener must be registered before findViews, because findViews calls
		// searchDistance and that may start a driving search at once.
		mRoutePlanSearch = RoutePlanSearch.newInstance();
		mRoutePlanSearch.setOnGetRoutePlanResultListener(routePlanResultlistener);

		findViews();
		setListeners();

		manager = ((InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE));

		// Queued rather than called directly, so the map centring runs on the main looper after
		// onCreate returns. handleMessage also calls closeProgressDialog, which does nothing while
		// no dialog exists.
		handler.sendEmptyMessage(WHAT_NEW_LOCATION);
	}

	/**
	 * A touch-down that no child view consumes reaches this method and hides the keyboard of the
	 * focused view, if that view has a window token.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& this.getCurrentFocus() != null
				&& this.getCurrentFocus().getWindowToken() != null) {
			manager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	private void findViews() {

		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText("信息确认");

		backLayout = (LinearLayout) findViewById(R.id.backLayout);

		reserveEndPlaceLayout = (LinearLayout) findViewById(R.id.reserveEndPlaceLayout);
		reserveStartPlaceLayout = (LinearLayout) findViewById(R.id.reserveStartPlaceLayout);
		reserveSubmitLayout = (LinearLayout) findViewById(R.id.reserveSubmitLayout);

		reserveStartText = (TextView) findViewById(R.id.reserveStartText);
		reserveStartText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		reserveEndText = (TextView) findViewById(R.id.reserveEndText);
		reserveEndText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		people1Btn = (Button) findViewById(R.id.people1Btn);
		people2Btn = (Button) findViewById(R.id.people2Btn);
		people3Btn = (Button) findViewById(R.id.people3Btn);

		price0Btn = (Button) findViewById(R.id.price0Btn);
		price5Btn = (Button) findViewById(R.id.price5Btn);
		price10Btn = (Button) findViewById(R.id.price10Btn);

		priceEdit = (ClearEditText) findViewById(R.id.priceEdit);
		priceTxt = (TextView) findViewById(R.id.priceTxt);
		couponPriceTxt = (TextView) findViewById(R.id.couponPriceTxt);
		distanceTv = (TextView) findViewById(R.id.distanceTv);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		bondLayout = (LinearLayout) findViewById(R.id.bondLayout);
		bondText = (TextView) findViewById(R.id.bondText);
		couponLayout = (LinearLayout) findViewById(R.id.couponLayout);

		// When an address was chosen earlier, it overwrites the start fields of the shared order,
		// so searchDistance below uses this address as the route origin.
		AddressInfo curAddressInfo = myApp.getCurAddressInfo();

		TaxiOrder order = myApp.getCurTaxiOrder();
		// 如果是在首页输入的位置，那么这个肯定不为空。
		if (curAddressInfo != null) {
			reserveStartText.setText(curAddressInfo.getName());
			order.setStartAddr(curAddressInfo.getName());
			order.setStartLat(curAddressInfo.getLati());
			order.setStartLng(curAddressInfo.getLongi());
		}

		// The end address is only displayed here. Its coordinates already come from the shared
		// order.
		if (!CommMethod.isEmpty(order.getEndAddr()))
			reserveEndText.setText(order.getEndAddr());

		// Starts a route search only when the order holds both start and end latitudes; otherwise
		// the distance and price stay empty.
		searchDistance();
	}

	private void getBond() {
		if (!myApp.isNetworkAvailable())
			myApp.displayToast(getResources().getString(R.string.no_network));
		else {
			showProgressDialog();
			// interrupt only signals the running task. The new task starts even if the old one
			// ignores the signal.
			if (thread != null && thread.isAlive())
				thread.interrupt();

			thread = new Thread(new GetBondTask(this));
			thread.start();
		}
	}

	public void setListView(List<SuggestionResult.SuggestionInfo> suggestionList) {

	}

	private void setListeners() {

		reserveSubmitLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!myApp.isNetworkAvailable()) {
					myApp.displayToast(getResources().getString(
							R.string.no_network));
					return;
				}
				String start = reserveStartText.getText().toString();
				if (TextUtils.isEmpty(reserveStartText.getText())) {
					myApp.displayToast("请输入出发地");
					return;
				}
				String end = reserveEndText.getText().toString();
				if (TextUtils.isEmpty(reserveEndText.getText())) {
					myApp.displayToast("请输入目的地");
					return;
				}

				// countPrice is filled by CountPriceTask through setCountPrice. If it never
				// arrived, the order gets 0 as its counted price.
				double countPriceDouble = countPrice == null ? 0 : Double.parseDouble(countPrice);
				String price;
				// priceTxt is filled only by message 1072, so an empty text means the route or
				// price calculation has not finished (or failed). Submitting is refused until
				// then.
				if (TextUtils.isEmpty(priceTxt.getText())) {
					myApp.displayToast("正在计算费用，请稍后");
					return;
				}
				// The submitted price is the displayed counted price, not the text in priceEdit.
				price = priceTxt.getText().toString();
				if (!CommMethod.isMoney(price)) {
					myApp.displayToast("金额输入有误");
					return;
				}
				double priceDouble = Double.parseDouble(price);

				if (CommMethod.isEmpty(start) || CommMethod.isEmpty(end)) {
					return;
				}

				// Mutates the shared order object that NewOrderTask is started against in
				// submitOrder.
				TaxiOrder order = myApp.getCurTaxiOrder();
				order.setPeopleCount(peopleCount);
				order.setTip(tip);
				order.setPrice(priceDouble);
				order.setCountPrice(countPriceDouble);

				submitOrder(order);
			}
		});

		reserveEndPlaceLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(OrderComfirmActivity.this,
						ReserveEndPlaceActivity.class);
				// Request code 907 matches the branch in onActivityResult that re-reads the end
				// address and searches the route again.
				startActivityForResult(i, 907);
			}
		});
		reserveStartPlaceLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(OrderComfirmActivity.this,
						ReserveStartPlaceActivity.class);
				// Request code 906 matches the start-address branch of onActivityResult.
				startActivityForResult(i, 906);
			}
		});
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Each people button marks itself with the chosen drawable and resets the other two. The
		// selection therefore lives only in peopleCount and the button styling.
		people1Btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				peopleCount = "1";
				people1Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people1Btn.setTextColor(getResources().getColor(R.color.normal));
				people2Btn.setBackgroundResource(R.drawable.green_circle);
				people2Btn.setTextColor(getResources().getColor(
						R.color.blue_color));
				people3Btn.setBackgroundResource(R.drawable.green_circle);
				people3Btn.setTextColor(getResources().getColor(
						R.color.blue_color));
			}
		});
		people2Btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				peopleCount = "2";
				people1Btn.setBackgroundResource(R.drawable.green_circle);
				people1Btn.setTextColor(getResources().getColor(
						R.color.blue_color));
				people2Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people2Btn.setTextColor(getResources().getColor(R.color.normal));
				people3Btn.setBackgroundResource(R.drawable.green_circle);
				people3Btn.setTextColor(getResources().getColor(
						R.color.blue_color));

			}
		});
		people3Btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				peopleCount = "3";
				people1Btn.setBackgroundResource(R.drawable.green_circle);
				people1Btn.setTextColor(getResources().getColor(
						R.color.blue_color));
				people2Btn.setBackgroundResource(R.drawable.green_circle);
				people2Btn.setTextColor(getResources().getColor(
						R.color.blue_color));
				people3Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people3Btn.setTextColor(getResources().getColor(R.color.normal));
			}
		});

		// The tip buttons follow the same one-of-three pattern as the people buttons, storing the
		// choice in tip.
		price0Btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tip = "0";
				price0Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				price0Btn.setTextColor(getResources().getColor(R.color.normal));
				price5Btn.setBackgroundResource(R.drawable.green_circle);
				price5Btn.setTextColor(getResources().getColor(
						R.color.blue_color));
				price10Btn.setBackgroundResource(R.drawable.green_circle);
				price10Btn.setTextColor(getResources().getColor(
						R.color.blue_color));
			}
		});
		price5Btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tip = "5";
				price0Btn.setBackgroundResource(R.drawable.green_circle);
				price0Btn.setTextColor(getResources().getColor(
						R.color.blue_color));
				price5Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				price5Btn.setTextColor(getResources().getColor(R.color.normal));
				price10Btn.setBackgroundResource(R.drawable.green_circle);
				price10Btn.setTextColor(getResources().getColor(
						R.color.blue_color));
			}
		});
		price10Btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tip = "10";
				price0Btn.setBackgroundResource(R.drawable.green_circle);
				price0Btn.setTextColor(getResources().getColor(
						R.color.blue_color));
				price5Btn.setBackgroundResource(R.drawable.green_circle);
				price5Btn.setTextColor(getResources().getColor(
						R.color.blue_color));
				price10Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				price10Btn.setTextColor(getResources().getColor(R.color.normal));
			}
		});

		findViewById(R.id.showCountPriceTv).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(OrderComfirmActivity.this,
								ShowCountPriceActivity.class);

						startActivity(i);
					}
				});

		bondLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(OrderComfirmActivity.this,
						BondPayWayActivity.class);

				// Bond state is read from the visibility of hadPayImage. Message 1074 or a
				// RESULT_OK for request 1073 makes that image visible.
				boolean hadBond = findViewById(R.id.hadPayImage).getVisibility() == View.VISIBLE;
				
				// The amount passed to the payment screen is fixed at "5".
				i.putExtra("payPrice", "5");
				i.putExtra("hadBond", hadBond);
				
				
				startActivityForResult(i, 1073);
			}
		});

	}

	ProgressDialog dialog = null;

	/**
	 * The dialog is cancelable, and cancelling only dismisses it. It does not stop the running
	 * background task.
	 */
	protected void showProgressDialog() {
		dialog = ProgressDialog.show(this, null, "正在发送，请稍后…");
		dialog.setCancelable(true);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		// Closes the dialog 10000 ms later whether or not a reply came. closeProgressDialog
		// null-checks, so the call is harmless if a message already closed it.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				System.out.println("10秒没有回复，关闭loading");
				closeProgressDialog();
			}
		}, 10000);

	}

	/**
	 * Clearing the field makes repeated calls no-ops, which matters because both handleMessage and
	 * the 10-second timer call this.
	 */
	protected void closeProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		closeProgressDialog();
		switch (msg.what) {
		case WHAT_NEW_LOCATION:
			// Requires myApp.getCurLocation() to be non-null when this message is handled. The map
			// first zooms to level 16 and then animates to that point over 300 ms.
			mapAnimateTo(myApp.getCurLocation().getLatitude(), myApp
					.getCurLocation().getLongitude(),
					BAIDU_MAP_DEFAULT_ZOOM_LEVEL,
					MAP_ANIMATION_DEFAULT_DURATION);
			break;
		case 4003:
			myApp.displayToast("请求失败。");
			break;
		case 20010:
			myApp.displayToast("登录失败。");
			break;
		// The bond id is parsed with Integer.parseInt, so a missing or non-numeric "bondId" throws
		// NumberFormatException. The paid-bond state is shown even when the bundle is null.
		case 1074:
			Bundle bundle = msg.getData();
			if (bundle != null) {
				String bondId = bundle.getString("bondId");
				TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
				taxiOrder.setBondId(Integer.parseInt(bondId));
			}
			findViewById(R.id.hadPayImage).setVisibility(View.VISIBLE);
			bondText.setText("已缴保证金");
			break;
		// Finishes this screen before opening the waiting screen, so Back from there does not
		// return here.
		case 4001:
			finish();
			Intent i = new Intent(OrderComfirmActivity.this,
					OrderWaitingActivity.class);
			startActivity(i);
			break;
		// The values are expected to be set through setCountPrice and setCouponPrice before this
		// message. A null countPrice leaves priceTxt empty, so submit keeps refusing.
		case 1072:
			if (countPrice != null) {
				priceTxt.setText(CommMethod.convertMoneyString(Double.parseDouble(countPrice), null));
			}
			if (couponPrice != null) {
				couponLayout.setVisibility(View.VISIBLE);

				couponPriceTxt.setText(CommMethod.convertMoneyString(Double.parseDouble(couponPrice),
						null));

			} else {
				couponLayout.setVisibility(View.GONE);
				couponPriceTxt.setText("0");
			}
			break;
		default:
			break;
		}
		// With a Handler built from a callback, returning false lets Handler's own handleMessage
		// run as well.
		return false;
	}

	@Override
	protected void onDestroy() {
		// The map view and route search are released here. Any driving search still pending will
		// then deliver no result.
		super.onDestroy();
		// 销毁搜索服务
		mMapView.onDestroy();
		mRoutePlanSearch.destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("TAXI_PASSENGER", "onActivityResult");
		// The picked address is read back from the shared order rather than from data, and the
		// route is searched again so distance and price follow the new address.
		if (requestCode == 906) {
			if (resultCode == Activity.RESULT_OK) {
				reserveStartText.setText(myApp.getCurTaxiOrder().getStartAddr());
				searchDistance();
			}
		} else if (requestCode == 907) {
			if (resultCode == Activity.RESULT_OK) {
				reserveEndText.setText(myApp.getCurTaxiOrder().getEndAddr());
				searchDistance();
			}
		} else if (requestCode == 1073) {
			if (resultCode == Activity.RESULT_OK) {
				findViewById(R.id.hadPayImage).setVisibility(View.VISIBLE);
				bondText.setText("已缴保证金");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("TAXI_PASSENGER", "onResume");
		// The submit background changes only once both addresses are filled, and nothing here
		// changes it back.
		if (!TextUtils.isEmpty(reserveStartText.getText())
				&& !TextUtils.isEmpty(reserveEndText.getText()))
			reserveSubmitLayout.setBackgroundResource(R.drawable.back_ground);

		// The map view follows the activity lifecycle, and the my-location layer is enabled only
		// while the screen is resumed.
		mMapView.onResume();
		mBaiduMap.setMyLocationEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		mBaiduMap.setMyLocationEnabled(false);
	}

	OnGetRoutePlanResultListener routePlanResultlistener = new OnGetRoutePlanResultListener() {
		public void onGetWalkingRouteResult(WalkingRouteResult result) {
		}

		public void onGetTransitRouteResult(TransitRouteResult result) {
		}

		// Runs when a search from searchDistance finishes, and hides the spinner that
		// searchDistance showed.
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			progressBar.setVisibility(View.GONE);
			// On failure no price calculation starts, so priceTxt stays empty and submit stays
			// blocked.
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				distanceTv.setText("未找到合适线路");
				return;
			}

			if (mBaiduMap != null) {
				List<DrivingRouteLine> routeLineList = result.getRouteLines();
				int i = 1;
				for (DrivingRouteLine routeLine : routeLineList) {
					System.out.println("====" + i++ + " title :"
							+ routeLine.getTitle() + " distance:"
							+ routeLine.getDistance());
				}
				// Only the first returned route is used. Its distance is in metres; for example,
				// 12345 m becomes 12.345 km and is passed to the price task as "12.345".
				DrivingRouteLine route = result.getRouteLines().get(0);
				double distance = ((double) route.getDistance() / 1000);
				countPriceFromUrl(distance + "");
				String distanceStr = CommMethod
						.convertMoneyString(distance, null);

				distanceTv.setText("大约" + distanceStr + "公里");

				// Draws the first route on the map and zooms the map so the whole line fits.
				DrivingRouteOverlay overlay = new DrivingRouteOverlay(mBaiduMap);
				overlay.setData(result.getRouteLines().get(0));
				// 将线路添加到地图
				overlay.addToMap();
				// 自动缩放地图到整个线路
				overlay.zoomToSpan();
			}
		}
	};

	/**
	 * Any task still held in thread is interrupted before CountPriceTask starts with the distance
	 * in kilometres as a string.
	 */
	private void countPriceFromUrl(String distance) {
		if (thread != null && thread.isAlive())
			thread.interrupt();

		thread = new Thread(new CountPriceTask(this, distance));
		thread.start();
	}

	public void submitOrder(TaxiOrder taxiOrder) {
		System.out.println("------submitOrder-----");
		// Without a start address nothing is sent and no dialog is shown.
		if (CommMethod.isEmpty(taxiOrder.getStartAddr())) {
			myApp.displayToast("当前无位置信息，请先定位。");
			return;
		}

		showProgressDialog();
		if (thread != null && thread.isAlive())
			thread.interrupt();

		thread = new Thread(new NewOrderTask(this));
		thread.start();

		// NewOrderTask has already started. The end address is passed to
		// compareLocalAddressForName with type "endAddr" only when its name, latitude and
		// longitude are all non-empty.
		String endAddr = taxiOrder.getEndAddr();
		String endlatiStr = taxiOrder.getEndLat();
		String endlongtiStr = taxiOrder.getEndLng();

		if (CommMethod.isEmpty(endAddr) || CommMethod.isEmpty(endlatiStr)
				|| CommMethod.isEmpty(endlongtiStr))
			return;

		AddressInfo addressInfo = new AddressInfo();
		addressInfo.setLati(endlatiStr);
		addressInfo.setLongi(endlongtiStr);
		addressInfo.setName(endAddr);
		addressInfo.setType("endAddr");

		myApp.compareLocalAddressForName(addressInfo);
	}

	// 计算路线距离
	private void searchDistance() {
		Log.e(getClass().toString(), "searchDistance");
		TaxiOrder order = myApp.getCurTaxiOrder();
		// Only the latitudes are checked. The longitude fields are assumed present whenever the
		// latitudes are, because a null would make Double.parseDouble throw.
		if (order.getStartLat() == null || order.getEndLat() == null)
			return;

		double startLati = Double.parseDouble(order.getStartLat());
		double startLongti = Double.parseDouble(order.getStartLng());
		PlanNode stNode = PlanNode.withLocation(new LatLng(startLati,
				startLongti));

		double endLati = Double.parseDouble(order.getEndLat());
		double endLongti = Double.parseDouble(order.getEndLng());
		LatLng endLocation = new LatLng(endLati, endLongti);
		PlanNode enNode = PlanNode.withLocation(endLocation);

		if (mRoutePlanSearch != null) {

			// The search is asynchronous with a distance-first driving policy. Its result arrives
			// at routePlanResultlistener, and any exception thrown while starting it is only
			// printed.
			try {
				progressBar.setVisibility(View.VISIBLE);
				distanceTv.setText("查询线路...");
				mRoutePlanSearch
						.drivingSearch((new DrivingRoutePlanOption())
								.from(stNode)
								.to(enNode)
								.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Runs two animations: a zoom-only change when zoomLevel is positive, then a move to the
	 * target at zoomLevel over durationMs. Exceptions are printed and swallowed, so a failed
	 * animation leaves the map where it was.
	 */
	public void mapAnimateTo(double latitude, double longitude, int zoomLevel,
			int durationMs) {
		try {
			if (zoomLevel > 0) {
				MapStatusUpdate status = MapStatusUpdateFactory.zoomTo(
						zoomLevel);
				if (status != null && mBaiduMap != null) {
					mBaiduMap.animateMapStatus(status);
				}
			}

			LatLng ll = new LatLng(latitude, longitude);
			MapStatus.Builder build = new MapStatus.Builder();
			MapStatus status = build.zoom(zoomLevel).target(ll).build();
			MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newMapStatus(status);
			if (statusUpdate != null && mBaiduMap != null) {
				mBaiduMap.animateMapStatus(statusUpdate, durationMs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
