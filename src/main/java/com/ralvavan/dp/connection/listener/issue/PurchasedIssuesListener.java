/*
 * One callback that receives the user's acquired issues as IssueInfo objects, with the request's
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Gets the issues acquired by the user.
 */
public interface PurchasedIssuesListener {
    void onPurchasedIssuesFinished(List<IssueInfo> issues, ConnectionError error);
}
