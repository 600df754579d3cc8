/*
 * Wraps one credit-ledger JSON item by handing it unchanged to the AccountDetail constructor,
 * adding no fields of its own.
 */
package com.elratia.android.taxi.passenger.entity;

import org.json.JSONObject;

/**
 * One line of the passenger's credit ledger (integral_detail_list.faces item): the same shape as a
 * line of the money ledger, counted in credits.
 */
public class IntegralDetail extends AccountDetail {

	public IntegralDetail(JSONObject obj) {
		super(obj);
	}
}
