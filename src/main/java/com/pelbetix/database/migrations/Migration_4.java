package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

public class Migration_4 extends Migration
{
	// ######################
	// # CHANGE LOG         #
	// ######################
	// - Added is_public field to offers table

	/** Adds is_public field to offers table. */
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		database.execSQL(""
			+ "ALTER TABLE offers "
			+ "ADD COLUMN is_public INTEGER"
		);

		// Existing offers are marked not public. The INTEGER column affinity stores "0" as a
		// number.
		database.execSQL("UPDATE offers SET is_public = ?", new String[] { "0" });
	}
}
