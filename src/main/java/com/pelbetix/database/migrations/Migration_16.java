package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * The changelog:
 * - added {@code car_no} to orders table
 * - added {@code car_count} to orders table
 */
public class Migration_16 extends Migration
{
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		database.execSQL("ALTER TABLE orders ADD COLUMN car_no INTEGER");
		database.execSQL("ALTER TABLE orders ADD COLUMN car_count INTEGER");
		// Existing orders count as car 1 of 1. New rows must set both values themselves.
		database.execSQL("UPDATE orders SET car_no=?, car_count=?", new Object[] { 1, 1 });
	}
}
