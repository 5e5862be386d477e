package com.welsanix.model;

/**
 * Wrapper class for gateway request messages.
 */
public class GatewayRequestMessage {

	/**
	 * Message Type.
	 */
	public int type;
	
	/**
	 * Message ID.
	 */
	public int id;
	
	/**
	 * Data in byte array format.
	 */
	public byte[] data;
}
