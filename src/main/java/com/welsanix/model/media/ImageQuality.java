/*
 * Image quality levels, each tied to a display string.
 */
package com.welsanix.model.media;

public enum ImageQuality
{
    AVERAGE("Average"),
    NORMAL("Normal"),
    BETTER("Better"),
    UNDEFINED("Undefined");

    private String type;

    private ImageQuality( String type )
    {
        this.type = type;
    }

    public String getType()
    {
        return this.type;
    }

    /**
     * Matches the display string exactly and case-sensitively, so "Better" gives BETTER but
     * "better", null or any other input gives UNDEFINED.
     */
    public static ImageQuality getValue( String type )
    {
        return ( AVERAGE.type.equals( type ) ? AVERAGE : ( NORMAL.type.equals( type ) ? NORMAL : ( BETTER.type.equals( type ) ? BETTER : ( UNDEFINED.type.equals( type ) ? UNDEFINED : UNDEFINED ) ) ) );
    }
}
