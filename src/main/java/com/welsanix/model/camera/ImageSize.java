/*
 * Lists the resolution names as plain constants with no strings or indexes attached.
 */
package com.welsanix.model.camera;

public enum ImageSize 
{	QQVGA,
	QVGA,
	VGA,
	UXGA,
	CHVGA
	;
}
