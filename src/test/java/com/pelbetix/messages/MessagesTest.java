/*
 * Follows messages from push to screen. A text-message push makes the app call order.getMessages,
 * store the rows, post a notification and announce them as toasts or dialogs. From there the tests
 * go through the inbox's received and sent tabs, the home screen's conversations tab, the thread
 * screen and the new-message form, each of which sends message.sendMessage with or without
 * replyToMessageId. The helpers count rows directly in the messages table and read the last
 * recorded send. The expectations rest on the messages the server already holds (7001 to 7004) and
 * on those a test adds.
 */
package com.pelbetix.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.R;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.orders.OrderDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppHost {

    /** The home screen of novak, signed in. */
    private MainActivity home() throws Exception {
        return openHome().get();
    }

    /** The text-message push, and the messages it fetches stored. */
    private void textMessagePush(String text) {
        // The count is taken before the push, so the wait ends only when the fetch has stored new
        // rows.
        final int before = storedMessages();
        push("type", "text-message", "text", text);
        waitFor("the messages stored", () -> storedMessages() > before);
    }

    private int storedMessages() {
        try (Cursor cursor = DatabaseHelper.getSharedInstance(app).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM messages", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private JSONObject lastSent() throws Exception {
        final org.json.JSONArray sent = calls("message.sendMessage");
        // Returns the params of the last recorded send; with no send yet, index -1 makes
        // getJSONObject throw.
        return sent.getJSONObject(sent.length() - 1).getJSONObject("params");
    }

    /** Waits for a list fragment's rows and taps the row of the given message. */
    private void tapMessage(ListFragment fragment, long messageId) {
        // Waits because the lists fill after the screen is set up.
        waitFor("the list", () -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
        final ListView list = fragment.getListView();
        final ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final Object item = adapter.getItem(i);
            // A cursor-backed adapter gives the cursor moved to that row, matched on its
            // message_id column; the conversation list gives Thread objects, matched with
            // containsMessageId.
            final boolean match = item instanceof Cursor
                    ? ((Cursor) item).getLong(((Cursor) item).getColumnIndex("message_id")) == messageId
                    : ((com.pelbetix.database.MessagesHelper.Thread) item).containsMessageId(messageId);
            if (match) {
                // Passes the row view, position and id, as a real tap does, so the list's item
                // click listener runs.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("No row for message " + messageId);
    }

    private void send(android.app.Activity thread, String text) {
        ((EditText) thread.findViewById(R.id.message_field)).setText(text);
        // Fills the field and presses send; there is no idle here, so callers wait for the result.
        thread.findViewById(R.id.message_send_button).performClick();
    }

    @Test
    public void textMessagePushStoresTheMessagesNotifiesAndTheFirstFetchAsksOnlyTheLastOne() throws Exception {
        home();
        // Dialogs shown before the push are counted so that only new ones are checked.
        final int dialogs = ShadowDialog.getShownDialogs().size();
        textMessagePush("Můžete zítra převzít ranní směnu od 6:00?");

        // The first fetch asks from lastMessageId 0, so it gets everything and announces only the
        // last message.
        assertEquals(0, calls("order.getMessages").getJSONObject(0).getJSONObject("params").getLong("lastMessageId"));
        assertEquals(3, storedMessages());
        // After the fetch, lastMessageId holds the highest stored id, 7004.
        assertEquals(7004, prefs().getLong("lastMessageId", 0));
        final List<Notification> notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Můžete zítra převzít ranní směnu od 6:00?",
                notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent opens the inbox.
        assertEquals(MessagesActivity.class.getName(),
                shadowOf(notifications.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // Only the batch's last message (the question) is announced: no toast, one dialog.
        waitFor("the question", () -> ShadowDialog.getShownDialogs().size() > dialogs);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertNull(ShadowToast.getTextOfLatestToast());
        final AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Směna", shadowOf(question).getTitle().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the answer", () -> calls("message.sendMessage").length() == 1);
        // Confirming the question replies to 7004 with the yes string.
        assertEquals(7004, lastSent().getLong("replyToMessageId"));
        assertEquals(app.getString(R.string.yes), lastSent().getString("messageText"));
        waitFor("the sent toast", () -> app.getString(R.string.message_sent_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void laterFetchesAnnounceEveryMessageByItsType() throws Exception {
        home();
        final int first = ShadowDialog.getShownDialogs().size();
        textMessagePush("první");
        waitFor("the question", () -> ShadowDialog.getShownDialogs().size() > first);
        // The count after the first batch, so that only the second batch's dialogs are checked.
        final int dialogs = ShadowDialog.getShownDialogs().size();

        // Three messages are added before the next push: the common one is shown as a toast, the
        // warning as a dialog titled with its subject, and the general message as a dialog with a
        // fixed title and its text as the body.
        server.addMessage(new JSONObject().put("type", "common").put("receiverUserId", 101).put("text", "Volejte dispečink"));
        server.addMessage(new JSONObject().put("type", "warning").put("receiverUserId", 101).put("subject", "Nehoda")
                .put("text", "Na D1 je kolona"));
        server.addMessage(new JSONObject().put("type", "general-message").put("text", "Nový ceník"));
        textMessagePush("další");

        waitFor("two dialogs", () -> ShadowDialog.getShownDialogs().size() >= dialogs + 2);
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
        assertEquals("Volejte dispečink", ShadowToast.getTextOfLatestToast());
        final List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals("Nehoda", shadowOf((AlertDialog) shown.get(dialogs)).getTitle().toString());
        assertEquals(app.getString(R.string.message_type_general_message),
                shadowOf((AlertDialog) shown.get(dialogs + 1)).getTitle().toString());
        assertEquals("Nový ceník", shadowOf((AlertDialog) shown.get(dialogs + 1)).getMessage().toString());
        assertEquals(1, prefs().getLong("unreadMessagesEstimate", 0));
    }

    @Test
    public void theInboxListsReceivedAndSentMessagesAndATapOpensTheMatchingReply() throws Exception {
        home();
        // A message tied to order 5001; tapping it opens the order's details at its messages.
        server.addMessage(new JSONObject().put("receiverUserId", 101).put("orderId", 5001).put("text", "Zákazník čeká"));
        textMessagePush("Zprávy");
        final Notification notification =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        final ActivityController<MessagesActivity> inboxScreen = Robolectric.buildActivity(MessagesActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();
        final MessagesActivity inbox = inboxScreen.get();
        // Opening the inbox from the notification clears all notifications.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        final ListFragment received = (ListFragment) inbox.getFragmentManager().findFragmentByTag("received");
        // The received tab shows four rows once the list has loaded.
        waitFor("the received list", () -> received.getListAdapter() != null && received.getListAdapter().getCount() == 4);

        tapMessage(received, 7002);
        assertEquals("Uzavírka", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        tapMessage(received, 7004);
        // The list binds another row while the question is open; the answer still goes to 7004.
        received.getListAdapter().getView(0, null, received.getListView());
        // The negative button answers with the no string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the answer", () -> calls("message.sendMessage").length() == 1);
        assertEquals(app.getString(R.string.no), lastSent().getString("messageText"));
        assertEquals(7004, lastSent().getLong("replyToMessageId"));

        // The message added above has the highest id, which is the value of lastMessageId.
        final long orderMessage = prefs().getLong("lastMessageId", 0);
        tapMessage(received, orderMessage);
        final Intent order = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(5001, order.getLongExtra("orderId", 0));
        assertEquals("messages", order.getStringExtra("jumpTo"));

        // Tapping 7001 opens the reply form with newMessage false.
        tapMessage(received, 7001);
        final Intent reply = shadowOf(app).getNextStartedActivity();
        assertFalse(reply.getBooleanExtra("newMessage", true));
        final NewMessageActivity form = Robolectric.buildActivity(NewMessageActivity.class, reply).setup().get();
        ((EditText) form.findViewById(R.id.message_text)).setText("Děkuji");
        shadowOf(form).clickMenuItem(R.id.action_message_send);
        waitFor("the reply to be sent", form::isFinishing);
        assertEquals(7001, lastSent().getLong("replyToMessageId"));

        // What the driver sent comes back from order.getMessages and shows in the sent tab.
        textMessagePush("Odesláno");
        inbox.getActionBar().setSelectedNavigationItem(1);
        idle();
        final ListFragment sent = (ListFragment) inbox.getFragmentManager().findFragmentByTag("sent");
        // The sent tab shows two rows, one for each send made so far: the no answer and the reply
        // to 7001.
        waitFor("the sent list", () -> sent.getListAdapter() != null && sent.getListAdapter().getCount() == 2);

        // Answered, and the inbox left before the answer is sent: the sent toast still comes.
        inbox.getActionBar().setSelectedNavigationItem(0);
        idle();
        tapMessage(received, 7004);
        idle();
        final int toasts = ShadowToast.shownToastCount();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the tap's task runs; the inbox is then destroyed before the answer is sent, and the
        // toast must still appear.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // the tap, not yet the answer
        inboxScreen.pause().stop().destroy();
        waitFor("the sent toast", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.message_sent_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHomeTabListsConversationsAndTheThreadSendsAReply() throws Exception {
        final MainActivity main = home();
        textMessagePush("Směna");
        // Navigation item 3 is the conversations tab, tagged "messages"; three conversations are
        // expected after the push.
        main.getActionBar().setSelectedNavigationItem(3);
        idle();
        final ListFragment conversations = (ListFragment) main.getFragmentManager().findFragmentByTag("messages");
        waitFor("the conversations", () -> conversations.getListAdapter() != null
                && conversations.getListAdapter().getCount() == 3);

        tapMessage(conversations, 7004);
        final Intent open = shadowOf(app).getNextStartedActivity();
        final MessageThreadActivity thread = Robolectric.buildActivity(MessageThreadActivity.class, open).setup().get();
        // The thread opened from 7004 holds one message at first.
        waitFor("the thread", () -> thread.getListAdapter() != null && thread.getListAdapter().getCount() == 1);

        send(thread, "Ano, převezmu");
        waitFor("the message sent", () -> calls("message.sendMessage").length() == 1);
        assertEquals(7004, lastSent().getLong("replyToMessageId"));
        assertEquals("Ano, převezmu", lastSent().getString("messageText"));

        textMessagePush("Díky");
        // After the next fetch, the sent reply appears in the thread as a second row.
        waitFor("the reply in the thread", () -> thread.getListAdapter() != null && thread.getListAdapter().getCount() == 2);
        send(thread, "Budu tam v 6:00");
        waitFor("the next message sent", () -> calls("message.sendMessage").length() == 2);
        // The next message in the thread replies to the newest stored id.
        assertEquals(prefs().getLong("lastMessageId", 0), lastSent().getLong("replyToMessageId"));
        // Replies join the thread of 7004, so the number of conversations does not change.
        waitFor("still three conversations", () -> conversations.getListAdapter().getCount() == 3);
    }

    @Test
    public void aNewMessageToTheDispatchIsSentOnlyWithText() throws Exception {
        final MainActivity main = home();
        shadowOf(main).clickMenuItem(R.id.action_new_message);
        final MessageThreadActivity thread = Robolectric.buildActivity(MessageThreadActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Text of only spaces is refused with a toast and is not sent.
        send(thread, "   ");
        assertEquals(app.getString(R.string.message_no_message), ShadowToast.getTextOfLatestToast());
        send(thread, "Prosím o zakázku");
        waitFor("the message sent", () -> calls("message.sendMessage").length() == 1);
        // A new message to the dispatch has a null replyToMessageId.
        assertTrue(lastSent().isNull("replyToMessageId"));

        // The inbox is built without an intent.
        final MessagesActivity inbox = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        shadowOf(inbox).clickMenuItem(R.id.action_messages_new);
        final NewMessageActivity form = Robolectric.buildActivity(NewMessageActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(form).clickMenuItem(R.id.action_message_send);
        assertEquals(app.getString(R.string.message_no_message), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.message_text)).setText("Končím směnu");
        shadowOf(form).clickMenuItem(R.id.action_message_send);
        waitFor("the form to close", form::isFinishing);
        assertEquals(2, calls("message.sendMessage").length());
        assertTrue(lastSent().isNull("replyToMessageId"));
        textMessagePush("x");
        // After the refetch, the two messages sent as new ones are stored as outgoing.
        assertEquals(2, countOutgoing());
    }

    private int countOutgoing() {
        try (Cursor cursor = DatabaseHelper.getSharedInstance(app).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM messages WHERE direction != ?", new String[]{"incoming"})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
