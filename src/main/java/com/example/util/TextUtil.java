/*
 * Passes the blank-or-"null" text check of the time-picker module on to CommMethod.isEmpty.
 */
package com.example.util;

import com.elratia.android.taxi.passenger.util.CommMethod;

/**
 * Text helpers of the time-picker module.
 */
public class TextUtil {

	/**
	 * True for null, for a text of only blanks and for "null" (what a JSON null turns into when
	 * read with getString/optString, e.g. a passenger's iconPath or sex from the server).
	 */
	public static boolean isEmpty(String text) {
		return CommMethod.isEmpty(text);
	}
}
