package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

public class Migration_8 extends Migration
{
	/**
	 * The changelog:
	 * - added route from latitude
	 * - added route to latitude
	 * - added route from longitude
	 * - added route to longitude
	 * - added route notes
	 */
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		// Coordinates and notes are NULL for existing routes. The inherited down does nothing, so
		// these columns stay after a rollback.
		database.execSQL("ALTER TABLE routes ADD COLUMN from_longitude REAL");
		database.execSQL("ALTER TABLE routes ADD COLUMN to_longitude REAL");
		database.execSQL("ALTER TABLE routes ADD COLUMN from_latitude REAL");
		database.execSQL("ALTER TABLE routes ADD COLUMN to_latitude REAL");
		database.execSQL("ALTER TABLE routes ADD COLUMN note TEXT");
	}
}
