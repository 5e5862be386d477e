/*
 * Wraps a gateway response byte array, keeping the caller's array reference.
 */
package com.welsanix.model;

public class GatewayResponseMessage {

	public byte[] data;
	
	public GatewayResponseMessage(byte[] data)
	{
		this.data = data;
	}
}
