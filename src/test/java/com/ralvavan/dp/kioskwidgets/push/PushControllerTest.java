/*
 * Tests PushController's subscription flow against the test server: subscribing the device,
 * updating channels, unsubscribing, subscribing again and the one-time enable-notifications popup.
 * Setup waits for the server controller's push manager, resets the PushController singleton,
 * initializes it and registers recorder. The recorder's callbacks append readable strings to
 * events, and the tests wait for particular strings with awaitEvent. PushReceiver's static
 * notification name and icons are set before any push is delivered, and the device's cloud
 * messaging registration is undone after each test.
 */
package com.ralvavan.dp.kioskwidgets.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskwidgets.KioskServerTestCase;
import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.utils.DialogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PushControllerTest extends KioskServerTestCase {

    private PushController push;
    /**
     * Synchronized because the callbacks and the awaitEvent polling both use it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** Records the global notices, with the subscription flag as the listener reads it. */
    private final PushController.PushControllerListener recorder = new PushController.PushControllerListener() {
        @Override
        public void onPushSubscribed() {
            events.add("subscribed");
        }

        @Override
        public void onPushUnsubscribed() {
            events.add("unsubscribed");
        }

        @Override
        public void onPushError(ConnectionError error) {
            events.add("error " + error.getType());
        }

        @Override
        public void onPushSubscribedToChannel(List<String> channelKeys) {
            // Reads the subscription flag while the callback runs, so "channels [sports] true"
            // shows that the flag was already set when the listener was told.
            events.add("channels " + channelKeys + " " + push.isSubscribedToNotifications(context));
        }

        @Override
        public void onPushChannelError(List<String> channelKeys, ConnectionError error) {
            events.add("channels error " + error.getType());
        }

        @Override
        public void onPushSubscribedToTitle(List<String> titleProductIdentifiers) {
            events.add("titles " + titleProductIdentifiers);
        }

        @Override
        public void onPushTitleError(List<String> titleProductIdentifiers, ConnectionError error) {
            events.add("titles error " + error.getType());
        }
    };

    @Before
    public void newPushController() throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the server controller exposes its push manager before PushController
                // is set up.
                return controller.getPushManager() != null;
            }
        });
        // Clears the static instance so that getInstance gives each test a fresh controller.
        resetSingleton(PushController.class, "instance");
        push = PushController.getInstance(context);
        push.initialize("1234567890");
        push.addPushControllerListener(recorder);
        // Static settings that PushReceiver uses for its notifications; they are shared across
        // tests and set again for each one.
        PushReceiver.NOTIFICATION_APP_NAME = "Kiosk";
        PushReceiver.NOTIFICATION_ICON = android.R.drawable.stat_notify_sync;
        PushReceiver.NOTIFICATION_ICON_SMALL = android.R.drawable.stat_notify_sync;
    }

    /** The device's registration outlives the test: it is undone for the next ones. */
    @After
    public void unregister() throws Exception {
        GoogleCloudMessaging.getInstance(context).unregister();
    }

    /**
     * A device the server has subscribed: a channel update marks it subscribed (already when the
     * listener is told); unsubscribing clears the flags and background downloads; subscribing
     * again hands the pushes to the PushReceiver, which notifies their message.
     */
    @Test
    public void updatesChannelsUnsubscribesAndSubscribes() {
        final AtomicReference<String> subscribed = new AtomicReference<String>();
        controller.requestPushSubscribe("1234567890", new KioskKitPushNotificationsSubscriptionListener() {
            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                subscribed.set("done");
            }

            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError error) {
                subscribed.set("failed " + error.getType());
            }
        });
        // The server-side subscription alone leaves the local flag false; the channel update below
        // sets it.
        assertEquals("done", await(subscribed));
        assertFalse(push.isSubscribedToNotifications(context));

        List<String> channels = new ArrayList<String>();
        channels.add("sports");
        push.updateNotificationsChannels(channels);
        awaitEvent("channels [sports] true");

        // Background downloads are turned on first so the test can see the unsubscribe clear them
        // as well.
        push.allowDownloadInBackground(true);
        assertTrue(push.isSubscribedToDownloadInBackground(context));
        push.unsubscribeToNotification();
        awaitEvent("unsubscribed");
        assertFalse(push.isSubscribedToNotifications(context));
        assertFalse(push.isSubscribedToDownloadInBackground(context));

        push.subscribeToNotification();
        awaitEvent("subscribed");
        assertTrue(push.isSubscribedToNotifications(context));
        PushData pushData = new PushData();
        pushData.setMessage("A new issue is out");
        // Delivers the push through the listeners manager; exactly one notification should then
        // carry its message as content text.
        PushListenersManager.performPushNotificationReceived(context, pushData);
        NotificationManager notifications = (NotificationManager) context.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("A new issue is out", shadowOf(shown.get(0)).getContentText());
    }

    /**
     * The popup is shown once, whatever the answer; yes subscribes to the pushes of every title.
     */
    @Test
    public void asksOnceToEnableNotifications() {
        // The catalogue is synced first, so a yes answer has titles to subscribe to: weekly and
        // atlas, in that order.
        syncCatalogue();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<Boolean> answer = new AtomicReference<Boolean>();
        DialogUtils.SimpleQuestionListener listener = new DialogUtils.SimpleQuestionListener() {
            @Override
            public void dialogResponse(boolean response, Object tag) {
                answer.set(response);
            }

            @Override
            public void dialogCancelled(Object tag) {
            }
        };

        push.displayEnableNotificationsPopup(activity, listener);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Blocks until the listener records the answer, which must be true for the positive
        // button.
        assertTrue(await(answer));
        awaitEvent("titles [weekly, atlas]");
        assertTrue(push.isSubscribedToNotifications(context));

        // Clears the recorded dialogs, so any popup shown a second time would appear as non-null.
        ShadowAlertDialog.reset();
        push.displayEnableNotificationsPopup(activity, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog appears the second time: the popup is asked only once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void awaitEvent(final String event) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        });
    }
}
