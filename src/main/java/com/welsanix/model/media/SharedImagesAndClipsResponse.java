/*
 * Plain holder for an order value and a user message.
 */
package com.welsanix.model.media;

public class SharedImagesAndClipsResponse
{
    public long order;
    public String userMessage;
}
