/*
 * Shows the current passenger's order history one page at a time and lets them open an order, call
 * its driver, or add or remove the driver as a favorite. Each load runs GetDataTask in the
 * background, which posts one Message to handler, so handleMessage, list changes and processData
 * all run on the UI thread. list, pageList and the isRefreshing/isLoadingMore flags are shared
 * between the pull-down callbacks, the task and the handler. Every reload from page 1 goes through
 * gotoFirstPage, which clears list before refresh starts the request.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.elratia.android.taxi.passenger.adapter.AdapterTaxiOrder;
import com.elratia.android.taxi.passenger.custom_views.PullDownListView;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.PageList;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.task.AbolirDriverStoreTask;
import com.elratia.android.taxi.passenger.task.StoreDriversTask;
import com.elratia.android.taxi.passenger.util.CommEnum;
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
import org.json.JSONObject;

/**
 * 我的历史订单
 */
public class MyOrderHistoryListActivity extends Activity implements Handler.Callback,Constant,PullDownListView.OnRefreshListioner{
	private LinearLayout backLayout;
	TextView  tvTitle;
	
	private ListView mListView;
	private LinearLayout nonContentLayout;
	/**
	 * Holds the page number and page size sent with each request; curPage is set back to 1 before
	 * a full reload and raised by one for each load-more.
	 */
	private PageList pageList;
	/**
	 * This is the same list passed to AdapterTaxiOrder, so rows are appended or cleared in place
	 * and the adapter is then told with notifyDataSetChanged.
	 */
	private List<TaxiOrder> list;
	private AdapterTaxiOrder adapterOrder;
	private View moreView;
	private Button moreBtn;
	Button leftBtn ;
	private ProgressBar morePb;
	private PullDownListView listView;
	/**
	 * Runs the favorite and unfavorite tasks; a new request interrupts one that is still running
	 * before replacing it.
	 */
	Thread thread;
	private Driver driver;
	/**
	 * Shared by showWaitDialog and showProgressDialog, so the close methods dismiss whichever of
	 * the two was shown last.
	 */
	private ProgressDialog dialog = null;
	private GifView loadingGif; 
	
