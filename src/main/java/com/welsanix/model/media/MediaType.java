/*
 * Tells image media items from video ones.
 */
package com.welsanix.model.media;

public enum MediaType
{
    IMAGE("Image"), VIDEO("Video");
    private String type;

    private MediaType( String type )
    {
        this.type = type;
    }

    /**
     * Null or unknown strings fall back to IMAGE.
     */
    public static MediaType getType( String type )
    {
        return IMAGE.type.equals( type ) ? IMAGE : ( VIDEO.type.equals( type ) ? VIDEO : IMAGE );
    }
}
