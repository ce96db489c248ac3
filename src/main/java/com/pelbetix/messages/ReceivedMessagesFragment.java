/*
 * Lists incoming messages from the local "messages" table, newest first, through a CursorAdapter
 * whose cursor comes from a loader. Each row shows a fixed title, a date, a body with an optional
 * subject and, for some types, a coloured type label. Tapping a row acts by message type. General
 * messages and warnings open an information dialog. Questions open a yes/no dialog whose answer is
 * sent as a reply through APICommand. Common messages open either a reply composer or the linked
 * order's details. The resources, adapter and progress dialog are fields shared by the click
 * handlers, the loader callbacks and MessageSentCallback.
 */
package com.pelbetix.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.android.LocalCursorLoader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.orders.OrderDetailsActivity;
import com.pelbetix.services.APICommand;

public class ReceivedMessagesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Only the columns this list reads; direction is filtered in the query rather than read.
     */
    private static final String[] PROJECTION = {
            "_id",
            "message_id",
            "text",
            "created_at",
            "subject",
            "type",
            "order_id"
    };

    /**
     * Cached in onActivityCreated; bindView and the dialogs read it, so they depend on that step
     * having run.
     */
    private Resources resources = null;
    /**
     * Created once with no cursor; the loader callbacks swap cursors into it and out of it.
     */
    private CursorAdapter adapter = null;

    /**
     * Holds the latest sending dialog; the callback dismisses whatever dialog this field holds
     * when the answer arrives.
     */
    private Dialog progressDialog = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.resources = this.getResources();

        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        TextView category = (TextView)inflater.inflate(
                android.R.layout.preference_category,
                this.getListView(),
                false
        );
        category.setText(R.string.orders_accepted);

        // With a null cursor the list starts empty. FLAG_REGISTER_CONTENT_OBSERVER makes the
        // adapter watch the cursor it holds for changes.
        this.adapter = new MessagesAdapter(this.getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.setListAdapter(adapter);

        // The adapter must exist before initLoader, because an existing loader with id 6 can
        // deliver its cursor to onLoadFinished straight away, and that method swaps it into
        // this.adapter.
        getLoaderManager().initLoader(6, null, this);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        // This is the same cursor the adapter binds from. Moving it to the clicked position makes
        // every read below and in the helper methods use that row.
        final Cursor cursor = this.adapter.getCursor();
        cursor.moveToPosition(position);

        String messageType = cursor.getString(cursor.getColumnIndex("type"));
        // Only these four type strings trigger an action; a tap on a row of any other type does
        // nothing.
        switch(messageType) {
            case "general-message":
            case "warning":
                this.showNotFullMessage(cursor, messageType);
                break;

            case "question":
                this.showQuestionMessage(cursor);
                break;

            case "common":
                // A common message with no order goes to the reply composer; one with an order
                // opens that order's details.
                if (cursor.isNull(cursor.getColumnIndex("order_id"))) {
                    // Open New Message Activity in reply mode
                    Intent newMessageActivity = new Intent(this.getActivity(), NewMessageActivity.class);
                    // With "newMessage" set to false, NewMessageActivity switches to reply mode
                    // and reads "replyToMessageId".
                    newMessageActivity.putExtra("newMessage", false);
                    newMessageActivity.putExtra(
                            "replyToMessageId",
                            cursor.getLong(cursor.getColumnIndex("message_id"))
                    );
                    this.startActivity(newMessageActivity);
                } else {
                    // Open Order Details Activity in Messages mode
                    Intent orderDetails = new Intent(this.getActivity(), OrderDetailsActivity.class);
                    orderDetails.putExtra("orderId", cursor.getLong(cursor.getColumnIndex("order_id")));
                    orderDetails.putExtra("jumpTo", "messages");
                    this.startActivity(orderDetails);
                }
                break;
        }
    }

    /**
     * Shows the subject as the title and the text as the body, with a single OK button; nothing is
     * sent.
     */
    private void showNotFullMessage(final Cursor cursor, String messageType) {
        String subject = cursor.getString(cursor.getColumnIndex("subject"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        // A null or empty subject falls back to the type's name: "general-message" gets
        // message_type_general_message, and any other type gets message_type_warning.
        if (subject == null || subject.isEmpty()) {
            subject = this.resources.getString(
                    messageType.equals("general-message")
                            ? R.string.message_type_general_message
                            : R.string.message_type_warning
            );
        }

        // The text is read while the dialog is built, while the cursor is still on the clicked
        // row.
        builder.setTitle(subject)
                .setMessage(cursor.getString(cursor.getColumnIndex("text")))
                .setNeutralButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .show();
    }

    // Asks a yes/no question and sends the chosen answer as a reply
    private void showQuestionMessage(final Cursor cursor) {
        String subject = cursor.getString(cursor.getColumnIndex("subject"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        if (subject == null || subject.isEmpty()) {
            subject = this.resources.getString(R.string.message_type_question);
        }

        // The list and the loader move and close the shared cursor while the dialog is open, so
        // the message id is read now, while the cursor is on this row.
        final long messageId = cursor.getLong(cursor.getColumnIndex("message_id"));
        builder.setTitle(subject)
                .setMessage(cursor.getString(cursor.getColumnIndex("text")))
                .setNegativeButton(
                        R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The reply body is the text of the chosen string resource, so the
                                // "No" button sends R.string.no's wording as the reply.
                                ReceivedMessagesFragment.this.replyToSpecialMessage(messageId, R.string.no);
                            }
                        }
                )
                .setPositiveButton(
                        R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ReceivedMessagesFragment.this.replyToSpecialMessage(messageId, R.string.yes);
                            }
                        }
                )
                .show();
    }

    /**
     * The primitive messageId captured by the dialog is boxed into this Long. The method shows a
     * progress dialog, then sends the answer asynchronously as a reply to that message.
     */
    private void replyToSpecialMessage(Long replyToMessageId, int yesOrNo) {
        this.progressDialog = this.buildMessageSendingDialog();
        this.progressDialog.show();

        // The text comes from resources, so the sent answer is the yes or no wording for the
        // device's current locale.
        String message = this.resources.getString(yesOrNo);

        APICommand apiCommand = this.buildAPICommandToSendMessage(message, replyToMessageId);
        apiCommand.executeAsync(this.getActivity(), new MessageSentCallback());
    }

    private Dialog buildMessageSendingDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(this.getResources().getString(R.string.message_sending));
        return progressDialog;
    }

    private APICommand buildAPICommandToSendMessage(String message, Long replyToMessageId) {
        SharedPreferences apiPrefs = ApiHelper.apiPreferences(this.getActivity());
        // With no stored token, the literal "none" is sent as the token.
        String token = apiPrefs.getString("token", "none");

        return new APICommand(API.Message.sendMessage(token, message, replyToMessageId));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // String.format gives the selection "(direction = ?)", and the argument "incoming"
        // restricts the rows to received messages. "created_at DESC" puts the newest first, the
        // reverse of the threaded list's order.
        return new LocalCursorLoader(
                this.getActivity(),
                "messages",
                PROJECTION,
                String.format("(%s = ?)", "direction"),
                new String[]{"incoming"},
                "created_at DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the previous cursor without closing it, leaving the cursors it
        // delivered to the loader to manage.
        this.adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor, and empties the
        // list.
        this.adapter.swapCursor(null);
    }

    private class MessagesAdapter extends CursorAdapter {

        MessagesAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // CursorAdapter calls newView only when it has no recycled row, and then always calls
            // bindView to fill the row.
            LayoutInflater inflater = LayoutInflater.from(ReceivedMessagesFragment.this.getActivity());
            return inflater.inflate(R.layout.message, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView title = (TextView)view.findViewById(R.id.message_title);
            TextView date = (TextView)view.findViewById(R.id.message_date);
            TextView body = (TextView)view.findViewById(R.id.message_body);
            TextView type = (TextView)view.findViewById(R.id.message_type);

            // Every row shows the same fixed title; the message's own subject appears in the body
            // instead.
            title.setText(ReceivedMessagesFragment.this.resources.getText(R.string.message_title_received));

            // created_at is read as a long and converted with dateFromProperTimestamp before
            // fullDate formats it.
            date.setText(
                    DateHelper.fullDate(
                            ReceivedMessagesFragment.this.getActivity(),
                            DateHelper.dateFromProperTimestamp(
                                    cursor.getLong(cursor.getColumnIndex("created_at"))
                            )
                    )
            );

            String subject = cursor.getString(cursor.getColumnIndex("subject"));
            // Same rule as the threaded list: a null or empty subject gives the plain no-subject
            // format, and otherwise the subject and text are parsed as HTML.
            if (subject == null || subject.isEmpty()) {
                body.setText(ReceivedMessagesFragment.this.resources.getString(
                        R.string.message_body_no_subject,
                        cursor.getString(cursor.getColumnIndex("text"))
                ));
            } else {
                body.setText(Html.fromHtml(ReceivedMessagesFragment.this.resources.getString(
                        R.string.message_body_received,
                        subject,
                        cursor.getString(cursor.getColumnIndex("text"))
                )));
            }

            String messageType = cursor.getString(cursor.getColumnIndex("type"));
            // Common messages, and any type not listed, hide the label.
            switch(messageType) {
                case "general-message":
                    // Each labelled type sets the view back to VISIBLE, because a recycled row may
                    // have been hidden while it showed a common message.
                    type.setVisibility(View.VISIBLE);
                    type.setText(R.string.message_type_general_message);
                    type.setTextColor(ReceivedMessagesFragment.this.resources.getColor(android.R.color.holo_green_light));
                    break;

                case "warning":
                    type.setVisibility(View.VISIBLE);
                    type.setText(R.string.message_type_warning);
                    type.setTextColor(ReceivedMessagesFragment.this.resources.getColor(android.R.color.holo_red_light));
                    break;

                case "question":
                    type.setVisibility(View.VISIBLE);
                    type.setText(R.string.message_type_question);
                    type.setTextColor(ReceivedMessagesFragment.this.resources.getColor(android.R.color.holo_blue_bright));
                    break;

                case "common":
                default:
                    type.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private class MessageSentCallback implements APICommand.Callback {
        // The answer may come after the fragment has left its activity, so the toasts use the
        // application's context, taken while the reply is sent.
        private final Context context = ReceivedMessagesFragment.this.getActivity().getApplicationContext();

        @Override
        public void onCommandExecuted(JSONObjectReader result) {
            // Dismisses the dialog held in the field when the answer arrives; if a second reply
            // was sent meanwhile, that is the newer dialog.
            ReceivedMessagesFragment.this.progressDialog.dismiss();
            Toast toast = Toast.makeText(context, R.string.message_sent_success, Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        public void onCommandFailed(APICommand.Failure failure) {
            ReceivedMessagesFragment.this.progressDialog.dismiss();
            Toast toast = Toast.makeText(context, R.string.message_sent_failed, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
