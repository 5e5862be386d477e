/*
 * Describes camera resolutions by name, numeric index and size text, and offers two lookups: by
 * name through a chain of comparisons, and by size text through a static map built once when the
 * enum class initializes.
 */
package com.welsanix.model.camera;

import java.util.Map;
import java.util.TreeMap;

public enum ImageResolution {
	QQVGA("QQVGA", 0, "160x120"),
	QVGA("QVGA", 1, "320x240"),
	VGA("VGA", 2, "640x480"),
	/**
	 * Index values jump from 2 to 6, so they do not match ordinals.
	 */
	UXGA("UXGA", 6, "1600x1200"),
	/**
	 * The empty size text means getResolutionBySize("") returns CHVGA.
	 */
	CHVGA("CHVGA", 7, "")
	;
	
	/** type name */
	private String typeName;
	/** image resolution index value */
	private int index;
	private String sizeText;

	/**
	 * Keyed by size text; the keys shown are unique, and a repeated key would keep the constant
	 * put last.
	 */
	private static Map<String, ImageResolution> sizeMap = new TreeMap<String, ImageResolution>(); 

	static {
		// Runs after every constant is constructed, since enum constants initialize before later
		// static initializers.
		for (ImageResolution val : ImageResolution.values()) {
			sizeMap.put(val.sizeText, val);
		}
	}
	
	/**
	 * 
	 * @param typeName  Camera Image Resolution type name
	 * @param index		image resolution index value
	 * @param sizeText	size in "WIDTHxHEIGHT" form
	 */
	private ImageResolution(String typeName, int index, String sizeText) {
		this.typeName = typeName;
		this.index = index;
		this.sizeText = sizeText;
	}
	
	
	public String getTypeName() 	{ return this.typeName; }
	
	public int getIndex()			{ return this.index; }
	
	public String getSizeText()		{return sizeText;}
	
	/**
	 * Returns null for a size not in the map, such as "800x600"; a null argument throws, because
	 * TreeMap with natural ordering rejects null keys.
	 */
	public static ImageResolution getResolutionBySize(String sizeText) {
		return sizeMap.get(sizeText);
	}
	
	/**
	 * Unknown or null names default to VGA.
	 */
	public static ImageResolution getResolution(String size) { 
		return QQVGA.typeName.equals(size) ? QQVGA
				: QVGA.typeName.equals(size) ? QVGA
					: VGA.typeName.equals(size) ? VGA
						: UXGA.typeName.equals(size) ? UXGA
							: CHVGA.typeName.equals(size)? CHVGA
								: VGA;
	}


}
