package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * The changelog:
 * - added {@code start_sector_code}, {@code start_sector_name} and {@code time_seconds} to orders table
 */
public class Migration_18 extends Migration
{
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		// Existing orders get NULL in all three columns.
		database.execSQL("ALTER TABLE orders ADD COLUMN start_sector_code TEXT");
		database.execSQL("ALTER TABLE orders ADD COLUMN start_sector_name TEXT");
		database.execSQL("ALTER TABLE orders ADD COLUMN time_seconds TEXT");
	}

	/**
	 * Rollback is a no-op, so running up again after down fails because the columns already exist.
	 */
	@Override
	public void down(SQLiteDatabase database) throws MigrationException
	{
		// added columns are not dropped on rollback
	}
}
