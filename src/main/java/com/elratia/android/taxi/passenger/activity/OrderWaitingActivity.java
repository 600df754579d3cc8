/*
 * Keeps a placed taxi order waiting for a driver to accept it, and shows its pickup point and
 * nearby cars on a Baidu map. onCreate reads the current order from MyApp, starts a nearby-car
 * lookup and a countdown that ticks once a second, and registers a broadcast receiver. Background
 * tasks report back as Messages to this activity's Handler. A car list draws markers and pushes
 * the order to the first driver, and each push reply moves on to the next driver. A driver
 * acceptance, from the broadcast or from an order-detail poll, goes through driverResponse to
 * OrderGetOnActivity. If the countdown reaches zero, a dialog ends the wait.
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
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.task.CancelOrderTask;
import com.elratia.android.taxi.passenger.task.GetCarListTask;
import com.elratia.android.taxi.passenger.task.PushOrderTask;
import com.elratia.android.taxi.passenger.task.UpdateOrderTypeTask;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the callback of its own Handler, so every Message sent to that handler is
 * handled in handleMessage on the main thread.
 */
public class OrderWaitingActivity extends Activity  implements Constant, Handler.Callback {
	private TextView tvTitle;
	private MyApp myApp;
	private TextView timeWait;
	private MapView mMapView;
	private BaiduMap mBaiduMap; 
	private LatLng startLatLng;
	private TaxiOrder taxiOrder;
	private Button cancelBtn;
	private TextView rightTv;
	private TextView pushDriverCount;
	private Handler handler;
	/**
	 * Holds the latest cancel or order-type worker; starting a new one first interrupts this one
	 * if it is still alive.
	 */
	Thread thread;
	private AlertDialog alertDialog;
	private TextView alertRightBtn;
	private TextView alertLeftBtn;
	private LinearLayout updatePriceLayout;
	private LinearLayout bottomPriceLayout;
	private Button price0Btn,price3Btn,price5Btn,price10Btn;
	private Button updateTipBtn;
	private TextView priceTv,tipTv;
	private BroadcastReceiver receiver; 
	/**
	 * Returns the handler built in onCreate; it is null until onCreate has run.
	 */
	public Handler getHandler() {
		return handler;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.order_waiting);
        myApp = (MyApp) this.getApplication();
        // The handler is built on the main thread, so its messages run there. It is built before
        // findViews, which already starts background work.
        handler = new Handler(this);
        findViews();
        setListeners();
    } 
 
    
    private void findViews(){
    	tvTitle = (TextView) this.findViewById(R.id.title);
   	 	tvTitle.setText("等待应答");
   	 	timeWait = (TextView) this.findViewById(R.id.timeWait);
   	 	rightTv = (TextView) this.findViewById(R.id.rightTv);
   	 	pushDriverCount = (TextView) this.findViewById(R.id.pushDriverCount);
   	 	updatePriceLayout = (LinearLayout) this.findViewById(R.id.updatePriceLayout);
   	 	bottomPriceLayout = (LinearLayout) this.findViewById(R.id.bottomPriceLayout);
   	 	price0Btn = (Button) this.findViewById(R.id.price0Btn);
   	 	price3Btn = (Button) this.findViewById(R.id.price3Btn);
   	 	price5Btn = (Button) this.findViewById(R.id.price5Btn);
   	 	price10Btn = (Button) this.findViewById(R.id.price10Btn);
   	 	updateTipBtn=(Button) this.findViewById(R.id.updateTipBtn);
   	 	cancelBtn = (Button) this.findViewById(R.id.cancelBtn);
   	 	priceTv = (TextView) this.findViewById(R.id.priceTv);
   	 	tipTv = (TextView) this.findViewById(R.id.tipTv);
   	 	mMapView = (MapView) this.findViewById(R.id.bmapsView);
   	 	mBaiduMap = mMapView.getMap();
    	taxiOrder = myApp.getCurTaxiOrder();
    	// An order with a use time hides the bottom price and tip bar.
    	if(taxiOrder.getUseTime()!=null){
    		bottomPriceLayout.setVisibility(View.GONE);
    	}
    	setPrice();
    	// The map, the car lookup and the countdown start only when the order has both start
    	// coordinates. These must be numeric strings, because parseDouble throws on anything else.
    	if(taxiOrder!=null&&taxiOrder.getStartLat()!=null&&taxiOrder.getStartLng()!=null){
    		
    		double lati = Double.parseDouble(taxiOrder.getStartLat());
    		double longti = Double.parseDouble(taxiOrder.getStartLng());
    		
    		/**
    		 * 刷新附近车辆
    		 */
    		refreshCarList();
    		startLatLng = new LatLng(lati, longti);
    		MapStatus mMapStatus = new MapStatus.Builder().target(startLatLng).zoom(16).build();//比例尺
    		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
    		mBaiduMap.setMapStatus(mMapStatusUpdate);
    		//设置自己的位置
    		BitmapDescriptor bdMyLocation = BitmapDescriptorFactory.fromResource(R.drawable.pick_me_up_here_log);
            // build MarkerOption，用于在地图上添加Marker
            OverlayOptions ooA = new MarkerOptions().position(startLatLng).icon(bdMyLocation).zIndex(9).draggable(false);
            // add Marker to the map
            mBaiduMap.addOverlay(ooA);
    		
            //隐藏比例尺，和百度BUG图标部分UI
            int count = mMapView.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = mMapView.getChildAt(i);
                if (child instanceof ZoomControls||child instanceof RelativeLayout||child instanceof ImageView ) {
                    child.setVisibility(View.INVISIBLE);
                }
            }
            
            //启动计时器 
            timer.schedule(task, 1000, 1000);
    		// The timer fires its first tick one second later, on the UI thread, so this flag is
    		// set before any tick reads it.
    		isRunning = true;

    	}
    	// The receiver is registered even without coordinates, because onDestroy always
    	// unregisters it.
    	initReceiver();
    	registerReceiver();
    }
    

    /**
     * Maps order type "z" to service type "2" and any other non-null type to "1"; a null type
     * sends null. GetCarListTask runs on its own thread, and the 701 case in handleMessage then
     * draws cars from MyApp's driver list.
     */
    private void refreshCarList(){
    	TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
    	String serviceType = null;
    	if(taxiOrder.getType()!=null){
    		if (taxiOrder.getType().equals("z")) {
				serviceType ="2";
			}else{
				serviceType ="1";
			}
    	}
    	System.out.println("=======serviceType:"+serviceType);
    	Thread thread = new Thread(new GetCarListTask(this,taxiOrder.getStartLat(), taxiOrder.getStartLng(),"OrderWaitingActivity",serviceType));
		thread.start(); 
    }

    /**
     * Shows the price with CommMethod's money format. A null or empty tip shows as "0"; otherwise
     * it is parsed and reformatted, so "5" becomes 5.0 before formatting. Resetting
     * pushDriverCount to "0" also resets the index used to pick the next driver.
     */
    private void setPrice(){
    	TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
    	priceTv.setText(CommMethod.convertMoneyString(taxiOrder.getPrice(), null)+"元");
    	String tip = taxiOrder.getTip();
    	if(tip==null||tip.length()==0){
    		tip = "0";
    	}else{
    		double tipDouble = Double.parseDouble(tip);
    		tip = CommMethod.convertMoneyString(tipDouble, null);
    	}
    	tipTv.setText(tip+"元");
    	pushDriverCount.setText("0");
    	
    }
    public void setListView(List<SuggestionResult.SuggestionInfo> suggestionInfoList) {

    }
    
 
 
    /**
     * 监听器
     */
    private void setListeners(){
    	cancelBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showDialogComfirm();
			}
    	});
    	
    	rightTv.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showDialogComfirm();
			}
    	});

    }
    
    
    
    
    
    //拦截back键 
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
      // Back on ACTION_DOWN only opens the cancel confirmation and returns true, so the activity
      // stays open; other keys go to the default handling.
      boolean result = true; 
      if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) { 
    	  showDialogComfirm();
      } else { 
        result = super.onKeyDown(keyCode, event); 
      } 
      return result; 
    } 
    
    ProgressDialog dialog = null;
    /**
     * The dialog closes on any handled message or after ten seconds, whichever comes first. It can
     * also be cancelled by the user.
     */
    protected void showProgressDialog(){
        dialog = ProgressDialog.show(this, null, "正在发送，请稍后…");
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			} 
        });
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("10秒没有回复，关闭loading");
				// 10秒没有回复，关闭loading
				closeProgressDialog();
			}
		}, 10 * 1000);
    }
    
    /**
     * The null check lets both handleMessage and the ten-second timeout call this; the second call
     * does nothing.
     */
    protected void closeProgressDialog(){
    	if(dialog!=null){
	    	dialog.dismiss();
	        dialog = null ;
    	} 
    }
    
    /**
     * Every message first closes the progress dialog. Returning false also lets the Handler's own
     * empty handleMessage run.
     */
    public boolean handleMessage(Message currentMessage){ 
    	//关闭loading
    	closeProgressDialog();
    	switch(currentMessage.what) {
	    	case 701:  //获取到车辆
	    		showCar();
	    		break;
	    	case 1070://推送给司机的回复
	    		// The on-screen count doubles as the driver index. After a reply from driver n it
	    		// becomes n+1, and the order goes to driver n+1 while that is inside the list.
	    		// With 3 drivers, replies give 1 and 2, which push indices 1 and 2; the third
	    		// reply gives 3 and pushing stops.
	    		String pushDriverCountStr = pushDriverCount.getText().toString();
	    		pushDriverCountStr = (Integer .parseInt(pushDriverCountStr)+1)+"";
	    		pushDriverCount.setText(pushDriverCountStr);
	    		
	    		if (Integer .parseInt(pushDriverCountStr)<myApp.getCurDriverList().size()) {
	    			
	    			//向下一个司机进行推送
	    			driverListIndex=Integer .parseInt(pushDriverCountStr);
	    			pushDriver(driverListIndex);
				}else{ 
					System.out.println("已通知完:"+pushDriverCountStr);
					startCheckStatus = true;
				} 
	    		
	    		break;
	    	case 1079://提交加价返回
	    	case 4001://提交加价返回
	    		// A price update reply restarts the whole wait through successUpdatePrice.
	    		successUpdatePrice();
	    		break;
	    	case 1078:
				myApp.displayToast("取消失败，司机已接单。");
				
				// The order is fetched again; if the server now shows a driver, GetOrderTask sends
				// 1076, which leads to driverResponse.
				TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
				GetOrderTask getOrderTask = new GetOrderTask(taxiOrder.getOrderId());
				getOrderTask.execute();
				break;
	    	case 4003://失败
				myApp.displayToast("请求失败。"); 
				break;
			case 20010:
				myApp.displayToast("登录失败。");
				break;
	
			case 1075:
				// Clears the current order in MyApp before the screen closes.
				myApp.setCurTaxiOrder(null);
				finish();
				break;  
			case 1076:
				// The order comes as a Serializable under "taxiOrder"; a missing bundle or order
				// does nothing.
				Bundle bundle = currentMessage.getData(); 
				TaxiOrder resultTaxiOrder=null;
				if(bundle!=null){
					resultTaxiOrder = (TaxiOrder) bundle.getSerializable("taxiOrder");
					if(resultTaxiOrder!=null){
						driverResponse(resultTaxiOrder);
					}
				}
				break;
    	} 
    	
		return false;
    }
	
	
    /**
     * Confirms with a standard dialog and then starts CancelOrderTask with the order held in the
     * field. Unlike submitCancel, it shows no progress dialog.
     */
    public void confirmCancelOrder(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认取消订单？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				
				//先停止，然后再开启
				if(thread!=null&&thread.isAlive()){
					thread.interrupt();
				}
				thread = new Thread(new CancelOrderTask(OrderWaitingActivity.this,"",taxiOrder.getOrderId()+"",2));
				thread.start();
				dialog.dismiss();
				
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
    }
    
    @Override
    protected void onDestroy() {
    	// Timer.cancel has no effect if driverResponse already called it. The receiver must be
    	// unregistered here because findViews always registers it.
    	timer.cancel(); 
    	//注销广播
        unregisterReceiver(receiver);

        super.onDestroy();
        mMapView.onDestroy();
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	Log.d("TAXI_PASSENGER", "onActivityResult");
	    // Request 911 closes this screen on RESULT_OK. For request 3, RESULT_OK with extras opens
	    // the price update only when "addPrice" is true. RESULT_OK without extras closes the
	    // screen.
	    if (requestCode == 911 ) {
			if (resultCode == RESULT_OK) {
				finish();
			}
	   } else if (requestCode == 3) {
			   if (resultCode == RESULT_OK) {
				   if(data.getExtras()!=null){
						boolean addPrice = data.getExtras().getBoolean("addPrice");
						if(addPrice){
		   	   	    	  Intent i = new Intent(this,OrderUpdatePriceActivity.class);
		   	   	    	  this.startActivityForResult(i, 1071);
						}
				  }else{
               		 finish();
				  }

			   }//这里是提交加价结果
		}else if(requestCode==1071){
			// Returning from OrderUpdatePriceActivity restarts the wait on success and otherwise
			// leaves.
			if (resultCode == RESULT_OK) {
               		successUpdatePrice();
			}else{
               		finish();
			}
		}
    }
    
    /**
     * Restarts waiting: the countdown goes back to 50 and resumes, since the scheduled task still
     * runs unless the Timer was cancelled. The push count returns to "0", and the car lookup runs
     * again, so pushing starts over from index 0.
     */
    private void successUpdatePrice(){
		timeFirst = defaultLimit;
		isRunning = true;
		setPrice();
    	pushDriverCount.setText("0");
    	refreshCarList();
    }
    
    
    
    @Override
    protected void onResume() { 
    	super.onResume();
    	Log.d("TAXI_PASSENGER", "onResume");
    }
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    /**
     * Markers from the previous showCar; they are removed before cars are redrawn.
     */
    private List<Marker> carMarkerList; 
    public void showCar(){
    	Log.d("TAXI_PASSENGER", "showCar");
    	if(carMarkerList!=null&&carMarkerList.size()>0){
	        for(Marker marker:carMarkerList){
	        	marker.remove();
	        }
    	}
    	// Car markers get z-index 1001+i, above the pickup marker's 9; with three cars that is
    	// 1001, 1002 and 1003.
    	int zIndex = 1001;
         // 添加车辆到获取的坐标位置  
        LatLng llcarLocation = null;  
        BitmapDescriptor bdCarLocation = BitmapDescriptorFactory.fromResource(R.drawable.car_position);
        // With a null or empty driver list, nothing is pushed, and only the countdown or a cancel
        // ends the wait.
        if(myApp.getCurDriverList()!=null&&myApp.getCurDriverList().size()>0){
        	carMarkerList = new LinkedList<Marker>();
        	Driver driver = null;
        	for(int i=0,j=myApp.getCurDriverList().size();i<j;i++){
        		driver = myApp.getCurDriverList().get(i);
            	llcarLocation = new LatLng(driver.getLati(),driver.getLongi());
            	Log.d("TAXI_PASSENGER", "lati:"+driver.getLati()+" longti:"+driver.getLongi());
                OverlayOptions ooA = new MarkerOptions().position(llcarLocation).icon(bdCarLocation).zIndex(zIndex+i).draggable(false);
                Log.d("TAXI_PASSENGER", "add a car name=="+driver.getDriverName());
                Marker newMarker = (Marker) mBaiduMap.addOverlay(ooA);
                carMarkerList.add(newMarker);
        	}
        	//开始,准备推送到第一辆车。
        	driverListIndex=0;
        	// Pushing starts at the first driver; each 1070 reply in handleMessage moves on to the
        	// next one.
        	pushDriver(driverListIndex);
        } 

    } 
  
    /**
     * Out-of-range indexes and empty lists do nothing. Otherwise PushOrderTask gets that driver's
     * phone number and the order id on a new thread.
     */
    private void pushDriver(int index){
    	System.out.println("pushDriver----:"+index);
    	//推送订单到司机手机
    	TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
		if(myApp.getCurDriverList()!=null&&myApp.getCurDriverList().size()>0&&index<myApp.getCurDriverList().size()){
			Driver driver = myApp.getCurDriverList().get(index);
			Thread thread = new Thread(new PushOrderTask(this,driver.getTel(),taxiOrder.getOrderId()));
			thread.start();
		}
    }
    
    //开启多线程计时
    Timer timer = new Timer(); 
    boolean isRunning = false;
    /**
     * Counted in one-second ticks, so the wait lasts about 50 seconds.
     */
    private int defaultLimit = 50;
    private int timeFirst=defaultLimit;
    private int driverListIndex=0;  
    private String tip = "0";
    
    
    
    private boolean isShowChangePrice = false; //是否已经显示更改价格按钮
    private boolean startCheckStatus = false;  //开始查询订单状态
    private boolean changeTip = false;  //是否修改过小费
	
	
    /**
     * Reads the "response_for_new_order" extra as JSON and builds a TaxiOrder from it. Malformed
     * JSON is printed and dropped, so the wait goes on.
     */
    private void initReceiver() { 
        receiver = new BroadcastReceiver() {
	          @Override
	          public void onReceive(Context context, Intent intent) {
	        	 if (intent.getAction().equals("reveive_driver_resopnse_success")){
	        		 String result = intent.getStringExtra("response_for_new_order");
	        		 JSONObject json;
					try {
						System.out.println("司机接单情况result====:"+result);
						json = new JSONObject(result);
						TaxiOrder taxiOrder = new TaxiOrder(json);
						driverResponse(taxiOrder);
					} catch (JSONException e) {
						e.printStackTrace();
					}   
	        	 }    
	          }
        }; 
    }
    

    /**
     * finish() only marks the activity to close, so the steps after it still run. Cancelling the
     * timer stops the no-driver dialog from appearing after an acceptance. The accepted order is
     * passed to OrderGetOnActivity as the "taxiOrder" extra.
     */
    private void driverResponse(TaxiOrder taxiOrder){
      //司机应答，跳转到下一页面
		//应答之后修改标志位，
    	startCheckStatus = false;
		timer.cancel();
		  	    	            //关闭当前activity
	    OrderWaitingActivity.this.finish(); 
	    if(myApp.getSoundOnOff()){
	   	    	play();
	    }
	    //将当前订单id设为未完成的订单id
	    myApp.setNoFinishOrderId(taxiOrder.getOrderId());

	    System.out.println("----小费："+taxiOrder.getTip());
		 
	    Intent i = new Intent(this,OrderGetOnActivity.class);
	    i.putExtra("taxiOrder", taxiOrder);
	    startActivity(i);
    }
    
    
    //广播接收器  
    private void registerReceiver() {  
        IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("reveive_driver_resopnse_success");     
        registerReceiver(receiver, intentFilter);  
 
    }
    
    
    /**
     * The sound plays from a new thread. The player is released when it completes or reports an
     * error.
     */
    private void play(){
    	new Thread() {
    		 public void run() {
    			MediaPlayer player=MediaPlayer.create (OrderWaitingActivity.this,R.raw.order_success); 
  		      player.start() ;
  		      player.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
  		        public void onCompletion(MediaPlayer mp) {
  		          mp.release();
  		        }
  		      });
  		      player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
  		        public boolean onError(MediaPlayer mp, int what, int extra) {
  		          mp.release();
  		          return false ;
  		        }
  		      });
    		 }
    	  }.start();	
    } 
    /**
     * Any earlier alert is dismissed first, so only one is kept in the field. Its content is set
     * on the window after show(). Confirming clears the current order and closes the screen.
     */
    private void showNoDriverDialog(){
    	if(alertDialog!=null){
	      	 alertDialog.dismiss();
	      	 alertDialog = null;
	   }
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.dialog_only_comfirm_msg);
        LinearLayout submitLayout = (LinearLayout) window.findViewById(R.id.submitLayout);
        TextView messageTv=(TextView) window.findViewById(R.id.messageTv);
        
    	messageTv.setText("附近没有司机应答，请稍后在试!");
        
        submitLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) { 
	       	    	alertDialog.cancel();
	       	    	myApp.setCurTaxiOrder(null);
	        	    finish();
			}
        });
    }
    
    
    /**
     * Each call builds a new dialog. Confirming closes it and then calls submitCancel; the other
     * button only closes it.
     */
    private void showDialogComfirm(){
    	final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_comfirm_msg); 
        LinearLayout cancelLayout = (LinearLayout) window.findViewById(R.id.cancelLayout);
        LinearLayout submitLayout = (LinearLayout) window.findViewById(R.id.submitLayout);
        
        cancelLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dlg.cancel();
			} 
        });
        
        submitLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dlg.cancel();
				submitCancel();
			} 
        });
    }
    
    
    
    /**
     * The progress dialog stays up until a reply reaches handleMessage or ten seconds pass. Any
     * cancel or order-type worker still alive is interrupted before CancelOrderTask starts with
     * the current order's id.
     */
    public void submitCancel(){
		showProgressDialog();
    	//先停止，然后再开启
		if(thread!=null&&thread.isAlive()){
			thread.interrupt();
		}
		TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
		thread = new Thread(new CancelOrderTask(this,"",taxiOrder.getOrderId(),2));
		thread.start();
    }

    
    private void updateOrderType(){
		showProgressDialog();
    	//先停止，然后再开启
		if(thread!=null&&thread.isAlive()){
			thread.interrupt();
		}
		TaxiOrder order = myApp.getCurTaxiOrder();
		thread = new Thread(new UpdateOrderTypeTask(this,order.getOrderId()));
		thread.start(); 
    }
	

 
    //等待应答倒计时，归零后提示附近没有司机应答
	TimerTask task = new TimerTask(){
		public void run() {
			OrderWaitingActivity.this.runOnUiThread(new Runnable(){
				public void run() { 
	  					if(isRunning){
	  						timeFirst--;
	  						Log.d("TAXI_PASSENGER", "timeFirst=="+timeFirst);
	  						timeWait.setText(timeFirst+"");
	  						if(timeFirst==0){
	  							//关闭计时器
	  							isRunning = false;
	  							TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
	  							
	  							showNoDriverDialog();
	  							
	  						}
	  					}
				}
			});
		}
	};
	
    private int showDialogOrderTypeCount = 0;
    private int rePushDriverCount = 1;
	
    /**
     * Fetches one order's detail in the background. Results reach the activity only as a 1076
     * message, because doInBackground always returns null and there is no onPostExecute.
     */
    private class GetOrderTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {  
    	  String orderId;
    	  
    	  public GetOrderTask(String orderId){
    		  this.orderId = orderId;
    	  }
    	  
	      @Override
		  protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
	    	  HttpClient httpclient = new DefaultHttpClient();
	    	  Passenger passenger = myApp.getCurPassenger();
	    	  String url = getResources().getString(R.string.api_http_url);
	    	  // The phone number and order id go in the query string; the password is sent in the
	    	  // body through StreamUtil.passwordForm.
	    	  url = url+"/taxi_passenger/orderDetail.faces?phoneNum="+passenger.getPhoneNum()+"&orderId="+orderId;
	    	  Log.d("TAXI_PASSENGER", "监听订单状态:"+orderId);
	    	  HttpPost request = new HttpPost(url);
		      try { 
		    	  request.setEntity(StreamUtil.passwordForm(passenger.getPassword()));
		    	  String response = httpclient.execute(request, new BasicResponseHandler());
		    	  Log.d("TAXI_PASSENGER", "response text------------:"+response);
		    	  response = response.trim();
		    	  // The replies "forbidden", "login_error" and "error" are ignored, so no message
		    	  // is sent for them.
		    	  if(response.equals("forbidden")||response.equals("login_error")||response.equals("error")){
		    	  }else{
		    		  JSONObject jsonObj = new JSONObject(response);
		    		  TaxiOrder orderDetail = new TaxiOrder(jsonObj); 
		  				 // Only an order that already has a driver is sent on; otherwise the task
		  				 // ends quietly.
		  				 if(orderDetail.getDriver()!=null){
		  					 //已接单
		  					Message msg = new Message();
		  					Bundle data = new Bundle();
		  					data.putSerializable("taxiOrder", orderDetail);
		 					msg.setData(data);
		 					msg.what = 1076;
		 					handler.sendMessage(msg);
		  				 }
		    	  } 
	
		      } catch (ClientProtocolException e) {
		    	  e.printStackTrace();
		      } catch (IOException e) {
		    	  e.printStackTrace();
		      }catch (Exception e) {
		    	  e.printStackTrace();
		      }
			return null;
		  } 
    }
    
    
}
