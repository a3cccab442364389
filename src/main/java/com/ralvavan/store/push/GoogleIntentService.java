/*
 * Handles one incoming Google Cloud Messaging intent on the IntentService worker thread.
 * Send-error and deleted-message notices are only logged, while ordinary messages are decoded into
 * PushData and passed to the registered push listeners. Whatever the branch, the wake lock taken
 * for this intent by GoogleBroadcastReceiver is released before the method ends.
 */
package com.ralvavan.store.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.store.push.model.PushData;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GoogleIntentService extends IntentService {

    public static final String LOG_TAG = "GoogleIntentService";

    public GoogleIntentService() {
        // The class name becomes the worker thread name, and IntentService needs this no-argument
        // constructor so the system can create the service.
        super(GoogleIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
        // A null or empty extras bundle skips all handling but still reaches the wake-lock release
        // at the end.
        if (null != extras) {
            if (!extras.isEmpty()) {
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    Log.i(LOG_TAG, "Send error: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    Log.i(LOG_TAG, "Deleted messages on server: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // decodePushData never returns null, so the getMessage call below does not
                    // throw, though the message may itself be null. A message it cannot decode
                    // (a non-numeric date_sent, a null extra) is dropped.
                    PushData pushData;
                    try {
                        pushData = PushManager.decodePushData(extras);
                    } catch (RuntimeException e) {
                        Log.e(LOG_TAG, "Malformed push message dropped: " + extras.toString(), e);
                        // The early return skips the release at the end of the method, so the wake
                        // lock must be freed here or it would stay held.
                        GoogleBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }
                    PushListenersManager.performPushNotificationReceived(getApplicationContext(), pushData);
                    Log.i(LOG_TAG, "Push message received : " + pushData.getMessage());
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GoogleBroadcastReceiver.completeWakefulIntent(intent);
    }
}
