/*
 * Adds a nullable TEXT column important_passengers to routes; down is the inherited empty one, so
 * rollback keeps the column.
 */
package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * The changelog:
 * - added important_passengers column to routes
 */
public class Migration_10 extends Migration
{
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		database.execSQL(""
			+ "ALTER TABLE routes "
			+ "ADD COLUMN important_passengers TEXT");
	}
}
