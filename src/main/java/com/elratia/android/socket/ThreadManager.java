/*
 * Keeps one TCP connection to the order server open, reads its frames on a background thread and
 * turns them into order updates, broadcasts and notifications for the passenger app. The
 * constructor connects and start() launches run(), which polls the socket through ReadText and
 * readStream. run() then pulls the first 7e…7e frame from the hex text and dispatches on its first
 * four characters to the handlers. Most handlers update the current order kept on the shared MyApp
 * object, tell the UI by broadcast or notification, then acknowledge over the same socket. stop()
 * and reconnect() manage the socket's lifetime, and SendRecordClientLog posts a log line over HTTP
 * on its own thread.
 */
package com.elratia.android.socket;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.activity.AppointCallOrderActivity;
import com.elratia.android.taxi.passenger.activity.HomeActivity;
import com.elratia.android.taxi.passenger.activity.StatusNoFinishOrder;
import com.elratia.android.taxi.passenger.entity.Driver;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.util.Constant;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 用于接收消息
 *
 */
public class ThreadManager implements Runnable,Constant{

	/**
	 * Endpoint used by both the constructor and reconnect(); setPort only affects connections
	 * opened after it is called.
	 */
	private String url="customersocket.i952169.com.cn";
	private int port=6222;
	MyApp myApp;
	
	private Socket socket;
	private String tel;
	private String openId;
	private static final String RECEIVE_RESPONSE="9001";//接收响应
	private static final String CONVERT_SUCCESS="00";//转移或转换成功
	
	/**
	 * The thread currently allowed to run the read loop; run() exits as soon as this no longer
	 * points at the thread executing it.
	 */
	private volatile Thread myThread;
	
	 /**
	  * Flipped by suspend(); nothing in the read loop reads it.
	  */
	 private volatile boolean threadSuspended;//判断线程是否被暂停
	
