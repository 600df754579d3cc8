/*
 * Copies a goods item's name and credit price out of a server JSON object into strings, each null
 * when the server omits it. The class is Serializable so the parsed detail can be passed between
 * screens.
 */
package com.elratia.android.taxi.passenger.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The detail of a credit-shop goods item: its name and its price in credits (kingtouAmount).
 */
public class MaterialDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String materialName;
	private String kingtouAmount;

	public MaterialDetail(JSONObject obj) {
		materialName = JsonValue.str(obj, "materialName");
		kingtouAmount = JsonValue.str(obj, "kingtouAmount");
	}

	public String getMaterialName() {
		return materialName;
	}

	public String getKingtouAmount() {
		return kingtouAmount;
	}
}
