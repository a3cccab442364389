/*
 * Drives push-notification subscription through KioskKitController, records each outcome as a
 * boolean flag in a private SharedPreferences file, and reports results to callers. A single
 * shared instance comes from getInstance, and initialize stores the sender id that the subscribe
 * requests pass on, so that id stays null until initialize runs. Every request is asynchronous: on
 * its completion callback the flags are written first, then the optional per-call listener is
 * told, then every registered PushControllerListener. A successful subscription registers
 * PushReceiverCreator with KioskKitController, and a successful unsubscription removes it, clears
 * both subscription flags and turns off background download in PushReceiver.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class PushController {

    /**
     * All four flags live in this one file, and a flag that was never written reads as false.
     */
    private static final String PREFERENCES_NAME = "KioskWidgetPushControllerSharedPrefs";
    private static final String PREFERENCE_IS_SUBSCRIBED_TO_PUSH = "isSubscribedToPush";
    private static final String PREFERENCE_IS_SUBSCRIBED_TO_LOCALIZED_PUSH = "isSubscribedToLocalizedPush";
    /**
     * Set once the startup question has been requested, so displayEnableNotificationsPopup shows
     * it only while this flag is still false.
     */
    private static final String PREFERENCE_IS_ALREADY_ASKED_IN_POPUP = "isStartupPopupQuestionAlreadyAsked";

    /**
     * Created lazily by getInstance; the context passed on that first call is the one kept.
     */
    private static PushController instance = null;

    /**
     * The application context is stored rather than the caller's, so the long-lived instance does
     * not keep an Activity alive.
     */
    protected Context _context;
    protected String _senderId;

    /**
     * Optional per-call callback for subscribe and unsubscribe requests; it is invoked before the
     * registered PushControllerListeners receive the matching event.
     */
    public interface PushControllerNotificationListener {
        void onPushSubscribed();

        void onPushUnsubscribed();

        void onPushError(ConnectionError error);
    }

    /**
     * Per-call callback for channel updates; both methods receive the same key list that was
     * passed to the request.
     */
    public interface PushControllerChannelListener {
        void onPushSubscribedToChannel(List<String> channelKeys);

        void onPushChannelError(List<String> channelKeys, ConnectionError error);
    }

    /**
     * Per-call callback used only by the deprecated subscribeToDownloadInBackground path.
     */
    public interface PushControllerTitleListener {
        void onPushSubscribedToTitle(List<String> titleProductIdentifiers);

        void onPushTitleError(List<String> titleProductIdentifiers, ConnectionError error);
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static PushController getInstance(Context context) {
        if (instance == null) {
            instance = new PushController(context);
        }
        return instance;
    }

    protected PushController(Context context) {
        _context = context.getApplicationContext();
        // The listener list is created here because its field declaration further down has no
        // initializer; every notify method iterates it.
        listeners = new ArrayList<PushControllerListener>();
    }

    /**
     * No check is made on the id; any value, null included, is forwarded to requestPushSubscribe.
     */
    public void initialize(String senderId) {
        _senderId = senderId;
    }

    /**
     * Reflects the last successful subscribe, channel update, location update or unsubscribe, not
     * a live query to the server.
     */
    public boolean isSubscribedToNotifications(Context context) {
        return readBooleanPreference(context, PREFERENCE_IS_SUBSCRIBED_TO_PUSH);
    }

    /**
     * Read from PushReceiver's own setting rather than from this class's preference file.
     */
    public boolean isSubscribedToDownloadInBackground(Context context) {
        return PushReceiver.isDownloadInBackgroundAllowed(context);
    }

    public boolean isSubscribedToLocalizedNotifications(Context context) {
        return readBooleanPreference(context, PREFERENCE_IS_SUBSCRIBED_TO_LOCALIZED_PUSH);
    }

    // *****************************************************************************************************************
    // SUBSCRIBE
    // *****************************************************************************************************************

    public void subscribeToNotification() {
        subscribeToNotification(null);
    }

    /**
     * On failure no flag changes; the error goes to the per-call listener and then to every
     * registered listener's onPushError.
     */
    public void subscribeToNotification(final PushControllerNotificationListener listener) {
        KioskKitController.getInstance(_context).requestPushSubscribe(_senderId, new KioskKitPushNotificationsSubscriptionListener() {
            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError error) {
                if (listener != null)
                    listener.onPushError(error);
                notifyError(error);
            }

            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                // Written before any callback runs, so a listener that calls
                // isSubscribedToNotifications already sees true.
                writeBooleanPreference(_context, PREFERENCE_IS_SUBSCRIBED_TO_PUSH, true);
                KioskKitController.getInstance(_context).addPushNotificationListenerCreator(PushReceiverCreator.class);
                if (listener != null)
                    listener.onPushSubscribed();
                notifySubscribed();
            }
        });
    }

    public void subscribeToNotifications(final List<String> titleProductIdentifiers) {
        subscribeToNotifications(titleProductIdentifiers, null);
    }

    /**
     * Same flow as the sender-only subscription, but the per-call listener gets the generic
     * onPushSubscribed or onPushError while registered listeners get the title-specific
     * onPushSubscribedToTitle or onPushTitleError with the same list.
     */
    public void subscribeToNotifications(final List<String> titleProductIdentifiers, final PushControllerNotificationListener listener) {
        KioskKitController.getInstance(_context).requestPushSubscribe(_senderId, titleProductIdentifiers, new KioskKitPushNotificationsSubscriptionListener() {
            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError error) {
                if (listener != null)
                    listener.onPushError(error);
                notifyTitleError(titleProductIdentifiers, error);
            }

            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                writeBooleanPreference(_context, PREFERENCE_IS_SUBSCRIBED_TO_PUSH, true);
                KioskKitController.getInstance(_context).addPushNotificationListenerCreator(PushReceiverCreator.class);
                if (listener != null)
                    listener.onPushSubscribed();
                notifySubscribedToTitle(titleProductIdentifiers);
            }
        });
    }

    // *****************************************************************************************************************
    // UPDATE
    // *****************************************************************************************************************

    public void updateNotificationsChannels(final List<String> channelKeys) {
        updateNotificationsChannels(channelKeys, null);
    }

    /**
     * Success sets the subscribed flag but, unlike the subscribe paths, does not register
     * PushReceiverCreator.
     */
    public void updateNotificationsChannels(final List<String> channelKeys, final PushControllerChannelListener listener) {
        KioskKitController.getInstance(_context).requestPushChannelUpdate(channelKeys, new KioskKitPushNotificationsSubscriptionListener() {

            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError error) {
                if (listener != null)
                    listener.onPushChannelError(channelKeys, error);
                notifyChannelError(channelKeys, error);
            }

            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                // A successful channel update also marks the device as subscribed; the flag is
                // written first, as on the other paths, so the listener reads the new state.
                writeBooleanPreference(_context, PREFERENCE_IS_SUBSCRIBED_TO_PUSH, true);
                if (listener != null)
                    listener.onPushSubscribedToChannel(channelKeys);
                notifySubscribedToChannel(channelKeys);
            }
        });
    }

    /**
     * Takes no per-call listener; success sets both the general and the localized flag and reports
     * through the generic onPushSubscribed, so registered listeners cannot tell it apart from a
     * plain subscription.
     */
    public void updateNotificationsLocation() {
        KioskKitController.getInstance(_context).requestPushLocationUpdate(new KioskKitPushNotificationsUpdateListener() {
            @Override
            public void onPushNotificationsUpdateCompleted() {
                writeBooleanPreference(_context, PREFERENCE_IS_SUBSCRIBED_TO_PUSH, true);
                writeBooleanPreference(_context, PREFERENCE_IS_SUBSCRIBED_TO_LOCALIZED_PUSH, true);
                notifySubscribed();
            }

            @Override
            public void onPushNotificationsUpdateFailed(ConnectionError error) {
                notifyError(error);
            }
        });
    }

    /**
     * Success clears only the localized flag, leaves the general subscription flag as it is, and
     * sends no success event; failures still go to onPushError.
     */
    public void cancelNotificationsLocation() {
        KioskKitController.getInstance(_context).requestPushLocationCancel(new KioskKitPushNotificationsUpdateListener() {
            @Override
            public void onPushNotificationsUpdateCompleted() {
                writeBooleanPreference(_context, PREFERENCE_IS_SUBSCRIBED_TO_LOCALIZED_PUSH, false);
            }

            @Override
            public void onPushNotificationsUpdateFailed(ConnectionError error) {
                notifyError(error);
            }
        });
    }

    // *****************************************************************************************************************
    // UNSUBSCRIBE
    // *****************************************************************************************************************

    public void unsubscribeToNotification() {
        unsubscribeToNotification(null);
    }

    /**
     * Success undoes everything the subscribe paths set up; on failure the flags and the receiver
     * registration stay as they were.
     */
    public void unsubscribeToNotification(final PushControllerNotificationListener listener) {
        KioskKitController.getInstance(_context).requestPushUnsubscribe(new KioskKitPushNotificationsUnsubscriptionListener() {
            @Override
            public void onPushNotificationsUnsubscriptionFailed(ConnectionError error) {
                if (listener != null)
                    listener.onPushError(error);
                notifyError(error);
            }

            @Override
            public void onPushNotificationsUnsubscriptionCompleted() {
                writeBooleanPreference(_context, PREFERENCE_IS_SUBSCRIBED_TO_PUSH, false);
                writeBooleanPreference(_context, PREFERENCE_IS_SUBSCRIBED_TO_LOCALIZED_PUSH, false);
                PushReceiver.allowDownloadInBackground(_context, false);
                KioskKitController.getInstance(_context).removePushNotificationListenerCreator(PushReceiverCreator.class);
                if (listener != null)
                    listener.onPushUnsubscribed();
                notifyUnsubscribed();
            }
        });
    }

    // *****************************************************************************************************************
    // DOWNLOAD IN BACKGROUND
    // *****************************************************************************************************************

    public void allowDownloadInBackground(boolean enabled) {
        // Changes only PushReceiver's local setting; no request is sent through
        // KioskKitController.
        PushReceiver.allowDownloadInBackground(_context, enabled);
    }

    /**
     * Does nothing once the asked flag is true, so the caller's listener is not called on later
     * invocations.
     */
    public void displayEnableNotificationsPopup(final Activity activity, final DialogUtils.SimpleQuestionListener listener) {
        boolean asked = readBooleanPreference(_context, PREFERENCE_IS_ALREADY_ASKED_IN_POPUP);
        if (!asked) {
            DialogUtils.showSimpleQuestionDial(activity,
                    0,
                    null,
                    _context.getString(R.string.Do_you_want_to_enable_push_notifications_and_download_in_background_),
                    _context.getString(R.string.yes),
                    _context.getString(R.string.no),
                    new DialogUtils.SimpleQuestionListener() {
                        @Override
                        public void dialogResponse(boolean isOkClicked, Object obj) {
                            if (isOkClicked) {
                                // Subscribe to push notifications for all titles
                                List<String> pids = new ArrayList<String>();
                                // Collects the id of every title KioskKitController currently
                                // holds; with no titles an empty list is still sent.
                                for (Title title : KioskKitController.getInstance(_context).getTitles()) {
                                    pids.add(title.getId());
                                }
                                // This goes through subscribeToNotifications, so PushReceiver's
                                // background-download setting is left as it was on this path.
                                subscribeToNotifications(pids);
                            }

                            // The caller hears the answer right after the request is issued; the
                            // subscription result itself arrives later through the registered
                            // listeners.
                            if (listener != null)
                                listener.dialogResponse(isOkClicked, obj);
                        }

                        @Override
                        public void dialogCancelled(Object obj) {
                            if (listener != null)
                                listener.dialogCancelled(obj);
                        }
                    });

            // Written as soon as the dialog has been requested, so the question counts as asked
            // whatever the answer, including a cancel.
            writeBooleanPreference(_context, PREFERENCE_IS_ALREADY_ASKED_IN_POPUP, true);
        }
    }

    public void subscribeToDownloadInBackground(List<String> titleProductIdentifiers) {
        subscribeToDownloadInBackground(titleProductIdentifiers, null);
    }

    @Deprecated
    public void subscribeToDownloadInBackground(final List<String> titleProductIdentifiers, final PushControllerTitleListener listener) {
        KioskKitController.getInstance(_context).requestPushSubscribe(_senderId, titleProductIdentifiers, new KioskKitPushNotificationsSubscriptionListener() {
            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError error) {
                if (listener != null)
                    listener.onPushTitleError(titleProductIdentifiers, error);
                notifyTitleError(titleProductIdentifiers, error);
            }

            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                writeBooleanPreference(_context, PREFERENCE_IS_SUBSCRIBED_TO_PUSH, true);
                // For example ["t1"] gives true, while null or an empty list gives false, which
                // turns background download off.
                boolean allow = (titleProductIdentifiers != null && !titleProductIdentifiers.isEmpty());
                PushReceiver.allowDownloadInBackground(_context, allow);
                KioskKitController.getInstance(_context).addPushNotificationListenerCreator(PushReceiverCreator.class);
                if (listener != null)
                    listener.onPushSubscribedToTitle(titleProductIdentifiers);
                notifySubscribedToTitle(titleProductIdentifiers);
            }
        });
    }

    @Deprecated
    public void unsubscribeToDownloadInBackground() {
        subscribeToDownloadInBackground(null);
    }

    // *****************************************************************************************************************
    // PREFERENCES
    // *****************************************************************************************************************

    private boolean readBooleanPreference(Context context, String key) {
        // Uses the context argument, yet the file name and MODE_PRIVATE make every caller read the
        // same app-private file.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    private void writeBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, so the value is on disk before the listeners invoked right
        // after it run.
        editor.commit();
    }

    // *****************************************************************************************************************
    // LISTENER
    // *****************************************************************************************************************

    public interface PushControllerListener {
        void onPushSubscribed();

        void onPushUnsubscribed();

        void onPushError(ConnectionError error);

        void onPushSubscribedToChannel(List<String> channelKeys);

        void onPushChannelError(List<String> channelKeys, ConnectionError error);

        void onPushSubscribedToTitle(List<String> titleProductIdentifiers);

        void onPushTitleError(List<String> titleProductIdentifiers, ConnectionError error);

    }

    /**
     * Registered listeners receive every event from any request, in insertion order; the null
     * checks in the notify methods skip a null entry, which addPushControllerListener can store
     * once.
     */
    private List<PushControllerListener> listeners;

    private void notifySubscribed() {
        for (PushControllerListener listener : listeners) {
            if (listener != null)
                listener.onPushSubscribed();
        }
    }

    private void notifyUnsubscribed() {
        for (PushControllerListener listener : listeners) {
            if (listener != null)
                listener.onPushUnsubscribed();
        }
    }

    private void notifyError(ConnectionError error) {
        for (PushControllerListener listener : listeners) {
            if (listener != null)
                listener.onPushError(error);
        }
    }

    private void notifySubscribedToChannel(List<String> channelKeys) {
        for (PushControllerListener listener : listeners) {
            if (listener != null)
                listener.onPushSubscribedToChannel(channelKeys);
        }
    }

    private void notifyChannelError(List<String> channelKeys, ConnectionError error) {
        for (PushControllerListener listener : listeners) {
            if (listener != null)
                listener.onPushChannelError(channelKeys, error);
        }
    }

    private void notifySubscribedToTitle(List<String> titleProductIdentifiers) {
        for (PushControllerListener listener : listeners) {
            if (listener != null)
                listener.onPushSubscribedToTitle(titleProductIdentifiers);
        }
    }

    private void notifyTitleError(List<String> titleProductIdentifiers, ConnectionError error) {
        for (PushControllerListener listener : listeners) {
            if (listener != null)
                listener.onPushTitleError(titleProductIdentifiers, error);
        }
    }

    /**
     * Duplicates are detected with equals through contains, so adding the same listener twice
     * still delivers each event to it once.
     */
    public void addPushControllerListener(PushControllerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePushControllerListener(PushControllerListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        listeners.remove(listener);
    }
}
