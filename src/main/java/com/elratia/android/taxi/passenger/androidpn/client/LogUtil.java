/*
 * Builds log tags by adding a fixed prefix to a class's simple name.
 */
package com.elratia.android.taxi.passenger.androidpn.client;

public class LogUtil {
	public static String makeLogTag(Class<?> cls) {
		return "Androidpn_" + cls.getSimpleName();
	}	
}
