package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * The changelog:
 * - added unique {@code route_id} index to routes table
 */
public class Migration_17 extends Migration
{
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		// Fails if routes already holds a repeated route_id. NULL route_id values may still
		// repeat.
		database.execSQL("CREATE UNIQUE INDEX route_route_ids ON routes (route_id)");
	}

	@Override
	public void down(SQLiteDatabase database) throws MigrationException
	{
		database.execSQL("DROP INDEX IF EXISTS route_route_ids");
	}
}
