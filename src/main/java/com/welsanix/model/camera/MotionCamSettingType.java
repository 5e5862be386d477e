/*
 * Names the four groups of motion camera settings with their string keys.
 */
package com.welsanix.model.camera;

public enum MotionCamSettingType {
	ALERT_SETTINGS("AlertSettings"),
	AUTO_RECORD_MODE_TYPE("AutoRecordModeType"),
	AUTO_RECORD_SETTINGS("AutoRecordSettings"),
	MOTION_SENSOR_SETTINGS("MotionSensorSettings")
	;
	
	private String type;
	
	
	private MotionCamSettingType(String type) {
		this.type = type;
	}
	
	
	public String getType() { 
		return this.type;
	}
	
	
	/**
	 * This lookup is an instance method, so it must be called on an existing constant; unknown or
	 * null input gives MOTION_SENSOR_SETTINGS.
	 */
	public MotionCamSettingType getType(String type) {
		return ALERT_SETTINGS.type.equals(type) ? ALERT_SETTINGS
				: AUTO_RECORD_MODE_TYPE.type.equals(type) ? AUTO_RECORD_MODE_TYPE
					: AUTO_RECORD_SETTINGS.type.equals(type) ? AUTO_RECORD_SETTINGS
						: MOTION_SENSOR_SETTINGS.type.equals(type) ? MOTION_SENSOR_SETTINGS
							: MOTION_SENSOR_SETTINGS;
	}

}
