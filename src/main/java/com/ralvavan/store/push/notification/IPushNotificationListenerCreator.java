/*
 * Declares one factory method that takes a Context and returns the PushNotificationListener to be
 * told of a push.
 */
package com.ralvavan.store.push.notification;

import android.content.Context;

/**
 * Builds a push listener. Creators are registered by class in PushListenersManager and rebuilt by
 * reflection when a push arrives, so implementations need a public no-argument constructor.
 */
public interface IPushNotificationListenerCreator {

    PushNotificationListener getPushNotificationListener(Context context);
}
