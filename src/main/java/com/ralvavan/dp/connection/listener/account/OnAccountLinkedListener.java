/*
 * One callback whose only argument is the ConnectionError of the link request.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the device has been linked to an account.
 */
public interface OnAccountLinkedListener {
    void onAccountLinked(ConnectionError error);
}
