/*
 * Compares database schemas as sorted lists of "type name: columns" strings. The app's
 * DatabaseHelper must open at version 19 with the same schema that MigrationManager.up builds from
 * 0 to 19 on a blank database. That must hold both for a new install and for a file left at each
 * older version. Other tests cover a client closing a force-closed helper and a downgrade from 19
 * to 16. Each open through the helper ends with forceClose, so the next open starts on the file as
 * it is then.
 */
package com.pelbetix.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelbetix.database.migrations.MigrationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * The name of the app's database file, used to delete and recreate it.
     */
    private final String name = Schema.getDatabaseName(RuntimeEnvironment.getApplication());

    /** Tables and indexes with their columns, as the database holds them. */
    private static List<String> schema(SQLiteDatabase db) {
        final List<String> schema = new ArrayList<>();
        // SQLite's internal objects and android_metadata are left out. Ordering by type then name
        // puts every index before every table, which keeps lists from different databases
        // comparable entry by entry.
        final Cursor objects = db.rawQuery("SELECT type, name FROM sqlite_master"
                + " WHERE name NOT LIKE 'sqlite_%' AND name <> 'android_metadata' ORDER BY type, name", null);
        while (objects.moveToNext()) {
            final StringBuilder entry = new StringBuilder(objects.getString(0) + " " + objects.getString(1) + ":");
            final Cursor columns = db.rawQuery(String.format("PRAGMA %s_info(\"%s\")",
                    objects.getString(0).equals("index") ? "index" : "table", objects.getString(1)), null);
            while (columns.moveToNext()) {
                entry.append(' ').append(columns.getString(columns.getColumnIndex("name")));
            }
            columns.close();
            schema.add(entry.toString());
        }
        objects.close();
        return schema;
    }

    /** The app's database as its helper opens it; the helper is let go afterwards. */
    private List<String> openedByTheApp() {
        final DatabaseHelper helper = DatabaseHelper.getSharedInstance(RuntimeEnvironment.getApplication());
        final SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(19, db.getVersion());
        final List<String> schema = schema(db);
        helper.forceClose();
        return schema;
    }

    /** A database file left by an install at the given version. */
    private void installedAt(int version) {
        // The file is deleted first so up starts from nothing; setVersion then makes the helper
        // upgrade from exactly this version.
        RuntimeEnvironment.getApplication().deleteDatabase(name);
        final SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        new MigrationManager().up(db, 0, version);
        db.setVersion(version);
        db.close();
    }

    @Test
    public void aNewInstallRunsEveryMigration() {
        final List<String> schema = openedByTheApp();
        final SQLiteDatabase fresh = SQLiteDatabase.create(null);
        new MigrationManager().up(fresh, 0, 19);
        assertEquals(schema(fresh), schema);
        assertTrue(schema.toString(), schema.contains("index route_route_ids: route_id"));
        // In type, name order, the sixth entry is the messages table, and its last column is
        // reply_to_id.
        assertTrue(schema.toString(), schema.get(5).startsWith("table messages:") && schema.get(5).endsWith(" reply_to_id"));
    }

    @Test
    public void everyOlderInstallIsBroughtUpTo19() {
        final List<String> current = openedByTheApp();
        // Covers versions 1 through 18.
        for (int version = 1; version < 19; version++) {
            installedAt(version);
            assertEquals("from version " + version, current, openedByTheApp());
        }
    }

    /** Signing in force-closes the helper while a client of it may still be at work. */
    @Test
    public void aClientClosingTheForceClosedHelperLeavesTheNewSharedOne() {
        final DatabaseHelper old = DatabaseHelper.getSharedInstance(RuntimeEnvironment.getApplication());
        old.getWritableDatabase();
        old.forceClose();
        final DatabaseHelper shared = DatabaseHelper.getSharedInstance(RuntimeEnvironment.getApplication());
        shared.getWritableDatabase();
        // Closing the old helper must leave the shared instance as it was.
        old.close();
        assertSame(shared, DatabaseHelper.getSharedInstance(RuntimeEnvironment.getApplication()));
        shared.forceClose();
    }

    @Test
    public void aDowngradeRollsTheNewerMigrationsBack() {
        final DatabaseHelper helper = DatabaseHelper.getSharedInstance(RuntimeEnvironment.getApplication());
        final SQLiteDatabase db = helper.getWritableDatabase();
        // onDowngrade is called directly on the open database to go from 19 to 16.
        helper.onDowngrade(db, 19, 16);
        final List<String> schema = schema(db);
        helper.forceClose();

        final SQLiteDatabase at16 = SQLiteDatabase.create(null);
        new MigrationManager().up(at16, 0, 16);
        assertFalse(schema.contains("index route_route_ids: route_id"));
        // Columns added by 18 and 19 are kept on rollback.
        final List<String> rolledBackTables = new ArrayList<>();
        for (String entry : schema) {
            // Only the "type name" part is kept, so the comparison is of objects and not of their
            // columns.
            rolledBackTables.add(entry.split(":")[0]);
        }
        final List<String> tablesAt16 = new ArrayList<>();
        for (String entry : schema(at16)) {
            tablesAt16.add(entry.split(":")[0]);
        }
        assertEquals(tablesAt16, rolledBackTables);
    }
}
