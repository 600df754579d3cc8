/*
 * Lets the passenger redeem credits for a material item. It shows the item from the
 * "materialDetail" extra and, when logged in, the passenger's balance, pre-fills the recipient
 * name, phone and address from the current passenger, then sends the request on a background
 * thread through ExchangeCreditTask. onCreate creates the handler and reads the extra before
 * findViews, setListeners and processData, and processData depends on both the extra and myApp's
 * current passenger. Task results come back as Message codes to handleMessage on the main thread.
 * Code 20006 finishes with RESULT_OK; the other listed codes close the wait dialog and show a
 * toast, and 501 also refreshes the client detail when logged in.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.adapter.AdapterMaterial;
import com.elratia.android.taxi.passenger.custom_views.ClearEditText;
import com.elratia.android.taxi.passenger.entity.Material;
import com.elratia.android.taxi.passenger.entity.MaterialDetail;
import com.elratia.android.taxi.passenger.entity.PageList;
import com.elratia.android.taxi.passenger.task.ExchangeCreditTask;
import com.elratia.android.taxi.passenger.task.GetClientDetailTask;
import com.elratia.android.taxi.passenger.util.AsyncImageLoader;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.util.List;

public class ExchangeCreditActivity extends Activity implements Handler.Callback,Constant
{
	private TextView tvTitle;

	private AdapterMaterial adapterMaterial;
	private View moreView;
	private ListView listView;
	private Button moreBtn;
	private ProgressBar morePb;
	private TextView tvLoading;
	public ImageView imageView;
	/**
	 * Built in onCreate with this activity as its callback; getHandler exposes it so results reach
	 * handleMessage.
	 */
	Handler handler;
	private List<Material> list;
	private PageList pageList;
	TextView detailTxt;

	MyApp myApp;
	Button leftBtn;

	private TextView materialCreditTxt;
	private TextView materialNameTxt;
	private TextView balanceTxt;
	private ClearEditText receiverEdit;
	private ClearEditText mobileEdit;
	private ClearEditText marksEdit;
	private ClearEditText addressEdit;
	private LinearLayout backLayout;
	private LinearLayout duihuanLayout;

	InputMethodManager manager;
	
	private ProgressDialog dialog = null;
	Material material;
	/**
	 * Required: processData dereferences it straight after findViews, and it is passed whole to
	 * ExchangeCreditTask.
	 */
	MaterialDetail materialDetail = null;

	/**
	 * Only the latest exchange thread is kept; a live one is interrupted before a new request
	 * starts.
	 */
	Thread thread;

	private AsyncImageLoader loader;

	public Handler getHandler()
	{
		return handler;
	}

	public ExchangeCreditActivity()
	{
		// Obtained once at construction, before onCreate runs.
		loader = AsyncImageLoader.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_info);
		myApp = (MyApp) getApplication();
		handler = new Handler(this);

		materialDetail = (MaterialDetail) getIntent().getSerializableExtra("materialDetail");

		findViews();
		setListeners();
		processData();
	}

	private void findViews()
	{
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(getResources().getString(R.string.post_info_title));

		materialCreditTxt = (TextView) findViewById(R.id.materialCreditTxt);
		materialNameTxt = (TextView) findViewById(R.id.materialNameTxt);
		balanceTxt = (TextView) findViewById(R.id.balanceTxt);
		receiverEdit = (ClearEditText) findViewById(R.id.receiverEdit);
		mobileEdit = (ClearEditText) findViewById(R.id.mobileEdit);
		marksEdit = (ClearEditText) findViewById(R.id.marksEdit);
		addressEdit = (ClearEditText) findViewById(R.id.addressEdit);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		duihuanLayout = (LinearLayout) findViewById(R.id.duihuanLayout);
		imageView = (ImageView) findViewById(R.id.imageView);

		// The balance is filled in only for a logged-in passenger; otherwise balanceTxt keeps its
		// layout text.
		if (myApp.isLogin())
			balanceTxt.setText(myApp.getCurPassenger().getCredits());
		// Used by onTouchEvent to hide the soft keyboard.
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

	}

	private void processData()
	{
		System.out.println("" + materialDetail.getKingtouAmount());
		materialNameTxt.setText(materialDetail.getMaterialName());
		// The amount is shown only when it is non-null and not blank after trimming; otherwise the
		// field is set to "".
		materialCreditTxt.setText(materialDetail.getKingtouAmount() != null && materialDetail.getKingtouAmount().trim().length() != 0 ? materialDetail.getKingtouAmount() : "");
		receiverEdit.setText(myApp.getCurPassenger().getName());
		mobileEdit.setText(myApp.getCurPassenger().getPhoneNum());
		addressEdit.setText(myApp.getCurPassenger().getAddress());
	}

	protected void showProgressDialog()
	{
		dialog = ProgressDialog.show(this, null, "");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
			}
		});
	}

	private void setListeners()
	{
		backLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ExchangeCreditActivity.this.finish();
			}
		});

		duihuanLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String name = receiverEdit.getText().toString();
				String address = addressEdit.getText().toString();
				String mobile = mobileEdit.getText().toString();
				String marks = marksEdit.getText().toString();

				// Each field goes through two checks in order, name, then mobile, then address.
				// TextUtils.isEmpty shows a toast and returns, and a CommMethod.isEmpty hit shows
				// a toast and clears that field. Only when every check and the network test pass
				// does a request start.
				if (TextUtils.isEmpty(name))
				{
					myApp.displayToast("");
					return;
				} else if (CommMethod.isEmpty(name))
				{
					myApp.displayToast("");
					receiverEdit.setText("");
				} else if (TextUtils.isEmpty(mobile))
				{
					myApp.displayToast("");
					return;
				} else if (CommMethod.isEmpty(mobile))
				{
					myApp.displayToast("");
					mobileEdit.setText("");
				} else if (TextUtils.isEmpty(address))
				{
					myApp.displayToast("");
					return;
				}

				else if (CommMethod.isEmpty(address))
				{
					myApp.displayToast("");
					addressEdit.setText("");
				}

				else if (!myApp.isNetworkAvailable())
				{
					myApp.displayToast(getResources().getString(R.string.no_network));
				} else
				{
					// The dialog is shown before any old thread is interrupted. The task receives
					// this activity, the item detail and the four entered strings.
					showProgressDialog();
					if (thread != null && thread.isAlive())
					{
						thread.interrupt();
					}
					thread = new Thread(new ExchangeCreditTask(ExchangeCreditActivity.this, materialDetail, name, address, mobile, marks));
					thread.start();
				}
			}
		});

		receiverEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// An Enter key event is reported as handled, so its default handling is skipped.
				// Editor actions without a key event return false and proceed normally; the other
				// two fields use the same rule.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					return true;
				}
				return false;
			}
		});

		addressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					return true;
				}
				return false;
			}
		});

		marksEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
			{
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					return true;
				}
				return false;
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		// Success: an empty result Intent with RESULT_OK goes back to the caller before finishing.
		case 20006:
			Intent i = new Intent();
			setResult(Activity.RESULT_OK, i);
			finish();
			break;


		case 508:
			closeWaitDialog();
			myApp.displayToast("");
			break;

		case 4003:
			closeWaitDialog();
			myApp.displayToast("");
			break;
			
		case 505:
			closeWaitDialog();
			myApp.displayToast("");
			break;
			
		// Besides the toast, a logged-in passenger gets a GetClientDetailTask on its own untracked
		// thread; this is not stored in the thread field.
		case 501:
			closeWaitDialog();
			myApp.displayToast("");
			if(myApp.isLogin())
			{
				new Thread(new GetClientDetailTask(ExchangeCreditActivity.this,"")).start();
			}
			break;
			
		case 502:
			closeWaitDialog();
			myApp.displayToast("");
			break;
			
		case 202:
			closeWaitDialog();
			myApp.displayToast("");
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Unlike showProgressDialog, cancelling this dialog also finishes the activity. Both methods
	 * write the same dialog field, so closeWaitDialog dismisses whichever one is showing.
	 */
	protected void showWaitDialog(String initText)
	{
		dialog = ProgressDialog.show(this, null, initText);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				ExchangeCreditActivity.this.finish();
			}
		});
	}

	protected void closeWaitDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onResume()
	{
		// Drops the cached list on every resume, before the superclass call.
		list = null;
		super.onResume();
	}

	/**
	 * Builds a zero-padding custom dialog from the jindou_dialog layout; tapping its confirmLayout
	 * dismisses it.
	 */
	public void showDialog()
	{
		LayoutInflater layoutInflater = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View menuView = layoutInflater.inflate(R.layout.jindou_dialog, null);
		LinearLayout confirmLayout = (LinearLayout) menuView.findViewById(R.id.confirmLayout);
		final AlertDialog customDialog = builder.create();
		customDialog.setView(menuView, 0, 0, 0, 0);

		confirmLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A touch-down that no view consumed hides the soft keyboard, but only when a focused view
		// with a window token exists; otherwise the event passes straight to the superclass.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (getCurrentFocus() == null || getCurrentFocus().getWindowToken() == null)
			{
				return super.onTouchEvent(event);
			}
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}
}
