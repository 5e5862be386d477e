/*
 * Lists how often a schedule captures: continuously, once a minute, or every five minutes.
 */
package com.welsanix.model.camera;

public enum ScheduleEventCaptureFrequencyType
{
	CONTINUOUS,
    ONE_FRAME_PER_MINUTE,
    ONE_FRAME_PER_FIVE_MINUTES
	;
}
