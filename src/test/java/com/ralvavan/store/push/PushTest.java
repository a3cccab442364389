package com.ralvavan.store.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static final List<PushData> received = new ArrayList<PushData>();

    /** Registered by class, rebuilt by reflection for each push. */
    public static class RecordingCreator implements IPushNotificationListenerCreator {
        @Override
        public PushNotificationListener getPushNotificationListener(Context context) {
            return new PushNotificationListener() {
                @Override
                public void onPushNotificationReceived(PushData pushData) {
                    received.add(pushData);
                }
            };
        }
    }

    @Before
    public void register() {
        received.clear();
        PushListenersManager.addPushNotificationListenerCreator(context, RecordingCreator.class);
    }

    /**
     * Sends a GCM message broadcast to the receiver the manifest declares for it, and runs the
     * service the receiver starts.
     */
    private void deliver(Bundle extras) throws Exception {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName()).putExtras(extras);
        // Robolectric knows the manifest's receivers but delivers only to registered ones.
        ResolveInfo declared = context.getPackageManager().queryBroadcastReceivers(gcm, 0).get(0);
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(declared.activityInfo.name).newInstance();
        context.registerReceiver(receiver, new IntentFilter(gcm.getAction()), Context.RECEIVER_EXPORTED);
        context.sendBroadcast(gcm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GoogleIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GoogleIntentService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void registerThenReceiveAPush() throws Exception {
        final PushManager[] created = new PushManager[1];
        PushManagerFactory factory = new PushManagerFactory();
        factory.addAllowedStoreProfile(PushManagerFactory.PushStoreProfile.GOOGLE);
        factory.createPushManager(context, new PushManagerFactory.OnPushManagerInitializedListener() {
            @Override
            public void onPushManagerInitialized(PushManager pushManager) {
                created[0] = pushManager;
            }
        });
        assertEquals(PushManagerFactory.PushStoreProfile.GOOGLE, created[0].getPushStoreProfile());

        final String[] token = new String[1];
        created[0].requestRegister("sender-1", new PushManager.PushRegisterListener() {
            @Override
            public void onPushRegisterCompleted(String t) {
                token[0] = t;
            }

            @Override
            public void onPushRegisterFailed(int errorCode) {
                token[0] = "failed " + errorCode;
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (token[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(token[0], token[0].startsWith("sender-1:"));

        Bundle extras = new Bundle();
        extras.putString("aps", "{\"alert\":\"New issue\",\"content-available\":true}");
        extras.putString("new_content", "true");
        extras.putString("issueId", " 42 ");
        extras.putString("titleId", "7");
        extras.putString("date_sent", "1500000000000");
        deliver(extras);

        assertEquals(1, received.size());
        PushData push = received.get(0);
        assertEquals("New issue", push.getMessage());
        assertTrue(push.isContentAvailable());
        assertTrue(push.isNewContent());
        assertEquals("42", push.getIssueId());
        assertEquals("7", push.getTitleId());
        assertEquals(new Date(1500000000000L), push.getSendingDate());
        assertEquals("true", push.getAdditionalFields().get("new_content"));
    }

    @Test
    public void malformedPushIsDropped() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("aps", "{\"alert\":\"New issue\"}");
        extras.putString("date_sent", "yesterday");
        deliver(extras);
        assertTrue(received.isEmpty());
    }

    @Test
    public void testPushesGiveAnIssueOrAnAlert() {
        Bundle issue = new Bundle();
        issue.putString("message", "issue:42:7");
        PushData issuePush = PushManager.decodePushData(issue);
        assertEquals("42", issuePush.getIssueId());
        assertEquals("7", issuePush.getTitleId());
        assertTrue(issuePush.isNewContent());

        Bundle alert = new Bundle();
        alert.putString("message", "alertHello");
        PushData alertPush = PushManager.decodePushData(alert);
        assertEquals("(alert test) Hello", alertPush.getMessage());
        assertNull(alertPush.getIssueId());
    }
}
