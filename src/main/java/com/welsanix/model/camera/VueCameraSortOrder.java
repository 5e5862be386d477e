/*
 * Carries only a sensor id, with no ordering logic of its own.
 */
package com.welsanix.model.camera;

public class VueCameraSortOrder 
{
	public int sensorId;
    
}
