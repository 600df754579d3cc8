/*
 * Shows one unfinished taxi order to the passenger: a map with the pickup marker, a panel for
 * paying or raising the fare, and buttons to cancel, finish or call the driver. The order comes
 * either as an "orderDetail" extra or is fetched by id in GetDataTask, which posts a result code
 * to the handler; handleMessage then calls setData to fill the screen. setData starts the location
 * client, and each location fix runs GetDriverInfoByTerminalTask to store the driver's position,
 * distance and elapsed time in orderDetail. A broadcast receiver, registered in onResume and
 * removed in onPause, reacts to finish, fare and driver-cancel events by decrypting the fare or
 * leaving for another screen. onCreate must assign myApp and handler before findview, because
 * findview reads the app state and may start the fetch at once.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.elratia.android.socket.ConvertUtil;
import com.elratia.android.socket.RenrenSocket;
import com.elratia.android.socket.ThreadManager;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Order;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.service.ServiceBdLocation;
import com.elratia.android.taxi.passenger.task.DesDecryptTask;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.LogUtil;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that the handler built in onCreate delivers background-task
 * messages to handleMessage on the main thread.
 */
public class StatusNoFinishOrder extends Activity implements Handler.Callback,Constant {
	private static final String LOGTAG = LogUtil.makeLogTag(StatusNoFinishOrder.class);
	/**
	 * Holds at most one progress dialog; closeWaitDialog sets it back to null, so a second close
	 * does nothing.
	 */
	private ProgressDialog dialog = null;
	private LinearLayout backLayout;
	private TextView cancelText;
	Handler handler;
	/**
	 * Order id used in the detail URL, passed to the cancel screen and parsed as an int for the
	 * socket finish message; taken from orderDetail, the "orderId" extra or the current taxi
	 * order.
	 */
	private String orderId;
	private EditText payPriceText;
	private LinearLayout paySubmitLayout;
	private Button addMoneyBtn,subMoneyBtn;
	private LinearLayout payLayout;
	private LinearLayout bottomPayLayout;
	private LinearLayout closeBottomPayLayout;
	private LinearLayout callBottomOperateLayout,finishBottomOperateLayout,cancelBottomOperateLayout;
	/**
	 * Decryption thread started by desDecryptPrice, kept so that a still-running one can be
	 * interrupted before a new one starts.
	 */
	private Thread thread;
	private LinearLayout layout11;
	private MapView mMapView;

	private BaiduMap mBaiduMap;

	/**
	 * Applied by initMyLocation, after findview has already centered the map at zoom 16.
	 */
	float curZoomLevel = 15f;
	BitmapDescriptor bdMyLocation = BitmapDescriptorFactory
			.fromResource(R.drawable.my_position);
	BitmapDescriptor bdCarLocation = BitmapDescriptorFactory
			.fromResource(R.drawable.car_position);

	private LatLng carLatlng;
	/**
	 * When set, the map status listener hides this window while the map moves and redraws it when
	 * the movement ends.
	 */
	private InfoWindow carInfoWindow;
	private Marker carMarker;

	private LocationClient mLocClient;

	private View carPopView = null;
	/**
	 * findview replaces this with the car drawable's intrinsic height in pixels, and
	 * drawCarInfoWindow lifts the bubble by that amount.
	 */
	private int carLocationHeight = 30;

	private String coorType="";
	private LocationClientOption.LocationMode mCurrentMode = LocationClientOption.LocationMode.Hight_Accuracy;
	public MyLocationListener myListener = new MyLocationListener();

