/*
 * A callback with one method that receives a PushData.
 */
package com.ralvavan.store.push.notification;

import com.ralvavan.store.push.model.PushData;

public interface PushNotificationListener {

    void onPushNotificationReceived(PushData pushData);
}
