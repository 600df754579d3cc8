/*
 * Fetches the audio of an incoming chat voice message, saves it in the app's private storage and
 * records it like a text message. run takes the file id from the message body and downloads the
 * bytes. It writes them to files/voice/<id>.amr, then branches on whether the conversation with
 * the sender is open. If it is open, the message is added to myApp.listMsg, saved as read, and a
 * new-message broadcast goes out. If not, it is saved as unread, the chat list is updated, and an
 * alert or notification follows. A failed download or write returns before anything is saved, so
 * no stored message points at a file that was never written. The MyApp fields listMsg,
 * userNameCurrentTalkingTo and currentActivity are read and changed from this worker thread.
 */
package com.elratia.android.taxi.passenger.util;

import android.text.format.Time;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.androidpn.client.Constants;
import com.elratia.android.taxi.passenger.im.ActivityFormClient;
import com.elratia.android.taxi.passenger.im.Msg;
import com.elratia.android.taxi.passenger.im.ServiceIm;
import com.elratia.android.taxi.passenger.im.TimeRender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.packet.Message;

/**
 * 下载收到的语音消息（消息正文为 "--*" + 语音文件编号）：get_voice.faces?fileId=
 * 存为本地文件后像文字消息一样入库：正在和对方聊天 → 加入聊天界面并广播；否则未读 + 通知
 */
public class TaskDownloadVoice implements Runnable, Constant {

	private ServiceIm serviceIm;
	private MyApp myApp;
	private Time time;
	private Message message;
	private String fromUserPhone;
	private String fromUserType;
	private int userId;

	public TaskDownloadVoice(ServiceIm serviceIm, Time time, Message message, String fromUserPhone,
			String fromUserType, int userId) {
		this.serviceIm = serviceIm;
		this.myApp = (MyApp) serviceIm.getApplication();
		this.time = time;
		this.message = message;
		this.fromUserPhone = fromUserPhone;
		this.fromUserType = fromUserType;
		this.userId = userId;
		Log.d("TAXI_PASSENGER", "Thread TaskDownloadVoice started...");
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			// The first three characters of the body are dropped and the rest trimmed. A body
			// shorter than three characters throws StringIndexOutOfBoundsException, which is not
			// caught here.
			String fileId = message.getBody().substring(3).trim();
			HttpClient httpclient = new DefaultHttpClient();
			String url = serviceIm.getResources().getString(R.string.api_http_url);
			url += "/taxi_passenger/get_voice.faces?fileId=" + fileId;
			Log.d("TAXI_PASSENGER", "url:" + url + " userId:" + userId);
			File voiceFile;
			try {
				// A custom handler is used instead of BasicResponseHandler because the body is
				// binary. A status of 300 or above, or a reply with no entity, throws IOException
				// and ends the run early.
				byte[] data = httpclient.execute(new HttpGet(url), new org.apache.http.client.ResponseHandler<byte[]>() {
					@Override
					public byte[] handleResponse(org.apache.http.HttpResponse response) throws IOException {
						if (response.getStatusLine().getStatusCode() >= 300 || response.getEntity() == null) {
							throw new IOException("voice download failed: " + response.getStatusLine());
						}
						return EntityUtils.toByteArray(response.getEntity());
					}
				});
				File dir = new File(serviceIm.getFilesDir(), "voice");
				// The result of mkdirs is ignored; if the directory is missing, FileOutputStream
				// throws and the IOException path returns.
				dir.mkdirs();
				// Every character other than word characters, '.' and '-' becomes '_'. For example
				// "a/b" becomes "a_b.amr". The name therefore has no path separator and always
				// lands in the voice directory.
				voiceFile = new File(dir, fileId.replaceAll("[^\\w.-]", "_") + ".amr");
				FileOutputStream out = new FileOutputStream(voiceFile);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			String path = voiceFile.getAbsolutePath();
			// The same millisecond timestamp is stored as text in Msg and as a long in
			// saveMessage.
			long timeLong = time.toMillis(false);
			// Null and empty names are excluded first because contains("") is always true and
			// would treat every sender as the open conversation.
			if (myApp.userNameCurrentTalkingTo != null && !myApp.userNameCurrentTalkingTo.equals("")
					&& message.getFrom().contains(myApp.userNameCurrentTalkingTo)) {
				// 正在和对方聊天
				myApp.listMsg.add(new Msg(0, fromUserPhone, path, TimeRender.getDate(time), "IN", true, false,
						timeLong + ""));
				myApp.saveMessage(Constants.IN_COMMING, fromUserPhone, fromUserType, Constants.MSG_TYPE_VOICE, path,
						Constants.UN_READ_FALSE, timeLong);
				serviceIm.sendNewMessageBroadcast();
				myApp.NotificationAlert();
			} else {
				myApp.saveMessage(Constants.IN_COMMING, fromUserPhone, fromUserType, Constants.MSG_TYPE_VOICE, path,
						Constants.UN_READ_TRUE, timeLong);
				serviceIm.sendBroadcast2updateChatList();
				// When currentActivity names ActivityFormClient, only NotificationAlert is played.
				// Otherwise a notification is posted with the app name as title and the sender's
				// phone.
				if (ActivityFormClient.class.getName().equals(myApp.currentActivity)) {
					myApp.NotificationAlert();
				} else {
					myApp.sendNotification(serviceIm.getResources().getString(R.string.app_name), fromUserPhone,
							ActivityFormClient.class.getName(), ServiceIm.class.getName(), 1);
				}
			}
		}
	}
}
