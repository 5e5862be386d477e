/*
 * Declares no constants, so a ViewSize variable can only hold null.
 */
package com.welsanix.model.camera;

public enum ViewSize 
{
	;
}
