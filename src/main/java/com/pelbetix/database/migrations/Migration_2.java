package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

public class Migration_2 extends Migration
{
	// ######################
	// # CHANGE LOG         #
	// ######################
	// - Created users table
	// - Created users_fullname index
	// - Created users_email index
	// - Add subject field to messages table

	/** Creates the users table. */
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		// Dropping first lets an earlier partial run not block the CREATE.
		database.execSQL("DROP TABLE IF EXISTS users");

		database.execSQL(""
			+ "CREATE TABLE users ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "user_id INTEGER UNIQUE, "
			+ "fullname TEXT, "
			+ "email TEXT, "
			+ "role TEXT"
			+ ")"
		);

		// Needs the messages table from Migration_1. Existing messages get a NULL subject.
		database.execSQL("ALTER TABLE messages ADD COLUMN subject TEXT");

		database.execSQL("CREATE INDEX users_fullname ON users (fullname)");
		database.execSQL("CREATE INDEX users_email ON users (email)");
	}

	/** Drops the users table. */
	@Override
	public void down(SQLiteDatabase database) throws MigrationException
	{
		// Rollback removes only users and its indexes. The subject column stays on messages.
		database.execSQL("DROP INDEX IF EXISTS users_fullname; DROP INDEX IF EXISTS users_email");
		database.execSQL("DROP TABLE IF EXISTS users");
	}
}
