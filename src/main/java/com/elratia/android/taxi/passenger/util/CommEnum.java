/*
 * Maps the integer codes exchanged with the server to enums: order states with a display name and
 * a lenient lookup from the number, and the purpose of an SMS code.
 */
package com.elratia.android.taxi.passenger.util;

/**
 * Enums shared with the server.
 */
public class CommEnum {

	/**
	 * TaxiOrder.status (an integer sent as text). Driver-cancelled orders come back as "2" and
	 * finished ones as "1".
	 */
	public enum OrderStatus {
		UNFINISHED(0, "未完成"),
		FINISHED(1, "已完成"),
		CANCEL(2, "已取消"),
		GET_TO_ON(3, "司机正在赶来"),
		GET_ON(4, "已上车");

		private final int vauleInt;
		private final String cnName;

		OrderStatus(int vauleInt, String cnName) {
			this.vauleInt = vauleInt;
			this.cnName = cnName;
		}

		public int getVauleInt() {
			return vauleInt;
		}

		public String getCnName() {
			return cnName;
		}

		/** The status with that number; an unknown number counts as UNFINISHED. */
		public static OrderStatus convertEnum(int value) {
			for (OrderStatus s : values()) {
				if (s.vauleInt == value) {
					return s;
				}
			}
			// Any number outside 0 to 4 shows as unfinished instead of failing.
			return UNFINISHED;
		}
	}

	/**
	 * Purpose of an SMS code, sent as the int "type" of the code requests.
	 */
	public enum SMType {
		REGIST(1);

		private final int valueInt;

		SMType(int valueInt) {
			this.valueInt = valueInt;
		}

		public int getValueInt() {
			return valueInt;
		}
	}
}
