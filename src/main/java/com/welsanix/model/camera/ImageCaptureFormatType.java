/*
 * Distinguishes video from snapshot capture, parsing format strings and producing localized labels
 * from the application's resources.
 */
package com.welsanix.model.camera;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;

public enum ImageCaptureFormatType 
{	VIDEO("Video"),
	SNAPSHOT("Snapshot")
	;
	
	private String format;
	
	private ImageCaptureFormatType(String format) {
		this.format = format;
	}
	
	
	public String getFormat() {
		return this.format;
	}
	
	/**
	 * Null or unknown input falls back to VIDEO.
	 */
	public static ImageCaptureFormatType getFormat(String type) {
		return VIDEO.format.equals(type) ? VIDEO 
				: SNAPSHOT.format.equals(type) ? SNAPSHOT
					: VIDEO;
	}
	
	/**
	 * Any constant other than VIDEO takes the snapshot label, so SNAPSHOT yields the text of
	 * R.string.snapshot.
	 */
	public String getFormatLocalized() {
		return VIDEO.format.equals(format) ? WelsanixApplication.getInstance().getString(R.string.video)
				: WelsanixApplication.getInstance().getString(R.string.snapshot);
	}
	
	

}
