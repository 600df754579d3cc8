package com.elratia.android.taxi.passenger.entity;

import java.io.Serializable;

/**
 * A place: name, Baidu coordinates as text, and type ("home", "company", "other", ...).
 * id is the row id of an address saved on the phone.
 */
public class AddressInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String lati;
	private String longi;
	private String type;

	public AddressInfo() {
	}

	public String getId() {
		return id;
	}

	/** For the store of saved addresses, which reads them back from the phone. */
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLati() {
		return lati;
	}

	public void setLati(String lati) {
		this.lati = lati;
	}

	public String getLongi() {
		return longi;
	}

	public void setLongi(String longi) {
		this.longi = longi;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
