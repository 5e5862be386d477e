/*
 * Represents image flip and rotation options and their string names.
 */
package com.welsanix.model.camera;

public enum FlipSettings {
	NONE("None"),
	MIRROR_VERTICAL("MirrorVertical"),
	MIRROR_HORIZONTAL("MirrorHorizontal"),
	ROTATE_180("Rotate180")
	;
	
	private String type;
	
	
	private FlipSettings(String type) {
		this.type = type;
	}
	
	
	public String getType() 	{ return this.type; }
	
	
	/**
	 * Checks ROTATE_180 first, then the two mirrors; anything else, including "None" or null,
	 * gives NONE.
	 */
	public static FlipSettings getType(String type) { 
		return ROTATE_180.type.equals(type) ? ROTATE_180
				: MIRROR_VERTICAL.type.equals(type) ? MIRROR_VERTICAL
					: (MIRROR_HORIZONTAL.type.equals(type)) ?  MIRROR_HORIZONTAL 
						: NONE;
	}

}
