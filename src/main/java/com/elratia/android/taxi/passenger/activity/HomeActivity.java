/*
 * Drives the passenger home screen: a map that follows the device location or the dragged map
 * centre, the nearby-car markers, a slide-out account menu and the bottom panels that move a taxi
 * order from request through driver response, pickup and payment. The location listener, the
 * map-status listener and the reverse geocoder keep the shared start address in MyApp up to date,
 * which the car-list refresh and the order screens then read. Ordering is a chain of child
 * activities linked by request codes, and onActivityResult advances the chain. Background tasks
 * and the socket side post back through the Handler (handleMessage), broadcasts through the
 * receiver, and state left in MyApp while paused is handled in onResume.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.ant.liao.GifView;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdView;
import com.example.util.TextUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.elratia.android.socket.RenrenSocket;
import com.elratia.android.socket.ThreadManager;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.androidpn.client.NotificationService;
import com.elratia.android.taxi.passenger.custom_views.CircularImage;
import com.elratia.android.taxi.passenger.custom_views.MyIconCanves;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.im.ServiceIm;
import com.elratia.android.taxi.passenger.service.ServiceBdLocation;
import com.elratia.android.taxi.passenger.task.DesDecryptTask;
import com.elratia.android.taxi.passenger.task.GetCarListTask;
import com.elratia.android.taxi.passenger.task.GetSysInfoTask;
import com.elratia.android.taxi.passenger.task.UploadFileTask;
import com.elratia.android.taxi.passenger.util.AsyncImageLoader;
import com.elratia.android.taxi.passenger.util.CallbackImpl;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.LogUtil;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Handler.Callback for its own handler, so work finished on other threads reaches the
 * UI thread as numbered messages in handleMessage.
 */
public class HomeActivity extends Activity implements Handler.Callback, Constant {
	private static final String LOGTAG = LogUtil.makeLogTag(HomeActivity.class);
	
	private MapView mMapView =null;
	private BaiduMap mBaiduMap;
	BitmapDescriptor mCurrentMarker;
	GeoCoder mSearch;
	/**
	 * Read from the map in findView once the BaiduMap exists.
	 */
	float maxZoomLevel;
	float minZoomLevel;
	
	private Button location;
	private LinearLayout callTaxiLayout;
	private LinearLayout helpLayout;
	private LinearLayout callBottomOperateLayout;
	private LinearLayout cancelBottomOperateLayout;
	private LinearLayout finishBottomOperateLayout;
	private TextView cancelTextBottom;
	
	private LinearLayout leftLayout;
	private LinearLayout payLayout;
	private LinearLayout closeBottomPayLayout;
	private EditText payPriceText;
	private Button addMoneyBtn;
	private Button subMoneyBtn;
	private LinearLayout paySubmitLayout;
	private LinearLayout bottemBtnlayout;
	private LinearLayout bottomOperateLayout;
	private LinearLayout bottomPayLayout;
	
	private GifView gfView;
	private LinearLayout voiceLayout;
	private TextView noticeTv;
	private TextView shitingTv;
	
	/**
	 * Set by the locate button so the next location fix rebuilds the start address the way the
	 * first fix does; the listener clears it after use.
	 */
	private boolean isClickLocation=false;
	private TextView titleText;
	
	private Handler handler;
	File dirFile1;
	/**
	 * Path of the renamed recording made by stopRecording; playback, the upload thread and
	 * closeVoice (which deletes the file) all use it.
	 */
	private String amrFileName;
	/**
	 * Filled in through setAudioFileID and copied into the voice order by voiceOrderSubmit.
	 */
	private String audioFileID;
	private MyApp myApp;
	/**
	 * Kept in step by the sliding menu's open and close listeners, so the menu key in onKeyDown
	 * can toggle the right way.
	 */
	private boolean openLeftMenu;
	
	private LinearLayout closeVoiceLayout;
	private SlidingMenu slidingMenu=null;
	
	private MediaRecorder iMediaRecorder;
	private boolean isSDCardExit;
	private File iRecAudioDir;
	private File iRecAudioFile;
	private String iTempFileNameString;
	
	private CountDownTimer countDownTimer;
	/**
	 * Set once stopRecording has stopped the recorder, so the 10 s timer's onFinish does not stop
	 * it again.
	 */
	private boolean isStopRecord;
	/**
	 * Elapsed recording time in ms, updated by the countdown timer's onTick and checked by message
	 * 6007 against a 1000 ms minimum.
	 */
	private long recordTimeLong;
	/**
	 * The one background worker thread (upload or price decryption); a new task interrupts the old
	 * one if it is still alive.
	 */
	private Thread thread;
	/**
	 * The current progress dialog, or null; closeProgressDialog nulls it, so closing twice does
	 * nothing.
	 */
	private ProgressDialog dialog=null;
	private ImageView playSoundImage;
	private MediaPlayer mp;
	private Button leftBtn;
	private TextView rightTv;
	/**
	 * The driver who accepted the current order; set in the driverResponse branch of
	 * onActivityResult, read by GetDriverInfoByTerminalTask and cleared by backBeforeTaxiOrder.
	 */
	private Driver drawDriver;
	
	private TextView phoneText;
	private TextView versionTxt;
	
	private LinearLayout locationLayout;
	private LinearLayout reserveLayout;
    
	private TextView carAddressTv;
	private TextView startAddressTv;
	private LinearLayout startAddrLayout;
	private View carPopView = null;
	private View carInfoPopView = null;	

	
	private String coorType="bd09ll";
	public CircularImage myIconImgeView;
	private LinearLayout profileLayout;
	private LinearLayout profileLineLayout;
	private LinearLayout setLayout;
	private LinearLayout aboutLayout;
	private LinearLayout useRecordLayout;
	private LinearLayout noticeLayout;
	private LinearLayout shareLayout;
	
	private MyIconCanves icm;
	private RelativeLayout mapContainer;
	private GifView loadingGif;
	private LinearLayout reserveDriverLayout;
	private TextView reserveCarCode;         //车牌号
	private TextView reserveDriverName;      //司机姓名
	private TextView reserveResponseTime;    //应答时间
	private TextView reserveStartAddr;       //上客点
	private TextView reserveEndAddr;         //目的地
	private TextView reserveBookTime;        //预约时间
	private LinearLayout pointCarLayout;     //点车
	private RelativeLayout adLineLayout;
	private RelativeLayout adLineLayoutMenu;
	
	private InfoWindow carInfoWindow;
	private InfoWindow carResponseWindow;
	private LocationClientOption.LocationMode mCurrentMode = LocationClientOption.LocationMode.Hight_Accuracy;
	/**
	 * Zoom applied by initMyLocation before the first fix arrives.
	 */
	float curZoomLevel=15;
	
	BitmapDescriptor bdMyLocation = BitmapDescriptorFactory.fromResource(R.drawable.pick_me_up_here_log);
	private Marker myLocationMarker;
	
	BitmapDescriptor bdCarLocation = BitmapDescriptorFactory.fromResource(R.drawable.car_position);
	private Marker carMarker;
	/**
	 * Markers drawn by showCar; clearCarListMarker removes them from the map and empties the list
	 * so each redraw starts from none.
	 */
	public List<Marker> carMarkerList=null;
	
    private TaxiOrder taxiOrder;
	
	private int carInfoHeight;
	private int carInfoWidth;
	/**
	 * True until the first location fix has been handled; volatile because the location listener
	 * and the map-status listener both read it.
	 */
	private volatile boolean isFristLocation=true;

	public MyLocationListener myListener = new MyLocationListener();

	/**
	 * Reused by onMapStatusChangeFinish for every reverse-geocode request after a map move.
	 */
	private ReverseGeoCodeOption reverseGeoCodeOption;

	private int refreshLocalScan=15;
	public void setTaxiOrder(TaxiOrder taxiOrder) {
		this.taxiOrder = taxiOrder;
	}

	private final int MAP_ANIMATION_DEFAULT_DURATION=300;
	/**
	 * Zoom used when findView centres the map on the last saved position.
	 */
	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL=16;
    /**
     * Handled in handleMessage by recentring the map on the current location.
     */
    private final int WHAT_NEW_LOCATION=107;

	private AsyncImageLoader loader = AsyncImageLoader.getInstance(); 

	private BroadcastReceiver receiver;

	/**
	 * 我的位置水图标高度
	 */
	private int bdMyLocationHeight=47;

	/**
	 * Placeholder height; onCreate replaces it with the intrinsic height of the car_position
	 * drawable.
	 */
	private int carLocationHeight=30;

