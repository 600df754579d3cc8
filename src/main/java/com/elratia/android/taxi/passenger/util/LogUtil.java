/*
 * Builds log tags, e.g. LogUtil.class gives TAXI_PASSENGER_LogUtil.
 */
package com.elratia.android.taxi.passenger.util;

public class LogUtil implements Constant{
	public static String makeLogTag(Class cls) {
        return "TAXI_PASSENGER_" + cls.getSimpleName();
    }
}
