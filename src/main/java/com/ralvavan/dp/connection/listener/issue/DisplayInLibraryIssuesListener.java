/*
 * Three callbacks, one for each library request: reading the library gives full IssueInfo objects,
 * while adding and removing give back only the issue ids involved, each with the request's error.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Told of the requests on the user's library.
 */
public interface DisplayInLibraryIssuesListener {
    void onGetUserLibraryIssuesFinished(List<IssueInfo> issues, ConnectionError error);

    void onAddInUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error);

    void onRemoveFromUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error);
}
