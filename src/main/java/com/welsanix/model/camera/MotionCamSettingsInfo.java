/*
 * Holds a motion camera's settings as public fields grouped by suffix: AS for alert settings, ARS
 * for auto-record settings, MSS for motion sensor settings, plus the auto-record mode.
 */
package com.welsanix.model.camera;

public class MotionCamSettingsInfo 
{
	/* AlertSettings */
	public AlertSensitivityType alertSensitivityTypeAS;
	public String emailToAS;
	public String messageAS;
	
	/* AutoRecordSettings */
	public ImageResolution imageResolutionARS;
	public BrightnessLevel  brightnessARS;
	public ZoomLevel zoomLevelARS;
	public int panXARS;
	public int panYARS;
	
	/** MotionSensorSettings */
	public boolean isMotionSensorStreamingMSS;
	public ImageCaptureFormatType imageCaptureFormatTypeMSS;
	public int imageDurationMSS;
	public int pirSensitivityMSS;
	
	/** AutoRecordModeType */
	public AutoRecordModeType autoRecordModeType; 
}
