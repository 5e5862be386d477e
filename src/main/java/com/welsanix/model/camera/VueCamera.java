/*
 * Gathers one camera's data as public mutable fields: identity, hardware and firmware details,
 * owning gateway, sharing flags, image settings, and nested schedule, motion settings and firmware
 * suggestion objects.
 */
package com.welsanix.model.camera;

public class VueCamera 
{
	public int id;
    public boolean isActive;
    		
    public int sensorId;

    public byte[] lastImage;

    public ImageResolution imageResolution;
    public String deviceType;
    public int model;
    public long firmwareVersion;
    public String hardwareVersion;
    /**
     * Held as text, not as a GenType constant.
     */
    public String genType;
    
    public int gatewayId;	//Gateway Id
    public long sensorAddress;
    public String motionCamType;

    public boolean isAuthorized;
    public boolean isShared;
    
    public String name;

    public ScheduleEvent scheduleEvent;
    public BrightnessLevel brightness;
    
    public AutoRecordModeType autoRecordModeType;

    public FlipSettings flipSettings;

    public BatteryStatus batteryStatus;
    
    public MotionCamSettingsInfo motionCamSettingsInfo;
    
    public MotionStatus motionStatus;
    public VueFirmware vueFirmware;
    
    
	
}
