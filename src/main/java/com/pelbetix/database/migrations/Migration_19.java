package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * The changelog:
 * - added {@code reply_to_id} to messages table
 */
public class Migration_19 extends Migration
{
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		// Existing messages get a NULL reply_to_id.
		database.execSQL("ALTER TABLE messages ADD COLUMN reply_to_id INTEGER");
	}

	/**
	 * The column is kept, so running up again after down fails with a duplicate column.
	 */
	@Override
	public void down(SQLiteDatabase database) throws MigrationException
	{
		// added columns are not dropped on rollback
	}
}
