package com.pelbetix.database.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * Baseline schema; every later migration expects these tables and columns.
 */
public class Migration_1 extends Migration
{
	// ######################
	// # CHANGE LOG         #
	// ######################
	// - Added offers table
	// - Added orders table
	// - Added routes table
	// - Created order_id index on routes table
	// - Added messages table
	// - created order_id index on messages table
	// - created unique message_id index on messages table

	/** Creates offers, orders, routes and messages tables. */
	@Override
	public void up(SQLiteDatabase database) throws MigrationException
	{
		// Dropping first lets a rerun start from empty tables. Any rows already stored are lost.
		database.execSQL("DROP TABLE IF EXISTS offers");
		database.execSQL("DROP TABLE IF EXISTS orders");
		database.execSQL("DROP TABLE IF EXISTS routes");
		database.execSQL("DROP TABLE IF EXISTS messages");

		// _id is the local row id, and offer_id and order_id are kept separately from it.
		database.execSQL(""
			+ "CREATE TABLE offers ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "offer_id INTEGER, "
			+ "order_id INTEGER, "
			+ "customer_name TEXT, "
			+ " address_from TEXT, "
			+ "address_to TEXT, "
			+ "distance TEXT, "
			+ "pickup_at INTEGER, "
			+ "response INTEGER"
			+ ")");

		database.execSQL(""
			+ "CREATE TABLE orders ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "order_id INTEGER, " 								// orderio id
			+ "customer_name TEXT, " 							// uzsakovo vardas pavarde
			+ "created_at INTEGER, "							// sukurimo laikas
			+ "closed_at INTEGER, "								// uzsakymo uzdarymo laikas
			+ "status TEXT, "
			+ "sub_status TEXT, "
			+ "order_code TEXT, " 								// uzsakymo kodas
			+ "is_accepted_by_driver INTEGER, "					// ar ofertas patvirtintas vairuotojo
			+ "customer_phone TEXT, " 							// uzsakovo telefonas
			+ "assigned_car_id INTEGER, "						// masinos, kuriai priskirtas uzsakymas, id
			+ "route_precalculated_distance REAL, "
			+ "route_precalculated_price REAL, "
			+ "route_precalculated_time_seconds INTEGER, "
			+ "route_traveled_distance REAL, "
			+ "route_distance_unit TEXT, "
			+ "tariff_id INTEGER, " 							// tarifo id
			+ "tariff_name TEXT, " 								// tarifo pavadinimas
			+ "tariff_price REAL, " 							// tarifo kaina
			+ "currency_symbol TEXT, "							// valiutos simbolis pvz '€'
			+ "currency_code TEXT, "							// valiutos kodas pvz 'EUR'
			+ "pickup_at INTEGER, "
			+ "address_from TEXT, "
			+ "address_to TEXT, "
			+ "note TEXT"
			+ ")");

		// Routes point to orders only through order_id. There is no foreign key, so deleting an
		// order leaves its routes unless they are removed separately.
		database.execSQL(""
			+ "CREATE TABLE routes ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "route_id INTEGER, "
			+ "order_id INTEGER, "
			+ "address_from TEXT, "
			+ "address_to TEXT, "
			+ "position INTEGER, "
			+ "precalculation_distance REAL, "		// route prekalkuliacijos distance
			+ "precalculation_price REAL, "			// route prekalkuliacijos price
			+ "precalculation_time_seconds INTEGER, "	// route prekalkuliacijos timeSeconds
			+ "distance_unit TEXT, "
			+ "traveled_distance REAL, "
			+ "passengers TEXT, "
			+ "passenger_phones TEXT, "
			+ "state INTEGER, "
			+ "drive_started_at INTEGER, "
			+ "drive_ended_at INTEGER"
			+ ")");

		// index uzsakymo duomenu greitesniam paieskai
		database.execSQL("CREATE INDEX routes_order_id ON routes (order_id)");

		// Messages also refer to orders by order_id without a foreign key.
		database.execSQL(""
			+ "CREATE TABLE messages ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "message_id INTEGER, "
			+ "`text` TEXT, "
			+ "sender_fullname TEXT, " // senderio vardas pavarde
			+ "receiver_fullname TEXT, "
			+ "sender_user_id INTEGER, "
			+ "receiver_user_id INTEGER, "
			+ "created_at INTEGER, "
			+ "order_id INTEGER, "
			+ "direction TEXT"
			+ ")");

		database.execSQL("CREATE INDEX messages_order_id ON messages (order_id)");
		// Inserting a second row with an existing message_id fails the constraint. Rows with a
		// NULL message_id may still repeat.
		database.execSQL("CREATE UNIQUE INDEX messages_unique_id ON messages (message_id)");
	}

	/** Deletes offers, orders, routes and messages tables. */
	@Override
	public void down(SQLiteDatabase database) throws MigrationException
	{
		// Reverse of up: messages and routes go first, then orders and offers. SQLite also removes
		// a table's indexes when the table is dropped.
		database.execSQL("DROP INDEX IF EXISTS messages_order_id; DROP INDEX IF EXISTS messages_unique_id");
		database.execSQL("DROP TABLE IF EXISTS messages");

		database.execSQL("DROP INDEX IF EXISTS routes_order_id");
		database.execSQL("DROP TABLE IF EXISTS routes");

		database.execSQL("DROP TABLE IF EXISTS orders");
		database.execSQL("DROP TABLE IF EXISTS offers");
	}
}
