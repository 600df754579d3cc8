/*
 * Groups the app's shared constants: the column names of two local SQLite tables, and the
 * translation of server result codes into Handler message codes and texts. Both result enums use
 * codeToInt, which turns a prefix plus four digits into the base plus that number. Any other text
 * falls back to the request-error code 10000, so a screen can switch on the int and show the text
 * from getMsg.
 */
package com.elratia.android.taxi.passenger.util;

/**
 * Shared constants of the app. Classes implement it to use the nested types unqualified.
 */
public interface Constant {

	/**
	 * Column names of the local contact table "contact_user" (im chat partners).
	 */
	interface TABLE_USER_COL {
		String USER_ID = "user_id";
		String NICKNAME = "nickname";
		String USER_GENDER = "user_gender";
		String USER_TYPE = "user_type";
		String USER_PHONE_NUM = "user_phone_num";
		String USER_IMAGE_TYPE = "user_image_type";
	}

	/**
	 * Column names of the local table "history_order"; also the keys of the rows that
	 * MyApp.getLocalHistoryOrder() returns. CREATE_TIME holds milliseconds as text.
	 */
	interface TABLE_HISTORY_ORDER_COL {
		String ID = "_id";
		String ORDER_ID = "order_id";
		String CAR_CODE = "car_code";
		String DRIVER_TEL = "driver_tel";
		String START_ADDR = "start_addr";
		String END_ADDR = "end_addr";
		String CREATE_TIME = "create_time";
	}

	/**
	 * Results of the SMS-code API: server code "SM00NN" is Handler code 100NN.
	 */
	enum SMresultEnum {
		SM0000(10000, "请求异常，请稍后再试"),
		SM0002(10002, "验证码已发送"),
		SM0009(10009, "验证码正确");

		private static final String PREFIX = "SM";
		private static final int BASE = 10000;

		private final int codeInt;
		private final String msg;

		SMresultEnum(int codeInt, String msg) {
			this.codeInt = codeInt;
			this.msg = msg;
		}

		public int getCodeInt() {
			return codeInt;
		}

		/** "SM0009" gives 10009; anything that is no SM code gives 10000 (request error). */
		public static int getCodeIntByCode(String code) {
			return codeToInt(code, PREFIX, BASE);
		}

		/** The text for a Handler code; codes without an own text get a general one. */
		public static String getMsg(int codeInt) {
			for (SMresultEnum e : values()) {
				if (e.codeInt == codeInt) {
					return e.msg;
				}
			}
			// Unknown codes still get a text that contains the number, e.g. 10005 gives the
			// general text with 10005.
			return "操作失败（" + codeInt + "）";
		}

		/** prefix + 4 digits (e.g. "SM0009") to base + number; anything else to 10000. */
		static int codeToInt(String code, String prefix, int base) {
			if (code != null) {
				String c = code.trim();
				// Exactly the prefix plus four characters: SM0002 gives 10000 + 2 = 10002, while
				// SM2 or SM00002 fail the length test.
				if (c.length() == prefix.length() + 4 && c.startsWith(prefix)) {
					try {
						return base + Integer.parseInt(c.substring(prefix.length()));
					} catch (NumberFormatException e) {
						// not a code
					}
				}
			}
			// Always SM0000's 10000, also for the US enum, so a malformed user-API code reads as a
			// request error.
			return SM0000.codeInt;
		}
	}

	/**
	 * Results of the user API: server code "US00NN" is Handler code 300NN.
	 */
	enum USresultEnum {
		US0002(30002, "注册失败，请稍后再试"),
		US0003(30003, "该手机号码已注册"),
		US0004(30004, "注册失败，请检查输入"),
		US0006(30006, "密码已重置"),
		US0015(30015, "已取消收藏"),
		US0016(30016, "取消收藏失败");

		private static final String PREFIX = "US";
		private static final int BASE = 30000;

		private final int codeInt;
		private final String msg;

		USresultEnum(int codeInt, String msg) {
			this.codeInt = codeInt;
			this.msg = msg;
		}

		public int getCodeInt() {
			return codeInt;
		}

		/** "US0006" gives 30006; anything that is no US code gives 10000 (request error). */
		public static int getCodeIntByCode(String code) {
			// Uses the SM parser with its own prefix and base, so US0003 gives 30000 + 3 = 30003.
			return SMresultEnum.codeToInt(code, PREFIX, BASE);
		}

		/** The text for a Handler code; codes without an own text get a general one. */
		public static String getMsg(int codeInt) {
			for (USresultEnum e : values()) {
				if (e.codeInt == codeInt) {
					return e.msg;
				}
			}
			return "操作失败（" + codeInt + "）";
		}
	}
}
