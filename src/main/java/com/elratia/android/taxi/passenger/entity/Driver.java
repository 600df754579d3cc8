package com.elratia.android.taxi.passenger.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A driver and his car. Serializable because it travels inside a TaxiOrder extra.
 * lati/longi are Baidu degrees, distance is in metres, useSecond in seconds.
 */
public class Driver implements Serializable {

	private static final long serialVersionUID = 1L;

	private String driverId;
	private String driverName;
	private String carCode;
	private String tel;
	private double lati;
	private double longi;
	private int goodCount;
	private int distance;
	private String credibility;
	private String credibilityName;
	private int useSecond;

	public Driver() {
	}

	public Driver(JSONObject obj) {
		driverId = JsonValue.str(obj, "driverId");
		driverName = JsonValue.str(obj, "driverName");
		carCode = JsonValue.str(obj, "carCode");
		tel = JsonValue.str(obj, "tel");
		lati = obj.optDouble("lati", 0);
		longi = obj.optDouble("longi", 0);
		goodCount = obj.optInt("goodCount", 0);
		distance = obj.optInt("distance", 0);
		credibility = JsonValue.str(obj, "credibility");
		credibilityName = JsonValue.str(obj, "credibilityName");
		useSecond = obj.optInt("useSecond", 0);
	}

	public String getDriverId() {
		return driverId;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getCarCode() {
		return carCode;
	}

	public void setCarCode(String carCode) {
		this.carCode = carCode;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public double getLati() {
		return lati;
	}

	public void setLati(double lati) {
		this.lati = lati;
	}

	public double getLongi() {
		return longi;
	}

	public void setLongi(double longi) {
		this.longi = longi;
	}

	public int getGoodCount() {
		return goodCount;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setCredibility(String credibility) {
		this.credibility = credibility;
	}

	public String getCredibilityName() {
		return credibilityName;
	}

	public void setUseSecond(int useSecond) {
		this.useSecond = useSecond;
	}
}
