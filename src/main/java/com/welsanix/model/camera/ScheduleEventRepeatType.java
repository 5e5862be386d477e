/*
 * Sets whether a schedule runs once, every day, or on weekdays only.
 */
package com.welsanix.model.camera;

public enum ScheduleEventRepeatType 
{
	DOES_NOT_REPEAT,
    DAILY,
    EVERY_WEEKDAY
}
