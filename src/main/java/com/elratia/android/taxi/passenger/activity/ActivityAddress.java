/*
 * Lists saved addresses and returns the chosen one's coordinates to the calling activity. onCreate
 * starts GetDataTask and shows a cancelable progress dialog. The task posts message 701 to the
 * handler, and handleMessage then runs processData and closes the dialog on the main thread.
 * processData either binds the list to AdapterAddress with a click listener that returns
 * microdegree coordinates with RESULT_OK, or hides the list and shows tvLoading.
 * confirmDeleteDialog opens ActivityMyDriversDeleting for a result, and onActivityResult restarts
 * this screen when the result code is 701.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.AdapterAddress;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityAddress extends Activity 
    implements Constant, Handler.Callback {

	/**
	 * Request code for the deletion screen; onActivityResult acts only on results that carry it.
	 */
	private final static int REQUEST_MY_DRIVER_DEL = 101;

    /**
     * Assigned by the background task and read by the click listener, where the clicked position
     * is used directly as the index.
     */
    private ArrayList<HashMap<String, String>> list;
    private TextView tvTitle;
    private Button btnReturn;
    private ListView listView;
    private TextView tvLoading;
    
    private ProgressDialog dialog = null;
	private Handler handler;
    private MyApp myApp;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address);
    	myApp = (MyApp) this.getApplication();
        // Created in onCreate, so it is bound to the main looper and handleMessage runs on the UI
        // thread even for messages sent from doInBackground.
        handler = new Handler(this);

        findViews();
        setListeners(); 
        tvTitle.setText(getResources().getString(R.string.address));
        new GetDataTask().execute();
        
        // The 701 message cannot be handled until onCreate returns, so the dialog is always shown
        // before closeWaitDialog runs.
        showWaitDialog();
 
    }
    
    private void processData() {
		// A null or empty list takes the else branch.
		if (list != null && list.size() >0) {
			listView.setAdapter(new AdapterAddress(ActivityAddress.this, list, listView));
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long id) {

					Log.i("TAXI_PASSENGER","" + id);
			        Log.i("TAXI_PASSENGER","------------position:" + position);
			        HashMap<String, String> map = list.get(position);  
			        String latiStr = map.get("lati");
			        String longtStr = map.get("longt");
			        String addressName = map.get("addrName");
			        Log.i("TAXI_PASSENGER","------------addrName:" + addressName);

				    Intent result = new Intent();
				    Bundle b = new Bundle();
				    
				    // A missing key gives null, and parseDouble then throws, as it does for
				    // non-numeric text.
				    double latiDouble = Double.parseDouble(latiStr);
				    double longtDouble = Double.parseDouble(longtStr);
				    
				    // coordinates are passed back in microdegrees
				    int latiInt = (int)(latiDouble * 1E6);
				    int longtInt = (int)(longtDouble * 1E6);
				    
			        Log.i("TAXI_PASSENGER","------------lati:" + latiInt);
			        Log.i("TAXI_PASSENGER","------------longt:" + longtInt);
				    // For example, a latitude of 30.5 becomes 30500000; the int cast drops any
				    // fraction below a microdegree.
				    b.putInt("lati", latiInt);
				    b.putInt("longt", longtInt);
				    
				    result.putExtras(b);
				    // The caller reads the "lati" and "longt" ints from the extras.
				    setResult(RESULT_OK, result);
				    finish();
				}});
		} else {
			listView.setVisibility(View.GONE);
			
			tvLoading.setText("");
			tvLoading.setVisibility(View.VISIBLE);

		}
		
	}
    private void setListeners() {
    	btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
    		
    	});
	}

    /**
     * Asks for confirmation; the positive button opens ActivityMyDriversDeleting with the address
     * id and the "address" list tag, and its result comes back under REQUEST_MY_DRIVER_DEL.
     */
    public void confirmDeleteDialog(final int addrId) {
        	System.out.println("confirmDeleteDialog:" + addrId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("");
    	builder.setMessage("");
    	builder.setPositiveButton(
    			"删除", 
    			new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int id) {
                        	myApp.setDialogVisible(dialogInterface, false);
                        	dialogInterface.dismiss();
    						Intent i=new Intent(ActivityAddress.this, ActivityMyDriversDeleting.class);
    						i.putExtra("my_driver_del_id", addrId);
    						i.putExtra("my_driver_del_list", "address");
    					    startActivityForResult(i, REQUEST_MY_DRIVER_DEL);  	
                    } }
        );
    	builder.setNegativeButton(
    			"取消", 
    			new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int id) {
                        	myApp.setDialogVisible(dialogInterface, false);
                        	dialogInterface.dismiss();
                    } }
        );

    	AlertDialog alert = builder.create();
    	alert.show();	
    }

    private void findViews() {
        tvTitle = (TextView) findViewById(R.id.title);
        btnReturn = (Button) findViewById(R.id.btn);
        listView = (ListView) findViewById(R.id.listview);
        tvLoading = (TextView) findViewById(R.id.tvLoading);

	}
    
    private class GetDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... arg0) {
		    // Runs off the main thread, so it touches no views; it only assigns the list and posts
		    // a message.
		    list = null;
		    list = new ArrayList<HashMap<String,String>>();
		    
		    System.out.println("list:" + list.size());
			Message msg;
			msg = new Message();
			msg.what = 703;
			msg.what = 701;
			// Only the last assignment to what counts, so the message carries 701 and
			// handleMessage takes the processData path.
			handler.sendMessage(msg);        
		    // onPostExecute does nothing with the result, so the data reaches the UI through the
		    // list field and the message.
		    return null;
		}
		
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            super.onPostExecute(result);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == REQUEST_MY_DRIVER_DEL) {
    		// 701 finishes and starts a fresh instance so the list reloads; 702 and 703 only show
    		// a toast.
    		if (resultCode == 701) {
    			finish();
    			Intent i = new Intent(this, ActivityAddress.class);
    			startActivity(i);
    		} else if (resultCode == 703) {
				myApp.displayToast("");
    		} else if (resultCode == 702) {
				myApp.displayToast("");
    		}
    	}
	}
    
    @Override
    public boolean handleMessage(Message msg) {
        // 701 shows the data and closes the dialog, 703 shows a toast and finishes, and any other
        // code is ignored.
        switch (msg.what) {
        case 701:
        	processData();
            closeWaitDialog();
            break;
        case 703:	
        	myApp.displayToast("");
        	finish();
            break;  
        default:
        	break;
        }
        return false;
    }

    protected void showWaitDialog() {
        dialog = ProgressDialog.show(ActivityAddress.this, null, "");
        // Back cancels the dialog, and the cancel listener also finishes the activity, leaving the
        // screen.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialogInterface.dismiss();
				finish();
			}   	
        });
    }

    protected void closeWaitDialog() {
        // Setting dialog to null makes repeated calls do nothing.
        if(dialog!=null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
