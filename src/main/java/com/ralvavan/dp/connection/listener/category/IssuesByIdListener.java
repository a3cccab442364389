/*
 * One callback that receives the requested issues as IssueInfo objects, along with the request's
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Gets the issues asked by their ids.
 */
public interface IssuesByIdListener {
    void onIssuesByIdFinished(List<IssueInfo> issues, ConnectionError error);
}
