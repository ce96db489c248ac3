/*
 * Builds message rows in a MatrixCursor and checks how MessagesHelper groups them into threads and
 * finds the thread of a given message.
 */
package com.pelbetix.database;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessagesHelperTest {

    /**
     * The order must match the values messages() writes into each row.
     */
    private static final String[] COLUMNS =
            {"_id", "message_id", "text", "created_at", "subject", "type", "order_id", "reply_to_id", "direction"};

    /** Rows of message id, creation time and the id it replies to (null for none), in cursor order. */
    private static MatrixCursor messages(Object[]... rows) {
        final MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            // The row's id serves as both _id and message_id; subject and order_id are left null.
            cursor.addRow(new Object[]{row[0], row[0], "text " + row[0], row[1], null, "common", null, row[2], "incoming"});
        }
        return cursor;
    }

    @Test
    public void repliesJoinTheConversationOfTheMessageTheyAnswerNewestConversationFirst() {
        // Expected groups: 5, 7 and 9 form one thread whose newest message is at 120. 11 stands
        // alone at 115, since a reply_to of 0 counts as none. 13 stands alone at 105, since it
        // answers an unknown id. 21 stands alone at 102. 20 stands alone at 101, since it comes
        // before the message it answers. Sorted newest first: 120, 115, 105, 102, 101.
        final List<MessagesHelper.Thread> threads = MessagesHelper.assembleMessageThreads(messages(
                new Object[]{5L, 100L, null},
                new Object[]{7L, 110L, 5L},
                new Object[]{11L, 115L, 0L},
                new Object[]{9L, 120L, 7L},
                new Object[]{13L, 105L, 99L},   // answers a message not stored
                new Object[]{20L, 101L, 21L},   // comes before the message it answers
                new Object[]{21L, 102L, null}));

        assertEquals(5, threads.size());
        assertArrayEquals(new long[]{5, 7, 9}, threads.get(0).getIds());
        assertArrayEquals(new long[]{11}, threads.get(1).getIds());
        assertArrayEquals(new long[]{13}, threads.get(2).getIds());
        assertArrayEquals(new long[]{21}, threads.get(3).getIds());
        assertArrayEquals(new long[]{20}, threads.get(4).getIds());
        // Null columns come back as null, not as 0.
        assertNull(threads.get(0).get(0).replyToId);
        assertNull(threads.get(0).get(0).subject);
        assertNull(threads.get(0).get(0).orderId);
    }

    @Test
    public void findsTheConversationOfAMessage() {
        final Object[][] rows = {{5L, 100L, null}, {7L, 110L, 5L}, {8L, 111L, null}};
        assertArrayEquals(new long[]{5, 7},
                MessagesHelper.assembleThreadForMessageId(messages(rows), 7).get().getIds());
        // Id 0 matches no thread, and an empty cursor yields an empty list.
        assertFalse(MessagesHelper.assembleThreadForMessageId(messages(rows), 0).isPresent());
        assertTrue(MessagesHelper.assembleMessageThreads(messages()).isEmpty());
    }
}
