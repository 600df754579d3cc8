/*
 * Shows the logged-in passenger's score and a paged, pull-to-refresh list of score detail records
 * fetched from the server. Each network call runs in an AsyncTask whose background thread posts a
 * Message with a numeric code to the activity's Handler. handleMessage then runs on the UI thread:
 * it closes the wait dialog, shows toasts and, for detail pages, appends rows to the list backing
 * the adapter. The isRefreshing and isLoadingMore flags keep a first-page reload and a next-page
 * load from overlapping, and processData clears them once a page result arrives. A recharge task
 * reports through the same Handler, and a successful recharge triggers a passenger-info reload.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.AdapterIntegralDetail;
import com.elratia.android.taxi.passenger.custom_views.PullDownListView;
import com.elratia.android.taxi.passenger.entity.IntegralDetail;
import com.elratia.android.taxi.passenger.entity.Material;
import com.elratia.android.taxi.passenger.entity.PageList;
import com.elratia.android.taxi.passenger.entity.Passenger;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**  我的积分 */
public class MyScoreActivity extends Activity implements Handler.Callback , Constant ,PullDownListView.OnRefreshListioner{

	/**
	 * Message codes for handleMessage; PAY_RECHARGE_SUCCESS shares the RQF_PAY branch, while
	 * RQF_LOGIN and UPDATE_ORDER_PAY_SUCCESS have no case there.
	 */
	private static final int RQF_PAY = 1;

	private static final int RQF_LOGIN = 2;


	private static final int PAY_RECHARGE_SUCCESS = 3;
	
	private static final int UPDATE_ORDER_PAY_SUCCESS = 4;

	MyApp myApp;

	private LinearLayout backLayout;
	TextView tvTitle;
	TextView scoreValue;//积分值
	TextView rightTv;

	TextView realPayPriceTv; //实际支付的钱数

	ColorStateList main_font_color;
	ColorStateList white_color;

	private ProgressDialog dialog = null;

	Thread thread;

	Handler handler;
	

	Button  leftBtn;

	Button btn100,btn300,btn500,btn1000,btn3000,btn5000; // 手工点击按钮

	private Button rechargeBtn; // 提交按钮

	/**
	 * findViews assigns it the same TextView as scoreValue, so writing through either field
	 * changes one view.
	 */
	TextView creditTv;

	private Button rechargeValue;

	private ListView mListView;

	/**
	 * Backs the adapter; background tasks hand their rows over in Message.obj, and rows are
	 * appended only in handleMessage on the UI thread.
	 */
	private List<IntegralDetail> list;

	/**
	 * Holds the page number and page size sent as curPage and pageSize; onLoadMore advances the
	 * page and gotoFirstPage resets it to 1.
	 */
	private PageList pageList;

	private AdapterIntegralDetail adapterIntegralDetail;

	private PullDownListView listView;

	private View moreView;
	private Button moreBtn;
	private ProgressBar morePb;

	private GifView loadingGif;

	private LinearLayout nonContentLayout;
	
	/**
	 * True from a pull-down refresh until processData handles the page result; onLoadMore refuses
	 * to start while it is set, and isLoadingMore plays the same role the other way round.
	 */
	private boolean isRefreshing=false;
	
