package com.elratia.android.taxi.passenger.entity;

import java.io.Serializable;

/**
 * One row of the ride record list: driver name, plate, start time and place, end place and
 * time, order state, phone and distance.
 */
public class Carrecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String platenumber;
	private String date1;
	private String date2;
	private String address;
	private String endpoint;
	private String order;
	private String phone;
	private String km;

	public Carrecord() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlatenumber() {
		return platenumber;
	}

	public void setPlatenumber(String platenumber) {
		this.platenumber = platenumber;
	}

	public String getDate1() {
		return date1;
	}

	public void setDate1(String date1) {
		this.date1 = date1;
	}

	public String getDate2() {
		return date2;
	}

	public void setDate2(String date2) {
		this.date2 = date2;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setKm(String km) {
		this.km = km;
	}
}
