/*
 * Shows the waiting-for-pickup screen for an accepted taxi order and keeps the driver's car drawn
 * on a Baidu map. findViews reads the TaxiOrder from the launching intent, fills in the driver
 * details, centres the map on the driver and marks the passenger's current location. A Timer
 * starts a DriverLocationTask thread every three seconds while isRunning is true. searchDistance
 * accepts a fresh driver and order, reacts to status changes and starts a driving route search;
 * the route listener passes distance and duration to drawCar, which redraws the car marker and its
 * bubble. A broadcast receiver, registered in onResume and unregistered in onPause, moves to other
 * screens when the driver cancels, confirms boarding or announces pickup.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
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
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.task.DriverLocationTask;
import com.elratia.android.taxi.passenger.task.GetOnOrderTask;
import com.elratia.android.taxi.passenger.util.CommEnum;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 约车成功，等待司机接车页面显示
 */

public class OrderGetOnActivity extends Activity implements
        Constant, Handler.Callback {
	/**
	 * Static, so it is shared by every instance of this screen. onCreate and onResume set it true
	 * and onPause sets it false; the timer task starts a location lookup only while it is true, so
	 * polling pauses while the screen is in the background.
	 */
	public static boolean isRunning = true;
	
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LinearLayout backLayout;
	private LinearLayout linearLayouttop;
	private LinearLayout callDriverImage;
	private LinearLayout getOnLayout; // 确认上车
	private TextView tvTitle;
	private TextView contactview; // 预约时间
	private TextView waitview;
	private TextView rightTv;
	private TextView carCodeTv;
	private TextView driverNameTv;
	private TextView goodCountTv;
	private Button cancelBtn;
	private String orderType;
	

	private AlertDialog alertDialog;
	private Handler handler;

	private MyApp myApp;
	private Driver driver;
	private String orderId;
	private String driverId;
	private boolean fromOrderDetail = false;

	ProgressDialog dialog = null;
	private BroadcastReceiver receiver;

	private RoutePlanSearch mRoutePlanSearch;

	private TaxiOrder taxiOrder;
	Thread thread;

	private InfoWindow carInfoWindow;
	private Marker driverMarker;
	private View carPopView = null;
	/**
	 * Starts at 30 and is replaced in findViews by the intrinsic pixel height of the car_position
	 * drawable. drawCar lifts the info window by this many pixels so the bubble sits above the car
	 * icon rather than on it.
	 */
	private int carLocationHeight = 30;
	Timer callDrivertimer;
	/**
	 * Created with the field so it already exists when findViews schedules the polling task. It is
	 * cancelled in onDestroy; a cancelled Timer cannot take new tasks.
	 */
	Timer timer = new Timer();

	public void setDriver(Driver driver) {
		this.driver = driver;
	}

	public void setTaxiOrder(TaxiOrder taxiOrder) {
		this.taxiOrder = taxiOrder;
	}

	/**
	 * Returns the Handler built in onCreate (null before then). Messages sent to it are handled by
	 * handleMessage on the main thread.
	 */
	public Handler getHandler() {
		return this.handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_get_on);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);

		findViews();
		setListeners();
	}

	private void findViews() {
		linearLayouttop = (LinearLayout) findViewById(R.id.linearLayouttop);
		callDriverImage = (LinearLayout) findViewById(R.id.callDriverImage);

		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText("订单进行中");

		carCodeTv = (TextView) findViewById(R.id.carCodeTv);
		driverNameTv = (TextView) findViewById(R.id.driverNameTv);
		goodCountTv = (TextView) findViewById(R.id.goodCountTv);
		contactview = (TextView) findViewById(R.id.contactview);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		waitview = (TextView) findViewById(R.id.waitview);
		rightTv = (TextView) findViewById(R.id.rightTv);
		rightTv.setText("取消用车");

		
		// Inflated once and reused by every drawCar call, which rewrites its text views in place
		// before showing it in a new InfoWindow.
		carPopView = super.getLayoutInflater().inflate(R.layout.popview_car,null);
		
		// This ImageView is never added to a layout; it exists only so the car icon's intrinsic
		// height can be read for carLocationHeight.
		ImageView carPositionImageView = new ImageView(this);
		carPositionImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		carPositionImageView.setImageResource(R.drawable.car_position);
		carLocationHeight = carPositionImageView.getDrawable().getIntrinsicHeight();
		
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();

		// 初始化搜索模块，注册事件监听
		mRoutePlanSearch = RoutePlanSearch.newInstance();
		mRoutePlanSearch
				.setOnGetRoutePlanResultListener(routePlanResultlistener);

		// Hides every direct child of the MapView that is a ZoomControls, RelativeLayout or
		// ImageView, leaving the map content itself visible.
		int count = mMapView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls
					|| child instanceof RelativeLayout
					|| child instanceof ImageView) {
				child.setVisibility(View.INVISIBLE);
			}
		}

		// The launching intent must carry a TaxiOrder under "taxiOrder"; getType and getOrderId
		// are called on it without a null check.
		if (getIntent() != null) {
			taxiOrder = (TaxiOrder) getIntent().getSerializableExtra(
					"taxiOrder");
		}

		String orderType = taxiOrder.getType();
		Log.e("(**)", "orderType ==" +orderType);
		// 常用预约单
		if(orderType.equals("r")&& taxiOrder.getStatus().equals(""+CommEnum.OrderStatus.GET_TO_ON.getVauleInt())){
			waitview.setText("请保持手机畅通，方便司机联系您！");
			rightTv.setVisibility(View.GONE);
			contactview.setVisibility(View.GONE);
		}else if (orderType.equals("r")) {
			waitview.setText("请保持手机畅通，方便司机联系您！");
			contactview.setVisibility(View.GONE);
		} else {
			waitview.setText("请稍等，司机正赶来接您！");
		}

		fromOrderDetail = getIntent().getBooleanExtra("fromOrderDetail", false);
		orderId = taxiOrder.getOrderId();
		driver = taxiOrder.getDriver();
		// With no driver, no details are filled, the map is not moved, no route search runs and
		// driverId stays null; the timer still passes that null driverId to each
		// DriverLocationTask.
		if (driver != null) {
			driverId = "" + driver.getDriverId();
			carCodeTv.setText(driver.getCarCode());
			driverNameTv.setText(driver.getDriverName());
			goodCountTv.setText("好评数" + driver.getGoodCount());
			
			//地图展示到该司机位置
			LatLng driverLatLng = new LatLng(driver.getLati(), driver.getLongi());
			MapStatus mMapStatus = new MapStatus.Builder().target(driverLatLng ).zoom(16).build();  
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory  
			   .newMapStatus(mMapStatus);  
			mBaiduMap.setMapStatus(mMapStatusUpdate); 

			// excutePlanRouteSearch reads the driver field assigned just above, so that assignment
			// must come first.
			excutePlanRouteSearch(taxiOrder);
        }
		
        // The passenger marker is added once at zIndex 9. drawCar removes only driverMarker, so
        // this marker stays for the life of the screen.
        BDLocation curLocation = myApp.getCurLocation();
        if(curLocation != null){
        	// 展示到位置
			LatLng curLatLng = new LatLng(curLocation.getLatitude(), curLocation.getLongitude());
			BitmapDescriptor bdMyLocation = BitmapDescriptorFactory
					.fromResource(R.drawable.pick_me_up_here);
			
			OverlayOptions ooA = new MarkerOptions().position(curLatLng)
					.icon(bdMyLocation).zIndex(9).draggable(false);

			mBaiduMap.addOverlay(ooA);
			
        }
		// The first tick runs after 500 ms, then one every 3000 ms, on the Timer's own thread.
		timer.schedule(task, 500, 3000);
		isRunning = true;
		initReceiver();
	}
	
	
	/**
	 * Status handling runs only when the incoming order is non-null and its status string differs
	 * from the stored one. Storing the new order first means the same status is not handled twice
	 * on later calls. Status "2" clears the app's current order and opens
	 * DriverCancelOrderActivity with request code 18. Status "1" with pay type "C" shows the
	 * cash-collected message. Both return without a route search; any other new status is stored
	 * and the search continues.
	 */
	public void searchDistance(Driver driver, TaxiOrder taxiOrder) {
		if (taxiOrder != null
				&& !taxiOrder.getStatus().equals(
						this.taxiOrder.getStatus())) {
			this.setTaxiOrder(taxiOrder);
			if(taxiOrder.getStatus().equals("2")){
				myApp.setCurTaxiOrder(null);
				Intent i = new Intent(this, DriverCancelOrderActivity.class);
				i.putExtra("order", taxiOrder);
				startActivityForResult(i, 18);	
				return;
			}else if(taxiOrder.getStatus().equals("1")
					&&taxiOrder.getPayType().equals("C")){
				this.showMsg("司机已现金收款。", taxiOrder);
				return;
			}
		}
		// The driver is stored even when the order argument is null, because drawCar reads the
		// driver field when the route result arrives.
		this.driver = driver;

		// Without a known passenger location no search is started, so the car marker keeps its
		// last drawn position.
		BDLocation bdLocation = myApp.getCurLocation();
		if (bdLocation == null) {
			return;
		}
		double startLati = bdLocation.getLatitude();
		double startLongti = bdLocation.getLongitude();

		PlanNode stNode = PlanNode.withLocation(new LatLng(startLati,
				startLongti));
		LatLng endLocation = new LatLng(driver.getLati(), driver.getLongi());
		PlanNode enNode = PlanNode.withLocation(endLocation);
		if (mRoutePlanSearch != null) {
			try {
				// The route runs from the passenger to the driver with the distance-first driving
				// policy. The result arrives later in routePlanResultlistener; any exception
				// thrown here is printed and swallowed.
				mRoutePlanSearch.drivingSearch((new DrivingRoutePlanOption())
						.from(stNode)
						.to(enNode)
						.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * distanceInt is in metres and duration in seconds, as taken from the first driving route
	 * line. The previous bubble and marker are removed first, so only one car is on the map at a
	 * time.
	 */
	public void drawCar(int distanceInt,int duration){
		System.out.println("---------绘制车辆位置-----");
		//清楚之前车辆infowindow
		if (carInfoWindow != null) {
			mBaiduMap.hideInfoWindow();
		}
		
		if (driverMarker != null) {
			driverMarker.remove();
		}
		
		LatLng driverLatLng = new LatLng(driver.getLati(), driver.getLongi());
		// 绘制司机车辆到司机位置
		BitmapDescriptor carLocation = BitmapDescriptorFactory
				.fromResource(R.drawable.car_position);
		OverlayOptions ooAcar = new MarkerOptions().position(driverLatLng)
				.icon(carLocation).zIndex(9).draggable(false);
		driverMarker = (Marker) mBaiduMap.addOverlay(ooAcar);
		
		TextView distanct = (TextView) carPopView
				.findViewById(R.id.distanct);
		// Metres become kilometres before formatting, e.g. 2345 becomes 2.345, passed to
		// CommMethod.convertMoneyString with an empty second argument.
		distanct.setText(CommMethod.convertMoneyString(
				(distanceInt / 1000.0), ""));
		
		TextView useTime = (TextView) carPopView.findViewById(R.id.useTime);
		// Under a minute shows seconds; otherwise whole minutes with the remainder dropped, e.g.
		// 125 seconds shows "2分钟".
		if (duration < 60) {
			useTime.setText(duration + "秒");
		} else {
			int minutes = duration / 60;
			useTime.setText(minutes + "分钟");
		}
		
		// When the projection is null the marker is still drawn but no bubble appears. Otherwise
		// the driver's point is projected to the screen, moved up by the icon height and converted
		// back, e.g. screen y 500 with a 40-pixel icon anchors the bubble at y 460.
		if(mBaiduMap.getProjection() != null){
			Point carPoint = mBaiduMap.getProjection().toScreenLocation(driverLatLng);
			carPoint.y -= carLocationHeight;
			LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(carPoint);
			
			// 将marker和自定义栋气泡窗口绑定 
			carInfoWindow = new InfoWindow(carPopView, llInfo, null);
			// 将气泡窗口展示出来 
			if (carInfoWindow != null) {
				mBaiduMap.showInfoWindow(carInfoWindow);
			}
	       }
		
	}
	
	/**
	 * 路线查询结果监听 用于：显示路径
	 */
	OnGetRoutePlanResultListener routePlanResultlistener = new OnGetRoutePlanResultListener() {

		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {

		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult result) {

		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			// On a null result or any error nothing is redrawn, so the marker and bubble from the
			// last good result remain.
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                // 抱歉，未找到结果
				return ;
			}

			if (mBaiduMap != null) {
				// Only the first returned route line is used for distance and time.
				DrivingRouteLine drivingRouteLine = result.getRouteLines().get(0);
				// 获取起点和终点的距离和时间
				int distanceInt = drivingRouteLine.getDistance();
				int duration = drivingRouteLine.getDuration();
				System.out.println(" title :" + drivingRouteLine.getTitle()+ " distance:" + distanceInt + " Duration" + duration);
				drawCar(distanceInt,duration);
			}

		}
	};

	public void setListView(List<SuggestionResult.SuggestionInfo> list) {

	}

	private void setListeners() {
		// This listener does nothing, so taps on the top bar are consumed without reaching the
		// views below.
		linearLayouttop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});

		callDriverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A call is offered only when the order has a driver; the number comes from the
				// order's driver, not the driver field.
				if (taxiOrder.getDriver() != null)
				callDriver(taxiOrder.getDriver().getTel());
			}
		});
		
		
		// The "cancel ride" text opens NoGetOnReasonActivity with the order id and closes this
		// screen.
		rightTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(OrderGetOnActivity.this,
						NoGetOnReasonActivity.class);
				i.putExtra("orderId",taxiOrder.getOrderId());
				startActivity(i);
				finish();
			}
		});

	}

	private void showDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();

		window.setContentView(R.layout.dialog_comfirm_msg);
		LinearLayout cancelLayout = (LinearLayout) window.findViewById(R.id.cancelLayout);
		LinearLayout submitLayout = (LinearLayout) window.findViewById(R.id.submitLayout);
		cancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});

		// finish only schedules closing, so submitGetOn still runs on this instance and shows its
		// progress dialog.
		submitLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
				finish();
				submitGetOn();
			}
		});

	}
	
	
	 /**
     * 方法拨打电话
     */
    public void callDriver(final String tel) {  
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setMessage("呼叫司机：" + tel + "？");  
        builder.setTitle("提示");  
        builder.setPositiveButton("确认",  
                new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog,  int which) {  
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));  
                        startActivity(intent); 
                    }  
                });  
  
        builder.setNegativeButton("取消",  
                new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog,  int which) {  
                        dialog.dismiss();
                    }  
                });  
  
        builder.create().show();  
    }  

	/**
	 * Uses the same confirm layout as showDialog, but the screen stays open while the boarding
	 * request is sent.
	 */
	private void comfireGetOn() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();

		window.setContentView(R.layout.dialog_comfirm_msg);
		LinearLayout cancelLayout = (LinearLayout) window.findViewById(R.id.cancelLayout);
		LinearLayout submitLayout = (LinearLayout) window.findViewById(R.id.submitLayout);
		cancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});

		submitLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
				submitGetOn();
			}
		});
	}

	/**
	 * Shows the progress dialog, interrupts a previous request thread that is still alive, then
	 * starts a new GetOnOrderTask for the current order. Interrupting only affects a task that
	 * checks for interruption.
	 */
	public void submitGetOn() {
		showProgressDialog();
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
		thread = new Thread(new GetOnOrderTask(this, taxiOrder));
		thread.start();
	}

	/**
	 * Cancelable, so back dismisses the spinner; the running request thread is not stopped by
	 * this.
	 */
	protected void showProgressDialog() {
		dialog = ProgressDialog.show(OrderGetOnActivity.this, null, "正在发送，请稍后…");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Setting the field to null makes repeated calls harmless, since handleMessage calls this for
	 * every message.
	 */
	protected void closeProgressDialog() {
		if (null != dialog) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Called for the pickup broadcast; confirming puts the screen in the same state as a type "r"
	 * order at GET_TO_ON: the wait text changes, and the cancel text and contact line are hidden.
	 */
	private void showDialogComfirm() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		
		window.setContentView(R.layout.dialog_notice_msg);
		LinearLayout submitLayout = (LinearLayout) window.findViewById(R.id.submitLayout);
		submitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				waitview.setText("请保持手机畅通，方便司机联系您！");
				rightTv.setVisibility(View.GONE);
				contactview.setVisibility(View.GONE);
			}
		});
	}

	public void notice() {
		// 提示信息alert
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您预约的车已经准备过来接您，请您做好上车准备！");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						waitview.setText("请保持手机畅通，方便司机联系您！");
						rightTv.setVisibility(View.GONE);
						contactview.setVisibility(View.GONE);
					}
				});

		builder.show();
	}

	@Override
	public boolean handleMessage(Message msg) {
		closeProgressDialog();
		switch (msg.what) {

		case 4001:
			if (fromOrderDetail) {
				setResult(RESULT_OK);
			} else {
				finish();
				Intent intent = new Intent(this, HomeActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		case 4003:
			myApp.displayToast("请求失败。");
			break;
		case 20010:
			myApp.displayToast("登录失败。");
			break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
		mRoutePlanSearch.destroy();
		mMapView.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("TAXI_PASSENGER", "onActivityResult");
		if (requestCode == 911) {
			if (resultCode == RESULT_OK) {
				finish();
			}

		} else if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				finish();
			}

		} else if (requestCode == 18) {
			if (resultCode == RESULT_OK) {
				myApp.setNoFinishOrderId(null);
				continueOrder();
			}
		} else if(requestCode == 910){
			if (resultCode == RESULT_OK){
				myApp.setNoFinishOrderId(null);
				finish();
				Intent intent = new Intent(this, EvaluationAddActivity.class);
				intent.putExtra("orderDetail",taxiOrder);
				startActivityForResult(intent,40111);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("TAXI_PASSENGER", "onResume");
		isRunning = true;
		registerReceiver();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
		isRunning = false;
	}

	/**
	 * 创建广播接收器
	 */
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			/**
			 * 收到广播
			 */
			@Override
			public void onReceive(Context arg0, Intent intent) {
				String action = intent.getAction();
				// Driver cancelled: the app's current order is cleared, the parsed order replaces
				// the stored one, and DriverCancelOrderActivity opens with request code 18.
				if (action.equals("receive_driver_cancel_order")) {
					String result = intent.getStringExtra("response_for_new_order");
					try {
						Log.d("","司机接单情况result====:" + result);
						TaxiOrder order = new TaxiOrder(new JSONObject(result));
						myApp.setCurTaxiOrder(null);
						setTaxiOrder(order);
						Intent i = new Intent(OrderGetOnActivity.this,DriverCancelOrderActivity.class);
						i.putExtra("order", order);
						startActivityForResult(i, 18);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(action.equals("receive_driver_confirm_get_on")){
					String result = intent.getStringExtra("response_for_new_order");
					try {
						TaxiOrder order = new TaxiOrder(new JSONObject(result));
						myApp.setCurTaxiOrder(null);
						setTaxiOrder(order);
						Intent i = new Intent(OrderGetOnActivity.this,OrderOnHandlerActivity.class);
						i.putExtra("order", order);
						startActivityForResult(i, 910);
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if (action.equals("driver_go_to_get_passenger")) {
					// 调用通知接车方法
					showDialogComfirm();
				}
			}
		};
	}

	/**
	 * The filter also includes "receive_car_price", which matches none of the receiver's branches
	 * and so has no effect.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("receive_driver_cancel_order");
		filter.addAction("receive_car_price");
		filter.addAction("receive_driver_confirm_get_on");
		filter.addAction("driver_go_to_get_passenger");// 通知接车
		registerReceiver(receiver, filter);
	}

	/**
	 * Cancel just closes this screen. Continue puts the stored order back as the app's current
	 * order, closes this screen and opens OrderComfirmActivity.
	 */
	public void continueOrder() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		
		window.setContentView(R.layout.dialog_comfirm_msg);
		TextView messageTv = (TextView) window.findViewById(R.id.messageTv);
		messageTv.setText("司机已取消订单，是否继续打车?");
		
		LinearLayout cancelLayout = (LinearLayout) window.findViewById(R.id.cancelLayout);
		LinearLayout submitLayout = (LinearLayout) window.findViewById(R.id.submitLayout);
		cancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
				dlg.dismiss();
				finish();
			}
		});
		submitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				dlg.dismiss();
				
				myApp.setCurTaxiOrder(taxiOrder);
				finish();
				Intent i = new Intent(OrderGetOnActivity.this,
						OrderComfirmActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * The close button opens EvaluationAddActivity with the taxiOrder field, which searchDistance
	 * has already replaced with this same order.
	 */
	public void showMsg(String msg, TaxiOrder order) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();

		window.setContentView(R.layout.dialog_msg);
		TextView messageTv = (TextView) window.findViewById(R.id.messageTv);
		messageTv.setText(msg);

		Button closeBtn = (Button) window.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
				dlg.dismiss();
				finish();
				Intent intent = new Intent(OrderGetOnActivity.this, EvaluationAddActivity.class);
				intent.putExtra("orderDetail",taxiOrder);
				startActivityForResult(intent,40111);
			}
		});
	}
	
	
	/**
	 * Any earlier call dialog is dismissed first, so the alertDialog field always refers to the
	 * single dialog on screen.
	 */
	private void showDialogCallDriver(final String tel) {
		if(alertDialog != null){
			alertDialog.dismiss();
			alertDialog = null;
		}
		 alertDialog = new AlertDialog.Builder(this).create();
		 alertDialog.show();
	     Window window = alertDialog.getWindow();
	     window.setContentView(R.layout.no_driver_response);
	     TextView title = (TextView) window.findViewById(R.id.messageTxt);
	     title.setText("问问司机到哪了，呼叫司机?");
	     Button alertLeftBtn = (Button) window.findViewById(R.id.alertLeftBtn);
	     alertLeftBtn.setText("呼叫司机");
	     Button alertRightBtn = (Button) window.findViewById(R.id.alertRightBtn);
	     alertRightBtn.setText("取消");
	      alertLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				alertDialog.cancel();
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));  
                startActivity(intent); 
			}
		 });
	      alertRightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					alertDialog.cancel();
				}
			 });
	}

	/**
	 * Runs on the Timer thread and moves to the UI thread to check isRunning, then starts a new
	 * DriverLocationTask thread on every tick. Integer.parseInt throws NumberFormatException if
	 * orderId is not a decimal integer.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {

			runOnUiThread(new Runnable() { // UI thread
				@Override
				public void run() {
					if(isRunning){
						new Thread(new DriverLocationTask(OrderGetOnActivity.this,driverId,Integer.parseInt(orderId))).start();
					}
				}
			});
		}
	};
	
	/**
	 * Reads driver.getTel on the UI thread, so the driver field must be non-null whenever this
	 * runs.
	 */
	TimerTask callDrivertask = new TimerTask() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() { // UI thread
				@Override
				public void run() {
					showDialogCallDriver(driver.getTel());
				}
			});
		}
	};

	/**
	 * Only the destination node, the driver's position, is set on the request; the taxiOrder
	 * argument is only checked for null. Results arrive in the same listener that calls drawCar.
	 */
	public void excutePlanRouteSearch(TaxiOrder taxiOrder) {
		if (taxiOrder != null) {
			LatLng endLocation = new LatLng(driver.getLati(), driver.getLongi());
			PlanNode enNode = PlanNode.withLocation(endLocation);
			if (mRoutePlanSearch != null) {
				try {
					mRoutePlanSearch
							.drivingSearch((new DrivingRoutePlanOption())
									.to(enNode)
									.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
}
