/*
 * Holds one camera media item: type, recording time, display date, and image and video parts.
 */
package com.welsanix.model.media;

import java.util.Date;

public class VueMediaItem
{
    public MediaType mediaType;

    public long id;

    public Date recordedDateTime;

    public String imageDisplayDate;

    public int cameraId;

    public VueImage image;

    public VueVideo video;

    public VueMediaItem()
    {

    }

    /**
     * The display date string serves as the item's name.
     */
    public String getMediaItemName()
    {
        return imageDisplayDate;
    }
}
