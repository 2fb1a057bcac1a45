/*
 * Holds an account's remaining traffic, remaining time, their units and a paid-access value,
 * filled by Gson from the snake_case JSON keys named on each field. Every value stays a String.
 * HomeFragment parses the time value as an integer and shows it with its unit.
 */
package com.sylavan.vpn.model;

import com.google.gson.annotations.SerializedName;

public class AccountLimits {

	@SerializedName("traffic_left")
	private String trafficLeft;
	@SerializedName("traffic_measure")
	private String trafficMeasure;
	/**
	 * Must be null, empty or a decimal integer string, because HomeFragment passes any non-empty
	 * value to Integer.parseInt.
	 */
	@SerializedName("time_left")
	private String timeLeft;
	@SerializedName("time_measure")
	private String timeMeasure;
	@SerializedName("paid_access")
	private String paidAccess;

	public String getPaidAccess() {
		return paidAccess;
	}

	public void setPaidAccess(String paidAccess) {
		this.paidAccess = paidAccess;
	}

	public String getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(String timeLeft) {
		this.timeLeft = timeLeft;
	}

	public String getTimeMeasure() {
		return timeMeasure;
	}

	public void setTimeMeasure(String timeMeasure) {
		this.timeMeasure = timeMeasure;
	}

	public String getTrafficLeft() {
		return trafficLeft;
	}

	public void setTrafficLeft(String trafficLeft) {
		this.trafficLeft = trafficLeft;
	}

	public String getTrafficMeasure() {
		return trafficMeasure;
	}

	public void setTrafficMeasure(String trafficMeasure) {
		this.trafficMeasure = trafficMeasure;
	}
}
