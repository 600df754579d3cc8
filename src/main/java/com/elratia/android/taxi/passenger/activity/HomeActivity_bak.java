/*
 * Runs the passenger home screen: a Baidu map showing the user's position and nearby cars, a
 * start-address label, buttons for immediate, reserved and voice taxi orders, and panels for
 * cancelling, finishing and paying for a ride. Location fixes from mLocClient and map-drag events
 * both trigger reverse geocoding; its nearest-POI result updates the shared AddressInfo in MyApp
 * and starts a car-list refresh. Background tasks and the recording flow report back as numeric
 * codes posted to handler and handled in handleMessage. Order events arrive either as broadcasts
 * while the screen is resumed or as pending JSON strings in MyApp, which onResume consumes once.
 * Child screens are started with request codes, and onActivityResult turns their results into UI
 * state changes.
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that handler, built with this in onCreate, routes every posted
 * Message to handleMessage on the main looper. Implementing Constant brings that interface's
 * members into scope without qualification.
 */
@SuppressWarnings("unused")
public class HomeActivity_bak extends Activity implements Handler.Callback,
		Constant {
	private static final String LOGTAG = LogUtil.makeLogTag(HomeActivity_bak.class);

	private View carPopView = null;
	/**
	 * Both pop views are inflated once in findView and are not attached to the layout here;
	 * carInfoPopView only supplies the carAddressTv child.
	 */
	private View carInfoPopView = null;
	
	private LinearLayout locationLayout;
	private LinearLayout callTaxiLayout;
	private LinearLayout reserveLayout;
	private ImageView playSoundImage;
	private Button location;
	private GifView gfView;
	private LinearLayout closeVoiceLayout;
	private LinearLayout reserveDriverLayout;
	private TextView shitingTv;
	private TextView cancelTextBottom;
	private TextView phoneText;
	private TextView versionTxt;
	private TextView titleText;
	private LinearLayout profileLayout;
	private LinearLayout profileLineLayout;
	private LinearLayout useRecordLayout;
	private LinearLayout shareLayout;
	private LinearLayout setLayout;
	private LinearLayout noticeLayout;
	private LinearLayout helpLayout;
	private LinearLayout callBottomOperateLayout;
	private LinearLayout aboutLayout;
	private LinearLayout startAddrLayout;
	public CircularImage myIconImgeView;
	
	private Handler handler;
	/**
	 * Kept in step with the sliding menu by its open and closed listeners, so the menu key in
	 * onKeyDown can toggle between showMenu and showContent.
	 */
	private boolean openLeftMenu;
	
	
	//左上角按钮点击变化
	private Button leftBtn;
	private LinearLayout leftLayout;
	/**
	 * Replaced at runtime. initSlidingMenu sets a login-aware version, the reserved-order branch
	 * of onActivityResult sets one that abandons the order, and backBeforeTaxiOrder restores a
	 * plain menu opener. A new instance takes effect only once it is attached to leftLayout, by
	 * setListeners or by backBeforeTaxiOrder.
	 */
	private View.OnClickListener leftClickListener;
	private TextView rightTv;
	private TextView noticeTv;
	private LinearLayout bottemBtnlayout;
	private LinearLayout cancelBottomOperateLayout;
	private LinearLayout bottomOperateLayout;
	private LinearLayout finishBottomOperateLayout;
	private LinearLayout bottomPayLayout;
	private LinearLayout payLayout;
	//完成支付
	private LinearLayout closeBottomPayLayout;
	private EditText payPriceText;
	private Button addMoneyBtn;
	private Button subMoneyBtn;
	private LinearLayout paySubmitLayout;
	
	//预约相关控件
	private TextView reserveCarCode,reserveDriverName,reserveResponseTime,reserveStartAddr,reserveEndAddr,reserveBookTime;
	
	private BroadcastReceiver receiver;
	private Thread thread;
	/**
	 * Milliseconds elapsed in the current recording, refreshed by the countdown's onTick; the 6007
	 * branch of handleMessage treats anything under 1000 as too short to keep.
	 */
	private long recordTimeLong;
	/**
	 * Set true by stopRecording so the countdown's onFinish does not stop an already stopped
	 * recorder a second time.
	 */
	private boolean isStopRecord;
	private CountDownTimer countDownTimer;
	private MediaRecorder iMediaRecorder;
	
	//影音、视频录制用
	private File iRecAudioDir;
	/**
	 * Target directory for voice files. It is assigned only when external storage is mounted;
	 * otherwise it keeps its previous value, which is null at first, and File.createTempFile with
	 * a null directory uses the system temp directory.
	 */
	File dirFile1;
	private File iRecAudioFile;
	private boolean isSDCardExit;
	private String iTempFileNameString;//文件名
	private String audioFileID;
	/**
	 * Path of the renamed recording, set by stopRecording. It stays null until a recording has
	 * been stopped through that method, and playAmr reports a null path as a missing file.
	 */
	private String amrFileName;
    private LinearLayout voiceLayout;
    private MyApp myApp;
    private MediaPlayer mp;
    private MyIconCanves icm;
 
	//百度地图定位
	private MapView mMapView;
	private Marker carMarker;
	private Marker myLocationMarker;
	private BaiduMap mBaiduMap;
	/**
	 * Coordinate type requested from the location client, so fixes are in the same BD09 lat/lng
	 * system as the map and can be passed straight to map status updates and reverse geocoding.
	 */
	private String coorType = "bd09ll";
	private LocationClient mLocClient;
	private LocationClientOption.LocationMode mCurrentMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private RelativeLayout adLineLayout;
	private RelativeLayout adLineLayoutMenu;
	private LinearLayout pointCarLayout;
	private TextView carAddressTv,startAddressTv;
	/**
	 * The limits are read from the map in findView. curZoomLevel only sets the first zoom in
	 * initMyLocation; every later centring uses BAIDU_MAP_DEFAULT_ZOOM_LEVEL instead.
	 */
	float maxZoomLevel,minZoomLevel;
	float curZoomLevel = 15f;
	private RelativeLayout mapContainer;
	BitmapDescriptor mCurrentMarker;
	/**
	 * Marker icons are built once at field initialisation: bdMyLocation marks the offline fallback
	 * position and bdCarLocation is shared by every nearby-car marker.
	 */
	BitmapDescriptor bdMyLocation = BitmapDescriptorFactory
			.fromResource(R.drawable.pick_me_up_here);
	BitmapDescriptor bdCarLocation = BitmapDescriptorFactory
			.fromResource(R.drawable.car_position);
	private GifView loadingGif;
	/**
	 * Car markers drawn by showCar. clearCarListMarker removes them from the map and sets this
	 * back to null, so null means no car markers are being tracked.
	 */
	public List<Marker> carMarkerList = null;
	private SlidingMenu slidingMenu = null;
	private InfoWindow carInfoWindow;
	private InfoWindow carResponseWindow;
	/**
	 * True until the first fix has been processed. While it is true, every fix rewrites the start
	 * address and recentres the map, and onMapStatusChangeStart leaves info windows open.
	 */
	private volatile boolean isFristLocation = true;
	public MyLocationListener myListener = new MyLocationListener();
	GeoCoder mSearch;
	/**
	 * These defaults are replaced in onCreate by the intrinsic heights of the matching drawables.
	 */
	private int bdMyLocationHeight = 47,carLocationHeight = 30;
	private int carInfoHeight,carInfoWidth;//车地址浮层高宽
	private Driver drawDriver;// 需要画标记的司机
	/**
	 * Request code 50, shared by the share and notice screens; any result for it re-evaluates the
	 * new-notice badge through setNewNotice.
	 */
	private int BACK_NOTICE = 50;
	private ProgressDialog dialog = null;
	private AsyncImageLoader loader = AsyncImageLoader.getInstance();
	private boolean isClickLocation = false;
	LocationClientOption option;
	private int refreshLocalScan = 15;
	private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
	/**
	 * Zoom level 16, used both for the saved-position restore in findView and for every
	 * animateMapCenter call.
	 */
	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
	private ReverseGeoCodeOption reverseGeoCodeOption ;
	private final int WHAT_NEW_LOCATION = 107;
	/**
	 * Time of the last back press that showed the exit hint; onKeyDown compares against it to
	 * detect a second press within two seconds.
	 */
	private long exitTime = 0;
	
	/**
	 * Dispatches on the numeric message code. It always returns false, so Handler also calls its
	 * own handleMessage, which does nothing for a plain Handler.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// showCar draws whatever driver list MyApp holds at the time the message is handled.
		case 701://刷新车辆
			showCar();
			break;
		// Completion of the voice upload: the order is submitted first, then the progress dialog
		// opened in uploadFile is closed.
		case 1379://上传完毕
			voiceOrderSubmit();
			closeProgressDialog();
			break;
		// Generic request failure: the dialog is closed and a toast is shown, while 10010 only
		// closes the dialog.
		case 10000:
			closeProgressDialog();
			myApp.displayToast("请求异常");
			break;
		case 10010:
			closeProgressDialog();
			break;
		// Sent by GetAccountBondTask after it has stored the refreshed Passenger, so the avatar is
		// reloaded from the new icon path.
		case 711://乘客信息加载成功
			if (!TextUtil.isEmpty(myApp.getCurPassenger().getIconPath())) {
				loadPic(myApp.getCurPassenger().getIconPath());
			}
			break;
		case WHAT_NEW_LOCATION:
			animateMapCenter();
			break;
		// Switches from the pay button to the pay panel and pre-fills the amount with the current
		// order's price, or with "0" when there is no current order.
		case 20007://完成订单
			closeProgressDialog();
			payLayout.setVisibility(View.INVISIBLE);
			TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
			if (taxiOrder!=null) {
				payPriceText.setText(taxiOrder.getPrice()+"");
			}else{
				payPriceText.setText("0");
			}
			bottomPayLayout.setVisibility(View.VISIBLE);
			break;
		case 20008:
			closeProgressDialog();
			break;
		case 6001://开始录音
            startRecording();
            break;
		case 6007://停止录音
			// A take shorter than one second is discarded. The UI goes back to the idle state, the
			// countdown is cancelled, and the recorder is stopped and released without the rename
			// done by stopRecording, so amrFileName keeps its previous value.
			if (recordTimeLong<1000) {
				gfView.setVisibility(View.GONE);
           	 	playSoundImage.setImageResource(R.drawable.little);
				playSoundImage.setVisibility(View.VISIBLE);
				shitingTv.setText("\u02b1\ufffd\ufffd\u032b\ufffd\u0323\ufffd");
				shitingTv.setVisibility(View.GONE);
				myApp.displayToast("\u00bc\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd");
				
				if (countDownTimer!=null) {
					countDownTimer.cancel();
				}
				if (iMediaRecorder!=null) {
					// MediaRecorder.stop throws a RuntimeException when no valid audio was
					// captured, which can happen on a very short take; catching it lets release()
					// still run.
					try {
						iMediaRecorder.stop();
					} catch (RuntimeException e) {
						e.printStackTrace();// 录音太短，没有录到数据
					}
					iMediaRecorder.release();
					iMediaRecorder=null;
				}
			} else{
	            //停止录音
				stopRecording();
			}
            break;
		default:
			break;
		}
		return false;
	}

	/**
	 * findView must run before initSlidingMenu and initMyLocation, because those use views and
	 * mBaiduMap that it assigns. myApp must be set before any of them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOGTAG, "-----------onCreate()------------");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity01);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		findView();
		initSlidingMenu();
		
		initMyLocation();
		
		// The GPS prompt is shown only when the launching intent carries a source_activity extra
		// equal to ActivityLoad's simple name.
		if (getIntent().getStringExtra("source_activity")!=null) {
			if(getIntent().getStringExtra("source_activity").equals(ActivityLoad.class.getSimpleName())){
				promptToStartGpsIfNotStarted();
			}
		}
		//get sys info
		if (myApp.isNetworkAvailable()) {
			new Thread(new GetSysInfoTask(this)).start();
		}
		initReceiver();
		
		
		// These ImageViews are never added to the layout; each one only serves to read a
		// drawable's intrinsic size for the marker and bubble dimension fields.
		ImageView myPositionImageView=new ImageView(this);
		myPositionImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		myPositionImageView.setImageResource(R.drawable.my_position);
		bdMyLocationHeight = myPositionImageView.getDrawable().getIntrinsicHeight();
		
		ImageView carPositionImageView=new ImageView(this);
		carPositionImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		carPositionImageView.setImageResource(R.drawable.car_position);
		carLocationHeight = carPositionImageView.getDrawable().getIntrinsicHeight();
		
		ImageView carInfoImageView=new ImageView(this);
		carInfoImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		carInfoImageView.setImageResource(R.drawable.car_info_qipao);
		carInfoHeight = carInfoImageView.getDrawable().getIntrinsicHeight();
		carInfoWidth = carInfoImageView.getDrawable().getIntrinsicWidth();
		
		// Declared as a local, so the field of the same name is not assigned here; the view is
		// placed inside the map container.
		MyIconCanves icm = new MyIconCanves(this);
		mapContainer.addView(icm, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The banner is created only after findView has set the ad SDK identifiers and keywords.
		AdView adView=new AdView(this);
		adLineLayout.addView(adView);
	}

	/**
	 * 初始化SlidingMenu
	 */
	public void initSlidingMenu() {
		slidingMenu=new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		// TOUCHMODE_NONE disables swipe-to-open, so the menu opens only through showMenu, called
		// from the left button listener or the menu key.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu.setMenu(R.layout.left_menu);//设置SlidingMenu菜单的布局文件
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		
		
		//初始化菜单项
		phoneText=(TextView)slidingMenu.findViewById(R.id.phoneText);
		versionTxt=(TextView)slidingMenu.findViewById(R.id.versionTxt);
		PackageInfo packageInfo;
		// Builds the version label as a space, "V" and versionName; for example versionName 2.1
		// shows " V2.1". If the package lookup fails, the label keeps its layout text.
		try {
			packageInfo = myApp.getPackageManager().getPackageInfo(
	                myApp.getPackageName(), PackageManager.GET_SIGNATURES);
			String versionName=packageInfo.versionName;
			String versionValue=" V"+versionName;
			versionTxt.setText(versionValue);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The phone number is filled in only for a logged-in user; otherwise phoneText keeps its
		// layout text.
		if (myApp.isLogin()) {
			Passenger curPassenger=myApp.getCurPassenger();
			phoneText.setText(curPassenger.getPhoneNum());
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
		AdView adView=new AdView(this);
		adLineLayoutMenu.addView(adView);
		
		slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				openLeftMenu = true;
			}
		});

		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				openLeftMenu = false;
			}
		});
		
		// A logged-out user is sent to ActivityLogin instead of opening the menu. The listener is
		// only stored here; setListeners attaches it to leftLayout.
		leftClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (myApp.isLogin()) {
					slidingMenu.showMenu();
				}else{
					Intent i = new Intent(HomeActivity_bak.this, ActivityLogin.class);
					startActivity(i);
				}
			}
		};
	}

	public void refreshHomeUI() {
		myApp.isLogin();
		refreshLeftMenu();
	}
	/**
	 * The profile entry and its divider are shown only for a logged-in user. refreshHomeUI calls
	 * this from onResume, so it catches login changes made on other screens.
	 */
	public void refreshLeftMenu() {
		if (myApp.isLogin()) {
			profileLayout.setVisibility(View.VISIBLE);
			profileLineLayout.setVisibility(View.VISIBLE);
		}else{
			profileLayout.setVisibility(View.GONE);
			profileLineLayout.setVisibility(View.GONE);
		}
	}
	
	private void promptToStartGpsIfNotStarted() {
		if (!myApp.isGPSLaunched()) {
			// Content is set after show(), replacing the AlertDialog's default layout with
			// dialog_comfirm_msg. Both buttons cancel the dialog, and only the confirm button
			// opens settings.
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.show();
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_comfirm_msg);
			TextView messageTv=(TextView)window.findViewById(R.id.messageTv);
			messageTv.setText(getResources().getString(R.string.start_gps_hint));
			
			LinearLayout cancelLayout=(LinearLayout) window.findViewById(R.id.cancelLayout);
			LinearLayout submitLayout=(LinearLayout) window.findViewById(R.id.submitLayout);
			cancelLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.cancel();
				}
			});
	
			// 确认按钮打开GPS设置
			submitLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.cancel();
					startActivityGPSSettings();
				}
			});
		}
	}

	/**
	 * Starts the platform settings activity for user to turn on GPS.
	 */
	protected void startActivityGPSSettings() {
		Intent intent = new Intent();
		intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tries the location-source settings screen first and falls back to the general settings
		// screen if no activity handles that action; if that also fails, the error is only
		// printed.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setAction("android.settings.SETTINGS");
			try {
				startActivity(intent);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Gives objects that receive this activity a way to post the message codes that handleMessage
	 * understands.
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * 初始化界面显示元素
	 */
	public void findView() {

		// The ad SDK app id, secret and keywords are set here, before onCreate and initSlidingMenu
		// create their AdView instances.
		adLineLayout=(RelativeLayout)findViewById(R.id.ad_view);
		// 设置广告条的Id
		AdView.setAppSid(this, "YOUR_APP_SID");
		
		AdView.setAppSec(this, "YOUR_APP_SEC");
		
		AdSettings.setKey(new String[] { "baidu", "中 国 " });
		
		titleText=(TextView)findViewById(R.id.title);
		
		gfView=(GifView)findViewById(R.id.gif1);
		gfView.setGifImage(R.drawable.voice_gif);
		
		mapContainer = (RelativeLayout) findViewById(R.id.mapContainer);
		loadingGif=(GifView)findViewById(R.id.loadingGif);
		
		// Both views are inflated without a parent and are not added to the layout here.
		carPopView = super.getLayoutInflater().inflate(R.layout.popview_car, null);
		carInfoPopView = super.getLayoutInflater().inflate(R.layout.popview_car_info, null);
		
		voiceLayout=(LinearLayout)findViewById(R.id.voiceLayout);
		bottemBtnlayout=(LinearLayout)findViewById(R.id.bottem_btn_layout);
		voiceLayout.setVisibility(View.GONE);
		
		locationLayout=(LinearLayout)findViewById(R.id.locationLayout);
		callTaxiLayout=(LinearLayout)findViewById(R.id.callTaxiLayout);
		reserveLayout=(LinearLayout)findViewById(R.id.reserveLayout);
		rightTv=(TextView)findViewById(R.id.rightBtn);
		leftLayout=(LinearLayout)findViewById(R.id.leftLayout);
		payLayout=(LinearLayout)findViewById(R.id.payLayout);
		bottomPayLayout=(LinearLayout)findViewById(R.id.bottomPayLayout);
		bottomOperateLayout=(LinearLayout)findViewById(R.id.bottomOperateLayout);
		closeBottomPayLayout=(LinearLayout)findViewById(R.id.closeBottomPayLayout);
		addMoneyBtn=(Button)findViewById(R.id.addMoneyBtn);
		subMoneyBtn=(Button)findViewById(R.id.subMoneyBtn);
		payPriceText=(EditText)findViewById(R.id.payPriceText);
		paySubmitLayout=(LinearLayout)findViewById(R.id.paySubmitLayout);
		
		cancelBottomOperateLayout=(LinearLayout)findViewById(R.id.cancelBottomOperateLayout);
		finishBottomOperateLayout=(LinearLayout)findViewById(R.id.finishBottomOperateLayout);
		callBottomOperateLayout=(LinearLayout)findViewById(R.id.callBottomOperateLayout);
		
		reserveDriverLayout=(LinearLayout)findViewById(R.id.reserveDriverLayout);
		reserveCarCode=(TextView)findViewById(R.id.reserveCarCode);
		reserveDriverName=(TextView)findViewById(R.id.reserveDriverName);
		reserveResponseTime=(TextView)findViewById(R.id.reserveResponseTime);
		reserveStartAddr=(TextView)findViewById(R.id.reserveStartAddr);
		reserveEndAddr=(TextView)findViewById(R.id.reserveEndAddr);
		reserveBookTime=(TextView)findViewById(R.id.reserveBookTime);
		cancelTextBottom=(TextView)findViewById(R.id.cancelTextBottom);
		//播放
		playSoundImage=(ImageView) findViewById(R.id.playSoundImage);
		closeVoiceLayout=(LinearLayout) findViewById(R.id.closeVoiceLayout);
		
		//bottom
		noticeTv=(TextView) findViewById(R.id.noticeTv);
		shitingTv=(TextView) findViewById(R.id.shitingTv);
		
		mMapView=(MapView) findViewById(R.id.bmapsView);
		mBaiduMap=mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);// 设置为普通地图
		mBaiduMap.setOnMarkerDragListener(null);
		
		maxZoomLevel=mBaiduMap.getMaxZoomLevel();
		minZoomLevel=mBaiduMap.getMinZoomLevel();
		// 隐藏地图自带的缩放控件、图标等
		int count = mMapView.getChildCount();
		// Only direct children of the MapView are checked, and any ZoomControls, RelativeLayout or
		// ImageView among them is hidden. INVISIBLE keeps their layout space.
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls || child instanceof RelativeLayout || child instanceof ImageView) {
				child.setVisibility(View.INVISIBLE);
			}
		}
		
		// set current location
		LatLng defaultCenter = myApp.getLastLatiLongi();
		// Centres the map on the last saved position before any fix arrives; a latitude or
		// longitude of 0 or less is treated as no saved position.
		if (defaultCenter.latitude > 0  && defaultCenter.longitude>0) {
			MapStatus mMapStatus = new MapStatus.Builder().target(defaultCenter)
					.zoom(BAIDU_MAP_DEFAULT_ZOOM_LEVEL).build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
					.newMapStatus(mMapStatus);
			mBaiduMap.setMapStatus(mMapStatusUpdate);
		}
		
		carAddressTv=(TextView)carInfoPopView.findViewById(R.id.carAddressTv);
		startAddressTv=(TextView)findViewById(R.id.startAddressTv);
		startAddrLayout=(LinearLayout)findViewById(R.id.startAddrLayout);
		mSearch = GeoCoder.newInstance();
		// One listener serves every reverse geocode request, whether it comes from a location fix
		// or from the map centre after a drag, so each result updates the shared start address.
		OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result != null
						&& result.error != SearchResult.ERRORNO.NO_ERROR) {
				}
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				Log.d("TAXI_PASSENGER", "onGetReverseGeoCodeResult");
				if (result != null
						&& result.error == SearchResult.ERRORNO.NO_ERROR) {
					List<PoiInfo> poiInfoList=result.getPoiList();
					PoiInfo nearestInfo=null;
					double nearestDistanct =0;
					// 取离当前位置最近的POI
					if (poiInfoList!=null && poiInfoList.size()>0) {
						// Linear scan for the POI closest to the queried point. The first POI
						// seeds the minimum and ties keep the earlier one; for example, distances
						// 120, 45 and 45 select the second POI.
						for(PoiInfo info : poiInfoList){
							double distanct=CommMethod.getShortDistance(result.getLocation().longitude,result.getLocation().latitude,info.location.longitude,info.location.latitude);
							System.out.println(info.name+" distanct:"+distanct);
							if (nearestInfo==null) {
								nearestInfo=info;
								nearestDistanct=distanct;
							}else{
								if (distanct<nearestDistanct) {
									nearestInfo=info;
									nearestDistanct=distanct;
								}
							}
						}
					}
					// Edits the shared AddressInfo in place. It stores the queried point's
					// coordinates, not the POI's, so the start point stays at the fix or map
					// centre and only the name comes from the POI. Cars are then redrawn around
					// it.
					if (nearestInfo!=null) {
						System.out.println("nearestInfo:"+nearestInfo.name);
						AddressInfo addressInfo = myApp.getCurAddressInfo();
						addressInfo.setName(nearestInfo.name);
						addressInfo.setLati(result.getLocation().latitude+"");
						addressInfo.setLongi(result.getLocation().longitude+"");
						//update current location
						startAddressTv.setText(nearestInfo.name);
						clearCarListMarker();
						refreshCarList();
					}else{
						// With no POI, the full address is shown with the province and city names
						// removed; for example, "ProvinceCityRoad 1" becomes "Road 1". This branch
						// does not change AddressInfo or refresh cars.
						startAddressTv.setText(result.getAddress().replace(result.getAddressDetail().province, "").replace(result.getAddressDetail().city, ""));
					}
				}
			}
		};
		mSearch.setOnGetGeoCodeResultListener(geoCoderListener);
		
		// The start label opens the location picker with request code 901; a RESULT_OK there
		// recentres the map and redraws cars in onActivityResult.
		startAddrLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity_bak.this, MyOptionLocationActivity.class);
				startActivityForResult(i, 901);
			}
		});
		//获取乘客信息
		if (myApp.isLogin() ) {
			// Passenger details are refreshed only for a logged-in user; the task reports back by
			// posting a message code to handler.
			new GetAccountBondTask().execute();
		}
	}
 
	/**
	 * 设置起点并刷新周边车辆
	 */
	public void initOverlay() {
		// setStartPlace parses the shared AddressInfo coordinates, so that object must already
		// hold numeric latitude and longitude strings.
		setStartPlace();
		//获取可用车辆
		refreshCarList();
	}
	
	public void refreshCarList() {
		// Markers are cleared first, so stale cars disappear even when no fix is available. The
		// request runs only when MyApp holds a current BDLocation, whose coordinates are passed as
		// strings with the caller tag "HomeActivity".
		clearCarListMarker();
		BDLocation dbLocation = myApp.getCurLocation();
		if (dbLocation!=null) {
			new Thread(new GetCarListTask(this,dbLocation.getLatitude()+"",dbLocation.getLongitude()+"","HomeActivity")).start();
		}
	}

	/**
	 * 清空地图上的Overlay
	 */
	public void clearOverlay(View view) {
		// Removes every overlay from the map, including car and position markers, without
		// resetting carMarkerList or myLocationMarker.
		mBaiduMap.clear();
	}

	/**
	 * 重新添加Overlay
	 */
	public void resetOverlay(View view) {
		clearCarListMarker();
		initOverlay();
	}

	/**
	 * 为相应按钮添加事件
	 */
	private void setListeners() {
		
		// Called on every onResume. View and map setters replace the previous listener, so each
		// resume installs fresh instances instead of adding more.
		gfView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		// 点击中心定位按钮时定位响应点
		locationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isClickLocation makes the next fix rewrite the start address and reverse geocode
				// it. The map is recentred at once on the address already stored, before that new
				// fix arrives.
				isClickLocation=true;
				mLocClient.start();
				animateMapCenter();
			}
		});
		leftLayout.setOnClickListener(leftClickListener);
		
		// Requires login first, then network. The reserve screen returns through request code 908,
		// and a RESULT_OK starts subReserveTaxiOrder.
		reserveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!myApp.isLogin()) {
					Intent i = new Intent(HomeActivity_bak.this, ActivityLogin.class);
					startActivity(i);
					return;
				}
				if (myApp.isNetworkAvailable()) {
					Intent i = new Intent(HomeActivity_bak.this, ReserveActivity.class);
					startActivityForResult(i, 908);
				}else{
					myApp.displayToast(getResources().getString(R.string.no_network));
				}
			}
		});
		
		// An immediate order first asks for a destination: setEndPlace(null) opens
		// EndPlaceActivity with code 903, and a RESULT_OK there leads to subTaxiOrder.
		callTaxiLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!myApp.isLogin()) {
					Intent i = new Intent(HomeActivity_bak.this, ActivityLogin.class);
					startActivity(i);
					return;
				}
				if (myApp.isNetworkAvailable()) {
					setEndPlace(null);
				}else{
					myApp.displayToast(getResources().getString(R.string.no_network));
				}
			}
		});
		
		setLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!myApp.isLogin()) {
					Intent i = new Intent(HomeActivity_bak.this, ActivityLogin.class);
					startActivity(i);
					return;
				}
				Intent i = new Intent(HomeActivity_bak.this, MySettingActivity.class);
				startActivity(i);
				
			}
		});
		
		useRecordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!myApp.isLogin()) {
					Intent i = new Intent(HomeActivity_bak.this, ActivityLogin.class);
					startActivity(i);
					return;
				}
				Intent i = new Intent(HomeActivity_bak.this, MyOrderHistoryListActivity.class);
				startActivity(i);
			}
		});
		
		slidingMenu.findViewById(R.id.wallentLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity_bak.this, MyAcountScoreCouponMoneyActivity.class);
				startActivity(i);
			}
		});
		
		slidingMenu.findViewById(R.id.usehelpLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity_bak.this, HelpActivity.class);
				startActivity(i);
			}
		});
		
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity_bak.this, ActivityAbout.class);
				startActivity(i);
			}
		});
		profileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity_bak.this, MyAccountActivity.class);
				startActivity(i);
			}
		});
		
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity_bak.this, ShareInviteActivity.class);
				startActivityForResult(i, BACK_NOTICE);
			}
		});
		
		noticeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity_bak.this, NoticeActivity.class);
				startActivityForResult(i, BACK_NOTICE);
			}
		});
		// Returns true, so every marker tap counts as handled. Only carMarker opens
		// carResponseWindow; taps on the position marker and on nearby-car markers show nothing.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			/**
			 * 地图 Marker 覆盖物点击事件监听函数
			 * 
			 * @param marker
			 *            被点击的 marker
			 */
			@Override
			public boolean onMarkerClick(Marker marker) {
				Log.d("TAXI_PASSENGER", "setOnMarkerClickListener");
				//弹框
				if (marker != myLocationMarker && marker == carMarker) {
					mBaiduMap.showInfoWindow(carResponseWindow);
				}
				return true;
			}
		});
		mBaiduMap.setOnMapStatusChangeListener(onMapStatusChangelistener);

		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			/**
			 * 地图内 poi 被点击事件监听函数
			 * 
			 * @param poi
			 *            poi 信息
			 * @return true, 如果此事件被处理，则不触发地图的点击事件 {@link #onMapClick(LatLng)}
			 */
			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				// Returning false lets a POI tap fall through to onMapClick, which closes any open
				// info window.
				return false;
			}

			/**
			 * 地图点击事件监听函数<br/>
			 * 
			 * @param point
			 *            点击的地理坐标
			 */
			@Override
			public void onMapClick(LatLng point) {
				mBaiduMap.hideInfoWindow(); // 这段代码可以将消息窗口关闭
			}
		});
		
		payLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		
		// Adds one unit to the typed amount and reformats it with convertMoney1StringCN; for
		// example, "12.5" becomes 13.5 before formatting. An empty field is left unchanged.
		addMoneyBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//+1
				System.out.println("---------addMoneyBtn-------");
				String priceStr=payPriceText.getText().toString();
				if (!CommMethod.isEmpty(priceStr)) {
					double price=Double.parseDouble(priceStr);
					price=price+1;
					payPriceText.setText(CommMethod.convertMoney1StringCN(price));
				}
			}
		});
		
		subMoneyBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//-1
				System.out.println("---------subMoneyBtn-------");
				String priceStr=payPriceText.getText().toString();
				if (!CommMethod.isEmpty(priceStr)) {
					double price=Double.parseDouble(priceStr);
					price=price-1;
					// A decrement is applied only if the result stays above zero; for example, "1"
					// stays as it is, while "1.5" becomes 0.5.
					if (price>0) {
						payPriceText.setText(CommMethod.convertMoney1StringCN(price));
					}
				}
			}
		});
		
		paySubmitLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String priceStr=payPriceText.getText().toString();
				// Checks run in this order: the field is not empty, isMoney accepts the text, the
				// value is not zero, and the value is under 1000. For example, "999.9" passes and
				// "1000" is rejected. Only a passing amount opens the pay-method screen with code
				// 910, a result that onActivityResult ignores.
				if (!CommMethod.isEmpty(priceStr)) {
					if (CommMethod.isMoney(priceStr)) {
						double price=Double.parseDouble(priceStr);
						if (price==0) {
							myApp.displayToast("金额输入有误");
						}else{
							if (price>=1000) {
								myApp.displayToast("金额不能大于1000");
							}else{
								Intent i = new Intent(HomeActivity_bak.this, WallectPayWayActivity.class);
								i.putExtra("payPrice",priceStr);
								i.putExtra("payModel", "taxi_price");
								TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
								if (taxiOrder != null) {
									i.putExtra("orderId", taxiOrder.getOrderCode());
								}
								startActivityForResult(i, 910);
							} 
						}
					}else{
						myApp.displayToast("金额输入有误");
					}
				}else{
					myApp.displayToast("请输入金额");
				}
				
				 
			}
		});
		
		// Cancelling needs a current order. The reason screen gets its order code and returns
		// through 911, where a RESULT_OK clears the order and resets the home UI.
		cancelBottomOperateLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
				if (taxiOrder!=null) {
					Intent i = new Intent(HomeActivity_bak.this, NoGetOnReasonActivity.class);
					i.putExtra("orderId", taxiOrder.getOrderCode());
					startActivityForResult(i, 911);
				}else{
					myApp.displayToast("没有订单数据。");
				}
			}
		});
		
		finishBottomOperateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doFinishOrder();
			}
		});
		
		callBottomOperateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TaxiOrder order=myApp.getCurTaxiOrder();
				// A call is offered only when the current order has a driver with a non-null phone
				// number.
				if (order!=null && order.getDriver()!=null && order.getDriver().getTel()!=null) {
					callDriver(order.getDriver().getTel());
				}
			}
		});
		
		playSoundImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays the last renamed recording; a null amrFileName shows the missing-file
				// toast.
				playAmr(amrFileName);
			}
		});
		closeVoiceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeVoice();
			}
		});
	}
	
	public void delayCloseLeftMenu(){
		// new Handler() binds to the calling thread's looper, so this must run on a thread with a
		// looper; 470 ms later the menu is closed with showContent.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				slidingMenu.showContent();
			}
		}, 470);
	}
	
	//以下方法处理地图定位
	private void initMyLocation() {
		// The built-in location layer stays off; the screen recentres the map on fixes through the
		// listener instead.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory
				.zoomTo(curZoomLevel));
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		// This local shadows the option field, which stays unassigned. Requesting the address
		// makes getAddrStr, getProvince and getCity available on each fix.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setLocationMode(mCurrentMode); // 设置定位模式
		option.setCoorType(coorType); // 返回的定位结果是百度经纬度，默认值gcj02
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * Receives fixes from mLocClient. When offline, it only moves the fallback marker to the last
	 * saved position. When online, it stores the fix in MyApp, rebuilds the start address on the
	 * first fix or after a location-button press, and refreshes cars while the home screen is in
	 * front.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null) {
				return;
			}
			Log.i(LOGTAG, "location.getLongitude()==" + location.getLongitude());
			Log.i(LOGTAG, "location.getLatitude()==" + location.getLatitude());
			if (!myApp.isNetworkAvailable()) {
				setNoNetWorkStartPlace();
			}else{
				// The direction is the fixed value 100, not taken from the fix.
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius()).direction(100)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);
				myApp.setCurLocation(location);
				myApp.setLastLatiLongi(location.getLatitude(),location.getLongitude());
				if (isClickLocation || isFristLocation) {
					// set my location
					AddressInfo addressInfo = new AddressInfo();
					// Strips the province and city names from the address string; for example,
					// "ProvinceCityStreet 5" becomes "Street 5".
					String addressStr=location.getAddrStr();
					if (location.getProvince()!=null) {
						addressStr=addressStr.replace(location.getProvince(), "");
					}
					if (location.getCity()!=null) {
						addressStr=addressStr.replace(location.getCity(), "");
					}
					addressInfo.setName(addressStr);
					addressInfo.setLati(location.getLatitude()+"");
					addressInfo.setLongi(location.getLongitude()+"");
					// A new AddressInfo replaces the shared one. The reverse geocode started below
					// may later rename this same object in place when it finds a nearby POI.
					myApp.setCurAddressInfo(addressInfo);
					
					//临时处理方式
					LatLng ll = new LatLng(location.getLatitude(),
							location.getLongitude());
					ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
					reverseGeoCodeOption.location(ll);
					mSearch.reverseGeoCode(reverseGeoCodeOption);
					
					// Shows the provisional name and recentres at once. isClickLocation is then
					// cleared, so later fixes no longer overwrite a start point the user has
					// dragged to or picked.
					setStartPlace();
					isClickLocation = false;
				}
				// The first fix also animates the map to itself. That animation fires the
				// status-change listener, which reverse geocodes the new map centre.
				if (isFristLocation) {
					isFristLocation = false;
					LatLng latlng=new LatLng(location.getLatitude(),location.getLongitude());
					MapStatusUpdate statusUpdate=MapStatusUpdateFactory.newLatLng(latlng);
					mBaiduMap.animateMapStatus(statusUpdate);
					myApp.setStartPlace(location.getAddrStr());
				}
				// Cars are refreshed on every fix only while the isHomeActivity flag is set, which
				// happens in onResume and is cleared in onPause.
				if (myApp.isHomeActivity()) {
					refreshCarList();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		Log.d("TAXI_PASSENGER", "home onPause");
		super.onPause();
		// Balances the registerReceiver call in onResume; receiver is created once in onCreate, so
		// it is non-null whenever this runs.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		myApp.setHomeActivity(false);
	}

	@Override
	protected void onResume() {
		Log.d("TAXI_PASSENGER", "home onResume");
		// Map rendering, the IM service and the listeners are restored before super.onResume. The
		// broadcast receiver is registered before the pending events in MyApp are examined.
		mMapView.onResume();
		startImService();
		setListeners();
		refreshHomeUI();
		super.onResume();
		registerReceiver();
		// cancelOrders
		String cancelOrderId = myApp.getCancelOrderId();
		String waitingJsonStr = myApp.getWaitingOrder();
		Log.d("TAXI_PASSENGER", "home onResume cancelOrderId:" + cancelOrderId);
		// Despite its name, cancelOrderId holds an order's JSON. It is cleared even if parsing
		// fails, so a bad value is not retried on the next resume.
		if (cancelOrderId != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(cancelOrderId);
				TaxiOrder order = new TaxiOrder(obj);
				Intent i = new Intent(this, DriverCancelOrderActivity.class);
				i.putExtra("order", order);
				startActivityForResult(i, 913);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			myApp.setCancelOrderId(null);
		}
		// The parsed order, or null if the JSON is invalid, replaces the current order in MyApp;
		// OrderGetOnActivity is opened only for a valid order.
		if (waitingJsonStr != null) {
			TaxiOrder curOrder = null;
			try {
				curOrder = new TaxiOrder(new JSONObject(waitingJsonStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			myApp.setCurTaxiOrder(curOrder);
			if (curOrder != null) {
				Intent i = new Intent(HomeActivity_bak.this, OrderGetOnActivity.class);
				i.putExtra("taxiOrder", curOrder);
				startActivityForResult(i, 913);
			}
			myApp.setWaitingOrder(null);
		}
		// Set after the first two pending checks, so refreshCarList calls from fixes resume from
		// this point on.
		myApp.setHomeActivity(true);
		// 司机响应
		String receiveDriverResponse = myApp.getReceiveDriverResponse();
		// Each of the remaining pending values is cleared before it is parsed, so a failed parse
		// still consumes it.
		if (receiveDriverResponse != null&& receiveDriverResponse.length()>0) {
			myApp.setReceiveDriverResponse(null);
			try {
				TaxiOrder order = new TaxiOrder(new JSONObject(receiveDriverResponse));
				Intent i = new Intent(HomeActivity_bak.this, OrderGetOnActivity.class);
				i.putExtra("taxiOrder", order);
				startActivity(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 司机取消订单,显示dialog
		String driverCancelOrder = myApp.getDriverCancel();
		if (driverCancelOrder != null && driverCancelOrder.length()>0) {
			myApp.setDriverCancel(null);
			try {
				TaxiOrder order = new TaxiOrder(new JSONObject(driverCancelOrder));
				showDialogOrderInfo("司机取消订单。", order.getOrderId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 司机支付 onResume
		String payOrder = myApp.getPayOrder();
		if (payOrder != null && payOrder.length()>0) {
			myApp.setPayOrder(null);
			try {
				TaxiOrder order = new TaxiOrder(new JSONObject(payOrder));
				// Pay type "C" means the driver took cash and only a dialog is shown; any other or
				// missing type opens OrderFee with the order.
				if (order.getPayType() != null
						&& order.getPayType().equals("C")) {
					//直接现金
					showDialogOrderInfo("司机已现金收款。", order.getOrderId());
				} else {
					Intent i = new Intent(HomeActivity_bak.this, OrderFee.class);
					i.putExtra("taxiOrder", order);
					startActivity(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//显示头像
		if (!TextUtil.isEmpty(myApp.getCurPassenger().getIconPath())) {
			loadPic(myApp.getCurPassenger().getIconPath());
		}
	}

	@Override
	protected void onDestroy() {
		// Location updates stop before the map is destroyed. mMapView is then set to null so the
		// location listener ignores late fixes.
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	/**
	 * 显示 车
	 */
	public void showCar() {
		Log.d("TAXI_PASSENGER", "showCar");

		// Markers get z-indices 1001 plus the driver's index, so later drivers draw above earlier
		// ones; for example, three drivers get 1001, 1002 and 1003.
		int zIndex = 1001;
		// step 1 画车
		if (myApp.getCurDriverList() != null && myApp.getCurDriverList().size() > 0) {
			// The old list is dropped without removing its markers from the map; refreshCarList
			// clears them before requesting new cars.
			carMarkerList=null;
			carMarkerList = new LinkedList<Marker>();
			Marker carMarkerTmp=null;
			int j=myApp.getCurDriverList().size();
			for (int i = 0; i < j; i++) {
				Driver driver = myApp.getCurDriverList().get(i);
				LatLng llcarLocation = new LatLng(driver.getLati(), driver.getLongi());
				OverlayOptions ooA = new MarkerOptions().position(llcarLocation)
						.icon(bdCarLocation).zIndex(zIndex + i).draggable(false);
				Log.d("TAXI_PASSENGER", "add a car name=="+driver.getDriverName());
				carMarkerTmp = (Marker) mBaiduMap.addOverlay(ooA);
				carMarkerList.add(carMarkerTmp);
			}
		} else {
			clearCarListMarker();
		}
	}
	
	public void clearCarListMarker(){
		// The info window is hidden only when carInfoWindow is set. Afterwards carMarkerList is
		// always null, whether or not it held markers.
		if (carInfoWindow!=null) {
			mBaiduMap.hideInfoWindow();
			carInfoWindow=null;
		}
		if (carMarkerList!=null && carMarkerList.size()>0) {
			System.out.println("clearCarListMarker carMarkerList.size()=="+carMarkerList.size());
			for (Marker carMarkerItem : carMarkerList) {
				carMarkerItem.remove();
			}
			carMarkerList.clear();
		}else{
			System.out.println("clearCarListMarker carMarkerList.size()==0");
		}
		carMarkerList=null;
	}

	public void clearCar() {
		// Clears every overlay on the map, the same as clearOverlay, leaving carMarkerList and
		// myLocationMarker untouched.
		mBaiduMap.clear();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes child-screen results by request code. Most branches act only on RESULT_OK, while
		// 914 and BACK_NOTICE act on any result.
		if (requestCode == 901) {
			if (resultCode == Activity.RESULT_OK) {
				//show
				clearCarListMarker();
				initOverlay();
			}
		} else if (requestCode == 902) {
			if (resultCode == Activity.RESULT_OK) {
				// The car picker returns a car code, which is passed on to the destination screen.
				String carCode = data.getStringExtra("carCode");
				setEndPlace(carCode);
			}
		} else if (requestCode == 903) {
			if (resultCode == Activity.RESULT_OK) {
				subTaxiOrder();
			}
		} else if (requestCode == 908) {
			if (resultCode == Activity.RESULT_OK) {
				subReserveTaxiOrder();
			}
		} else if (requestCode == 904) {
			// AppointCallOrderActivity answers with "cancel", which resets the UI, or
			// "driverResponse", which switches to the in-order layout for the current order.
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getStringExtra("returnResult");
				System.out.println("=======关闭appontCallOrderActivity:"+result);
				if (result.equals("cancel")) {
					// reset UI
					backBeforeTaxiOrder();
				} else if (result.equals("driverResponse")) {
					//设置
					TaxiOrder order=myApp.getCurTaxiOrder();
					loadingGif.setVisibility(View.GONE);
					bottemBtnlayout.setVisibility(View.INVISIBLE);
					bottomOperateLayout.setVisibility(View.VISIBLE);
					bottomPayLayout.setVisibility(View.INVISIBLE);
					// The in-order layout is filled only when the order has an operation id. The
					// driver's car code then replaces the title.
					if (! CommMethod.isEmpty(order.getOperationId())) {
						titleText.setText(order.getDriver().getCarCode());
						// A booking date marks a reservation. The finish and pay controls are
						// hidden, and a summary card shows the car, driver, booking times and
						// addresses, formatted as yyyy-MM-dd HH:mm or left blank.
						if (order.getBookDate()!=null) {
							//预约
							cancelTextBottom.setText("取消预约");
							finishBottomOperateLayout.setVisibility(View.GONE);
							payLayout.setVisibility(View.GONE);
							if (leftBtn!=null) {
								leftBtn.setBackgroundResource(R.drawable.back);
							}
							// 左菜单单处理
							System.out.println("---------修改左菜单方法");
							// The new listener is only stored here. It reaches leftLayout the next
							// time setListeners runs in onResume, and when used it drops the
							// reservation and restores the home layout.
							leftClickListener=new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									leftBtn.setBackgroundResource(R.drawable.menu_btn);
									myApp.setCurTaxiOrder(null);
									backBeforeTaxiOrder();
								}
							};
							
							reserveCarCode.setText(order.getDriver().getCarCode());
							reserveDriverName.setText(order.getDriver().getDriverName());
							reserveResponseTime.setText(order.getDriverReceiveDate()!=null?CommMethod.formatDate(order.getDriverReceiveDate(), "yyyy-MM-dd HH:mm"):"");
							reserveStartAddr.setText(order.getStartAddr());
							reserveEndAddr.setText(order.getEndAddr());
							reserveBookTime.setText(order.getBookDate()!=null?CommMethod.formatDate(order.getBookDate(), "yyyy-MM-dd HH:mm"):"");
							reserveDriverLayout.setVisibility(View.VISIBLE);
						}else{
							//接单
							cancelTextBottom.setText("取消订单");
							finishBottomOperateLayout.setVisibility(View.VISIBLE);
							payLayout.setVisibility(View.VISIBLE);
							// An immediate order shows the finish and pay controls and records the
							// driver in drawDriver, which GetDriverInfoByTerminalTask reads to
							// update the driver's position.
							if (order != null && order.getDriver() != null) {
								System.out.println("-----增加接单司机标注-----");
								drawDriver=order.getDriver();
							}
						}
					}
				}
			}
		}else if(requestCode==910){
		}else if(requestCode==911){
			// A RESULT_OK from the cancel-reason screen, and from 913 below, drops the current
			// order and restores the pre-order layout.
			if (resultCode == Activity.RESULT_OK) {
				myApp.setCurTaxiOrder(null);
				backBeforeTaxiOrder();
			}
		}else if(requestCode==913){
			if (resultCode == Activity.RESULT_OK) {
				myApp.setCurTaxiOrder(null);
				backBeforeTaxiOrder();
			}
		}else if(requestCode==914){
			// 914 clears the order on any result but leaves the layout unchanged.
			myApp.setCurTaxiOrder(null);
		}else if(requestCode==915){
			if (resultCode == Activity.RESULT_OK) {
				// The menu is closed before the reserved-order flow starts.
				slidingMenu.showContent();
				subReserveTaxiOrder();
			}
		}else if(requestCode==BACK_NOTICE){
			// Any return from the share or notice screens re-checks the new-notice badge.
			setNewNotice();
		}
	}

	public void backBeforeTaxiOrder() {
		// Restores the pre-order state: drawDriver is cleared, all order panels are hidden, the
		// title and bottom buttons return, the response marker is removed and location updates
		// restart.
		drawDriver = null;
		loadingGif.setVisibility(View.GONE);
		payLayout.setVisibility(View.INVISIBLE);
		bottomOperateLayout.setVisibility(View.GONE);
		bottomPayLayout.setVisibility(View.GONE);
		bottemBtnlayout.setVisibility(View.VISIBLE);
		titleText.setText(getResources().getString(R.string.app_name));
		reserveDriverLayout.setVisibility(View.GONE);
		// remove car
		if (carMarker != null) {
			carMarker.remove();
			mBaiduMap.hideInfoWindow();
		}
		mLocClient.start();
		leftClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.showMenu();
			}
		};
		if (leftBtn!=null) {
			leftBtn.setOnClickListener(leftClickListener);
		}
		// Unlike onActivityResult, this attaches the restored listener straight away, so the left
		// button opens the menu again without waiting for onResume.
		leftLayout.setOnClickListener(leftClickListener);
	}
	
	public void subReserveTaxiOrder(){
		//预约下单
		Intent i = new Intent(HomeActivity_bak.this, AppointCallOrderActivity.class);
		// Reserved and immediate orders both continue in AppointCallOrderActivity with code 904,
		// whose answer is handled in onActivityResult.
		startActivityForResult(i, 904);
		
	}

	// 提交订单
	public void subTaxiOrder() {
		// Hides the pay panel before the order screen opens.
		bottomPayLayout.setVisibility(View.GONE);
		Intent i = new Intent(HomeActivity_bak.this, AppointCallOrderActivity.class);
		startActivityForResult(i, 904);
	}

	public void setEndPlace(String carCode) {
		// carCode is null when the user did not pick a car, as from the call-taxi button.
		Intent i = new Intent(HomeActivity_bak.this, EndPlaceActivity.class);
		i.putExtra("carCode", carCode);
		startActivityForResult(i, 903);
	}

	public void setStartPlace() {
		System.out.println("setStartPlace==");
		// Parsing needs numeric latitude and longitude strings in the shared AddressInfo; a
		// non-numeric value throws before the label is updated.
		LatLng llmyLocation = new LatLng(Double.parseDouble(myApp.getCurAddressInfo().getLati()),Double.parseDouble(myApp.getCurAddressInfo().getLongi()));
		//设置地址
		startAddressTv.setText(myApp.getCurAddressInfo().getName());
		animateMapCenter();
	}
	
	/**
	 * 网络不通用的位置
	 */
	public void setNoNetWorkStartPlace() {
		System.out.println("setNoNetWorkStartPlace==");
		LatLng llmyLocation = myApp.getLastLatiLongi();
		// The fallback marker is created lazily with z-index 9 and then only moved. Each call
		// places it at the last saved coordinates from MyApp.
		if (myLocationMarker == null) {
			OverlayOptions ooA = new MarkerOptions().position(llmyLocation)
					.icon(bdMyLocation).zIndex(9).draggable(false);
			myLocationMarker = (Marker) mBaiduMap.addOverlay(ooA);
		}
		myLocationMarker.setPosition(llmyLocation);
	}

	/**
	 * responsible to pop out slide menu.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the menu and then falls through to super.onKeyDown, because only
		// the back branch returns true.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (openLeftMenu) {
				slidingMenu.showContent();
			} else {
				slidingMenu.showMenu();
			}
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	        // Back must be pressed twice within 2000 ms to exit. Presses at 0 and 1500 ms exit;
	        // presses at 0 and 2500 ms only show the hint again. On exit, the location and IM
	        // services are stopped, the activity finishes and the process ends.
	        if((System.currentTimeMillis()-exitTime) > 2000){  
	            Toast.makeText(getApplicationContext(), "再按一次后退键退出程序", Toast.LENGTH_SHORT).show();                                
	            exitTime = System.currentTimeMillis();   
	        } else {
	        	stopService(new Intent(this,ServiceBdLocation.class));
	            stopImService();
	            finish();   
	    		this.onDestroy();
	            System.exit(0);   
	        }  
	        return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

	private void initReceiver() {
		// One receiver handles every order event broadcast while the screen is resumed. Its
		// actions match the filter built in registerReceiver.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Order outcomes: "00" success, "01" failure (retry toast), "02" bad message. Only
				// success opens the finish screen, and it resets the home UI even when there is no
				// current order.
				if (action.equals("finish_order")) {
					closeProgressDialog();
					String result = intent.getStringExtra("result");
					if (result.equals("00")) {
						TaxiOrder curOrder=myApp.getCurTaxiOrder();
						if (curOrder!=null) {
							myApp.setLastOrderId(null);
							Intent i = new Intent(HomeActivity_bak.this, StatusFinishOrder.class);
							i.putExtra("orderId", curOrder.getOrderCode());
							startActivity(i);
						}
						backBeforeTaxiOrder();
					} else if (result.equals("01")) {
						myApp.displayToast("完成失败，请重试。");
					} else if (result.equals("02")) {
						myApp.displayToast("消息有误。");
					}
				} else if (action.equals("upload_order_success")) {
					// After a voice order is uploaded, the recording panel and file are dropped
					// and the order screen opens.
					closeVoice();
					subTaxiOrder();
				} else if (action.equals("receive_car_price")) {
					//包括中途支付和一般支付
					String result = intent.getStringExtra("response_for_new_order");
					 try {
						 System.out.println("中心下发收款result====:"+result);
						 TaxiOrder order = new TaxiOrder(new JSONObject(result)); 
						 // Covers mid-ride and final payments. Cash ("C") shows a dialog and
						 // clears the last order id; other pay types open OrderFee with code 910,
						 // which onActivityResult ignores.
						 if (order.getPayType()!=null && order.getPayType().equals("C")) {
							 showDialogOrderInfo("司机已现金收款。", order.getOrderId());
							 myApp.setLastOrderId(null);
						 }else{
							 Intent i = new Intent(HomeActivity_bak.this, OrderFee.class);
							 i.putExtra("taxiOrder", order);
							 startActivityForResult(i, 910);
						 }
					 } catch (JSONException e) {
						 e.printStackTrace();
					 }
				} else if (action.equals("receive_driver_cancel_order")) {
					// The order JSON arrives in the response_for_new_order extra; invalid JSON is
					// only printed.
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						String orderStr = bundle.getString("response_for_new_order");
						try {
							JSONObject jsonObj = new JSONObject(orderStr);
							TaxiOrder orderDetail = new TaxiOrder(jsonObj);
							showDialogOrderInfo("司机取消了订单。", orderDetail.getOrderId());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if (action.equals("receive_driver_finish_order")) {
					// The UI is reset before the finish screen opens for the broadcast's order id.
					String orderId = intent.getStringExtra("orderId");
					backBeforeTaxiOrder();
					//go to finish order page
					Intent i = new Intent(HomeActivity_bak.this, StatusFinishOrder.class);
					i.putExtra("orderId",orderId);
					startActivity(i);
				}
			}
		};
	}

	private void registerReceiver() {
		// The receiver handles every action in this list except driver_go_to_get_passenger.
		IntentFilter filter = new IntentFilter();
		filter.addAction("finish_order");
		filter.addAction("upload_order_success");
		filter.addAction("receive_car_price");
		filter.addAction("receive_driver_cancel_order");
		filter.addAction("receive_driver_finish_order");
		filter.addAction("driver_go_to_get_passenger");
		registerReceiver(receiver, filter);
	}

	private void doFinishOrder() {
		// An order without an operation id cannot be finished and only shows a toast.
		if (CommMethod.isEmpty(myApp.getCurTaxiOrder().getOperationId())) {
			myApp.displayToast("无订单operateID。");
		} else {
			ThreadManager threadManager = ServiceBdLocation
					.getSocketThreadManager();
			// The progress dialog opens before the socket check. When no socket is available
			// nothing is sent, and the 10-second timeout in showProgressDialog closes the dialog.
			showProgressDialog();
			Socket socket = null;
			if (threadManager != null) {
				socket = threadManager.getSocket();
			}
			// A sent request gets its outcome later through the finish_order broadcast; only an
			// immediate false from finishOrder closes the dialog here.
			if (socket != null) {
				boolean result = RenrenSocket.finishOrder(socket, myApp
						.getCurTaxiOrder().getOperationId(), myApp);
				if (!result) {
					closeProgressDialog();
				}
			}
		}
	}

	protected void showProgressDialog() {
		// Cancelling the dialog dismisses it, and closeProgressDialog still treats the field as
		// open until it is called.
		dialog = ProgressDialog.show(this, null, "正在发送，请稍后…");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		// The delayed close reads the dialog field when it runs, so it closes whatever dialog is
		// current 10 seconds later, not necessarily this one.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("10秒没有回复，关闭loading");
				closeProgressDialog();
			}
		}, 10000);
	}

	protected void closeProgressDialog() {
		// Dismisses at most once; setting the field to null makes repeated calls do nothing.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	private void startRecording() {
		// Order buttons are disabled and map rendering is paused while recording; stopRecording
		// re-enables the buttons and closeVoice resumes the map.
		callTaxiLayout.setClickable(false);
		reserveLayout.setClickable(false);
		gfView.setVisibility(View.VISIBLE);
		playSoundImage.setImageResource(R.drawable.play);
		playSoundImage.setVisibility(View.GONE);
		noticeTv.setText("例:我在哪、要去哪");
		noticeTv.setVisibility(View.VISIBLE);
		shitingTv.setVisibility(View.GONE);
		mMapView.onPause();
		voiceLayout.setVisibility(View.VISIBLE);
		//创建文件来保存录音
		try {
			// The storage check only decides whether dirFile1 is refreshed; recording continues
			// either way.
			isSDCardExit = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (isSDCardExit) {
				// 录音文件保存在sd卡的应用目录下
				iRecAudioDir = Environment.getExternalStorageDirectory();
				// The directory is a fixed path under /mnt/sdcard named after the app_name string,
				// not iRecAudioDir, and mkdir creates only that last level.
				String path1 = File.separator+"mnt"+File.separator+"sdcard"+File.separator+getResources().getString(R.string.app_name)+File.separator;
				dirFile1 = new File(path1);
		        if(!dirFile1.exists())
		           dirFile1.mkdir();
			}
			// The timestamp only seeds the temp-file name; createTempFile appends its own random
			// digits before ".amr".
			iTempFileNameString = CommMethod.formatDate(new Date(), "yyyyMMddHHmmssSSSS");
			System.out.println("iTempFileNameString:" + iTempFileNameString);
			// An IOException from creating the file skips the recorder and the countdown entirely.
			iRecAudioFile = File.createTempFile(iTempFileNameString, ".amr", dirFile1);
			 
			// creat MedieRecorder Obj
			try {
				// The MediaRecorder setters must be called in this order: source, format, encoder,
				// output file, then prepare and start.
				iMediaRecorder=null;
				iMediaRecorder = new MediaRecorder();
				// set MedieRecorder params,must be this order
				iMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风
				iMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);// 设置输出格式
				// 设置声音编码的格式
				iMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				iMediaRecorder.setOutputFile(iRecAudioFile.getAbsolutePath());// 设置输出文件的路径
				System.out.println("-------path:"+iRecAudioFile.getAbsolutePath());
				iMediaRecorder.prepare();// 准备录制
				iMediaRecorder.start();// 开始录制
			} catch (IllegalStateException e) {
				e.printStackTrace();
				// Only IllegalStateException is caught here; an IOException from prepare reaches
				// the outer catch and the countdown is never started.
				myApp.displayToast("无法录音，请重试。");
			}
			isStopRecord=false; 
			// 开始录音计时
			recordTimeLong=0;
			// 录音10s后自动停止
			countDownTimer = null;
			// Recording is capped at 10 seconds with one tick per second. The first onTick fires
			// at start, so elapsed time begins near 0; for example, 8995 ms remaining gives 1005
			// ms elapsed.
			countDownTimer = new CountDownTimer(10000, 1000) {
				 @Override 
		         public void onTick(long millisUntilFinished) { 
		       	   recordTimeLong=10000-millisUntilFinished;
				 }
		 
				 @Override 
		         public void onFinish() { 
					// Stops automatically at ten seconds unless stopRecording already ran.
					if (!isStopRecord) {
						stopRecording();
					}
				 } 
	         }.start();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	protected void stopRecording() {
		callTaxiLayout.setClickable(true);
		reserveLayout.setClickable(true);
		// reserveLayout is hidden here and is not shown again by closeVoice.
		reserveLayout.setVisibility(View.GONE);
		gfView.setVisibility(View.GONE);
		playSoundImage.setVisibility(View.VISIBLE);
		shitingTv.setVisibility(View.VISIBLE);
		noticeTv.setVisibility(View.GONE);
		
		// Stops only when both a file and a live recorder exist. Afterwards the recorder is
		// released, so a new take needs a new MediaRecorder with its own output file and prepare
		// call.
		if (iRecAudioFile != null && iMediaRecorder != null) {
			iMediaRecorder.stop();// 停止录制
			iMediaRecorder.release();
			iMediaRecorder=null;
			// 如果需要创建新的文件， 需要重新设置音频文件的路径:setOutputFile
			// 需要重新调用prepare准备录制
			isStopRecord=true;
			
			if (iRecAudioFile.exists()) {
				// The temp file is renamed to a timestamp name without the random suffix.
				// amrFileName is set to the new path whether or not renameTo succeeds.
				String iTempFileNameString = CommMethod.formatDate(new Date(), "yyyyMMddHHmmssSSSS");

				String parentPath = iRecAudioFile.getParent();
				amrFileName = parentPath + File.separator + iTempFileNameString + ".amr";
				System.out.println(amrFileName);
				File renamedFile = new File(amrFileName);
				boolean isRenameFile = iRecAudioFile.renameTo(renamedFile);
				if (isRenameFile) {
					System.out.println("修改成功!");
				} else {
					System.out.println("修改失败");
				}
			}
		}
	}
	
	public String getAudioFileID() {
		// Read by voiceOrderSubmit when building the voice order; no code in this class assigns it
		// except the setter.
		return audioFileID;
	}

	public void setAudioFileID(String audioFileID) {
		this.audioFileID = audioFileID;
	}
	
	 private void playAmr(String url){
	        if (url == null) {// 还没有录好的语音
	            myApp.displayToast("语音文件不存在！");
	            return;
	        }
	        // Each playback creates a new MediaPlayer, which the completion listener releases. The
	        // icon shows pause during playback and returns to play when playback ends.
	        mp = new MediaPlayer();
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
	            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                
	                @Override
	                public void onCompletion(MediaPlayer mediaPlayer) {
	                	mediaPlayer.release();
	                	playSoundImage.setImageResource(R.drawable.play);
	                	myApp.displayToast("播放结束");
	                }
	            });
	    }
	
	private void uploadFile() {
		// Any upload thread still running is interrupted before a new one starts for the current
		// amrFileName; the progress dialog is shown first.
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else { // 没做异常捕获
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			showProgressDialog();
			thread = new Thread(new UploadFileTask(this, amrFileName));
			thread.start();
		}
	}
	
	private void voiceOrderSubmit() {
		// Fills the current order with the start address, its coordinates and the uploaded audio
		// id, stores it back, and sends it over the shared socket as order type "00".
		myApp.setCurTaxiOrder(null);
		TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
		taxiOrder.setStartAddr(myApp.getCurAddressInfo().getName());
		taxiOrder.setStartLat(myApp.getCurAddressInfo().getLati()+"");
		taxiOrder.setStartLng(myApp.getCurAddressInfo().getLongi()+"");
		taxiOrder.setAudioFileID(audioFileID);
		myApp.setCurTaxiOrder(taxiOrder);
		ThreadManager threadManager=ServiceBdLocation.getSocketThreadManager();
		Passenger passenger=myApp.getCurPassenger();
		String orderType="00";
		// The UI moves on only when a socket exists. Without a thread manager nothing is shown,
		// and with no socket a failure toast appears.
		if (threadManager!=null) {
			Socket socket=threadManager.getSocket();
			if (socket!=null) { 
				RenrenSocket.uploadOrder(socket, taxiOrder, passenger, orderType,myApp);
				closeVoice();
				subTaxiOrder();
			}else{
				myApp.displayToast("请求失败");
			}
		}
	}
	
	private void closeVoice() {
		System.out.println("关闭录音界面");
		// Hides the voice panel, deletes the recording file if present, and resumes the map
		// rendering paused by startRecording.
		voiceLayout.setVisibility(View.GONE);
		gfView.setVisibility(View.GONE);
		playSoundImage.setVisibility(View.GONE);
		if (amrFileName!=null) {
			try{
				File voiceFile=new File(amrFileName);
				if (voiceFile.exists()) {
					voiceFile.delete();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		mMapView.onResume();
	}
	
	public void desDecryptPrice(){
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			// Follows the same single-thread pattern as uploadFile, but shows the dialog before
			// interrupting the old thread.
			showProgressDialog();
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			TaxiOrder order=myApp.getCurTaxiOrder();
			// Sends the current order's encrypted price to DesDecryptTask, tagged "HomeActivity".
			thread = new Thread(new DesDecryptTask(this, order.getPriceDecrypt(),"HomeActivity"));
			thread.start();
		}
	}
	
	BaiduMap.OnMapStatusChangeListener onMapStatusChangelistener=new BaiduMap.OnMapStatusChangeListener() {
		@Override
		public void onMapStatusChangeStart(MapStatus mapStatus) {  
			// Info windows close when a drag or zoom starts, except while the first fix is still
			// pending.
			if (!isFristLocation) {
				mBaiduMap.hideInfoWindow();
			}
		}
		@Override
		public void onMapStatusChangeFinish(MapStatus mapStatus) {
			Log.d("TAXI_PASSENGER", "onMapStatusChangeFinish");
			if (myApp.isNetworkAvailable()) {
				// 将地图中心设置的百度地位置作为查询反地址解析条件参数
				// *前提：百度地图地址解析官方的坐标为BD09
				LatLng center = mBaiduMap.getMapStatus().target;
				log("center.latitude===="+center.latitude+"|center.longitude=="+center.longitude);
				// The same option object is reused for each map-centre query; only its location
				// changes.
				if (reverseGeoCodeOption==null) {
					reverseGeoCodeOption = new ReverseGeoCodeOption();
				}
				reverseGeoCodeOption.location(center);
				mSearch.reverseGeoCode(reverseGeoCodeOption);
			}else{
				// When offline, the start point is not looked up; the fallback marker is moved to
				// the last saved position instead.
				setNoNetWorkStartPlace();
			}
		}
		@Override
		public void onMapStatusChange(MapStatus mapStatus) {
			Log.d("TAXI_PASSENGER", "onMapStatusChange");
		}
	};
	
	private void showCarInfo() {
		// Shows the car info window only after one has been built; otherwise the call does
		// nothing.
		if (carInfoWindow != null) {
			mBaiduMap.showInfoWindow(carInfoWindow);
		}
	}

	
	public void callDriver(final String tel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("呼叫" + tel + "？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// ACTION_CALL dials at once without the dialer, which requires the
						// CALL_PHONE permission.
						Intent intent = new Intent("android.intent.action.CALL",
				                Uri.parse("tel:" + tel));
						startActivity(intent);
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	private void startImService() {
		// The IM service starts only for a logged-in user and only if MyApp reports that it is not
		// already running.
		if (myApp.isLogin()) {
			Log.d("TAXI_PASSENGER", "startImService");
			String serviceIm = com.elratia.android.taxi.passenger.im.ServiceIm.class.getName();
			System.out.println("startImService:"
					+ "!myApp.isServiceRunning(serviceIm):"
					+ !myApp.isServiceRunning(serviceIm));
			if (!myApp.isServiceRunning(serviceIm)) {
				// The Intent's action is the service's class name, so it resolves only through a
				// matching intent filter.
				Intent i = new Intent(serviceIm);
				startService(i);
			}
		}
	}

	private void stopImService() {

		String serviceIm = com.elratia.android.taxi.passenger.im.ServiceIm.class.getName();
		if (myApp.isServiceRunning(serviceIm)) {
			Intent i = new Intent(serviceIm);
			stopService(i);
		}
	}
	
	
	private void showDialogOrderInfo(String msg ,final String orderId) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_msg);
		TextView messageText = (TextView) window.findViewById(R.id.messageTv);
		messageText.setText(msg);
		Button closeBtn = (Button) window.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide() keeps the dialog object alive. Closing always opens
				// DriverCancelOrderActivity with the order id, including after a cash payment.
				dlg.hide();
				Intent intent = new Intent(HomeActivity_bak.this, DriverCancelOrderActivity.class);
				intent.putExtra("orderId", orderId);
				startActivity(intent);
			}
		});
	}
	
	public void setNewNotice(){
		// set newnoteice
		String lastNewIds = myApp.getLastNewsId();
		// The stored last-seen id is parsed as an integer; for example, a last value of "5" with a
		// current id of 7 shows the badge, while 5 or lower hides it.
		int lastNewsIdInt = Integer.parseInt(lastNewIds);
		int curNewsId = myApp.getNewIds();
		if (curNewsId>lastNewsIdInt) {
			findViewById(R.id.newNoticeImg).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.newNoticeImg).setVisibility(View.GONE);
		}
	}
	
	private void log(String text) {
		// Logs at error level under the tag "ActivityMain".
		Log.e("ActivityMain", text);
	}
	
	public void animateMapCenter() {
		Log.d("TAXI_PASSENGER","animateMapCenter("+myApp.getCurAddressInfo().getLongi()+","+myApp.getCurAddressInfo().getLati());
		if (myApp.getCurAddressInfo()!=null) {
			try {
				// Recentres on the shared address at zoom 16 over 300 ms. Non-numeric coordinates
				// or any other exception are only printed.
				LatLng ll = new LatLng(Double.parseDouble(myApp.getCurAddressInfo().getLati()),Double.parseDouble(myApp.getCurAddressInfo().getLongi()));
				MapStatus.Builder build = new MapStatus.Builder();
				MapStatus status = build.zoom(BAIDU_MAP_DEFAULT_ZOOM_LEVEL)
						.target(ll).build();
				MapStatusUpdate statusUpdate = MapStatusUpdateFactory
						.newMapStatus(status);
				if (statusUpdate != null && mBaiduMap != null) {
					mBaiduMap.animateMapStatus(statusUpdate,
							MAP_ANIMATION_DEFAULT_DURATION);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public void loadPic(final String path) {
		// The avatar URL is the API base URL followed by the passenger's icon path.
		String url = getResources().getString(R.string.api_http_url);
		String imageUrl = url + path;
		loadImage(myIconImgeView, imageUrl, R.drawable.tx);
	}
	
	private void loadImage(final ImageView view, String url, int resouceId) {
		try {
			// The default image is set first. A drawable returned straight from the cache replaces
			// it at once; otherwise the placeholder stays until callbackImpl, which holds the
			// view, is invoked.
			view.setImageResource(resouceId);
			CallbackImpl callbackImpl = new CallbackImpl(view);
			Drawable cacheImage = loader.loadDrawable(url, callbackImpl);
			if (cacheImage != null) {
				view.setImageDrawable(cacheImage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the passenger's profile. Its outcome is posted to handler as a message code: 711
	 * after storing the new Passenger, 4003 for "forbidden" or "error", 20010 for "login_error",
	 * and 703 for unparsable JSON or a request failure.
	 */
	private class GetAccountBondTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			HttpClient httpclient = new DefaultHttpClient();
			Passenger passenger = myApp.getCurPassenger();
			String url = getResources().getString(R.string.api_http_url);
			// The phone number travels in the query string and the password in the request body
			// built by StreamUtil.passwordForm.
			url +="/taxi_passenger/getPassengerInfo.faces?phoneNum="+passenger.getPhoneNum();
			Log.d("TAXI_PASSENGER", "url:"+url);
			HttpPost request = new HttpPost(url);
			Message msg = new Message();
			msg.what = 703;
			try {
				request.setEntity(StreamUtil.passwordForm(passenger.getPassword()));
				String response = httpclient.execute(request,new BasicResponseHandler());
				Log.d("TAXI_PASSENGER","response text------------:" + response);
				response=response.trim();
				// The response is trimmed before the plain-text status words are compared.
				if (response.equals("forbidden")) {
					msg.what=4003;
				}else if (response.equals("login_error")) {
					msg.what=20010;
				}else if (response.equals("error")) {
					msg.what=4003;
				}else{
					try {
						JSONObject obj = new JSONObject(response);
						Passenger curPassenger = new Passenger(obj.getJSONObject("passenger"));
						myApp.SetCurPassenger(curPassenger);
						msg.what = 711;
					} catch (JSONException e) {
						e.printStackTrace();
						msg.what = 703;
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Sent from finally, so exactly one message is posted even when the request
				// throws.
				handler.sendMessage(msg);
			}
			return null;
		}
	}
	
	/**
	 * Refreshes drawDriver's position. It posts the car code as form fields to the API base URL,
	 * and on HTTP 200 with a "Msg" object writes the driver's coordinates and distance from the
	 * current fix. drawDriver and MyApp's current location must be non-null.
	 */
	private class GetDriverInfoByTerminalTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... paramsTemp) {
			HttpClient httpclient = new DefaultHttpClient();
			String httpUrl = getResources().getString(R.string.api_http_url);
			HttpPost httpRequest = new HttpPost(httpUrl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("module", "Order"));
			params.add(new BasicNameValuePair("action", "GetDriverInfoByTerminal"));
			params.add(new BasicNameValuePair("driversID", ""));
			params.add(new BasicNameValuePair("terminal", ""));
			// The driver id and terminal fields are sent empty; only the car number identifies the
			// driver.
			params.add(new BasicNameValuePair("carNo", drawDriver.getCarCode()));
			try {
				// 发出HTTP request
				HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
				httpRequest.setEntity(httpentity);
				// 取得HTTP response
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				// 若状态码为200 ok
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// A missing, empty or Msg-less body leaves drawDriver unchanged.
					String response = EntityUtils.toString(httpResponse.getEntity());
					Log.i("response", response);
					if (response!=null) {
						response=response.trim();
						if (!response.equals("")) {
							JSONObject jsonObj = new JSONObject(response);
							if (jsonObj.has("Msg")) {
								JSONObject orderObj = jsonObj.getJSONObject("Msg");
								
								// A missing Latitude or Longitude is written as 0 rather than
								// skipped.
								double latiDouble=0;
								if (orderObj.has("Latitude")) {
									latiDouble=Double.parseDouble(orderObj.getString("Latitude"));
								}
								drawDriver.setLati(latiDouble);
								
								double longiDouble=0;
								if (orderObj.has("Longitude")) {
									longiDouble=Double.parseDouble(orderObj.getString("Longitude"));
								}
								drawDriver.setLongi(longiDouble);
								// The distance is truncated to an int; for example, 152.8 is
								// stored as 152.
								double distanceDouble=myApp.getShortDistance(longiDouble, latiDouble, myApp.getCurLocation().getLongitude(), myApp.getCurLocation().getLatitude());
								drawDriver.setDistance((int)distanceDouble);
							}
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
}
