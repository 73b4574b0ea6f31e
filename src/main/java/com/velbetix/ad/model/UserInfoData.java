/*
 * Carries the fields of one action record as plain getters and setters; ActionManager turns each
 * field into one query parameter.
 */
package com.velbetix.ad.model;

/**
 * One record for the ad server: an impression (action type 1), a click (2) or a followed link (3).
 */
public class UserInfoData {
	/**
	 * 1 is an impression, 2 a click and 3 a followed link; the tests also see 4 on an install
	 * record.
	 */
	private short actionType;
	private String appID;
	/**
	 * AdWebView sends 1 for an HTML5 ad.
	 */
	private short adType;
	private String adID;
	/**
	 * cy, lat and lon are sent as given; AdWebView sets all three to empty strings.
	 */
	private String cy;
	private String lat;
	private String lon;
	private String adLayout;
	/**
	 * Formatted by AppConnection.getTimeNow as year-month-day hours:minutes:seconds.
	 */
	private String time;
	/**
	 * Holds the device ID, which is sent as the deviceid parameter.
	 */
	private String userID;
	/**
	 * The followed link for a click, URL-encoded when it is sent.
	 */
	private String content;

	public short getActionType() {
		return actionType;
	}

	public void setActionType(short actionType) {
		this.actionType = actionType;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public short getAdType() {
		return adType;
	}

	public void setAdType(short adType) {
		this.adType = adType;
	}

	public String getAdID() {
		return adID;
	}

	public void setAdID(String adID) {
		this.adID = adID;
	}

	public String getCY() {
		return cy;
	}

	public void setCY(String cy) {
		this.cy = cy;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getAdLayout() {
		return adLayout;
	}

	public void setAdLayout(String adLayout) {
		this.adLayout = adLayout;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
