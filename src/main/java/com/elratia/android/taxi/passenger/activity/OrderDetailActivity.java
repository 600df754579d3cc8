/*
 * Shows one taxi order fetched from the server, with start and end markers on a Baidu map, and
 * lets the passenger cancel it, pay for it, evaluate it, open the pick-up screen or call the
 * driver. onCreate builds the views and reads the order id, and refresh then runs GetDataTask.
 * That task fills the shared orderDetail field in the background and posts a result code through
 * handler, so handleMessage runs setData on the main thread. Child screens are started with
 * request codes 911, 40111, 910 and 18, and an OK result from any of them triggers refresh again.
 * A broadcast receiver, registered in onCreate and unregistered in onDestroy, opens the
 * driver-cancel screen.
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
import android.view.Window;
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
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.entity.Track;
import com.elratia.android.taxi.passenger.task.AbolirDriverStoreTask;
import com.elratia.android.taxi.passenger.task.GetEvaluationTask;
import com.elratia.android.taxi.passenger.task.StoreDriversTask;
import com.elratia.android.taxi.passenger.util.CommEnum;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

//预约单查看修改订单
public class OrderDetailActivity extends Activity implements Handler.Callback,Constant{
	private LinearLayout callLayout;  //呼叫车
	private LinearLayout getOnLayout; //找到我
	private LinearLayout evaluationAddLayout;  //添加评价
	private LinearLayout backLayout;
	/**
	 * Read only in the 1380 branch of handleMessage: a non-empty list ends handling there,
	 * otherwise control falls through to the evaluation branch.
	 */
	private List<Track> listtracks;
	private TextView rightTv;
	/**
	 * One field serves both showWaitDialog and showProgressDialog, so either close method
	 * dismisses whichever dialog was opened last.
	 */
	private ProgressDialog dialog = null;
	private BaiduMap mBaiduMap;
	
	/**
	 * Icons are loaded once per activity instance; start and end mark the order's endpoints in
	 * setData.
	 */
	BitmapDescriptor bdMyLocation= BitmapDescriptorFactory.fromResource(R.drawable.my_position);
	BitmapDescriptor bdCarLocation= BitmapDescriptorFactory.fromResource(R.drawable.car_position);
	BitmapDescriptor start= BitmapDescriptorFactory.fromResource(R.drawable.start);
	BitmapDescriptor end= BitmapDescriptorFactory.fromResource(R.drawable.final_end);
	/**
	 * Pixel offset that lifts the car info window above carLatlng; findview replaces the default
	 * 30 with the intrinsic height of the final_end drawable.
	 */
	private int carLocationHeight=30;
	/**
	 * drawCarInfoWindow draws nothing until both carLatlng and carPopView are set, and the map
	 * listener redraws only once carInfoWindow exists.
	 */
	private LatLng carLatlng;
	private InfoWindow carInfoWindow;
	private View carPopView = null;
	private LinearLayout bottomPayLayout;
	private LinearLayout closeBottomPayLayout;
	private Button addMoneyBtn;
	private Button subMoneyBtn;
	private LinearLayout paySubmitLayout;
	private EditText payPriceText;
	private LinearLayout layout11;
	
	private TextView title;
	private MapView mMapView;
	private TextView name;
	private TextView carNumText;
	private TextView statusText;
	private TextView startAddrText;
	private TextView evaluationText;
	private TextView endAddrText;
	private TextView useTimeText;
	private TextView bookingTimeText;
	private LinearLayout bookingTimeLayout;
	private TextView payStatusText;
	
	private TextView bondTv;
	private TextView peopleCountTv;
	private TextView priceTv;
	private TextView tipTv;
	private TextView cancelReason;
	private TextView complaintTv;
	private TextView rebackBondTv;
	
	
	/**
	 * Built in onCreate with this activity as its callback, so messages sent from background
	 * threads are handled by handleMessage on the main thread.
	 */
	Handler handler;  //接收线程消息
	/**
	 * Single worker slot shared by getEvaluation, storeDrivers and abolirDriverStore; starting a
	 * new task interrupts a previous one that is still alive.
	 */
	Thread thread;
	
	private MyApp myApp;
	private TaxiOrder orderDetail;
	/**
	 * Taken from the "orderId" intent extra; used in the detail request URL, the payment intent
	 * and the evaluation task.
	 */
	private String orderId;
	
	/**父页面是否刷新*/
	private boolean isParentRefresh=false;
	
	//司机取消接单广播接收器
	private BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// handler is assigned before findview runs, because findview may call refresh, whose task
		// posts its result through handler.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		
		myApp=(MyApp) getApplication();
		handler=new Handler(this);
		
		findview();  //初始化控件
		setListeners();
		
		// Only the direct children of the map view are checked; zoom controls, relative layouts
		// and image views among them are hidden, but they keep their layout space.
		int count = mMapView.getChildCount();
		for(int i=0;i<count;i++)
		{
			View child = mMapView.getChildAt(i);
			if(child instanceof ZoomControls || child instanceof RelativeLayout || child instanceof ImageView)  //隐藏倍数缩放按钮
			{
				child.setVisibility(View.INVISIBLE);
				
			}
		}
		//初始化广播
		initReceiver();
		//注册广播
		registerReceiver();
	}
	
	/**
	 * 初始化控件
	 */
	private void findview()
	{
		// Binds the layout views, centres the map, measures the car marker height and, when an
		// order id was passed in, starts loading the order.
		callLayout=(LinearLayout) findViewById(R.id.callLayout);
		evaluationAddLayout=(LinearLayout) findViewById(R.id.evaluationAddLayout);
		getOnLayout=(LinearLayout) findViewById(R.id.getOnLayout);
		rightTv=(TextView) findViewById(R.id.rightTv);
		title=(TextView) findViewById(R.id.title);
		
		backLayout=(LinearLayout) findViewById(R.id.backLayout);
		payPriceText=(EditText) findViewById(R.id.payPriceText);
		bottomPayLayout=(LinearLayout) findViewById(R.id.bottomPayLayout);
		closeBottomPayLayout=(LinearLayout) findViewById(R.id.closeBottomPayLayout);
		addMoneyBtn=(Button) findViewById(R.id.addMoneyBtn);
		subMoneyBtn=(Button) findViewById(R.id.subMoneyBtn);
		paySubmitLayout=(LinearLayout) findViewById(R.id.paySubmitLayout);
		mMapView=(MapView) this.findViewById(R.id.bmapsView);	
		// Inflated with no parent; it becomes the content of the car InfoWindow in
		// drawCarInfoWindow.
		carPopView= super.getLayoutInflater().inflate(R.layout.popview_car, null);
		
		name=(TextView) this.findViewById(R.id.nameText);
		carNumText=(TextView) this.findViewById(R.id.carNumText);
		statusText=(TextView) findViewById(R.id.statusText);
		startAddrText=(TextView) findViewById(R.id.startAddrText);
		endAddrText=(TextView) findViewById(R.id.endAddrText);
		bookingTimeText=(TextView) findViewById(R.id.bookingTimeText);
		bookingTimeLayout=(LinearLayout) findViewById(R.id.bookingTimeLayout);
		payStatusText=(TextView) findViewById(R.id.payStatusText);
		evaluationText=(TextView) this.findViewById(R.id.evaluationText);
		useTimeText=(TextView) findViewById(R.id.useTimeText);
		bondTv=(TextView) findViewById(R.id.bondTv);
		peopleCountTv=(TextView) findViewById(R.id.peopleCountTv);
		priceTv=(TextView) findViewById(R.id.priceTv);
		tipTv=(TextView) findViewById(R.id.tipTv);
		cancelReason=(TextView) findViewById(R.id.cancelReason); 
		complaintTv=(TextView) findViewById(R.id.complaintTv);
		rebackBondTv=(TextView) findViewById(R.id.rebackBondTv);
		
		mBaiduMap = mMapView.getMap();
		// With a known location the map is centred on the last coordinates at zoom 16. Otherwise
		// mMapView is replaced by a MapView built with default options, while mBaiduMap still
		// refers to the map of the layout view taken above.
		if(myApp.getCurLocation()!=null)  //第一次获取不到位置，再次进入
		{
			System.out.println("-------:"+myApp.getCurLocation().getLatitude()+" "+myApp.getCurLocation().getLongitude());
		
			LatLng defaultCenter =myApp.getLastLatiLongi();
			//改变地图的状态
			MapStatus mMapStatus = new MapStatus.Builder().target(defaultCenter).zoom(16f).build();
			MapStatusUpdate mMapStatusUpdate=MapStatusUpdateFactory.newMapStatus(mMapStatus);
			//对地图进行改变
			mBaiduMap.setMapStatus(mMapStatusUpdate);
		}
		else
		{
			mMapView = new MapView(this,new BaiduMapOptions());
		}
		
		/*ImageView图片 做为车行驶的标志 中点*/
		ImageView carPositionImageView =new ImageView(this);
		// This image view is never added to a layout; it exists only to read the intrinsic height
		// of its drawable.
		carPositionImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		carPositionImageView.setImageResource(R.drawable.final_end);
		//气泡相对车辆位置的上移高度
		carLocationHeight = carPositionImageView.getDrawable().getIntrinsicHeight();
		
		// Without the extra, no request is made and the views keep their layout defaults.
		orderId=getIntent().getStringExtra("orderId");
		if(orderId!=null)  //从个人中心跳转过来，先获取订单详情，再设置控件
		{
			refresh();
		}
	}
	
	//设置完成单界面的数据
	private void setData(TaxiOrder orderDetail)
	{
		// Fills every view from a loaded order; called from handleMessage codes 701, 41101 and
		// 41103. A missing driver leaves the name and car code empty.
		Driver driver=orderDetail.getDriver();
		name.setText(driver!=null?driver.getDriverName():"");
		carNumText.setText(driver!=null?driver.getCarCode():"");
		// The status arrives as a string; a non-numeric value throws NumberFormatException here on
		// the main thread.
		int orderStatus=Integer.parseInt(orderDetail.getStatus());
		
		statusText.setText(CommEnum.OrderStatus.convertEnum(orderStatus).getCnName());

		if(orderDetail.getPeopleCount()!=null)
		{
			peopleCountTv.setText(String.valueOf(orderDetail.getPeopleCount())+"\ufffd\ufffd");
			peopleCountTv.setVisibility(View.VISIBLE);
		}
		else
		{
			peopleCountTv.setVisibility(View.GONE);
		}
		// The passenger's cancel reason takes precedence, so at most one reason is shown even when
		// both parties gave one.
		if(!CommMethod.isEmpty(orderDetail.getPassengerCancelReason()))
		{
			cancelReason.setText(orderDetail.getPassengerCancelReason());
			cancelReason.setVisibility(View.VISIBLE);
		}
		else if(!CommMethod.isEmpty(orderDetail.getDriverCancelReason()))
		{
			cancelReason.setText(orderDetail.getDriverCancelReason());
			cancelReason.setVisibility(View.VISIBLE);
		}
		else
		{
			cancelReason.setVisibility(View.GONE);
		}
		
		if(!CommMethod.isEmpty(orderDetail.getPassengerComplaint()))
		{
			complaintTv.setText(""+orderDetail.getPassengerComplaint());
			complaintTv.setVisibility(View.VISIBLE);
		}
		else
		{
			complaintTv.setVisibility(View.GONE);
		}
		
		// Status picks one of three layouts: FINISHED shows the evaluation entry and hides the
		// cancel button, CANCEL hides both, and any other status shows the cancel button.
		if(orderStatus==CommEnum.OrderStatus.FINISHED.getVauleInt())  //支付或者未支付
		{
			if(!CommMethod.isEmpty(orderDetail.getFromPassengerCommentText())) //已评价
			{
				// The stored comment text is mapped to a display label; any value other than the
				// two matched strings shows as blank.
				String positiveNegativeStr=orderDetail.getFromPassengerCommentText();
				if(positiveNegativeStr.equals("good"))
				{
					positiveNegativeStr="\ufffd\ufffd\ufffd\ufffd";
				}
				else if(positiveNegativeStr.equals(""))
				{
					positiveNegativeStr="\ufffd\ufffd\ufffd\ufffd";
				}
				else
				{
					positiveNegativeStr="";
				}
				
				evaluationText.setText(positiveNegativeStr);
				evaluationText.setTextColor(getResources().getColor(R.color.gray));
			}
			rightTv.setVisibility(View.GONE);
			evaluationAddLayout.setVisibility(View.VISIBLE);  //订单完成，显示评价
		}
		else if(orderStatus==CommEnum.OrderStatus.CANCEL.getVauleInt())    //取消
		{
			rightTv.setVisibility(View.GONE);
			evaluationAddLayout.setVisibility(View.GONE);
		}
		else      //未完成
		{
			evaluationText.setTextColor(getResources().getColor(R.color.gray));
			rightTv.setVisibility(View.VISIBLE);
			evaluationAddLayout.setVisibility(View.GONE);
		}
		if(orderDetail.isBondReback())  //是否退保证金
		{
			rebackBondTv.setText("");
			rebackBondTv.setVisibility(View.VISIBLE);
		}
		else
		{
			rebackBondTv.setVisibility(View.GONE);
		}
		startAddrText.setText(orderDetail.getStartAddr());
		endAddrText.setText(orderDetail.getEndAddr());
		
		//设置title
		if(driver!=null&&!CommMethod.isEmpty(driver.getCarCode()))
		{
			title.setText(driver!=null?driver.getCarCode():"");
		}
		
		System.out.println("orderDetail.getUseTime():"+orderDetail.getUseTime());
		
		// INVISIBLE, unlike GONE, keeps the row's space in the layout.
		if(CommMethod.isEmpty(orderDetail.getUseTime()))
		{
			bookingTimeLayout.setVisibility(View.INVISIBLE);
		}
		else
		{
			bookingTimeText.setText(orderDetail.getUseTime());
			bookingTimeLayout.setVisibility(View.VISIBLE);
		}
		
		// No pay type means unpaid. The amount due is price plus tip, minus 5 when a bond exists;
		// for example, price 23.0, tip "2" and a bond give 20.0. The tip is parsed as an int, so
		// "2.5" throws.
		if(orderDetail.getPayType()==null)    //支付支付方式为空，未支付
		{
			//支付金额
			int tip=0;
			if( orderDetail.getTip()!=null)
			{
				tip=Integer.parseInt( orderDetail.getTip());
			}
			double payPrice=orderDetail.getPrice()+tip;
			//如果有保证金
			if(orderDetail.getBondId()>0)
			{
				payPrice=payPrice-5;
				bondTv.setText("- 5.0");
				payPriceText.setText(payPrice+"");
				findViewById(R.id.bondLayout).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.bondLayout).setVisibility(View.GONE);
				payPriceText.setText(payPrice+"");
			}
			priceTv.setText(orderDetail.getPrice()+"");
			tipTv.setText(tip+"");
			
			// The bottom pay bar is shown only for an unpaid order whose status is UNFINISHED.
			if(orderStatus==CommEnum.OrderStatus.UNFINISHED.getVauleInt())
			{
				bottomPayLayout.setVisibility(View.VISIBLE);
			}
			else if(orderStatus==CommEnum.OrderStatus.FINISHED.getVauleInt()&&orderDetail.getPayType()!=null&&orderDetail.getPayType().equals(""))
			{
				payStatusText.setText("");
			}
		}
		else    //已经支付
		{
			// A paid order shows its paid amount and hides the pay bar.
			if(orderDetail.getPayPrice()!=null)
			{
				payStatusText.setText(orderDetail.getPayPrice()+"");
			}
			bottomPayLayout.setVisibility(View.GONE);
		}
		
		//地图上添加起点和终点标记
		LatLng startLatLng=new LatLng(Double.parseDouble(orderDetail.getStartLat()),Double.parseDouble(orderDetail.getStartLng()));
		
		OverlayOptions ooA  = new MarkerOptions().position(startLatLng).icon(start)
				.zIndex(9).draggable(false);  //不可拖拽
		mBaiduMap.addOverlay(ooA);
		
		LatLng endLatLng=new LatLng(Double.parseDouble(orderDetail.getEndLat()),Double.parseDouble(orderDetail.getEndLng()));
		OverlayOptions ooA2 = new MarkerOptions().position(endLatLng).icon(end)
				.zIndex(9).draggable(false);  //不可拖拽
		mBaiduMap.addOverlay(ooA2);	
		
		
		
	}
	
	
	/**
	 * 刷新
	 */
	private void refresh()
	{
		// Without a network only a toast appears. Otherwise the task starts before the wait dialog
		// opens, which is enough because its result message is handled only after this method
		// returns on the main thread.
		if(!myApp.isNetworkAvailable())
		{
			myApp.displayToast(getResources().getString(R.string.no_network));
		}
		else
		{
			new GetDataTask().execute();
			
			showWaitDialog("");
			
		}
	}
	
	/**
	 * 设置监听器
	 */
	private void setListeners()
	{
		backLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				System.out.println("====="+"isParentRefresh:"+isParentRefresh);
				// The caller receives RESULT_OK (-1) only after a 41101 or 41103 message has set
				// isParentRefresh; otherwise it gets the default result.
				if(isParentRefresh)
				{
					Intent intentData = new Intent();
					setResult(-1,intentData);
				}
				finish();
			}
		});
		
		addMoneyBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				System.out.println("---------addMoneyBtn-------");
				// Adds one to the entered amount and reformats it, so 20.0 becomes 21.0; text that
				// parseDouble can't read throws.
				String priceStr=payPriceText.getText().toString();
				if(!CommMethod.isEmpty(priceStr))
				{
					//输入金额加一
					double price=Double.parseDouble(priceStr)+1;
					payPriceText.setText(CommMethod.convertMoney1StringCN(price));
				}
			}
		});
		
		subMoneyBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				System.out.println("---------subMoneyBtn-------");
				String priceStr=payPriceText.getText().toString();
				if(!CommMethod.isEmpty(priceStr))
				{
					//输入金额减一
					double price=Double.parseDouble(priceStr)-1;
					// A decrease that would reach zero or below is ignored, so 1.0 stays 1.0.
					if(price>0)
					{
						payPriceText.setText(CommMethod.convertMoney1StringCN(price));
					}
				}
			}
		});
		
		paySubmitLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Empty text, text that is not a money value, zero, and amounts of 1000 or more
				// are each rejected with a toast. Any other amount goes unchanged, as entered, to
				// the payment screen under request 910.
				String priceStr=payPriceText.getText().toString();
				if(!CommMethod.isEmpty(priceStr))
				{
					if(!CommMethod.isMoney(priceStr))   //不是金额
					{
						myApp.displayToast("");
					}
					else
					{
						double price=Double.parseDouble(priceStr);
						if(price==0)
						{
							myApp.displayToast("");
						}
						else if(price>=1000) //输入金额大于等于1000，控制
						{
							myApp.displayToast("");
						}
						else
						{
							Intent i =new Intent(OrderDetailActivity.this,WallectPayWayActivity.class);
							i.putExtra("payPrice", priceStr);
							i.putExtra("payModel","taxi_price");
							i.putExtra("orderId",orderId);
							startActivityForResult(i,910);
						}
					}
				}
				else
				{
					myApp.displayToast("");
				}
			}
		});
		
		//呼叫出租车
		callLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Requires a loaded order whose driver has a phone number. The reference time is
				// the use time when present, otherwise the creation time, and calling is allowed
				// only when getHourFromNow gives 12 or less.
				if( orderDetail!=null&&orderDetail.getDriver()!=null&&!CommMethod.isEmpty( orderDetail.getDriver().getTel())) 
				{
					String dateStr=orderDetail.getCreateTimeStr();
					if(orderDetail.getUseTime()!=null)
					{
						dateStr=orderDetail.getUseTime();
					}
					
					//只能呼叫12小时内的订单
					if(CommMethod.getHourFromNow(dateStr)>12)
					{
						myApp.displayToast("");
					}
					else
					{
						callDriver( orderDetail.getDriver().getTel());
					}
				}
			}
		});
		
		//评价
		evaluationAddLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The evaluation screen opens only while the passenger has left no comment text;
				// its OK result under 40111 refreshes the order.
				if(orderDetail!=null&&CommMethod.isEmpty(orderDetail.getFromPassengerCommentText()))
				{
					Intent intent=new Intent(OrderDetailActivity.this,EvaluationAddActivity.class);
					intent.putExtra("orderDetail", orderDetail);
					startActivityForResult(intent, 40111);
				}
			}
		});
		
		//找到我
		getOnLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Uses the same request code 40111 as evaluation, so an OK result from the pick-up
				// screen also refreshes the order.
				if(orderDetail!=null)
				{
					Intent i=new Intent(OrderDetailActivity.this,OrderGetOnActivity.class);
					i.putExtra("taxiOrder", orderDetail);
					i.putExtra("fromOrderDetail", true);
					startActivityForResult(i, 40111);
				}
			}
		});
		
		//取消
		rightTv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The order is passed to the cancel dialog; an OK result under 911 clears the
				// unfinished-order id and refreshes.
				if(!myApp.isNetworkAvailable())
				{
					myApp.displayToast(getResources().getString(R.string.no_network));
				}
				else
				{
					Intent i=new Intent(OrderDetailActivity.this,OrderCancelDialogActivity.class);
					i.putExtra("order", orderDetail);
					startActivityForResult(i, 911);
				}
			}
		});
		
		BaiduMap.OnMapStatusChangeListener onMapStatusChangelistener=new BaiduMap.OnMapStatusChangeListener()
		{
			@Override
			public void onMapStatusChangeStart(MapStatus status) {
				// The info window is hidden while the map moves because its screen offset is
				// computed for the old projection.
				mBaiduMap.hideInfoWindow();
			}
			
			@Override
			public void onMapStatusChange(MapStatus status) {
				Log.d("TAXI_PASSENGER", "onMapStatusChange");
			}
			
			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				Log.d("TAXI_PASSENGER", "onMapStatusChangeFinish");
				if(carInfoWindow!=null)
				{
					// After movement ends, the car window is rebuilt from the new projection, but
					// only if one had been drawn before.
					drawCarInfoWindow();
				}
			}

		};
		//绑定事件~地图滑动事件监听器
		mBaiduMap.setOnMapStatusChangeListener(onMapStatusChangelistener);
	}
	
	/**
	 * Public accessor that lets outside code post messages to this activity's main-thread handler.
	 */
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * 弹出加载Dialog
	 * @param title
	 */
	protected void showWaitDialog(String title) {
		// Cancelling this dialog with back closes the whole activity, not just the dialog.
		dialog = ProgressDialog.show(OrderDetailActivity.this, null,title);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				OrderDetailActivity.this.finish();
			}
		});
	}
	
	protected void closeWaitDialog() {
		// Nulling the field makes a second close call do nothing.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Codes 701, 703, 4003 and 20010 are posted by GetDataTask; every other code arrives from
		// outside this class through handler. Returning false leaves the message unconsumed, so
		// the handler's own handleMessage, which does nothing, still runs.
		switch (msg.what) {
			case 202:
				closeProgressDialog();
				myApp.displayToast("");
				break;
			case 4001:
				// Closes the dialog and loads the order again.
				closeWaitDialog();
				
				myApp.displayToast("");
				refresh();
				
				break;
			case 703:
				myApp.displayToast("");
				closeWaitDialog();
				break;
			case 4003:
				closeWaitDialog();
				myApp.displayToast("请求失败。");
				break;
			case 20010:
				closeWaitDialog();
				myApp.displayToast("登录失败。");
				break;
			case 701:
				if(orderDetail!=null)
				{
					setData(orderDetail);
				}
				closeWaitDialog();
				break;
			case 1380:
				// Has no break when the list is empty or null, so execution falls through into the
				// 40104 branch and opens the evaluation screen.
				if(listtracks!=null&&listtracks.size()>0)
				{
					break;
				}
				//没有轨迹时继续执行下一分支
			case 40104:
				closeProgressDialog();
				Intent intent=new Intent(OrderDetailActivity.this,EvaluationAddActivity.class);
				startActivityForResult(intent, 40111);
				break;
			case 708:
				closeWaitDialog();
				break;
			case 40102:
				closeProgressDialog();
				myApp.displayToast("");
				break;
			case 41101:
				closeWaitDialog();
				// Marks the caller for a refresh on back and redraws the order that is held now;
				// no new request is made.
				isParentRefresh=true;
				if(orderDetail!=null)
				{
					setData(orderDetail);
				}
				break;
			case 41103:
				closeWaitDialog();
				isParentRefresh=true;
				if(orderDetail!=null)
				{
					setData(orderDetail);
				}
				break;
			case 41102:
			case 41104:
				closeWaitDialog();
				myApp.displayToast("");
				break;
		}
		return false; 
	}
	
		/**
		 * Converts the car location to screen pixels, moves it up by carLocationHeight and
		 * converts back. For example, point (200,400) with height 30 anchors the window at
		 * (200,370), so it sits above the car icon.
		 */
		private void drawCarInfoWindow() {
			System.out.println("=====draw()==");
			if (carLatlng!=null&&carPopView != null) {
				Point carPoint = mBaiduMap.getProjection().toScreenLocation(carLatlng);
				carPoint.y -= carLocationHeight;
				LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(carPoint);
				carInfoWindow = new InfoWindow(carPopView, llInfo, null);
				if (carInfoWindow != null) {
					mBaiduMap.showInfoWindow(carInfoWindow);
				}
			}
		}
		
		/**
		 * 处理回调的关键方法 
		 * 911 取消订单
		 * 40111 评价或找到我返回
		 * 910 行程支付返回
		 * 18 司机提出取消，刷新订单
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// -1 is RESULT_OK; only OK results trigger refresh. Codes 911 and 910 also clear the
			// unfinished-order id first.
			if(requestCode==911)
			{
				if(resultCode==-1)
				{
					myApp.setNoFinishOrderId(null);  //刷新后，没有未完成订单
					refresh();
				}
			}
			else if(requestCode==40111)
			{
				if(resultCode==-1)
				{
					refresh();
				}
			}
			else if(requestCode==910)    //行程支付返回
			{
				if(resultCode==-1)
				{
					// Expects a non-null result intent carrying "payResult"; only "success" clears
					// the unfinished-order id and reloads.
					String payResult=data.getStringExtra("payResult");
					if(payResult.equals("success"))
					{
						myApp.setNoFinishOrderId(null);  //刷新后，没有未完成订单
						refresh();
					}
				}
			}
			else if(requestCode==18) 			//司机提出取消，刷新订单
			{
				if(resultCode == -1)
				{
					refresh();
				}
			}
		}
		
	//****************************************司机信息******************************************************
		
		//获取司机评价信息
		private void getEvaluation()
		{
			// Needs a network and an order id. It reads orderDetail.getDriversID(), so the order
			// must already be loaded before it is called.
			if(!myApp.isNetworkAvailable())
			{
				myApp.displayToast(getResources().getString(R.string.no_network));
			}
			else if(CommMethod.isEmpty(orderId))   //订单id为空
			{
				myApp.displayToast("");
			}
			else
			{
				if(thread != null && thread.isAlive())
				{
					thread.interrupt();
				}
				showProgressDialog();
				thread=new Thread(new GetEvaluationTask(this, orderId, orderDetail.getDriversID() ,"OrderDetailActivity"));
				thread.start();
			}
		}
		
		 /**显示加载数据progressDialog*/
		protected void showProgressDialog() {
			dialog = ProgressDialog.show(OrderDetailActivity.this, null,"");
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
		}
		/** close加载数据progressDialog*/
		protected void closeProgressDialog() {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}
		
		/**
		 * 存储司机
		 * @param driverId
		 */
		public void storeDrivers(String driverId)
		{
			if(!myApp.isNetworkAvailable())
			{
				myApp.displayToast(getResources().getString(R.string.no_network));
			}
			else
			{
				// The progress dialog opens before the previous worker is interrupted. interrupt
				// only signals that thread, so it may still post a message later.
				showProgressDialog();
				if(thread != null && thread.isAlive())
				{
					thread.interrupt();
				}
				thread=new Thread(new StoreDriversTask(this, driverId, "OrderDetailActivity"));
				thread.start();
			}
		}
		
		/**
		 * 删除存储司机
		 * @param driverId  司机的id
		 */
		public void abolirDriverStore(String driverId)
		{
			if(!myApp.isNetworkAvailable())
			{
				myApp.displayToast(getResources().getString(R.string.no_network));
			}
			else
			{
				showProgressDialog();
				if(thread != null && thread.isAlive())
				{
					thread.interrupt();
				}
				thread=new Thread(new AbolirDriverStoreTask(this, driverId, "OrderDetailActivity"));
				thread.start();
			}
		}
	
		public void callDriver(final String tel)
		{
			// Asks for confirmation first; ACTION_CALL dials directly, which Android allows only
			// with the CALL_PHONE permission.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(""+tel+"");
			builder.setTitle("");
			builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:"+tel));
					startActivity(intent);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		
		//1.初始化广播
		private void initReceiver()
		{
			receiver=new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Parses the "response_for_new_order" extra as JSON into an order and opens
					// the driver-cancel screen under request 18. Malformed JSON is only printed,
					// and no screen opens.
					if(intent.getAction().equals("receive_driver_cancel_order"))
					{
						// 得到广播中得到的数据
						String result = intent.getStringExtra("response_for_new_order");
						try {
							System.out.println("\u02fe\ufffd\ufffd\u04f5\ufffd\ufffd\ufffd\ufffdresult====:"+result);
							TaxiOrder order=new TaxiOrder(new JSONObject(result)); //应答
							//司机取消订单，打开司机取消提示页面
							Intent i=new Intent(OrderDetailActivity.this,DriverCancelOrderActivity.class);
							i.putExtra("order", order);
							startActivityForResult(i, 18);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
		}
		
		//2.注册
		private void registerReceiver()
		{
			// Registered at runtime for the single action; the receiver lives from onCreate until
			// onDestroy unregisters it.
			IntentFilter filter = new IntentFilter();
			filter.addAction("receive_driver_cancel_order");
			registerReceiver(receiver, filter);
		}
		
		//3.注销
		@Override
		protected void onDestroy() {
			// The receiver is unregistered and the map view destroyed before the superclass call.
			unregisterReceiver(receiver);
			mMapView.onDestroy();
			super.onDestroy();
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			// The Baidu MapView must receive the activity lifecycle calls; onResume and onPause
			// forward them.
			mMapView.onResume();
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			mMapView.onPause();
		}
		
		private void showDialogDriverCancelOrder(String msg)
		{
			// The content view is set after show(). The close button only hides the dialog and
			// then reloads the order.
			final AlertDialog dlg=new AlertDialog.Builder(this).create();
			dlg.show();
			Window window =dlg.getWindow();
			window.setContentView(R.layout.dialog_msg);
			TextView messageText=(TextView) window.findViewById(R.id.messageTv);
			messageText.setText(msg);
			Button closeBtn=(Button) window.findViewById(R.id.closeBtn);
			closeBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dlg.hide();
					refresh();  //刷新
				}
			});
			
		}
		
		
		/**
		 * Fetches the order detail over HTTP POST and reports the outcome only through handler;
		 * the returned list is null on every path.
		 */
		private class GetDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
			@Override
			protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
				HttpClient httpclient = new DefaultHttpClient();
				Passenger passenger = myApp.getCurPassenger();
				String url = getResources().getString(R.string.api_http_url);
				// Phone number and order id go in the query string and the password in the POST
				// body; the log keeps only the part before "?".
				url += "/taxi_passenger/orderDetail.faces?phoneNum="
						+ passenger.getPhoneNum()
						+ "&orderId=" + orderId;
				
				//只记录不含账号密码的地址
				Log.d("TAXI_PASSENGER", "url:" + url.substring(0, url.indexOf("?")));
				HttpPost request = new HttpPost(url);
				Message msg=new Message();
				// 703 remains the code when any exception occurs, so a failed request closes the
				// dialog with a toast.
				msg.what=703;
				try {
					request.setEntity(StreamUtil.passwordForm(passenger.getPassword()));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response = httpclient.execute(request, responseHandler);
					
					Log.d("TAXI_PASSENGER", "response text------------:" + response);
					// The text is trimmed first, so the keyword checks match even with surrounding
					// whitespace.
					response=response.trim();
					if(response.equals("forbidden"))
					{
						msg.what=4003;
					}
					else if(response.equals("login_error"))
					{
						msg.what=20010;
					}
					else if(response.equals("error"))
					{
						msg.what=4003;
					}
					else
					{
						JSONObject jsonObj=new JSONObject(response);
						// orderDetail is written on this background thread before code 701 is
						// sent, so setData on the main thread reads the new order.
						orderDetail=new TaxiOrder(jsonObj);
						msg.what=701;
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
				}
				finally
				{
					// Runs on every path, including the returns in the catch blocks, so the wait
					// dialog is always closed by some message.
					handler.sendMessage(msg);
				}
				return null;
			}
			
		}
}
