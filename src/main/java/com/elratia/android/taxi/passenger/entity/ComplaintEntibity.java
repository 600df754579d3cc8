package com.elratia.android.taxi.passenger.entity;

/**
 * One entry of a complaint conversation: its time, the passenger's text and the system's answer.
 * A reply is sent as an entry whose passenger text is the reply.
 */
public class ComplaintEntibity {

	private String datetime;
	private String passenger;
	private String system;

	public ComplaintEntibity() {
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getPassenger() {
		return passenger;
	}

	public void setPassenger(String passenger) {
		this.passenger = passenger;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}
}
