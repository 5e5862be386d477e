package com.welsanix.model;

/**
 * Camera Button Event
 * 
 */
public enum CameraButtonEvent
{
	/**
	 * Camera control actions a user can trigger.
	 */
	SNAPSHOT, 
	PLAY, 
	PAUSE, 
	RECORD, 
	BRIGHTNESS;
}
