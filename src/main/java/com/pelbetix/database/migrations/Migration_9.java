package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * The changelog:
 * - add note_from field to routes table
 */
public class Migration_9 extends Migration
{
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		// Existing routes get NULL. Rollback leaves the column in place.
		database.execSQL(""
			+ "ALTER TABLE routes "
			+ "ADD COLUMN note_from TEXT");
	}
}
