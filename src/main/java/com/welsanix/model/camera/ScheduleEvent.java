/*
 * Holds one scheduled capture as public fields: capture type and frequency, repeat pattern, UTC
 * start and end, gateway and sensor addresses, duration and brightness.
 */
package com.welsanix.model.camera;

import java.util.Date;

public class ScheduleEvent 
{
	public int id;
    public boolean locked;
    public boolean deleted;

    public ScheduleEventCaptureType  scheduleEventCaptureType;
    public ScheduleEventCaptureFrequencyType captureFrequencyType;

    /**
     * ViewSize has no constants, so this field can only hold null.
     */
    public ViewSize captureSize;

    public ScheduleEventRepeatType scheduleEventRepeatType;
    public Date startTimeInUtc;

    public Date repeatEndDateInUtc; 	// nullable date

    public long gatewayAddress;
    public long sensorAddress;

    public int durationInMinutes;

    public BrightnessLevel brightness;
}
