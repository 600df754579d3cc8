/*
 * Shows the details of an app update passed in as a serialized Version extra and, if the user
 * accepts, downloads the file to external storage on a worker thread. The worker sends message
 * codes to a Handler built on this activity. handleMessage, on the main thread, turns those codes
 * into a toast, progress-bar updates, an error dialog, or a hand-off to MyApp to check and install
 * the file. The worker writes downLoadFileSize and fileSize, and handleMessage reads them. The
 * cancel button sets cancelDownload on the UI thread, and the worker polls it between reads.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.Version;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Because the Handler is built with this activity as its Callback, messages sent from the download
 * thread are handled here on the thread that created the Handler.
 */
public class NewVersionActivity extends Activity implements Constant, Handler.Callback {
	private Version version;
	private MyApp myApp;
	private LinearLayout notUpdateLayout;
	private LinearLayout updateLayout;
	
	private LinearLayout btnLayout; //更新/不更新按钮层
	private LinearLayout downloadingLayout;
	
	private TextView versionText;
	private TextView sizeText;
	private TextView updateMsgText;
	private Button cancelBtn;
	
	private ProgressBar downloadProgressBar;
	private TextView percentText;
	
	/*** 消息定义 **/
	private static final int DOWNLOADING = 1231;
	/**
	 * These codes are sent only through sendMsg and are told apart only by the switch in
	 * handleMessage, so each value must stay distinct.
	 */
	private static final int DOWNLOAD_ERROR = -1231;
	private static final int DOWLOAD_DONE = 1232;
	private static final int TIME_OUT = -1232;
	private static final int READY_TO_DOWNLOAD = 1230;
	private Handler handler;
	/**	根据apk的名字来创建文件时 **/
	private String filename;
	
	/**
	 * The download loop checks this before every read. Once it is true, the loop deletes the
	 * partial file and exits without reporting completion.
	 */
	private boolean cancelDownload = false;
	
	/**
	 * Running count of bytes written so far, reset to zero before each download; handleMessage
	 * divides it by fileSize.
	 */
	private int downLoadFileSize;
	
