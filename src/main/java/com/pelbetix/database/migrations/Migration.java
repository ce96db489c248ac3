package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * Both steps do nothing unless a versioned subclass overrides them.
 */
abstract class Migration
{
	/** Applies this migration onto given database. */
	public void up(SQLiteDatabase database) throws MigrationException
	{}

	/** Rollbacks this migration on database. */
	public void down(SQLiteDatabase database) throws MigrationException
	{}
}
