/*
 * Shows the signed-in passenger's coupons in a paged list. onCreate wires the views and calls
 * refresh, which starts a GetDataTask to fetch the current page in the background. The task never
 * touches the views: it reports through a Handler message, and handleMessage on the UI thread
 * appends the rows, rebuilds the adapter through processData, closes the wait dialog and decides
 * whether the "more" footer stays. Tapping the footer advances the page number and repeats the
 * request. When a coupon arrives in the intent, only coupons with status "0" are kept, and that
 * coupon is handed to every adapter built.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.AdapterCoupon;
import com.elratia.android.taxi.passenger.entity.Car;
import com.elratia.android.taxi.passenger.entity.Coupon;
import com.elratia.android.taxi.passenger.entity.PageList;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.task.DeleteCollectTask;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.StreamUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class CouponListActivity extends Activity implements Handler.Callback, Constant {

	private ListView listView;
	private LinearLayout backLayout, nonContentLayout;
	private AdapterCoupon adapterCoupon;
	
	/**
	 * Coupons accumulated across pages. GetDataTask creates it when it is null, handleMessage
	 * grows it, and message 4001 nulls it so the next fetch starts from an empty list.
	 */
	private List<Coupon> list;
	
	/**
	 * Paging state. curPage is sent to the server and advanced by the more button, and totalPage
	 * decides in showMoreBtn whether the footer is removed.
	 */
	private PageList pageList;

	private View moreView;
	private Button moreBtn;
	private ProgressBar morePb;

	TextView creditTv;
	MyApp myApp;
	Button leftBtn;
	TextView tvTitle;
	Handler handler;
	private ProgressDialog dialog = null;
	private GifView loadingGif;

	/**
	 * Worker running DeleteCollectTask; one still alive is interrupted before a new one starts.
	 */
	Thread thread;
	/**
	 * Exposes the UI-thread Handler so code running elsewhere can post the result codes that
	 * handleMessage acts on.
	 */
	public Handler getHandler() {
		return handler;
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_list);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);
		findViews();
		setListeners();
		refresh();
	}
	/**
	 * When offline, only a toast is shown: no request is made and no wait dialog opens. Otherwise
	 * the dialog stays up until handleMessage closes it.
	 */
	private void refresh(){
		// 判断一下网络连接是否可用
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			showWaitDialog("正在获取数据…");
			new GetDataTask().execute();
		}
	}

	private void findViews() {
		loadingGif = (GifView) findViewById(R.id.loadingGif);
		loadingGif.setGifImage(R.drawable.loading);

		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText("打车券");

		listView = (ListView) findViewById(R.id.listview);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		nonContentLayout = (LinearLayout) findViewById(R.id.nonContentLayout);
		
		// The footer is attached here, before any adapter is set, which older ListView versions
		// require.
		moreView = getLayoutInflater().inflate(R.layout.more_data, null);
		moreBtn = (Button) moreView.findViewById(R.id.moreBtn);
		morePb = (ProgressBar) moreView.findViewById(R.id.morePb);
		listView.addFooterView(moreView);
		
		String rowPerPageStr = this.getResources().getString(R.string.row_per_page);
		
		// row_per_page is a string resource parsed to int, so a non-numeric value throws
		// NumberFormatException during onCreate.
		pageList = new PageList(Integer.parseInt(rowPerPageStr));
		
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			Object obj = extras.get("coupons");
			if(obj!=null){
				// A passed coupon switches GetDataTask to keeping only status "0" coupons, and it
				// is given to each AdapterCoupon.
				selectCoupons = (Coupon)obj;
				System.out.println("select couponse price:"+selectCoupons.getMoney());
			}
		}
	}
	Coupon selectCoupons;
	/**
	 * Builds a fresh adapter over the whole accumulated list each time, so appended pages show
	 * without incremental updates. A null or empty list hides the ListView and shows
	 * nonContentLayout instead.
	 */
	private void processData() {
		if (list != null && list.size() > 0) {
			adapterCoupon = new AdapterCoupon(this,list,listView,selectCoupons);
			listView.setAdapter(adapterCoupon);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				}
			});
			
			listView.setVisibility(View.VISIBLE);
			nonContentLayout.setVisibility(View.GONE);

		} else {
			listView.setVisibility(View.GONE);
			nonContentLayout.setVisibility(View.VISIBLE);
		}
	}

	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		moreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				morePb.setVisibility(View.VISIBLE);
				moreBtn.setVisibility(View.GONE);

				// The page number is advanced before the request, and earlier rows stay in list so
				// the new page is appended after them.
				pageList.setCurPage(pageList.getCurPage() + 1);
				
				refresh();
			}
		});
	}

	/**
	 * Codes 701 and 708 both append the page carried in msg.obj. 701 means a full page, so the
	 * button comes back; 708 (a short or "no_data" page) goes through showMoreBtn. Code 703 only
	 * ends the loading state without adding rows.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case 201:
			myApp.displayToast("取消成功！");
			processData();
			closeWaitDialog();
			break;
		case 202:
			closeWaitDialog();
			myApp.displayToast("提交失败，请稍后再试。");
			break;
		case 203:
			myApp.displayToast("取消失败，请稍候再试！");
			closeWaitDialog();
			break;
			
		case 701:
			list.addAll((List<Coupon>) msg.obj);
			processData();
			closeWaitDialog();
			morePb.setVisibility(View.GONE);
			moreBtn.setVisibility(View.VISIBLE);
			break;

		case 703:
			myApp.displayToast("加载数据失败，请稍候再试！");
			closeWaitDialog();
			break;
		case 708:
			list.addAll((List<Coupon>) msg.obj);
			processData();
			closeWaitDialog();
			showMoreBtn();
			break;
		case 4001:
			closeWaitDialog();
			// Nulling the list makes GetDataTask start a new one, so this reload replaces the rows
			// instead of appending; curPage keeps its value.
			list = null;
			refresh();
			break;
		case 4003:
			closeWaitDialog();
			myApp.displayToast("提交失败，请稍后再试。");
			break;
		default:
			break;
		}
		return false;
	}

	
	/**
	 * Removes the footer for good when curPage equals totalPage or totalPage is 0. For example,
	 * page 3 of 3 drops it, while page 2 of 3 shows the button again.
	 */
	public void showMoreBtn(){
		//判断当前页数是否等于总页数，如果是，则隐藏更多按钮
		if (pageList.getCurPage() == pageList.getTotalPage() || pageList.getTotalPage() == 0) {
			listView.removeFooterView(moreView);
			morePb.setVisibility(View.GONE);
		}else{
			morePb.setVisibility(View.GONE);
			moreBtn.setVisibility(View.VISIBLE);
			moreView.setVisibility(View.VISIBLE);
		}
	}
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {

			// The list is created here, on the background thread, so the first append in
			// handleMessage has a target.
			if (list == null) {
				list = new ArrayList<Coupon>();
			}
			System.out.println("list2=="+list);
			HttpClient httpclient = new DefaultHttpClient();
			Passenger passenger = myApp.getCurPassenger();
			String url = getResources().getString(R.string.api_http_url);
			// With curPage 2 and 10 rows per page, the query ends "&curPage=2&pageSize=10". The
			// password goes in the POST body instead, so it never appears in the logged URL.
			url += "/taxi_passenger/myCouponList.faces?phoneNum="+passenger.getPhoneNum()
					+"&curPage="+pageList.getCurPage()
					+"&pageSize="+pageList.getRowPerPage();
			// 日志中不输出密码
			Log.d("TAXI_PASSENGER", "url:"+url);
			HttpPost request = new HttpPost(url);
			// The default outcome is 703 with an empty list. An exception or a null response
			// leaves it unchanged, and the finally block sends exactly one message per run.
			Message msg = new Message();
			msg.what = 703;
			List<Coupon> rows = new ArrayList<Coupon>(); // added to list on the UI thread
			msg.obj = rows;
			try {
				request.setEntity(StreamUtil.passwordForm(passenger.getPassword()));
				String response = httpclient.execute(request, new BasicResponseHandler());
				Log.d("TAXI_PASSENGER", "response text:"+response);
				JSONArray array = null;
				if (response != null) {
					response = response.trim();
					if (!response.equals("no_data")) {
						array = new JSONArray(response);
						System.out.println("array.count=="+array.length());
						for(int i=0;array != null && array.length() > 0 && i<array.length();i++){
							JSONObject obj = (JSONObject) array.opt(i);
							Coupon coupons = new Coupon(obj);
							System.out.println("coupons=="+coupons);
							System.out.println("list=="+list);
							// Filtering happens before the page-size test below, but that test
							// counts the raw array. So a full page that is heavily filtered still
							// reports 701.
							if(selectCoupons!=null){
								if(coupons.getStatus().equals("0"))
									rows.add(coupons);
							}else{
								rows.add(coupons);
							}
						}
						// a page shorter than the page size is the last one
						msg.what = array.length() < pageList.getRowPerPage() ? 708 : 701;
					}else{
						// A literal "no_data" body is treated as an empty last page, not as an
						// error.
						msg.what = 708;
					}
				}
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				handler.sendMessage(msg);
			}
			// The return value is unused. Every outcome goes through handler, and onPostExecute
			// adds nothing.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			
		}
	}

	/**
	 * Cancelling the dialog, for example with the back key, also finishes the activity, leaving
	 * the screen mid-load.
	 */
	protected void showWaitDialog(String message) {
		loadingGif.setVisibility(View.VISIBLE);
		dialog = ProgressDialog.show(this, null, message);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				CouponListActivity.this.finish();
			}
		});
	}

	/**
	 * Clearing dialog means later calls only hide the gif, since handleMessage calls this on every
	 * code it handles.
	 */
	protected void closeWaitDialog() {
		loadingGif.setVisibility(View.GONE);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == 1376) { // 返回成功且已登录时，刷新积分显示
			if (resultCode == RESULT_OK) {
				if (myApp.isLogin()) {
					creditTv.setText(myApp.getCurPassenger().getCredits());
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Rebuilds the adapter with the current selectCoupons so the list redraws its selection state.
	 */
	public void listItemSelect(){
		adapterCoupon = new AdapterCoupon(this,list,listView,selectCoupons);
		listView.setAdapter(adapterCoupon);
		adapterCoupon.notifyDataSetChanged();
	}
	/**
	 * The wait dialog opened here stays up until a handled result code closes it.
	 */
	public void deleteCollect(Car car){
		// 判断一下网络连接是否可用
		if (!myApp.isNetworkAvailable()) {
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else {
			showWaitDialog("正在提交，请稍后..");
			if(thread!=null && thread.isAlive())
			thread.interrupt();
			thread = new Thread(new DeleteCollectTask(this, car));
			thread.start();
		}
	}
}
