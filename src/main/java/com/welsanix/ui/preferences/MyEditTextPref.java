/*
 * An edit-text preference whose dialog can also be opened from code, with a public flag callers
 * can set to mark the dialog as opened by another control; every constructor leaves that flag
 * false.
 */
package com.welsanix.ui.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class MyEditTextPref extends EditTextPreference
{
	/**
	 * Written and read only by outside code.
	 */
	public boolean m_bWasSentFromAnotherControl;

	//**************************************************************************	
	//**************************************************************************	
	public MyEditTextPref(Context context, AttributeSet attrs, int defStyle)
	{
	    super(context, attrs, defStyle);

		m_bWasSentFromAnotherControl = false;

	}

	//**************************************************************************	
	//**************************************************************************	
	public MyEditTextPref(Context context, AttributeSet attrs)
	{
		super(context, attrs);		
		
		m_bWasSentFromAnotherControl = false;
	}

	/**
	 * The flag is false by Java's default for boolean fields.
	 */
	public MyEditTextPref(Context context)
	{
	  super(context);
	}

	//opens the preference dialog from code.
	public void show()
	{
		// A null state Bundle opens the dialog without any saved dialog state to restore.
		showDialog(null);
	}
}
