/*
 * Pairs a cached model Issue with a connection-model SourceInfo in one callback; callers check the
 * error before using either value.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;

/**
 * Told of an issue, cached, and of its source (both null on error).
 */
public interface KioskKitIssueAndSourceListener {

    void onIssueAndSourceRetrieved(Issue issue, SourceInfo sourceInfo, ConnectionError error);
}
