/*
 * Maps the four alert sensitivity levels to and from their wire strings, and getType compares the
 * input against each stored name in turn.
 */
package com.welsanix.model.camera;

public enum AlertSensitivityType 
{	NO_ALERTS("NoAlerts"),
	ANY_ACTIVITY("AnyActivity"),
	NORMAL_ACTIVITY("NormalActivity"),
	PROLONGED_ACTIVITY("ProlongedActivity")
	;
	
	/** type name */
	private String typeName;
	
	private AlertSensitivityType(String type) {
		typeName = type;
	}
	
	public String getTypeName() {
		return this.typeName;
	}

	/**
	 * Unknown or null input falls back to NO_ALERTS, so "Medium" gives NO_ALERTS; comparisons are
	 * case-sensitive.
	 */
	public static AlertSensitivityType getType(String type) {
		 return NO_ALERTS.typeName.equals(type) ? NO_ALERTS :
			(ANY_ACTIVITY.typeName.equals(type) ? ANY_ACTIVITY :
				(NORMAL_ACTIVITY.typeName.equals(type) ? NORMAL_ACTIVITY :
					(PROLONGED_ACTIVITY.typeName.equals(type) ? PROLONGED_ACTIVITY : NO_ALERTS)));
	}
}
