/*
 * Logs in with a phone number and SMS code through the parent's request flow; postPassword stays
 * null, so both values travel in the GET query.
 */
package com.elratia.android.taxi.passenger.task;

import android.content.Context;

/**
 * 手机号码 + 短信验证码登录（验证码由 send_sms.faces 发出）
 * 回复：乘客JSON（顶层或 {"passenger":{…}}）→ 20004；code_error → 710；
 * no_account → 707；forbidden/account_invalid → 709；其它（error、网络失败）→ 10000
 */
public class UserLoginRegistCheckTask extends UserLoginCheckTask {

	public UserLoginRegistCheckTask(Context context, String phoneNum, String verificationCode) {
		super(context, "login_by_code.faces",
				"?phoneNum=" + encodeParam(phoneNum) + "&verificationCode=" + encodeParam(verificationCode),
				10000, 20004, 710, "code_error");
	}
}
