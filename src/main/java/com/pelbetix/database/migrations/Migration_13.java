package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * The changelog:
 * - added {@code address_from_ext} to routes table
 * - added {@code address_to_ext} to routes table
 */
public class Migration_13 extends Migration
{
	/**
	 * Existing routes get NULL in both columns. The inherited down does nothing, so they remain.
	 */
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		database.execSQL("ALTER TABLE routes ADD COLUMN address_from_ext TEXT");
		database.execSQL("ALTER TABLE routes ADD COLUMN address_to_ext TEXT");
	}
}
