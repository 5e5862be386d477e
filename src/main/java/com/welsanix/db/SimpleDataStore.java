/*
 * Stores named string state variables in a single SQLite table and reads them back. onCreate
 * builds the table through executeSQL and throws if that fails. A write first looks up the
 * variable's row id, then inserts a new row or updates the existing rows by name. Each public
 * method opens its own database handle and closes it in finally, logging errors instead of
 * throwing them.
 */
package com.welsanix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SimpleDataStore extends SQLiteOpenHelper implements SimpleSchema
{
	/**
	 * Set only in onCreate; until then executeSQL does nothing and returns false.
	 */
	SQLiteDatabase _db;

	public SimpleDataStore(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Must be assigned before executeSQL runs, because executeSQL reads _db rather than the db
		// parameter.
		_db = db;
		boolean createdStateVarTable = false;
		StringBuilder sql = new StringBuilder();
		sql.append(" CREATE TABLE IF NOT EXISTS ").append(SimpleSchema.STATE_VAR_TABLE_NAME);
		sql.append("( ");
		sql.append(SimpleSchema._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append(STATE_VAR_NAME).append(" VARCHAR(25) NOT NULL, ");
		sql.append(STATE_VAR_VALUE).append(" TEXT NOT NULL ");
		sql.append(");");
		createdStateVarTable = executeSQL(sql.toString());
		// executeSQL returns false when execSQL threw, so a failed CREATE TABLE aborts database
		// creation here.
		if (!createdStateVarTable)
		{
			throw new RuntimeException("Failed to create db");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * Returns true only when execSQL finishes without throwing; the exception is logged and
	 * swallowed, so callers see only false.
	 */
	protected boolean executeSQL(String sql)
	{
		boolean success = false;
		Log.d("WelsanixApplication", "executeSQL");
		if (_db != null)
		{
			try
			{
				_db.execSQL(sql);
				success = true;
			}
			catch (Exception ex)
			{
				Log.e("WelsanixApplication", "Exception throw executing some sql.", ex);
			}
		}
		return success;
	}


	/**
	 * An upsert: getStateVariableId opens and closes its own handle first, then this method opens
	 * another for the write. An id of -1 means no row has this name, so a row is inserted;
	 * otherwise every row with this name gets the new value.
	 */
	public void insertOrUpdateStateVariable(String varName, String value)
	{
		long id = getStateVariableId(varName);
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			values.put(STATE_VAR_NAME, varName);
			values.put(STATE_VAR_VALUE, value);
			if (id == -1)
				db.insert(SimpleSchema.STATE_VAR_TABLE_NAME, null, values);
			else
				db.update(SimpleSchema.STATE_VAR_TABLE_NAME, values, STATE_VAR_NAME + "= ?", new String[] { varName });
		}
		catch (Exception ex)
		{
			Log.e("WelsanixApplication", "Exception occurred while inserting/updating state variable :" + varName, ex);
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
	}

	public void deleteStateVariable(String varName)
	{
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			db.delete(SimpleSchema.STATE_VAR_TABLE_NAME, STATE_VAR_NAME + " = ?", new String[] { varName });
		}
		catch (Exception ex)
		{
			Log.e("WelsanixApplication", "Exception occurred while deleting state variable :" + varName, ex);
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
	}

	/**
	 * Returns null when no row matches or the query throws; if several rows share the name, the
	 * loop leaves the last row's value.
	 */
	public String getStateVariableValue(String varName)
	{
		String val = null;
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			cursor = db.query(STATE_VAR_TABLE_NAME, STATE_VAR_TABLE_FROM, "state_var_name=?", new String[] { varName },
					null, null, null);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					// Index 2 is the value column in the STATE_VAR_TABLE_FROM projection (_ID,
					// name, value).
					val = cursor.getString(2);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("WelsanixApplication", "Exception getting value for state variable :" + varName, ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			if (db != null)
			{
				db.close();
			}
		}
		return val;
	}

	/**
	 * Returns -1 when the name is missing or the query fails; with duplicate names the last row's
	 * _ID wins.
	 */
	private long getStateVariableId(String varName)
	{
		long id = -1;
		Cursor cursor = null;
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			cursor = db.query(STATE_VAR_TABLE_NAME, STATE_VAR_TABLE_FROM, "state_var_name=?", new String[] { varName },
					null, null, null);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					// Index 0 is _ID in the STATE_VAR_TABLE_FROM projection.
					id = cursor.getLong(0);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("WelsanixApplication", "Exception occurred getting the id for state variable:" + varName, ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			if (db != null)
			{
				db.close();
			}
		}
		return id;
	}
}
