/*
 * Sends the same request as TaskCancelHasKnown to driver_accepted_known and replies with message
 * 51, so the context must still be an ActivityReservationDetail.
 */
package com.elratia.android.taxi.passenger.util;

import android.content.Context;

/**
 * 告诉服务器：已看到司机接受了我的预约。
 * driver_accepted_known.faces?phone_num=&reservation_order_id=，password 在POST正文里
 * 回复不是 error/forbidden → 51（刷新请求列表）
 */
public class TaskDriverAcceptedKnown extends TaskCancelHasKnown {

	public TaskDriverAcceptedKnown(Context context, int reservationOrderId) {
		super(context, reservationOrderId, "driver_accepted_known", 51);
	}
}
