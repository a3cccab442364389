/*
 * One callback that receives the title id that was asked for, that title's issues and the
 * request's error.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Gets the issues of a title.
 */
public interface AllIssuesListener {
    void onAllIssuesFinished(String titleId, List<IssueInfo> issues, ConnectionError error);
}
