package com.ralvavan.dp.connection.listener;

/**
 * Listener of the requests sent; the ConnectionHelper keeps none.
 */
public interface OnRequestSentListener {
}
