/*
 * Shows one message thread and lets the user reply to it. onCreate takes the newest id from the
 * "messageIds" extra as lastId, wires the send button and the keyboard send action, and starts a
 * loader over the local messages table. Each load result is turned into the thread containing
 * lastId and shown through the inner adapter, which picks an incoming or sent row layout per
 * message. lastId is the shared state: loads move it to the thread's last message, a successful
 * send may move it to the returned lastMessageId, and replies carry it as replyTo, or no replyTo
 * while it is 0.
 */
package com.pelbetix.messages;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.database.MessagesHelper;
import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.android.ListActivity;
import com.pelbetix.lib.android.LocalCursorLoader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.services.APICommand;

public class MessageThreadActivity
		extends ListActivity
		implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String[] PROJECTION = new String[] {
		"_id", "message_id",
			"text", "created_at",
		"subject",
		"type", "order_id",
			"reply_to_id", "direction"
	};

	private boolean isActionBarInitialized = false;
	/**
	 * Id of the message being replied to; 0 means no thread is known.
	 */
	private long lastId = 0;

	@Override
	protected int getLayout() {
		return R.layout.messages_thread;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;
		initializeActionBar();
		intent = getIntent();
		// A missing or empty array closes the activity at once; with ids {4, 9, 12} the thread is
		// opened at message 12.
		long[] messageIds = intent.getLongArrayExtra("messageIds");
		if (messageIds != null && messageIds.length != 0) {
			lastId = messageIds[messageIds.length - 1];
			final EditText newMessageField = (EditText) findViewById(R.id.message_field);
			setInputMessageListener(newMessageField);
            Button sendMessageButton = (Button) findViewById(R.id.message_send_button);
            sendMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendMessage(newMessageField);
                }
            });
			// Starts the query over the local messages table, oldest first; each result arrives in
			// onLoadFinished.
			getLoaderManager().initLoader(14, null, this);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case R.id.action_message_send:
			    return true;
		    case android.R.id.home:
			    NavUtils.navigateUpFromSameTask(this);
			    return true;
		    default:
			    return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new LocalCursorLoader(this, "messages",
				PROJECTION, null, null, "created_at ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Rebuilt on every cursor delivery; when no thread is found, lastId drops to 0 and the
		// list is emptied, so a later reply goes out with no replyTo.
		Optional<MessagesHelper.Thread> threadOptional = MessagesHelper.assembleThreadForMessageId(cursor, lastId);
		if (threadOptional.isPresent()) {
			MessagesHelper.Thread thread = threadOptional.get();
			MessagesHelper.MessageData last = thread.getLastMessage();
			// From here on, reloads look up the thread by its newest message and replies answer
			// that message.
			lastId = last.getId();
			setListAdapter(new MessagesThreadAdapter(thread));
		} else {
			lastId = 0L;
			setListAdapter(null);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		setListAdapter(null);
	}

	private void initializeActionBar() {
		// The flag makes repeated calls harmless; the up arrow enabled here is handled by the
		// android.R.id.home case.
		if (!isActionBarInitialized) {
			isActionBarInitialized = true;
			ActionBar actionBar = getActionBar();
			assert actionBar != null;
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	}

	private void setInputMessageListener(final EditText newMessageField) {
		newMessageField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if (actionIsSend(actionId, event)) {
					sendMessage(newMessageField);
				}
				// Returning true consumes every editor action, not only send, so the default
				// handling never runs for this field.
				return true;
			}
			private boolean actionIsSend(int actionId, KeyEvent event) {
				// A null event is how the soft keyboard reports its send button; for a hardware
				// key only key-down counts, so one press does not also send on key-up.
				return actionId == EditorInfo.IME_ACTION_SEND && (event == null || event.getAction() == KeyEvent.ACTION_DOWN);
			}
		});
	}

	private void sendMessage(final EditText newMessageField) {
		// Whitespace-only input counts as empty and shows a centred toast instead of sending.
		final String text = newMessageField.getText().toString().trim();
		if (!text.isEmpty()) {
			SharedPreferences apiPreferences = ApiHelper.apiPreferences(this);
			// Without a stored token the literal "none" is sent.
			String token = apiPreferences.getString("token", "none");
			Long replyTo;
			if (lastId != 0) {
				replyTo = lastId;
			} else {
				replyTo = null;
			}
			APICommand sendMessage = new APICommand(API.Message.sendMessage(token, text, replyTo));

			// On success the server's lastMessageId, when present, becomes the new reply target;
			// on failure the trimmed text is put back into the field.
			sendMessage.executeAsync(this, new APICommand.Callback() {
				@Override
				public void onCommandExecuted(JSONObjectReader result) {
					Toast.makeText(MessageThreadActivity.this, R.string.message_sent_success,
							Toast.LENGTH_SHORT).show();
					JSONObjectReader data = result.readObject("data");
					if (data.has("lastMessageId")) {
						MessageThreadActivity.this.lastId = data.readLong("lastMessageId");
					}
				}

				@Override
				public void onCommandFailed(APICommand.Failure failure) {
					newMessageField.setText(text);
					Toast.makeText(MessageThreadActivity.this, R.string.message_sent_failed,
							Toast.LENGTH_SHORT).show();
				}
			});

			// The field is cleared and the keyboard hidden right after the command is handed off,
			// so the failure callback is the only path that restores the text.
			newMessageField.setText("");
			newMessageField.clearFocus();
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(newMessageField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			Toast toast = Toast.makeText(this, R.string.message_no_message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * List adapter over a fixed thread snapshot; a new adapter is set on each load instead of
	 * updating this one.
	 */
	private class MessagesThreadAdapter extends BaseAdapter {

		private final MessagesHelper.Thread thread;

		MessagesThreadAdapter(MessagesHelper.Thread thread) {
			this.thread = thread;
		}

		@Override
		public int getCount() {
			return thread.size();
		}

		@Override
		public MessagesHelper.MessageData getItem(int i) {
			return thread.get(i);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Fresh views are inflated with the layout for the row's direction; recycled views are
			// only rebound, relying on the list passing back a view of the same type.
			if (convertView == null) {
				return buildNewView(position, parent);
			} else {
				return convertView(position, convertView);
			}
		}

		private View buildNewView(int position, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(MessageThreadActivity.this);
			int itemLayout = getItemLayout(getItemViewType(position));
			View convertView = inflater.inflate(itemLayout, parent, false);
			return convertView(position, convertView);
		}

		private View convertView(int position, View convertView) {
			final MessagesHelper.MessageData message = getItem(position);
			TextView text = (TextView) convertView.findViewById(R.id.message_text);
			TextView date = (TextView) convertView.findViewById(R.id.message_date);
			CharSequence body;
			// A non-empty subject goes through the received template and is rendered as HTML;
			// otherwise the plain no-subject template is used.
			if (message.subject != null && !message.subject.isEmpty()) {
                body = Html.fromHtml(
                        getString(R.string.message_body_received, message.subject, message.text));
            } else {
                body = getString(R.string.message_body_no_subject, message.text);
			}
			text.setText(body);
			date.setText(DateHelper.fullDate(MessageThreadActivity.this,
                    DateHelper.dateFromProperTimestamp(message.createdAt)));
			return convertView;
		}

		private int getItemLayout(int type) {
			int layout;
			switch (type) {
				case 0:
					layout = R.layout.order_incoming_message_list_item;
					break;
				case 1:
				default:
					layout = R.layout.order_sent_message_list_item;
					break;
			}
			return layout;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover both values from getItemViewType, 0 and 1, so the list keeps separate
			// recycle pools for incoming and sent rows.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			MessagesHelper.MessageData data = getItem(position);
			// Direction is compared case-insensitively: "Incoming" gives 0, while any other text,
			// such as "sent", gives 1.
			return data.direction.equalsIgnoreCase("incoming") ? 0 : 1;
		}
	}

}
