/*
 * Holds one image's id, name, description, lock flag, size, quality and bytes.
 */
package com.welsanix.model.media;

public class VueImage
{
    public long id;

    public String imageName;

    public String description;

    public Boolean locked;

    public ImageSize imageSize;

    public ImageQuality imageQuality;

    public byte[] imageBytes;
}
