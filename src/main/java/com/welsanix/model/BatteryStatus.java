package com.welsanix.model;

public enum BatteryStatus
{
	Low, 
	Normal;
	
	/**
	 * Maps "Low" to Low; any other string, null included, to Normal.
	 */
	public static BatteryStatus getBatteryStatus(String status)
	{
		return ("Low".equals(status) ? Low : ("Normal".equals(status) ? Normal : Normal));
	}
}
