/*
 * Zoom steps at factors 1, 2, 4 and 8, each declared with its factor.
 */
package com.welsanix.model;

public enum ZoomLevel
{
    ZoomLevel_1(1),
    ZoomLevel_2(2),
    ZoomLevel_4(4),
    ZoomLevel_8(8);

    private ZoomLevel(int value)
    {
        
    }
}
