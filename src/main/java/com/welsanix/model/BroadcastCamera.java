/*
 * A camera built from a name and id that starts as connected at normal brightness and reports no
 * sensor address (-1). Its schedule handler reads byte 21 of the message: 4 sets scheduled video
 * in progress for getGatewayId(), while 5 and 12 clear it.
 */
package com.welsanix.model;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.camera.BrightnessLevel;

public class BroadcastCamera extends Camera
{

	public BroadcastCamera(String name, int id)
	{
		super(name);
		setCameraId(id);
		_status = WelsanixApplication.getInstance().getString(R.string.connected);
		_brightnessLevel = BrightnessLevel.NORMAL;
	}

	@Override
	public long getSensorAddress()
	{
		return -1;
	}

	@Override
	public void handleScheduleMessage(int msgType, byte[] data)
	{
		// Data shorter than 22 bytes throws ArrayIndexOutOfBoundsException; codes other than 4, 5
		// and 12 are ignored.
		int messageType = data[21];
		switch(messageType) {
			case 4://video started
				WelsanixApplication.getInstance().setScheduledVideoInProgress(true, getGatewayId());
				break;
			case 5://video stopped
				WelsanixApplication.getInstance().setScheduledVideoInProgress(false, getGatewayId());
				break;
			case 12://video stopped
				WelsanixApplication.getInstance().setScheduledVideoInProgress(false, getGatewayId());
				break;
			default:
				break;
		}
	}
	
}
