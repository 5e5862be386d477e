/*
 * Holds a video's id, length, job number and first image.
 */
package com.welsanix.model.media;

public class VueVideo
{
    public long id;

    public double length;

    public String jobNumber;

    public VueImage firstImage;
}