	/**
	 * 构造时连接服务器
	 */
	public ThreadManager(Context context){
		// The connection is opened on the calling thread; if it fails, socket stays null and every
		// pass of run() sleeps 50 ms inside ReadText until reconnect() or setSocket supplies one.
		try {
			myApp = (MyApp)context.getApplicationContext();
			
			if(socket==null){
				System.out.println("----init socket-------");
				socket = new Socket(url, port);
				// Publishes the same socket on the application object so stop() can clear it
				// there.
				myApp.socket = socket;
				System.out.println("new socket:"+socket);
			}else{
				System.out.println("----had socket-------");
			}
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void start(){
		// 定义并启动线程
		myThread= new Thread(this, "myThread");
		myThread.start();
	}
	@Override
	public void run() {
		Thread thisThread = Thread.currentThread();
		// Each pass reads at most one chunk, which waits up to about a second when no data is
		// ready, so stopping takes effect within roughly that time.
		while (myThread == thisThread) {
			String receiveMsg = ReadText(socket);
			// Null means no data, no socket or a read error, and "0" and blank text are ignored,
			// so only real payloads go on to frame matching.
			if(receiveMsg!=null&&(!receiveMsg.equals("0"))&&receiveMsg.trim().length()>0){
				System.out.println("receiveMsg:" + receiveMsg);
				//转义还原
				Pattern pat = Pattern.compile("7e((?:[0-9a-f]{2})+?)7e", Pattern.CASE_INSENSITIVE);
				Matcher mat = pat.matcher(receiveMsg);
				boolean rs = mat.find();
				if(rs){
					try {
					// The inner hex goes through ConvertUtil.convertOld and replaces receiveMsg,
					// and all offsets below index hex characters of that result. Four characters
					// make one byte pair, for example "9001".
					receiveMsg = ConvertUtil.convertOld(mat.group(1));
					String receiveMsgId = msgSubString(0,4, receiveMsg);
					System.out.println("receiveMsgId:"+receiveMsgId);		
					// A server reply is matched to the command it answers through
					// myApp.socketCMDType, because the reply itself carries only a serial number,
					// a result code and an operator id.
					if(receiveMsgId.equalsIgnoreCase(RECEIVE_RESPONSE)){//服务器响应
						String serialNum = msgSubString(48,52, receiveMsg);//流水号
		        		System.out.println(""+serialNum);
		        		String result = msgSubString(56,58, receiveMsg);//响应结果
		        		System.out.println("result:"+result);
		        		String operationId = msgSubString(58,66, receiveMsg);//操作者ID
		        		System.out.println("operationId:"+operationId);
		        		String socketCMDType = myApp.socketCMDType;
		        		System.out.println("====socketCMDType:"+socketCMDType);
		        		
		        		// Keeps the operator id on the current order so later messages about this
		        		// order can refer to it.
		        		if(socketCMDType.equals(RenrenSocket.UP_ORDER)){
		        			TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
		        			taxiOrder.setOperationId(operationId);
		        			
		        		}
		        		else if(socketCMDType.equals(RenrenSocket.UP_CANCEL_ORDER)){//取消订单
		        			// Clears both the current order and the last order id before the UI
		        			// hears of the cancel, so receivers see the order already gone.
		        			myApp.setCurTaxiOrder(null);
		        			myApp.setLastOrderId(null);
		        			Intent intent = new Intent("cancel_order_no_driver");
		        			intent.putExtra("result", result);
		        			myApp.sendBroadcast(intent);
		        			
		        		}
		        		else if(socketCMDType.equals(RenrenSocket.FINISH_ORDER)){//完成订单
		        			Intent intent = new Intent("finish_order");
		        			intent.putExtra("result", result);
		        			myApp.sendBroadcast(intent);
		        		}
		        		else if(socketCMDType.equals("") ){
		        			System.out.println("");
		        		}
					}
					else if(receiveMsgId.equalsIgnoreCase(RenrenSocket.CENTER_PUSH_ACCEPT_DRIVER_MSG)){//司机处理订单请求.则发送回复成功
						receiveDriverMsg(receiveMsg);
					}
					else if(receiveMsgId.equalsIgnoreCase(RenrenSocket.REVEIVE_CAR_PRICE)){//接收乘客车费
						receiveCarPrice(receiveMsg);
					}
					else if(receiveMsgId.equalsIgnoreCase(RenrenSocket.DRIVER_CANCEL_ORDER)){//司机取消订单
						receiveDriverCancelOrder(receiveMsg);
					}
					else if(receiveMsgId.equalsIgnoreCase(RenrenSocket.CENTER_PUSH_DRIVER_FINISH_ORDER)){//司机完成订单
						receiveDriverFinishOrder(receiveMsg);
					}
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}				
				else{
					System.out.println("");
				}
					
			}
		}
	}
	
	/**
	 * Clearing myThread first ends run() by its loop test. Closing the socket and nulling
	 * myApp.socket stop further reads from either reference.
	 */
	public synchronized void stop(){
        if (myThread!= null) {
            Thread moribund= myThread;
            myThread= null;
            moribund.interrupt();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                myApp.socket = null;
            }
        }
	}
	
	/**
	 * Each call toggles the flag. notify() runs only when the flag turns back to false, and
	 * holding this object's monitor through synchronized is what makes that call legal.
	 */
	public synchronized void suspend() {
        // 暂停线程
        threadSuspended = !threadSuspended;
        if (!threadSuspended) {
        	System.out.println("");
            notify();
        }
    }
	
	public void setPort(int port) {
		this.port = port;
	}

	public String getTel() {
		return tel;
	}
	
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getOpenId() {
		return openId;
	}
	public void setOpenId(String openId) {
		this.openId = openId;
	}
	
	public Socket getSocket() {
		return socket;
	}
	public void setSocket(Socket socket) {
		this.socket = socket;
	}
	
	/**
	 * 
	 * Description:读取服务端流数据.并转化为字符串
	 * @param socket
	 * @return
	 */
	public String ReadText(Socket socket){
		String result = null;
		try {
			if(socket==null){
				SystemClock.sleep(50);//no socket (read error, reconnecting): wait rather than spin
				return result;
			}			
			// Unlike the null-socket case, this returns without sleeping.
			if(!socket.isConnected()|| socket.isClosed()){
				return result;
			}
			InputStream inputStream = socket.getInputStream();
			if (inputStream != null) {
				ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
				byte[] data = readStream(inputStream);
				if (data == null)
					return null;
				outSteam.write(data, 0, data.length);					
				// Example: bytes {0x7e, 0x0a} become "7e0a".
				result =  bytesToHex(outSteam.toByteArray());	
				System.out.println(""+(result));
			}
		} catch (Exception e) {
			System.out.println("");
			// Any exception drops this object's socket field, though not the argument or
			// myApp.socket, so later passes take the null branch and sleep until a new socket is
			// set.
			this.socket = null;
			result = null;
		} 
		return result;
	}
	
	/**
	 * 
	 * Description:读取流数据
	 * @param inStream
	 * @return
	 * @throws Exception
	 */
	public byte[] readStream(InputStream inStream) throws Exception {
		int count = 0;
		count = 0;
		
		long beginTime = System.currentTimeMillis();
		while (count == 0 && System.currentTimeMillis() - beginTime < 1000) {
			count = 0;
			count = inStream.available();
			if(count >0){
				byte[] buffer = new byte[count];
				inStream.read(buffer);
				return buffer;
			}
			SystemClock.sleep(50);			
		}
		return null;
	}
	
	/**
	 * Closes the old socket at once, then opens the new one on a separate thread. Until that
	 * thread finishes, socket is null and ReadText sleeps. Only this object's field is assigned;
	 * myApp.socket is left as it is.
	 */
	public void reconnect(){
		try {
			System.out.println("");
			if (socket!=null) {//估计已经无效
				socket.close();
			}
			socket = null;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						socket = new Socket(url, port);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}).start();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 
	 * Description:按指定编码将字节转为字符串
	 * @param bytes
	 * @return
	 */
	public static String bytesToString(byte[] bytes) {
		// Any exception while building the string is printed and the initial empty string is
		// returned.
		String result = "";
		try {
			result = new String(bytes, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static void main(String[] args) throws Exception
	{
   
	}
	
	/**
	 * 将字节转化为16进制string
	 * @param bytes
	 * @return
	 */
	public static  String bytesToHex(byte[] bytes) {
	    StringBuilder sb = new StringBuilder();
	    String tmp = null;
	    for (byte b : bytes) {
	        // 将每个字节与0xFF进行与运算，然后转化为10进制，然后借助于Integer再转化为16进制
	        tmp = Integer.toHexString(0xFF & b);
	        if (tmp.length() == 1) {// 每个字节8为，转为16进制标志，2个16进制位
	            tmp = "0" + tmp;
	        }
	        sb.append(tmp);
	    }
	    return sb.toString();
	
	}
	
	/**
	 * 
	 * description:处理报文解析
	 * @param start
	 * @param end
	 * @return data字段的值
	 */
	public String msgSubString(int start, int end ,String msg){
		int msgLen = msg.length();
		return  msgLen < end ? null : msg.substring(start, end);
	}
	
	/**
	 * 
	 * 司机抢乘客订单. 
	 * 1.判断是否时处理自己订单.2.发送回复成功
	 */
	public void receiveDriverMsg(String receiveMsg){
		System.out.println("");
		
		String msgId = msgSubString(0,4, receiveMsg);
		System.out.println("msgId=="+msgId);
		String acount = msgSubString(4,44, receiveMsg);//账户
		if (acount!=null) {
			// Removes every '0' character from the 40-character field, wherever it sits.
			acount=acount.replaceAll("0","");
		}else{
			acount = "";
		}
		System.out.println("acount=="+acount);
		String serialNum = msgSubString(44,48, receiveMsg);//流水号
		System.out.println("serialNum:"+serialNum);
		String orderResult = msgSubString(48,50, receiveMsg);//订单结果
		System.out.println("orderResult:"+orderResult);
		String operateId = msgSubString(50,58, receiveMsg);//操作者ID 用于获取订单详情
		if (orderResult.equals("00")) {//抢单未成功
			System.out.println("");
			// In the background, the outcome is stored on MyApp and a notification is raised
			// instead of a broadcast, because no activity may be listening.
			if (myApp.isBackground()) {//处于后台
				myApp.setReceiveDriverResponse("0");
				myApp.sendNotification("", "", AppointCallOrderActivity.class.getName(),this.getClass().getSimpleName(),7);
			} else {//前台
				Intent intent = new Intent("reveive_driver_resopnse_success");
				intent.putExtra("result", "no_driver_response");
				myApp.sendBroadcast(intent);
			}
			
		}else if (orderResult.equals("01")) {//抢单成功
			TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
			String orderCode = operateId;//16进制
			System.out.println("orderCode:"+orderCode);
			if (orderCode!=null) {
				// The 8-digit hex operator id becomes a decimal order code. For example,
				// "000003E8" gives "1000".
				orderCode=Integer.parseInt(orderCode,16)+"";
			}else {
				orderCode = "";
			}
			System.out.println(""+orderCode);
			taxiOrder.setOrderCode(orderCode);//订单code
			
			Driver driver = new Driver();
			
			String carNum = msgSubString(58, 78, receiveMsg);//车牌
			System.out.println(""+carNum);
			if (carNum!=null) {
				carNum=ConvertUtil.hexToStringGBK(carNum);//ASCII 转中文编码
			}else {
				carNum = "";
			}
			System.out.println(""+carNum);
			driver.setCarCode(carNum);
			
			String credibility = msgSubString(78, 80, receiveMsg);//可信度
			System.out.println("credibility:"+credibility);
			driver.setCredibility(credibility);
			
			String longi = msgSubString(80, 88, receiveMsg);//longi
			System.out.println("longi:"+longi);
			if (longi!=null) {
				// 去掉前导0
				longi=longi.replaceFirst("^0+(?=.)","");
			}else {
				longi = "0";
			}
			System.out.println("longi2:"+longi);

			double longiDouble = Integer.parseInt(longi, 16)/600000.0;//16进制转 十进制
			System.out.println(""+longiDouble);
			driver.setLongi(longiDouble);
			
			String lati = msgSubString(88, 96, receiveMsg);//lati
			System.out.println("lati:"+lati);
			// Uses the same hex-to-degrees scaling as longitude, but without the null fallback.
			double latiDouble = Integer.parseInt(lati, 16)/600000.0;//16进制转 十进制
			System.out.println(""+latiDouble);
			driver.setLati(latiDouble);
			
			String distanct = msgSubString(96, 100, receiveMsg);//distanct
			System.out.println("distanct:"+distanct);
			if (distanct==null) {
				distanct = "0";
			}
			// Distance and time are 2-byte hex values. For example, "0064" gives 100.
			driver.setDistance(Integer.parseInt(distanct, 16));
			System.out.println(""+Integer.parseInt(distanct, 16));

			String time = msgSubString(100, 104, receiveMsg);//time
			System.out.println("time:"+time);
			if (time==null) {
				time = "0";
			}
			int useSecond = Integer.parseInt(time, 16);
			System.out.println(""+useSecond);
			driver.setUseSecond(useSecond);
		
			// The variable section runs from 104 up to the last two hex characters, which are left
			// out. The first item it splits into is decoded as the driver name and the second as
			// the phone number.
			String receiveMsgTemp = msgSubString(104, receiveMsg.length()-2, receiveMsg);//截取数据 driverName+tel
			System.out.println("receiveMsgTemp:"+receiveMsgTemp);
			if (receiveMsgTemp!=null) {
				List<String> strArray = ConvertUtil.end00StringToArray(receiveMsgTemp);
				int arraySize = strArray.size();
				if(arraySize>0){
					String driverName = strArray.get(0);
					System.out.println("driverName:"+driverName);
					driverName=ConvertUtil.hexToStringGBK(driverName);//ASCII 转中文编码
					System.out.println(""+driverName);
					driver.setDriverName(driverName);//设置名字
				}
				if (arraySize>1) {//如果电话号码有值
					String driverTel = strArray.get(1);
					System.out.println("driverTel:"+driverTel);
					driverTel=ConvertUtil.hexToStringGBK(driverTel);//ASCII 转中文编码
					System.out.println(""+driverTel);
					driver.setTel(driverTel);//设置电话
				}
			}
	
			taxiOrder.setDriverReceiveDate(new Date());//抢到订单的时间
			taxiOrder.setDriver(driver);
			
			// Recording the order code as the last unfinished order lets later screens find it
			// after a cancel or finish clears it again.
			myApp.setLastOrderId(orderCode);//最后一个未处理的订单
			
			if (myApp.isBackground()) {//处于后台
				String[] paramsAndValue = new String[]{"orderId",orderCode};
				myApp.sendNotification("", "", StatusNoFinishOrder.class.getName(),this.getClass().getSimpleName(),3,paramsAndValue);
			} else {//前台
				Intent intent = new Intent("reveive_driver_resopnse_success");
				intent.putExtra("result", "driver_response");//司机响应
				myApp.sendBroadcast(intent);
			}
			
		}
		
		// The acknowledgement is serial, then message id, then "00", then the operator id exactly
		// as received. Every handler in this class builds it this way.
		String msgContent = serialNum;//流水号
		msgContent += msgId;//标识符
		msgContent += CONVERT_SUCCESS;//转移或转换成功
		msgContent += operateId;//操作者ID
		
		RenrenSocket.sendResponse(socket, msgContent,myApp);	
		
	}
	
	/**
	 * 
	 * description:司机广播车费
	 * @param receiveMsg
	 */
	public void receiveCarPrice(String receiveMsg){
		System.out.println("----\ufffd\ufffd\ufffd\ufffd\ufffd\u00b7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2---------");
		
		String msgId = msgSubString(0,4, receiveMsg);
		System.out.println("msgId=="+msgId);
		String acount = msgSubString(4,44, receiveMsg);//账户
		System.out.println("acount=="+acount);
		String serialNum = msgSubString(44,48, receiveMsg);//流水号
		System.out.println("serialNum:"+serialNum);
		String operateId = msgSubString(48,56, receiveMsg);//操作者ID 用于获取订单详情
		System.out.println("operateId:"+operateId);
		String orderCode ="";
		if (operateId!=null) {
			orderCode = Integer.parseInt(operateId, 16)+"";
		}
		System.out.println("orderCode"+orderCode);
		String userTime = msgSubString(56,60, receiveMsg);//用户等待时间
		System.out.println("userTime:"+userTime);
		String km = msgSubString(60,66, receiveMsg);//距离
		System.out.println(""+km);
		// Inserts a decimal point before the last digit. For example, "000123" becomes "00012.3".
		km = km.substring(0, km.length()-1)+"."+km.substring(km.length()-1,km.length());//在最后一位前加小数点
		System.out.println(""+km);
		
		String receiveMsgTemp = msgSubString(66, receiveMsg.length()-2, receiveMsg);//截取数据 price
		System.out.println("receiveMsgTemp:"+receiveMsgTemp);
		if (receiveMsgTemp!=null) {
			List<String> strArray = ConvertUtil.end00StringToArray(receiveMsgTemp);
			int arraySize = strArray.size();
			if(arraySize>0){
				String price = strArray.get(0);
				System.out.println("price:"+price);
				price=ConvertUtil.hexToStringGBK(price);//ASCII 转中文编码
				System.out.println(""+price);
				TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
				// The decoded price is kept on the current order, so an order must already be set
				// when this message arrives.
				taxiOrder.setPriceDecrypt(price);//暗码
			}
			
		}
		//判断是否点击过订单
		boolean hadClick = false;
		List<String> clickPayOrderIds = myApp.getClickPayOrderIds();
		// An order id the user has already tapped to pay suppresses the alert, though the
		// acknowledgement below is still sent.
		for (String clickPayOrderId : clickPayOrderIds) {
			if(clickPayOrderId.equals(orderCode)){
				hadClick = true;
				break;
			}
		}
			
		if(!hadClick){//只有没点过才通知用户收款
			// Outside the home screen, a broadcast could go unheard, so the order id is stored and
			// a notification of kind 5 is raised instead.
			if(myApp.isBackground()||(!myApp.isHomeActivity())){//处于后台或不是home
				myApp.setCarPriceOrderId(orderCode);
				myApp.sendNotification("","" , HomeActivity.class.getName(),this.getClass().getSimpleName(),5);
			}else{
				Intent intent = new Intent("receive_car_price");
				myApp.sendBroadcast(intent);
			}	
		}else{
			System.out.println(orderCode+"");
		}
		
		String msgContent = serialNum;//流水号
		msgContent += msgId;//标识符
		msgContent += CONVERT_SUCCESS;//转移或转换成功
		msgContent += operateId;//操作者ID
		
		RenrenSocket.sendResponse(socket, msgContent,myApp);	
		
	}
	
	/**
	 * 本司机选择取消订单
	 */
	public void receiveDriverCancelOrder(String receiveMsg){
		System.out.println("");
		
		String msgId = msgSubString(0,4, receiveMsg);
		System.out.println("msgId=="+msgId);
		String acount = msgSubString(4,44, receiveMsg);//账户
		System.out.println("acount=="+acount);
		String serialNum = msgSubString(44,48, receiveMsg);//流水号
		System.out.println("serialNum:"+serialNum);
		String operateId = msgSubString(48,56, receiveMsg);//操作者ID 用于获取订单详情
		System.out.println("operateId:"+operateId);
		String orderCode ="";
		if (operateId!=null) {
			orderCode = Integer.parseInt(operateId, 16)+"";
		}
		System.out.println("orderCode"+orderCode);
		
		
		// Everything after the operator id, up to the last byte, is the cancel reason. Only its
		// first item is decoded and stored on the current order.
		String receiveMsgTemp = msgSubString(56, receiveMsg.length()-2, receiveMsg);//截取数据 driverCancelReason
		System.out.println("receiveMsgTemp:"+receiveMsgTemp);
		if (receiveMsgTemp!=null) {
			List<String> strArray = ConvertUtil.end00StringToArray(receiveMsgTemp);
			int arraySize = strArray.size();
			if(arraySize>0){
				String driverCancelReason = strArray.get(0);
				System.out.println("driverCancelReason:"+driverCancelReason);
				driverCancelReason=ConvertUtil.hexToStringGBK(driverCancelReason);//ASCII 转中文编码
				System.out.println("driverCancelReason \ufffd\ufffd\ufffd\ufffd:"+driverCancelReason);
				TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
				taxiOrder.setDriverCancelReason(driverCancelReason);
			}
		}		
		
		//设置订单为空
		myApp.setLastOrderId(null);
				
		if(myApp.isBackground()||(!myApp.isHomeActivity())){//处于后台或不是home
			// Stores the cancelled order id for the home screen to pick up after the user opens
			// the notification.
			myApp.setCancelOrderId(orderCode);
			myApp.sendNotification("", "", HomeActivity.class.getName(),this.getClass().getSimpleName(),4);
			
		}else{
			Intent intent = new Intent("receive_driver_cancel_order");
			myApp.sendBroadcast(intent);
		}
		
		String msgContent = serialNum;//流水号
		msgContent += msgId;//标识符
		msgContent += CONVERT_SUCCESS;//转移或转换成功
		msgContent += operateId;//操作者ID
		
		RenrenSocket.sendResponse(socket, msgContent,myApp);	
		
	}
	
	/**
	 * 本司机选择完成订单
	 */
	public void receiveDriverFinishOrder(String receiveMsg){
		System.out.println("----\ufffd\ufffd\ufffd\ufffd\ufffd\u00b7\ufffd\u02fe\ufffd\ufffd\ufffd\ufffd\u0276\ufffd\ufffd\ufffd---------");
		
		String msgId = msgSubString(0,4, receiveMsg);
		System.out.println("msgId=="+msgId);
		String acount = msgSubString(4,44, receiveMsg);//账户
		System.out.println("acount=="+acount);
		String serialNum = msgSubString(44,48, receiveMsg);//流水号
		System.out.println("serialNum:"+serialNum);
		String operateId = msgSubString(48,56, receiveMsg);//操作者ID 用于获取订单详情
		System.out.println("operateId:"+operateId);
		String orderCode ="";
		// Same header layout as the price and cancel messages. Only the operator id is used to
		// name the finished order.
		if (operateId!=null) {
			orderCode = Integer.parseInt(operateId, 16)+"";
		}
		System.out.println("orderCode"+orderCode);
		
		//设置订单为空
		myApp.setLastOrderId(null);
				
		if(myApp.isBackground()||(!myApp.isHomeActivity())){//处于后台或不是home
			// In the background the id is kept on MyApp, while in the foreground it travels in the
			// broadcast's "orderId" extra.
			myApp.setFinishOrderId(orderCode);
			myApp.sendNotification("", "", HomeActivity.class.getName(),this.getClass().getSimpleName(),6);
		}else{
			Intent intent = new Intent("receive_driver_finish_order");
			intent.putExtra("orderId", orderCode);
			myApp.sendBroadcast(intent);
		}
		
		String msgContent = serialNum;//流水号
		msgContent += msgId;//标识符
		msgContent += CONVERT_SUCCESS;//转移或转换成功
		msgContent += operateId;//操作者ID
		
		RenrenSocket.sendResponse(socket, msgContent,myApp);	
		
	}
	/**
	 * description:通过http接口上报客户端日志
	 * @param cmd 发送类容
	 */
	public void SendRecordClientLog(final String cmd){
		
		// The network call runs on its own thread so the caller is never blocked. The current
		// passenger must be set, because its phone number is read here.
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				HttpClient httpclient = new DefaultHttpClient();
				Passenger passenger = myApp.getCurPassenger();
				String httpUrl = myApp.getResources().getString(R.string.api_http_url);
				
				HttpPost httpRequest =new HttpPost(httpUrl);  			
				List<NameValuePair> params = new ArrayList <NameValuePair>();  
				params.add(new BasicNameValuePair("module","test")); 
				params.add(new BasicNameValuePair("action","SendRecordClientLog")); 
				params.add(new BasicNameValuePair("","123456"));
				params.add(new BasicNameValuePair("port","")); 
				params.add(new BasicNameValuePair("phone",passenger.getPhoneNum()));  
				params.add(new BasicNameValuePair("info",cmd));  
				// Built only for the log line below. The request itself sends the parameters as a
				// UTF-8 form body.
				String responeUrl = httpUrl;
				for(NameValuePair p :params){
					responeUrl += "&" + p.getName() + "=" + p.getValue();					
				}
				System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd:"+responeUrl);  
				try {  
				  HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");  
				  httpRequest.setEntity(httpentity);
				  HttpResponse httpResponse =httpclient.execute(httpRequest);  
				  // Only a 200 response has its body read and logged, and other statuses are
				  // ignored silently.
				  if(httpResponse.getStatusLine().getStatusCode() == 200){  
				   String retSrc = EntityUtils.toString(httpResponse.getEntity());
				   Log.d("TAXI_PASSENGER","response text:"+retSrc);
				  }  
				} catch (IOException e) {  
				  e.printStackTrace();  
				}
			
			}
		}).start();

	}
	
}