	private boolean isLoadingMore=false;

	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.member_score);

		myApp = (MyApp) this.getApplication();
		// 声明并实例化handler用于UI线程的消息处理
		handler = new Handler(this); // 一定要加上，不加不能处理消息

		// The Handler must exist before this call, because findViews starts the first detail
		// download, whose task posts to handler.
		findViews();

		setListeners();
	}

	/**刷新乘客信息*/
	private void refresh()
	{
		if (myApp.isNetworkAvailable()== false) {
			myApp.displayToast(getResources().getString(
					R.string.no_network));

		}else{
			showWaitDialog("正在获取数据…");
			new GetDataTask().execute();
		}
	}

	private void findViews() {

		main_font_color = getResources().getColorStateList(R.color.main_font_color);
		white_color = getResources().getColorStateList(R.color.normal);
		loadingGif=(GifView) findViewById(R.id.loadingGif);
		loadingGif.setGifImage(R.drawable.loading);


		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText("我的积分");

		scoreValue = (TextView) findViewById(R.id.scoreValue);
		creditTv = scoreValue;
		
		// Shows the cached score at once; GetDataTask replaces the cached passenger but its 701
		// result does not rewrite this text.
		scoreValue.setText(myApp.getCurPassenger().getScore()+"");

		backLayout = (LinearLayout) findViewById(R.id.backLayout);

		getIntent().getExtras();
		
		listView=(PullDownListView) findViewById(R.id.listView);
		listView.setRefreshListioner(this);
		mListView=listView.mListView;
		listView.setAutoLoadMore(true);

		backLayout = (LinearLayout) findViewById(R.id.backLayout);

		nonContentLayout=(LinearLayout) findViewById(R.id.nonContentLayout);

		moreView = getLayoutInflater().inflate(R.layout.more_data, null);
		moreBtn = (Button) moreView.findViewById(R.id.moreBtn);
		morePb = (ProgressBar) moreView.findViewById(R.id.morePb);

		String rowPerPage=getResources().getString(R.string.row_per_page);
		// row_per_page must parse as an int or parseInt throws and onCreate fails; for example
		// "10" gives pages of ten rows.
		pageList=new PageList(Integer.parseInt(rowPerPage));

		if(list==null){
			list = new ArrayList<IntegralDetail>();
		}
		adapterIntegralDetail = new AdapterIntegralDetail(this, list,mListView);

		mListView.setAdapter(adapterIntegralDetail);
		
		// Starts the first detail download as soon as the adapter is attached.
		refreshIntegerData();
	}
	
	private void refreshIntegerData(){
		if (myApp.isNetworkAvailable()== false) {
			myApp.displayToast(getResources().getString(
					R.string.no_network));

		}else{
			showWaitDialog("正在获取数据…");
			new refreshIntegerData().execute();
		}
	}

	/** 从服务器请求最新的乘客信息 */
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			HttpClient httpclient = new DefaultHttpClient();
			Passenger passenger=myApp.getCurPassenger();//登录乘客信息

			String url=getResources().getString(R.string.api_http_url);
			url+="/taxi_passenger/getPassengerInfo.faces";	

			url+="?phoneNum=" + passenger.getPhoneNum();

			Log.d("TAXI_PASSENGER", "url:" + url.substring(0, url.indexOf('?')));
			HttpPost request = new HttpPost(url);
			Message msg=new Message();
			// 703 is the default, so an exception, a null response or JSON without a "passenger"
			// key all end in the load-failure branch.
			msg.what=703;
			try {
				request.setEntity(StreamUtil.passwordForm(passenger.getPassword()));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = httpclient.execute(request, responseHandler);
				Log.d("TAXI_PASSENGER", "response text------------:" + response);

				if (response != null) {//response不为null
					response=response.trim();
					if(response.equals("forbidden"))//访问受限
					{
						msg.what=4003;
					}else if(response.equals("login_error"))//用户登录失败
					{
						// handleMessage has no case for 20010, so this result leaves the wait
						// dialog open.
						msg.what=20010;
					}
					else if(response.equals("error"))//服务器端系统错误
					{
						msg.what=4003;
					}else{
						try {
							JSONObject obj = new JSONObject(response);
							if(obj.has("passenger"))
							{
								Passenger curPassenger=new Passenger(obj.getJSONObject("passenger"));
								// Replaces the application-wide passenger from the background
								// thread; other screens read it through myApp.getCurPassenger().
								myApp.SetCurPassenger(curPassenger);//更新全局的乘客信息
								msg.what=701;
							}

						} catch (JSONException e) {
							e.printStackTrace();
							msg.what=703;
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}finally{

				// Sent from finally so the UI thread always gets a result, even after an
				// exception, and can close the dialog.
				handler.sendMessage(msg);
			}
			return null;
		}
	}

	/** 从服务器请求积分明细列表 */
	private class refreshIntegerData extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {

			super.onPostExecute(result);

		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {

			if (list == null) {
				list = new ArrayList<IntegralDetail>();
			}

			HttpClient httpclient = new DefaultHttpClient();

			Passenger passenger=myApp.getCurPassenger();//登录乘客信息

			String url=getResources().getString(R.string.api_http_url);

			url+="/taxi_passenger/integral_detail_list.faces";

			// Page number and size are read when the task runs, so onLoadMore and gotoFirstPage
			// update pageList before calling execute; after one load-more from page 1 the URL
			// carries curPage=2.
			url+="?phoneNum=" + passenger.getPhoneNum()+"&curPage="+pageList.getCurPage()+"&pageSize="+pageList.getRowPerPage();



			Log.d("TAXI_PASSENGER", "url:" + url.substring(0, url.indexOf('?')));
			HttpPost request = new HttpPost(url);
			Message msg=new Message();
			msg.what=703;
			// A fresh list travels in msg.obj so that list itself is changed only on the UI
			// thread, in the 711 branch; on failure the message still carries this empty list.
			List<IntegralDetail> rows = new ArrayList<IntegralDetail>(); // added to list on the UI thread
			msg.obj = rows;
			try {
				request.setEntity(StreamUtil.passwordForm(passenger.getPassword()));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = httpclient.execute(request, responseHandler);
				Log.d("TAXI_PASSENGER", "###response text:" + response);

				if (response != null) {//response不为null
					response=response.trim();

					// An empty body means no score records and yields 708, which runs processData
					// without adding rows.
					if(response.equals(""))
					{
						msg.what=708;//没有积分数据
					}else{

						// A body that is not a JSON array throws JSONException, caught below,
						// which leaves the default 703.
						JSONArray array = new JSONArray(response);
						if (array!=null && array.length() > 0) {

							for (int i = 0; array!=null && array.length() > 0 && i < array.length(); i++) {
								JSONObject obj = (JSONObject) array.opt(i);
								IntegralDetail detail = new IntegralDetail(obj);
								rows.add(detail);
							}
						}else if(isLoadingMore){
							myApp.displayToast("没有更多数据了");//提示没有更多数据
						}

						// Set even for an empty array, so the last page still reaches processData
						// and clears the loading flags.
						msg.what=711;//获取数据成功
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}finally{

				handler.sendMessage(msg);
			}
			return null;
		}
	}

	private  View.OnClickListener backListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();

		}
	};


	private void setListeners() {
		backLayout.setOnClickListener(backListener);
	}


	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {

		// No break: a recharge success falls through to the payment branch, which shows a toast
		// and reloads passenger info.
		case PAY_RECHARGE_SUCCESS: // 充值成功

		case RQF_PAY: // 付款返回
			closeWaitDialog();
			myApp.displayToast("支付成功");
			refresh();
			break;

		case 202:
			
			closeWaitDialog();

			myApp.displayToast("提交失败，请稍后再试。");
			break;

		case 203:
			
			myApp.displayToast( "取消失败，请稍候再试！");
			closeWaitDialog();
			break;

		case 701: // 获取乘客信息成功
			closeWaitDialog();
			break;

		case 703: // 网络连接异常
			
			myApp.displayToast( "加载数据失败，请稍候再试！");
			closeWaitDialog();
			break;

		case 708://无积分数据
			
			processData();
			closeWaitDialog();
			break;
			
		case 711://获取积分明细成功
			// Appending keeps earlier pages when loading more; gotoFirstPage empties list first,
			// so a refresh shows only page one.
			list.addAll((List<IntegralDetail>) msg.obj);
			processData();
			closeWaitDialog();
			closeWaitDialog();
			break;

		case 4001:
			closeWaitDialog();
			refresh();
			break;
			
		case 4003: // 访问受限或服务器错误
			
			closeWaitDialog();

			myApp.displayToast("提交失败，请稍后再试。");
			break;
		}

		// Returning false marks the message as not consumed, so Handler also runs its own
		// handleMessage.
		return false;
	}
	/**提示处理中*/
	protected void showWaitDialog(String title) {
		loadingGif.setVisibility(View.VISIBLE);
		dialog = ProgressDialog.show(MyScoreActivity.this, null, title);
		dialog.setCancelable(true);
		// Cancelling with back dismisses the dialog and also finishes the activity; the running
		// task still posts its message afterwards.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();

				finish();
			}
		});

	}

	/**关闭提示框*/
	protected void closeWaitDialog() {
		loadingGif.setVisibility(View.GONE);
		// The null check and reset make repeated calls harmless, as in the 711 branch, which
		// closes twice.
		if (dialog != null) {
			dialog.dismiss();

			dialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 1376 is the request code lookDetail uses, so only results from MaterialDetailActivity
		// update the text here.
		if (requestCode == 1376
				&& resultCode == Activity.RESULT_OK) {

			if(myApp.isLogin())
				creditTv.setText(myApp.getCurPassenger().getCredits());

		} 

	}


	public void lookDetail(Material material){
		Intent intent = new Intent(this,MaterialDetailActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("material", material);
		intent.putExtras(b);
		startActivityForResult(intent,1376);
	}

	@Override
	public void onResume() {
		super.onResume();


	}



	/**
	 * 设置实际付款数据
	 */
	public void setRealPayPrice(){//手动设置的实际付款数据
		// Copies the chosen amount into realPayPriceTv, which UpdateRechargeAcountTask later reads
		// as payPrice.
		realPayPriceTv.setText(rechargeValue.getText().toString());
	}

	/**
	 * 提交前的处理
	 */
	protected void showProgressDialog() { 

		dialog = ProgressDialog.show(MyScoreActivity.this, null, "正在发送，请稍后…");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * 提交充值金额
	 */
	public void updateRechargeAcount() {

		if (myApp.isNetworkAvailable() == false) {
			myApp.displayToast(getResources().getString(
					R.string.no_network));

		} else {
			showProgressDialog();

			new UpdateRechargeAcountTask().execute();
		}

	}

	private class UpdateRechargeAcountTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			HttpClient httpclient = new DefaultHttpClient();

			Passenger passenger=myApp.getCurPassenger();//登录乘客信息

			String url=getResources().getString(R.string.api_http_url);

			url+="/taxi_passenger/updateAcountByRecharge.faces";

			// payType is always A, and payPrice is the text of realPayPriceTv when the task runs,
			// so setRealPayPrice must run before updateRechargeAcount.
			url+="?phoneNum=" + passenger.getPhoneNum()+"&payType=A"+"&payPrice="+realPayPriceTv.getText().toString();



			Log.d("TAXI_PASSENGER", "url:" + url.substring(0, url.indexOf('?')));
			HttpPost request = new HttpPost(url);
			Message msg=new Message();
			msg.what=703;
			try {
				request.setEntity(StreamUtil.passwordForm(passenger.getPassword()));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = httpclient.execute(request, responseHandler);
				Log.d("TAXI_PASSENGER", "response text------------:" + response);

				if (response != null) {//response不为null
					response=response.trim();

					if(response.equals("forbidden"))//访问受限
					{
						msg.what=4003;
					}else if(response.equals("login_error"))//用户登录失败
					{
						msg.what=20010;
					}
					else if(response.equals("error"))//服务器端系统错误
					{
						msg.what=4003;
					}else if(response.equals("ok"))
					{
						msg.what=PAY_RECHARGE_SUCCESS;
					}

				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}finally{

				handler.sendMessage(msg);
			}
			return null;
		}
	}

	/**
	 * Restarts paging: it empties list, resets to page 1 and marks a refresh so processData ends
	 * the pull-down animation.
	 */
	private void gotoFirstPage(){//首页
		
		//更新list
		list.clear();
		pageList.setCurPage(1);
		isRefreshing=true;
		refreshIntegerData();
	}

	@Override
	public void onRefresh() {
			
		// A refresh requested while more rows are loading is refused, and its animation is closed
		// at once.
		if(isLoadingMore)
		{
			myApp.displayToast("正在加载更多数据，请稍候刷新…");//提示正在加载更多数据
			listView.onRefreshComplete();
		}else
		{
			gotoFirstPage();
		}

	}
	
	
	@Override
	public void onLoadMore() {//加载更多
		
		if(isRefreshing)
		{
			myApp.displayToast("正在刷新，请稍候加载更多数据…");//提示正在刷新
			listView.onLoadMoreComplete();
		}else{
			// Advances the page before the request, for example from 1 to 2; the task reads this
			// value when it builds its URL.
			pageList.setCurPage(pageList.getCurPage()+1);
			isLoadingMore=true;
			refreshIntegerData();
		}
	}
	
	private void processData(){
		
		// Switches to the empty layout when no rows exist after the page is applied.
		if(list==null || list.size()<=0)
		{
			listView.setVisibility(View.GONE);//没有符合条件的记录
			nonContentLayout.setVisibility(View.VISIBLE);
		}

		if (isRefreshing) {
			listView.onRefreshComplete();
		}
		if (isLoadingMore) {
			listView.onLoadMoreComplete();
		}

		// Both flags are cleared only here, that is on codes 708 and 711, which lets the next
		// refresh or load-more start.
		isRefreshing=false;
		isLoadingMore=false;

		adapterIntegralDetail.notifyDataSetChanged();
		
	}
}