	/**
	 * Set while a pull-to-refresh or a load-more is running; onRefresh and onLoadMore each check
	 * the other's flag so the two never overlap, and processData clears both.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore =false;
	

	MyApp myApp;
	Handler handler;
	/**
	 * Exposes the handler that handleMessage is attached to, for code that holds this activity.
	 */
	public Handler getHandler() {
		return handler;
	}
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_history_list);
        myApp = (MyApp)getApplication();
        // Built on the thread that runs onCreate, the main thread, so GetDataTask can post to it
        // from its background thread.
        handler = new Handler(this);
        
        findViews();
        setListeners();
        if(list == null){
			list = new ArrayList<TaxiOrder>();
        }
		// Nothing is fetched here; onResume, which always follows onCreate, asks for the first
		// page.
		adapterOrder = new AdapterTaxiOrder(this,list,mListView);
		mListView.setAdapter(adapterOrder);
    }

    
    private void refresh(){
		// With no network only a toast is shown and nothing is posted to the handler, so
		// isRefreshing and isLoadingMore keep their current values.
		if(!myApp.isNetworkAvailable()){
			myApp.displayToast(getResources().getString(R.string.no_network));
		}else{
			// Every request shows the blocking wait dialog; cancelling it finishes the whole
			// activity.
			showWaitDialog("正在获取数据…");
			new GetDataTask().execute();
		}
    }
   
    private void findViews(){
    	loadingGif = (GifView)findViewById(R.id.loadingGif); 
    	loadingGif.setGifImage(R.drawable.loading);  

    	
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(getResources().getString(R.string.my_record_title));
		listView = (PullDownListView)this.findViewById(R.id.listView);
		listView.setRefreshListioner(this);
		// The adapter, footer and item clicks all go on the inner ListView, not on the pull-down
		// wrapper.
		mListView = listView.mListView;
		listView.setAutoLoadMore(true);
		
		backLayout = (LinearLayout)findViewById(R.id.backLayout);
		nonContentLayout = (LinearLayout)findViewById(R.id.nonContentLayout);
		 
		moreView = getLayoutInflater().inflate(R.layout.more_data, null);
		moreBtn = (Button) moreView.findViewById(R.id.moreBtn);
		morePb = (ProgressBar) moreView.findViewById(R.id.morePb);
		String rowPerPageStr = getResources().getString(R.string.row_per_page);
		// The page size comes from a string resource and must be a decimal integer, or parseInt
		// throws during onCreate.
		pageList = new PageList(Integer.parseInt(rowPerPageStr) );
		
    }
    
    public void processData() {
    	// An empty list hides the pull-down view and shows the empty-content layout; the click
    	// listener is attached again on each call that has rows.
    	if(list!=null && list.size() > 0){
    		mListView.setVisibility(View.VISIBLE);

    		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long id) {
    				// The order index is position minus one, so tapping position 1 opens
    				// list.get(0).
    				TaxiOrder  order=list.get(position-1);
    				driver=order.getDriver();
    				
    				// The status must be a numeric string, or parseInt throws before any branch is
    				// chosen.
    				int status=Integer.parseInt(order.getStatus());
					
                //按照状态跳转
                
                if(order.getStatus().equals(""+CommEnum.OrderStatus.FINISHED.getVauleInt())){
                    
                    // Inside this branch status already equals FINISHED, so only a non-null pay
                    // price decides between the finish screen and the fee screen.
                    if(order.getPayPrice()!=null&&status==CommEnum.OrderStatus.FINISHED.getVauleInt()){
                    	//历史订单完成
                        Intent intent = new Intent(MyOrderHistoryListActivity.this, OrderFinishActivity.class);
                        intent.putExtra("taxiOrder",order );
                        startActivityForResult(intent, 1015 );
                    }else{
                    	//历史订单费用
                        Intent intent = new Intent(MyOrderHistoryListActivity.this, OrderFee.class);
                        intent.putExtra("taxiOrder",order );
                        startActivityForResult(intent, 1015 );
                    }
                }else if(order.getStatus().equals(""+CommEnum.OrderStatus.UNFINISHED.getVauleInt())){
                	//历史订单未完成
                	if(driver!=null){
                        Intent intent = new Intent(MyOrderHistoryListActivity.this, OrderGetOnActivity.class);
                        intent.putExtra("taxiOrder",order );
                        startActivityForResult(intent, 1015 );
                	}
                }else if(order.getStatus().equals(""+CommEnum.OrderStatus.CANCEL.getVauleInt())){
                }
                else if(order.getStatus().equals(""+CommEnum.OrderStatus.GET_ON.getVauleInt())){
                    Intent intent = new Intent(MyOrderHistoryListActivity.this, OrderOnHandlerActivity.class);
                    // This screen gets the order under the key "order"; the others use
                    // "taxiOrder".
                    intent.putExtra("order",order);
                    startActivityForResult(intent, 1015);
                }else{
                    // Any other status opens the same screen as an unfinished order, but without
                    // the driver check.
                    Intent intent = new Intent(MyOrderHistoryListActivity.this, OrderGetOnActivity.class);
                    intent.putExtra("taxiOrder",order );
                    startActivityForResult(intent, 1015 );
                }
				}
			});
    		
    		listView.setVisibility(View.VISIBLE);
    		nonContentLayout.setVisibility(View.GONE) ;

    	}else{
    		listView.setVisibility(View.GONE);
    		nonContentLayout.setVisibility(View.VISIBLE) ;
    	}
    	
		// Only the pull-down indicator of the action that started this load is completed; after
		// that both flags are reset.
		if(isRefreshing){
			listView.onRefreshComplete();
		}
		if(isLoadingMore){
			listView.onLoadMoreComplete();
		}
		isRefreshing = false;
		isLoadingMore = false;
    	adapterOrder.notifyDataSetChanged();
    }
    
    
    private void setListeners(){

    	backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyOrderHistoryListActivity.this.finish();
				
			}
		});
    	
    	// Manual load-more: swaps the button for the spinner, then asks for the next page, whose
    	// rows are appended to list.
    	moreBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				morePb.setVisibility(View.VISIBLE);
				moreBtn.setVisibility(View.GONE);
				pageList.setCurPage(pageList.getCurPage() + 1 );
				refresh();
				
			}
		});
    }
    /**
     * 获取历史订单数据任务
     *
     */
    private class GetDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>> > {



        @Override
        protected ArrayList<HashMap<String, String>>  doInBackground(Void... params) {
        	if(list==null){
				list = new ArrayList<TaxiOrder>();
        	}
            HttpClient httpclient = new DefaultHttpClient();

            Passenger passenger=myApp.getCurPassenger();


            // Page and size go in the query string, e.g. curPage=2&pageSize=10 for the second page
            // of ten rows; the password goes in the POST body.
            String url = getResources().getString(R.string.api_http_url) + "/taxi_passenger/history_orders.faces"+"?phoneNum="+passenger.getPhoneNum()
            +"&curPage="+pageList.getCurPage()+"&pageSize="+pageList.getRowPerPage();
            // 日志中不输出密码
            Log.e("0.0", "url: =="+url);
            Log.e("0.0.0", "加载页面:"+pageList.getCurPage());
            HttpPost request = new HttpPost(url);
            Message msg = new Message();
            // 703 is the default. If the request throws, the finally block still posts it, and
            // handleMessage shows the no-more-data toast and closes the dialog.
            msg.what = 703; 
            List<TaxiOrder> rows = new ArrayList<TaxiOrder>(); // added to list on the UI thread
            msg.obj = rows;
           
            try {
                request.setEntity(StreamUtil.passwordForm(passenger.getPassword()));
               
                ResponseHandler<String> responseHandler=new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string and throws
                // HttpResponseException, an IOException, for status codes of 300 and above, which
                // ends up in the catch blocks.
                String response = httpclient.execute(request, responseHandler);

                if(response != null){
                	response = response.trim();
                	
                	if(response.equals("no_data")){
                        msg.what = 708;
                	}else{
                		if(!response.equals("")){
                			// The body must be a JSON array of order objects; anything else throws
                			// JSONException, which is caught below so that 703 is posted.
                			JSONArray array=new JSONArray(response);
                    		if(array!=null&&array.length()>0){
                        		 for(int i = 0 ; array != null && array.length() > 0 && i < array.length() ; i++){
            			        	JSONObject obj = (JSONObject)array.opt(i);
            			        	
            			        	TaxiOrder order = new TaxiOrder(obj);
            			        	rows.add(order);
            			        }
                        	}else{
                        		if(isLoadingMore){
                        			myApp.displayToast("没有更多数据了");
                        		}
                        	}
                       }
                	}
                	
                    msg.what = 701;  
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch(Exception e){
                e.printStackTrace();
                return null;
            }finally{
            	// Runs on every path, so each request sends exactly one message to the handler.
            	MyOrderHistoryListActivity.this.handler.sendMessage(msg);
            }
            
            // Results go through the handler message, so the task always returns null.
            return null;

        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>>  result) {
            super.onPostExecute(result);
            
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what){
        case 701:  
        	// Appends this page's rows; a first-page load starts from an empty list because
        	// gotoFirstPage cleared it.
        	list.addAll((List<TaxiOrder>) msg.obj);
        	processData();
        	closeWaitDialog();
            break;
        	
        case 708:
        	//更新UI
        	processData();
        	closeWaitDialog();
        	break;
        	
            
        case 703:
        	myApp.displayToast("没有更多数据了");
        	closeWaitDialog();
        	break;
		
		// Reloads the history from page 1 after a successful favorite change; 41103 does the same
		// below.
		case 41101:
			//收藏成功
			closeWaitDialog();
			list.clear();
			pageList.setCurPage(1);
			refresh();
			break;
		case 41102:
			//收藏失败
			closeWaitDialog();
			myApp.displayToast("收藏失败");
			break;
		case 41103:
			closeWaitDialog();
			list.clear();
			pageList.setCurPage(1);
			refresh();
			break;
		case 41104:
			//取消收藏失败
			closeWaitDialog();
			myApp.displayToast("取消收藏失败");
			break;
        }
		// Returning false also lets the Handler call its own handleMessage, which a plain Handler
		// leaves empty.
		return false;
    }
    

    public void showMoreBtn(){
    	// The footer is removed on the last page or when the total is 0; e.g. curPage 3 of
    	// totalPage 3 removes it, while 2 of 3 shows the button again.
    	if(pageList.getCurPage() == pageList.getTotalPage() || pageList.getTotalPage() == 0){
    		mListView.removeFooterView(moreView);
    		morePb.setVisibility(View.GONE);
    	}else{
    		morePb.setVisibility(View.GONE);
    		moreBtn.setVisibility(View.VISIBLE);
        	moreView.setVisibility(View.VISIBLE);
    	}
    }
    protected void showWaitDialog(String str) {
    	loadingGif.setVisibility(View.VISIBLE);
    	dialog = ProgressDialog.show(this, null, str);
		dialog.setCancelable(true);
		dialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling with the back key closes the whole screen, not just the request.
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						MyOrderHistoryListActivity.this.finish();
					}
				});
    }
    
    protected void closeWaitDialog() {
    	loadingGif.setVisibility(View.GONE);
    	// The field is nulled after dismissing, so a second call only hides the gif.
    	if(dialog != null){
    		dialog.dismiss();
    		dialog = null;
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 911 comes from cancelOrder and 1015 from the item-click screens; on RESULT_OK both
        // reload from page 1, and any other result leaves the list as it is.
        if(requestCode == 911 ) {
        	if(resultCode == RESULT_OK){
        		//取消订单后，本界面的处理
        		gotoFirstPage();
        	}
        }else if(requestCode == 1015 ) {
 			if(resultCode == RESULT_OK){
            	//订单状态变化后刷新
				gotoFirstPage();
        	}
        }
        
        
    }
    
    @Override
    public void onResume() {
    	// Reloads from page 1 on every resume, including the first one after onCreate and every
    	// return from a child screen.
    	this.gotoFirstPage();
    	super.onResume();
    }
    /**
     * isRefreshing is set so that processData completes the pull-down indicator once the reply
     * arrives.
     */
    private void gotoFirstPage(){
		list.clear();
    	pageList.setCurPage(1);
    	isRefreshing = true;
    	refresh();  
    }



	@Override
	public void onRefresh() {
		// While a load-more is running, the pull is ended at once and no request is sent.
		if(isLoadingMore){
			myApp.displayToast("正在加载更多数据，请稍候刷新…");	
			listView.onRefreshComplete();
			
			
		}else{
			gotoFirstPage();
		}
		
		
	}



	@Override
	public void onLoadMore() {
		if(isRefreshing){
			myApp.displayToast("正在刷新，请稍候加载更多数据…");
			listView.onLoadMoreComplete();
		}else{
	    	// The page is raised before the request, e.g. from page 2 this asks for page 3, and
	    	// its rows are appended.
	    	pageList.setCurPage(pageList.getCurPage() + 1);
	    	isLoadingMore = true;
	    	refresh();
		}
		
	}

    /**
     * 取消订单
     * @param orderId
     */
    public void cancelOrder(String orderId){
		Intent i = new Intent(MyOrderHistoryListActivity.this, NoGetOnReasonActivity.class);
		i.putExtra("orderId", orderId);
		// The reason screen reports back under 911; on RESULT_OK, onActivityResult reloads the
		// list.
		startActivityForResult(i,911 );
    }

    protected void showProgressDialog() {
      // Unlike showWaitDialog, cancelling this dialog only dismisses it and leaves the activity
      // open.
      dialog = ProgressDialog.show(this, null, "正在发送，请稍后…");
		dialog.setCancelable(true);
		dialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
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
     * 收藏司机
     */
    public void storeDrivers(String driverId){
        if(!myApp.isNetworkAvailable()){
        	myApp.displayToast(getResources().getString(R.string.no_network));
        }else{
        	showProgressDialog();
            // Only one favorite task runs at a time. interrupt only sets the thread's flag, so the
            // task's own code decides whether it stops.
            if(thread != null && thread.isAlive()){
            	thread.interrupt();		
            }
            
            thread = new Thread(new StoreDriversTask(this,driverId,"MyOrderHistoryListActivity"));
            thread.start();
        }
    }
    
   
    public void abolirDriverStore(String driverId){
        if(!myApp.isNetworkAvailable()){
        	myApp.displayToast(getResources().getString(R.string.no_network));
        }else{
        	showProgressDialog();
            if(thread != null && thread.isAlive()){
            	thread.interrupt();		
            }
            
            // Same flow as storeDrivers, with the unfavorite task.
            thread = new Thread(new AbolirDriverStoreTask(this,driverId,"MyOrderHistoryListActivity"));
            thread.start();
        }
    }
    public void callDriver(String phoneNum){
    	//尝试拨打电话
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// phoneNum is shown as given and used unchanged in the tel: URI.
    	builder.setMessage("呼叫"+phoneNum+"？");
    	builder.setTitle("提示");
    	

    	 
    	 
    	builder.setPositiveButton("确认", new AlertDialog.OnClickListener(){
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// ACTION_CALL dials at once without the dialer's own confirmation, so the dialog
				// above is the only prompt; it needs the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
				startActivity(intent);
				
			}
    		
    	});
    	builder.setNegativeButton("取消", new AlertDialog.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
    		
    	});
    	
    	 
    	 AlertDialog ad = builder.create();
    	 ad.show();

    }

}
