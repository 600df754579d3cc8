/*
 * Builds command frames for a taxi server and writes them to an open socket. Each public sender
 * follows the same order: command code, passenger phone, a four-digit serial read from MyApp and
 * then advanced, the command's own fields, then addCheckCode appends an XOR check,
 * ConvertUtil.replace7E7d processes the body and addInstruction wraps it in 7E markers. The frame
 * stays a string until ConvertUtil.stringToByte turns it into bytes for writeSocket. Every sender
 * updates the serial counter and socketCMDType in MyApp, which they share, before writing.
 * isServerClose probes the link and asks the socket thread manager to reconnect when the link is
 * gone.
 */
package com.elratia.android.socket;

import com.baidu.location.BDLocation;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.service.ServiceBdLocation;
import com.elratia.android.taxi.passenger.util.CommMethod;
import com.elratia.android.taxi.passenger.util.MyApp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

public class RenrenSocket {
	public static final String RESULT_SUCCESS = "";
	public static final String RESULT_FAILURE = "";
	public static final String RESULT_ERROR = "";
	/**
	 * Four-digit command codes are appended right after IDENTIFICATION, and the sender that uses a
	 * code also stores it in app.socketCMDType.
	 */
	public static final String FINISH_ORDER = "1004";
	private static final String IDENTIFICATION = "";
	private static final String SEND_RESPONSE = "1001";
	public static final String UP_ORDER = "1002";
	public static final String UP_CANCEL_ORDER = "1003";
	public static final String DRIVER_CANCEL_ORDER = "9004";
	
	public static final String CENTER_PUSH_ACCEPT_DRIVER_MSG = "9002";
	public static final String CENTER_PUSH_DRIVER_FINISH_ORDER = "9005";
	public static final String REVEIVE_CAR_PRICE = "9003";
	public static final String UP_PAY_RESULT = "";
	
