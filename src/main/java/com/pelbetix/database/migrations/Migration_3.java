package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

public class Migration_3 extends Migration
{
	// ######################
	// # CHANGE LOG         #
	// ######################
	// - Adds type field to messages table

	/** Adds type field to messages table. */
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		database.execSQL(""
			+ "ALTER TABLE messages "
			+ "ADD COLUMN type TEXT"
		);

		// Backfills existing messages as common so that no old row keeps a NULL type.
		database.execSQL("UPDATE messages SET type = ?", new String[] { "common" });
	}
}
