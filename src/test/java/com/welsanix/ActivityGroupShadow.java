package com.welsanix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.ActivityGroup;

/**
 * Host's part: Robolectric's own ActivityGroup shadow answers getCurrentActivity() from a field
 * that only tests set; Android answers it from the group's LocalActivityManager, as this does.
 */
@Implements(ActivityGroup.class)
public class ActivityGroupShadow extends ShadowActivity {
	@RealObject
	private ActivityGroup realGroup;

	/**
	 * Tests reach the live view through this, so after a swipe it must return the activity the
	 * group switched to.
	 */
	@Implementation
	protected Activity getCurrentActivity() {
		return realGroup.getLocalActivityManager().getCurrentActivity();
	}
}