	/**
	 * Fields go out in a fixed sequence: order time, start longitude and latitude, car type,
	 * booking time, voice file id, end longitude and latitude, phone, start name and end name. The
	 * server reads them by position, so moving any append line changes the frame.
	 */
	public static boolean uploadOrder(Socket socket, TaxiOrder order,
			Passenger passenger, String controlCode, MyApp app) {
		String cmd;
		cmd = IDENTIFICATION + UP_ORDER;
		app.socketCMDType = UP_ORDER;
		String phoneNum = passenger.getPhoneNum();
		cmd = cmd
				+ ConvertUtil.convert(phoneNum, 40, ConvertUtil.TYPE_DIGITS,
						true);
		System.out.println(phoneNum + "" + ConvertUtil.convert(phoneNum, 40, ConvertUtil.TYPE_DIGITS,
				true));

		// 序列号
		int serial = app.getOrderSerial();
		String serialNum = getSerialNumber(serial);
		System.out.println("" + serial);
		cmd = cmd + serialNum;
		System.out.println("" + serialNum);
		// The counter is incremented before writeSocket, so a frame that fails to send still uses
		// up its serial. All senders share this one counter in MyApp.
		app.setOrderSerial(++serial);

		// 立即预约
		System.out.println("" + controlCode);
		cmd = cmd + controlCode;

		// One Date feeds both the yyMMddHHmmss order-time field and order.setCreateDate, so the
		// two always match.
		Date date = new Date();
		String time = CommMethod.formatDate(date, "yyMMddHHmmss");
		order.setCreateDate(date);
		
		
		String startlongti = order.getStartLng();
		String startlati = order.getStartLat();
		String carType = order.getCarNum();
		String bookTime = CommMethod.formatDate(order.getBookDate(), "yyMMddHHmmss");
		String voiceFileId = order.getAudioFileID();
		String endlongti = order.getEndLng();
		String endlati = order.getEndLat();
		String phoneNumber = passenger.getPhoneNum();
		String startPlaceName = order.getStartAddr();
		String endPlaceName = order.getEndAddr();
		
		
		cmd = cmd + ConvertUtil.convert(time, 12, ConvertUtil.TYPE_BCD);// 下单时间
		System.out.println(time + "" + ConvertUtil.convert(time, 12, ConvertUtil.TYPE_BCD));
		cmd = cmd + ConvertUtil.convert(startlongti, 8, ConvertUtil.TYPE_COORDINATE);//起始点经度
		System.out.println(startlongti + "" + ConvertUtil.convert(startlongti, 8, ConvertUtil.TYPE_COORDINATE));
		cmd = cmd + ConvertUtil.convert(startlati, 8, ConvertUtil.TYPE_COORDINATE);//起始点纬度
		System.out.println(startlati + "" + ConvertUtil.convert(startlati, 8, ConvertUtil.TYPE_COORDINATE));
		cmd = cmd + ConvertUtil.convert(carType, 20, ConvertUtil.TYPE_GBK, false);
		System.out.println(carType + "" + ConvertUtil.convert(carType, 20, ConvertUtil.TYPE_GBK, false));
		cmd = cmd + ConvertUtil.convert(bookTime, 12, ConvertUtil.TYPE_BCD);//预约时间
		System.out.println(bookTime + "" + ConvertUtil.convert(bookTime, 12, ConvertUtil.TYPE_BCD));
		cmd = cmd + ConvertUtil.convert(voiceFileId, 18, ConvertUtil.TYPE_BCD);
		System.out.println(voiceFileId + "" + ConvertUtil.convert(voiceFileId, 18, ConvertUtil.TYPE_BCD));
		cmd = cmd + ConvertUtil.convert(endlongti, 8, ConvertUtil.TYPE_COORDINATE);//目的地经度
		System.out.println(endlongti + "" + ConvertUtil.convert(endlongti, 8, ConvertUtil.TYPE_COORDINATE));
		cmd = cmd + ConvertUtil.convert(endlati, 8, ConvertUtil.TYPE_COORDINATE);//目的地纬度
		System.out.println(endlati + "" + ConvertUtil.convert(endlati, 8, ConvertUtil.TYPE_COORDINATE));
		cmd = cmd + ConvertUtil.convert(phoneNumber, 0, ConvertUtil.TYPE_GBK);//客户电话
		System.out.println(phoneNumber + "" + ConvertUtil.convert(phoneNumber, 0, ConvertUtil.TYPE_GBK));
		cmd = cmd + ConvertUtil.convert(startPlaceName, 0, ConvertUtil.TYPE_GBK);
		System.out.println(startPlaceName + "" + ConvertUtil.convert(startPlaceName, 0, ConvertUtil.TYPE_GBK));
		cmd = cmd + ConvertUtil.convert(endPlaceName, 0, ConvertUtil.TYPE_GBK);
		System.out.println(endPlaceName + "" + ConvertUtil.convert(endPlaceName, 0, ConvertUtil.TYPE_GBK));

		// Order matters here. The check code covers the body as built, then replace7E7d runs over
		// the body plus the check code, and only after that are the 7E markers added, so they are
		// not passed through it.
		cmd = addCheckCode(cmd);
		cmd = ConvertUtil.replace7E7d(cmd);
		cmd = addInstruction(cmd);
		
		print4Byte(cmd);
		//发送
		System.out.println("" + cmd);
		boolean writeSuccess = writeSocket(socket, ConvertUtil.stringToByte(cmd));
		
	
		// The destination is saved through compareLocalAddressForName only after a successful
		// write, and only when the name, latitude and longitude are all non-empty.
		if(writeSuccess) {
		//保存目的地
			if(!CommMethod.isEmpty(endPlaceName) && !CommMethod.isEmpty(endlati) && !CommMethod.isEmpty(endlongti)) {
				AddressInfo addr = new AddressInfo();
				addr.setLati(endlati);
				addr.setLongi(endlongti);
				addr.setName(endPlaceName);
				addr.setType("");
				app.compareLocalAddressForName(addr);
			}
		}
		
		return writeSuccess;
	}

