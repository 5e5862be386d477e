/*
 * Named image resolutions, each paired with a type name equal to its constant name.
 */
package com.welsanix.model.media;

public enum ImageSize
{
    QQVGA("QQVGA"),
    QVGA("QVGA"),
    VGA("VGA"),
    UXGA("UXGA"),
    CHVGA("CHVGA");

    private String typeName;

    private ImageSize( String typeName )
    {
        this.typeName = typeName;
    }

    public String getTypeName()
    {
        return this.typeName;
    }

    /**
     * Exact, case-sensitive match on the type name; null or an unknown string such as "HD" falls
     * back to VGA instead of failing.
     */
    public static ImageSize getImageSize( String size )
    {
        return QQVGA.typeName.equals( size ) ? QQVGA : ( QVGA.typeName.equals( size ) ? QVGA : ( VGA.typeName.equals( size ) ? VGA : ( UXGA.typeName.equals( size ) ? UXGA : ( CHVGA.typeName.equals( size ) ? CHVGA : VGA ) ) ) );
    }
}
