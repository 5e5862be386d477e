/*
 * Mutable holder that pairs a camera with a socket event, a sensor address and a gateway number.
 */
package com.welsanix.model;

public class CameraEvent {

	public Camera camera;
	public SocketEvents socketEvent;
	public long sensorAddress = 0;
	public int triggeringGw = 0;
}
