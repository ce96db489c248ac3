package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

public class Migration_5 extends Migration
{
	// ######################
	// # CHANGE LOG         #
	// ######################
	// - Adds unique order_id index to the orders table

	/** Adds unique order_id index to the orders table. */
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		// Fails if orders already contains a repeated order_id. After this, inserting a duplicate
		// order_id raises a constraint error, though NULL values may repeat.
		database.execSQL("CREATE UNIQUE INDEX order_ids ON orders (order_id)");
	}

	/** Removes unique order_id index from the orders table. */
	@Override
	public void down(SQLiteDatabase database) throws MigrationException
	{
		// IF EXISTS keeps the rollback from failing when the index was never created.
		database.execSQL("DROP INDEX IF EXISTS order_ids");
	}
}
