/*
 * Shows the messages of one order in a list, with a text field and a send button for new messages.
 * onCreateView wraps the list fragment's default view inside a custom layout. The order id comes
 * from the fragment arguments once the activity exists, while the caller supplies the message rows
 * through setMessagesCursor. Sending goes through an asynchronous API command. The adapter draws
 * incoming and sent messages with two layouts chosen from each row's direction column.
 */
package com.pelbetix.orders;

import android.app.ListFragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.services.APICommand;

import java.util.Date;

public class MessagesFragment extends ListFragment {
    /**
     * Holds 0 until onActivityCreated reads the "orderId" argument; sendMessage uses whatever
     * value it holds at the time.
     */
    private Long       orderId = 0L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default view holds the list, its empty text and its progress state. It is put first
        // in list_views, so setEmptyText and setListAdapter keep working inside the custom layout.
        View originalLists = super.onCreateView(inflater, container, savedInstanceState);
        assert originalLists != null;

        View messagesView = inflater.inflate(R.layout.messages_fragment, container, false);
        ViewGroup listViews = (ViewGroup)messagesView.findViewById(R.id.list_views);
        listViews.addView(originalLists, 0);

        final EditText newMessageField = (EditText) messagesView.findViewById(R.id.message_field);
        // The keyboard's send action and the button both end in sendMessage on the same field.
        setInputMessageListener(newMessageField);

        Button sendMessageButton = (Button) messagesView.findViewById(R.id.message_send_button);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(newMessageField);
            }
        });

        return messagesView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.order_details_messages_empty));
        orderId = getArguments().getLong("orderId");
    }

    public void setMessagesCursor(Cursor cursor) {
        // Each non-null cursor gets a fresh adapter that watches for content changes, so updates
        // to the rows refresh the list; a null cursor detaches the list.
        if (cursor != null) {
            setListAdapter(new MessagesAdapter(getActivity(), cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER));
        } else {
            setListAdapter(null);
        }
    }

    private void setInputMessageListener(final EditText newMessageField) {
        newMessageField.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                {
                    if (actionIsSend(actionId, keyEvent)) {
                        sendMessage(newMessageField);
                    }
                    // Returning true for every action means the field consumes all editor actions,
                    // not only send.
                    return true;
                }

                private boolean actionIsSend(int actionId, KeyEvent keyEvent) {
                    // Soft keyboards report the action with a null event. A key event counts only
                    // on ACTION_DOWN, so the matching key-up does not send a second time.
                    return actionId == EditorInfo.IME_ACTION_SEND &&
                           (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN);
                }
        });
    }

    private void sendMessage(final EditText newMessageField) {
        // Whitespace-only input trims to empty and takes the centered-toast branch instead of
        // sending.
        final String text = newMessageField.getText().toString().trim();
        if (!text.isEmpty()) {
            String token = ApiHelper.apiPreferences(getActivity()).getString("token", "none");
            // The answer may come after the fragment has left its activity, so the toasts use the
            // application's context.
            final Context context = getActivity().getApplicationContext();
            // The call runs asynchronously, and the field is cleared below before its outcome is
            // known.
            new APICommand(API.Order.sendMessage(token, orderId, text)).executeAsync(getActivity(), new APICommand.Callback() {
                @Override
                public void onCommandExecuted(JSONObjectReader result) {
                    Toast.makeText(context, R.string.message_sent_success, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCommandFailed(APICommand.Failure failure) {
                    // Puts the trimmed text back so the user can retry; leading and trailing
                    // spaces are not restored.
                    newMessageField.setText(text);
                    Toast.makeText(context, R.string.message_sent_failed, Toast.LENGTH_SHORT).show();
                }
            });

            newMessageField.setText("");
            newMessageField.clearFocus();

            // Hides the keyboard once the message has been handed off.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(newMessageField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            Toast toast = Toast.makeText(getActivity(), R.string.message_no_message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Serves two view types so that list recycling never hands an incoming-message row to a
     * sent-message slot, or the reverse.
     */
    private class MessagesAdapter extends CursorAdapter {
        MessagesAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @SuppressWarnings("deprecation")
        @Override
        public Cursor swapCursor(Cursor newCursor) {
            return super.swapCursor(newCursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // newView receives the cursor already on the row being drawn. getItemViewType moves it
            // to that same position, so the layout matches the row.
            return LayoutInflater.from(getActivity())
                    .inflate(getItemLayout(getItemViewType(cursor.getPosition())), parent, false);
        }

        private int getItemLayout(int itemType) {
            int layout;
            switch (itemType) {
                // Type 0 is incoming; any other type uses the sent layout.
                case 0:
                    layout = R.layout.order_incoming_message_list_item;
                    break;
                default:
                    layout = R.layout.order_sent_message_list_item;
                    break;
            }
            return layout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView messageText = (TextView)view.findViewById(R.id.message_text);
            TextView dateText    = (TextView)view.findViewById(R.id.message_date);
            messageText.setText(cursor.getString(cursor.getColumnIndex("text")));

            long createdAtTs = cursor.getLong(cursor.getColumnIndex("created_at"));
            // The stored value goes through DateHelper's timestamp conversion before being shown
            // as a full date.
            Date createdAt = DateHelper.dateFromProperTimestamp(createdAtTs);
            dateText.setText(DateHelper.fullDate(getActivity(), createdAt));
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns, which are 0 and 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);

            // The comparison ignores case, so "Incoming" gives 0; any other direction value gives
            // 1.
            return cursor.getString(cursor.getColumnIndex("direction")).equalsIgnoreCase("incoming") ? 0 : 1;
        }
    }
}
