package com.elratia.android.taxi.passenger.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A driver the passenger has stored (User/DriversList item).
 */
public class Car implements Serializable {

	private static final long serialVersionUID = 1L;

	private String driversID;
	private String carNo;
	private String driverName;
	private String contactMobile;

	/**
	 * @param obj one item of the DriversList array
	 * @param source where the item comes from ("collect" for the stored-drivers list); every
	 *            source has the same keys
	 */
	public Car(JSONObject obj, String source) {
		driversID = JsonValue.str(obj, "driversID");
		carNo = JsonValue.str(obj, "carNo");
		driverName = JsonValue.str(obj, "driverName");
		contactMobile = JsonValue.str(obj, "contactMobile");
	}

	public String getDriversID() {
		return driversID;
	}

	public String getCarNo() {
		return carNo;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getContactMobile() {
		return contactMobile;
	}
}
