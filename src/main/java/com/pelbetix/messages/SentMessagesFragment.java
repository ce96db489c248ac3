/*
 * Lists the rows of the local "messages" table whose direction is not "incoming", newest first.
 * The loader starts once the activity exists; each result is swapped into a CursorAdapter. Through
 * LocalCursorLoader's observer, the list reloads whenever the table is notified. Each row shows a
 * fixed sent title, the formatted creation time and the text.
 */
package com.pelbetix.messages;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelbetix.R;
import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.android.LocalCursorLoader;

/**
 * Lists the driver's own messages newest first.
 */
public class SentMessagesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * CursorAdapter requires the "_id" column; bindView reads the other two by name.
     */
    private static final String[] PROJECTION = {
            "_id",
            "text",
            "created_at"
    };

    /**
     * Set in onActivityCreated, before the loader can call back.
     */
    private CursorAdapter adapter = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with no cursor; onLoadFinished fills it.
        this.adapter = new MessagesAdapter(this.getActivity());
        this.setListAdapter(adapter);

        // Id 7 names the loader in this fragment's LoaderManager; initLoader reuses a loader that
        // already has this id.
        getLoaderManager().initLoader(7, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects with "(direction != ?)" bound to "incoming"; in SQL, rows whose direction is
        // NULL do not match a != test.
        return new LocalCursorLoader(
                this.getActivity(),
                "messages",
                PROJECTION,
                String.format("(%s != ?)", "direction"),
                new String[]{"incoming"},
                "created_at DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open; LocalCursorLoader closes replaced cursors itself.
        this.adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        this.adapter.swapCursor(null);
    }

    private class MessagesAdapter extends CursorAdapter {

        MessagesAdapter(Context context) {
            // Flags 0 turn off auto-requery; fresh data arrives only through the loader.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.message, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.message_title)).setText(R.string.message_title_sent);
            ((TextView) view.findViewById(R.id.message_date)).setText(DateHelper.fullDate(
                    context,
                    DateHelper.dateFromProperTimestamp(cursor.getLong(cursor.getColumnIndex("created_at")))));
            ((TextView) view.findViewById(R.id.message_body)).setText(context.getString(
                    R.string.message_body_no_subject,
                    cursor.getString(cursor.getColumnIndex("text"))));
            // Each row this adapter binds hides the type view.
            view.findViewById(R.id.message_type).setVisibility(View.GONE);
        }
    }
}
