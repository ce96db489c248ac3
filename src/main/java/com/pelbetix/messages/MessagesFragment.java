/*
 * Loads every row of the local "messages" table, oldest first, groups the rows into threads with
 * MessagesHelper, and lists one row per thread that shows that thread's last message. Each
 * finished load builds a new adapter over a plain list of threads, so the adapter never holds the
 * cursor. Tapping a row opens MessageThreadActivity and passes the ids of that thread's messages
 * in the "messageIds" extra.
 */
package com.pelbetix.messages;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbetix.R;
import com.pelbetix.database.MessagesHelper;
import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.android.LocalCursorLoader;

import java.util.List;

public class MessagesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Columns the cursor carries into MessagesHelper.assembleMessageThreads; unlike the received
     * list, this set also fetches reply_to_id and direction.
     */
    private static final String[] PROJECTION = {
            "_id",
            "message_id",
            "text",
            "created_at",
            "subject",
            "type",
            "order_id",
            "reply_to_id",
            "direction"
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 13 names this loader inside the fragment's LoaderManager; if a loader with
        // that id already exists, initLoader reuses it and hands its last cursor to onLoadFinished
        // instead of running a new query.
        getLoaderManager().initLoader(13, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The null selection and null arguments select all rows in both directions, and
        // "created_at ASC" hands them to assembleMessageThreads oldest first.
        return new LocalCursorLoader(
                getActivity(),
                "messages",
                PROJECTION,
                null,
                null,
                "created_at ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each new cursor rebuilds the whole thread list, and a new adapter replaces the old one
        // instead of updating it.
        List<MessagesHelper.Thread> threads = MessagesHelper.assembleMessageThreads(data);
        setListAdapter(new MessagesAdapter(threads));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // With the adapter cleared, the list shows nothing until the next load delivers a cursor.
        setListAdapter(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The cast holds because this file only passes a MessagesAdapter or null to
        // setListAdapter, and the position indexes the thread list directly.
        MessagesHelper.Thread thread = ((MessagesAdapter)getListAdapter()).getItem(position);
        Intent messageThreadActivity = new Intent(getActivity(), MessageThreadActivity.class);
        messageThreadActivity.putExtra("messageIds", thread.getIds());
        startActivity(messageThreadActivity);
    }

    private class MessagesAdapter extends BaseAdapter {
        private final List<MessagesHelper.Thread> threads;

        MessagesAdapter(List<MessagesHelper.Thread> threads) {
            this.threads = threads;
        }

        @Override
        public int getCount() {
            return threads.size();
        }

        @Override
        public MessagesHelper.Thread getItem(int position) {
            return threads.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are list positions, not database ids, so the id passed to onListItemClick
            // equals its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row skips inflation and is rebound in place, so convertView must set
            // every view it touches.
            return (convertView == null) ? buildNewView(position, parent) : convertView(position, convertView);
        }

        private View buildNewView(int position, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Passing the parent with attachToRoot false gives the row the ListView's layout
            // params and lets the list attach the row itself.
            View view = inflater.inflate(R.layout.message_row, parent, false);
            return convertView(position, view);
        }

        private View convertView(int position, View convertView) {
            MessagesHelper.Thread thread = threads.get(position);
            MessagesHelper.MessageData lastMessage = thread.getLastMessage();

            TextView title = (TextView)convertView.findViewById(R.id.message_text);
            TextView date = (TextView)convertView.findViewById(R.id.message_date);
            ImageView icon = (ImageView)convertView.findViewById(R.id.message_icon);

            CharSequence body = null;
            // A null subject and an empty one both count as missing. With a subject, the subject
            // and text fill message_body_received and the result is parsed as HTML. Without one,
            // message_body_no_subject is filled and shown as plain text.
            if (lastMessage.subject != null && ! lastMessage.subject.isEmpty()) {
                body = Html.fromHtml(getString(
                        R.string.message_body_received,
                        lastMessage.subject,
                        lastMessage.text
                ));
            } else {
                body = getString(R.string.message_body_no_subject, lastMessage.text);
            }
            title.setText(body);

            date.setText(
                    DateHelper.fullDate(
                            getActivity(),
                            DateHelper.dateFromProperTimestamp(lastMessage.createdAt)
                    )
            );

            // Switching on a null type throws NullPointerException. Any type outside these four
            // shows no icon.
            switch(lastMessage.type) {
                case "common":
                    icon.setImageResource(R.drawable.dispatcher_icon);
                    break;

                case "general-message":
                    icon.setImageResource(R.drawable.general_icon);
                    break;

                case "warning":
                    icon.setImageResource(R.drawable.warning_icon);
                    break;

                case "question":
                    icon.setImageResource(R.drawable.question_icon);
                    break;

                default:
                    // Clearing the image matters because recycled rows keep the icon of the thread
                    // they showed before.
                    icon.setImageDrawable(null);
                    break;
            }

            return convertView;
        }
    }
}
