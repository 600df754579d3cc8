/*
 * Forwards to MD5Util.getMD5String, so both give the same lower-case hex digest.
 */
package com.elratia.android.taxi.passenger.util;

/**
 * Older name of the MD5 helper (legacy password parameters): the same digest as MD5Util.
 */
public class MD5 {

	public static String makeMD5Str(String s) {
		return MD5Util.getMD5String(s);
	}
}
