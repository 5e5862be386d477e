/*
 * Maps zoom factors 1, 2, 4 and 8 to names, with lookups by name or by numeric factor.
 */
package com.welsanix.model.camera;

public enum ZoomLevel {
	ZOOM_LEVEL_1("ZoomLevel_1", 1),
	ZOOM_LEVEL_2("ZoomLevel_2",2),
	ZOOM_LEVEL_4("ZoomLevel_4",4),
	ZOOM_LEVEL_8("ZoomLevel_8",8)
	;

	private String name;
	private int _id;
	
	
	private ZoomLevel(String name, int id)
	{ this.name = name; this._id = id;}
	
	
	public String getName() { return this.name; }

	public int getValue() { return this._id; }

	/**
	 * Unknown or null names default to ZOOM_LEVEL_1.
	 */
	public static ZoomLevel getLevel(String level) { 
		return ZOOM_LEVEL_1.name.equals(level) ? ZOOM_LEVEL_1
				: ZOOM_LEVEL_2.name.equals(level) ? ZOOM_LEVEL_2
					: ZOOM_LEVEL_4.name.equals(level) ? ZOOM_LEVEL_4
						: ZOOM_LEVEL_8.name.equals(level) ? ZOOM_LEVEL_8
						: ZOOM_LEVEL_1;
	}

	/**
	 * Starts at ZOOM_LEVEL_1, so any value without a case keeps it; 3 gives ZOOM_LEVEL_1, while 4
	 * gives ZOOM_LEVEL_4.
	 */
	public static ZoomLevel getLevel(int level) {
		ZoomLevel zoomLevel = ZOOM_LEVEL_1;
		switch (level)
		{
			case 1:
				zoomLevel = ZOOM_LEVEL_1;
				break;
			case 2:
				zoomLevel = ZOOM_LEVEL_2;
				break;
			case 4:
				zoomLevel = ZOOM_LEVEL_4;
				break;
			case 8:
				zoomLevel = ZOOM_LEVEL_8;
				break;
		}
		return zoomLevel;
	}

}
