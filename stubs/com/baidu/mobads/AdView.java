// Stand-in for Baidu Mobile Ads (com.baidu.mobads.AdView): shows nothing (an empty view that takes no
// space) and fetches nothing; the app id and secret are only kept.
package com.baidu.mobads;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
	private static String appSid;
	private static String appSec;

	public AdView(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	public static void setAppSid(Context context, String sid) {
		appSid = sid;
	}

	public static void setAppSec(Context context, String sec) {
		appSec = sec;
	}
}
