/*
 * Broadcast receiver that turns each connectivity broadcast into a DispatchEvent for
 * OnConnectivityChangedListener.
 */
package com.ralvavan.utils.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.Internet;

/**
 * Receives the connectivity broadcasts and tells the OnConnectivityChangedListeners registered
 * with DispatchListenersManager whether the device is connected.
 */
public class ConnectivityListener extends BroadcastReceiver {

    public interface OnConnectivityChangedListener {

        void onConnectivityChanged(boolean isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Connectivity is read once, before dispatch, so every listener told of this broadcast
        // gets the same value; the intent itself is not read.
        final boolean connected = Internet.checkInternetConnection(context);
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnConnectivityChangedListener>(OnConnectivityChangedListener.class) {
            @Override
            public void dispatch(OnConnectivityChangedListener listener) {
                listener.onConnectivityChanged(connected);
            }
        });
    }
}
