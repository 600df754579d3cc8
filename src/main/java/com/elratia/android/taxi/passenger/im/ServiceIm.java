/*
 * A background Android service keeps one Smack XMPP connection to an Openfire server, logs the
 * current passenger in, and turns incoming chat messages into app actions. onCreate starts
 * connection() on a worker thread, which connects and calls loginOpenfire; loginOpenfire then
 * calls setChatListener, which attaches a per-chat message handler. The handler reads each
 * message's extensions into a name/value map through parse. Order events either open HomeActivity
 * or go out as broadcasts, and everything else is stored as chat text or voice.
 * TaxiConnectionListener and failed attempts schedule reConnection after 3 s, as long as
 * isReConnection stays true; onDestroy clears it.
 */
package com.elratia.android.taxi.passenger.im;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.androidpn.client.Constants;
import com.elratia.android.taxi.passenger.androidpn.client.LogUtil;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.MyUtil;
import com.elratia.android.taxi.passenger.util.TaskDownloadVoice;
import com.elratia.android.taxi.passenger.util.TaskGetChattingUserInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * IM 服务：连接 openfire 并处理收到的消息
 */
public class ServiceIm extends Service implements Constant,Handler.Callback {

	
	/**
	 * The `what` codes that handleMessage switches on; only the OK case does anything, which is
	 * print a line.
	 */
	private static class LoginInstantMessenger
	{
		public static final int OK = 221;
		public static final int ERROR = 222;
	}


	/**
	 * Loading the class by name runs its static initialiser before any connection is built in
	 * connection(); if the class is absent, the exception is swallowed.
	 */
	static
	{
		try {
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (ClassNotFoundException ex) {
			// problem loading reconnection manager
		}
	}
	
	private static final String LOGTAG = LogUtil.makeLogTag(ServiceIm.class);
	
	private MyApp myApp;
	
	private boolean isStop = false;

	ChatManagerListener chatManagerListener;
	private ChatManager cm;
	/**
	 * Static, so it is shared by every instance. connection() replaces it with a new object on
	 * each run, and it stays null until the first worker thread assigns it.
	 */
	public static XMPPConnection openFireConnection;
	/**
	 * Becomes true only after loginOpenfire completes; a failed login and reConnection both reset
	 * it to false.
	 */
	public boolean isLoginOpenfire = false;
	
	private Handler handler;
	private String msgId;
	
	

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("TAXI_PASSENGER", "-----------------ServiceIm  onStartCommand()");
		// START_STICKY has the system recreate the service after it is killed, which runs onCreate
		// and therefore connection() again.
		return Service.START_STICKY;
	}
	/**
	 * Gate for automatic reconnects, read by connectionClosed and by the timer task. onDestroy
	 * clears it so that its own disconnect schedules nothing, and reConnection sets it back to
	 * true.
	 */
	public boolean isReConnection=true;
	private String saveMsgId;
	/**
	 * A single listener instance is added to every new connection; connection() also reuses its
	 * timer task and delay when an attempt fails.
	 */
	TaxiConnectionListener connectionListener=new TaxiConnectionListener();
	private Thread reconnection;


	
	//重连监听器
	public   class TaxiConnectionListener implements ConnectionListener{

		/**
		 * Overwritten whenever a reconnect is scheduled; each Timer runs a single delayed task.
		 */
		private Timer reconnectTimer;
		/**
		 * Delay in milliseconds before a reconnect attempt: 3000 means 3 seconds.
		 */
		private int logintime=3000;
		@Override
		public void connectionClosed() {
			Log.i("TaxiConnectionListener","连接关闭");
			// A close during onDestroy arrives with the flag false and reconnects nothing; any
			// other orderly close schedules reConnection after logintime.
			if(isReConnection){

				reconnectTimer = new Timer();
				reconnectTimer.schedule(new timetask(),logintime);
			}else{
				Log.i("TaxiConnectionListener","正常连接关闭");
			}
		}
		class timetask extends TimerTask {
			@Override  
			public void run() {
				// The flag is checked again when the task runs, because onDestroy may have run
				// during the 3-second wait.
				if(isReConnection) reConnection();//not once onDestroy has stopped reconnecting
			}
		}
		@Override
		public void connectionClosedOnError(Exception e) {
			Log.i("TaxiConnectionListener","连接关闭异常");
			// If the server ends the stream with exactly "stream:error (conflict)", no reconnect
			// is scheduled; every other error schedules reConnection after logintime.
			boolean flag = e.getMessage().equals("stream:error (conflict)");
			if(!flag) {
				//当连接异常断开时,让连接重新进行连接
				reconnectTimer = new Timer();
				reconnectTimer.schedule(new timetask(),logintime);
				//当然,对于不同的错误,可以做不同的处理
				//这里异常断开时都用同一的处理
				
			}
		}

