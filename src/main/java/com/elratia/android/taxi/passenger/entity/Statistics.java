/*
 * Plain holder for one chart bar, filled field by field through setters; all three values are
 * strings and start as null.
 */
package com.elratia.android.taxi.passenger.entity;

/**
 * One bar of the ride statistics: the period (integer text), the distance in km and the amount.
 */
public class Statistics {

	private String year;
	private String km;
	private String money;

	public Statistics() {
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getKm() {
		return km;
	}

	public void setKm(String km) {
		this.km = km;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}
}
