/*
 * One callback that receives the issue id and its source as a parsed SourceInfo, with the
 * request's error.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;

/**
 * Gets a source of an issue.
 */
public interface SourceListener {
    void onSourceInfoRetrieved(String issueId, SourceInfo source, ConnectionError error);
}
