/*
 * Lists the drivers the passenger has collected, loads them from the server API and lets the
 * passenger call, reserve or delete one. onCreate binds views, sets listeners and calls refresh,
 * which checks the network and starts GetDataTask behind a wait dialog. The task fetches a
 * DriversList JSON off the UI thread and always posts a Message to the Handler made in onCreate.
 * handleMessage then runs on the UI thread: it appends rows to the shared list, updates visibility
 * through processData, closes the dialog and decides on the footer button. Reserve and the
 * go-collect link start child screens whose results return to onActivityResult by request code.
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
import com.elratia.android.taxi.passenger.adapter.AdapterDriverCollect;
import com.elratia.android.taxi.passenger.entity.Car;
import com.elratia.android.taxi.passenger.entity.PageList;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.task.DeleteCollectTask;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityCollectList extends Activity implements Handler.Callback, Constant {
	/**
	 * Made in onCreate on the main thread with this activity as callback, so messages sent from
	 * worker threads are handled on the UI thread.
	 */
	Handler handler;
    MyApp myApp;
    /**
     * Single backing list for the adapter; loads append to it and a reload clears it first.
     */
    private List<Car> list;    
    private AdapterDriverCollect adapterDriverCollect;
    private ListView listView;
    Button leftBtn;
    TextView tvTitle;
    private LinearLayout backLayout;
    private LinearLayout nonContentLayout;
    private LinearLayout goCollectLayout;

    private View moreView; 
    private Button moreBtn;
    private ProgressBar morePb;    
    /**
     * Current and total page for the more button; its row count comes from the row_per_page
     * resource.
     */
    private PageList pageList;
    /**
     * Last delete worker; deleteCollect interrupts it if it is still running.
     */
    Thread thread;
    private GifView loadingGif; 
    /**
     * Non-null only while a wait dialog is showing; closeWaitDialog resets it.
     */
    private ProgressDialog dialog = null;
    /**
     * Exposes the handler so objects given this activity can post messages to handleMessage.
     */
    public Handler getHandler(){
    	return handler;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_list);
        myApp = (MyApp) getApplication();
        handler = new Handler(this);
        // findViews must run before setListeners and refresh, which use the views, moreBtn and the
        // adapter it sets up.
        findViews();
        setListeners(); 
        refresh();
    }

    /**
     * With no network only a toast is shown; otherwise the wait dialog stays up until a handler
     * branch closes it.
     */
    private void refresh(){
        if(!myApp.isNetworkAvailable ()){
        myApp.displayToast(getResources().getString (R.string.no_network));
        } else {
           showWaitDialog(""); 
           new GetDataTask().execute();
        }
    }

    private void findViews() {
    	loadingGif = (GifView)findViewById(R.id.loadingGif);
 	   	loadingGif.setGifImage(R.drawable.loading); 	   
        tvTitle = (TextView)findViewById(R.id.title);
        tvTitle.setText(getResources().getString(R.string.driver_collect_title));
    	listView = (ListView)findViewById(R.id.listview);
    	backLayout = (LinearLayout) findViewById(R.id.backLayout);
    	nonContentLayout = (LinearLayout)findViewById(R.id.nonContentLayout);
    	goCollectLayout = (LinearLayout)findViewById(R.id.goCollectLayout);
    	
    	moreView = getLayoutInflater().inflate(R.layout.more_data, null);
        moreBtn = (Button)moreView.findViewById(R.id.moreBtn);
        morePb = (ProgressBar)moreView.findViewById(R.id.morePb);
        
        String rowPerPageStr = getResources().getString(R.string.row_per_page);
        // Integer.parseInt throws NumberFormatException if the resource is not a plain integer,
        // which would abort onCreate.
        int rowPerPage = Integer.parseInt(rowPerPageStr);
        pageList = new PageList(rowPerPage);
        // The list must exist before the adapter is built on it, since later loads add rows to
        // this same list.
        if(list==null)
        	list = new ArrayList<Car>();
        adapterDriverCollect = new AdapterDriverCollect(ActivityCollectList.this,list, listView);
        listView.setAdapter(adapterDriverCollect);
    }

   /**
    * Runs after each load: a non-empty list is shown and the empty-state layout hidden, otherwise
    * the reverse; the adapter is notified either way so it redraws from the current list.
    */
   private void processData(){

		if(list!=null&&list.size()>0){
            // item clicks do nothing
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
		adapterDriverCollect.notifyDataSetChanged();
	}

    private void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCollectList.this.finish();
            }
        });
        goCollectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityCollectList.this, MyOrderHistoryListActivity.class);
                startActivityForResult(i, 1060);
            }
        });
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePb.setVisibility(View.VISIBLE);
                moreBtn.setVisibility(View.GONE);
                // Advances the page before reloading; showMoreBtn later compares it with the
                // total.
                pageList.setCurPage(pageList.getCurPage() + 1);
                refresh();
            }
        });
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what){ 
        case 701:
        	list.addAll((List<Car>) msg.obj);
        	processData();
        	closeWaitDialog(); 
            showMoreBtn();
        	break;            
        case 703:
        	myApp.displayToast("");
        	closeWaitDialog(); 
        	break;             
        case 708:
            processData();
            closeWaitDialog();  
            showMoreBtn();
             break; 
        case 4003:
        	closeWaitDialog();
        	myApp.displayToast("");
        	break; 
        case 201:
        	closeWaitDialog();
        	list.clear();
        	refresh();
        	break;
        case 203:
        	myApp.displayToast("");
        	closeWaitDialog();        	
        	break;
        case 202:
        	closeWaitDialog();
        	myApp.displayToast("");
        	break;
        }
        return false;
    }    
    
	public void showMoreBtn(){
		// Shows the button only while pages remain, e.g. page 1 of 3; on the last page or when the
		// total is 0 the footer is removed.
		if(pageList.getCurPage()!=pageList.getTotalPage()&&pageList.getTotalPage()!=0){
			morePb.setVisibility(View.GONE);
			moreBtn.setVisibility(View.VISIBLE);        
			moreView.setVisibility(View.VISIBLE);
		} else {
			listView.removeFooterView(moreView);
			morePb.setVisibility(View.GONE);
		}
    }
    
    protected void showWaitDialog(String msg) {
    	loadingGif.setVisibility(View.VISIBLE); 
    	// The dialog is cancelable, and cancelling it finishes the whole activity, not just the
    	// load.
    	dialog = ProgressDialog.show(this, null, msg);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialogInterface.dismiss();
				ActivityCollectList.this.finish();
			}
        });
    }   
    protected void closeWaitDialog() {
        loadingGif.setVisibility(View.GONE);
    	// The null check lets this run more than once without touching a dismissed dialog.
    	if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 908 is the request code from reserveCollectDriver: a successful reservation is passed up
		// as RESULT_OK and this screen closes. 1060 comes from the go-collect link and reloads
		// from scratch whatever the result code.
		if (requestCode == 908) { 
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}			
		} else if (requestCode == 1060) {
			list.clear();
			adapterDriverCollect.notifyDataSetChanged();
			refresh();
		}
	}    
	/**
	 * Only the positive button goes on to deleteCollect.
	 */
	public void confirmDeleteDialog(final Car car) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage("");
		builder.setPositiveButton("删除",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						deleteCollect(car);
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
	public void callCollectDriver(Car car){
		callDriver(car.getContactMobile());			
	}
	
	public void reserveCollectDriver(Car car) {
		Intent intent = new Intent(this, ReserveActivity.class);
		Bundle b = new Bundle();
		// The car goes along as a Serializable extra under the key car.
		b.putSerializable("car", car);
		intent.putExtras(b);
		startActivityForResult(intent, 908);
	}
	
	public void deleteCollect(Car car) {
		showWaitDialog("");
		// Only one delete worker is kept: a running one is interrupted before the new
		// DeleteCollectTask starts with this activity.
		if (thread != null && thread.isAlive())
			thread.interrupt();
		thread = new Thread(new DeleteCollectTask(ActivityCollectList.this,car));
		thread.start();
	}    
    // get data from server
    private class GetDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>>{

		@Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
        	// Runs on a background thread.
        	if(list==null)
            	list = new ArrayList<Car>();
            HttpClient httpclient = new DefaultHttpClient();
            Passenger passenger = myApp.getCurPassenger();
            String url = getResources().getString(R.string.api_http_url);
            // The query is appended straight to the api_http_url resource, with the current
            // passenger's id as userID.
            url += "__from=android&module=User&action=DriversList&userID="+passenger.getId();
            Log.d("TAXI_PASSENGER", "url:"+url);
            HttpGet request = new HttpGet(url);
            
            // Defaults to 703 with an empty row list, so any path that sets no other code still
            // reports a failure.
            Message msg = new Message();
            msg.what = 703;
            List<Car> rows = new ArrayList<Car>(); // added to list on the UI thread
            msg.obj = rows;
            try {
          	  // BasicResponseHandler returns the body as a string and throws for status codes of
          	  // 300 and above, which lands in the catch blocks.
          	  String response = httpclient.execute(request, new BasicResponseHandler());
              Log.d("TAXI_PASSENGER", "response text:"+response);
              if(response!=null){
            	  response = response.trim();
            	  // no_data becomes 708; error, login_error or an empty body keep 703; anything
            	  // else is parsed as a JSON object whose DriversList array becomes Car objects,
            	  // then 701.
            	  if(response.equals("no_data")) {
            		  msg.what = 708;
            	  }
                  else if(!response.equals("error") && !response.equals("login_error") && !response.equals("")){   
                	  JSONObject jsonObject = new JSONObject(response);
                	  JSONArray array = jsonObject.getJSONArray("DriversList");
                      for(int i = 0; array!=null&&array.length()>0&&i<array.length();i++){
               		   JSONObject obj = (JSONObject) array.opt(i);
               		   Car collect = new Car(obj,"collect");
               		   rows.add(collect);               		   
               	   }
                      msg.what = 701;
                  }
            	  
              }
       } catch (ClientProtocolException e) { // while net error
          e.printStackTrace();
          return null;
       } catch (IOException e) { //while net error
          e.printStackTrace();
          return null;
       } catch (Exception e) {
           e.printStackTrace();
           return null;
       } finally{
           // Sent in finally, so the UI always gets a reply even when a catch returns; e.g. an
           // IOException leaves msg.what at 703, and that branch closes the dialog.
           handler.sendMessage(msg);
       }
        // Always null, and onPostExecute does nothing, so results reach the UI only through the
        // handler message.
        return null;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            super.onPostExecute(result);
        }
    }    
    
    @Override
    public void onResume() { 
    	super.onResume();
    }    
    
    public void callDriver(final String tel){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("\ufffd\ufffd\ufffd\ufffd" + tel + "\ufffd\ufffd");
    	builder.setTitle("");
    	builder.setPositiveButton("拨打",
    			new android.content.DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			// ACTION_CALL dials at once and needs the CALL_PHONE permission; the dialog is the
    			// only confirmation.
    			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
    			startActivity(intent);
    		}
    	});
    	builder.setNegativeButton("取消",
    			new android.content.DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
    	builder.create().show();
    }
}
