/*
 * Stand-in for the Google Play services class GoogleCloudMessaging: on a phone it registers with
 * the push service through the Play services app, which is not here (gcm is not served at all).
 * The registration id is one made for this install and kept in the app's preferences; pushes are
 * com.google.android.c2dm.intent.RECEIVE broadcasts a run sends to the app.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String PREFERENCES = "gcm-stand-in";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The same id for every call from this install, whatever the sender ids.
     */
    public synchronized String register(String... senderIds) throws IOException {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String registrationId = preferences.getString(KEY_REGISTRATION_ID, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
        }
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        final String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
