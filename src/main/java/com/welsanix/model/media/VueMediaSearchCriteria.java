/*
 * Holds camera ids, a date range, and start and count limits for a media search.
 */
package com.welsanix.model.media;

import java.util.Date;

public class VueMediaSearchCriteria
{
    public int[] cameraIds;

    public Date startDate;

    public Date endDate;

    public int startWith;

    public int maxReturnCount;
}
