/*
 * Checks the first screen the launcher opens, under Robolectric: without a link it shows an empty,
 * editable login form, and with a login link it shows the link's credentials with remember-me
 * locked off.
 */
package com.welsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@Test
	public void launcherShowsEmptyLoginForm() throws Exception {
		Activity activity = AppStart.launch(null);
		assertTrue(activity instanceof login);
		assertEquals("", ((EditText) activity.findViewById(R.id.Username)).getText().toString());
		assertEquals("", ((EditText) activity.findViewById(R.id.Password)).getText().toString());
		CheckBox rememberMe = (CheckBox) activity.findViewById(R.id.RememberMe);
		assertFalse(rememberMe.isChecked());
		assertTrue(rememberMe.isEnabled());
		assertTrue(activity.findViewById(R.id.LoginButton).isEnabled());
	}

	@Test
	public void linkFillsCredentialsAndLocksRememberMe() throws Exception {
		// The link's u and p query parameters become the user name and password, and the
		// remember-me box ends up both unchecked and disabled, so credentials that came from a
		// link cannot be ticked for remembering.
		Activity activity = AppStart.launch("welsanix://login?u=alice&p=secret");
		assertEquals("alice", ((EditText) activity.findViewById(R.id.Username)).getText().toString());
		assertEquals("secret", ((EditText) activity.findViewById(R.id.Password)).getText().toString());
		CheckBox rememberMe = (CheckBox) activity.findViewById(R.id.RememberMe);
		assertFalse(rememberMe.isChecked());
		assertFalse(rememberMe.isEnabled());
	}
}
