package com.welsanix.model.camera;

import java.util.Date;

/**
 * type may be null, since the type lookup returns null for unknown names.
 */
public class VueFirmware 
{
	public FirmwareUpdateSuggestionType type;
    public int currentVersion;
    public Date currentVersionReleaseUtcDateTime;
    /** The version Id that we suggest the user update to*/
    public int suggestedVersion;
    public int suggestedRevisionNumber;
    public Date suggestedVersionReleaseUtcDateTime;
    public int updateMaxTimeout;
    public int updateTime;
}
