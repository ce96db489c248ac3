/*
 * Runs one table query on a background thread and owns the resulting cursor. The cursor is kept,
 * redelivered on each start, and closed when replaced, canceled or reset. An observer registered
 * at construction reloads at once when a change arrives while started; otherwise it flags the
 * change for the next start.
 */
package com.pelbetix.lib.android;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelbetix.database.DatabaseHelper;

/**
 * Loads a query on one table of the local database, and loads again whenever
 * DatabaseHelper.getNotificationUri(table) is notified.
 */
public class LocalCursorLoader extends AsyncTaskLoader<Cursor> {
    /**
     * Its change callback forces a load while started; otherwise it sets the flag that
     * takeContentChanged reads.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private final String table;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String orderBy;

    /**
     * Last delivered cursor; null before the first load and after reset.
     */
    private Cursor cursor = null;

    public LocalCursorLoader(Context context, String table, String[] projection, String selection,
                             String[] selectionArgs, String orderBy) {
        super(context);
        this.table = table;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.orderBy = orderBy;
        // notifyForDescendants is true, so notifications on URIs below the table's URI also
        // reload.
        context.getContentResolver().registerContentObserver(
                DatabaseHelper.getNotificationUri(table), true, observer);
    }

    @Override
    public Cursor loadInBackground() {
        final DatabaseHelper helper = DatabaseHelper.getSharedInstance(getContext());
        try {
            final SQLiteDatabase database = helper.getReadableDatabase();
            final Cursor result = database.query(table, projection, selection, selectionArgs, null, null, orderBy);
            // Fills the cursor's window while the database is open.
            result.getCount();
            return result;
        } finally {
            helper.close();
        }
    }

    @Override
    public void deliverResult(Cursor data) {
        // A result arriving after reset has no receiver and would stay open.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        // The old cursor is closed only after the new one is delivered. It is skipped when it is
        // the same instance, as when onStartLoading redelivers the cached cursor.
        final Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Reloads when nothing is cached or a change was flagged while stopped.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        // A canceled load's cursor is never delivered, so it is closed here.
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels a pending load before the cached cursor is closed.
        onStopLoading();
        getContext().getContentResolver().unregisterContentObserver(observer);
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
