/*
 * Process-wide singleton: the first getInstance call fixes the context, and later calls return
 * that instance whatever context they pass.
 */
package com.welsanix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes drawable resources into bitmaps for the app's one application context.
 */
public class ResourceInflater
{
	private static ResourceInflater _instance;
	private final Context _context;

	private ResourceInflater(Context context)
	{
		// Prefers the application context so that the static instance does not keep an activity
		// alive.
		_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized ResourceInflater getInstance(Context context)
	{
		if (_instance == null)
			_instance = new ResourceInflater(context);
		return _instance;
	}

	public Bitmap getBitmap(int id)
	{
		return BitmapFactory.decodeResource(_context.getResources(), id);
	}
}
