/*
 * Supplies push handling by returning a new PushReceiver for every call. Between pushes, only the
 * receiver's statics and stored preferences persist.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;

import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;

/**
 * Registered by PushController while the device is subscribed to pushes: each push is handed to
 * a new PushReceiver.
 */
public class PushReceiverCreator implements IPushNotificationListenerCreator {

    @Override
    public PushNotificationListener getPushNotificationListener(Context context) {
        return new PushReceiver(context);
    }
}
