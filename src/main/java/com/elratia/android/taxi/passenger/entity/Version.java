/*
 * Copies the four text fields of the newest-version reply into a Serializable holder, each null
 * when missing, so it can be passed to another component. versionNo and fileSize stay as text, so
 * any comparison with the installed version or any size display must parse them.
 */
package com.elratia.android.taxi.passenger.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The newest app version (newest_version_no.faces reply). downloadHttp is an absolute URL of the apk.
 */
public class Version implements Serializable {

	private static final long serialVersionUID = 1L;

	private String versionNo;
	private String introductions;
	private String fileSize;
	private String downloadHttp;

	public Version(JSONObject obj) {
		versionNo = JsonValue.str(obj, "versionNo");
		introductions = JsonValue.str(obj, "introductions");
		fileSize = JsonValue.str(obj, "fileSize");
		downloadHttp = JsonValue.str(obj, "downloadHttp");
	}

	public String getVersionNo() {
		return versionNo;
	}

	public String getIntroductions() {
		return introductions;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getDownloadHttp() {
		return downloadHttp;
	}
}