	/**
	 * Request code shared by the share and notice screens; either result refreshes the new-notice
	 * badge.
	 */
	private int BACK_NOTICE=50;
    /**
     * Runs on the UI thread for every message sent to the handler; codes that have no case are
     * simply ignored.
     */
    @Override
    public boolean handleMessage(Message msg) {
    	switch (msg.what) {
			// Starts recording a voice order.
			case 6001:
				startRecording();
				break;
			// A recording shorter than 1000 ms is thrown away instead of stopped normally: the
			// voice panel returns to its idle state, the timer is cancelled and the recorder is
			// released without renaming the file.
			case 6007:
				if(recordTimeLong<1000){
					gfView.setVisibility(View.GONE);
					playSoundImage.setImageResource(R.drawable.little);
					playSoundImage.setVisibility(View.VISIBLE);
					shitingTv.setText("ʱ");
					shitingTv.setVisibility(View.GONE);
					myApp.displayToast("");
					if(countDownTimer!=null){
						countDownTimer.cancel();
					}
					if(iMediaRecorder!=null){
						// MediaRecorder.stop throws a RuntimeException when no data was captured,
						// so it is caught here, and release still runs in both cases.
						try {
							iMediaRecorder.stop(); 
						} catch (RuntimeException e) {
							e.printStackTrace();// 录音太短，没有录到数据
						}
						iMediaRecorder.release();
						iMediaRecorder = null;
					}
				}else{
					// Recordings of 1000 ms or more are finalised and renamed by stopRecording.
					stopRecording();
				}
				break;
			// The fare is ready: the pay hint is hidden and the bottom pay panel opens, prefilled
			// with the current order's price or "0" when there is no order.
			case 20007:
				closeProgressDialog();
				payLayout.setVisibility(View.INVISIBLE);

				TaxiOrder taxiOrder=this.myApp.getCurTaxiOrder();

				if(taxiOrder!=null){
					payPriceText.setText(taxiOrder.getPrice()+"");
				}else{
					payPriceText.setText("0");
				}
				bottomPayLayout.setVisibility(View.VISIBLE);
				break;
			// A failed request closes the spinner and shows a generic error toast.
			case 10000:
				closeProgressDialog();
				myApp.displayToast("请求异常");
				break;
    		case 20008:
    			closeProgressDialog();
    			break;
    		// After the voice upload the order is submitted over the socket before the spinner
    		// closes.
    		case 1379:
    			voiceOrderSubmit();
    			closeProgressDialog();
    			break;
    		case 10010:
    			closeProgressDialog();
    			break;
    		// Car-list data is ready, so the car markers are redrawn from MyApp's driver list.
    		case 701:
				showCar();
				break;
			case WHAT_NEW_LOCATION:
				animateMapCenter();
				break;
			// The passenger profile has been refreshed; the avatar is reloaded only when an icon
			// path exists.
			case 711:
				if(!TextUtil.isEmpty(myApp.getCurPassenger().getIconPath())){
					loadPic(myApp.getCurPassenger().getIconPath());
				}
				break;
    	}
    	// Returning false lets the Handler go on to its own handleMessage after this callback.
    	return false;
    }
    
    
/**
 * Fetches the logged-in passenger's profile on a background thread and reports the outcome to the
 * UI thread as a message code, storing the new Passenger in MyApp on success.
 */
private class GetAccountBondTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {
        	HttpClient httpclient = new DefaultHttpClient();
        	Passenger passenger=myApp.getCurPassenger();
        	String url=getResources().getString(R.string.api_http_url);
        	// The phone number travels in the query string, while the password goes in the POST
        	// body.
        	url+="/taxi_passenger/getPassengerInfo.faces?phoneNum="+passenger.getPhoneNum();
        	Log.d("TAXI_PASSENGER", "url:"+url);
        	HttpPost request = new HttpPost(url);
        	// Code 703 is the default and is what gets sent when the call throws or the JSON has
        	// no "passenger" key.
        	Message msg = new Message();
			msg.what = 703;
        	// Any exception leaves msg.what as it was, and the finally block always sends exactly
        	// one message, so the UI always hears back once per run.
        	try {
        	    request.setEntity(StreamUtil.passwordForm(passenger.getPassword()));
        	    // Create a response handler
        	    ResponseHandler<String> responseHandler = new BasicResponseHandler();
        	    String response = httpclient.execute(request, responseHandler);
        	    Log.d("TAXI_PASSENGER", "response text------------:"+response);	
                // Plain-text replies map to codes: "forbidden" and "error" give 4003,
                // "login_error" gives 20010; any other text is parsed as JSON.
                response=response.trim();
                if(response.equals("forbidden")){
                	msg.what=4003;
                }else if(response.equals("login_error")){
                	msg.what=20010;
                }else if(response.equals("error")){
                	msg.what=4003;
                }else{
                	try {
						JSONObject obj=new JSONObject(response);
						// Only a JSON object with a "passenger" member replaces the current
						// passenger and yields 711, which reloads the avatar in handleMessage.
						if(obj.has("passenger")){
							Passenger curPassenger=new Passenger(obj.getJSONObject("passenger"));
							myApp.SetCurPassenger(curPassenger);
							msg.what=711;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						msg.what=703;
					}
                }
        	}catch (ClientProtocolException e) {
    		    e.printStackTrace();
    		} catch (IOException e) { 
        	    e.printStackTrace();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}finally{
        		//发送
        		handler.sendMessage(msg);
           }
			return null;
		}
	}

/**
 * Looks up the accepted driver's position by car plate and stores it, together with the distance
 * to the passenger, on drawDriver; nothing is sent back to the UI.
 */
private class GetDriverInfoByTerminalTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... paramsTemp) {
			HttpClient httpclient = new DefaultHttpClient();
			String httpUrl=getResources().getString(R.string.api_http_url);
			HttpPost httpRequest = new HttpPost(httpUrl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("module", "Order"));
			params.add(new BasicNameValuePair("action", "GetDriverInfoByTerminal"));
			// The driver and terminal fields are sent empty, so the lookup is keyed on the car
			// plate alone.
			params.add(new BasicNameValuePair("driversID", ""));
			params.add(new BasicNameValuePair("terminal", ""));
			params.add(new BasicNameValuePair("carNo", drawDriver.getCarCode()));
			try {
				HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
				httpRequest.setEntity(httpentity);
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				// Replies with any status other than 200 are dropped, leaving drawDriver
				// unchanged.
				if(httpResponse.getStatusLine().getStatusCode()==200){
					String response = EntityUtils.toString(httpResponse.getEntity());
					Log.i("response", response);
					if(response!=null){
						response=response.trim();
						if(!response.equals("")){
							JSONObject jsonObj=new JSONObject(response);
							if(jsonObj.has("Msg")){
								JSONObject orderObj=jsonObj.getJSONObject("Msg");
								// A missing Latitude or Longitude is stored as 0 rather than left
								// at its old value.
								double latiDouble=0;
								if(orderObj.has("Latitude")){
									latiDouble=Double.parseDouble(orderObj.getString("Latitude"));
								}
								drawDriver.setLati(latiDouble);
								double longiDouble=0;
								if(orderObj.has("Longitude")){
									longiDouble=Double.parseDouble(orderObj.getString("Longitude"));
								}
								drawDriver.setLongi(longiDouble);
								// The distance is truncated to a whole number, e.g. 152.8 is
								// stored as 152.
								double distanceDouble=myApp.getShortDistance(longiDouble, latiDouble, myApp.getCurLocation().getLongitude(), myApp.getCurLocation().getLatitude());
								drawDriver.setDistance((int)distanceDouble);
							}
						}
					}
				}
			}catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
    public Handler getHandler() {
		return handler;
	}

