/*
 * Turns message rows from a cursor into reply threads, and stores server messages read as JSON
 * into the messages table. saveMessages maps each JSON object to ContentValues, raises the stored
 * lastMessageId preference, replaces the row and may report incoming messages to a listener, all
 * inside one database transaction. It then notifies content observers of the messages URI if any
 * row was written. Reporting goes through a wrapper chosen before the loop: it forwards every
 * message, or only the batch's last one when no lastMessageId was stored yet.
 */
package com.pelbetix.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.std.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesHelper {
    private static final String TAG = MessagesHelper.class.getSimpleName();

    /**
     * Cursor order decides threading: a reply joins a thread only when the message it answers came
     * in an earlier row; otherwise it starts its own thread. For example, rows 5, 7 (reply to 5)
     * and 9 (reply to 7) give one thread [5, 7, 9], while rows 7 then 5 give two threads.
     */
    public static List<Thread> assembleMessageThreads(Cursor cursor) {
        final List<Thread> threads = new ArrayList<>();

        // An empty cursor skips the loop and yields an empty list.
        if (cursor.moveToFirst()) {
            do {
                final long id                = cursor.getLong(cursor.getColumnIndex("message_id"));
                final MessageData message    = new MessageData(id);

                message.text         = cursor.getString(cursor.getColumnIndex("text"));
                // Null subject, order_id and reply_to_id columns become null fields, replacing
                // MessageData's defaults.
                message.subject      = !cursor.isNull(cursor.getColumnIndex("subject")) ? cursor.getString(cursor.getColumnIndex("subject")) : null;
                message.type         = cursor.getString(cursor.getColumnIndex("type"));
                message.direction    = cursor.getString(cursor.getColumnIndex("direction"));
                message.createdAt    = cursor.getLong(cursor.getColumnIndex("created_at"));
                message.orderId      = !cursor.isNull(cursor.getColumnIndex("order_id")) ? Long.valueOf(cursor.getLong(cursor.getColumnIndex("order_id"))) : null;
                message.replyToId    = !cursor.isNull(cursor.getColumnIndex("reply_to_id")) ? Long.valueOf(cursor.getLong(cursor.getColumnIndex("reply_to_id"))) : null;

                boolean placedInReplyToThread = false;

                // A reply joins the thread that already holds the message it answers
                if (message.replyToId != null && message.replyToId > 0) {
                    final long messageIdToFind = cursor.getLong(cursor.getColumnIndex("reply_to_id"));
                    // The labelled break stops at the first matching thread, so a message is added
                    // to exactly one thread.
                    threads_loop:
                    for (Thread thread: threads) {
                        if (thread.containsMessageId(messageIdToFind)) {
                            thread.add(message);
                            placedInReplyToThread = true;
                            break threads_loop;
                        }
                    }
                }

                if (!placedInReplyToThread) {
                    final Thread newThread = new Thread();
                    newThread.add(message);
                    threads.add(newThread);
                }
            } while (cursor.moveToNext());
        }

        // Threads sort newest first by the created_at of each thread's last-added message; every
        // thread here holds at least one message, so getLastMessage never meets an empty one.
        Collections.sort(threads);

        return threads;
    }

    /**
     * Rebuilds every thread from the whole cursor and returns the first one containing the id, or
     * empty if none does.
     */
    public static Optional<Thread> assembleThreadForMessageId(Cursor cursor, long id) {
        final List<Thread> threads = assembleMessageThreads(cursor);
        for (Thread thread: threads) {
            if (thread.containsMessageId(id)) {
                return Optional.of(thread);
            }
        }

        return Optional.empty();
    }

    public static void saveMessages(Context context, JSONArrayReader messages, SQLiteDatabase db, OnMessageReceivedListener receivedListener) {
        db.beginTransaction();
        final SharedPreferences apiPreferences = ApiHelper.apiPreferences(context);
        final OnSelectedMessageReceivedListener listener;
        // Without a stored last message id only the last message of the batch is reported
        if (apiPreferences.getLong("lastMessageId", 0L) != 0) {
            listener = new OnEveryMessageReceivedListener(receivedListener);
        } else {
            // This wrapper reports only at index size minus one, so a batch of 3 reports only its
            // third message, and only if that one is incoming.
            listener = new OnLastMessageReceivedListener(receivedListener, messages.size());
        }
        boolean anyChanged = false;

        try {
            // Reused for every message and cleared after each one; sized for the 12 columns
            // loadMessageValues fills.
            final ContentValues messageValues = new ContentValues(12);
            for (int i = 0; i < messages.size(); i++) {
                final JSONObjectReader message = messages.readObject(i);
                loadMessageValues(message, messageValues);
                // The preference moves as each message is read, before its row is inserted.
                updateLastMessageId(apiPreferences, messageValues);

                if (insertMessage(db, messageValues)) {
                    anyChanged = true;
                }
                maybeNotifyListener(messageValues, listener);

                messageValues.clear();
                // Advances the count after any report, so while message i is handled the wrapper's
                // count equals i.
                listener.notifyNext();
            }

            db.setTransactionSuccessful();
        } catch (Throwable e) {
            try { db.endTransaction(); } catch (SQLiteException ignored) { }
            throw e;
        }
        try {
            db.endTransaction();
        } catch (SQLiteException e) {
            anyChanged = false;
        }
        if (anyChanged) {
            context.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("messages"), null);
        }
    }

    public static void deleteMessagesForOrder(Context context, Long orderId, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // orderId must be non-null because toString turns it into the bound argument;
            // observers are notified even when no row matched.
            db.delete("messages", String.format("(%s = ?)", "order_id"), new String[]{orderId.toString()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("messages"), null);
    }

    private static void maybeNotifyListener(ContentValues messageValues, OnMessageReceivedListener listener) {
        final String direction = messageValues.getAsString("direction");
        // Only incoming messages are reported; direction must be set, since a null would throw
        // here.
        if (direction.equals("incoming")) {
            final String  type = messageValues.getAsString("type");
            final Long    orderId = messageValues.getAsLong("order_id");

            // Messages tied to an order use the order overload, others pass their type and message
            // id; sender_user_id and message_id are unboxed to long, so they must be present.
            if (orderId != null) {
                listener.onNewMessageReceived(orderId, messageValues.getAsString("subject"), messageValues.getAsString("text"), messageValues.getAsLong("sender_user_id"));
            } else {
                listener.onNewMessageReceived(type, messageValues.getAsString("subject"), messageValues.getAsString("text"), messageValues.getAsLong("sender_user_id"), messageValues.getAsLong("message_id"));
            }
        }
    }

    private static boolean insertMessage(SQLiteDatabase db, ContentValues messageValues) {
        try {
            // CONFLICT_REPLACE overwrites a row that clashes on a unique key, so saving a message
            // again still counts as a change; -1 or a constraint error gives false.
            return db.insertWithOnConflict("messages", null, messageValues, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (SQLiteConstraintException exception) {
            Log.d(TAG, "Could not insert message", exception);
        }
        return false;
    }

    private static void loadMessageValues(JSONObjectReader message, ContentValues messageValues) {
        // Maps JSON camelCase keys to snake_case columns; these 12 keys are all the columns
        // saveMessages stores.
        messageValues.put("message_id", message.readLong("id"));
        messageValues.put("text", message.readString("text"));
        messageValues.put("subject", message.readString("subject"));
        messageValues.put("sender_fullname", message.readString("senderFullname"));
        messageValues.put("receiver_fullname", message.readString("receiverFullname"));
        messageValues.put("sender_user_id", message.readLong("senderUserId"));
        messageValues.put("receiver_user_id", message.readLong("receiverUserId"));
        messageValues.put("created_at", message.readLong("createdAt"));
        messageValues.put("order_id", message.readLong("orderId"));
        messageValues.put("type", message.readString("type"));
        messageValues.put("direction", message.readString("direction"));
        messageValues.put("reply_to_id", message.readLong("replyToId"));
    }

    private static void updateLastMessageId(SharedPreferences apiPreferences, ContentValues messageValues) {
        final Long messageId = messageValues.getAsLong("message_id");
        final Long lastMessageId = apiPreferences.getLong("lastMessageId", 0L);
        // Only a larger id moves the preference: stored 40 with message 42 gives 42, while message
        // 38 leaves 40. messageId is unboxed, so message_id must be set.
        if (messageId > lastMessageId) {
            apiPreferences.edit().putLong("lastMessageId", messageId).apply();
        }
    }

    /**
     * One message in a thread; the id is fixed, and the public fields are filled by
     * assembleMessageThreads.
     */
    public static class MessageData {
        private final long id;

        public String   text        = "";
        public String   subject     = "";
        public String   type        = "common";
        public String   direction   = "incoming";
        public Long     createdAt   = 0L;
        public Long     orderId     = 0L;
        public Long     replyToId   = 0L;

        MessageData(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        @Override
        public String toString() {
            // A reply prints its target first, then its own id, e.g. Message[5 => 7].
            if (replyToId != null && replyToId > 0) {
                return String.format("Message[%d => %d]", replyToId, id);
            } else {
                return String.format("Message[%d]", id);
            }
        }
    }

    /**
     * Messages in the order they were added, so the first is the one that opened the thread.
     */
    public static class Thread extends ArrayList<MessageData> implements Comparable<Thread> {
        public long[] getIds() {
            final long[] ids = new long[size()];
            for (int i = 0, n = size(); i < n; ++i) {
                ids[i] = get(i).getId();
            }
            return ids;
        }

        public boolean containsMessageId(long id) {
            for (MessageData message: this) {
                if (message.getId() == id) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int compareTo(Thread another) {
            final MessageData thisLastMessage    = this.getLastMessage();
            final MessageData thatLastMessage    = another.getLastMessage();
            // Arguments are reversed, so later last messages sort first: a thread ending at 200
            // comes before one ending at 100.
            return Long.compare(thatLastMessage.createdAt, thisLastMessage.createdAt);
        }

        public MessageData getLastMessage() {
            // Throws on an empty thread.
            return get(size() - 1);
        }
    }

    public interface OnMessageReceivedListener {
        void onNewMessageReceived(Long orderId, String subject, String text, long senderUserId);

        void onNewMessageReceived(String type, String subject, String text, long senderUserId, long messageId);
    }

    /**
     * notifyNext is called once per message after any report, letting a wrapper track its position
     * in the batch.
     */
    private interface OnSelectedMessageReceivedListener extends OnMessageReceivedListener {
        void notifyNext();
    }

    private static class OnEveryMessageReceivedListener implements OnSelectedMessageReceivedListener {
        private final OnMessageReceivedListener listener;

        OnEveryMessageReceivedListener(OnMessageReceivedListener listener) {
            this.listener = listener;

        }

        @Override
        public void onNewMessageReceived(String type, String subject, String text, long senderUserId, long messageId) {
            listener.onNewMessageReceived(type, subject, text, senderUserId, messageId);
        }

        @Override
        public void onNewMessageReceived(Long orderId, String subject, String text, long senderUserId) {
            listener.onNewMessageReceived(orderId, subject, text, senderUserId);
        }

        /**
         * Forwarding every message needs no position.
         */
        @Override
        public void notifyNext() {
        }
    }

    private static class OnLastMessageReceivedListener implements OnSelectedMessageReceivedListener {
        private final OnMessageReceivedListener listener;
        private final int total;
        /**
         * Index of the current message in the batch, starting at 0.
         */
        private int      current;

        OnLastMessageReceivedListener(OnMessageReceivedListener listener, int total) {
            this.listener = listener;
            this.current = 0;
            this.total = total;
        }

        @Override
        public void onNewMessageReceived(String type, String subject, String text, long senderUserId, long messageId) {
            // Passes the call on only for the batch's final message.
            if (current == total - 1) {
                listener.onNewMessageReceived(type, subject, text, senderUserId, messageId);
            }
        }

        @Override
        public void onNewMessageReceived(Long orderId, String subject, String text, long senderUserId) {
            if (current == total - 1) {
                listener.onNewMessageReceived(orderId, subject, text, senderUserId);
            }
        }

        @Override
        public void notifyNext() {
            current++;
        }
    }
}
