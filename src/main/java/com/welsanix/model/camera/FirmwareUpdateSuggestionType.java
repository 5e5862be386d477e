/*
 * Names the kinds of firmware update suggestion and parses a suggestion string into one of them.
 */
package com.welsanix.model.camera;

public enum FirmwareUpdateSuggestionType {
	CURRENT("Current"),
	MAINTENANCE("Maintenance"),
	OPTIONAL("Optional"),
	FORCED("Forced"),
	INCOMPATIBLE("Incompatible")
	;
	
	/** status name */
	private String typeName;
	
	
	private FirmwareUpdateSuggestionType(String type) 
	{ this.typeName = type; }
	
	
	public String getTypeName() 
	{ return this.typeName; }
	
	
	/** Returns null for unknown type names. */
	public static FirmwareUpdateSuggestionType getType(String type) { 
		// No default constant is chosen: ret stays null unless one comparison matches, and null
		// input also gives null because equals(null) is false.
		FirmwareUpdateSuggestionType ret = null;
		
		// Comparisons are case-sensitive, so "forced" does not match FORCED.
		if (CURRENT.typeName.equals(type))
			ret = CURRENT;
		else if (MAINTENANCE.typeName.equals(type))
			ret = MAINTENANCE;
		else if (OPTIONAL.typeName.equals(type))
			ret = OPTIONAL;
		else if (FORCED.typeName.equals(type))
			ret = FORCED;
		else if (INCOMPATIBLE.typeName.equals(type))
			ret = INCOMPATIBLE;
		
		return ret;
	}


}
