/*
 * Named view sizes, each declared with an integer code from 1 to 3.
 */
package com.welsanix.model;

public enum ViewSize
{
	VGA(1),
	QVGA(2),
	QQVGA(3);
	
	private ViewSize(int value)
	{
		
	}
}
