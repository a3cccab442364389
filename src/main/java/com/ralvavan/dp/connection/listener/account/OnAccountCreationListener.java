/*
 * One callback whose only argument is the ConnectionError of the account creation request.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when an account has been created.
 */
public interface OnAccountCreationListener {
    void onAccountCreationFinished(ConnectionError error);
}
