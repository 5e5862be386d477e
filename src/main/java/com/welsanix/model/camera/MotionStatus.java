/*
 * Tracks a motion camera's power and arming state, pairing each status string with an index from 0
 * to 4 that rises from powered off to motion detected.
 */
package com.welsanix.model.camera;

public enum MotionStatus 
{	POWERED_OFF("PoweredOff", 0),  			// powered off
	POWERED_ON_WARMING_UP("PoweredOnWarmingUp", 1), 	// powered on warming up
	POWERED_ON_READY_DISARMED("PoweredOnReadyDisArmed", 2),  // disarmed
	POWERED_ON_READY_ARMED("PoweredOnReadyArmed", 3),  	// armed
	POWERED_ON_MOTION_DETECTED("PoweredOnMotionDetected", 4)  // armed with motion detected
	;
	
	/** status name */
	private String type;
	private int index;
	
	
	private MotionStatus(String type, int index) {
		this.type = type;
		this.index = index;
	}
	
	
	public String getType() 		{ return this.type; }
	
	/**
	 * The index follows declaration order, so POWERED_ON_READY_ARMED returns 3.
	 */
	public int getIndex()			{ return this.index; }
	
	
	/**
	 * Checks from the most active state down; null or unrecognized strings fall to POWERED_OFF, so
	 * "Sleeping" gives index 0.
	 */
	public static MotionStatus getMotionStatus(String type) { 
		return POWERED_ON_MOTION_DETECTED.type.equals(type) ? POWERED_ON_MOTION_DETECTED
				: POWERED_ON_READY_ARMED.type.equals(type) ? POWERED_ON_READY_ARMED
					: POWERED_ON_READY_DISARMED.type.equals(type) ? POWERED_ON_READY_DISARMED
						: POWERED_ON_WARMING_UP.type.equals(type) ? POWERED_ON_WARMING_UP
							: POWERED_OFF;
	}


}