	/**
	 * Seconds between location fixes; 15 becomes a 15000 ms scan span, and every fix triggers a
	 * driver info request.
	 */
	private int refreshLocalScan = 15;
    private Marker myLocationMarker;
    /**
     * Shared by the main thread, both tasks and the receiver; GetDataTask replaces it with a
     * freshly parsed Order.
     */
    private Order orderDetail;
	private TextView title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.staypayment2);
	    // Must be assigned before findview, which reads the current location and may call setData
	    // or refresh, both of which use myApp.
	    myApp = (MyApp) this.getApplication();
		// Created before findview because refresh may start GetDataTask, whose finally block sends
		// its result to this handler.
		handler = new Handler(this);
		findview();
		setListeners();
		// Only builds the receiver; it is registered in onResume, which runs after onCreate.
		initReceiver();
	}

	// 初始化我的定位图标、结点，且给其定位
	private void initMyLocation() {
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(curZoomLevel));// 设置缩放倍数
		mBaiduMap.setMyLocationEnabled(false);// 不启用位置图层
		// setData calls this method each time it runs, so every run builds and starts a new
		// client; onPause stops only the one most recently stored.
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setLocationMode(mCurrentMode);// 设置模式
		option.setCoorType(coorType);// 设置坐标类型
		option.setScanSpan(refreshLocalScan * 1000);// 设置扫描间隔时间
		option.setIsNeedAddress(true);// 设置是否需要地址信息

		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	private MyApp myApp;
	/** 初始化控件 */
	private void findview() {
		layout11 = (LinearLayout)findViewById(R.id.layout11);
		title = (TextView)findViewById(R.id.title);
		backLayout = (LinearLayout)findViewById(R.id.backLayout);
		payPriceText = (EditText)findViewById(R.id.payPriceText);
		cancelText = (TextView) findViewById(R.id.cancelText);
		payLayout = (LinearLayout)findViewById(R.id.payLayout);
		bottomPayLayout = (LinearLayout)findViewById(R.id.bottomPayLayout);
		closeBottomPayLayout = (LinearLayout)findViewById(R.id.closeBottomPayLayout);
		addMoneyBtn = (Button)findViewById(R.id.addMoneyBtn);
		subMoneyBtn = (Button)findViewById(R.id.subMoneyBtn);
		paySubmitLayout = (LinearLayout)findViewById(R.id.paySubmitLayout);
		cancelBottomOperateLayout = (LinearLayout)findViewById(R.id.cancelBottomOperateLayout);
		finishBottomOperateLayout = (LinearLayout)findViewById(R.id.finishBottomOperateLayout);
		callBottomOperateLayout = (LinearLayout)findViewById(R.id.callBottomOperateLayout);
		carPopView = super.getLayoutInflater().inflate(R.layout.popview_car,null);

		mMapView = (MapView) findViewById(R.id.bmapsView);

		// The launching intent must carry extras, because getExtras() is dereferenced without a
		// check; the extra itself may be absent, which sends control to the id path below.
		orderDetail = (Order)getIntent().getExtras().get("orderDetail");

		// 设置初始化状态的地图的缩放大小
		mBaiduMap = mMapView.getMap();

		// With a known location the map is centered on the last stored coordinates, and the pickup
		// marker is placed from the current address's latitude and longitude strings parsed as
		// doubles.
		if (myApp.getCurLocation() != null) {
			System.out.println("-------:" + myApp.getCurLocation().getLatitude() + " " + myApp.getCurLocation().getLongitude());
			LatLng defaultCenter = myApp.getLastLatiLongi();
			MapStatus mMapStatus = new MapStatus.Builder()
					.target(defaultCenter).zoom(16.0f).build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
					.newMapStatus(mMapStatus);
			mBaiduMap.setMapStatus(mMapStatusUpdate);



			// 上车点图标
            LatLng llmyLocation = new LatLng(Double.parseDouble(myApp.getCurAddressInfo().getLati()),
                    Double.parseDouble(myApp.getCurAddressInfo().getLongi()));
			OverlayOptions ooA = new MarkerOptions().position(llmyLocation)
					.icon(bdMyLocation).zIndex(9).draggable(false);
			myLocationMarker = (Marker) (mBaiduMap.addOverlay(ooA));
		} else {
			// Without a location nothing is centered or marked, and mMapView is reassigned to a
			// map view constructed with default options.
			mMapView = new MapView(StatusNoFinishOrder.this,
					new BaiduMapOptions());
		}
		// Hides every direct child of the map view that is a ZoomControls, RelativeLayout or
		// ImageView.
		int count = mMapView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls
					|| child instanceof RelativeLayout
					|| child instanceof ImageView) {
				child.setVisibility(View.INVISIBLE);
			}
		}

		//设置车辆的图标高度
		ImageView carPositionImageView = new ImageView(this);

		carPositionImageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		carPositionImageView.setImageResource(R.drawable.car_position);
		carLocationHeight = carPositionImageView.getDrawable()
				.getIntrinsicHeight();


		// A full order is shown at once; otherwise only an id is known and the order is fetched.
		// If neither is present the screen stays empty.
		if (orderDetail != null) {
			setData(orderDetail);
			orderId=orderDetail.getOrderID();
			System.out.println("orderDetail.getOrderID():" + orderDetail.getOrderID());
		} else {
			orderId = getIntent().getStringExtra("orderId");
			System.out.println("-------orderId:" + orderId);
			if (orderId != null) {
				refresh();
			}
		}
	}

	/**
	 * Runs from findview and again after each successful fetch (message 701), so every view change
	 * here must be safe to repeat.
	 */
	private void setData(Order order){
		title.setText("");
		if (!CommMethod.isEmpty(order.getBookingTime())) {
			cancelText.setText("");
		} else {
			cancelText.setText("");
		}
		if (order.getCarNum() != null) {
			title.setText(order.getCarNum());
		}
		if (!CommMethod.isEmpty(order.getDriverLat())
				&& !CommMethod.isEmpty(order.getDriverLng())) {
		}

		//支付金额,如果已支付，则不能显示支付或追加按钮
		String payStatus = orderDetail.getPayStatus();
		System.out.println("-----------payStatus:"+payStatus);
		// A pay status of "1" hides all three payment views. Otherwise the pay button shows only
		// within two hours of creation. If the date fails to parse, the button keeps its layout
		// visibility.
		if (!CommMethod.isEmpty(payStatus)&&payStatus.equals("1")) {
			payLayout.setVisibility(View.GONE);
			bottomPayLayout.setVisibility(View.GONE);
			paySubmitLayout.setVisibility(View.GONE);
		} else  if (order.getCreateDate() != null) {
			String createDateStr = order.getCreateDate();
			// 用来控制支付按钮是否显示
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			try {
				Date createDate = sdf.parse(createDateStr);
				Date now = new Date();
				// Each time is cut to whole seconds before subtracting. An order created 7201
				// seconds ago gives 7201 > 7200 and hides the button; at exactly 7200 it still
				// shows.
				long diff = now.getTime() / 1000 - createDate.getTime() / 1000;
				if (diff > 7200) {
					// 超过2小时就不显示支付按钮
					System.out.println("");
					payLayout.setVisibility(View.GONE);
				} else {
					payLayout.setVisibility(View.VISIBLE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		// Driver tracking starts only once order data is on screen, since every fix needs
		// orderDetail.
		initMyLocation();

		String carPriceOrderId = myApp.getCarPriceOrderId();
		System.out.println("---noFinishOrder carPriceOrderId:" + carPriceOrderId);
		// A fare recorded in the app before this screen existed is handled here once: the id is
		// cleared first, so later setData runs skip it.
		if (carPriceOrderId != null) {
			System.out.println("---noFinishOrder carPriceOrderId 22:" + carPriceOrderId);
			TaxiOrder curOrder = myApp.getCurTaxiOrder();
			myApp.setCarPriceOrderId(null);
			if (curOrder != null && !CommMethod.isEmpty(curOrder.getOrderCode())) {
				// If no order was loaded, a bare Order carrying only the current taxi order's code
				// is made so that payment and finishing have an id.
				if (orderDetail == null) {
					orderDetail = new Order();
					orderDetail.setOrderID(curOrder.getOrderCode());
					orderId = curOrder.getOrderCode();
				}
				desDecryptPrice();
			}
		}
	}

	/**
	 * 回取订单明细
	 */
	private void refresh(){
		// Without network the fetch is skipped with a toast, and the screen keeps whatever it
		// already shows.
		if(!myApp.isNetworkAvailable()){
			myApp.displayToast(getResources().getString(R.string.no_network));
			return;
		}
		new GetDataTask().execute();
		// Cancelling this dialog finishes the activity, so backing out of the load leaves the
		// screen.
		showWaitDialog("");
	}

	/** 初始化监听器 */
	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatusNoFinishOrder.this.finish();
			}
		});
		payLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps the pay button for the bottom pay panel; closeBottomPayLayout swaps them
				// back.
				payLayout.setVisibility(View.INVISIBLE);
				bottomPayLayout.setVisibility(View.VISIBLE);
			}
		});
		closeBottomPayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payLayout.setVisibility(View.VISIBLE);
				bottomPayLayout.setVisibility(View.INVISIBLE);
			}
		});
		addMoneyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("---------addMoneyBtn-------");
				// Adds one to the typed amount, so "12" becomes 13 before formatting. Empty text
				// is ignored, and non-numeric text makes Double.parseDouble throw
				// NumberFormatException.
				String priceStr = payPriceText.getText().toString();
				if(!CommMethod.isEmpty(priceStr)){
					double price = Double.parseDouble(priceStr)+1;
					payPriceText.setText(""+CommMethod.convertMoney1StringCN(price));
				}
			}
		});
		subMoneyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("---------subMoneyBtn-------");
				String priceStr = payPriceText.getText().toString();
				if(!CommMethod.isEmpty(priceStr)){
					double price = Double.parseDouble(priceStr)-1;
					// The decrease is applied only if the result stays above zero: "1" would give
					// 0 and leaves the field unchanged, while "1.5" gives 0.5 and is accepted.
					if(price>0){
						payPriceText.setText(""+CommMethod.convertMoney1StringCN(price));
					}
				}
			}
		});
		paySubmitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String priceStr = payPriceText.getText().toString();
				if(!CommMethod.isEmpty(priceStr)){
					// Checks run in order: money format, then zero, then a ceiling of 1000. Only
					// an amount passing all three, with an order present, opens the payment
					// screen.
					if(!CommMethod.isMoney(priceStr)){
						myApp.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
						return;
					}
					double price = Double.parseDouble(priceStr);
					if(price==0){
						myApp.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
						return;
					}
					if(price>=1000){
						myApp.displayToast("");
						return;
					}

					if(orderDetail!=null){
						Intent i = new Intent(StatusNoFinishOrder.this, WallectPayWayActivity.class);
						i.putExtra("payPrice",priceStr);
						i.putExtra("payModel","taxi_price");
						i.putExtra("orderId", orderDetail.getOrderID());
						// Request code 910 is handled in onActivityResult, where a "success"
						// payResult reloads the order.
						startActivityForResult(i, 910);
					}
				}else{
					myApp.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
					return;
				}


			}
		});
		cancelBottomOperateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(StatusNoFinishOrder.this, NoGetOnReasonActivity.class);
				System.out.println("Activitystaypayment2===orderId:"+orderId);
				i.putExtra("orderId", orderId);
				// Request code 911: when the cancel-reason screen returns RESULT_OK, this screen
				// also finishes with RESULT_OK.
				startActivityForResult(i, 911);

			}
		});
		finishBottomOperateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!CommMethod.isEmpty(orderId)){
					// doFinishOrder parses orderId as an int, so it runs only for a non-empty id.
					doFinishOrder();
				}else{
					myApp.displayToast("");
				}
			}
		});

		callBottomOperateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(orderDetail!=null&&!CommMethod.isEmpty(orderDetail.getContactMobile())){
					callDriver(orderDetail.getContactMobile());
				}

			}
		});
		// The car bubble is tied to screen coordinates, so it is hidden when the map starts moving
		// and drawn again at the new projection when the movement ends.
		BaiduMap.OnMapStatusChangeListener onMapStatusChangelistener = new BaiduMap.OnMapStatusChangeListener(){
			@Override
			public void onMapStatusChangeStart(MapStatus status) {
				if(carInfoWindow!=null){
					Log.d("TAXI_PASSENGER", "remove carInfoWindow----");
					mBaiduMap.hideInfoWindow();
				}
			}
			@Override
			public void onMapStatusChange(MapStatus status) {
				Log.d("TAXI_PASSENGER", "onMapStatusChange");
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				Log.d("TAXI_PASSENGER", "onMapStatusChangeFinish");
				if(carInfoWindow!=null){
					drawCarInfoWindow();
				}
			}
		};
		mBaiduMap.setOnMapStatusChangeListener(onMapStatusChangelistener);
	}

	@Override
	protected void onPause() {
		// Stops location updates while the screen is hidden; setData restarts them by creating a
		// new client.
		if (mLocClient != null) {
			mLocClient.stop();
		}
		mMapView.onPause();
		super.onPause();
		// Pairs with the registration in onResume, so each pause and resume cycle adds and removes
		// the receiver once.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onResume() {
		Log.d("TAXI_PASSENGER", "onResume");
		mMapView.onResume();
		super.onResume();
		registerReceiver();
	}

	public Handler getHandler() {
		return handler;
	}

	protected void showWaitDialog(String title) {
		dialog = ProgressDialog.show(this, null, title);
		dialog.setCancelable(true);
		// Cancelling any wait dialog, not just the loading one, finishes the activity.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				StatusNoFinishOrder.this.finish();
			}
		});
	}

	protected void closeWaitDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// 701 means the order was parsed, 703 is the fetch's default when nothing better was set,
		// and 708 means the server returned a non-empty Result. The other codes are not sent
		// anywhere in this class.
		switch (msg.what) {
		case 701:
			closeWaitDialog();

			if(orderDetail!=null){
				setData(orderDetail);
			}
			break;

		case 703:
			myApp.displayToast("");
			closeWaitDialog();
			break;
		case 708:
			{
				closeWaitDialog();
				myApp.displayToast("");
				String lastOrderId = myApp.getLastOrderId();
				if(lastOrderId!=null){
					// orderId must be non-null here; the app's last order id is cleared only when
					// it matches this order.
					if(orderId.equals(lastOrderId)){
						myApp.setLastOrderId(null);
					}
				}
				finish();
				break;
			}
		case 20007:
			closeWaitDialog();
			// Fills the pay panel with the current taxi order's price, or "0" when there is none,
			// and opens it.
			payLayout.setVisibility(View.INVISIBLE);
			TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
			if(taxiOrder!=null){
				payPriceText.setText(""+taxiOrder.getPrice());
			}else{
				payPriceText.setText("0");
			}
			bottomPayLayout.setVisibility(View.VISIBLE);
			break;
		case 20008:
			closeWaitDialog();
			break;
		case 10000:
			closeWaitDialog();
			myApp.displayToast("");
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well; for a plain
		// Handler(this) that does nothing.
		return false;
	}

	private void doFinishOrder(){
		// The socket is owned by the location service's thread manager; with no manager or no
		// socket the dialog is closed and nothing is sent.
		ThreadManager threadManager = ServiceBdLocation.getSocketThreadManager();
		Socket mSocket = null;
		showWaitDialog("");
		if (threadManager != null) {
			mSocket = threadManager.getSocket();
		}
		if (mSocket != null) {
			// The order id is parsed as an int, so a non-numeric id throws NumberFormatException;
			// ConvertUtil then turns it into bytes and a hex string.
			String operateId = ConvertUtil.bytesToHexString(ConvertUtil
					.intToByte4(Integer.parseInt(orderId)));

			boolean result = RenrenSocket.finishOrder(mSocket, operateId,myApp);
			// On a successful send the dialog stays open until the "finish_order" broadcast closes
			// it.
			if (!result) {
				closeWaitDialog();
			}
		} else {
			closeWaitDialog();
		}
	}

	private BroadcastReceiver receiver;
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// 阅读完成订单返回信息
				if (action.equals("finish_order")) {
					closeWaitDialog();
					String result = intent.getStringExtra("result");
					// Result "00" clears the matching last order id, reports RESULT_OK, finishes
					// and opens the evaluation screen. orderDetail must be non-null, because it is
					// converted with toTaxiOrder.
					if (result.equals("00")) {
						String lastOrderId = myApp.getLastOrderId();
						if(lastOrderId!=null){
							if(orderId.equals(lastOrderId)){
								myApp.setLastOrderId(null);
							}
						}
						Intent intentData = new Intent();
						StatusNoFinishOrder.this.setResult(Activity.RESULT_OK, intentData);
						StatusNoFinishOrder.this.finish();

						Intent i = new Intent(StatusNoFinishOrder.this, EvaluationAddActivity.class);
						i.putExtra("orderDetail", orderDetail.toTaxiOrder());
			    		startActivity(i);
					} else if (result.equals("01")) {
						myApp.displayToast("");
					} else if (result.equals("02")){
						myApp.displayToast("");
					}
				}
				// 收到车费，解密金额
				else if (action.equals("receive_car_price")) {
					// The fare has arrived elsewhere, so the encrypted price is decrypted on a
					// background thread.
					desDecryptPrice();
				}
				else if (action.equals("receive_driver_cancel_order")) {
					String lastOrderId = myApp.getLastOrderId();
					if(lastOrderId!=null){
						if(orderId.equals(lastOrderId)){
							myApp.setLastOrderId(null);
						}
					}
					StatusNoFinishOrder.this.finish();

					// Launched with request code 913 from an activity that has already called
					// finish.
					Intent i = new Intent(StatusNoFinishOrder.this, DriverCancelOrderActivity.class);
					i.putExtra("order",orderDetail.toTaxiOrder());
					startActivityForResult(i,913);

				}

				else if (action.equals("receive_driver_finish_order")) {
					// This local orderId shadows the field, so the last-order check and the next
					// screen use the id carried by the broadcast, not this screen's id.
					String orderId = intent.getStringExtra("orderId");
					String lastOrderId = myApp.getLastOrderId();
					if(lastOrderId!=null){
						if(orderId.equals(lastOrderId)){
							myApp.setLastOrderId(null);
						}
					}
					StatusNoFinishOrder.this.finish();

					Intent i = new Intent(StatusNoFinishOrder.this,StatusFinishOrder.class);
					i.putExtra("orderId", orderId);
					startActivity(i);
				}
			}
		};
	}

	/**
	 * 注冊广播
	 */
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("finish_order");
		intentFilter.addAction("receive_car_price");
		intentFilter.addAction("receive_driver_cancel_order");
		intentFilter.addAction("receive_driver_finish_order");
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * 画车辆的气泡
	 */
	private void drawCarInfoWindow() {
		System.out.println("=====draw()==");
		if (carLatlng != null && carPopView != null) {
			// Projects the car to screen space, moves the point up by the icon height and projects
			// it back, so the bubble sits above the icon. A car drawn at y=400 with a 30-pixel
			// icon anchors the bubble at y=370.
			Point carPoint = mBaiduMap.getProjection().toScreenLocation(
					carLatlng);
			carPoint.y = carPoint.y - carLocationHeight;
			LatLng llInfo = mBaiduMap.getProjection()
					.fromScreenLocation(carPoint);
			carInfoWindow = new InfoWindow(carPopView,
					llInfo, null);
			if (carInfoWindow != null) {
				mBaiduMap.showInfoWindow(carInfoWindow);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 911) {
			if (resultCode == Activity.RESULT_OK) {
				Intent intentData = new Intent();
				StatusNoFinishOrder.this.setResult(Activity.RESULT_OK, intentData);
				StatusNoFinishOrder.this.finish();
			}
		}  else if(requestCode == 910){
			if (resultCode ==RESULT_OK) {
				// data must be non-null and carry a payResult extra, since both are dereferenced
				// directly.
				String payResult = data.getStringExtra("payResult");
				if(payResult.equals("success")){
					refresh();
				}
			}
		}

	}

	/**
     * 使用Thread执行车费解密，在内部调用结束刷新页面
     */
	public void desDecryptPrice(){
		// Requires a current taxi order in the app, because its encrypted price is read without a
		// null check.
		if(!myApp.isNetworkAvailable()){
			myApp.displayToast(getResources().getString(R.string.no_network));
			return;
		}
		showWaitDialog("");
		if (thread != null && thread.isAlive()) {
			// interrupt only signals the old thread and does not wait for it, so both threads may
			// run for a short time.
			thread.interrupt();
        }
		TaxiOrder order = myApp.getCurTaxiOrder();
		thread = new Thread(new DesDecryptTask(StatusNoFinishOrder.this,order.getPriceDecrypt(),"StatusNoFinishOrder"));
		thread.start();
	}

	/**
	 * 联系司机
	 */
	public void callDriver(final String tel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(StatusNoFinishOrder.this);
		builder.setMessage("\ufffd\ufffd\ufffd\ufffd" + tel + "\ufffd\ufffd");
		builder.setTitle("");
		builder.setPositiveButton("拨打",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// ACTION_CALL dials at once without the dialer screen, which needs the
						// CALL_PHONE permission.
						Intent intent = new Intent("android.intent.action.CALL",
								Uri.parse("tel:" + tel));
						startActivity(intent);
					}
				});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Reports only through the handler: doInBackground always returns null and no onPostExecute is
	 * defined.
	 */
	private class GetDataTask extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {
			HttpClient httpclient = new DefaultHttpClient();
			myApp.getCurPassenger();
			String url = getResources().getString(R.string.api_http_url);
			url += "&module=Order&action=GetSignalOrderDetail&orderID="+orderId;
			Log.d("TAXI_PASSENGER", "url:"+url);
			HttpGet request = new HttpGet(url);
			Message msg = new Message();
			// Set to 703 before the request, so an empty response, a missing Msg or any exception
			// still ends with 703, because the finally block always sends msg.
			msg.what = 703;
			try {
				String response = null;
				ResponseHandler<String> handle = new BasicResponseHandler();
				// BasicResponseHandler throws for HTTP status codes of 300 and above, which lands
				// in the IOException branch and so sends 703.
				response = httpclient.execute(request, handle);
				Log.d("TAXI_PASSENGER", "response text------------:"+response);
				if (response != null) {
					response = response.trim();
					if (!response.equals("")) {
						JSONObject jsonObj = new JSONObject(response);
						String result="";
						if(jsonObj.has("Result")){
							result=jsonObj.getString("Result");
						}
						// If Result is absent or blank, Msg is parsed into a new Order and 701
						// follows. Any other Result value sends 708, which finishes the screen.
						if(result.equals("")){
							if(jsonObj.has("Msg")){
								JSONObject orderObj = jsonObj.getJSONObject("Msg");
								// Assigned on the background thread and read on the main thread
								// when 701 arrives.
								orderDetail = new Order(orderObj);
								msg.what = 701;
							}
						}else{
							msg.what = 708;
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			}catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				handler.sendMessage(msg);
			}
			return null;
		}
	}


	/**
	 * Its results are only written into orderDetail; nothing is sent to the handler and no view is
	 * updated here.
	 */
	private class GetDriverInfoByTerminalTask extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... paramsTemp) {
			HttpClient httpclient = new DefaultHttpClient();
			String httpUrl = getResources().getString(R.string.api_http_url);
			HttpPost httpRequest = new HttpPost(httpUrl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("module", "Order"));
			params.add(new BasicNameValuePair("action", "GetDriverInfoByTerminal"));
			params.add(new BasicNameValuePair("driversID", ""));
			params.add(new BasicNameValuePair("terminal", ""));
			params.add(new BasicNameValuePair("", orderDetail.getCarNum()));

			// Builds a query-string copy of the parameters just for the log; the request itself
			// sends them as a UTF-8 form body.
			for (NameValuePair pair : params) {
				httpUrl += "&" + pair.getName() + "=" + pair.getValue();
			}
			System.out.println(httpUrl);
			try {
				HttpEntity httpentity = new UrlEncodedFormEntity(params,
						"utf-8");
				httpRequest.setEntity(httpentity);
				HttpResponse httpResponse = httpclient
						.execute(httpRequest);
				// Any status other than 200 is ignored, and a Result of "Failed" stops processing
				// before Msg is read.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String response = EntityUtils.toString(httpResponse
							.getEntity());
					Log.i("response", response);

					if (response != null) {
						response = response.trim();
						if (!response.equals("")) {
							JSONObject jsonObj = new JSONObject(response);
							String result=jsonObj.getString("Result");
							if(result.equals("Failed")){
								return null;
							}

							if(jsonObj.has("Msg")){
								JSONObject orderObj = jsonObj.getJSONObject("Msg");
								// A missing Latitude or Longitude stays at 0.0 in the distance
								// calculation, and the stored driver coordinate is left unchanged.
								double latiDouble=0.0;
								if(orderObj.has("Latitude")){
									String latitudeStr = orderObj.getString("Latitude");
									latiDouble=Double.parseDouble(latitudeStr);
									orderDetail.setDriverLat(latitudeStr);
								}
								double longiDouble=0.0;
								if(orderObj.has("Longitude")){
									String longiStr = orderObj.getString("Longitude");
									longiDouble=Double.parseDouble(longiStr);
									orderDetail.setDriverLng(longiStr);
								}

								double distanceDouble = myApp.getShortDistance(longiDouble,latiDouble,myApp.getCurLocation().getLongitude(), myApp.getCurLocation().getLatitude());
								// The cast drops the fraction, so 1234.7 is stored as "1234".
								orderDetail.setTaxiStandDistance(""+(int)distanceDouble);


								Date createDate = CommMethod.convertStrToDate(orderDetail.getCreateDate(),"yyyy/MM/dd HH:mm:ss");
								Date now=new Date();

								if(!CommMethod.isEmpty(orderDetail.getEndDate())){
									now=CommMethod.convertStrToDate(orderDetail.getEndDate(),"yyyy/MM/dd HH:mm:ss");
								}
								// Elapsed whole minutes from creation to the end date, or to now
								// if there is no end date; an order that ended 95 minutes after
								// creation gives 95.
								long timeLong = (now.getTime()-createDate.getTime())/(1000*60);
								String OrderAttritute = orderDetail.getOrderAttritute();
								// For attribute "2" orders whose booking time is already before
								// the reference time, elapsed time is reported as 0.
								if(OrderAttritute!=null && OrderAttritute.equals("2")) {
									if(!CommMethod.isEmpty(orderDetail.getBookingTime())) {
										Date bookTime = CommMethod.convertStrToDate(orderDetail.getBookingTime(), "yyyy/MM/dd HH:mm:ss");
										if (bookTime != null) {
											if (bookTime.before(now)) {
												timeLong = 0;
											}
										}
									}
								}
								System.out.println("---timeLong:"+timeLong);
								orderDetail.setUsedTime(""+timeLong);
							}

						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	// /// 以下为百度地图，定位实现 /////////////////////////////////////////////////////////////
	public class MyLocationListener implements BDLocationListener {
		/**
		 * Each fix, every refreshLocalScan seconds, starts a new driver info request, provided an
		 * order is loaded and the network is up.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.i(LOGTAG,"statusnoFinish \ufffd\ufffd\u03bb\ufffd\ufffd\ufffd\ufffd location=="+location);
			Log.i(LOGTAG,"location.getLongitude()=="+location.getLongitude());
			Log.i(LOGTAG,"location.getLatitude()=="+location.getLatitude());
			if (location == null || mMapView == null)
				return;
			if(!myApp.isNetworkAvailable()){
				return;
			}

			if(orderDetail!=null) {
				new GetDriverInfoByTerminalTask().execute();
			}
		}
	}

}
