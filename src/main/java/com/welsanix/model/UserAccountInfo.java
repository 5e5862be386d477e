/*
 * A plain holder for a user's id, email and name, service level type and message, and flags
 * enabling resolutions, pan/zoom, alerts, arming, video capture, sensitivity, email text and
 * lighting.
 */
package com.welsanix.model;

public class UserAccountInfo {

	public int userId;
	public String emailAddress;
	public String userName;
	public boolean enableVga;
	public boolean enableUxga;
	public boolean enableQvga;
	public boolean enablePanzoom;
	public boolean enableAlerts;
	public boolean enableArmDisarm;
	public boolean enableCaptureVideo;
	public boolean enableChangeSensitivity;
	public boolean enableChangeEmailText;
	public boolean enableChangeLighting;
	public String serviceLevelType;

	/**
	 * The only field behind accessors; the rest are public.
	 */
	private String userServiceLevelMessage;

	public String getUserServiceLevelMessage() {
		return userServiceLevelMessage;
	}

	public void setUserServiceLevelMessage(String aUserServiceLevelMessage) {
		this.userServiceLevelMessage = aUserServiceLevelMessage;
	}

}
