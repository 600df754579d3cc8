/*
 * Holds one chat message record: its numeric id, user id, text, date, sender, voice and unread
 * flags, a time string and a status, all read and written through plain accessors. Nothing is
 * derived or checked; each setter stores its argument as given.
 */
package com.elratia.android.taxi.passenger.im;

public class Msg {
	private Integer id;
	private String userid;
	private String msg;
	private String date;
	private String from;
	/**
	 * The flags are boxed Booleans and may be null. Two accessor pairs (getIsVoice/setIsVoice and
	 * isVoice/setVoice, likewise for unread) read and write the same field.
	 */
	private Boolean isVoice;
	private Boolean isUnRead;
	private String strTimeLong;
	/**
	 * Set only by the nine-argument constructor or setStatus; the eight-argument constructor
	 * leaves it null.
	 */
	private String status;

	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Boolean getIsVoice() {
		return isVoice;
	}
	public void setIsVoice(Boolean isVoice) {
		this.isVoice = isVoice;
	}
	public Boolean getIsUnRead() {
		return isUnRead;
	}
	public void setIsUnRead(Boolean isUnRead) {
		this.isUnRead = isUnRead;
	}
	public String getStrTimeLong() {
		return strTimeLong;
	}
	public void setStrTimeLong(String strTimeLong) {
		this.strTimeLong = strTimeLong;
	}
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * Returns the boxed field, so using it directly in an if statement throws NullPointerException
	 * when the flag was never set.
	 */
	public Boolean isVoice() {
		return isVoice;
	}

	public void setVoice(Boolean isVoice) {
		this.isVoice = isVoice;
	}

	public Boolean isUnRead() {
		return isUnRead;
	}

	public void setUnRead(Boolean isUnRead) {
		this.isUnRead = isUnRead;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * There is no no-argument constructor, so every Msg must be built with all of these values.
	 */
	public Msg(Integer id, String userid, String msg, String date,
			String from, Boolean isVoice, Boolean isUnRead,
			String strTimeLong) {
		super();
		this.id = id;
		this.userid = userid;
		this.msg = msg;
		this.date = date;
		this.from = from;
		this.isVoice = isVoice;
		this.isUnRead = isUnRead;
		this.strTimeLong = strTimeLong;
	}

	public Msg(Integer id, String userid, String msg, String date,
			String from, Boolean isVoice, Boolean isUnRead,
			String strTimeLong, String status) {
		super();
		this.id = id;
		this.userid = userid;
		this.msg = msg;
		this.date = date;
		this.from = from;
		this.isVoice = isVoice;
		this.isUnRead = isUnRead;
		this.strTimeLong = strTimeLong;
		this.status=status;
	}

}
