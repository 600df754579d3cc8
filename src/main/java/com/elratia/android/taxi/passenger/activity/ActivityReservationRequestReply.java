package com.elratia.android.taxi.passenger.activity;

import java.util.Map;

/**
 * Sends the passenger's action on a share request (ActivityReservationDetail; extras int
 * "relation_p2p_id", String "relation_p2p_reply_action"): reservation_request_reply.faces
 * (relationP2pId, action). Result 804 when done, else the answer's code (702 no answer,
 * 703 refused, 20010 login failed).
 */
public class ActivityReservationRequestReply extends RequestWaitingActivity {

	@Override
	protected String getHintText() {
		return "正在发送您的答复…";
	}

	@Override
	protected String getPage() {
		return "reservation_request_reply.faces";
	}

	@Override
	protected void putParams(Map<String, String> params) {
		params.put("relationP2pId", String.valueOf(getIntent().getIntExtra("relation_p2p_id", 0)));
		String action = getIntent().getStringExtra("relation_p2p_reply_action");
		params.put("action", action == null ? "" : action);
	}

	@Override
	protected void onAnswer(int what) {
		setResult(what == 701 ? 804 : what);
	}
}
