package com.welsanix.ui.preferences;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.ui.BaseActivity;

public class ServerPreferenceActivity extends PreferenceActivity
{
	private ListPreference _listpref;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences_server);

		// The key must exist in preferences_server, or the next line throws a
		// NullPointerException.
		_listpref = (ListPreference) findPreference("preferences_login_server");
		_listpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Entry values must be integer strings, or this throws NumberFormatException.
				int val = Integer.parseInt(newValue.toString());
				
				WelsanixApplication.getInstance().setServerUrls(val, true);
				ServerPreferenceActivity.this.finish();
			
				// Returning false stops the ListPreference from saving the value itself; the
				// choice only takes effect through setServerUrls.
				return false;
			}			
		});
		
		// debugServerKey is used as an index into the entries, so it must be within their range.
		_listpref.setValueIndex(WelsanixApplication.debugServerKey);
	}

	//Menu in this screen is only the option back.
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.back_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.menu_back:

				//send result to parent
				setResult(BaseActivity.RESULT_PREFERENCE);
				finish();
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRes = true;

		// Back is consumed here and reports the same preference result as the back menu item.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			//send result to parent
			setResult(BaseActivity.RESULT_PREFERENCE);
			finish();
		}
		else if (KeyEvent.KEYCODE_SEARCH == keyCode)
		{
			//search key is consumed and ignored
		}		
		else
			bRes = super.onKeyDown(keyCode, event);

		return bRes;
	}
}
