/*
 * Holds only the id of a credit-shop goods item; being Serializable lets it travel inside an
 * Intent or Bundle.
 */
package com.elratia.android.taxi.passenger.entity;

import java.io.Serializable;

/**
 * A goods item of the credit shop, handed to its detail screen in a Bundle.
 */
public class Material implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
