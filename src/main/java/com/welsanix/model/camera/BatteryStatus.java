/*
 * Converts between battery states and their string forms.
 */
package com.welsanix.model.camera;

public enum BatteryStatus 
{	LOW("Low"),
	NORMAL("Normal")
	;
	
	/** status value */
	private String status;
	
	
	private BatteryStatus(String status) {
		this.status = status;
	}
	
	
	public String getStatus() 	{ return this.status; }
	
	
	/**
	 * Only an exact "Normal" gives NORMAL; null or any other text, including "normal", falls back
	 * to LOW.
	 */
	public static BatteryStatus getBatteryStatus(String status) {
		return LOW.status.equals(status) ? LOW
			: NORMAL.status.equals(status) ? NORMAL
				: LOW;
	}
	
}
