/*
 * One callback with no data argument, so the error alone carries the result of the lookup.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether an account exists (NoError) or not.
 */
public interface LookUpAccountListener {
    void onLookUpAccountFinished(ConnectionError error);
}
