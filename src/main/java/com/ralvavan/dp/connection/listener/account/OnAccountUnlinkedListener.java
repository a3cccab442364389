/*
 * One callback whose only argument is the ConnectionError of the unlink request.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the device has been unlinked from its account.
 */
public interface OnAccountUnlinkedListener {
    void onAccountUnlinked(ConnectionError error);
}
