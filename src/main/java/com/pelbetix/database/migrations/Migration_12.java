package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * The changelog:
 * - added {@code contact_person_fullname} to orders table
 * - added {@code contact_person_phone} to orders table
 */
public class Migration_12 extends Migration
{
	/**
	 * Existing orders get NULL in both columns. The inherited down keeps them after a rollback.
	 */
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		database.execSQL("ALTER TABLE orders ADD COLUMN contact_person_fullname TEXT");
		database.execSQL("ALTER TABLE orders ADD COLUMN contact_person_phone TEXT");
	}
}
