/*
 * Forwards each received intent to GoogleIntentService in this app's package by rewriting its
 * component, then starts it as a wakeful service and marks the broadcast result OK.
 */
package com.ralvavan.store.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives Google Cloud Messaging intents and hands each to GoogleIntentService, holding a wake
 * lock until the service calls completeWakefulIntent.
 */
public class GoogleBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The target is built from the context's own package, so the intent reaches this app's
        // service whatever component it named before.
        ComponentName service = new ComponentName(context.getPackageName(), GoogleIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
        setResultCode(Activity.RESULT_OK);
    }
}
