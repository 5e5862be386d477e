/*
 * Holds a total item count and the list of returned media items.
 */
package com.welsanix.model.media;

import java.util.List;

public class VueMediaSearchResult
{
    public int totalMediaItemCount;

    public List<VueMediaItem> vueMediaItems;
}
