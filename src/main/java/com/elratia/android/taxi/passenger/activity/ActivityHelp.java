/*
 * Shows a menu screen whose entries open other screens, start a phone call, or check for and
 * download a new app version. Account, statistics and the version check first require a non-zero
 * passenger id; otherwise the user is sent to registration. A version check starts a 10-second
 * timer, runs ChkNewEditionTask on its own thread and shows a cancelable progress dialog, with
 * outcomes arriving as messages handled in handleMessage. A download runs on a worker thread in
 * downloadFile, which posts progress codes through sendMsg so the main thread can drive the
 * progress bar. The main thread then either installs the file or offers a retry. fileSize,
 * downLoadFileSize and bTimeOut are written off the main thread and read in handleMessage.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.ChkNewEditionTask;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityHelp extends Activity implements Constant, Handler.Callback{
	private LinearLayout btnAccount;
	private Button btnReturn;
	private TextView tvTitle;
	private LinearLayout btnGuide;
	private LinearLayout settings;
	private LinearLayout btnAbout;
	private LinearLayout btnChkNewEdition;
	private LinearLayout btnCallOrder;
	private LinearLayout btnStatistics;
	
	private Handler handler;
	private MyApp myApp;
	private ProgressDialog progressDialog;
	/**
	 * Set to true by the countdown timer or by cancelling the check dialog, and reset to false on
	 * each check click; while true, handleMessage drops the check results instead of showing them.
	 */
	private boolean bTimeOut = false;
	
	
	/**
	 * Holds the Content-Length reported by the connection; it is set by the download thread before
	 * READY_TO_DOWNLOAD is sent, and it becomes the progress bar's maximum.
	 */
	private int fileSize;//文件大小
	/**
	 * Bytes written so far, advanced by the download thread after each read and shown by the main
	 * thread on each DOWNLOADING message.
	 */
	private int downLoadFileSize;//已经下载的文件大小
	private String filename;//文件名
	private ProgressDialog pb;//下载进度条
	/**
	 * Message codes used by sendMsg; the error and timeout codes are negative.
	 */
	private static final int DOWNLOAD_ERROR = -1231;//下载新版本异常标志
	private static final int READY_TO_DOWNLOAD = 1230;//通知用户开始下载
	private static final int DOWNLOADING = 1231;//下载中
	private static final int DOWLOAD_DONE = 1232;//下载完成
	private static final int TIME_OUT = -1232;//检查新版本超时
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		this.myApp = (MyApp)getApplication();
		this.handler = new Handler(this);
		
		findViews();
		tvTitle.setText(getResources().getString(R.string.seen_more));
		setListeners();
	}
	
	private void setListeners() {
		btnReturn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A passenger id of 0 counts as not registered: this screen closes and
				// registration opens, with the extra naming this activity to return to.
				if(myApp.getPassengerId() == 0){
					myApp.displayToast("");
					
					finish();
					
					Intent i = new Intent(ActivityHelp.this, ActivityRegister.class);
					i.putExtra("register_return_url", "ActivityHelp");
					startActivity(i);
				}else{
					Intent i = new Intent(ActivityHelp.this, ActivityAccount.class);
					startActivity(i);
				}
			}
		});
		
		
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityHelp.this, ActivitySettings.class);
				startActivity(i);				
			}
		});
		
		btnStatistics.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myApp.getPassengerId() == 0){
					myApp.displayToast("");
					
					finish();
					
					Intent i = new Intent(ActivityHelp.this, ActivityRegister.class);
					i.putExtra("register_return_url", "ActivityHelp");
					startActivity(i);
				}else{
					Intent i = new Intent(ActivityHelp.this, ActivityStatistics.class);
					startActivity(i);
				}
			}
		});
		
		btnGuide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityHelp.this, ActivityGuide.class);
				startActivity(i);				
			}
		});
		
		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityHelp.this, ActivityAbout.class);
				startActivity(i);
			}
		});
		
		btnChkNewEdition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myApp.getPassengerId() == 0){
					myApp.displayToast("");
					
					finish();
					
					Intent i = new Intent(ActivityHelp.this, ActivityRegister.class);
					i.putExtra("register_return_url", "ActivityHelp");
					startActivity(i);
					return;
				}
				
				// With no socket in myApp the check stops here, before the timer or thread is
				// started.
				if(myApp.socket == null){
					myApp.displayToast("");
					return;
				}
				
				// Because handler messages are handled on the main thread, which is busy running
				// this click, no result can be handled before showProgressDialog has returned.
				bTimeOut = false;
				startCountdown();	
				startCheckNewEdition();
				showProgressDialog();	
			}
		});
		
		btnCallOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog4Phone();
			}
		});
	}
	
	/**
	 * 弹出对话框让用户确认是否用电话叫车
	 */
	public void alertDialog4Phone(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("");
		builder.setTitle("");
		builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// ACTION_CALL dials at once rather than only opening the dialer.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(""));
				startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	protected void startCheckNewEdition(){
		new Thread( new ChkNewEditionTask(this)).start();
	}
	
	/**
	 * Any earlier dialog is closed first so that repeated clicks do not leave one behind without a
	 * reference.
	 */
	protected void showProgressDialog() {
		// 处理窗口不消失问题
		closeProgressDialog();
		// 显示窗口
		progressDialog = ProgressDialog.show(this, null,
				"");
		progressDialog.setCancelable(true);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						// Marks the check as abandoned so that a result arriving later is ignored.
						bTimeOut = true;
					}
				});
	}
	
	private void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}
	
	protected void startCountdown(){
		// One-shot timer firing on its own thread after 10 * 1000 = 10000 ms; it is scheduled
		// regardless of whether a result arrives sooner.
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				bTimeOut = true;				
				sendMsg(TIME_OUT);
			}
		}, 10* 1000);
	}
	
	private void findViews() {
		tvTitle = (TextView)this.findViewById(R.id.title);
		btnReturn = (Button)this.findViewById(R.id.btn);
		btnAccount = (LinearLayout)this.findViewById(R.id.btn_account);
		btnCallOrder = (LinearLayout)this.findViewById(R.id.btn_call_order);
		settings = (LinearLayout)this.findViewById(R.id.settings);
		btnGuide = (LinearLayout)this.findViewById(R.id.btn_guide);
		btnAbout = (LinearLayout)this.findViewById(R.id.btn_about);
		btnChkNewEdition = (LinearLayout)this.findViewById(R.id.btn_chk_new_edition);
		btnStatistics = (LinearLayout)this.findViewById(R.id.btn_statistics);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	public void share() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);  
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.share)));
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every message, including each download progress message, first closes the check dialog.
		this.closeProgressDialog();
		switch (msg.what) {
		
		// Codes 15, 16, 27 and 28 are never sent by sendMsg here, so they arrive through the
		// handler exposed by getHandler. Each is acted on only while bTimeOut is false, and 16
		// leads to alertNewEdition.
		case 15:
			if(this.bTimeOut){				
			}else{
				this.myApp.displayAlertDialog("");
			}
			break;
		case 16:
			if(this.bTimeOut){
			}else{
				alertNewEdition();
			}
			break;
		case 27:	
			if(this.bTimeOut){
			}else{
				this.myApp.displayAlertDialog("");				
			}
			break;
		case 28:
			if(this.bTimeOut){
			}else{
				String appName = getResources().getString(R.string.app_name);
				this.myApp.displayAlertDialog("\ufffd\ufffd\ufffd" + appName + "");
			}
			break;
		case READY_TO_DOWNLOAD:
			this.myApp.displayToast("");
			// The bar's maximum is fileSize, already set by downloadFile. It is not cancelable, so
			// it stays until DOWLOAD_DONE or DOWNLOAD_ERROR.
			pb = new ProgressDialog(ActivityHelp.this);
			pb.setMax(fileSize);
			pb.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pb.setTitle("");
			pb.setCancelable(false);
			pb.show();
			break;
		case DOWNLOADING:
			if(pb != null){
				pb.setProgress(downLoadFileSize);
			}
			// Percentage for the log, computed as 51200 * 100 / 204800 = 25. fileSize is positive
			// here because downloadFile only reads the stream after that check.
			int result = downLoadFileSize * 100 / fileSize;
			System.out.println(result);
			break;
		case DOWLOAD_DONE:
			if(pb != null){
				pb.dismiss();
			}
			System.out.println("myApp.isNewEditionDownloadedSuc():"+this.myApp.isNewEditionDownloadedSuc());
			// Installs when myApp reports the download succeeded; otherwise asks whether to
			// download again.
			if(this.myApp.isNewEditionDownloadedSuc()){
				this.myApp.startInstall();
			}else{
				alertDownloadAgain();
			}
			break;
		case DOWNLOAD_ERROR:
			if(pb != null){
				pb.dismiss();
			}
			alertDownloadAgain();
			break;
		// A timeout does nothing beyond closing the dialog at the top of this method.
		case TIME_OUT:
			if(this.bTimeOut){
				
			}else{
				
			}
			break;
		}
		return false;
	}
	
	/**
	 * 下载异常后 再次下载
	 */
	private void alertDownloadAgain(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.download_again_hint));
		builder.setTitle("");
		builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Retry starts a fresh download thread, which overwrites the same local file.
				startDownloadNewEdition();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	public Handler getHandler() {
		return handler;
	}

	
	/**
	 * 询问用户说发现新版本 是否要下载更新
	 */
	private void alertNewEdition(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.new_edition_hint));
		builder.setTitle("");
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Builds the local path from the last URL segment under the external storage root;
				// a URL ending in "/dl/taxi.apk" gives "<root>/taxi.apk".
				String url = ActivityHelp.this.myApp.getRemoteUpdateVersionAddress();
				String filename = url.substring(url.lastIndexOf("/")+1);
				String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
				filename = baseDir + File.separator + filename;
				//设置新版本文件的本地路径
				ActivityHelp.this.myApp.setLocalhostFilePath(filename);
				
				// The path is stored before myApp is asked whether the download succeeded, so when
				// it already reports success the install starts without a new download.
				if(ActivityHelp.this.myApp.isNewEditionDownloadedSuc()){
					ActivityHelp.this.myApp.startInstall();
				}else{
					startDownloadNewEdition();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	protected void startDownloadNewEdition() {
		// Network I/O runs on a worker thread, since Android rejects it on the main thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String url = ActivityHelp.this.myApp.getRemoteUpdateVersionAddress();
				System.out.println(""+url);
				ActivityHelp.this.downloadFile(url);
			}
		});
		thread.start();
	}	

	public void downloadFile(String url) {
		try {
			// With no "/" in the URL, lastIndexOf gives -1, so the whole string becomes the file
			// name.
			filename = url.substring(url.lastIndexOf("/") + 1);
			System.out.println("filename:"+filename);
			InputStream is;
			URL myURL = new URL(url);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			is = conn.getInputStream();

			// getContentLength returns -1 when the length is unknown; any value of 0 or less is
			// reported as a download error.
			this.fileSize = conn.getContentLength();
			Log.i("value", "length = " + fileSize);
			if (fileSize <= 0) {
				Log.d("TAXI_PASSENGER", "");
				sendMsg(DOWNLOAD_ERROR);
			} else {
				if (is == null) {
					Log.d("TAXI_PASSENGER", "stream is null");
					sendMsg(DOWNLOAD_ERROR);
				} else {
					String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
					filename = baseDir + File.separator + filename;
					System.out.println(""+filename);
					//设置新版本文件的本地路径
					this.myApp.setLocalhostFilePath(filename);
					
					File file = new File(filename);
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int numread;
					// The counter is reset before READY_TO_DOWNLOAD so that a retry starts the bar
					// from zero.
					this.downLoadFileSize = 0;
					// 第一次进入提问用户开始下载
					sendMsg(READY_TO_DOWNLOAD);
					while ((numread = is.read(buf)) != -1) {	
						fos.write(buf, 0, numread);
						downLoadFileSize += numread;
						// One message is posted per read of up to 1024 bytes, so a 200 KB file
						// posts about 200 progress messages.
						sendMsg(DOWNLOADING);
					}// endwhile
					fos.close();
					sendMsg(DOWLOAD_DONE);
					is.close();
				}
			}

		} catch (IOException e) {
			sendMsg(DOWNLOAD_ERROR);
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送消息
	 * 
	 * @param flag
	 */
	private void sendMsg(int flag) {
		// Callable from any thread; the message is handled on the main thread, where the handler
		// was created in onCreate.
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
}
