/*
 * Gives the entity constructors one null-tolerant way to read a JSON field as text, so absent keys
 * come back as null rather than empty strings.
 */
package com.elratia.android.taxi.passenger.entity;

import org.json.JSONObject;

/**
 * Reads optional values of a server JSON object for the entity constructors.
 */
final class JsonValue {

	private JsonValue() {
	}

	/** The value under key as text (numbers and booleans as their text), or null when absent or JSON null. */
	static String str(JSONObject obj, String key) {
		// isNull is true both for a missing key and for JSON null, so optString only runs on a
		// value that is really present.
		if (obj == null || obj.isNull(key)) {
			return null;
		}
		return obj.optString(key);
	}
}
