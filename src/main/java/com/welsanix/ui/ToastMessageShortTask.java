package com.welsanix.ui;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welsanix.application.WelsanixApplication;

/**
 * Shows its text as a short toast through the application context.
 */
public class ToastMessageShortTask extends AsyncTask<String, Void, String>
{
	/**
	 * Passes params[0] through unchanged so that onPostExecute shows it on the main thread.
	 * execute needs at least one argument.
	 */
	protected String doInBackground(String... params)
	{
		return params[0];
	}

	/**
	 * Uses the application context, so no activity is needed.
	 */
	protected void onPostExecute(String text)
	{
		Toast.makeText(WelsanixApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
	}
}
