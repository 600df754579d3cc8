/*
 * Parses a ride order from JSON into mostly text fields, keeping price, countPrice and bondId as
 * numbers that default to 0, and nests a Driver when a driver object is present. Most fields also
 * have setters so screens and the socket channel can build or update one order in place. The Date
 * fields are never read from JSON and stay null until a setter fills them. getDriversID derives
 * the driver id from the nested Driver instead of keeping a separate field.
 */
package com.elratia.android.taxi.passenger.entity;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * A ride order as the HTTP API, the XMPP order events and the screens see it. Coordinates are
 * Baidu degrees as text; type "p" now, "r" reserved, "z" special service; payType/payPrice null
 * while unpaid. orderCode, operationId, priceDecrypt, bookDate, driverReceiveDate, audioFileID and
 * carNum are filled by the socket channel.
 */
public class TaxiOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	private String orderId;
	private String type;
	/**
	 * No setter: status only ever comes from the JSON constructor.
	 */
	private String status;
	private String startAddr;
	private String startLat;
	private String startLng;
	private String endAddr;
	private String endLat;
	private String endLng;
	private String tip;
	private String peopleCount;
	/**
	 * An absent or non-numeric price becomes 0, so it cannot be told apart from a real price of 0.
	 */
	private double price;
	/**
	 * payPrice and payType have no setters, so only a fresh parse from JSON changes them.
	 */
	private String payPrice;
	private String payType;
	private String useTime;
	private String createTimeStr;
	/**
	 * 0 when absent or not a number; a fractional value such as 2.7 is truncated to 2 by optInt.
	 */
	private int bondId;
	private boolean bondReback;
	private String distance;
	private String longTime;
	private double countPrice;
	private String fromPassengerCommentText;
	private String passengerCancelReason;
	private String driverCancelReason;
	private String passengerComplaint;
	private Driver driver;
	private String orderCode;
	private String operationId;
	private String priceDecrypt;
	private Date bookDate;
	private Date driverReceiveDate;
	private Date createDate;
	private String audioFileID;
	private String carNum;

	/**
	 * Empty order for building one on the device: text fields null, numbers 0, flags false, no
	 * driver.
	 */
	public TaxiOrder() {
	}

	public TaxiOrder(JSONObject obj) {
		orderId = JsonValue.str(obj, "orderId");
		type = JsonValue.str(obj, "type");
		status = JsonValue.str(obj, "status");
		startAddr = JsonValue.str(obj, "startAddr");
		startLat = JsonValue.str(obj, "startLat");
		startLng = JsonValue.str(obj, "startLng");
		endAddr = JsonValue.str(obj, "endAddr");
		endLat = JsonValue.str(obj, "endLat");
		endLng = JsonValue.str(obj, "endLng");
		tip = JsonValue.str(obj, "tip");
		peopleCount = JsonValue.str(obj, "peopleCount");
		// optDouble also accepts numeric text, so "12.5" and 12.5 both give 12.5; anything else
		// gives 0.
		price = obj.optDouble("price", 0);
		payPrice = JsonValue.str(obj, "payPrice");
		payType = JsonValue.str(obj, "payType");
		useTime = JsonValue.str(obj, "useTime");
		createTimeStr = JsonValue.str(obj, "createTimeStr");
		bondId = obj.optInt("bondId", 0);
		// True only for a JSON true or the text "true" in any letter case; otherwise false.
		bondReback = obj.optBoolean("bondReback", false);
		distance = JsonValue.str(obj, "distance");
		longTime = JsonValue.str(obj, "longTime");
		countPrice = obj.optDouble("countPrice", 0);
		fromPassengerCommentText = JsonValue.str(obj, "fromPassengerCommentText");
		passengerCancelReason = JsonValue.str(obj, "passengerCancelReason");
		driverCancelReason = JsonValue.str(obj, "driverCancelReason");
		passengerComplaint = JsonValue.str(obj, "passengerComplaint");
		// optJSONObject returns null when driver is absent, JSON null or not an object, so driver
		// then stays null and getDriversID returns null.
		JSONObject driverObj = obj.optJSONObject("driver");
		if (driverObj != null) {
			driver = new Driver(driverObj);
		}
		// The socket-channel fields are also read here when present, so an order passed around as
		// JSON keeps them; otherwise they stay null.
		orderCode = JsonValue.str(obj, "orderCode");
		operationId = JsonValue.str(obj, "operationId");
		priceDecrypt = JsonValue.str(obj, "priceDecrypt");
		audioFileID = JsonValue.str(obj, "audioFileID");
		carNum = JsonValue.str(obj, "carNum");
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public String getStartAddr() {
		return startAddr;
	}

	public void setStartAddr(String startAddr) {
		this.startAddr = startAddr;
	}

	public String getStartLat() {
		return startLat;
	}

	public void setStartLat(String startLat) {
		this.startLat = startLat;
	}

	public String getStartLng() {
		return startLng;
	}

	public void setStartLng(String startLng) {
		this.startLng = startLng;
	}

	public String getEndAddr() {
		return endAddr;
	}

	/** For the end-place pickers, which write the destination into the current order. */
	public void setEndAddr(String endAddr) {
		this.endAddr = endAddr;
	}

	public String getEndLat() {
		return endLat;
	}

	public void setEndLat(String endLat) {
		this.endLat = endLat;
	}

	public String getEndLng() {
		return endLng;
	}

	public void setEndLng(String endLng) {
		this.endLng = endLng;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getPeopleCount() {
		return peopleCount;
	}

	public void setPeopleCount(String peopleCount) {
		this.peopleCount = peopleCount;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getPayPrice() {
		return payPrice;
	}

	public String getPayType() {
		return payType;
	}

	public String getUseTime() {
		return useTime;
	}

	public void setUseTime(String useTime) {
		this.useTime = useTime;
	}

	public String getCreateTimeStr() {
		return createTimeStr;
	}

	public int getBondId() {
		return bondId;
	}

	public void setBondId(int bondId) {
		this.bondId = bondId;
	}

	public boolean isBondReback() {
		return bondReback;
	}

	public String getDistance() {
		return distance;
	}

	public String getLongTime() {
		return longTime;
	}

	public double getCountPrice() {
		return countPrice;
	}

	public void setCountPrice(double countPrice) {
		this.countPrice = countPrice;
	}

	public String getFromPassengerCommentText() {
		return fromPassengerCommentText;
	}

	public String getPassengerCancelReason() {
		return passengerCancelReason;
	}

	public String getDriverCancelReason() {
		return driverCancelReason;
	}

	public void setDriverCancelReason(String driverCancelReason) {
		this.driverCancelReason = driverCancelReason;
	}

	public String getPassengerComplaint() {
		return passengerComplaint;
	}

	public Driver getDriver() {
		return driver;
	}

	/**
	 * Replacing the driver also changes what getDriversID returns, since the id is read from it on
	 * every call.
	 */
	public void setDriver(Driver driver) {
		this.driver = driver;
	}

	/** The id of the order's driver (null while no driver has taken it). */
	public String getDriversID() {
		// There is no stored driver id, so setDriver is the only way to change this result.
		return driver == null ? null : driver.getDriverId();
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getPriceDecrypt() {
		return priceDecrypt;
	}

	public void setPriceDecrypt(String priceDecrypt) {
		this.priceDecrypt = priceDecrypt;
	}

	public Date getBookDate() {
		return bookDate;
	}

	public Date getDriverReceiveDate() {
		return driverReceiveDate;
	}

	public void setDriverReceiveDate(Date driverReceiveDate) {
		this.driverReceiveDate = driverReceiveDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getAudioFileID() {
		return audioFileID;
	}

	public void setAudioFileID(String audioFileID) {
		this.audioFileID = audioFileID;
	}

	public String getCarNum() {
		return carNum;
	}
}
