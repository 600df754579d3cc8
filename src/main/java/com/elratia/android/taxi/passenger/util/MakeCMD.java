/*
 * Holds the command ids and fixed strings for the server protocol and maps ids to the codes sent
 * on the wire. The switches match literal numbers, so the id fields only name those numbers;
 * reassigning a field does not change any mapping.
 */
package com.elratia.android.taxi.passenger.util;

/**
 * 用来拼装与服务器交互时的协议。
 */
public class MakeCMD {
	public static int LOGIN = 1; // 登录
	public static int NEAR_CAR = 2;
	public static int AUTO_ORDER = 3;
	public static int APPOINT_ORDER = 4;
	public static int LOCATION_QUERY = 5;
	public static int CANCEL_ORDER = 6; // 取消订单
	public static int ORDER_RESULT = 7;
	public static int SERVICE_EVALUATE = 8; // 评价司机服务
	public static int REMOTE_UPDATE = 9; // 远程更新
	public static int HEARTBEAK_PACKAGE = 10; // 心跳包
	public static int REGISTE = 11; //注册
	public static int INFO=12;  //获取信息
	public static int UPDATE_ACCOUNT=13; //修改联系方式
	
	public static String A = "A";
	public static String B = "A";
	public static String C = "C";
	public static String D = "D";
	public static String STAER_CODE = "*HQ23";
	public static String END_CODE = "#";

	public static String getCMD(int cmd) {
		String cmdCode = null;
		// Ids 1 to 9 give AA to AI, 10 gives BA, 11 AJ, 12 AK, 13 AM; any other id returns null.
		switch (cmd) {
		case 1:
			cmdCode = "AA";
			break;
		case 2:
			cmdCode = "AB";
			break;
		case 3:
			cmdCode = "AC";
			break;
		case 4:
			cmdCode = "AD";
			break;
		case 5:
			cmdCode = "AE";
			break;
		case 6:
			cmdCode = "AF";
			break;
		case 7:
			cmdCode = "AG";
			break;
		case 8:
			cmdCode = "AH";
			break;
		case 9:
			cmdCode = "AI";
			break;
		case 10:
			cmdCode = "BA";
			break;
		case 11:
			cmdCode = "AJ";//user registe
			break;
		case 12:
			cmdCode = "AK";//get info
			break;
		case 13:
			cmdCode = "AM";
			break;
		default:
			break;
		}
		return cmdCode;
	}

	public static String getCommentCMD(int cmd) {
		String cmdCode = null;
		// Values 1 to 4 give A to D; other values return null.
		switch (cmd) {
		case 1:
			cmdCode = "A";
			break;
		case 2:
			cmdCode = "B";
			break;
		case 3:
			cmdCode = "C";
			break;
		case 4:
			cmdCode = "D";
			break;
		default:
			break;
		}
		return cmdCode;
	}

	public static String getLatLng(double lat1, double lng1) {
		// Each coordinate is scaled to millionths and truncated toward zero, then both are joined
		// with no separator, e.g. 30.5 and 120.25 give 30500000120250000.
		String lat = String.valueOf((int) (lat1 * 1E6));
		String lng = String.valueOf((int) (lng1 * 1E6));
		return lat + lng;
	}
}
