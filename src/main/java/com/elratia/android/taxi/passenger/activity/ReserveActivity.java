/*
 * Collects a departure time, a start place and a destination for a reserved taxi ride, then
 * submits the order on a background thread. Each row opens a picker activity with its own request
 * code (905 time, 906 start, 907 end), and onActivityResult fills the matching label. The time
 * comes back in the result intent, while both places are read from the current order held by
 * MyApp. A Car passed in the intent turns the screen into a reservation with a named driver. The
 * result arrives through handleMessage or through the "upload_order_success" broadcast, and both
 * close the progress dialog.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.search.sug.SuggestionResult;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.entity.Car;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.task.NewOrderTask;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.Date;
import java.util.List;

/**
 * 确认预约
 * 
 */
public class ReserveActivity extends Activity implements Constant, Handler.Callback {

    private LinearLayout backLayout; // 返回

    private TextView tvTitle; // 标题

    private LinearLayout reserveTimeLayout; // 发车时间

    private LinearLayout reserveStartPlaceLayout; // 出发地点

    private LinearLayout reserveEndPlaceLayout; // 目的地点

    private LinearLayout reserveSubmitLayout; // 提交预约
    private TextView reserveTimeText; // 出发时间
    private TextView reserveDriverSign;
    private TextView reserveStartText; // 出发地点
    private TextView reserveEndText; // 目的地点
    private LinearLayout timeSelectLayout;
    /**
     * Created in onCreate with this activity as its Callback, so any message sent to it (it is
     * reachable through getHandler) is handled by handleMessage on the main thread.
     */
    private Handler handler;

    private LinearLayout pointCollectDriver;
    private MyApp myApp;
    private TextView confirmTime;
    private TextView cancelTime;
    private BroadcastReceiver receiver;
    /**
     * Chosen time after normalising to "yyyy-MM-dd HH:mm". It stays null until the time picker
     * returns a non-empty value, and the submit click sends nothing while it is empty.
     */
    private String reserveTimeStr;
    /**
     * Holds the thread running the latest NewOrderTask, so submitOrder can interrupt one that is
     * still alive before starting another.
     */
    Thread thread;
    /**
     * Read from the "car" extra. Non-null shows the driver name, plate and the named-driver title.
     * Null hides the driver row and uses the plain reservation title.
     */
    Car car;
    private LinearLayout endAddressLayout;
    private TextView driverNameTxt;
    private TextView carCodeTxt;
    PopupWindow popupWindow;
    InputMethodManager manager;

    View view;
    int width;
    int height;

