/*
 * Shares one SQLiteOpenHelper through a lazily built holder, counting callers that open the
 * database and closing it when the last one calls close. After that, the next request builds a
 * fresh helper. Schema creation and version changes up to version 19 are handed to a lazily built
 * MigrationManager. A separate global transaction lets one thread at a time hold a logical lock
 * between beginGlobalTransaction and endGlobalTransaction, which callers must pair on the same
 * thread.
 */
package com.pelbetix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.pelbetix.database.migrations.MigrationManager;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Guards the two transaction fields and backs the condition that waiting threads block on.
     */
    private final Lock          transactionLock     = new ReentrantLock();
    private final Condition     transactionAvailable = transactionLock.newCondition();

    private MigrationManager migrationManager = null;
    /**
     * Number of getWritableDatabase calls not yet matched by close; every method that touches it
     * is synchronized on this helper.
     */
    private volatile long clientsCounter = 0;
    private volatile boolean transactionLocked = false;
    /**
     * Id of the thread holding the global transaction, or null when it is free;
     * beginGlobalTransaction waits only while this is non-null.
     */
    private volatile Long    transactionLockedBy = null;

    private static class Holder {
        private final static Object lock = new Object();
        private static DatabaseHelper INSTANCE = null;

        /**
         * Creates the helper under Holder.lock on the first call and returns the same one until
         * close or forceClose clears INSTANCE.
         */
        private static DatabaseHelper getSharedInstance(Context context) {
            synchronized (lock) {
                if (INSTANCE == null) {
                    INSTANCE = new DatabaseHelper(context);
                }

                return INSTANCE;
            }
        }
    }

    private DatabaseHelper(Context context) {
        // Version 19 matches the upper bound onCreate passes to the migrations, so a new database
        // is built straight to the current version.
        super(context, Schema.getDatabaseName(context), null, 19);
    }

    public static DatabaseHelper getSharedInstance(Context context) {
        return Holder.getSharedInstance(context);
    }

    public static Uri getNotificationUri(String tableName) {
        return Uri.parse(String.format("sqlite://com.pelbetix/%s", tableName));
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        getMigrationManager().up(database, 0, 19);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        clientsCounter += 1;
        return super.getWritableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        clientsCounter -= 1;
        // At zero the instance is cleared, so the next getSharedInstance builds a new helper and
        // the counter starts again at 0; a helper that forceClose already dropped leaves the
        // shared one in place.
        if (clientsCounter == 0L) {
            super.close();
            synchronized (Holder.lock) {
                if (Holder.INSTANCE == this) {
                    Holder.INSTANCE = null;
                }
            }
        }
    }

    /**
     * Closes at once whatever the counter holds and drops the shared instance unconditionally, so
     * later getSharedInstance calls get a new helper.
     */
    public synchronized void forceClose() {
        super.close();
        synchronized (Holder.lock) {
            Holder.INSTANCE = null;
        }
    }

    public void beginGlobalTransaction() {
        transactionLock.lock();
        try {
            final long currentThreadId = Thread.currentThread().getId();

            // Waits while another thread holds the global transaction; awaitUninterruptibly
            // ignores interrupts, and the loop rechecks after each wake-up.
            while (transactionLocked && transactionLockedBy != null) {
                transactionAvailable.awaitUninterruptibly();
            }

            transactionLocked     = true;
            transactionLockedBy   = currentThreadId;
        } finally {
            transactionLock.unlock();
        }
    }

    public void endGlobalTransaction() {
        transactionLock.lock();
        try {
            final long currentThreadId = Thread.currentThread().getId();

            // Only the thread whose id was recorded may end; ending from another thread, or
            // without a begin, throws.
            if (transactionLockedBy == null || transactionLockedBy != currentThreadId) {
                throw new IllegalStateException("Global transaction not started or locked by different thread");
            }

            // Wakes one waiting thread, which sees the cleared holder once this lock is released.
            transactionAvailable.signal();
            transactionLockedBy = null;
        } finally {
            transactionLock.unlock();
        }
    }

    private MigrationManager getMigrationManager() {
        if (migrationManager == null) {
            migrationManager = new MigrationManager();
        }
        return migrationManager;
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        getMigrationManager().up(database, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Arguments go lower version first, so down receives the target version before the current
        // one.
        getMigrationManager().down(database, newVersion, oldVersion);
    }
}
