/*
 * Checks that the application object built from the manifest comes up with its four services and
 * the generic camera image. It also checks that debug is off and that both service URLs are at
 * their release values.
 */
package com.welsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.welsanix.application.WelsanixApplication;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

	@Test
	public void applicationStartsWithServicesAndServerUrls() {
		WelsanixApplication app = (WelsanixApplication) RuntimeEnvironment.getApplication();
		assertNotNull(app.getLoginService());
		assertNotNull(app.getCameraService());
		assertNotNull(app.getGatewayService());
		assertNotNull(app.getMediaService());
		assertNotNull(app.GENERIC_CAMERA_IMG);
		assertFalse(WelsanixApplication.debug);
		// The login URL is compared to its string resource, and the media service URL to a fixed
		// text.
		assertEquals(app.getString(R.string.loginUrl), WelsanixApplication.loginUrl);
		assertEquals("http://my.camhub.example/MediaService.asmx", WelsanixApplication.mediaserviceUrl);
	}
}
