package com.welsanix.model;

import android.util.Log;

import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.camera.VueFirmware;
import com.welsanix.service.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * VueGateway represents gateway entity. It contains networking info for the
 * gateway, as well as its version.
 */
public class VueGateway {

	public int id;
	public String name;
	public String genType;
	public int ownerUserId;
	public String deviceType;
	public String hardwareVersion;
	public long firmwareVersion;
	public Integer model;
	public boolean isShared;
	public boolean isActive;
	public boolean isSSL;
	public VueFirmware vueFirmware;
	public long MacAddress;
	public boolean isEventInProgress;

	/**
	 * Creates VueGateway object
	 * 
	 * @param gatewayId
	 *            the gateway id
	 * @param macAddress
	 *            the MAC address
	 */
	public VueGateway(int gatewayId, long macAddress){
		this.id = gatewayId;
		this.MacAddress = macAddress;
		this.isEventInProgress = false;
	}


	/**
	 * The secure path sends the secure firmware update with the zip filename framed by zero bytes;
	 * the other path sends the plain firmware update with no payload. Both are enqueued for this
	 * gateway id.
	 */
	public void sendUpgradeRequest(boolean secureUpdate)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		DataOutputStream dos = new DataOutputStream(baos);
		
		try
		{

			GatewayRequestMessage grm = new GatewayRequestMessage();
			if (secureUpdate)
			{
				// vueFirmware must be set; a null value throws here, and that exception is not
				// caught below.
				String verNo = "firmware-upgrade.zip." + firmwareVersionFormat(vueFirmware.suggestedVersion)+".IMX25";
				Log.v("WelsanixApplication", "Firmware update: " + verNo);
				dos.writeByte(0x00);
				dos.writeBytes(verNo); // Filename
				dos.writeByte(0x00);

				grm.type = Msg.UPDATE_VUE_FIRMWARE_SECURE;
				grm.id = 0x01; // Request
				grm.data = baos.toByteArray();
			}
			else
			{
				grm.type = Msg.UPDATE_VUE_FIRMWARE;
				grm.id = 0x01; // Request
				grm.data = null; // No data
			}
			
			WelsanixApplication.getInstance().enqueueRequestOnFF(id, grm);
		}
		catch (IOException ioex)
		{
			// Do nothing, just cleanup
		}
		finally
		{
			try { dos.close(); baos.close(); } catch (IOException ioex) { }
		}
	}
	
	/**
	 * Splits the hex form into four two-digit groups, each read as a decimal number. Example:
	 * 0x01020304 gives "1020304", padded to "01020304", read as 1.2.3.4. Fewer than 7 hex digits
	 * are returned as plain hex.
	 */
	public static String firmwareVersionFormat(int firmwareVersion)
	{
		String hexString = Integer.toHexString(firmwareVersion);

		if (hexString.length() < 7)
		{
			return hexString;
		}
		else if (hexString.length() < 8 )
		{
			hexString = "0" + hexString;
		}
		
		StringBuilder dottedString = new StringBuilder(hexString);
		dottedString.insert(6, '.');
		dottedString.insert(4, '.');
		dottedString.insert(2, '.');
		
		// Convert To Decimal
		String fullVersionString = String.valueOf(Integer.parseInt(dottedString.substring(0, 2))) + "." +
							String.valueOf(Integer.parseInt(dottedString.substring(3, 5))) + "." +
							String.valueOf(Integer.parseInt(dottedString.substring(6, 8))) + "." +
							String.valueOf(Integer.parseInt(dottedString.substring(9)));
		
		return fullVersionString;
	}
}
