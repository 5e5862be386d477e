/*
 * Maps a numeric generation code to a generation: 4 gives GEN_2, and any other value gives GEN_1.
 */
package com.welsanix.model.camera;

public enum GenType {
	GEN_1("Gen1", 0),
	GEN_2("Gen2", 4)
	;
	
	private int _type;

	private GenType(String name, int type) {
		_type = type;
	}
	
	public static GenType getType(int type) { 
		return GEN_2._type == type ? GEN_2 : GEN_1;
	}
	
	
	

}