	private int fileSize;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.new_version);
        myApp = (MyApp) getApplication();
        // The Handler is created here, before any listener can start a download, so it is tied to
        // the main thread's looper.
        handler = new Handler(this);
        findViews();
        setListeners();
	}
	
	private void findViews() {
		versionText = (TextView) findViewById(R.id.versionText);
		sizeText = (TextView) findViewById(R.id.sizeText);
		updateMsgText = (TextView) findViewById(R.id.updateMsgText);
		notUpdateLayout = (LinearLayout) findViewById(R.id.notUpdateLayout);
		updateLayout = (LinearLayout) findViewById(R.id.updateLayout);
		btnLayout = (LinearLayout) findViewById(R.id.btnLayout);
		
		downloadingLayout = (LinearLayout) findViewById(R.id.downloadingLayout);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		
		downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
		
		percentText = (TextView) findViewById(R.id.percentText);
		
		// When the extra is missing, the three text views keep whatever the layout defines.
		version = (Version) this.getIntent().getSerializableExtra("version");
		if(version != null) {
			versionText.setText(version.getVersionNo());
			updateMsgText.setText(version.getIntroductions());
			sizeText.setText(version.getFileSize());
		}
	}
	
	private void setListeners() {
		notUpdateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		updateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the button row before starting stops the update row from being tapped
				// again and starting a second download thread.
				btnLayout.setVisibility(View.GONE);
				downloadingLayout.setVisibility(View.VISIBLE);
				startDownloadNewEdition();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelDownload = true;
				finish();
			}
		});
	}
	
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
	/**
	 * 下载新版本
	 */
	protected void startDownloadNewEdition() {
		// A null URL starts no thread, and the downloading layout stays on screen with no
		// progress.
		if (version.getDownloadHttp() != null) {
			// The network and file work runs off the main thread, which Android does not allow to
			// do network I/O.
			new Thread(new Runnable() {
				public void run() {
					String url = version.getDownloadHttp();
					System.out.println("" + url);
					downloadFile(url);
				}
			}).start();
		}
	}
	/** 可以下载指定地址的文件 */
	public void downloadFile(String url) {
		try {
			// The local name is the last path segment, so a URL ending in /dir/app.apk gives
			// app.apk. A URL with no slash gives index -1 + 1 = 0, which keeps the whole string.
			filename = url.substring(url.lastIndexOf("/") + 1);
			System.out.println("filename:" + filename);
			URL myURL = new URL(url);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			fileSize = conn.getContentLength();
			Log.i("value", "length = " + fileSize);

			// getContentLength returns -1 when the length is unknown, so such responses are
			// reported as errors. This check also means DOWNLOADING is never sent while fileSize
			// is zero.
			if (fileSize <= 0) {
				Log.d("TAXI_PASSENGER", "");
				this.sendMsg(DOWNLOAD_ERROR);
			} else {
				if (is == null) {
					Log.d("TAXI_PASSENGER","stream is null");
					this.sendMsg(DOWNLOAD_ERROR);					
				} else {
					// 把数据存入路径+文件名
					String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
					filename = baseDir + File.separator + filename;
					System.out.println("" + filename);
					// The full path is stored in MyApp before any bytes are written.
					myApp.setLocalhostFilePath(filename);
					
					File file = new File(filename);
					FileOutputStream fos = new FileOutputStream(file);
					// 代表已得到的数据长度
					byte buf[] = new byte[1024];
					downLoadFileSize = 0;
					this.sendMsg(READY_TO_DOWNLOAD);
					do {
						// 循环读取
						if(this.cancelDownload){
							System.out.println("");
							file.delete();
							break;//停止下载
						}
						
						// read returns between 1 and 1024 bytes, or -1 at the end of the stream,
						// which ends the loop.
						int numread = is.read(buf);
						if (numread == -1) {
							break;
						}
						fos.write(buf, 0, numread);
						downLoadFileSize += numread;
						// 更新进度条
						this.sendMsg(DOWNLOADING);
					} while (true);
					
					if(!this.cancelDownload){
						this.sendMsg(DOWLOAD_DONE);
					}
					is.close();
				}
			}
		} catch (IOException e) {
			// Any IOException during connect, file creation or reading ends the download with the
			// error dialog.
			this.sendMsg(DOWNLOAD_ERROR);
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case READY_TO_DOWNLOAD:
			myApp.displayToast("");
			break;
		case DOWNLOADING:// 下载状态的msg
			// The percentage uses integer division, for example 512000*100/2048000 = 25. Both
			// fields were last written by the worker thread.
			int result = downLoadFileSize*100 / fileSize;
			System.out.println(result);
			this.refreshProgress(result);
			break;
		case DOWNLOAD_ERROR:
			myApp.displayAlertDialog("");
			break;
		case DOWLOAD_DONE:
			// The bar is set to 100 explicitly, because the last chunk's integer percentage may
			// have been rounded down.
			this.refreshProgress(100);
			if(myApp.isNewEditionDownloadedSuc()){
				myApp.startInstall();
			}else{
				myApp.displayAlertDialog("");
			}
			break;
		default:
			break;
		}
		// Returning false tells Handler the message was not consumed, so its own handleMessage
		// also runs.
		return false;
	}
	
	public void refreshProgress(int progress){
		downloadProgressBar.setProgress(progress);
		percentText.setText(progress+"%");
	}
	
	/**
	 * Chooses the unit by a 1 MiB threshold. For example, 1048575 bytes goes to the integer branch
	 * as 1048575/1024 = 1023, while 1048576 goes to the double branch as 1.0.
	 */
	public String formatDataSize(int size) {
		String ret = "";
		if (size < (1024 * 1024)) {
			ret = String.format("", size / 1024);
		} else {
			ret = String.format("", size / (1024.0 * 1024));
		}
		return ret;
	}
}
