/*
 * Drops the users table; IF EXISTS makes a missing table a no-op.
 */
package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * The changelog:
 * - drop users table
 */
public class Migration_11 extends Migration
{
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		database.execSQL("DROP TABLE IF EXISTS users ");
	}
}
