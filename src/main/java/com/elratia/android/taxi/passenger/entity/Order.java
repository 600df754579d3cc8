/*
 * Parses a module-API order JSON object into text fields, each null when absent, plus an isStore
 * flag, and converts itself into the TaxiOrder model that other screens take. Every field goes
 * through JsonValue.str, so numbers such as amount or usedTime stay as text and must be parsed by
 * whoever shows them. A few setters (driver position, stand distance, used time, store flag) let
 * callers update a parsed order in place. toTaxiOrder carries over only the id, the two addresses
 * and a Driver built from name, car number and contact mobile.
 */
package com.elratia.android.taxi.passenger.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An order as the module API (Order/GetSignalOrderDetail "Msg") gives it. Dates are text
 * "yyyy/MM/dd HH:mm:ss"; payStatus "0" unpaid, "1" paid; status "3" finished; usedTime in seconds.
 */
public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	private String orderID;
	private String status;
	private String payStatus;
	private String amount;
	private String createDate;
	private String endDate;
	private String bookingTime;
	private String carNum;
	private String contactMobile;
	private String driverName;
	private String driversID;
	private String startAddr;
	private String endAddr;
	private String level;
	private String terminal;
	private String usedTime;
	private String taxiStandDistance;
	private String driverLat;
	private String driverLng;
	private String orderAttritute;
	/**
	 * Filled from the JSON key isStore, not store.
	 */
	private boolean store;

	/**
	 * Empty order for callers that fill it through the setters: every text field stays null and
	 * store stays false.
	 */
	public Order() {
	}

	public Order(JSONObject obj) {
		orderID = JsonValue.str(obj, "orderID");
		status = JsonValue.str(obj, "status");
		payStatus = JsonValue.str(obj, "payStatus");
		amount = JsonValue.str(obj, "amount");
		createDate = JsonValue.str(obj, "createDate");
		endDate = JsonValue.str(obj, "endDate");
		bookingTime = JsonValue.str(obj, "bookingTime");
		carNum = JsonValue.str(obj, "carNum");
		contactMobile = JsonValue.str(obj, "contactMobile");
		driverName = JsonValue.str(obj, "driverName");
		driversID = JsonValue.str(obj, "driversID");
		startAddr = JsonValue.str(obj, "startAddr");
		endAddr = JsonValue.str(obj, "endAddr");
		level = JsonValue.str(obj, "level");
		terminal = JsonValue.str(obj, "terminal");
		usedTime = JsonValue.str(obj, "usedTime");
		taxiStandDistance = JsonValue.str(obj, "taxiStandDistance");
		driverLat = JsonValue.str(obj, "driverLat");
		driverLng = JsonValue.str(obj, "driverLng");
		orderAttritute = JsonValue.str(obj, "orderAttritute");
		// optBoolean accepts a JSON boolean or the text "true"/"false"; a missing key or any other
		// value gives false.
		store = obj.optBoolean("isStore", false);
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public String getStatus() {
		return status;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public String getAmount() {
		return amount;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getBookingTime() {
		return bookingTime;
	}

	public String getCarNum() {
		return carNum;
	}

	public String getContactMobile() {
		return contactMobile;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getDriversID() {
		return driversID;
	}

	public String getStartAddr() {
		return startAddr;
	}

	public String getEndAddr() {
		return endAddr;
	}

	public String getLevel() {
		return level;
	}

	public String getTerminal() {
		return terminal;
	}

	public String getUsedTime() {
		return usedTime;
	}

	public void setUsedTime(String usedTime) {
		this.usedTime = usedTime;
	}

	public String getTaxiStandDistance() {
		return taxiStandDistance;
	}

	public void setTaxiStandDistance(String taxiStandDistance) {
		this.taxiStandDistance = taxiStandDistance;
	}

	public String getDriverLat() {
		return driverLat;
	}

	public void setDriverLat(String driverLat) {
		this.driverLat = driverLat;
	}

	public String getDriverLng() {
		return driverLng;
	}

	public void setDriverLng(String driverLng) {
		this.driverLng = driverLng;
	}

	public String getOrderAttritute() {
		return orderAttritute;
	}

	public boolean isStore() {
		return store;
	}

	public void setStore(boolean store) {
		this.store = store;
	}

	/** This order in the HTTP screens' model, for a screen that takes a TaxiOrder (the evaluation). */
	public TaxiOrder toTaxiOrder() {
		// Only id, addresses and driver are copied, so type, coordinates, status and price keep
		// the TaxiOrder defaults (null text, 0 price).
		TaxiOrder order = new TaxiOrder();
		order.setOrderId(orderID);
		order.setStartAddr(startAddr);
		order.setEndAddr(endAddr);
		// A Driver is always attached, even when name, car number and mobile are all null, so the
		// returned order never has a null driver; driversID is not passed on.
		Driver driver = new Driver();
		driver.setDriverName(driverName);
		driver.setCarCode(carNum);
		driver.setTel(contactMobile);
		order.setDriver(driver);
		return order;
	}
}