	/**
	 * gorderNo and cancelResult are appended as given, with no ConvertUtil step, so callers must
	 * pass them already in frame form.
	 */
	public static boolean cancelOrder(Socket socket, String gorderNo, Passenger passenger, String cancelResult, MyApp app) {
		String cmd;
		cmd = IDENTIFICATION + UP_CANCEL_ORDER;
		app.socketCMDType = UP_CANCEL_ORDER;
		String phoneNum = passenger.getPhoneNum();
		cmd = cmd
				+ ConvertUtil.convert(phoneNum, 40, ConvertUtil.TYPE_DIGITS,
						true);
		int serial = app.getOrderSerial();
		String serialNum = getSerialNumber(serial);
		System.out.println("" + serial);
		cmd = cmd + serialNum;
		app.setOrderSerial(++serial);

		cmd = cmd + gorderNo;
		System.out.println("" + gorderNo);

		cmd = cmd + cancelResult;

		cmd = addCheckCode(cmd);
		cmd = ConvertUtil.replace7E7d(cmd);
		cmd = addInstruction(cmd);
		
		print4Byte(cmd);
		System.out.println("" + cmd);
		
		return writeSocket(socket, ConvertUtil.stringToByte(cmd));
	}
	
	/**
	 * 发送响应
	 */
	public static boolean sendResponse(Socket socket, String cmdID, MyApp app) {
		// The frame carries cmdID, appended unconverted after the phone and serial, so the server
		// can match this response to its message.
		String cmd;
		cmd = IDENTIFICATION + SEND_RESPONSE;
		
		app.socketCMDType = SEND_RESPONSE;
		String phoneNum = "";
		
		// When there is no current passenger, the phone field is converted from an empty string
		// instead of failing on null.
		Passenger passenger = app.getCurPassenger();
		if(passenger != null) {
			phoneNum = passenger.getPhoneNum();
		} 
		cmd = cmd
				+ ConvertUtil.convert(phoneNum, 40, ConvertUtil.TYPE_DIGITS,
						true);
		System.out.println(phoneNum + "" + ConvertUtil.convert(phoneNum, 40, ConvertUtil.TYPE_DIGITS,
				true));
		int serial = app.getOrderSerial();
		String serialNum = getSerialNumber(serial);
		System.out.println("" + serial);
		cmd = cmd + serialNum;
		app.setOrderSerial(++serial);

		cmd = cmd + cmdID;

		cmd = addCheckCode(cmd);
		cmd = ConvertUtil.replace7E7d(cmd);
		cmd = addInstruction(cmd);
		
		System.out.println("");
		print4Byte(cmd);
		
		return writeSocket(socket, ConvertUtil.stringToByte(cmd));
	}
	
	/**
	 * Reports completion with the device's current position rather than the order's start point.
	 * When MyApp has no location, both coordinates are built from empty strings.
	 */
	public static boolean finishOrder(Socket socket, String gorderNo, MyApp app) {
		String cmd;
		cmd = IDENTIFICATION + FINISH_ORDER;
		app.socketCMDType = FINISH_ORDER;
		String phoneNum = "";
		
		Passenger passenger = app.getCurPassenger();
		if(passenger != null) {
			phoneNum = passenger.getPhoneNum();
		} 
		
		cmd = cmd
				+ ConvertUtil.convert(phoneNum, 40, ConvertUtil.TYPE_DIGITS,
						true);
		System.out.println(phoneNum + "" + ConvertUtil.convert(phoneNum, 40, ConvertUtil.TYPE_DIGITS,
				true));
		int serial = app.getOrderSerial();
		String serialNum = getSerialNumber(serial);
		System.out.println("" + serial);
		cmd = cmd + serialNum;
		app.setOrderSerial(++serial);

		String startlongti = "";
		String startlati = "";
		
		BDLocation location = app.getCurLocation();
		if(location != null) {
			// Concatenating with "" gives the double's Java decimal text, e.g. 116.4 becomes
			// "116.4", which is then converted as TYPE_COORDINATE with width 8.
			startlongti = location.getLongitude() + "";
			startlati = location.getLatitude() + "";
		}
		cmd = cmd + ConvertUtil.convert(startlongti, 8, ConvertUtil.TYPE_COORDINATE);//起始点经度
		cmd = cmd + ConvertUtil.convert(startlati, 8, ConvertUtil.TYPE_COORDINATE);//起始点纬度
		
		cmd = cmd + gorderNo;

		cmd = addCheckCode(cmd);
		cmd = ConvertUtil.replace7E7d(cmd);
		cmd = addInstruction(cmd);
		
		
		print4Byte(cmd);
		
		return writeSocket(socket, ConvertUtil.stringToByte(cmd));
	}

