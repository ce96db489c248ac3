/*
 * Holds the constants the database code shares: payment-type bit flags, offer response codes, the
 * route state machine and the per-server database file name. Route states are stored as their int
 * values and advance IDLE, DRIVING, WAITING, FINISHED in that order.
 */
package com.pelbetix.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.BaseColumns;

import com.pelbetix.api.ApiHelper;

public class Schema {
    public static class Order implements BaseColumns {
        public static class PaymentType {
        }

        /**
         * Each flag is a distinct bit, so any set of allowed payment types fits in one long. For
         * example, CASH | INVOICE is 1 | 4 = 5.
         */
        public static class PaymentTypeBin {
            public static final long CASH = 1;
            public static final long ELECTRONIC_CARD = 1 << 1;
            public static final long INVOICE = 1 << 2;
            public static final long CUSTOMER_CARD = 1 << 3;
            public static final long DISPOSABLE_CARD = 1 << 4;
            public static final long CHECK = 1 << 5;
        }
    }

    public static class Offer implements BaseColumns {
        public static final Integer RESPONSE_NONE = 0;
        public static final Integer RESPONSE_ACCEPTED = 1;
        public static final Integer RESPONSE_REJECTED = 2;
    }

    public static class Route implements BaseColumns {
        public enum State {
            IDLE(0),
            DRIVING(1),
            WAITING(2),
            FINISHED(3);

            private final int state;
            State(int state) {
                this.state = state;
            }

            public int value() {
                return state;
            }

            /**
             * This overload compares numeric values and does not override Object.equals. It is
             * chosen only when the argument's static type is State.
             */
            public boolean equals(State other) {
                return value() == other.value();
            }

            /**
             * Advances by one step. FINISHED has no case, so it returns itself.
             */
            public State getNextState() {
                State self = this;

                switch (value()) {
                    case StateConstants.IDLE:
                        self = DRIVING;
                        break;
                    case StateConstants.DRIVING:
                        self = WAITING;
                        break;
                    case StateConstants.WAITING:
                        self = FINISHED;
                        break;
                }

                return self;
            }

            /**
             * Matches getNextState: it is false only for FINISHED, the one state that getNextState
             * returns unchanged.
             */
            public boolean hasNextState() {
                return this != FINISHED;
            }

            /**
             * Maps a stored int back to a state. Any value other than 1, 2 or 3, for example 0 or
             * 7, yields IDLE.
             */
            public static State forValue(int value) {
                State self = IDLE;
                switch (value) {
                    case StateConstants.DRIVING:
                        self = DRIVING;
                        break;
                    case StateConstants.WAITING:
                        self = WAITING;
                        break;
                    case StateConstants.FINISHED:
                        self = FINISHED;
                        break;
                }

                return self;
            }
        }

        /**
         * The switches above need compile-time constants as case labels, and value() is not one.
         * These numbers must stay equal to the ones passed to the enum constants.
         */
        private static class StateConstants {
            final static int IDLE = 0;
            final static int DRIVING = 1;
            final static int WAITING = 2;
            final static int FINISHED = 3;
        }
    }

    public static class Message implements BaseColumns {
    }

    /**
     * Builds a database file name from the server stored in the API preferences, so switching
     * server opens a separate file named after it.
     */
    public static String getDatabaseName(Context context) {
        SharedPreferences apiPreferences = ApiHelper.apiPreferences(context);
        String server = apiPreferences.getString("server", "");

        return String.format("Pelbetix.%s.db", serverToFileName(server));
    }

    /**
     * Replacing "/" keeps a server path from becoming a directory separator. For example,
     * "host/api" gives "Pelbetix.host_api.db".
     */
    private static String serverToFileName(String server) {
        return server
                .replace("/", "_");
    }
}
