/*
 * Base for commands that work on the shared DatabaseHelper. Subclasses get the writable database,
 * global transaction begin and end, and close from the helper, then call reportSuccess to notify
 * the optional callback. Neither result nor failure carries a value (both are Void).
 */
package com.pelbetix.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.lib.std.function.Consumer;

public abstract class DatabaseCommand
        extends BackgroundCommand<Void, Void, DatabaseCommand.Callback> {

    public DatabaseCommand(final Context context) {
        // All commands given any context share the helper's single instance, so close() affects
        // that shared helper.
        dbHelper = DatabaseHelper.getSharedInstance(context);
    }

    protected SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    protected void close() {
        dbHelper.close();
    }

    protected void reportSuccess() {
        getCallback().ifPresent(new Consumer<Callback>() {
            @Override
            public void accept(final Callback callback) {
                // When callbackOnUi() is true, the notification is posted to the activity's UI
                // thread; otherwise the callback runs on the current thread.
                if (callbackOnUi()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCommandExecuted(null);
                        }
                    });
                } else {
                    callback.onCommandExecuted(null);
                }
            }
        });
    }

    /**
     * Delegates to the helper; pair it with endGlobalTransaction.
     */
    protected void beginGlobalTransaction() {
        dbHelper.beginGlobalTransaction();
    }

    protected void endGlobalTransaction() {
        dbHelper.endGlobalTransaction();
    }

    private final DatabaseHelper dbHelper;

    public interface Callback extends BackgroundCommand.Callback<Void, Failure> {
    }
}
