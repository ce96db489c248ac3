/*
 * Adds origin to orders and backfills it from customer_id, the column version 6 adds.
 */
package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * The changelog:
 * - added {@code origin} to orders table
 */
public class Migration_14 extends Migration
{
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		database.execSQL("ALTER TABLE orders ADD COLUMN origin TEXT");
		// Orders without a customer get driver-application, and orders with one get internet.
		database.execSQL("UPDATE orders SET origin=? WHERE customer_id IS NULL", new Object[] { "driver-application" });
		database.execSQL("UPDATE orders SET origin=? WHERE customer_id IS NOT NULL", new Object[] { "internet" });
	}
}
