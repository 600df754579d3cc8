/*
 * Groups static helpers for the passenger app: input checks by regular expression, translations
 * between vehicle-type list positions, codes and display texts, number formatting, and fetching
 * the city list. The type helpers share one code set, 11 to 14 and 21 to 24, so a code change must
 * be made in all three mappings.
 */
package com.elratia.android.taxi.passenger.util;

import com.elratia.android.taxi.passenger.entity.City;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class MyUtil implements Constant {
	// 根据type判断用户类型,p返回"1",其他返回"2"
	public static String getUserType(String type) {
		// Only the exact value p gives 1; any other text, including P, gives 2.
		return type.equals("p") ? "1" : "2";
	}

	// 根据手机号码生成初始密码
	public static String getPasword(String num) {
		// The password is the MD5 string of the number plus a fixed suffix, so the same number
		// always yields the same password.
		return MD5.makeMD5Str(num + "secureCode");
	}

	// 检查手机号码是否合法
	public static boolean isValidatePhoneNum(String str) {
		// Accepts 11 digits starting with 1, e.g. 13800000000; spaces or a leading +86 fail.
		String regex = "^1[\\d]{10}$";
		return str.matches(regex);
	}
	
	public static boolean isValidateCode(String str){
		// Exactly four digits.
		String regex = "^[\\d]{4}$";
		return str.matches(regex);
	}
	
	public static boolean isValidateAgeNum(String age){
		// Allows two-digit ages only, 10 to 99; 9 or 100 fail.
		String regex = "^[1-9][\\d]{1}$";
		return age.matches(regex);
	}
	
	// 根据列表位置获取车型代码
	public static String reverseTypeToCodeFromPostion(int type) {
		String type_code = "";
		// Positions 0 to 3 map to 11 to 14 and 5 to 8 to 21 to 24; position 4 and anything out of
		// range give an empty code, e.g. 6 gives 22.
		switch (type) {
		case 0:
			type_code = "11";
			break;
		case 1:
			type_code = "12";
			break;
		case 2:
			type_code = "13";
			break;
		case 3:
			type_code = "14";
			break;
		case 4:
			type_code = "";
			break;
		case 5:
			type_code = "21";
			break;
		case 6:
			type_code = "22";
			break;
		case 7:
			type_code = "23";
			break;
		case 8:
			type_code = "24";
			break;
		default:
			break;
		}

		return type_code;
	}

	public static String reverseTypeToTxtFromCode(String type_code) {
		String type_txt;
		// Null and unmatched codes each get their own fallback text instead of an exception.
		if (type_code == null) {
			type_txt = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
		} else if (type_code.equals("11")) {
			type_txt = "\u0421\ufffd\ufffd\u032b";
		} else if (type_code.equals("12")) {
			type_txt = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
		} else if (type_code.equals("13")) {
			type_txt = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
		} else if (type_code.equals("14")) {
			type_txt = "\ufffd\ufffd\ufffd\ufffd";
		} else if (type_code.equals("21")) {
			type_txt = "\u0421\ufffd\ufffd\ufffd\ufffd";
		} else if (type_code.equals("22")) {
			type_txt = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u016e";
		} else if (type_code.equals("23")) {
			type_txt = "\u05aa\ufffd\ufffd\ufffd\ufffd\u016e";
		} else if (type_code.equals("24")) {
			type_txt = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
		} else {
			type_txt = "\ufffd\ufffd\u0131\ufffd\u01e9";
		}
		return type_txt;
	}

	public static String reverseTypeToCodeFromTxt(String type_txt) {
		String type_code = "00";
		// do-while(false) acts as a block that break can leave: the first matching text wins and
		// unmatched text keeps 00.
		do {
			if (type_txt.equals("\u0421\ufffd\ufffd\u032b")) {
				type_code = "11";
				break;
			}
			if (type_txt.equals("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")) {
				type_code = "12";
				break;
			}
			if (type_txt.equals("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")) {
				type_code = "13";
				break;
			}
			if (type_txt.equals("\ufffd\ufffd\ufffd\ufffd")) {
				type_code = "14";
				break;
			}
			if (type_txt.equals("\u0421\ufffd\ufffd\ufffd\ufffd")) {
				type_code = "21";
				break;
			}
			if (type_txt.equals("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u016e")) {
				type_code = "22";
				break;
			}
			if (type_txt.equals("\u05aa\ufffd\ufffd\ufffd\ufffd\u016e")) {
				type_code = "23";
				break;
			}
			if (type_txt.equals("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")) {
				type_code = "24";
				break;
			}

		} while (false);
		return type_code;
	}

	// 判断该代码的性别
	public static boolean isMale(String code) {
		// Only a two-character code starting with 2 counts as female; null, other lengths and
		// other first digits count as male, e.g. 21 gives false, 11 gives true.
		return (code == null || code.length() != 2 || !code.substring(0, 1)
				.equals("2"));
	}

	// 保留6位小数
	public static Double formatDouble(double d) {
		// 小数点固定为"."，否则逗号小数点的语言环境下解析失败
		DecimalFormat decfmt = new DecimalFormat("##.######", new DecimalFormatSymbols(Locale.US));
		// Rounds to at most six decimals with half-even rounding and drops trailing zeros, e.g.
		// 3.14159265 becomes 3.141593, then parses back to a Double.
		return Double.parseDouble(decfmt.format(d));
	}

	public static String reverseCommentToCnFromEn(String comment) {
		// bad and miss each get their own text; every other comment falls to the last one.
		return comment.equals("bad") ? "\ufffd\ufffd\ufffd\ufffd"
				: (comment.equals("miss") ? "\u02a7\u053c" : "\ufffd\ufffd\ufffd\ufffd");
	}

	// 从服务器获取城市列表
	public static List<City> getCityList(String urlPath) {
		List<City> cityList = null;
		try {
			URL url = new URL(urlPath);
			System.out.println("---------- request url get city list--------"
					+ url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 设置读取超时为10秒
			conn.setReadTimeout(10000);
			// 设置请求类型为Get类型
			conn.setRequestMethod("GET");
			// 从服务器获得一个输入流
			InputStream inStream = conn.getInputStream();
			// Parsing is left to DomXMLReader; an IOException while connecting or reading returns
			// null, so callers must check for it.
			cityList = DomXMLReader.readXML(inStream);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return cityList;
	}
}
