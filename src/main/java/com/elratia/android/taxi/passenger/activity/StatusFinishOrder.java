/*
 * Shows the details of one finished taxi order. The order is loaded from the HTTP API in a
 * background AsyncTask, which posts a Message back to handleMessage on the UI thread;
 * handleMessage fills the views through setData. For an order whose status is "3" it then fetches
 * the trip's history track, and if no track points come back and the order has no rating yet, it
 * opens the evaluation screen. Click handlers let the passenger adjust and submit a payment
 * amount, call the driver, file a complaint, rate the order and toggle the driver's store state;
 * those store requests run on the shared thread field. The dialog field is shared by both dialog
 * helper pairs, and isParentRefresh decides whether the calling screen is told to reload.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Order;
import com.elratia.android.taxi.passenger.entity.Track;
import com.elratia.android.taxi.passenger.task.AbolirDriverStoreTask;
import com.elratia.android.taxi.passenger.task.GetEvaluationTask;
import com.elratia.android.taxi.passenger.task.StoreDriversTask;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单详情
 * 
 */
public class StatusFinishOrder extends Activity implements Handler.Callback,Constant{
	/**
	 * One dialog slot shared by showWaitDialog/closeWaitDialog and
	 * showProgressDialog/closeProgressDialog, so closing through either pair dismisses whichever
	 * dialog is showing.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Created in onCreate on the UI thread, so messages sent from the background tasks are handled
	 * on the UI thread by handleMessage.
	 */
	Handler handler;
	private Button addMoneyBtn, subMoneyBtn;
	private LinearLayout backLayout,payLayout,bottomPayLayout,paySubmitLayout,closeBottomPayLayout,collectLayout,callLayout,complaintlayout,evaluationAddLayout,layout11,timeKMLayout;
	private ImageView collectImage;
	private MapView mMapView = null;
	private EditText payPriceText;
	/**
	 * Read-only detail fields that setData fills from orderDetail; feescaleText also opens the
	 * fare screen when clicked.
	 */
	private TextView feescaleText,startAddrText,name,carNumText,orderDateText,endAddrText,bookingTimeText,useTimeText,taxiStandDistanceText,payStatusText,
	evaluationText;
	private MyApp myApp;
	/**
	 * Marker icons loaded once when the activity is constructed; only bdMyLocation and final_end
	 * are used in this class.
	 */
	BitmapDescriptor bdMyLocation = BitmapDescriptorFactory.fromResource(R.drawable.my_position);
	BitmapDescriptor bdCarLocation = BitmapDescriptorFactory.fromResource(R.drawable.car_position);
	BitmapDescriptor start = BitmapDescriptorFactory.fromResource(R.drawable.start);
	BitmapDescriptor end = BitmapDescriptorFactory.fromResource(R.drawable.final_end);
	/**
	 * Drawing position for the driver popup; drawCarInfoWindow returns early while it is null.
	 */
	private LatLng carLatlng;
	private InfoWindow carInfoWindow;
	/**
	 * Starts at 30 and is replaced in findview by the intrinsic pixel height of the final_end
	 * drawable, which lifts the popup above the marker.
	 */
	private int carLocationHeight = 30;
	/**
	 * Set from the launching intent and then replaced by GetDataTask on a background thread; the
	 * UI reads it only after the 701 message arrives.
	 */
	private Order orderDetail;
	private String orderId;
	private BaiduMap mBaiduMap;
	/**
	 * Holds the last started store, unstore or evaluation request so that a newer request can
	 * interrupt one that is still running.
	 */
	Thread thread;
	private View carPopView = null;
	/**
	 * Becomes true once the store state changes here, so the back button returns RESULT_OK and the
	 * caller can reload its list.
	 */
	private boolean isParentRefresh = false;
	private LinearLayout bookingTimeLayout;
	/**
	 * Filled by GetHistoryTrackTask and checked in the 1380 case to decide whether to open the
	 * evaluation screen.
	 */
	private List<Track> listtracks;
	private TextView title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.staypayment);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		findview();
		setListeners();

		// Must run after findview, because findview assigns mMapView; every direct map child that
		// is a ZoomControls, RelativeLayout or ImageView is hidden.
		int count = mMapView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls||child instanceof RelativeLayout||child instanceof ImageView) {
				child.setVisibility(View.INVISIBLE);
			}
		}

	}

	private void findview() {
		callLayout =(LinearLayout) findViewById(R.id.callLayout);
		complaintlayout=(LinearLayout) findViewById(R.id.complaintlayout);
		evaluationAddLayout=(LinearLayout) findViewById(R.id.evaluationAddLayout);

		title=(TextView) findViewById(R.id.title);

		backLayout=(LinearLayout) findViewById(R.id.backLayout);

		payPriceText=(EditText) findViewById(R.id.payPriceText);

		payLayout=(LinearLayout) findViewById(R.id.payLayout);
		bottomPayLayout=(LinearLayout) findViewById(R.id.bottomPayLayout);
		closeBottomPayLayout=(LinearLayout) findViewById(R.id.closeBottomPayLayout);

		addMoneyBtn=(Button) findViewById(R.id.addMoneyBtn);
		subMoneyBtn=(Button) findViewById(R.id.subMoneyBtn);
		paySubmitLayout=(LinearLayout) findViewById(R.id.paySubmitLayout);

		mMapView = (MapView) findViewById(R.id.bmapsView);
		 // The order passed by the caller, if any; when it is absent, the plain "orderId" extra is
		 // used further down.
		 orderDetail=(Order) getIntent().getExtras().get("orderDetail");

		carPopView = super.getLayoutInflater().inflate(
				R.layout.popview_car, null);//司机浮窗


		collectLayout =(LinearLayout) findViewById(R.id.collectLayout);
		collectImage=(ImageView) findViewById(R.id.collectImage);

		name=(TextView) findViewById(R.id.nameText);
		carNumText=(TextView) findViewById(R.id.carNumText);
		orderDateText=(TextView) findViewById(R.id.orderDateText);
		startAddrText=(TextView) findViewById(R.id.startAddrText);
		endAddrText=(TextView) findViewById(R.id.endAddrText);

		bookingTimeText=(TextView) findViewById(R.id.bookingTimeText);
		bookingTimeLayout=(LinearLayout) findViewById(R.id.bookingTimeLayout);
		timeKMLayout=(LinearLayout) findViewById(R.id.timeKMLayout);
	
		feescaleText=(TextView) findViewById(R.id.feescaleText);


		payStatusText=(TextView) findViewById(R.id.payStatusText);
		evaluationText=(TextView) findViewById(R.id.evaluationText);
		useTimeText=(TextView) findViewById(R.id.useTimeText);
		taxiStandDistanceText=(TextView) findViewById(R.id.taxiStandDistanceText);

		// 获取地图控件引用
		mBaiduMap = mMapView.getMap();
		// The map is centred and marked only when the app already knows a location; the centre
		// comes from getLastLatiLongi, while the marker uses the parsed latitude and longitude
		// strings of the current address info.
		if (myApp.getCurLocation() != null) {
			// 定义地图状态
			System.out.println("-------:"+myApp.getCurLocation().getLatitude()+" "+myApp.getCurLocation().getLongitude());
			LatLng defaultCenter = myApp.getLastLatiLongi();
			MapStatus mMapStatus = new MapStatus.Builder()
			.target(defaultCenter).zoom(16).build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
			.newMapStatus(mMapStatus);
			mBaiduMap.setMapStatus(mMapStatusUpdate);

			LatLng llmyLocation = new LatLng(Double.parseDouble(myApp.getCurAddressInfo().getLati()),
					Double.parseDouble(myApp.getCurAddressInfo().getLongi()));
			// 构建Marker图标
			OverlayOptions ooA = new MarkerOptions().position(llmyLocation).icon(bdMyLocation)
			.zIndex(9).draggable(false);
			// 在地图上添加Marker，并显示
			mBaiduMap.addOverlay(ooA);

		} else {
			// Without a known location, the field points to a new MapView that is not in the
			// layout; mBaiduMap still refers to the map of the inflated view.
			mMapView = new MapView(this, new BaiduMapOptions());
		}

		//加载一个临时的ImageView获取图层高度等信息
		ImageView carPositionImageView = new ImageView(this);
		carPositionImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		carPositionImageView.setImageResource(R.drawable.final_end);
		// The image is never attached to a window; it only gives access to the drawable's size.
		// For example, a 40-pixel-high icon makes carLocationHeight 40.
		carLocationHeight = carPositionImageView.getDrawable().getIntrinsicHeight();//获取图标的高度

		if(orderDetail!=null){
			System.out.println("orderDetail.getOrderID():"+orderDetail.getOrderID());
			Log.i("",orderDetail.getCreateDate());
			orderId=orderDetail.getOrderID();
		}else{
			orderId=getIntent().getStringExtra("orderId");
		}
		
		// A network load starts only when an order id was found from either source.
		if(orderId!=null){
			refresh();
		}

	}	
	/**
	 * Copies the fields of orderDetail into the views and sets which layouts are visible from the
	 * booking, payment and rating state. It is called again after each store toggle to swap the
	 * icon.
	 */
	private void setData(Order order){
		name.setText(orderDetail.getDriverName());
		carNumText.setText(orderDetail.getCarNum());
		orderDateText.setText(orderDetail.getCreateDate());
		startAddrText.setText(orderDetail.getStartAddr());
		endAddrText.setText(orderDetail.getEndAddr());
		if(!CommMethod.isEmpty(orderDetail.getCarNum())){
			title.setText(orderDetail.getCarNum());
		}

		// Without a booking time, the used-time and distance row is shown; with one, the booking
		// time is shown instead.
		if(CommMethod.isEmpty(orderDetail.getBookingTime())){
			bookingTimeLayout.setVisibility(View.GONE);
			timeKMLayout.setVisibility(View.VISIBLE);
		}else{
			bookingTimeText.setText(orderDetail.getBookingTime());
			bookingTimeLayout.setVisibility(View.VISIBLE);
			timeKMLayout.setVisibility(View.GONE);
		}

		if(!CommMethod.isEmpty(orderDetail.getUsedTime())){
			String useTimeStr="";
			try{
				// The used time is taken as seconds and reduced to whole minutes by integer
				// division, so "150" gives 2. A non-numeric value leaves the text empty.
				int useTimeint=Integer.parseInt(orderDetail.getUsedTime())/60;
				useTimeStr=useTimeint+"\ufffd\ufffd";
			}catch (NumberFormatException e) {
				e.printStackTrace();
			}

			useTimeText.setText(useTimeStr);
		}

		if(!CommMethod.isEmpty(orderDetail.getTaxiStandDistance())){
			taxiStandDistanceText.setText(orderDetail.getTaxiStandDistance()+"\ufffd\ufffd\ufffd\ufffd");
		}

		if(orderDetail.isStore()){
			collectImage.setImageResource(R.drawable.collect_record);
		}else{
			collectImage.setImageResource(R.drawable.no_collect_record);
		}

		


		title.setText(order.getCarNum());



		String payStatus=orderDetail.getPayStatus();
		// The amount is shown only when there is a pay status other than "0"; otherwise the text
		// is cleared.
		if(!CommMethod.isEmpty(orderDetail.getPayStatus())&&(!orderDetail.getPayStatus().equals("0"))){
			payStatusText.setText(""+orderDetail.getAmount()+"");
		}else{
			payStatusText.setText("");
		}


		// Status "1" hides all three payment layouts; any other status keeps them, subject to the
		// age check below.
		if(!CommMethod.isEmpty(payStatus)&&payStatus.equals("1")){//已支付
			payLayout.setVisibility(View.GONE);

			bottomPayLayout.setVisibility(View.GONE);

			paySubmitLayout.setVisibility(View.GONE);
		}else{//未支付
			if(order.getCreateDate()!=null){
			  String createDateStr=order.getCreateDate();
			  SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");  
			  Date createDate;
			try {
				createDate = format.parse(createDateStr);
				Date now=new Date();
				// Compares whole seconds. An order created at 10:00:00 and viewed at 12:00:01 is
				// 7201 seconds old, more than 2*60*60 = 7200, so the pay entry is hidden. A date
				// that does not match yyyy/MM/dd HH:mm:ss only logs the parse error.
				if(now.getTime()/1000-createDate.getTime()/1000>2*60*60){
					System.out.println("");
					payLayout.setVisibility(View.GONE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}  
			  
			}
		
		}
		// A non-empty level means the order is already rated, so the evaluation label turns gray;
		// the evaluation click handler also refuses to open in that case.
		if(!CommMethod.isEmpty(orderDetail.getLevel())){
			evaluationText.setTextColor(getResources().getColor(R.color.gray_color));

		}

	}

	/**
	 * Starts GetDataTask and shows a cancelable wait dialog; cancelling that dialog finishes the
	 * activity. With no network, only a toast is shown.
	 */
	private void refresh() {
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			new GetDataTask().execute();

			showWaitDialog("");
		}
	}
	private void setListeners(){

		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("=====isParentRefresh:"+isParentRefresh);
				if(isParentRefresh){
					Intent intentData = new Intent();
					setResult(RESULT_OK,intentData);  
				}

				finish();
			}
		});

		payLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The pay entry and the bottom pay panel swap visibility; closeBottomPayLayout
				// below reverses this.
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
				String priceStr=payPriceText.getText().toString();
				if(!CommMethod.isEmpty(priceStr)){
					// Adds one unit to the parsed amount and writes it back through
					// convertMoney1StringCN. An empty field is left unchanged.
					double price=Double.parseDouble(priceStr)+1;

					payPriceText.setText(CommMethod.convertMoney1StringCN(price));
				}


			}
		});


		subMoneyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("---------subMoneyBtn-------");
				String priceStr=payPriceText.getText().toString();
				if(!CommMethod.isEmpty(priceStr)){
					double price=Double.parseDouble(priceStr)-1;
					// The decrement is applied only while the result stays above zero: "1.5"
					// becomes 0.5, but "1" stays at 1.
					if(price>0){
						payPriceText.setText(CommMethod.convertMoney1StringCN(price));
					}

				}

			}
		});

		paySubmitLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String priceStr=payPriceText.getText().toString();
				if(!CommMethod.isEmpty(priceStr)){
					// The amount must pass isMoney, be non-zero and be below 1000; only then does
					// the wallet payment screen open with request code 910, which onActivityResult
					// handles.
					if(!CommMethod.isMoney(priceStr)){
						myApp.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
					}else{
						double price=Double.parseDouble(priceStr);
						if(price==0){
							myApp.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
						}else if(price>=1000){
							myApp.displayToast("");
						}else{
							Intent i = new Intent(StatusFinishOrder.this,WallectPayWayActivity.class);
							i.putExtra("payPrice", priceStr);
							i.putExtra("payModel", "taxi_price");
							i.putExtra("orderId", orderId);
							startActivityForResult(i,910);	    
						}
					}
				}else{
					myApp.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				}


			}
		});

		callLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(orderDetail!=null){
					if(!CommMethod.isEmpty(orderDetail.getContactMobile())){	
						callDriver(orderDetail.getContactMobile());
					}
				}
			}

		});
		complaintlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						StatusFinishOrder.this,ComplaintActivity.class);
				intent.putExtra("orderDetail",orderDetail);

				startActivity(intent);
			}

		});
		evaluationAddLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The evaluation screen opens only for an unrated order. A RESULT_OK from request
				// 40111 finishes this activity.
				if(orderDetail!=null&&CommMethod.isEmpty(orderDetail.getLevel())){
					Intent intent = new Intent(
							StatusFinishOrder.this,EvaluationAddActivity.class);
					intent.putExtra("orderDetail",orderDetail.toTaxiOrder());

					startActivityForResult(intent,40111);
				}
			}

		});
		feescaleText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(StatusFinishOrder.this,Activitycharge.class);
				startActivity(intent);
			}
		});
		collectLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(orderDetail!=null){
					System.out.println("\ufffd\u0572\ufffd \u02fe\ufffd\ufffd driverId:"+orderDetail.getDriversID());
				}

				// The toggle follows the current isStore flag: a stored driver is unstored,
				// otherwise stored. The flag itself is changed only by the 41101 and 41103 cases
				// in handleMessage.
				if(orderDetail!=null&&!CommMethod.isEmpty(orderDetail.getDriversID())){
					if(orderDetail.isStore()){
						abolirDriverStore(orderDetail.getDriversID());
					}else{
						storeDrivers(orderDetail.getDriversID());
					}
				}else{
					myApp.displayToast("");
				}
			}

		});




		BaiduMap.OnMapStatusChangeListener onMapStatusChangelistener = new BaiduMap.OnMapStatusChangeListener() {
			public void onMapStatusChange(MapStatus status) {
				Log.d("TAXI_PASSENGER", "onMapStatusChange");
			}
			// When a pan or zoom ends, the popup is redrawn, because its position depends on
			// screen coordinates that have changed; it is hidden at the start of each change.
			public void onMapStatusChangeFinish(MapStatus status) {
				Log.d("TAXI_PASSENGER", "onMapStatusChangeFinish");

				if(carInfoWindow!=null){
					drawCarInfoWindow();
				}

			}
			public void onMapStatusChangeStart(MapStatus status) {
				mBaiduMap.hideInfoWindow();
			}


		};
		mBaiduMap.setOnMapStatusChangeListener(onMapStatusChangelistener);
	}
	/**
	 * 获取历史轨迹
	 */
	public void GetTrack(){
		new GetHistoryTrackTask().execute();
	}

	/**
	 * Gives code that holds this activity access to the UI-thread handler.
	 */
	public Handler getHandler() {
		return handler;
	}
	/**
	 * The wait dialog finishes the activity when cancelled, so backing out of the initial load
	 * also leaves the screen.
	 */
	protected  void showWaitDialog(String title) {
		dialog = ProgressDialog.show(this, null,
				title);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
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
		switch (msg.what) {
		case 202:
			closeProgressDialog();
			myApp.displayToast("");
			break;
		case 701:
			if(orderDetail!=null){
				setData(orderDetail);
			}

			// Status "3" triggers the history track request; for other statuses no further step is
			// taken here.
			if(orderDetail.getStatus().equals("3")){

				GetTrack();
			}else{
				if(!CommMethod.isEmpty(orderDetail.getDriverLat())&&!CommMethod.isEmpty(orderDetail.getDriverLng())){ 


				}

			}

			closeWaitDialog();
			break;
		case 703:
			myApp.displayToast("");
			closeWaitDialog();
			break;

		case 708:
			closeWaitDialog();
			break;
		case 1380:
			// Stops when track points exist or the order is already rated.
			if((listtracks!=null&&listtracks.size()>0)||!CommMethod.isEmpty(orderDetail.getLevel())){
				break;
			}
			// 没有轨迹数据且尚未评价时继续执行下一分支
		case 40104:
			closeProgressDialog();
			Intent intent = new Intent(
					StatusFinishOrder.this,EvaluationAddActivity.class);
			intent.putExtra("orderDetail",orderDetail.toTaxiOrder());

			startActivityForResult(intent,40111);
			break;
		case 40102:
			closeProgressDialog();
			myApp.displayToast("");
			break;
		case 41101:
			closeWaitDialog();
			isParentRefresh = true;
			if(orderDetail!=null){
				orderDetail.setStore(true);
				setData(orderDetail);
			}
			break;

		case 41102:
			closeWaitDialog();
			myApp.displayToast("");
			break;

		case 41103:
			closeWaitDialog();
			isParentRefresh = true;
			if(orderDetail!=null){
				orderDetail.setStore(false);
				setData(orderDetail);
			}
			break;

		case 41104:
			closeWaitDialog();
			myApp.displayToast("");
			break;

		default:
			break;
		}
		return false;
	}
	/**
	 * Loads a single order by id. The message code starts as 703 (failure toast) and becomes 701
	 * only when the JSON response has a "Msg" object, which replaces orderDetail.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {
			HttpClient httpclient = new DefaultHttpClient();

			myApp.getCurPassenger();

			String url = getResources().getString(R.string.api_http_url);
			url += "&module=Order&action=GetSignalOrderDetail";

			url+="&orderID="+orderId;

			Log.d("TAXI_PASSENGER", "url:"+url);

			HttpGet request = new HttpGet(url);
			String response = null;
			Message msg = new Message();
			msg.what = 703;    
			try {
				// BasicResponseHandler returns the body as a string and throws for HTTP status
				// codes of 300 and above, so error responses take the catch path and leave the
				// code at 703.
				response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text------------:"+response);

				if (response != null) {
					response = response.trim();
					if (!response.equals("")) {
						JSONObject jsonObj = new JSONObject(response);
						if(jsonObj.has("Msg")){
							JSONObject orderObj = jsonObj.getJSONObject("Msg");
							orderDetail = new Order(orderObj);					
							msg.what = 701; 
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on success and on every exception, so the UI always gets exactly one
				// message and the wait dialog is always closed.
				handler.sendMessage(msg);
			}

			return null;
		}

	}

	/**
	 * 获取历史轨迹
	 *
	 */
	private class GetHistoryTrackTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {
			// A fresh list for each request, so the 1380 check sees only the points from this
			// response.
			listtracks=new ArrayList<Track>();
			HttpClient httpclient = new DefaultHttpClient();

			myApp.getCurPassenger();

			String url = getResources().getString(R.string.api_http_url);

			String stime=orderDetail.getCreateDate();
			String etime=orderDetail.getEndDate();

			try {
				// URL encoding with UTF-8 turns the spaces and slashes of the date strings into
				// '+' and %2F, so they can go into the query string.
				stime = URLEncoder.encode(stime, "UTF-8");
				etime = URLEncoder.encode(etime, "UTF-8");

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			url += "&module=Order&action=GetHistoryDataByTerminal" +
					"&terminal="+orderDetail.getTerminal()+"&stime="+stime+"&etime="+etime;
			Log.i("url:",url);
			HttpGet request = new HttpGet(url);
			String response = null;
			Message msg = new Message();
			// Stays 1381 when the response is empty or any step throws, including a missing
			// "HistoryData" array; it changes to 1380 only after the array has been parsed.
			msg.what = 1381;    
			try {
				response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text------------:"+response);

				if (response != null) {
					response = response.trim();
					if (!response.equals("")) {
						JSONObject jsonObj = new JSONObject(response);
						JSONArray array = jsonObj.getJSONArray("HistoryData");

						for(int i=0;array!=null&&array.length()>0&&i<array.length();i++){
							JSONObject obj=(JSONObject) array.opt(i);

							Track track=new Track(obj);
							listtracks.add(track);

						}

						System.out.println("====listtracks.size:"+listtracks.size());
						msg.what = 1380; 
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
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
	 * Projects the car position to screen pixels, moves it up by the icon height, and converts it
	 * back to a map position. For example, a car at screen y = 500 with a 40-pixel icon puts the
	 * popup anchor at y = 460.
	 */
	private void drawCarInfoWindow() {
		System.out.println("=====draw()==");
		if (carLatlng == null||carPopView==null) {
			return;
		}

		//将经纬度转换为屏幕位置
		Point carPoint = mBaiduMap.getProjection().toScreenLocation(carLatlng);		
		carPoint.y -= carLocationHeight;
		LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(carPoint);	

		carInfoWindow = new InfoWindow(carPopView, llInfo, null);
		if(carInfoWindow!=null){
			mBaiduMap.showInfoWindow(carInfoWindow);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each result that comes back as RESULT_OK from request 911 or 40111 closes this screen. A
		// successful payment (request 910) reloads the order so that the paid state is shown.
		if(requestCode==911){
			if(resultCode==RESULT_OK){
				finish();
			}
		}else if(requestCode==40111){
			if(resultCode==RESULT_OK){
				finish();
			}

		}else if(requestCode==910){
			if(resultCode==RESULT_OK){
				if (data.getStringExtra("payResult").equals("success")) {
					refresh();
				}
			}

		}
	}



	/**
	 * Interrupts any request still running on the thread field before starting GetEvaluationTask,
	 * and shows a non-finishing progress dialog.
	 */
	private void getEvaluation(){
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			if(CommMethod.isEmpty(orderId)){
				myApp.displayToast("");
			}else{
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				showProgressDialog();
				thread = new Thread(new GetEvaluationTask(this,orderId,orderDetail.getDriversID(),"StatusFinishOrder"));
				thread.start();
			}

		}
	}

	/**
	 * Unlike showWaitDialog, cancelling this dialog only dismisses it and keeps the activity open.
	 */
	protected  void showProgressDialog() {
		dialog = ProgressDialog.show(this, null,
		"");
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

	/**
	 * Same pattern as abolirDriverStore: network check, progress dialog, interrupt any live
	 * request, then start StoreDriversTask with the driver id.
	 */
	public void storeDrivers(String driverId){
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			showProgressDialog();

			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			thread = new Thread(new StoreDriversTask(this,driverId,"StatusFinishOrder"));
			thread.start();
		}
	}


	public void abolirDriverStore(String driverId){
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			showProgressDialog();
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			thread = new Thread(new AbolirDriverStoreTask(this,driverId,"StatusFinishOrder"));
			thread.start();
		}
	}


	/**
	 * Asks for confirmation before placing the call. Intent.ACTION_CALL with a tel: URI dials
	 * directly, which Android allows only when the app holds the CALL_PHONE permission.
	 */
	public void callDriver(final String tel){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\ufffd\ufffd\ufffd\ufffd"+tel+"\ufffd\ufffd");

		builder.setTitle("");
		builder.setPositiveButton("拨打", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+tel));
				startActivity(intent);

			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
