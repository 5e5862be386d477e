/*
 * Chooses whether a scheduled capture streams or records a timelapse.
 */
package com.welsanix.model.camera;

public enum ScheduleEventCaptureType
{
	STREAMING,
	TIMELAPSE
}
