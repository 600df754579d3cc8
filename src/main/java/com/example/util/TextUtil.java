package com.example.util;

/**
 * Text helpers of the time-picker module.
 */
public class TextUtil {

	/**
	 * True for null, for a text of only blanks and for "null" (what a JSON null turns into when
	 * read with getString/optString, e.g. a passenger's iconPath or sex from the server).
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0 || "null".equalsIgnoreCase(text.trim());
	}
}