	/**
	 * gorderNo and payType are appended raw, while payPrice is the only field converted, via
	 * TYPE_GBK with the true flag.
	 */
	public static boolean uploadPayResult(Socket socket, String gorderNo, Passenger passenger, String payType, String payPrice, MyApp app) {
		String cmd;
		cmd = IDENTIFICATION + "";
		app.socketCMDType = UP_PAY_RESULT;
		String phoneNum = passenger.getPhoneNum();
		cmd = cmd
				+ ConvertUtil.convert(phoneNum, 40, ConvertUtil.TYPE_DIGITS,
						true);
		int serial = app.getOrderSerial();
		String serialNum = getSerialNumber(serial);
		System.out.println("" + serial);
		cmd = cmd + serialNum;
		app.setOrderSerial(++serial);

		cmd = cmd + gorderNo;
		System.out.println("" + gorderNo);

		cmd = cmd + payType;
		
		System.out.println("" + payPrice);
		payPrice = ConvertUtil.convert(payPrice, 0, ConvertUtil.TYPE_GBK, true);
		System.out.println("" + payPrice);

		cmd = cmd + payPrice;
		cmd = addCheckCode(cmd);
		cmd = ConvertUtil.replace7E7d(cmd);
		cmd = addInstruction(cmd);
		
		print4Byte(cmd);
		System.out.println("" + cmd);
		return writeSocket(socket, ConvertUtil.stringToByte(cmd));	
	}
	
	/**
	 * 向服务器写入数据
	 */
	private static boolean writeSocket(Socket socket, byte[] dataByte) {
		// Returns false only when getOutputStream, write or flush throws IOException. socket must
		// be non-null, because the NullPointerException from a null socket is not caught here.
		boolean isSuccess = true;
		try {
			OutputStream out = socket.getOutputStream();
			out.write(dataByte);
			out.flush();
		} catch (IOException e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	private static void print4Byte(String cmd) {
		// Debug output: prints cmd in pairs of characters separated by spaces, e.g. "7E1002"
		// prints as "7E 10 02 ", followed by a newline.
		char[] tempCar = cmd.toCharArray();
		int j = 0;
		int len = tempCar.length;
		for (int i = 0; i < len; i++) {
			System.out.print(tempCar[i]);
			j++;
			if (j == 2) {
				j = 0;
				System.out.print(" ");
			}
		}
		System.out.println();
	}

	private static String addCheckCode(String cmd) {
		// Converts the string built so far to bytes and appends the hex of their XOR, so the check
		// covers the command code, the phone, the serial and all fields.
		byte[] cmdBytes = ConvertUtil.stringToByte(cmd);
		String checkCode = ConvertUtil.encodeHex(ConvertUtil.Xor(cmdBytes));
		return cmd + checkCode;
	}

	private static String addInstruction(String cmd) {
		// Start and end markers are the same text, so a frame is delimited by 7E on both sides.
		String cmdHead = "7E";
		String cmdRear = "7E";
		return cmdHead + cmd + cmdRear;
	}

	/**
	 * 获取产生的序列号,如果不到配置的位数,则高位补0
	 */
	private static String getSerialNumber(int serial) {
		// Left-pads to four characters: 7 gives "0007" and 123 gives "0123". For 12345, 4 - 5 is
		// negative, so the loop runs zero times and "12345" is returned unpadded.
		String serialStr = serial + "";
		System.out.println("" + serial);
		char[] c = serialStr.toCharArray();
		String fillZero = "";
		for (int i = 0; i < 4 - c.length; i++) {
			fillZero += "0";
		}
		System.out.println("" + serial);
		return fillZero + serialStr;
	}
	
	public static Boolean isServerClose(Socket socket, MyApp app) {
		Boolean isClose;
		if (socket == null)
			isClose = true;
		else
			try {
				System.out.println("");
				// sendUrgentData(0) sends a single urgent byte of value 0. Any exception, not only
				// IOException, is taken to mean the link is down.
				socket.sendUrgentData(0);
				isClose = false;
			} catch (Exception e) {
				isClose = true;
			}
		// A null socket and a failed probe both show a toast and request a reconnect through
		// ServiceBdLocation's socket thread manager before the method returns true.
		if (isClose) {
			app.displayToast("");
			ServiceBdLocation.getSocketThreadManager().reconnect();
		}
		return isClose;
	}
}
