package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

public class Migration_7 extends Migration
{
	// ######################
	// # CHANGE LOG         #
	// ######################
	// - Adds payment_type_id field to the orders table

	/** Adds payment_type_id field to the orders table. */
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		database.execSQL("ALTER TABLE orders ADD COLUMN payment_type_id INTEGER");
		// Right after the column is added, every row is NULL, so all existing orders get payment
		// type 1.
		database.execSQL("UPDATE orders SET payment_type_id = 1 WHERE payment_type_id IS NULL");
	}
}
