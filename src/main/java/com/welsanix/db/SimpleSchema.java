/*
 * Table and column names for state variables; STATE_VAR_TABLE_FROM fixes the column order _ID,
 * name, value that cursor indexes use.
 */
package com.welsanix.db;

import android.provider.BaseColumns;

public interface SimpleSchema extends BaseColumns
{
	public static final String STATE_VAR_TABLE_NAME = "tbl_welsanix_state_vars";
	public static final String STATE_VAR_NAME = "state_var_name";
	public static final String STATE_VAR_VALUE = "state_var_value";
	static final String[] STATE_VAR_TABLE_FROM = { _ID, STATE_VAR_NAME, STATE_VAR_VALUE };
}