	/**
	 * Builds the screen in a fixed order: the layout and handler first, then findView (which needs
	 * the map), the sliding menu, and the location client, which needs mBaiduMap from findView.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(LOGTAG,"-----------onCreate()------------");
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity01);
        myApp = (MyApp)getApplication();
        // Created on the UI thread, so messages posted from background tasks run in handleMessage
        // on that thread.
        handler=new Handler(this);
        this.findView();
        this.initSlidingMenu();
        initMyLocation();
        // The GPS prompt appears only when the activity was opened from ActivityLoad.
        if(getIntent().getStringExtra("source_activity")!=null && getIntent().getStringExtra("source_activity").equals(ActivityLoad.class.getSimpleName())){
        	promptToStartGpsIfNotStarted();
        }
        // System info is fetched only when the network is up.
        if(this.myApp.isNetworkAvailable()){
        	new Thread(new GetSysInfoTask(this)).start();
        }
        
        // The receiver object is built once here; onResume registers it and onPause unregisters
        // it.
        this.initReceiver();
        
        
        // Throwaway ImageViews are used only to read the drawables' intrinsic sizes, which replace
        // the default heights of the marker and bubble images.
        ImageView imageView=new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setImageResource(R.drawable.my_position);
        Drawable drawable=imageView.getDrawable();
        bdMyLocationHeight=drawable.getIntrinsicHeight();
        
        
        imageView=new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setImageResource(R.drawable.car_position);
        drawable=imageView.getDrawable();
        carLocationHeight=drawable.getIntrinsicHeight();
        
        
        imageView=new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setImageResource(R.drawable.car_info_qipao);
        drawable=imageView.getDrawable();
        // Both width and height of the car info bubble are kept.
        carInfoHeight=drawable.getIntrinsicHeight();
        carInfoWidth=drawable.getIntrinsicWidth();
        
        
        // Adds a MyIconCanves view on top of the map container at its natural size.
        MyIconCanves icm = new MyIconCanves(this);
        this.mapContainer.addView(icm, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT));
       
        AdView adView = new AdView(this);
        adLineLayout.addView(adView);
    }
    
    /**
     * Attaches a left sliding menu, fills its header with the phone number and app version, binds
     * its rows and sets the click action of the title bar's left button.
     */
    public void initSlidingMenu(){
    	 
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        // With touch mode NONE the menu cannot be swiped open; it opens only through
        // leftClickListener or the menu key.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setMenu(R.layout.left_menu);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.attachToActivity(this,SlidingMenu.SLIDING_CONTENT);
        
        this.phoneText=(TextView)slidingMenu.findViewById(R.id.phoneText);
        this.versionTxt=(TextView)slidingMenu.findViewById(R.id.versionTxt);
        
        try {
			// The version label gets " V" prepended; if the package cannot be found the label
			// keeps its layout text.
			PackageInfo packageInfo=myApp.getPackageManager().getPackageInfo(myApp.getPackageName(), PackageManager.GET_SIGNATURES);
			String versionName=packageInfo.versionName;
			versionName=" V"+versionName;
			versionTxt.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        // The phone number is shown only for a logged-in passenger.
        if(myApp.isLogin()){
           Passenger curPassenger=myApp.getCurPassenger();
           this.phoneText.setText(curPassenger.getPhoneNum());
        }
        
        myIconImgeView=(CircularImage)slidingMenu.findViewById(R.id.myIconImgeView);
        
        profileLayout=(LinearLayout)slidingMenu.findViewById(R.id.profileLayout);
        profileLineLayout=(LinearLayout)slidingMenu.findViewById(R.id.profileLineLayout);
        setLayout=(LinearLayout)slidingMenu.findViewById(R.id.setLayout);
        aboutLayout=(LinearLayout)slidingMenu.findViewById(R.id.aboutLayout);
        useRecordLayout=(LinearLayout)slidingMenu.findViewById(R.id.useRecordLayout);
        noticeLayout=(LinearLayout)slidingMenu.findViewById(R.id.noticeLayout);
        shareLayout=(LinearLayout)slidingMenu.findViewById(R.id.shareLayout);
        adLineLayoutMenu=(RelativeLayout)slidingMenu.findViewById(R.id.ad_view2);
        AdView adView = new AdView(this);
        adLineLayoutMenu.addView(adView);
        
        // These two listeners keep openLeftMenu in step with the menu's real state.
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				openLeftMenu=true;
			}
        	
		});
        
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			
			@Override
			public void onClosed() {
				openLeftMenu=false;
			}
		});
        
        // Logged-in users get the menu, others are sent to login; setListeners attaches this
        // listener to the left layout.
        leftClickListener=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(myApp.isLogin()){
					slidingMenu.showMenu();
				}else{
					Intent i=new Intent(HomeActivity.this,ActivityLogin.class);
					startActivity(i);
				}
			}
		};
        
    }
    
    /**
     * Re-reads the login state and shows or hides the profile rows to match.
     */
    public void refreshHomeUI(){
    	myApp.isLogin();
    	refreshLeftMenu();
    }
    
    /**
     * The profile row and its divider are visible only while logged in.
     */
    public void refreshLeftMenu(){
    	if(myApp.isLogin()){
    		this.profileLayout.setVisibility(View.VISIBLE);
    		this.profileLineLayout.setVisibility(View.VISIBLE);
    	}else{
    		this.profileLayout.setVisibility(View.GONE);
    		this.profileLineLayout.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Shows a confirm dialog when GPS is off; confirming opens the system location settings and
     * cancelling just closes the dialog.
     */
    private void promptToStartGpsIfNotStarted(){
		if(!myApp.isGPSLaunched()){
			// 判断GPS模块是否开启，如果没有则开启
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			// show() comes first because AlertDialog puts its own layout in place when shown;
			// setting the window content afterwards replaces it with dialog_comfirm_msg.
			dlg.show();

			final Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_comfirm_msg);
			TextView messageTv=(TextView)window.findViewById(R.id.messageTv);
			messageTv.setText(getResources().getString(R.string.start_gps_hint));

			LinearLayout cancelLayout = (LinearLayout) window
					.findViewById(R.id.cancelLayout);
			LinearLayout submitLayout = (LinearLayout) window
					.findViewById(R.id.submitLayout);

			cancelLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.cancel();
				}
			});

			submitLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.cancel();
					startActivityGPSSettings();
				}
			});
		}
	}
    /**
     * Opens the location-source settings and falls back to the general settings screen on devices
     * without it.
     */
    protected void startActivityGPSSettings() {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Starts the settings screen as a new task instead of in this activity's stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// The same intent is reused with only its action changed for the fallback.
			intent.setAction(android.provider.Settings.ACTION_SETTINGS);
			try {
				startActivity(intent);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
    
    /**
     * Binds the home layout, sets up the map and geocoder, centres on the last known position,
     * hooks the start-address row and starts the profile fetch when logged in.
     */
    public void findView(){
    	 adLineLayout=(RelativeLayout)findViewById(R.id.ad_view);
       // SDK参数设置
    	 AdView.setAppSid(this, "YOUR_APP_SID");  
         AdView.setAppSec(this, "YOUR_APP_SEC");
         AdSettings.setKey(new String[] { "baidu", "中 国 " });
        
         this.titleText=(TextView)super.findViewById(R.id.title);
         gfView=(GifView)findViewById(R.id.gif1);
         gfView.setGifImage(R.drawable.voice_gif);//要显示的gif动画的id 
        
         
        mapContainer=(RelativeLayout)super.findViewById(R.id.mapContainer);
        loadingGif=(GifView)super.findViewById(R.id.loadingGif);
        carPopView = super.getLayoutInflater().inflate(R.layout.popview_car, null);
        carInfoPopView = super.getLayoutInflater().inflate(R.layout.popview_car_info, null);
       
        voiceLayout=(LinearLayout)super.findViewById(R.id.voiceLayout);
        bottemBtnlayout=(LinearLayout)super.findViewById(R.id.bottem_btn_layout);
        voiceLayout.setVisibility(View.GONE);
        
         locationLayout=(LinearLayout)super.findViewById(R.id.locationLayout);
         callTaxiLayout=(LinearLayout)super.findViewById(R.id.callTaxiLayout);
         reserveLayout=(LinearLayout)super.findViewById(R.id.reserveLayout);
         rightTv=(TextView)super.findViewById(R.id.rightBtn);
         leftLayout=(LinearLayout)super.findViewById(R.id.leftLayout);
        payLayout=(LinearLayout)super.findViewById(R.id.payLayout);
        bottomPayLayout=(LinearLayout)super.findViewById(R.id.bottomPayLayout);
        bottomOperateLayout=(LinearLayout)super.findViewById(R.id.bottomOperateLayout);
        closeBottomPayLayout=(LinearLayout)super.findViewById(R.id.closeBottomPayLayout);
        addMoneyBtn=(Button)super.findViewById(R.id.addMoneyBtn);
        subMoneyBtn=(Button)super.findViewById(R.id.subMoneyBtn);
        payPriceText=(EditText)super.findViewById(R.id.payPriceText);
        paySubmitLayout=(LinearLayout)super.findViewById(R.id.paySubmitLayout);
        cancelBottomOperateLayout=(LinearLayout)super.findViewById(R.id.cancelBottomOperateLayout);
        finishBottomOperateLayout=(LinearLayout)super.findViewById(R.id.finishBottomOperateLayout);
        callBottomOperateLayout=(LinearLayout)super.findViewById(R.id.callBottomOperateLayout);
        
        reserveDriverLayout=(LinearLayout)super.findViewById(R.id.reserveDriverLayout);
        reserveCarCode=(TextView)super.findViewById(R.id.reserveCarCode);
        reserveDriverName=(TextView)super.findViewById(R.id.reserveDriverName);
        reserveResponseTime=(TextView)super.findViewById(R.id.reserveResponseTime);
        reserveStartAddr=(TextView)super.findViewById(R.id.reserveStartAddr);
        reserveEndAddr=(TextView)super.findViewById(R.id.reserveEndAddr);
        reserveBookTime=(TextView)super.findViewById(R.id.reserveBookTime);
        cancelTextBottom=(TextView)super.findViewById(R.id.cancelTextBottom);
        
        playSoundImage=(ImageView)super.findViewById(R.id.playSoundImage);
        closeVoiceLayout=(LinearLayout)super.findViewById(R.id.closeVoiceLayout);
        noticeTv=(TextView)super.findViewById(R.id.noticeTv);
        shitingTv=(TextView)super.findViewById(R.id.shitingTv);
        // The map object comes from the MapView and is configured before the zoom limits are read.
        this.mMapView=(MapView)super.findViewById(R.id.bmapsView);
        this.mBaiduMap=mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setOnMarkerDragListener(null);
        maxZoomLevel=mBaiduMap.getMaxZoomLevel();
        minZoomLevel=mBaiduMap.getMinZoomLevel();
        
         // Hides the MapView's direct children that are ZoomControls, RelativeLayouts or
         // ImageViews, which removes the built-in zoom buttons from view.
         int count = mMapView.getChildCount();
         for (int i = 0; i < count; i++) {  
             View child = mMapView.getChildAt(i);  
             if (child instanceof ZoomControls || child instanceof RelativeLayout || child instanceof ImageView ) {
            	 child.setVisibility(View.INVISIBLE);
             }  
         }
       
         // The saved position is used only when both coordinates are positive, so an unset 0,0
         // leaves the map at its default.
         LatLng defaultCenter=myApp.getLastLatiLongi();
         if(defaultCenter.latitude>0 && defaultCenter.longitude>0){
        	 MapStatus mMapStatus = new MapStatus.Builder()  
             .target(defaultCenter)  
             .zoom(BAIDU_MAP_DEFAULT_ZOOM_LEVEL)  
             .build();  
        	//定义MapStatusUpdate对象，以便描述地图状态将要发生的变化  
             MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
             mBaiduMap.setMapStatus(mMapStatusUpdate);  
         }
         
        this.carAddressTv=(TextView)this.carInfoPopView.findViewById(R.id.carAddressTv);
        this.startAddressTv=(TextView)super.findViewById(R.id.startAddressTv);
        startAddrLayout=(LinearLayout)super.findViewById(R.id.startAddrLayout);
		
		 // One GeoCoder serves every reverse-geocode request in this activity, and its single
		 // listener writes the result into the start-address field.
		 mSearch = GeoCoder.newInstance();
		 OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {  
				  
			    @Override  
			    public void onGetGeoCodeResult(GeoCodeResult result) {  
			        // Forward geocoding results are not used.
			        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {  
			            //详细地址有错误，没有编码结果，发个通知或给个提示
			        }
			    }  
			      
			    @Override  
			    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			    	Log.d("TAXI_PASSENGER","onGetReverseGeoCodeResult");
			        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {  
			            //详细地址有错误，没有编码结果，发个通知或给个提示
			        }else{
			        	List<PoiInfo> poiInfoList = result.getPoiList();
			        	PoiInfo nearestInfo=null;
			        	double nearestDistanct=0;
			        	// Keeps the minimum distance; with POIs at 120, 80 and 95 metres the
			        	// second one wins, and equal distances keep the first one seen.
			        	if(poiInfoList!=null && poiInfoList.size()>0){
			        		for(PoiInfo info:poiInfoList){
			        			double distanct=CommMethod.getShortDistance(result.getLocation().longitude, result.getLocation().latitude, info.location.longitude, info.location.latitude);
			        			System.out.println(info.name+" distanct:"+distanct);
			        			if(nearestInfo==null){
			        				nearestInfo=info;
			        				nearestDistanct=distanct;
			        			}else if(distanct<nearestDistanct){
			        				nearestInfo=info;
			        				nearestDistanct=distanct;
			        			}
			        		}
			        	}
			        	if(nearestInfo!=null){
			        		System.out.println("nearestInfo:"+nearestInfo.name);
			        		// The chosen POI name is also written into MyApp's current
			        		// AddressInfo, so a later order uses the same start name the user
			        		// sees.
			        		AddressInfo addressInfo=myApp.getCurAddressInfo();
			        		addressInfo.setName(nearestInfo.name);
			        		startAddressTv.setText(nearestInfo.name);
			        	}else{
			        		// Without any POI, the full address is shown with the province and
			        		// city text removed.
			        		startAddressTv.setText(result.getAddress().replace(result.getAddressDetail().province, "").replace(result.getAddressDetail().city, ""));
			        	}
			        	
			        	
			        } 
			    }  
			};
		mSearch.setOnGetGeoCodeResultListener(geoCoderListener);
		
		// Picking a start address elsewhere returns under code 901, which redraws the overlay.
		startAddrLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(HomeActivity.this,MyOptionLocationActivity.class);
				startActivityForResult(i, 901);
			}
		});
		
		// The profile is refreshed only for a logged-in passenger.
		if(myApp.isLogin()){
			new GetAccountBondTask().execute();
		}
		
    }
    
    /**
     * Shows the start address and recentres, then reloads the nearby cars.
     */
    public void initOverlay(){
 	   setStartPlace();
 	   refreshCarList();    
    }
    /**
     * 刷新车辆列表
     */
    public void refreshCarList(){
    	// Old car markers are removed first so a slow reply never draws on top of stale ones;
    	// handleMessage's 701 case redraws them from MyApp's driver list.
    	clearCarListMarker();
    	LatLng latlng=myApp.getLastLatiLongi();
    	if(latlng!=null){
    		// Coordinates are passed as strings, with "HomeActivity" naming the caller.
    		new Thread(new GetCarListTask(this,latlng.latitude+"",latlng.longitude+"","HomeActivity")).start();
    	}
    }
    
    /**
     * Removes every overlay on the map, including the location marker, not just the cars.
     */
    public void clearOverlay(View view){
	   mBaiduMap.clear();
    }
    
    /**
     * Same as initOverlay but clears the car markers first.
     */
    public void resetOverlay(View view){
    	clearCarListMarker();
    	initOverlay();
    }
    
    /**
     * Called from every onResume; each setter replaces the view's earlier listener, so every view
     * ends up with exactly one.
     */
    private void setListeners(){  
    	gfView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
    	
		// The locate button recentres on the device fix, reloads cars and flags the next fix to
		// rebuild the start address.
		locationLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isClickLocation=true;
				animateMapCenter();
				refreshCarList();
			}
		});
		
		leftLayout.setOnClickListener(this.leftClickListener);
		
		// Booking ahead needs login and a network; success returns under 908, which leads on to
		// subReserveTaxiOrder.
		reserveLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(myApp.isLogin()){
					if(!myApp.isNetworkAvailable()){
						HomeActivity.this.myApp.displayToast(getResources().getString(R.string.no_network));
					}else{
						Intent i=new Intent(HomeActivity.this,ReserveActivity.class);
						startActivityForResult(i, 908);
					}
				}else{
					Intent i=new Intent(HomeActivity.this,ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		
		// Calling a taxi starts with the destination screen (code 903), followed by the order
		// screen (904).
		callTaxiLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(myApp.isLogin()){
					if(!myApp.isNetworkAvailable()){
						HomeActivity.this.myApp.displayToast(getResources().getString(R.string.no_network));
					}else{
						setEndPlace(null);
					}
				}else{
					Intent i=new Intent(HomeActivity.this,ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		
		setLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(myApp.isLogin()){
					Intent i=new Intent(HomeActivity.this,MySettingActivity.class);
					startActivity(i);
				}else{
					Intent i=new Intent(HomeActivity.this,ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		useRecordLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(myApp.isLogin()){
					Intent i=new Intent(HomeActivity.this,MyOrderHistoryListActivity.class);
					startActivity(i);
				}else{
					Intent i=new Intent(HomeActivity.this,ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		this.slidingMenu.findViewById(R.id.wallentLayout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(HomeActivity.this,MyAcountScoreCouponMoneyActivity.class);
				startActivity(i);
			}
		});
		
		this.slidingMenu.findViewById(R.id.usehelpLayout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(HomeActivity.this,HelpActivity.class);
				startActivity(i);
			}
		});
		
		this.aboutLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(HomeActivity.this,ActivityAbout.class);
				startActivity(i);
			}
		});
		
		profileLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(HomeActivity.this,MyAccountActivity.class);
				startActivity(i);
			}
		});
		
		shareLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(HomeActivity.this,ShareInviteActivity.class);
				startActivityForResult(i, BACK_NOTICE);
			}
		});
		
		noticeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(HomeActivity.this,NoticeActivity.class);
				startActivityForResult(i, BACK_NOTICE);
			}
		});
    	// Returning true consumes every marker tap; only the accepted driver's carMarker opens its
    	// response window.
    	mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener(){

			@Override
			public boolean onMarkerClick(Marker marker) {
				Log.d("TAXI_PASSENGER","setOnMarkerClickListener");
				if(marker==myLocationMarker){
					
				}else if(marker==carMarker){
					mBaiduMap.showInfoWindow(carResponseWindow);
				}
				return true;
			}
    		
    	});
    	
    	// Map-drag handling lives in onMapStatusChangelistener below.
    	mBaiduMap.setOnMapStatusChangeListener(onMapStatusChangelistener);
    	
    	// Tapping plain map closes any open info window; POI taps are left to the map.
    	mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener(){
    		
			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {
				mBaiduMap.hideInfoWindow();
			}
    	});
    	
    	
    	// The pay hint and the bottom pay panel take turns being visible.
    	payLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				payLayout.setVisibility(View.INVISIBLE);
				bottomPayLayout.setVisibility(View.VISIBLE);
			}
    	});
    	closeBottomPayLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				payLayout.setVisibility(View.VISIBLE);
				bottomPayLayout.setVisibility(View.INVISIBLE);
			}
    	});
    	// Adds 1 to the amount, e.g. 12.5 becomes 13.5 before formatting; empty text is left
    	// alone.
    	addMoneyBtn.setOnClickListener(new OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			System.out.println("---------addMoneyBtn-------");
    			String priceStr=payPriceText.getText().toString();
    			if(!CommMethod.isEmpty(priceStr)){
    				double price=Double.parseDouble(priceStr);
    				price=price+1;
    				payPriceText.setText(CommMethod.convertMoney1StringCN(price));
    			}
    		}
    	});
    	// Takes 1 off but never reaches zero or below: 1.0 would become 0, so the field keeps 1.0.
    	subMoneyBtn.setOnClickListener(new OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			System.out.println("---------subMoneyBtn-------");
    			String priceStr=payPriceText.getText().toString();
    			if(!CommMethod.isEmpty(priceStr)){
    				double price=Double.parseDouble(priceStr);
    				price=price-1;
    				if(price>0){
    					payPriceText.setText(CommMethod.convertMoney1StringCN(price));
    				}
    			}
    		}
    	});
    	
    	// Valid amounts are non-zero, pass isMoney and are below 1000, e.g. 999.5 passes and 1000
    	// does not; the order code goes along only when an order exists.
    	paySubmitLayout.setOnClickListener(new OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			String priceStr=payPriceText.getText().toString();
    			if(!CommMethod.isEmpty(priceStr)){
    				if(CommMethod.isMoney(priceStr)){
    					double price=Double.parseDouble(priceStr);
        				if(price==0){
        					myApp.displayToast("金额输入有误");
        				}else if(price>=1000){
        					myApp.displayToast("金额不能大于1000");
        				}else{
        					Intent i=new Intent(HomeActivity.this,WallectPayWayActivity.class);
        					i.putExtra("payPrice", priceStr);
        					i.putExtra("payModel", "taxi_price");
        					
        					TaxiOrder taxiOrder=myApp.getCurTaxiOrder();
        					if(taxiOrder!=null){
        						i.putExtra("orderId", taxiOrder.getOrderCode());
        					}
        					startActivityForResult(i, 910);
        				}
    				}else{
    					myApp.displayToast("金额输入有误");
    				}
    			}else{
    				myApp.displayToast("请输入金额");
    			}
    		}
    	});
    	
    	// Cancelling needs a current order; the reason screen returns under 911, which clears the
    	// order and resets the screen.
    	cancelBottomOperateLayout.setOnClickListener(new OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			TaxiOrder order=myApp.getCurTaxiOrder();
    			if(order!=null){
        			Intent i=new Intent(HomeActivity.this,NoGetOnReasonActivity.class);
        			i.putExtra("orderId",order.getOrderCode());
        			startActivityForResult(i, 911);
    			}else{
    				myApp.displayToast("没有订单数据。");
    			}
    		}
    	});
    	
    	// Asks the server over the socket to finish the current order.
    	finishBottomOperateLayout.setOnClickListener(new OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			doFinishOrder();
    		}
    	});
    	
    	// The driver can be called only when the order, its driver and the phone number are all
    	// present.
    	callBottomOperateLayout.setOnClickListener(new OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			TaxiOrder order=myApp.getCurTaxiOrder();
    			if(order!=null && order.getDriver()!=null && order.getDriver().getTel()!=null){
    				callDriver(order.getDriver().getTel());
    			}
    		}
    	});
    	
    	// Plays back the latest renamed recording.
    	playSoundImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				playAmr(amrFileName);
			}
		});
    	
    	closeVoiceLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeVoice();
			}
		});
    }    
    /**
     * Closes the menu after 470 ms on a fresh Handler bound to the calling thread's looper.
     */
    public void delayCloseLeftMenu(){
    	new Handler().postDelayed(new Runnable(){
            public void run() {
            	slidingMenu.showContent();
            }
         }, 470);
    }
    
    /* 
     * 获取定位 
     */  
     private LocationClient mLocClient;
     LocationClientOption option;
     /**
      * Sets the starting zoom, hides the map's own location layer and starts Baidu location in the
      * current mode, asking for GPS, bd09ll coordinates and a street address with each fix.
      */
     private void initMyLocation() {
    	//定位初始化
    	mBaiduMap.setMapStatus( MapStatusUpdateFactory.zoomTo(curZoomLevel) );
    	// 不显示定位
        mBaiduMap.setMyLocationEnabled(false);
         mLocClient = new LocationClient(this);
         mLocClient.registerLocationListener(myListener);
         LocationClientOption option = new LocationClientOption();
         option.setOpenGps(true);//打开gps
         option.setLocationMode(mCurrentMode);
         option.setCoorType(coorType);//设置坐标类型
         option.setIsNeedAddress(true);
         mLocClient.setLocOption(option);
         mLocClient.start();
    }  
     
  /**
   * Stops broadcasts and marks home as not in the foreground, so fixes stop triggering car-list
   * refreshes.
   */
  @Override
  protected void onPause() {
	  Log.d("TAXI_PASSENGER","home onPause");
      super.onPause();
      if(receiver!=null){
    	  unregisterReceiver(receiver);
      }
      myApp.setHomeActivity(false);
  }
 
  /**
   * Resumes the map, makes sure the services run, rebinds listeners, re-registers the receiver,
   * then handles every order event MyApp stored while this screen was hidden.
   */
  @Override
  protected void onResume() {
	  Log.d("TAXI_PASSENGER","home onResume");
      // The map view must be resumed in step with the activity.
      mMapView.onResume();
      startImService();
      setListeners();
      refreshHomeUI();
	  super.onResume();
	  registerReceiver();
	  
	  // Each stored event is cleared once handled, so coming back again does not repeat it.
	  String cancelOrderId=myApp.getCancelOrderId();
	  log("cancelOrderId==="+cancelOrderId);
	  String waitingJsonStr=myApp.getWaitingOrder();
	  String confirmOrderJsonStr=myApp.getConfirmOrder();
	  log("waitingJsonStr==="+waitingJsonStr);
	  Log.d("TAXI_PASSENGER","home onResume cancelOrderId:"+cancelOrderId);
	  if(cancelOrderId!=null){
		  TaxiOrder curOrder=myApp.getCurTaxiOrder();//socket (ThreadManager): cancelOrderId is the bare order code, the current order holds the driver's reason
		  myApp.setCurTaxiOrder(curOrder);
		  if(curOrder!=null){
			  Intent i=new Intent(HomeActivity.this,DriverCancelOrderActivity.class);
				i.putExtra("order", curOrder);
				startActivityForResult(i, 913);
		  }
		  myApp.setCancelOrderId(null);
	  }
	  // A stored waiting order becomes the current order and opens the get-on screen under code
	  // 913.
	  if(waitingJsonStr!=null){
		  TaxiOrder curOrder=null;
		  try {
			  curOrder=new TaxiOrder(new JSONObject(waitingJsonStr));
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }
		  myApp.setCurTaxiOrder(curOrder);
		  if(curOrder!=null){
			  Intent i=new Intent(HomeActivity.this,OrderGetOnActivity.class);
			  i.putExtra("taxiOrder", curOrder);
			  startActivityForResult(i, 913);
		  }
		  myApp.setWaitingOrder(null);
	  }
	  
	  // A stored confirmed order opens the in-progress screen, also under 913.
	  if(confirmOrderJsonStr!=null){
		  TaxiOrder curOrder=null;
		  try {
			  curOrder=new TaxiOrder(new JSONObject(confirmOrderJsonStr));
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }
		  myApp.setCurTaxiOrder(curOrder);
		  if(curOrder!=null){
			Intent i=new Intent(HomeActivity.this,OrderOnHandlerActivity.class);
			i.putExtra("order", curOrder);
			startActivityForResult(i, 913);
		  }
		  myApp.setConfirmOrder(null);
	  }
	  
	  // Set after the stored events are handled and before the driver-response checks.
	  myApp.setHomeActivity(true);
	  
	  // A stored driver response opens the get-on screen without expecting a result.
	  String receiveDriverResponse=myApp.getReceiveDriverResponse();
		if(receiveDriverResponse!=null && receiveDriverResponse.length()>0){
			myApp.setReceiveDriverResponse(null);
			try {
				TaxiOrder order=new TaxiOrder(new JSONObject(receiveDriverResponse));
				Intent i=new Intent(this,OrderGetOnActivity.class);
				i.putExtra("taxiOrder", order);
				startActivity(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// A stored driver cancellation is shown with the same dialog the live broadcast uses.
		String driverCancelOrder=myApp.getDriverCancel();
		if(driverCancelOrder!=null && driverCancelOrder.length()>0){
			myApp.setDriverCancel(null);
			try {
				TaxiOrder order=new TaxiOrder(new JSONObject(driverCancelOrder));
				this.showDialogOrderInfo("司机取消订单。", order.getOrderId(), order);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		String finishOrderId=myApp.getFinishOrderId();
		if(finishOrderId!=null){//socket (ThreadManager): the driver finished while the app was in the background (notification 6)
			myApp.setFinishOrderId(null);
			backBeforeTaxiOrder();
			Intent i=new Intent(this,StatusFinishOrder.class);
			i.putExtra("orderId", finishOrderId);
			startActivity(i);
		}
		
		// A stored payment opens the cash receipt when the pay type is "cash" and the fee screen
		// otherwise.
		String payOrder=myApp.getPayOrder();
		if(payOrder!=null && payOrder.length()>0){
			myApp.setPayOrder(null);
			try {
				TaxiOrder order=new TaxiOrder(new JSONObject(payOrder));
				Log.e("#()#()#", "order.getPayType() =="+order.getPayType());
				if(order.getPayType()!=null && order.getPayType().equals("cash")){
					Intent i=new Intent(this,OrderFinishActivity.class);
					i.putExtra("taxiOrder", order);
					startActivity(i);
				}else{
					Intent i=new Intent(this,OrderFee.class);
					i.putExtra("taxiOrder", order);
					startActivity(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The avatar is reloaded on every resume when a path exists.
		if(!TextUtil.isEmpty(myApp.getCurPassenger().getIconPath())){
			loadPic(myApp.getCurPassenger().getIconPath());
		}
  }
 
  /**
   * Stops location updates before the map view is destroyed and its reference dropped.
   */
  @Override
  protected void onDestroy() {
	  //退出时销毁定位
	  mLocClient.stop();
	  // 关闭定位图层
	  mBaiduMap.setMyLocationEnabled(false);
      mMapView.onDestroy();
      mMapView = null;
      super.onDestroy();
  }
  
  
  /**
   * Draws one marker per driver in MyApp's list after clearing the old ones; an empty or null list
   * just leaves the map cleared.
   */
  public void showCar(){
	  Log.d("TAXI_PASSENGER","showCar");
	  clearCarListMarker();
	  // Each car gets its own z-index from 1001 up, e.g. three drivers get 1001, 1002 and 1003.
	  int zIndex=1001;
	  if(myApp.getCurDriverList()!=null && myApp.getCurDriverList().size()>0){
			carMarkerList=null;  
		  	carMarkerList=new LinkedList<Marker>();
		  	int j=myApp.getCurDriverList().size(); 	
		  	for(int i=0;i<j;i++){
		  		Driver driver=myApp.getCurDriverList().get(i);
		  		LatLng llcarLocation = new LatLng(driver.getLati(),driver.getLongi());
		  		OverlayOptions ooA = new MarkerOptions().position(llcarLocation).icon(bdCarLocation)
		                .zIndex(zIndex+i).draggable(false);
		  		Log.d("TAXI_PASSENGER","add a car name=="+driver.getDriverName());
		  		Marker newMarker=(Marker)mBaiduMap.addOverlay(ooA);
		  		carMarkerList.add(newMarker);
		  	}
	  	}else{
	  		clearCarListMarker();
	  	}
  }
  
  
  /**
   * Also hides the car info window, because it belongs to the markers being removed.
   */
  public void clearCarListMarker(){
	  if(carInfoWindow!=null){
		  mBaiduMap.hideInfoWindow();
		  carInfoWindow=null;
	  }
	  if(carMarkerList!=null){
		  log("清除carMarkerList.size()==="+carMarkerList.size());
	  }
	  if(carMarkerList!=null && carMarkerList.size()>0){
		  System.out.println("clearCarListMarker carMarkerList.size()=="+carMarkerList.size());
		  for(Marker marker:carMarkerList){
			  marker.remove();
		  }
		  carMarkerList.clear();
	  }else{
		  System.out.println("clearCarListMarker carMarkerList.size()==0");
	  }
  }
  
  
  
  /**
   * Clears every overlay, including the location marker.
   */
  public void clearCar(){
	  mBaiduMap.clear();
  }
  
  /**
   * Moves the order flow on by request code; only 914 and BACK_NOTICE act whatever the result
   * code, and this runs before onResume rebinds the listeners.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A new start address redraws the start point and the car list.
	    if(requestCode==901){
	    	if(resultCode==RESULT_OK){
	    		clearCarListMarker();
	    		initOverlay();
	    	}
	    }else if(requestCode==902){
	    	if(resultCode==RESULT_OK){
	    		String carCode=data.getStringExtra("carCode");
	    		setEndPlace(carCode);
	    	}
	    }else if(requestCode==903){
	    	if(resultCode==RESULT_OK){
	    		subTaxiOrder();
	    	}
	    }else if(requestCode==908){
	    	if(resultCode==RESULT_OK){
	    		subReserveTaxiOrder();
	    	}
	    }else if(requestCode==904){
	    	//处理预约状态返回
	    	if(resultCode==RESULT_OK){
	    		String result=data.getStringExtra("returnResult");
	    		System.out.println("=======关闭appontCallOrderActivity:"+result);
		    	// "cancel" brings the screen back to its idle state.
		    	if(result.equals("cancel")){
	    			backBeforeTaxiOrder();
		    		
		    	}else if(result.equals("driverResponse")){
		    		// After a driver accepts, the operate panel replaces the bottom buttons and
		    		// the title shows the plate, but only when the order has an operation id.
		    		TaxiOrder order=myApp.getCurTaxiOrder();
		    		this.loadingGif.setVisibility(View.GONE);
		    		bottemBtnlayout.setVisibility(View.INVISIBLE);
		    		bottomOperateLayout.setVisibility(View.VISIBLE);
		    		bottomPayLayout.setVisibility(View.INVISIBLE);
		    		
		    		if(!CommMethod.isEmpty(order.getOperationId())){
			    		titleText.setText(order.getDriver().getCarCode());
		    			// A booking date marks a reservation: there is no finish button or pay
		    			// hint, the driver card is shown, and the left button becomes a back
		    			// button that drops the order.
		    			if(order.getBookDate()!=null){
		    				//预约单
		    				cancelTextBottom.setText("取消预约");
		    				finishBottomOperateLayout.setVisibility(View.GONE);
		    				payLayout.setVisibility(View.GONE);
		    					//左菜单返回
		    				if(leftBtn!=null){
		 		    			leftBtn.setBackgroundResource(R.drawable.back);
		    				}
		 		    		System.out.println("---------修改左菜单方法");
		    				// Only the field changes here; the setListeners call in the following
		    				// onResume attaches it to the left layout.
		    				leftClickListener=
		    						new OnClickListener(){
		    							@Override
		    							public void onClick(View v) {
		    								leftBtn.setBackgroundResource(R.drawable.menu_btn);
		    								myApp.setCurTaxiOrder(null);
		    								backBeforeTaxiOrder();
		    							}
		    						};
		    						
		    				
		    				this.reserveCarCode.setText(order.getDriver().getCarCode());
		    				this.reserveDriverName.setText(order.getDriver().getDriverName());
		    				this.reserveResponseTime.setText(order.getDriverReceiveDate()!=null?CommMethod.formatDate(order.getDriverReceiveDate(), "yyyy-MM-dd HH:mm"):"");
		    				this.reserveStartAddr.setText(order.getStartAddr());
		    				this.reserveEndAddr.setText(order.getEndAddr());
		    				this.reserveBookTime.setText(order.getBookDate()!=null?CommMethod.formatDate(order.getBookDate(), "yyyy-MM-dd HH:mm"):"");
		    				reserveDriverLayout.setVisibility(View.VISIBLE);
		    			}else{
		    				// An immediate order shows the finish button and pay hint, and records
		    				// the accepting driver.
		    				cancelTextBottom.setText("取消订单");
		    				finishBottomOperateLayout.setVisibility(View.VISIBLE);
		    				payLayout.setVisibility(View.VISIBLE);
		    				if(order!=null && order.getDriver()!=null){
		    					System.out.println("-----增加接单司机标注-----");
		    					drawDriver=order.getDriver();
		    				}
		    			}
		    		}
		    	}
	    	}
	    }else if(requestCode==910){
	    	 if(resultCode==RESULT_OK){
	    		 
	    	 }
	    }else if(requestCode==911){
	    	if(resultCode==RESULT_OK){
	    		myApp.setCurTaxiOrder(null);
	    		backBeforeTaxiOrder();
	    	}
	    }else if(requestCode==913){
	    	if(resultCode==RESULT_OK){
	    		myApp.setCurTaxiOrder(null);
				backBeforeTaxiOrder();
		    }
	    }else if(requestCode==914){
	    	// Clears the current order whatever the result.
	    	myApp.setCurTaxiOrder(null);
	    }else if(requestCode==915){
	    	// Closes the menu, then moves on to the booking screen.
	    	if(resultCode==RESULT_OK){
	    		this.slidingMenu.showContent();
	    		subReserveTaxiOrder();
	    	}
	    }else if(requestCode==BACK_NOTICE){
	    	setNewNotice();
	    }
	 }
  
  /**
   * Returns the screen to its idle state: no driver, no order panels, the app name as title, the
   * accepted-car marker removed, location restarted and the left button opening the menu again.
   */
  public void backBeforeTaxiOrder(){
	  	this.drawDriver=null;
		loadingGif.setVisibility(View.GONE);
		payLayout.setVisibility(View.INVISIBLE);
		bottomOperateLayout.setVisibility(View.GONE);
		bottomPayLayout.setVisibility(View.GONE);
		bottemBtnlayout.setVisibility(View.VISIBLE);
		titleText.setText(this.getResources().getString(R.string.app_name));
		reserveDriverLayout.setVisibility(View.GONE);
		if(carMarker!=null){
			carMarker.remove();
			mBaiduMap.hideInfoWindow();
		}
		
		// Restarts the location client.
		mLocClient.start();
		
		// Undoes the back-button behaviour of a reservation and attaches the listener at once.
		leftClickListener=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HomeActivity.this.slidingMenu.showMenu();
			}
		};
		
		if(leftBtn!=null){
			leftBtn.setOnClickListener(leftClickListener);
		}
		leftLayout.setOnClickListener(leftClickListener);
	  
  }
  
  /**
   * Sends the finish request over the order socket; the spinner stays up until the "finish_order"
   * broadcast or its 10 s timeout, and closes at once when there is no socket or the send returns
   * false.
   */
  private void doFinishOrder(){
	  if(CommMethod.isEmpty(myApp.getCurTaxiOrder().getOperationId())){
		  myApp.displayToast("无订单operateID。");
	  }else{
	  	ThreadManager threadManager=ServiceBdLocation.getSocketThreadManager();
	  	this.showProgressDialog();
	  	
	  	 Socket socket=null;
	       if(threadManager!=null){
	       	socket=threadManager.getSocket();
	       }
	       // A missing ThreadManager or socket closes the spinner without any toast.
	       if(socket!=null){
	       	boolean result= RenrenSocket.finishOrder(socket, myApp.getCurTaxiOrder().getOperationId(), myApp);
	       	if(!result){
	       		closeProgressDialog();
	       	}
	       }else{
	       	closeProgressDialog();
	       }
	  }
  }
  
  /**
   * Opens the order-waiting screen, whose result comes back under 904.
   */
  public void subReserveTaxiOrder(){
	  Intent i=new Intent(HomeActivity.this,AppointCallOrderActivity.class);
		startActivityForResult(i, 904);
  }
  
  /**
   * Same as subReserveTaxiOrder, but hides the pay panel first.
   */
  public void subTaxiOrder(){
	  bottomPayLayout.setVisibility(View.GONE);
	  Intent i=new Intent(HomeActivity.this,AppointCallOrderActivity.class);
		startActivityForResult(i, 904);
  }
  
  
  /**
   * A null carCode means no particular car was chosen; the destination result comes back under
   * 903.
   */
  public void setEndPlace(String carCode){
	  Intent i=new Intent(HomeActivity.this,EndPlaceActivity.class);
	  i.putExtra("carCode", carCode);
	  startActivityForResult(i, 903);
  }
  
  /**
   * Shows the saved start address name and recentres the map on the device fix.
   */
  public void setStartPlace(){
	  System.out.println("setStartPlace==");
	  LatLng llmyLocation = new LatLng(Double.parseDouble(myApp.getCurAddressInfo().getLati()),Double.parseDouble(myApp.getCurAddressInfo().getLongi()));
	  startAddressTv.setText(myApp.getCurAddressInfo().getName());
	  animateMapCenter();
  }
  
  /**
   * Without a network, a marker at the last saved position stands in for the location layer; it is
   * created once and only moved afterwards.
   */
  public void setNoNetWorkStartPlace(){
	  System.out.println("setNoNetWorkStartPlace==");
	  LatLng llmyLocation=myApp.getLastLatiLongi();
      if(myLocationMarker==null){
    	  OverlayOptions ooA = new MarkerOptions().position(llmyLocation).icon(bdMyLocation)
                  .zIndex(9).draggable(false);
          myLocationMarker = (Marker) mBaiduMap.addOverlay(ooA);
      }
      myLocationMarker.setPosition(llmyLocation);
  }
  
  /**
   * The menu key toggles the menu; the back key exits only when pressed twice within two seconds.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
  	if (keyCode == KeyEvent.KEYCODE_MENU) {
  		if(this.openLeftMenu){
  			slidingMenu.showContent();
  		}else{
  			slidingMenu.showMenu();
  		}
  	}
  	
  	if (keyCode == KeyEvent.KEYCODE_BACK
  			&& event.getAction() == KeyEvent.ACTION_DOWN) {
  		// Presses at 0 ms and 1500 ms exit; at 0 ms and 2500 ms the second press only shows the
  		// hint again.
  		if ((System.currentTimeMillis() - exitTime) > 2000) {

  			Toast.makeText(getApplicationContext(), "再按一次后退键退出程序", Toast.LENGTH_SHORT)
  					.show();
  			exitTime = System.currentTimeMillis();
  		} else {
  			// Stops the location and IM services before ending the process.
  			stopService(new Intent(this, ServiceBdLocation.class));
  			this.stopImService();
  			finish();
  			System.exit(0);
  		}
  		return true;
  	}
  	return super.onKeyDown(keyCode, event);
  }
  
  /**
   * Time of the last back press that showed the exit hint.
   */
  private long exitTime = 0;
  
	/**
	 * Builds the receiver for the order broadcasts; each action closes out or moves the order flow
	 * forward on the UI thread.
	 */
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Result "00" ends the order and opens its status screen, "01" and "02" only show
				// a toast; the spinner closes in every case.
				if (action.equals("finish_order")) {
					closeProgressDialog();
					String result = intent.getStringExtra("result");
					if (result.equals("00")) {
						TaxiOrder curOrder=HomeActivity.this.myApp.getCurTaxiOrder();
						if(curOrder!=null){
							HomeActivity.this.myApp.setLastOrderId(null);
							Intent i=new Intent(HomeActivity.this,StatusFinishOrder.class);
							i.putExtra("orderId", curOrder.getOrderCode());
							HomeActivity.this.startActivity(i);
						}
						HomeActivity.this.backBeforeTaxiOrder();
					} else if (result.equals("01")) {
						HomeActivity.this.myApp.displayToast("完成失败，请重试。");
					} else if (result.equals("02")) {
						HomeActivity.this.myApp.displayToast("消息有误。");
					}

				} else if (action.equals("upload_order_success")) {
					// A successful voice upload closes the recorder and opens the order-waiting
					// screen.
					closeVoice();
					subTaxiOrder();
				}else if (action.equals("receive_car_price")) {
					// An order JSON in the broadcast opens the receipt or fee screen directly,
					// under code 910.
					String result=intent.getStringExtra("response_for_new_order");
					if(result==null){//socket fare (ThreadManager): only the cipher in curTaxiOrder, decrypted to the pay panel (20007)
						desDecryptPrice();
						return;
					}
					try{
						System.out.println("中心下发收款result====:"+result);
						TaxiOrder order=new TaxiOrder(new JSONObject(result));
						// Only cash payments forget the last order id.
						if(order.getPayType()!=null && order.getPayType().equals("cash")){
							Intent i=new Intent(HomeActivity.this, OrderFinishActivity.class);
							i.putExtra("taxiOrder", order);
							startActivityForResult(i,910);
						    //删除历史订单号
						    myApp.setLastOrderId(null);
						}else{
							Intent i=new Intent(HomeActivity.this,OrderFee.class);
							i.putExtra("taxiOrder", order);
							startActivityForResult(i,910);
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}else if(action.equals("receive_driver_cancel_order")) {
					// With no extras the current order supplies the dialog; otherwise the order is
					// parsed from response_for_new_order.
					Bundle bundle=intent.getExtras();
					if(bundle==null){//socket (ThreadManager): no order JSON, the current order holds the driver's reason
						showDialogOrderInfo("司机取消了订单。", myApp.getCurTaxiOrder().getOrderCode(), myApp.getCurTaxiOrder());
					}
					if(bundle!=null){
						String orderStr=bundle.getString("response_for_new_order");
						Log.e("司机取消", "orderStr=="+orderStr);
						try {
							JSONObject jsonObj=new JSONObject(orderStr);
							TaxiOrder order=new TaxiOrder(jsonObj);
							showDialogOrderInfo("司机取消了订单。",order.getOrderId(), order);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if (action.equals("receive_driver_finish_order")) {
					// The driver finished: reset the screen, then show the status for the given
					// order id.
					String orderId = intent.getStringExtra("orderId");
					backBeforeTaxiOrder();
					Intent i = new Intent(HomeActivity.this,StatusFinishOrder.class);
					i.putExtra("orderId", orderId);
					startActivity(i);
				}else if(action.equals("receive_driver_confirm_get_on")){
					// On pickup the in-progress screen takes over the order, and MyApp's current
					// order is cleared.
					String result=intent.getStringExtra("response_for_new_order");
					try{
						TaxiOrder order=new TaxiOrder(new JSONObject(result));
						HomeActivity.this.myApp.setCurTaxiOrder(null);
						HomeActivity.this.setTaxiOrder(order);
						Intent i=new Intent(HomeActivity.this, OrderOnHandlerActivity.class);
						i.putExtra("order", order);
						startActivityForResult(i,910);
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
		};
	}
 	
	/**
	 * Must run after initReceiver; onResume calls it and onPause unregisters the same receiver.
	 */
	private void registerReceiver(){
		IntentFilter filter=new IntentFilter();
		filter.addAction("finish_order");
		filter.addAction("upload_order_success");
		filter.addAction("receive_car_price");
		filter.addAction("receive_driver_cancel_order");
		filter.addAction("receive_driver_finish_order");
		filter.addAction("receive_driver_confirm_get_on");
		filter.addAction("receive_driver_cancel_order");
		registerReceiver(receiver, filter);
	}
	
	/**
	 * Cancelable spinner that also closes on its own after 10 seconds.
	 */
	protected void showProgressDialog() {
   	 dialog = ProgressDialog.show(HomeActivity.this, null, "正在发送，请稍后…");
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
        // The delayed close runs on the handler of the calling thread, ten seconds on.
        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				System.out.println("10秒没有回复，关闭loading");
				closeProgressDialog();
			}
		}, 10*1000);
        
    }
    /**
     * Dismisses and forgets the dialog; a null dialog makes this do nothing.
     */
    protected void closeProgressDialog() {
        if(dialog!=null){
       	 dialog.dismiss();
       	 dialog=null;
        }
    }
    
    
    
	/**
	 * Switches the bottom area into voice mode, pauses the map and records AMR-NB audio from the
	 * microphone into a temp file, with a timer that stops recording at 10 s.
	 */
	private void startRecording() {
		callTaxiLayout.setClickable(false);
		reserveLayout.setClickable(false);
		gfView.setVisibility(View.VISIBLE);
		playSoundImage.setImageResource(R.drawable.play);
		playSoundImage.setVisibility(View.GONE);
		noticeTv.setText("例:我在哪、要去哪");
		noticeTv.setVisibility(View.VISIBLE);
		shitingTv.setVisibility(View.GONE);
		// The map stays paused until closeVoice resumes it.
		mMapView.onPause();
		voiceLayout.setVisibility(View.VISIBLE);
		try {
			// The app-named folder under /mnt/sdcard is created only when external storage is
			// mounted.
			isSDCardExit = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); // 判断是否插入SD卡
			if (isSDCardExit) {
				iRecAudioDir = Environment.getExternalStorageDirectory(); // 获取SD卡的目录

				String path1=File.separator+"mnt"+File.separator+"sdcard"+File.separator+this.getResources().getString(R.string.app_name)+File.separator;
				dirFile1=new File(path1);
				if ( !dirFile1.exists())
				{
					dirFile1.mkdir();
				}
			}
			// 按当前时间生成音频文件名称
			iTempFileNameString = CommMethod.formatDate(new Date(), "yyyyMMddHHmmssSSSS");
	        System.out.println("iTempFileNameString:"+iTempFileNameString);
	        // When no card is mounted and dirFile1 was never set, createTempFile falls back to the
	        // default temporary directory.
	        iRecAudioFile = File.createTempFile(iTempFileNameString,".amr", dirFile1);
	        
			try {
			    iMediaRecorder = null;
				iMediaRecorder = new MediaRecorder();
				iMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				iMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				iMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				iMediaRecorder.setOutputFile(iRecAudioFile.getAbsolutePath());
				System.out.println("-------path:"+iRecAudioFile.getAbsolutePath());
				iMediaRecorder.prepare();
				iMediaRecorder.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				myApp.displayToast("无法录音，请重试。");
			} 
			
			// Resetting these lets the timer and message 6007 see a fresh recording.
			this.isStopRecord=false;
			recordTimeLong=0;
			
			// 开启定时器，如果超过10秒没放开就停止录音
			countDownTimer=null;
			// onTick fires right after start and then about once a second, so 7000 ms left gives
			// recordTimeLong 3000; a release before the next tick leaves it near 0 and below the
			// 1000 ms minimum.
			countDownTimer =new CountDownTimer(10000, 1000) {
			
				@Override
				public void onTick(long millisUntilFinished) {
					recordTimeLong=10000-millisUntilFinished;
				}
				
				@Override
				public void onFinish() {
					if(!isStopRecord){
						stopRecording();
					}
				}
			}.start();
			
	   } catch (IOException e) {
			e.printStackTrace();
	   }
	}
	
	/**
	 * Restores the call buttons, hides booking, shows playback, then stops the recorder and
	 * renames its file.
	 */
	protected void stopRecording() {
		callTaxiLayout.setClickable(true);
		reserveLayout.setClickable(true);
		reserveLayout.setVisibility(View.GONE);
		gfView.setVisibility(View.GONE);
		playSoundImage.setVisibility(View.VISIBLE);
		shitingTv.setVisibility(View.VISIBLE);
		noticeTv.setVisibility(View.GONE);
		
		// Does nothing more when recording never started or was already released.
		if (null != iRecAudioFile&& iMediaRecorder!=null) {
			iMediaRecorder.stop(); 
			iMediaRecorder.release();
			iMediaRecorder = null;
			isStopRecord=true;
			if(iRecAudioFile.exists()){
				// The temp name carries createTempFile's random part, so the file is renamed to a
				// plain timestamp in the same folder; amrFileName holds the new path even if the
				// rename fails.
				String iTempFileNameString = CommMethod.formatDate(new Date(), "yyyyMMddHHmmssSSSS");
				String parentPath=iRecAudioFile.getParent();
				amrFileName=parentPath+File.separator+iTempFileNameString+ ".amr";
				System.out.println(amrFileName);
				File renamedFile=new File(amrFileName);
				if(iRecAudioFile.renameTo(renamedFile)){
					System.out.println("修改成功!");
				}else{
					System.out.println("修改失败");
				}
			}
		}
	}
	
	
	
	public String getAudioFileID() {
		return audioFileID;
	}

	public void setAudioFileID(String audioFileID) {
		this.audioFileID = audioFileID;
	}

	/**
	 * Plays a recording with a new MediaPlayer, showing the pause icon while it plays; a null path
	 * only shows a toast.
	 */
	private void playAmr(String url) {
		if(url==null){// 还没有录好的语音
			myApp.displayToast("语音文件不存在！");
			return;
		}
		mp=new MediaPlayer();
		try {
			playSoundImage.setImageResource(R.drawable.pause_sound);
			mp.setDataSource(url);
			mp.prepare();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
			return;
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			myApp.displayToast("语音文件不存在！");
			return;
		}
		mp.start();
		
		// The player is released when playback ends and the play icon comes back.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				mediaPlayer.release();
				playSoundImage.setImageResource(R.drawable.play);
				myApp.displayToast("播放结束");
			}
			
		});
	}
	
	/**
	 * Uploads the recording on the worker thread behind the spinner, after interrupting any
	 * earlier worker; without a network only a toast is shown.
	 */
	private void uploadFile(){
		if(!myApp.isNetworkAvailable()){
        	myApp.displayToast(getResources().getString(R.string.no_network));
        }else{
			if(thread!=null && thread.isAlive()){
				thread.interrupt();
			}
			//进度条
			this.showProgressDialog();
			thread=new Thread(new UploadFileTask(this,amrFileName));
			thread.start();
        }
	}
	
	/**
	 * Fills the current order's start point from MyApp's address, adds the audio id and sends it
	 * over the socket as a voice order.
	 */
	private void voiceOrderSubmit(){
		
		myApp.setCurTaxiOrder(null);
		TaxiOrder taxiOrder=myApp.getCurTaxiOrder();
		taxiOrder.setStartAddr(myApp.getCurAddressInfo().getName());
		taxiOrder.setStartLat(myApp.getCurAddressInfo().getLati()+"");
		taxiOrder.setStartLng(myApp.getCurAddressInfo().getLongi()+"");
		taxiOrder.setAudioFileID(audioFileID);
		taxiOrder.setType("p");
		myApp.setCurTaxiOrder(taxiOrder);
		//通过Socket上传订单
   	 	ThreadManager threadManager=ServiceBdLocation.getSocketThreadManager();
   	 	Passenger passenger=myApp.getCurPassenger();
   	 	// The order type sent with every voice order.
   	 	String orderType="00";
   	 	if(threadManager!=null){
   	 		Socket socket=threadManager.getSocket();
   	 		if (socket!=null) {
   	 			RenrenSocket.uploadOrder(socket, taxiOrder, passenger,orderType,myApp);
   	 			closeVoice();
   	 			subTaxiOrder();
   	 		}else{
   	 			myApp.displayToast("请求失败");
   	 		}
   	 	}
		
	}
	
	/**
	 * Hides the voice panel, deletes the recording file if it exists and resumes the map paused by
	 * startRecording.
	 */
	private void closeVoice(){
		System.out.println("关闭录音界面");
		voiceLayout.setVisibility(View.GONE);
		gfView.setVisibility(View.GONE);
		playSoundImage.setVisibility(View.GONE);
		if(amrFileName!=null){
			try{
				File voiceFile=new File(amrFileName);
				if(voiceFile.exists()){
					voiceFile.delete();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Pairs with the onPause in startRecording.
		mMapView.onResume();
	}

	/**
	 * Decrypts the current order's price on the worker thread behind the spinner; without a
	 * network only a toast is shown.
	 */
	public void desDecryptPrice(){
		if(!myApp.isNetworkAvailable()){
        	myApp.displayToast(getResources().getString(R.string.no_network));
        }else{
			this.showProgressDialog();
			if(thread!=null && thread.isAlive()){
				thread.interrupt();
			}
			TaxiOrder order=myApp.getCurTaxiOrder();
			thread=new Thread(new DesDecryptTask(this,order.getPriceDecrypt(),"HomeActivity"));
			thread.start();
        }
	}
	
	/**
	 * Reopens the car info window when one exists.
	 */
	private void showCarInfo(){
		
		  if(carInfoWindow!=null){
			  mBaiduMap.showInfoWindow(carInfoWindow);
		  }
	}
	
	/**
	 * Asks before calling; confirming dials the number straight away with ACTION_CALL.
	 */
	public void callDriver(final String tel){
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
      
		builder.setMessage("呼叫"+tel+"？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
               
               @Override
               public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
    					  // ACTION_CALL places the call without the dialer's confirm step and
    					  // needs the CALL_PHONE permission.
    					  Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel));
    					  HomeActivity.this.startActivity(intent);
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
	
	/**
	 * For a logged-in passenger, starts the IM and location services when they are not running and
	 * sends NotificationService a start request every time.
	 */
	private void startImService(){
		if(this.myApp.isLogin()){
			Log.e("TAXI_PASSENGER", "startImService");
			String serviceIm=ServiceIm.class.getName();
			System.out.println("startImService:!myApp.isServiceRunning(serviceIm):"+(!myApp.isServiceRunning(serviceIm)));
			if(!myApp.isServiceRunning(serviceIm)){
				Intent i=new Intent().setClassName(this, serviceIm);
				startService(i);
			}
			if(!myApp.isServiceRunning(ServiceBdLocation.class.getName())) startService(new Intent(this, ServiceBdLocation.class));//the order socket (ThreadManager)
			startService(new Intent(this, NotificationService.class));
		}
	}
	
	/**
	 * Only the IM service is stopped here; the back-key exit stops the location service itself.
	 */
	private void stopImService(){
		String serviceIm=ServiceIm.class.getName();
		if(myApp.isServiceRunning(serviceIm)){
			Intent i=new Intent().setClassName(this, serviceIm);
			stopService(i);
		}
	}
	
	/**
	 * Shows a one-button notice dialog; closing it opens the driver-cancel screen with the order.
	 */
	private void showDialogOrderInfo(String msg,String orderId,final TaxiOrder order){
		final AlertDialog dlg=new AlertDialog.Builder(this).create();
		
		dlg.show();
    	
    	final Window window = dlg.getWindow();
    	window.setContentView(R.layout.dialog_msg);
    	TextView messageText=(TextView)window.findViewById(R.id.messageTv);
    	messageText.setText(msg);
    	
    	
    	Button closeBtn=(Button)window.findViewById(R.id.closeBtn);
    	closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide() keeps the dialog around rather than dismissing it.
				dlg.hide();
				
				Intent intent=new Intent(HomeActivity.this,DriverCancelOrderActivity.class);
				intent.putExtra("order", order);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Shows the new-notice badge when the newest id is above the last one seen, e.g. 12 against
	 * 10; equal or lower hides it.
	 */
	public void setNewNotice(){
		String lastNewIds=myApp.getLastNewsId();
		// Requires the stored last id to be a decimal integer string.
		int lastNewsIdInt=Integer.parseInt(lastNewIds);
		int curNewsId=myApp.getNewIds();
		
		if(curNewsId>lastNewsIdInt){
			this.findViewById(R.id.newNoticeImg).setVisibility(View.VISIBLE);
		}else{
			this.findViewById(R.id.newNoticeImg).setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Receives Baidu location fixes and turns them into map state and start-address data, then
	 * reloads nearby cars while home is in the foreground.
	 */
	public class MyLocationListener implements BDLocationListener {
		 
	     @Override
	     public void onReceiveLocation(BDLocation location) {
	    	 Log.i(LOGTAG, "location.getLongitude()=="+location.getLongitude());
             Log.i(LOGTAG, "location.getLatitude()=="+location.getLatitude());
	         if (location == null || mMapView == null){
	             return;
	         }
	         
	         // Offline, only the fallback marker moves; the shared location and address are left
	         // as they were.
	         boolean isNetworkAvailable=HomeActivity.this.myApp.isNetworkAvailable();
	         if(!isNetworkAvailable){
	        	 setNoNetWorkStartPlace();
	         }else{
	        	
	        	 // The bearing is fixed at 100 degrees while accuracy and position come from the
	        	 // fix.
	        	 MyLocationData locData = new MyLocationData.Builder()
	                         .accuracy(location.getRadius())
	                         // 此处设置开发者获取到的方向信息，顺时针0-360
	                         .direction(100).latitude(location.getLatitude())
	                         .longitude(location.getLongitude()).build();
	             mBaiduMap.setMyLocationData(locData);
	             myApp.setCurLocation(location);
	             
	             // Saves the fix as the last known position, which findView and refreshCarList
	             // read later.
	             myApp.setLastLatiLongi(location.getLatitude(), location.getLongitude());
	             // The first fix and the fix after a locate-button press rebuild the start
	             // address, reverse-geocode it for a POI name and refresh the start field.
	             if(isClickLocation || isFristLocation){
	    	    	 AddressInfo addressInfo=new AddressInfo();
	    	    	 // Province and city text is removed, e.g. "ProvinceCityRoad 1" with province
	    	    	 // "Province" and city "City" becomes "Road 1".
	    	    	 String addressStr=location.getAddrStr();
	    	    	 if(location.getProvince()!=null){
	    	    		 addressStr=addressStr.replace(location.getProvince(), "");
	    	    	 }
	    	    	 if(location.getCity()!=null){
	    	    		 addressStr=addressStr.replace(location.getCity(), "");
	    	    	 }
	    	    	 
	    	    	 addressInfo.setName(addressStr);
	    	    	 addressInfo.setLati(location.getLatitude()+"");
	    	    	 addressInfo.setLongi(location.getLongitude()+"");
	    	    	 myApp.setCurAddressInfo(addressInfo);
	    	    	 
	    	    	 //由坐标查询地址。
	    	    	 LatLng ll=new LatLng(location.getLatitude(),location.getLongitude());
	    	    	 ReverseGeoCodeOption reverseGeoCodeOption=new ReverseGeoCodeOption();
	    				reverseGeoCodeOption.location(ll);
	    				mSearch.reverseGeoCode(reverseGeoCodeOption);
	    				setStartPlace();
	    				 isClickLocation=false;
	    	     }
	             
	             // Only the first fix animates the map to the device and records it as the start
	             // place.
	             if(isFristLocation){
		            isFristLocation=false;
		          //地图状态改变相关属性
		    		LatLng latlng=new LatLng(location.getLatitude(), location.getLongitude());
		    		MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLng(latlng);
		    		mBaiduMap.animateMapStatus(statusUpdate);
			    	myApp.setStartPlace(location.getAddrStr());
	             }
	             
	             // Cars are reloaded on every fix only while the home screen is in the foreground.
	             if(myApp.isHomeActivity()){
	            	 refreshCarList();
	             }
	         }
	     }
	 }
  
	/**
	 * 地图状态改变事件
	 */
	BaiduMap.OnMapStatusChangeListener  onMapStatusChangelistener = new BaiduMap.OnMapStatusChangeListener() {
        /**
         * 手势操作地图，设置地图状态等操作导致地图状态开始改变。
         * 
         * @param status
         *            地图状态改变开始时的地图状态
         */
        public void onMapStatusChangeStart(MapStatus status) {
        	// Info windows close on a drag, but not before the first fix has been handled.
        	if(!HomeActivity.this.isFristLocation){
        		mBaiduMap.hideInfoWindow();
        	}
        }

		/**
		 * 地图状态变化中
		 * 
		 * @param status
		 *            当前地图状态
		 */
		public void onMapStatusChange(MapStatus status) {
			Log.d("TAXI_PASSENGER","onMapStatusChange");
		}

		/**
		 * 地图状态改变结束
		 * 
		 * @param status
		 *            地图状态改变结束后的地图状态
		 */
		public void onMapStatusChangeFinish(MapStatus status) {
			Log.d("TAXI_PASSENGER","onMapStatusChangeFinish");
			// After any map move the map centre becomes the start point: a nameless AddressInfo is
			// stored, the reverse geocode fills in its name, and cars are reloaded around it.
			if(HomeActivity.this.myApp.isNetworkAvailable()){
				LatLng center=HomeActivity.this.mBaiduMap.getMapStatus().target;
				AddressInfo addressInfo=new AddressInfo();
				addressInfo.setLati(center.latitude+"");
				addressInfo.setLongi(center.longitude+"");
				myApp.setCurAddressInfo(addressInfo);
				HomeActivity.this.myApp.setLastLatiLongi(center.latitude, center.longitude);
				log("center.latitude===="+center.latitude+"|center.longitude=="+center.longitude);
				// The request object is created on first use and reused afterwards.
				if(reverseGeoCodeOption==null){
					reverseGeoCodeOption=new ReverseGeoCodeOption();
				}
				reverseGeoCodeOption.location(center);
				mSearch.reverseGeoCode(reverseGeoCodeOption);
				refreshCarList();
			}else{
				setNoNetWorkStartPlace();
			}
		}
		
	};
	
	/**
	 * Writes to the error log under the "ActivityMain" tag.
	 */
	private void log(String text){
		Log.e("ActivityMain", text);
	}

	/**
	 * The left button's current action; it changes between opening the menu, going to login and
	 * backing out of a reservation.
	 */
	private OnClickListener leftClickListener;

	
	/**
	 * Moves the map to the device fix and reverse-geocodes it for the start field; without a fix
	 * it only logs.
	 */
	public void animateMapCenter(){
		Log.d("TAXI_PASSENGER", "animateMapCenter("+myApp.getCurAddressInfo().getLongi()+","+myApp.getCurAddressInfo().getLati());
		if(myApp.getCurLocation()!=null){
	    	  LatLng ll=new LatLng(myApp.getCurLocation().getLatitude(),myApp.getCurLocation().getLongitude());
	    	  MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLng(ll);
	  		  mBaiduMap.animateMapStatus(statusUpdate);
	  		  mBaiduMap.setMapStatus(statusUpdate);
	  		  ReverseGeoCodeOption reverseGeoCodeOption=new ReverseGeoCodeOption();
	  		  reverseGeoCodeOption.location(ll);
	  		  mSearch.reverseGeoCode(reverseGeoCodeOption);
		}
	}

	/**
	 * The avatar URL is the API base URL followed by the passenger's icon path.
	 */
	public void loadPic(String path){
		String url=getResources().getString(R.string.api_http_url);
		String imageUrl=url+path;
		loadImage(myIconImgeView, imageUrl, R.drawable.tx);
	}
	
	/**
	 * Shows the placeholder first, then a drawable returned straight away by the loader; a null
	 * return leaves the placeholder, with the view handed to the callback.
	 */
	private void loadImage(ImageView imageView,String url,int id) {	
		try{
			imageView.setImageResource(id);
			CallbackImpl callbackImpl=new CallbackImpl(imageView);
			Drawable cacheImage = loader.loadDrawable(url,callbackImpl);  
			if (cacheImage != null) {
				imageView.setImageDrawable(cacheImage);  
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
}
