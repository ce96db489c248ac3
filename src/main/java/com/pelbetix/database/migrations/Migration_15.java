/*
 * Adds allowed_payment_types to orders and fills every existing row with the JSON array text
 * holding cash.
 */
package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * The changelog:
 * - added {@code allowed_payment_types} to orders table
 */
public class Migration_15 extends Migration
{
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		database.execSQL("ALTER TABLE orders ADD COLUMN allowed_payment_types INTEGER");
		database.execSQL("UPDATE orders SET allowed_payment_types=?", new Object[] { "[\"cash\"]" });
	}
}
