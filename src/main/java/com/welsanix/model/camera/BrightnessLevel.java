/*
 * Lists brightness levels with a wire string and a numeric message code, parses strings back into
 * levels, and builds display text from the application's string resources.
 */
package com.welsanix.model.camera;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;

public enum BrightnessLevel 
{	LOW_LIGHT("LowLight", 2),
	NORMAL("Normal", 0),
	BRIGHT_LIGHT("BrightLight", 1)
	;
	
	/** brightness level*/
	private String level;

	/** brightness message value */
	private final int brightnessMsg; 
	
	private BrightnessLevel(String level, final int msg) {
		this.level = level;
		this.brightnessMsg = msg;
	}

	public String getLevelString()	{ return this.level; }
	
	
	/**
	 * The codes do not follow declaration order: LOW_LIGHT is 2, NORMAL is 0 and BRIGHT_LIGHT is
	 * 1.
	 */
	public int getMSG()				{ return this.brightnessMsg; }
	
	
	/**
	 * Unknown or null input yields NORMAL.
	 */
	public static BrightnessLevel getLevel(String level) {
		return "LowLight".equals(level) ? LOW_LIGHT
				:  "Normal".equals(level) ? NORMAL
					: "BrightLight".equals(level) ? BRIGHT_LIGHT
						: NORMAL;
	}
	
	/**
	 * Each call fetches the text through the application instance's resources, so LOW_LIGHT yields
	 * the text of R.string.low_light.
	 */
	public String getLevelStringLocalized() {
		return "LowLight".equals(level) ? WelsanixApplication.getInstance().getString(R.string.low_light)
				:  "Normal".equals(level) ? WelsanixApplication.getInstance().getString(R.string.normal)
					: "BrightLight".equals(level) ? WelsanixApplication.getInstance().getString(R.string.bright_light)
						: WelsanixApplication.getInstance().getString(R.string.normal);
	}
	
}
