/*
 * Tracks an accepted order on a Baidu map until the driver cancels or the fare arrives. findViews
 * reads the order, centres the map on the driver, starts a driving-route search from the
 * passenger's current location to the driver, and schedules a timer that launches a
 * DriverLocationTask on a new thread every 3 seconds while isRunning is true. Route results come
 * back through routePlanResultlistener, which calls drawCar to redraw the car marker and its
 * distance bubble. A broadcast receiver, registered in onResume and unregistered in onPause, turns
 * the driver-cancel and fare broadcasts into the next screen, and onActivityResult acts on what
 * those screens return.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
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
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.task.DriverLocationTask;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderOnHandlerActivity extends Activity implements Constant{

	private LinearLayout backLayout;
	private BroadcastReceiver receiver;
	private Driver driver;
	private TextView carCodeTv;
	private TextView rightTv;
	private TextView tvTitle;
	private String driverId;
	private LinearLayout linearLayouttop;
	private MyApp myApp;
	private TextView starttextview,endtextview;
	private View carPopView=null;
	private InfoWindow carInfoWindow;
	private TaxiOrder taxiOrder;
	/**
	 * Set in findViews and onResume and cleared in onPause, so location polling only runs while
	 * the screen is in the foreground.
	 */
	boolean       isRunning=false;//是否运行中
	GeoCoder mSearch;
	private MapView mMapView = null;
	private Marker driverMarker;
	float curZoomLevel = 15;
	Timer callDrivertimer;
	/**
	 * Pixel offset that lifts the info window above the car icon; findViews replaces 30 with the
	 * icon drawable's intrinsic height.
	 */
	private int carLocationHeight = 30;//车辆位置点图标的高度
	public List<Marker> carMarkerList = null;
	private BaiduMap mBaiduMap;
	/**
	 * Cancelled in onDestroy; a cancelled Timer cannot be scheduled again, so polling ends for
	 * good with this instance.
	 */
	Timer timer = new Timer();
	private RoutePlanSearch mRoutePlanSearch;
	private LocationClient mLocClient;
	private String orderId;
	/**
	 * Called from the cancel broadcast so that the screens started afterwards receive the updated
	 * order.
	 */
	public void setTaxiOrder(TaxiOrder taxiOrder) {
		this.taxiOrder = taxiOrder;
	}

	/** DriverLocationTask's answer: the driver's newest position, drawn by the route search. */
	public void searchDistance(Driver driver, TaxiOrder taxiOrder) {
		// The stored order is only checked for null by the route search; the start and end points
		// come from the current location and this updated driver.
		this.driver = driver;
		excutePlanRouteSearch(this.taxiOrder);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_on_handler);
		myApp = (MyApp)getApplication();
		findViews();
		setListeners();
	}

	private void findViews() {
		starttextview = (TextView) findViewById(R.id.starttextview);		
		if(getIntent() != null) {
			// Read under "order", whereas OrderFinishActivity reads its order under "taxiOrder".
			taxiOrder = (TaxiOrder)this.getIntent().getSerializableExtra("order");
		}
		linearLayouttop=(LinearLayout) findViewById(R.id.linearLayouttop);
		carCodeTv = (TextView) findViewById(R.id.carCodeTv);
		starttextview.setText(taxiOrder.getStartAddr());
		endtextview = (TextView) findViewById(R.id.endtextview);
		endtextview.setText(taxiOrder.getEndAddr());
		rightTv = (TextView) findViewById(R.id.rightTv);
		rightTv.setVisibility(View.GONE);
		tvTitle = (TextView)findViewById(R.id.title);
		tvTitle.setText("易行打车");
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		carPopView = super.getLayoutInflater().inflate(R.layout.popview_car, null);
		// The receiver is only built here; onResume, which runs after onCreate, registers it, so
		// it is never null at that point.
		initReceiver();
		carPopView = super.getLayoutInflater().inflate(R.layout.popview_car, null);
		ImageView carPositionImageView = new ImageView(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		carPositionImageView.setLayoutParams(layoutParams);
		carPositionImageView.setImageResource(R.drawable.car_position);
		// The image view is used only to measure the icon, e.g. a 40-pixel-high drawable sets
		// carLocationHeight to 40.
		carLocationHeight = carPositionImageView.getDrawable().getIntrinsicHeight();
		mMapView = (MapView)findViewById(R.id.bmapsView);//获取显示地图控件
		mBaiduMap = mMapView.getMap();
		mRoutePlanSearch = RoutePlanSearch.newInstance();
		// Field initialisers run at construction, before onCreate, so the listener is already
		// non-null here.
		mRoutePlanSearch.setOnGetRoutePlanResultListener(routePlanResultlistener);
		int count = mMapView.getChildCount();
		// Every direct child of these three types is hidden, so any other RelativeLayout or
		// ImageView child of the map disappears too.
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls || child instanceof RelativeLayout || child instanceof ImageView) {// 缩放控件，logo
				child.setVisibility(View.INVISIBLE);
			}
		}
		
		// orderId must hold an integer, because the timer task passes it through Integer.parseInt.
		orderId = taxiOrder.getOrderId();
		driver = taxiOrder.getDriver();
		if(driver != null) {
			driverId = "" + driver.getDriverId();
			carCodeTv.setText(driver.getCarCode());
			
			//把地图中心设置到司机的位置
			LatLng driverLatLng = new LatLng(driver.getLati(), driver.getLongi());
			MapStatus mMapStatus = new MapStatus.Builder()
			.target(driverLatLng)
			.zoom(16)
			.build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			mBaiduMap.setMapStatus(mMapStatusUpdate);
			
			// The first route search runs only when the order already has a driver; its result
			// draws the car.
			excutePlanRouteSearch(taxiOrder);
		}
		
		myApp.getCurLocation();
		// First tick after 500 ms, then one every 3000 ms.
		timer.schedule(task, 500, 3000);
		isRunning=true;
	}
	private void setListeners() {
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
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Codes 911 and 3 just close this screen on RESULT_OK; 18 is the DriverCancelOrderActivity
		// started by the receiver, and 910 is the fare screen, either OrderFinishActivity or
		// OrderFee.
		if (911 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				finish();
			}
		}else if (3 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				finish();
			}
		} 
		else if (18 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				continueOrder();
			}
		}else if (910 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				//去评论页面
				myApp.setNoFinishOrderId(null);
				this.finish();
				Intent intent = new Intent(this,
						EvaluationAddActivity.class);
						intent.putExtra("orderDetail", taxiOrder);
				startActivityForResult(intent, 40111);
			}
		}

	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled first, so no tick starts a new location task while the map and
		// route search are being destroyed.
		timer.cancel();
		super.onDestroy();
		mRoutePlanSearch.destroy();
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning=true;
		registerReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; every onPause follows an onResume, so the
		// receiver is registered when this runs.
		unregisterReceiver(receiver);
		isRunning=false;
	}

	/**
	 * Private overload of Activity.registerReceiver; the call without arguments in onResume
	 * resolves to this method.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		//司机取消订单
		filter.addAction("receive_driver_cancel_order");
		//车费信息
		filter.addAction("receive_car_price");
		
		registerReceiver(receiver, filter);
	}
	
	 public void continueOrder() {
		    final AlertDialog dlg = new AlertDialog.Builder(this).create();
		    // The dialog is shown before its window content is replaced, so the custom layout
		    // takes the place of the default one built on the first show.
		    dlg.show();
		    Window window = dlg.getWindow();
		    window.setContentView(R.layout.dialog_comfirm_msg);
		    TextView messageTv = (TextView)window.findViewById(R.id.messageTv);
		    messageTv.setText("司机已取消订单，是否继续打车?");
		    LinearLayout cancelLayout = (LinearLayout)window.findViewById(R.id.cancelLayout);
		    LinearLayout submitLayout = (LinearLayout)window.findViewById(R.id.submitLayout);
		    
			cancelLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.cancel();
					dlg.dismiss();
					Intent i = new Intent(OrderOnHandlerActivity.this,HomeActivity.class);
					startActivity(i);
					finish();
				}
			});
			submitLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					// The order is handed over through MyApp, not an extra, because
					// OrderComfirmActivity is started without one.
					myApp.setCurTaxiOrder(taxiOrder);
					Intent i = new Intent(OrderOnHandlerActivity.this,OrderComfirmActivity.class);
					startActivity(i);
					finish();				
				}
			});
		  }
	
	 /**
	  * 初始化广播接收器
	  */
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				String action = intent.getAction();
				// Both actions carry the order JSON under the same "response_for_new_order" extra;
				// a malformed payload is only logged and the screen stays as it is.
				if (action.equals("receive_driver_cancel_order")) {
					String result = intent.getStringExtra("response_for_new_order");
					 try {
						TaxiOrder order = new TaxiOrder(new JSONObject(result));
						 setTaxiOrder(order);

						Intent i = new Intent(OrderOnHandlerActivity.this,DriverCancelOrderActivity.class);
						i.putExtra("order", order);
						// Request code 18 sends the cancel screen's RESULT_OK on to continueOrder.
						OrderOnHandlerActivity.this.startActivityForResult(i, 18);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if (action.equals("receive_car_price")) {
					String result = intent.getStringExtra("response_for_new_order");
					 try {
						TaxiOrder order = new TaxiOrder(new JSONObject(result)); 
						 // For a cash payment this screen finishes and the summary opens; any
						 // other or missing pay type opens OrderFee, and this screen stays open
						 // underneath it.
						 if(order.getPayType()!=null&&order.getPayType().equals("cash")){
                              finish();
	
							 Intent i = new Intent(OrderOnHandlerActivity.this,OrderFinishActivity.class);
							i.putExtra("taxiOrder", order);
							startActivityForResult(i, 910);
						 }
						 else{
							 Intent i = new Intent(OrderOnHandlerActivity.this,OrderFee.class);
							 i.putExtra("taxiOrder", order);
							 startActivityForResult(i, 910);
                         }
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}
	 
		public void drawCar(int distanceInt,int duration) {
			System.out.println("---------绘制车辆位置-----");
			// The old bubble and marker are removed first, so each route result leaves exactly one
			// car marker on the map.
			if(carInfoWindow != null) {
				mBaiduMap.hideInfoWindow();
			}
			if(driverMarker != null) {
				driverMarker.remove();
			}
			LatLng driverLatLng = new LatLng(driver.getLati(), driver.getLongi());
			BitmapDescriptor carLocation = BitmapDescriptorFactory.fromResource(R.drawable.car_position);
			OverlayOptions ooAcar = new MarkerOptions().position(driverLatLng).icon(carLocation).zIndex(9).draggable(false);
			driverMarker = (Marker) (mBaiduMap.addOverlay(ooAcar));
			
			TextView distanct = (TextView)carPopView.findViewById(R.id.distanct);
			// The distance arrives in metres and is shown in kilometres with one decimal, e.g.
			// 2350 m is passed as 2.35 with the pattern ####0.0.
			distanct.setText(CommMethod.convertMoneyString(distanceInt/1000.0, "####0.0"));
			TextView view = (TextView)carPopView.findViewById(R.id.useTime);

			if(mBaiduMap.getProjection() != null) {
				// The car's screen point is moved up by the icon height and converted back to map
				// coordinates, so the bubble sits above the icon; e.g. a car at y=500 with a
				// 40-pixel icon anchors the window at y=460.
				Point carPoint = mBaiduMap.getProjection().toScreenLocation(driverLatLng);
				carPoint.y -= carLocationHeight;
				LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(carPoint);
				carInfoWindow = new InfoWindow(carPopView, llInfo, null);
				if(carInfoWindow != null) {
					mBaiduMap.showInfoWindow(carInfoWindow);
				}
			}
		}
		
		public void excutePlanRouteSearch(TaxiOrder taxiOrder){
			if(taxiOrder != null) {
				BDLocation bdLocation = myApp.getCurLocation();
				// Without a location fix no search runs, and the car is not redrawn until a later
				// call finds one.
				if(bdLocation == null) {
					return;
				}
				double startLati = bdLocation.getLatitude();
				double startLongti = bdLocation.getLongitude();
				PlanNode stNode = PlanNode.withLocation(new LatLng(startLati, startLongti));
				// The route ends at the driver's last known position, so driver must be non-null
				// by this point.
				LatLng endLocation = new LatLng(driver.getLati(), driver.getLongi());
				PlanNode enNode = PlanNode.withLocation(endLocation);
				if(mRoutePlanSearch != null) {
					try{
					// The ECAR_DIS_FIRST policy asks for the shortest-distance driving route.
					mRoutePlanSearch.drivingSearch(
							(new DrivingRoutePlanOption()).from(stNode).to(enNode).policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
	
		}
		
		OnGetRoutePlanResultListener routePlanResultlistener = new OnGetRoutePlanResultListener() {
			
			@Override
			public void onGetWalkingRouteResult(WalkingRouteResult results) {
			}
			@Override
			public void onGetTransitRouteResult(TransitRouteResult results) {
			}
			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult results) {
				// Failed searches are ignored, and the last drawn marker stays in place.
				if (results == null || results.error != SearchResult.ERRORNO.NO_ERROR) {
			    } else {
			    	if(mBaiduMap == null) {
			    		return;
			    	}
					// Only the first returned route line is used for the distance.
					DrivingRouteLine routeline = results.getRouteLines().get(0);
					System.out.println(" title :" + routeline.getTitle() + " distance:" + routeline.getDistance() +" Duration" + routeline.getDuration());
					drawCar(routeline.getDistance(), routeline.getDuration());
			    }
			}
			
		};
		
		TimerTask task = new TimerTask() {
			public void run() {
				// TimerTask runs on the timer's background thread; moving to the UI thread means
				// isRunning is read on the thread that writes it, and the network work then goes
				// to a fresh thread.
				runOnUiThread(new Runnable() {
					public void run() {  
						if(isRunning){
							// Each tick starts a new thread; an orderId that is not numeric makes
							// parseInt throw inside this runnable on the UI thread.
							new Thread(new DriverLocationTask(OrderOnHandlerActivity.this, driverId, Integer.parseInt(orderId))).start();
					}
					}
				});         
			}                                                                    
		};
	    
}