		/**
		 * These Smack callbacks are left empty; reconnecting is driven by the timers above
		 * instead.
		 */
		@Override
		public void reconnectingIn(int seconds) {
			
		}

		@Override
		public void reconnectionFailed(Exception e) {
			
		}

		@Override
		public void reconnectionSuccessful() {
			
		}

		@Override
		public void authenticated(XMPPConnection connection) {
		}

		@Override
		public void connected(XMPPConnection connection) {
		}
		
	}
	@Override
	public void onCreate() {
		Log.i(LOGTAG, "----ServiceIm \ufffd\ufffd\ufffd\ufffd-----");
		myApp = (MyApp) getApplication();
		// The handler takes this service as its Callback, so the messages it receives arrive in
		// handleMessage on the thread that ran onCreate.
		handler = new Handler(this);
		// Returns at once; connecting and logging in happen on a worker thread.
		connection();
	}
	
	public ConnectionListener getConnectionListener(){
		return connectionListener;
	}
	public Handler getHandler() {
		return handler;
	}

	public void startReconnectionThread() {
	}

	private void setOutgoingDrawable() {
	}
	
	@Override
	public void onDestroy() {
		try {
			// Cleared before disconnecting so that the connectionClosed triggered by disconnect()
			// does not schedule a new connection. If the connection has not been assigned yet, the
			// failure is caught here.
			isReConnection=false;
			openFireConnection.disconnect();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		isStop=true;
		super.onDestroy();
	}




	private String getRunningActivityName(){
		String contextString = this.toString();    
		Log.e("contextString","contextString ==="+contextString);
		return contextString.substring(contextString.lastIndexOf(".")+1,contextString.indexOf("@"));    
	}
	/**
	 * Tells an open chat screen that myApp.listMsg has a new entry.
	 */
	public void sendNewMessageBroadcast() {
		Intent intent = new Intent("com.elratia.android.taxi.passenger.action.receiver_new_message");   
		sendBroadcast(intent); 
	}	
	/**
	 * Tells the chat list to reload after an unread message has been saved.
	 */
	public void sendBroadcast2updateChatList(){
		Intent intent = new Intent("com.elratia.android.taxi.passenger.action.update_chat_list");   
		sendBroadcast(intent); 
	}
	
	
	/**
	 * Returns the local contact_user id for a phone number and user type. The result is 0 when no
	 * row matches or the query fails, and cursor, database and helper are always closed in
	 * finally.
	 */
	private int getUserIdFromLocal(String phoneNum, String userType) {
		Cursor cursor = null;
		SQLiteDatabase sqliteDatabase = null;
		DatabaseHelper helper = null;
		int id = 0;
		try {
			helper = new DatabaseHelper(ServiceIm.this,
					Constants.DB_NAME, Constants.DB_VERSION_NUM);
			sqliteDatabase = helper.getReadableDatabase();
			String[] columns = new String[] { TABLE_USER_COL.USER_ID };
			String selection = TABLE_USER_COL.USER_PHONE_NUM + "=? and "
					+ TABLE_USER_COL.USER_TYPE + " = ?";
			String[] selectionArgs = { phoneNum, userType };
			cursor = sqliteDatabase.query("contact_user", columns, selection,
					selectionArgs, null, null, null);
			// When several rows match, the id of the last row wins.
			while (cursor.moveToNext()) {
				id = cursor.getInt(cursor.getColumnIndex(TABLE_USER_COL.USER_ID));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (sqliteDatabase != null)
				sqliteDatabase.close();
			if (helper != null)
				helper.close();
		}
		return id;
	}
	protected void loginInstantMessenger() {
		Log.i(LOGTAG, "---loginInstantMessenger()-------");
	}
	
	
	
	/**
	 * Returning false lets the Handler also run its own handleMessage after this callback.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {		
				//登录成功
				case LoginInstantMessenger.OK: {
					System.out.println("----- LoginInstantMessenger.OK ----------");
					
					break;
				}
				//登录失败
				case LoginInstantMessenger.ERROR: {
						
					  break;
				}
				
		}
		
		return false;
	}
	
	private ActivityManager activityManager;
	 private String packageName ;

	/*得到当前程序是否在前台运行*/ 
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device

		boolean isActive = false;
		// Returns true if any running process named packageName has foreground importance; a null
		// process list gives false.
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return isActive;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isActive = true;
			}
		}
		return isActive;
	}
	
	
	
	
	/**
	 * Each call builds a new connection object on a new thread, so callers never block. Any
	 * exception schedules timetask after logintime, which calls reConnection and so connection()
	 * again. This repeats until an attempt succeeds or onDestroy clears isReConnection.
	 */
	public void connection() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				//创建连接配置对象  
				ConnectionConfiguration connConfigOpen = new ConnectionConfiguration(myApp.getResources().getString(R.string.openfire_url), Integer.parseInt(myApp.getResources().getString(R.string.openfire_port)));
				// Smack's own reconnection is enabled as well, alongside the timer-based reconnect
				// in TaxiConnectionListener.
				connConfigOpen.setReconnectionAllowed(true);
				connConfigOpen.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
				connConfigOpen.setDebuggerEnabled(true);
				// Registers the PLAIN SASL mechanism with Smack at index 0 of its preference
				// order.
				SASLAuthentication.supportSASLMechanism("PLAIN", 0);
				openFireConnection = new XMPPTCPConnection(connConfigOpen);
				openFireConnection.addConnectionListener(connectionListener);
				try {
					// A freshly built connection is not yet connected, so the first branch is the
					// usual path; both branches then log in.
					if (!openFireConnection.isConnected()) {
						openFireConnection.connect();
						loginOpenfire();
					} else {
						loginOpenfire();
					}
					
					log("XMPP openFireConnection successfully");
				} catch (XMPPException e) {
					log("XMPP openFireConnection failed11");
					e.printStackTrace();
					// The timer task is created as an inner instance of the shared listener, so it
					// checks the same isReConnection flag as a lost-connection retry does.
					new Timer().schedule(connectionListener.new timetask(), connectionListener.logintime);//try again, as after a lost connection
				} catch (Exception e) {
					e.printStackTrace();
					new Timer().schedule(connectionListener.new timetask(), connectionListener.logintime);//try again, as after a lost connection
				}
			}
		}).start();
	}
	
	/**
	 * Does nothing unless myApp reports a logged-in passenger with both phone and password set.
	 * The Openfire user is the phone number plus "p", so phone 12345678901 logs in as
	 * "12345678901p". On failure the exception is only logged and isLoginOpenfire stays false; no
	 * retry is made from here.
	 */
	public void loginOpenfire() {
		try {
			log("myApp.isLogin(): " + myApp.isLogin());
			if (myApp.isLogin()) {
				String username = myApp.getCurPassenger().getPhoneNum();
				String password = myApp.getCurPassenger().getPassword();
				log("开始连接openfire Logged in as " + username + "p");
				if (username != null && password != null) {
					username = username + "p";
					openFireConnection.login(username, password);
					openFireConnection.addConnectionListener(connectionListener);
					// Announces the user as available so that the server delivers chat messages to
					// this session.
					Presence presence = new Presence(Presence.Type.available);
					openFireConnection.sendPacket(presence);
					// cm must be assigned before setChatListener runs, because that method
					// dereferences it.
					cm = ChatManager.getInstanceFor(openFireConnection);
					log("Logged in as " + openFireConnection.getUser());
					
					isLoginOpenfire = true;
					setChatListener();
				}
			}
		} catch (XMPPException e) {
			isLoginOpenfire = false;
			e.printStackTrace();
		} catch (Exception e) {
			isLoginOpenfire = false;
			e.printStackTrace();
		}
	}
	
	private void log(String log) {
		Log.e(getClass().getSimpleName(), log);
	}

	/**
	 * Resets both flags, then starts a new attempt through connection().
	 */
	public void reConnection() {
		
		isReConnection=true;
		isLoginOpenfire=false;
		try{
			
			connection();
			
			
		}catch (Exception e2) {
			reConnection();
		}
	
		
	}

	/**
	 * Every chat, whether opened locally or by an incoming message, gets a listener, so
	 * processMessage runs for each message that Smack delivers on its own thread.
	 */
	public void setChatListener(){
		cm.addChatListener(new ChatManagerListener() {  
			@Override  
			public void chatCreated(Chat chat, boolean createdLocally) {  
				chat.addMessageListener(new MessageListener() {  
					@Override  
					public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
						String fromUserPhone;
						String openfireName = getResources()
								.getString(R.string.openfire_name);
						// A message whose sender is the bare server name is rewritten as coming
						// from the system chat account, as systemPhone + "p@" + server + "/Smack".
						if (message.getFrom().equals(openfireName)) {
							message.setFrom(myApp.getSystemChatInfoPhone()
									+ "p@" + openfireName + "/Smack");
						}
						// The part before '@' must be 12 characters: an 11-digit phone number plus
						// a one-character type code. For example, "12345678901p@host/Smack" has
						// the 12-character local part "12345678901p"; any other length is treated
						// as the system account.
						if (message
								.getFrom()
								.substring(0, message.getFrom().indexOf("@"))
								.length() != 12) {
							message.setFrom(myApp.getSystemChatInfoPhone()
									+ "p@" + openfireName + "/Smack");
						}
						Time time = new Time();
						time.setToNow();
						System.out.println("------------文本信息--------------");
						System.out.println("message.getFrom():"
								+ message.getFrom());
						System.out.println("message.getBody():"
								+ message.getBody());

						// Characters 0 to 10 of the normalised sender are the phone number, and
						// character 11 is the type code passed to MyUtil.getUserType; the example
						// above gives "12345678901" and "p".
						fromUserPhone = message.getFrom().substring(0, 11); // 手机号
						String fromUserType = MyUtil.getUserType(message
								.getFrom().substring(11, 12)); // 乘客 1
						// An id of 0 means the sender is not yet in the local contacts; the
						// fallback branch below uses this.
						int userId = getUserIdFromLocal(fromUserPhone,
								fromUserType);
						
						
						// Each extension is serialised to XML and parsed into name/value pairs,
						// and all pairs are merged into one map. A name that appears again in a
						// later extension overwrites the earlier value.
						Collection<PacketExtension> extensions=message.getExtensions();
						Map map = new HashMap();
						for(PacketExtension extension:extensions){
							XmlStringBuilder xmlStringBuilder = new XmlStringBuilder();
							xmlStringBuilder.append(extension.toXML());
							String xml = xmlStringBuilder.toString();
							map.putAll(parse(xml));
						}
						
						Object acceptOrder = map.get("accept_order");
						Log.e("acceptOrderValue","acceptOrderValue ==" + acceptOrder);
						
						Object cancelOrder = map.get("driver_cancel_order");
						
						Object goOn = map.get("driver_confirm_get_on");
						
						Object waitingOrder = map.get("driver_go_to_get_passenger");
						Log.e("waitingOrderValue","waitingOrderValue ==" + waitingOrder);
						
						
						Object car_price = map.get("pay_order");
						
						// The keys are tested in the order accept_order, driver_cancel_order,
						// pay_order, driver_go_to_get_passenger, driver_confirm_get_on, and only
						// the first one present is handled.
						if (acceptOrder != null) {// 司机抢单了
							if (myApp.getSoundOnOff()) {
								log("播报司机抢单了");
							}
							// Every order branch follows the same pattern. In the background, the
							// payload is stored on myApp and HomeActivity is started in a new
							// task, which a service context requires. In the foreground, the
							// payload is broadcast with the extra response_for_new_order.
							if (myApp.isBackground()) {// 当程序在后台时打开主页
								myApp.setReceiveDriverResponse(acceptOrder.toString());
								Intent intent = new Intent(MyApp
										.getAppContext(),
										HomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								MyApp.getAppContext().startActivity(
										intent);
							}
							else{
								Intent intent = new Intent(
										"reveive_driver_resopnse_success");
								intent.putExtra("response_for_new_order", acceptOrder.toString());
								myApp.sendBroadcast(intent);
							}
						}
						else if (cancelOrder != null) {// 司机取消订单
							
							if (myApp.isBackground()) {// 当程序在后台时打开主页
								myApp.setDriverCancel(cancelOrder.toString());
								Intent intent = new Intent(MyApp
										.getAppContext(),
										HomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								MyApp.getAppContext().startActivity(
										intent);
							}else{
								Intent intent = new Intent(
										"receive_driver_cancel_order");
								intent.putExtra("response_for_new_order", cancelOrder.toString());
								myApp.sendBroadcast(intent);
							}
						}
						else if (car_price != null) {// 结算
							if (myApp.isBackground()) {// 当程序在后台时打开主页
								myApp.setPayOrder(car_price.toString());
								Intent intent = new Intent(MyApp
										.getAppContext(),
										HomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								MyApp.getAppContext().startActivity(
										intent);
							}else{
								Intent intent = new Intent(
										"receive_car_price");
								intent.putExtra("response_for_new_order", car_price.toString());
								myApp.sendBroadcast(intent);
							}
						}
						else if (waitingOrder != null) {// 司机来接乘客
							// Unlike the other order branches, this one also posts a notification
							// before opening HomeActivity.
							if (myApp.isBackground()) {// 当程序在后台时发送通知栏并打开主页
								myApp.sendNotification("司机已来接您",
										"司机已来接您",
										HomeActivity.class.getName(),
										getClass().getSimpleName(), 3);
								myApp.setWaitingOrder(waitingOrder.toString());
								Intent intent = new Intent(MyApp
										.getAppContext(),
										HomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								MyApp.getAppContext().startActivity(
										intent);
							}else{
								Intent intent = new Intent(
										"driver_go_to_get_passenger");
								intent.putExtra("response_for_new_order", waitingOrder.toString());
								myApp.sendBroadcast(intent);
							}
						}
						else if (goOn != null) {// 司机确认乘客上车
							if (myApp.isBackground()) {// 当程序在后台时打开主页
								myApp.setConfirmOrder(goOn.toString());
								Intent intent = new Intent(MyApp
										.getAppContext(),
										HomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								MyApp.getAppContext().startActivity(
										intent);
							}else{
								Log.e("执行", "执行");
								Intent intent = new Intent(
										"receive_driver_confirm_get_on");
								intent.putExtra("response_for_new_order", goOn.toString());
								myApp.sendBroadcast(intent);
							}
						}
						
						else {  
							// 尚未建立会话; 如果还没有和该乘客聊天
							if (userId == 0) {
								// For an unknown sender, the system account is inserted locally
								// with fixed fields. Any other sender's details are fetched
								// asynchronously by TaskGetChattingUserInfo.
								if (message.getFrom().equals(
										myApp.getSystemChatInfoPhone()
												+ "p@" + openfireName
												+ "/Smack")) {

									SQLiteDatabase db = null;
									DatabaseHelper helper = null;
									try {
										helper = new DatabaseHelper(
												ServiceIm.this, Constants.DB_NAME,
												Constants.DB_VERSION_NUM);
										db = helper.getReadableDatabase();
										
										ContentValues contentValues = new ContentValues();
										contentValues
												.put(Constant.TABLE_USER_COL.USER_ID,
														myApp.getSystemChatInfoId());
										contentValues
												.put(Constant.TABLE_USER_COL.NICKNAME,
														"\ufffd\ufffd\u0476\ufffd\u0377\ufffd");
										contentValues
												.put(Constant.TABLE_USER_COL.USER_GENDER,
														"1");
										contentValues
												.put(Constant.TABLE_USER_COL.USER_TYPE,
														"1");
										contentValues
												.put(Constant.TABLE_USER_COL.USER_PHONE_NUM,
														myApp.getSystemChatInfoPhone());
										contentValues
												.put(Constant.TABLE_USER_COL.USER_IMAGE_TYPE,
														"jpg");

										// 插入数据
										db.insert("contact_user", null,
												contentValues);
									} catch (Exception e2) {
										e2.printStackTrace();
									} finally {
										if (db != null) {
											db.close();
											db = null;
										}
										if (helper != null) {
											helper.close();
											helper = null;
										}
									}
								} else {
									new Thread(
											new TaskGetChattingUserInfo(
													ServiceIm.this,
													fromUserPhone,
													fromUserType)).start();
								}
							} // end if (userId == 0){
						}

						// Runs for every message, order events included, because the branches
						// above do not return. A body starting with "--*" is treated as voice and
						// handed to TaskDownloadVoice together with the receive time and userId.
						if (message.getBody().startsWith("--*")) {// 是语音
							new Thread(new TaskDownloadVoice(ServiceIm.this, time, message, fromUserPhone, fromUserType, userId)).start();
						} else { // 是文字消息
							// The user counts as chatting with this sender when
							// userNameCurrentTalkingTo is non-empty and contained in the sender
							// address. The message is then shown immediately and saved as read;
							// otherwise it is saved as unread.
							if (myApp.userNameCurrentTalkingTo != null && !myApp.userNameCurrentTalkingTo.equals("") && message.getFrom().contains(myApp.userNameCurrentTalkingTo)) {
								// 如果正在跟该乘客聊天
								myApp.listMsg.add(new Msg(
										0,
										fromUserPhone,
										message.getBody(),
										TimeRender
												.getDate(time),
										"IN", false,
										false, time
												.toMillis(false)
												+ ""));

								myApp.saveMessage(Constants.IN_COMMING,
										fromUserPhone,
										fromUserType, Constants.MSG_TYPE_TEXT,
										message.getBody(), Constants.UN_READ_FALSE,
										time.toMillis(false));

								sendNewMessageBroadcast();
								myApp.NotificationAlert();
							} else {
								// 如果没有跟该乘客聊天，或者跟更换了聊天对象
								myApp.saveMessage(Constants.IN_COMMING,
										fromUserPhone,
										fromUserType, Constants.MSG_TYPE_TEXT,
										message.getBody(), Constants.UN_READ_TRUE,
										time.toMillis(false));
								
								sendBroadcast2updateChatList();

								// On the chat screen only an alert is raised; on any other screen
								// a system notification opens ActivityFormClient.
								if (myApp.currentActivity.equals(ActivityFormClient.class.getName())) {
									myApp.NotificationAlert();
								} else{// 不在聊天界面时，弹出通知								
									myApp.sendNotification(getResources().getString(R.string.app_name),
													message.getBody(),
													ActivityFormClient.class.getName(),
													ServiceIm.class.getName(), 1);
								}
							}
						}
					}  
					  
				});  
			}  
		});
	}

	/** 
	 * xml字符串转为map 
	 * @param requestXml 
	 * @return <属性name,值value> 
	 */  
	public Map parse(String requestXml){  
		
		log("parse=="+requestXml);
		
		// Collects the first name and value text of every property element; a repeated name keeps
		// its last value. For example,
		// "<x><property><name>pay_order</name><value>V</value></property></x>" gives
		// {pay_order=V}. On any error, the pairs gathered so far are returned, possibly none.
		Map map = new HashMap();   
		try { 

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try {
				// 禁止 DOCTYPE，防止外部实体注入
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// String.getBytes() uses the platform default charset, which is UTF-8 on Android.
			InputStream inStream = new ByteArrayInputStream(requestXml.getBytes());
			
			Document doc = dBuilder.parse(inStream);
			doc.getDocumentElement().normalize();
			System.out.println("Root element :" + doc.getDocumentElement().getNodeName());
			// Finds property elements at any depth, in document order.
			NodeList nList = doc.getElementsByTagName("property");// 查找节点

			for (int i = 0; i < nList.getLength(); i++) {
				Node nNode = nList.item(i);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					// If a property lacks a name or value child, item(0) is null and this line
					// throws. The catch below then returns the map without the remaining
					// properties.
					String name = eElement.getElementsByTagName("name").item(0).getTextContent();
					String value = eElement.getElementsByTagName("value").item(0).getTextContent();
					
					System.out.println("name : " + name);
					System.out.println("value : " + value);
					
					map.put(name, value);
				}
			}
			return map;
		} catch (Exception e) {
			e.printStackTrace();}  
		return map;  
	}  
}
