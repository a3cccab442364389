/*
 * One callback that answers several titles at once: a map from each requested title id to its list
 * of IssueInfo, with a single error for the whole request.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * Gets the issues of each title asked, by title id.
 */
public interface AllIssuesWithSimpleQueryListener {
    void onAllIssuesWithSimpleQueryFinished(Map<String, ArrayList<IssueInfo>> issuesByTitle, ConnectionError error);
}
