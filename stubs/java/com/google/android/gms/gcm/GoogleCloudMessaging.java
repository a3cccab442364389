// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not served
// by Maven Central). Registration makes a token for the sender locally, and messages arrive as
// c2dm RECEIVE broadcasts whose "message_type" extra gives their type (a regular message has
// none).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging sInstance;

    private String _token;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * @return the message type of a received intent, or null if it is not a GCM message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Registers the app for the given senders and returns its token; registering again gives the
     * same token until unregister.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        if (_token == null) {
            // The token is made on the device from the sender ids and a random UUID; the real
            // register asks the GCM servers over the network.
            _token = TextUtils.join(",", senderIds) + ":" + UUID.randomUUID().toString();
        }
        return _token;
    }

    public synchronized void unregister() throws IOException {
        // Only forgets the token here; the real unregister also tells the GCM servers.
        _token = null;
    }
}
