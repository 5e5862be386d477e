/*
 * Named capture resolutions, each declared with an integer code.
 */
package com.welsanix.model;

public enum ResolutionSize
{
    QQVGA(1),
    QVGA(2),
    VGA(3),

    UXGA(7),
	CHVGA(8);
        
    private ResolutionSize(int value)
	{
		
	}
	
	
}
