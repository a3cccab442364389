/*
 * One callback that receives the issue id, the request's error and a receipt string.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when an issue has been added to the user's account.
 */
public interface OnIssueAddedListener {
    void onIssueAdded(String issueId, ConnectionError error, String receipt);
}
