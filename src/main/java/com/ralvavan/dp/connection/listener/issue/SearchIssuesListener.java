/*
 * One callback that receives the issues found, the search term they answer and the request's
 * error.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Gets the issues found for search terms.
 */
public interface SearchIssuesListener {
    void onIssuesWithSearchTermRetrieved(List<IssueInfo> issues, String term, ConnectionError error);
}
