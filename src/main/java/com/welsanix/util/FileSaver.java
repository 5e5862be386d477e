/*
 * Writes a Bitmap as a quality-90 JPEG into the context's external pictures directory, under a
 * name built from the current time in milliseconds. An IOException while writing is logged rather
 * than thrown.
 */
package com.welsanix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

/**
 * Stores snapshots as JPEG files in the app's pictures folder, one file per snapshot.
 */
public class FileSaver
{
	private final Context _context;

	public FileSaver(Context context)
	{
		_context = context;
	}

	public void saveImage(Bitmap image)
	{
		File dir = _context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File file = new File(dir, "snapshot_" + System.currentTimeMillis() + ".jpg");
		try
		{
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				image.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			finally
			{
				// Runs even when compress throws, so the file handle is released.
				out.close();
			}
		}
		catch (IOException e)
		{
			Log.e("FileSaver", "saveImage " + file, e);
		}
	}
}
