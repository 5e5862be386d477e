package com.welsanix.ui.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welsanix.R;
import com.welsanix.ui.BaseActivity;

/**
 * The login screen's settings: the remember-me checkbox (key "preferences_login_remember_me").
 * Back and the back menu report the preference result, and login then syncs its checkbox from
 * the preference.
 */
public class LoginPreferenceActivity extends PreferenceActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_login);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.back_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The menu item and the back key both set RESULT_PREFERENCE before finishing. That way the
		// login screen re-reads the remember-me preference whichever way it is left.
		if (item.getItemId() == R.id.menu_back)
		{
			setResult(BaseActivity.RESULT_PREFERENCE);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes the key so the default back handling does not run after the result is set.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			setResult(BaseActivity.RESULT_PREFERENCE);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
