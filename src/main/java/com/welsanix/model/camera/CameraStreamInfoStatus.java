/*
 * Enumerates the streaming states a camera can report, each tied to the exact status string it is
 * parsed from.
 */
package com.welsanix.model.camera;

public enum CameraStreamInfoStatus {
	SCHEDULE_IN_PROGRESS("ScheduleInProgress"),
	MOTION_SENSOR_IN_PROGRESS("MotionSensorInProgress"),
	/**
	 * The stored string is matched exactly as written, so input must read
	 * "CameraIsStreamableCheckResoluiton" to select this constant.
	 */
	CAMERA_IS_STREAMABLE_CHECK_RESOLUTION("CameraIsStreamableCheckResoluiton"),
	CAMERA_IS_STREAMABLE("CameraIsStreamable"),
	/**
	 * The stored string lacks the "Mode" part of the constant's name.
	 */
	CAMERA_IN_USE_NOT_STREAMABLE_MODE("CameraInUseNotStreamable"),
	;
	
	/** type name */
	private String type;
	
	
	private CameraStreamInfoStatus(String type) {
		this.type = type;
	}
	
	
	public String getType() 	{ return this.type; }
	
	
	/**
	 * Tries each name in order; null or unrecognized text, such as "Busy", resolves to
	 * CAMERA_IN_USE_NOT_STREAMABLE_MODE.
	 */
	public static CameraStreamInfoStatus getType(String type) { 
		return SCHEDULE_IN_PROGRESS.type.equals(type) ? SCHEDULE_IN_PROGRESS
				: MOTION_SENSOR_IN_PROGRESS.type.equals(type) ? MOTION_SENSOR_IN_PROGRESS 
					: CAMERA_IS_STREAMABLE_CHECK_RESOLUTION.type.equals(type) ? CAMERA_IS_STREAMABLE_CHECK_RESOLUTION
						: CAMERA_IS_STREAMABLE.type.equals(type) ? CAMERA_IS_STREAMABLE
							: CAMERA_IN_USE_NOT_STREAMABLE_MODE.type.equals(type) ? CAMERA_IN_USE_NOT_STREAMABLE_MODE
							: CAMERA_IN_USE_NOT_STREAMABLE_MODE;
	}

}
