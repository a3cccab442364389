package com.ralvavan.store.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.store.push.model.PushData;
import com.ralvavan.utils.JsonExplorer;

import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

public abstract class PushManager {

    private static final String LOG_TAG = "PushManager";

    /**
     * Error codes passed to the register and unregister failure listeners. The values 1 to 5 are
     * part of the listener contract.
     */
    public static final int PUSH_SERVICE_ERROR = 1;
    public static final int PUSH_SERVICE_MISSING = 2;
    public static final int PUSH_SERVICE_VERSION_UPDATE_REQUIRED = 3;
    public static final int PUSH_SERVICE_DISABLED = 4;
    public static final int PUSH_SERVICE_INVALID = 5;

    protected Context _context;

    /**
     * Create a {@link PushManager} with the given context.
     * @param context the context
     */
    public PushManager(Context context) {
        _context = context;

    }

    /**
     * Get the {@link PushManagerFactory.PushStoreProfile} profile corresponding to this {@link PushManager}.
     *
     * @return the {@link PushManagerFactory.PushStoreProfile}.
     */
    public abstract PushManagerFactory.PushStoreProfile getPushStoreProfile();

    /**
     * Check if the push is supported.
     *
     * @return true if the push is supported otherwise false.
     */
    public abstract boolean isPushSupported();

    /**
     * Register to the push service for receive the push notifications.
     *
     * @param senderId               the sender id
     * @param pushRegisterListener the push register listener
     */
    public abstract void requestRegister(String senderId, PushRegisterListener pushRegisterListener);

    /**
     * Unregister to the push service.
     *
     * @param pushUnregisterListener the push unregister listener
     */
    public abstract void requestUnregister(PushUnregisterListener pushUnregisterListener);


    /**
     * Listener for the register to the push service
     */
    public interface PushRegisterListener {

        /**
         * Register to push service complete.
         *
         * @param token the token generated
         */
        void onPushRegisterCompleted(String token);

        /**
         * Register to push service failed.
         *
         * @param errorCode the error code.
         */
        void onPushRegisterFailed(int errorCode);
    }

    /**
     * Listener for the unregister to the push service
     */
    public interface PushUnregisterListener {

        /**
         * Unregister to push successful.
         */
        void onPushUnregisterCompleted();

        /**
         * Unregister to push failed.
         *
         * @param errorCode the error code.
         */
        void onPushUnregisterFailed(int errorCode);
    }

    /**
     * Decode the push data from a notification bundle
     *
     * @param extras the notification bundle
     * @return a {@link PushData} instance.
     */
    public static PushData decodePushData(final Bundle extras) {
        // Fields that are missing from the bundle leave their PushData defaults, and an
        // unrecognised payload gives an empty PushData instead of null.
        PushData pushData = new PushData();
        if (extras.containsKey("aps")) {
            // The "aps" value is JSON, and only "alert" and "content-available" are read from it.
            // The other fields come from top-level bundle strings.
            JsonExplorer aps = new JsonExplorer(extras.getString("aps", null));
            pushData.setMessage(aps.optString("alert", null));
            pushData.setContentAvailable(aps.optBoolean("content-available", false));
            pushData.setNewContent(Boolean.parseBoolean(extras.getString("new_content", "false")));
            pushData.setIssueName(extras.getString("issue_name", null));
            pushData.setSubscriber(Boolean.parseBoolean(extras.getString("subscriber", "false")));
            pushData.setTitleId(extras.getString("titleId", null));
            String issueId = extras.getString("issueId", null);
            // Trimmed only when non-empty, so a null id stays null.
            if (!TextUtils.isEmpty(issueId)) {
                issueId = issueId.trim();
            }
            pushData.setIssueId(issueId);
            // If "date_sent" is missing, the current time is used. A value that is not numeric
            // throws NumberFormatException, and a value of zero or less gives a null sending date.
            Long dateSent = Long.parseLong(extras.getString("date_sent", String.valueOf(new Date().getTime())));
            pushData.setSendingDate(dateSent > 0 ? new Date(dateSent) : null);

            HashMap<String,String> additionalFields = new HashMap<>();
            for (String key : extras.keySet()) {
               // Copies every extra as a string, including the fields already parsed above. A null
               // value would throw here.
               additionalFields.put(key, extras.get(key).toString());
            }

            pushData.setAdditionalFields(additionalFields);

        } else if (extras.containsKey("message") && extras.getString("message").startsWith("issue")) {
            // Test push: "issue:<issueId>:<titleId>"
            pushData.setMessage("(issue test)");
            pushData.setContentAvailable(true);
            pushData.setNewContent(true);

            String message = extras.getString("message");
            // For example, "issue:42:7" gives issueId "42" and titleId "7". Missing tokens stay
            // null, and StringTokenizer skips empty tokens, so "issue::7" gives issueId "7".
            StringTokenizer st = new StringTokenizer(message, ":");

            // Skip the message type token
            if (st.hasMoreElements()) {
                st.nextToken();
            }
            String issueId = null;
            if (st.hasMoreElements()) {
                issueId = st.nextToken();
            }
            String titleId = null;
            if (st.hasMoreElements()) {
                titleId = st.nextToken();
            }

            pushData.setIssueId(issueId);
            pushData.setTitleId(titleId);
            pushData.setSubscriber(false);

            Log.d(LOG_TAG, "Fake push (issue) : issue=" + issueId + " title=" + titleId);
        } else if (extras.containsKey("message") && extras.getString("message").startsWith("alert")) {
            // Test push: "alert<text>"
            final String message = extras.getString("message");
            // Removes the 5-character "alert" prefix, so "alertHello" becomes "(alert test)
            // Hello".
            pushData.setMessage("(alert test) " + message.substring(5, message.length()));
            Log.d(LOG_TAG, "Fake push (alert) : " + pushData.getMessage());
        }
        return pushData;
    }
}
