/*
 * Pairs the two auto-record modes with their string names and parses a name back into a mode.
 */
package com.welsanix.model.camera;

public enum AutoRecordModeType {
	MOTION_SENSOR_DISARMED("MotionSensorDisArmed"),
	MOTION_SENSOR_ARMED("MotionSensorArmed")
	;
	
	/** type name */
	private String typeName;
	
	
	private AutoRecordModeType(String typeName) {
		this.typeName = typeName;
	}
	
	
	
	public String getTypeName() 	{ return this.typeName; }
	
	
	
	/**
	 * Unmatched or null names resolve to MOTION_SENSOR_ARMED, the same value an exact
	 * "MotionSensorArmed" match returns.
	 */
	public static AutoRecordModeType getType(String typeName) {
		return MOTION_SENSOR_DISARMED.typeName.equals(typeName) ? MOTION_SENSOR_DISARMED 
				: MOTION_SENSOR_ARMED.typeName.equals(typeName) ? MOTION_SENSOR_ARMED
					: MOTION_SENSOR_ARMED;
	}

}
