/*
 * One callback that receives the issue and its source as parsed objects, together with the
 * request's ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;

/**
 * Gets an issue and its source.
 */
public interface IssueAndSourceListener {
    void onIssueAndSourceFinished(IssueInfo issue, SourceInfo source, ConnectionError error);
}
