package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

public class Migration_6 extends Migration
{
	// ######################
	// # CHANGE LOG         #
	// ######################
	// - Adds customer_id field to the orders table

	/** Adds customer_id field to the orders table. */
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		// Existing orders get NULL. Migration_14 reads this column later to backfill origin.
		database.execSQL("ALTER TABLE orders ADD COLUMN customer_id INTEGER");
	}
}