    /**
     * Returns null until onCreate has run.
     */
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reserve_activity);
        myApp = (MyApp) getApplication();

        handler = new Handler(this);
        // This must come before findViews, because findViews branches on car to pick the title and
        // fill the driver row.
        car = (Car) getIntent().getSerializableExtra("car");

        findViews();
        setListeners();
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The receiver object is built first, because registerReceiver() passes that field to the
        // system.
        initReceiver();
        registerReceiver();
        // Clears the shared current order when the screen opens. The submit click later calls
        // setUseTime on whatever order MyApp then holds, so the flow must have set one again by
        // that point.
        myApp.setCurTaxiOrder(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only touches that reach the activity (not consumed by a child view) get here. A press
        // hides the keyboard if a focused view still has a window token.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(ReserveActivity.this.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    private void findViews() {
        confirmTime = (TextView) findViewById(R.id.confirm);
        cancelTime = (TextView) findViewById(R.id.cancel);
        tvTitle = (TextView) findViewById(R.id.title);
        backLayout = (LinearLayout) findViewById(R.id.backLayout);
        reserveEndPlaceLayout = (LinearLayout) findViewById(R.id.reserveEndPlaceLayout);
        pointCollectDriver = (LinearLayout) findViewById(R.id.pointCollectDriver);
        reserveStartPlaceLayout = (LinearLayout) findViewById(R.id.reserveStartPlaceLayout);
        reserveTimeLayout = (LinearLayout) findViewById(R.id.reserveTimeLayout);
        reserveSubmitLayout = (LinearLayout) findViewById(R.id.reserveSubmitLayout);
        if (car != null) {
            tvTitle.setText(getResources().getString(R.string.point_reserve_call));
        } else {
            tvTitle.setText(getResources().getString(R.string.reserve_call));
            pointCollectDriver.setVisibility(View.GONE);
        }
        reserveTimeText = (TextView) findViewById(R.id.reserveTimeText);
        reserveTimeText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        reserveDriverSign = (TextView) findViewById(R.id.reserveDriverSign);
        reserveDriverSign.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        reserveStartText = (TextView) findViewById(R.id.reserveStartText);
        reserveStartText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        reserveEndText = (TextView) findViewById(R.id.reserveEndText);
        reserveEndText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        driverNameTxt = (TextView) findViewById(R.id.driverNameTxt);
        driverNameTxt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        carCodeTxt = (TextView) findViewById(R.id.carCodeTxt);
        carCodeTxt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // Driver details are filled only when a car was passed, which matches the row being hidden
        // otherwise.
        if (car != null) {
            carCodeTxt.setText(car.getCarNo());
            driverNameTxt.setText(car.getDriverName());
        }

    }

    
    
    public void setListView(List<SuggestionResult.SuggestionInfo> suggestionList) {
       
       
    }

    private void setListeners() {

        reserveSubmitLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in order: network, time label, start label, end label. The first
                // that fails shows its toasts and stops the click.
                if (!myApp.isNetworkAvailable()) {
                    myApp.displayToast(getResources().getString(R.string.no_network));

                } else {
                    if (TextUtils.isEmpty(reserveTimeText.getText())) {
                        myApp.displayToast("请您选择预约打车日期！");
                        myApp.displayToast("请选择出发时间");
                    } else {
                        String startPlace = reserveStartText.getText().toString();
                        if (TextUtils.isEmpty(reserveStartText.getText())) {
                            myApp.displayToast("请您选择出发地");
                            myApp.displayToast("请输入出发地");
                        } else {
                            String endPlace = reserveEndText.getText().toString();
                            if (TextUtils.isEmpty(reserveEndText.getText())) {
                                myApp.displayToast("请您选择目的地");
                                myApp.displayToast("请输入目的地");
                            } else {
                                // Besides the labels, the stored time string must also be set. The
                                // shared order gets the normalised time before submitOrder reads
                                // it.
                                if (!CommMethod.isEmpty(reserveTimeStr) && !CommMethod.isEmpty(startPlace)
                                        && !CommMethod.isEmpty(endPlace)) {
                                    TaxiOrder curTaxiOrder = myApp.getCurTaxiOrder();
                                    curTaxiOrder.setUseTime(reserveTimeStr);
                                    submitOrder(curTaxiOrder);

                                }
                            }
                        }
                    }
                }
            }
        });

        reserveEndPlaceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 目的地点
                Intent i = new Intent(ReserveActivity.this, ReserveEndPlaceActivity.class);
                // Request codes 905, 906 and 907 are matched in onActivityResult. Changing one
                // here needs the same change there.
                startActivityForResult(i, 907);

            }
        });

        reserveStartPlaceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 出发地点
                Intent i = new Intent(ReserveActivity.this, ReserveStartPlaceActivity.class);
                startActivityForResult(i, 906);
            }
        });

        reserveTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 发车时间
                Intent i = new Intent(ReserveActivity.this, SelectTimeDialogActivity.class);
                startActivityForResult(i, 905);
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReserveActivity.this.finish();

            }
        });
    }

    /**
     * 发送预约申请，等待服务端响应前的加载条，超过一定时间自动取消
     */
    ProgressDialog dialog = null;

    /**
     * 显示对话框
     */
    protected void showProgressDialog() {
        dialog = ProgressDialog.show(ReserveActivity.this, null, "正在发送，请稍后…");
        // Back can dismiss the dialog. The cancel listener only closes it and leaves the upload
        // thread running.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();// 关闭对话框
            }
        });

        // Closes the dialog after 10 000 ms if nothing closed it earlier. Because
        // closeProgressDialog acts on the current field, a dialog shown again within those 10 s is
        // the one closed.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                System.out.println("10\ufffd\ufffd\u00fb\ufffd\u043b\u0638\ufffd\ufffd\ufffd\ufffd\u0631\ufffdloading 44");
                System.out.println("10秒没有回复，关闭loading");
                closeProgressDialog();
            }
        }, 10 * 1000);

    };

    /**
     * Setting the field to null lets the timeout, handleMessage and the receiver each call this
     * without dismissing twice.
     */
    protected void closeProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        // Every message closes the dialog, including codes not listed below.
        closeProgressDialog();
        switch (msg.what) {
            // 4001 finishes this screen and opens the waiting screen. 4003 and 20010 only show
            // toasts, and any other code is ignored.
            case 4001:
                finish();
                Intent i = new Intent(this, OrderWaitingActivity.class);
                startActivity(i);
                break;
            case 4003:
                myApp.displayToast("请您检查网络，重新预约！");
                myApp.displayToast("请求失败。");
                break;
            case 20010:
                myApp.displayToast("请您检查网络，重新登录预约！");
                myApp.displayToast("登录失败。");
                break;
        }
        // Returning false tells the Handler the message was not fully consumed, so its own
        // handleMessage also runs.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate. The receiver is registered once per
        // instance, so it is unregistered once here.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAXI_PASSENGER", "onActivityResult");
        // Under RESULT_OK the picker must supply data. A non-null data is read without a check.
        if (requestCode == 905) {
            if (resultCode == Activity.RESULT_OK) {

                String reservetime = data.getStringExtra("reservetime");
                Log.e("测试1", "reservetime==" + reservetime);
                if (!CommMethod.isEmpty(reservetime)) {

                    // 将选择的时间转换成日期
                    Date reserveDate = CommMethod.convertStrToDate(reservetime, "yyyy-MM-dd HH:mm");
                    // 在CurTaxiOrder中放入和存储的格式一致
                    reservetime = CommMethod.formatDate(reserveDate, "yyyy-MM-dd HH:mm");
                    reserveTimeStr = reservetime;
                    String reserveDateStr = CommMethod.getDateStr(reserveDate);
                    reserveTimeText.setText(reserveDateStr);

                }
            }
        } else if (requestCode == 906) {
            if (resultCode == Activity.RESULT_OK) {
                // Start and end pickers return no extras, so the labels copy the address from
                // MyApp's current order. That order must be non-null when the result arrives.
                reserveStartText.setText(myApp.getCurTaxiOrder().getStartAddr());

            }

        } else if (requestCode == 907) {
            if (resultCode == Activity.RESULT_OK) {
                reserveEndText.setText(myApp.getCurTaxiOrder().getEndAddr());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("TAXI_PASSENGER", "onResume");
        if (!TextUtils.isEmpty(reserveStartText.getText()) && !TextUtils.isEmpty(reserveEndText.getText())) {
            if (TextUtils.isEmpty(reserveTimeText.getText())) {

            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * 提交订单信息
     * 
     * @param taxiOrder
     */
    public void submitOrder(final TaxiOrder taxiOrder) {

        System.out.println("------submitOrder-----");
        // The start address is checked on the order itself, not on the label, so an order without
        // one shows the toasts and never starts the dialog or thread.
        if (CommMethod.isEmpty(taxiOrder.getStartAddr())) {
            myApp.displayToast("\ufffd\ufffd\u01f0\ufffd\ufffd\u03bb\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd\ufffd\ufffd\ufffd\u0236\ufffd\u03bb\ufffd\ufffd12");
            myApp.displayToast("当前无位置信息，请先定位。");
        } else {
            // 提交订单信息
            showProgressDialog();
            // Interrupting only signals the old thread. The old task may still finish and report
            // after the new one starts.
            if (thread != null && thread.isAlive()) {
                // 如果线程仍处于活动状态
                thread.interrupt(); // 就先中断，在启动
            }

            // 提交订单信息
            NewOrderTask newOrderTask = new NewOrderTask(this, reserveTimeStr);
            thread = new Thread(newOrderTask);
            thread.start();

            String endAddr = taxiOrder.getEndAddr();
            String endlatiStr = taxiOrder.getEndLat();
            String endlongtiStr = taxiOrder.getEndLng();
            // While the upload runs, a destination with a name and both coordinates is passed to
            // MyApp.compareLocalAddressForName, tagged "endAddr". A missing field skips this step
            // without affecting the upload.
            if (!CommMethod.isEmpty(endAddr) && !CommMethod.isEmpty(endlatiStr) && !CommMethod.isEmpty(endlongtiStr)) {

                AddressInfo addressInfo = new AddressInfo();
                addressInfo.setLati(endlatiStr);
                addressInfo.setLongi(endlongtiStr);
                addressInfo.setName(endAddr);
                addressInfo.setType("endAddr");
                myApp.compareLocalAddressForName(addressInfo);
            }

        }

    }

    private void initReceiver() {
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Any broadcast with this action closes the dialog and re-enables the submit row
                // before the result is examined.
                if (intent.getAction().equals("upload_order_success")) {
                    closeProgressDialog();
                    String result = intent.getStringExtra("result");
                    reserveSubmitLayout.setEnabled(true);

                    // "00" returns RESULT_OK with an empty intent and finishes. "01" and "02" show
                    // toasts and keep the screen open. Any other code only re-enables the submit
                    // row.
                    if (result.equals("00")) { // 提交订单成功
                        Intent data = new Intent();
                        ReserveActivity.this.setResult(Activity.RESULT_OK, data);
                        ReserveActivity.this.finish();
                    } else if (result.equals("01")) {
                        myApp.displayToast("\ufffd\ufffd\u02a7\ufffd\u0721\ufffd13");
                    } else if (result.equals("01")) {
                        myApp.displayToast("打车失败。");
                    } else if (result.equals("02")) { // 消息有误
                        myApp.displayToast("\ufffd\ufffd\u03e2\ufffd\ufffd\ufffd\ufffd14");
                        myApp.displayToast("消息有误。");
                    }
                }
            }
        };
    }

    /**
     * Takes no arguments, so it does not override Context.registerReceiver. The call below goes to
     * the framework two-argument version with the one action this screen listens for.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("upload_order_success");
        registerReceiver(receiver, filter);
    }

}
