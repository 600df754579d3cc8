// Stand-in for Baidu Mobile Ads (com.baidu.mobads.AdSettings): the keywords are only kept.
package com.baidu.mobads;

public class AdSettings {
	private static String[] keywords = new String[0];

	public static void setKey(String[] keys) {
		keywords = keys == null ? new String[0] : keys.clone();
	}
}
