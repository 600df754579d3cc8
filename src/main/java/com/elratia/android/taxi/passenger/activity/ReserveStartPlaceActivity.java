/*
 * Lets the passenger choose a start place for a reserved ride. The choice is written into MyApp's
 * current TaxiOrder, and the screen then finishes with RESULT_OK and an empty intent. onCreate
 * fills saved home, company and other rows, a current-location row and a history list from MyApp.
 * Typing a keyword hides those rows and asks Baidu SuggestionSearch for matches. A picked
 * suggestion is sent to the GeoCoder, whose callback writes the address and coordinates; every
 * other row already has coordinates and is written at once. Both search clients are created in
 * findViews and released in onDestroy.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.AdapterSuggestionAddress;
import com.elratia.android.taxi.passenger.adapter.AdapterHistoryEndAddrss;
import com.elratia.android.taxi.passenger.custom_views.ClearEditTextAddSearchSign;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;

public class ReserveStartPlaceActivity extends Activity implements Constant, Handler.Callback {
	
	private MyApp myApp;
	private Handler handler;

    PopupWindow pop;
    View view;

	private TextView tvTitle;
	private TextView curentAddressTxt;
    private TextView otherText;
    private TextView homeText;
    private TextView companyText;

    private LinearLayout myAddressLayout;
    private LinearLayout homeLayout;
    private LinearLayout companyLayout;
    private LinearLayout currentAddressLinearLayout;
    private LinearLayout currentLinearLayoutLast;
    private LinearLayout otherLayout;
    private LinearLayout backLayout;


    private ClearEditTextAddSearchSign keywordEdit;
    private TextView addressTypeText;
    private ImageView addressTypeImage;

    private ListView listView;
    private ListView   historyAddrListView;
    private AdapterSuggestionAddress adapterSuggestion;
    private AdapterHistoryEndAddrss adapterHistory;


    InputMethodManager manager ;

    private AddressInfo addressInfo;

    /**
     * Saved addresses found by setData, one per type. A null field means no saved entry of that
     * type, and its row is hidden.
     */
    AddressInfo homeAddress;
    AddressInfo companyAddress;
    AddressInfo otherAddress;
    /**
     * Last located address taken from MyApp. When it is null, the current-location row is hidden
     * and its click does nothing.
     */
    AddressInfo currentAddress;


    /**
     * Baidu keyword-suggestion client. Its callback is registered in findViews and feeds
     * setListView.
     */
    SuggestionSearch mSuggestionSearch;

    /**
     * Progress dialog opened by showProgressDialog. It is null whenever closeProgressDialog has
     * dismissed it.
     */
    ProgressDialog dialog = null;

	Thread thread;

	public Handler getHandler() {
		return this.handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reserve_start_place);
		myApp = (MyApp) getApplication();
		// Messages posted to this handler are delivered to handleMessage below on the main thread.
		handler = new Handler(this);

        // findViews must run first, because setListeners and setData dereference the view fields
        // it binds and onDestroy destroys the search clients it creates.
        findViews();
        setListeners();

        setData();

        currentAddress = new AddressInfo();
        // This replaces the AddressInfo created on the line above with MyApp's current address,
        // which may be null.
        currentAddress = myApp.getCurAddressInfo();
        if(currentAddress != null) {
            curentAddressTxt.setText(currentAddress.getName());
        }
        else {
            currentLinearLayoutLast.setVisibility(View.GONE);
        }

        manager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Activity.onTouchEvent only receives touches that no view consumed. A tap on empty space
        // therefore closes the soft keyboard if a focused view still has a window.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            if(getCurrentFocus() != null){
                if(getCurrentFocus().getWindowToken() != null){
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Scans the locally saved addresses once. For "home", "company" and "other" the last matching
     * entry wins, because each later match overwrites both the text and the field; other types are
     * ignored. Every entry needs a non-null type, since equals is called on it.
     */
    public void setData() {
        List<AddressInfo> addlist = myApp.getLocalAddress();
        if(addlist != null) {
            for(AddressInfo address : addlist) {
                if(address.getType().equals("home")) {
                    homeText.setText(address.getName());
                    homeAddress = address;
                }
                else if(address.getType().equals(("company"))) {
                    companyText.setText(address.getName());
                    companyAddress = address;
                }
                else if(address.getType().equals("other")) {
                    otherText.setText(address.getName());
                    otherAddress = address;
                }
            }
        }
        // Rows for types with no saved entry are removed from the layout, so their click handlers
        // cannot fire.
        if(homeAddress == null) homeLayout.setVisibility(View.GONE);
        if(companyAddress == null) companyLayout.setVisibility(View.GONE);
        if(otherAddress == null) otherLayout.setVisibility(View.GONE);


            // The history list is built from the entries MyApp keeps under the "endAddr" key.
            List<AddressInfo> endlist = myApp.getLocalAddress("endAddr");
            setHistoryListView(endlist);
    }

    /**
     * Besides binding views, this sets up both asynchronous search clients and their result
     * callbacks.
     */
    private void findViews() {
        curentAddressTxt = (TextView)findViewById(R.id.curentAddressTxt);
        otherText = (TextView)findViewById(R.id.otherText);
        homeText = (TextView) findViewById(R.id.homeText);
        companyText = (TextView)findViewById(R.id.companyText);
        tvTitle = (TextView)findViewById(R.id.title);
        myAddressLayout = (LinearLayout)findViewById(R.id.myAddressLayout);
        homeLayout = (LinearLayout) findViewById(R.id.homeLayout);
        companyLayout = (LinearLayout)findViewById(R.id.companyLayout);
        currentAddressLinearLayout = (LinearLayout) findViewById(R.id.currentAddressLinearLayout);
        currentLinearLayoutLast = (LinearLayout) findViewById(R.id.currentLinearLayoutLast);
        otherLayout = (LinearLayout) findViewById(R.id.other33Layout);
        myAddressLayout = (LinearLayout) findViewById(R.id.myAddressLayout);
        backLayout = (LinearLayout) findViewById(R.id.backLayout);
        keywordEdit = (ClearEditTextAddSearchSign)findViewById(R.id.keywordEdit);
        tvTitle.setText(getResources().getString(R.string.reserve_start));

        addressTypeText = (TextView) findViewById(R.id.addressTypeText);
        listView = (ListView) findViewById(R.id.listView);
        historyAddrListView = (ListView)findViewById(R.id.historyAddrListView);

        // Reads the serializable "address" extra from the launching intent into addressInfo.
        addressInfo = (AddressInfo) getIntent().getSerializableExtra("address");

        addressTypeImage = (ImageView) findViewById(R.id.addressTypeImage);

        mSuggestionSearch = SuggestionSearch.newInstance();
        OnGetSuggestionResultListener listener = new OnGetSuggestionResultListener() {
            public void onGetSuggestionResult(SuggestionResult res) {
                // A missing result or suggestion list is ignored, so the list view keeps its
                // previous contents.
                if (res == null || res.getAllSuggestions() == null) {
                    return;
                }
                setListView(res.getAllSuggestions());
            }
        };
        mSuggestionSearch.setOnGetSuggestionResultListener(listener);



        mSearch = GeoCoder.newInstance();
        OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
            public void onGetGeoCodeResult(GeoCodeResult result) {
                // On success the geocoded address and its latitude and longitude, turned into
                // strings by concatenation, are copied into the shared order. The empty result
                // intent shows that callers read the choice from MyApp, not from the intent.
                if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                    System.out.println(result.getAddress());
                    TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
                    taxiOrder.setStartAddr(result.getAddress());
                    taxiOrder.setStartLat(result.getLocation().latitude + "");
                    taxiOrder.setStartLng(result.getLocation().longitude + "");
                    myApp.setCurTaxiOrder(taxiOrder);
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();

                }
                else {
                    myApp.displayToast("");
                }
            }

            // Reverse geocoding is never requested from this screen, and this callback only logs.
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                Log.d("TAXI_PASSENGER", "onGetReverseGeoCodeResult");
                if (result != null && result.error != SearchResult.ERRORNO.NO_ERROR) {
                }
            }
        };

        mSearch.setOnGetGeoCodeResultListener(geoCoderListener);
	}

    GeoCoder mSearch;

	/**
	 * Each suggestion result gets a new adapter and a new click listener bound to the same list.
	 * That keeps the clicked position matching the row shown.
	 */
	public void setListView(final List<SuggestionResult.SuggestionInfo> list) {
        adapterSuggestion = new AdapterSuggestionAddress(this,
                list);
        listView.setAdapter(adapterSuggestion);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                SuggestionResult.SuggestionInfo info = list.get(position);
                // Resolve the picked suggestion to coordinates; the result arrives in onGetGeoCodeResult
                mSearch.geocode(new GeoCodeOption().city(
                        info.city).address(info.key));
            }
        });

        return ;
	}

    /**
     * Builds the history list. Clicking a row copies that saved address's name and coordinates
     * into the shared order and finishes. A null entry at the clicked position is ignored.
     */
    public void setHistoryListView(final List<AddressInfo> list) {

        adapterHistory = new AdapterHistoryEndAddrss(this,
                list);
        historyAddrListView.setAdapter(adapterHistory);
        historyAddrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                AddressInfo info = list.get(position);
                if(info != null) {
                    TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
                    taxiOrder.setStartAddr(info.getName());
                    taxiOrder.setStartLat(info.getLati()+"");
                    taxiOrder.setStartLng(info.getLongi()+"");
                    myApp.setCurTaxiOrder(taxiOrder);

                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }

            }
        });
        return ;
    }
    /**
     * The home, current, company and other rows share one pattern: copy the chosen address's name
     * and coordinates into MyApp's order, then finish with RESULT_OK.
     */
    private void setListeners() {
        homeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
               // The null guard keeps a click from doing anything when no home address was loaded.
               if(homeAddress != null) {
                   taxiOrder.setStartAddr(homeAddress.getName());
                   taxiOrder.setStartLat(homeAddress.getLati() + "");
                   taxiOrder.setStartLng(homeAddress.getLongi() + "");
                   myApp.setCurTaxiOrder(taxiOrder);
                   Intent data = new Intent();
                   setResult(RESULT_OK, data);
                   finish();
               }
            }
        });

        currentAddressLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
                if(currentAddress != null) {
                    taxiOrder.setStartAddr(currentAddress.getName());
                    taxiOrder.setStartLat(currentAddress.getLati() + "");
                    taxiOrder.setStartLng(currentAddress.getLongi() + "");
                    myApp.setCurTaxiOrder(taxiOrder);
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        companyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
                if(companyAddress != null) {
                    taxiOrder.setStartAddr(companyAddress.getName());
                    taxiOrder.setStartLat(companyAddress.getLati() + "");
                    taxiOrder.setStartLng(companyAddress.getLongi() + "");
                    myApp.setCurTaxiOrder(taxiOrder);
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
                if(otherAddress != null) {
                    taxiOrder.setStartAddr(otherAddress.getName());
                    taxiOrder.setStartLat(otherAddress.getLati() + "");
                    taxiOrder.setStartLng(otherAddress.getLongi() + "");
                    myApp.setCurTaxiOrder(taxiOrder);
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        // Finishing without setResult leaves the result at RESULT_CANCELED, so the order is
        // unchanged.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        keywordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                // The keyword is trimmed, so whitespace-only input counts as empty and brings the
                // saved-address and current-location rows back.
                String keywordStr = s.toString().trim();
                if(keywordStr.equals("")) {
                    myAddressLayout.setVisibility(View.VISIBLE);
                    currentLinearLayoutLast.setVisibility(View.VISIBLE);
                }
                else {
                    currentLinearLayoutLast.setVisibility(View.GONE);
                    myAddressLayout.setVisibility(View.GONE);
                    // The search is limited to the city of the last known location. If there is no
                    // location, or the city is null or the literal string "null", a fixed fallback
                    // city is used.
                    String city = null;
                    if(myApp.getCurLocation() != null) {
                        city = myApp.getCurLocation().getCity();
                    }
                    if(city == null || city.equals("null")) city = "\ufffd\ufffd\ufffd\ufffd";
                    // The request is asynchronous; matches arrive in the suggestion listener set
                    // in findViews.
                    mSuggestionSearch
                            .requestSuggestion((new SuggestionSearchOption())
                                    .keyword(keywordStr).city(city));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
	}

	/**
	 * Opens a cancelable progress dialog. Cancelling dismisses it but leaves the dialog field set
	 * until closeProgressDialog runs.
	 */
	protected void showProgressDialog() {
        dialog = ProgressDialog.show(this, null,
				"");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Dismisses the dialog and clears the field, so a second call does nothing.
	 */
	protected void closeProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

    /**
     * No request code is handled; every result falls through to default.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            default:
                break;
        }
    }

	/**
	 * Every incoming message first closes any open progress dialog. Returning false lets Handler's
	 * own handleMessage run as well.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		closeProgressDialog();
		switch (msg.what) {
		case 0:
			break;
		case 1:

			break;
		default:
			break;
		}
		return false;
	}

    

    /**
     * Releases both Baidu search clients created in findViews before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        mSearch.destroy();
        mSuggestionSearch.destroy();
        super.onDestroy();
    }
}
