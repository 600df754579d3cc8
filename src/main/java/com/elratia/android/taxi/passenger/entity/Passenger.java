/*
 * Builds the signed-in passenger from a server JSON object, keeping every field, balances and
 * counts included, as text that is null when the key is absent or JSON null. Only id, phone number
 * and icon path have setters; everything else is fixed once parsed. The no-argument constructor
 * leaves all fields null for callers that fill the passenger themselves.
 */
package com.elratia.android.taxi.passenger.entity;

import org.json.JSONObject;

/**
 * The signed-in passenger (or the service chat account). password is the upper-case MD5 of the
 * typed password; it is the HTTP credential and the XMPP password.
 */
public class Passenger {

	private String id;
	private String phoneNum;
	private String password;
	private String name;
	private String sex;
	private String iconPath;
	private String money;
	private String score;
	private String credits;
	private String couponNum;
	private String address;

	public Passenger() {
	}

	public Passenger(JSONObject obj) {
		id = JsonValue.str(obj, "id");
		phoneNum = JsonValue.str(obj, "phoneNum");
		// Stored exactly as the reply carries it; no hashing or case change happens here.
		password = JsonValue.str(obj, "password");
		name = JsonValue.str(obj, "name");
		sex = JsonValue.str(obj, "sex");
		iconPath = JsonValue.str(obj, "iconPath");
		money = JsonValue.str(obj, "money");
		score = JsonValue.str(obj, "score");
		credits = JsonValue.str(obj, "credits");
		couponNum = JsonValue.str(obj, "couponNum");
		address = JsonValue.str(obj, "address");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getPassword() {
		return password;
	}

	public String getName() {
		return name;
	}

	public String getSex() {
		return sex;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getMoney() {
		return money;
	}

	public String getScore() {
		return score;
	}

	public String getCredits() {
		return credits;
	}

	public String getCouponNum() {
		return couponNum;
	}

	public String getAddress() {
		return address;
	}
}
