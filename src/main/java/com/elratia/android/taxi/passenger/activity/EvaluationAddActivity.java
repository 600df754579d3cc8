/*
 * Shows the driver of a finished taxi order and lets the passenger pick a good, general or bad
 * rating, add optional text and submit it on a background thread through EvaluationAddTask. The
 * order arrives as the serializable "orderDetail" extra. findViews must run before setListeners,
 * because the listeners use the orderId and taxiOrder that it reads. The task reports back through
 * the handler from getHandler(), so handleMessage runs on the main thread: it closes the progress
 * dialog and, on success, returns RESULT_OK and finishes. An order that already carries a
 * passenger comment gets a disabled submit button labelled with a thank-you text.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.task.EvaluationAddTask;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

public class EvaluationAddActivity extends Activity implements Constant, Handler.Callback
{
	private LinearLayout							backLayout;
	private TextView								tvTitle;

	private LinearLayout							callDriverImage;
	private Button									goodBtn;
	private Button									generalBtn;
	private Button									badBtn;
	private LinearLayout							goodLayout;
	private LinearLayout							generalLayout;
	private LinearLayout							badLayout;

	private Button									submitBtn;
	private Button									shareBtn;

	private TextView								carCodeTv;
	private TextView								driverNameTv;
	private TextView								goodCountTv;
	private EditText								evaluationET;

	private MyApp									myApp;
	private TaxiOrder								taxiOrder;
	private Handler									handler;
	/**
	 * Rating code passed to EvaluationAddTask: "good", "" for general or "miss" for bad, set by
	 * the three layout listeners. It starts as "good", so submitting without tapping any rating
	 * sends a good rating.
	 */
	private String									evaluation	= "good";

	/**
	 * Holds only the latest submission thread; evaluationAdd interrupts it if it is still alive
	 * before starting another.
	 */
	Thread											thread;
	ProgressDialog									dialog		= null;

	private TaxiOrder								orderDetail;
	private Driver									driver;
	private String									orderId;

	public Handler getHandler()
	{
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.evaluation_add);

		myApp = (MyApp) getApplication();
		// Created in onCreate on the main thread, so the Handler uses the main looper and task
		// messages reach handleMessage on the UI thread.
		handler = new Handler(this);

		findViews();
		setListeners();
	}

	private void findViews()
	{
		if (getIntent() != null)
		{
			taxiOrder = (TaxiOrder) getIntent().getSerializableExtra("orderDetail");
		}

		callDriverImage = (LinearLayout) findViewById(R.id.callDriverImage);
		callDriverImage.setVisibility(View.GONE);

		tvTitle = (TextView) findViewById(R.id.title);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		tvTitle.setText(getResources().getString(R.string.evaluation_add_title));

		goodBtn = (Button) findViewById(R.id.goodBtn);
		generalBtn = (Button) findViewById(R.id.generalBtn);
		badBtn = (Button) findViewById(R.id.badBtn);

		goodLayout = (LinearLayout) findViewById(R.id.goodLayout);
		generalLayout = (LinearLayout) findViewById(R.id.generalLayout);
		badLayout = (LinearLayout) findViewById(R.id.badLayout);

		submitBtn = (Button) findViewById(R.id.submitBtn);
		shareBtn = (Button) findViewById(R.id.shareBtn);

		carCodeTv = (TextView) findViewById(R.id.carCodeTv);
		driverNameTv = (TextView) findViewById(R.id.driverNameTv);
		goodCountTv = (TextView) findViewById(R.id.goodCountTv);

		evaluationET = (EditText) findViewById(R.id.evaluationET);

		getIntent().getExtras();

		// taxiOrder is dereferenced here, so the "orderDetail" extra is required; the orderId read
		// here is used by both the back and submit listeners.
		driver = taxiOrder.getDriver();
		orderId = taxiOrder.getOrderId();
		Log.e("/8/", "orderId ==" + orderId);
		if (driver != null)
		{
			carCodeTv.setText(driver.getCarCode());
			driverNameTv.setText(driver.getDriverName());
			goodCountTv.setText(driver.getGoodCount() + "");
		}
		if (driver != null)
		{
			carCodeTv.setText(driver.getCarCode());
			driverNameTv.setText(driver.getDriverName());
			goodCountTv.setText(driver.getGoodCount() + "");
		}
		// A non-null stored comment means the order was already rated, and the label follows the
		// stored code: "good" gets the good-review thanks, "" gets the general thanks, and
		// anything else, such as "miss", gets a plain thanks. The button is then grayed and
		// disabled so the order cannot be rated again.
		if (taxiOrder.getFromPassengerCommentText() != null)
		{
			String commentText = taxiOrder.getFromPassengerCommentText();
			if (commentText.equals("good"))
			{
				commentText = "感谢您的好评，欢迎您再次使用星途打车！";
			} else if (commentText.equals(""))
			{
				commentText = "感谢您的评价，我们会继续提升服务水平！";
			} else
			{
				commentText = "感谢您的评价！";
			}
			submitBtn.setText(commentText + "");
			submitBtn.setBackgroundResource(R.color.gray_color);
			submitBtn.setEnabled(false);
		}
	}

	private void setListeners()
	{
		backLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Clears the app-wide last order id only when it matches this order, so a
				// different stored id is left in place; orderId must be non-null here.
				String lastorderid = myApp.getLastOrderId();
				if (lastorderid != null && orderId.equals(lastorderid))
				{
					myApp.setLastOrderId(null);
				}
				EvaluationAddActivity.this.finish();
			}
		});
		callDriverImage.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				callDriver(taxiOrder.getDriver().getTel());
			}
		});
		goodLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each rating listener shows only its own button and hides the other two, so
				// exactly one rating is marked as selected.
				evaluation = "good";
				goodBtn.setVisibility(View.VISIBLE);
				generalBtn.setVisibility(View.GONE);
				badBtn.setVisibility(View.GONE);
			}
		});

		generalLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				evaluation = "";
				goodBtn.setVisibility(View.GONE);
				generalBtn.setVisibility(View.VISIBLE);
				badBtn.setVisibility(View.GONE);
			}
		});

		badLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				evaluation = "miss";
				goodBtn.setVisibility(View.GONE);
				generalBtn.setVisibility(View.GONE);
				badBtn.setVisibility(View.VISIBLE);
			}
		});

		submitBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				evaluationAdd();
			}
		});

		shareBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// The shared text is the api_http_url resource with a fixed apk path appended. It
				// is offered through the system chooser as plain text.
				String hostUrl = getResources().getString(R.string.api_http_url);
				String content = hostUrl + "/taxi_passenger/taxi_passenger_xingtu.apk";
				Log.e("", "content ==" + content);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, content);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, EvaluationAddActivity.this.getTitle()));
			}
		});

	}

	private void evaluationAdd()
	{
		// The checks run in order: network first, then an empty orderId. A task starts only when
		// both pass.
		if (!myApp.isNetworkAvailable())
		{
			Log.e("#1", "#1");
			myApp.displayToast(getResources().getString(R.string.no_network));
		} else if (CommMethod.isEmpty(orderId))
		{
			Log.e("#2", "#2");
			myApp.displayToast("11");
		} else
		{
			// interrupt only signals the old thread, so an earlier task may still post its result
			// after the new one starts.
			if (thread != null && thread.isAlive())
			{
				thread.interrupt();
			}
			showProgressDialog();
			Log.e("#3", "#3");

			// Appending "" turns the Editable into a String before it is handed to the task.
			thread = new Thread(new EvaluationAddTask(this, evaluation, evaluationET.getText() + "", orderId));
			thread.start();
		}
	}

	protected void showProgressDialog()
	{
		// Cancelling only dismisses the dialog; the submission thread keeps running, and its
		// message still reaches handleMessage.
		dialog = ProgressDialog.show(this, null, "正在提交，请稍后…");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
			}
		});
	}

	protected void closeProgressDialog()
	{
		// Clearing the field after dismissing makes repeated calls do nothing, since handleMessage
		// calls this for every message.
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Returns the argument unchanged when it equals the password_hint string. Otherwise it returns
	 * a string built by appending to temp once per character.
	 */
	protected String echoPassword(String password)
	{
		String passwordHint = getResources().getString(R.string.password_hint);
		if (!password.equals(passwordHint))
		{
			String temp = "";
			for (int i = 0; password != null && i < password.length(); i++)
			{
				temp += "";
			}
			password = temp;
		}
		return password;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}

	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Shows the number in a confirmation dialog. The positive button starts an ACTION_CALL intent
	 * and the negative one only dismisses. It is reached only from callDriverImage, which
	 * findViews hides.
	 */
	public void callDriver(final String tel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(EvaluationAddActivity.this);
		builder.setMessage(tel + "");
		builder.setTitle("");
		builder.setPositiveButton("拨打", new android.content.DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("" + tel));
				startActivity(intent);
			}
		});

		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// The dialog is closed for every message, including codes that fall into default.
		closeProgressDialog();

		switch (msg.what)
		{

		// 4001 is the success code: the caller receives RESULT_OK before this screen finishes.
		case 4001:
			setResult(RESULT_OK);
			EvaluationAddActivity.this.finish();
			break;

		case 4003:
			myApp.displayToast("");
			break;
			
		case 20010:
			myApp.displayToast("");
			break;

		default:

			break;
		}

		// Returning false lets the Handler also run its own handleMessage after this callback.
		return false;
	}

}
