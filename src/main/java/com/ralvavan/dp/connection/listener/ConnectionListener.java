/*
 * Joins the callbacks for connection, categories, issues, sources, notifications and accounts into
 * one interface, so a single object can be passed wherever any of those listener types is
 * expected. It also adds the callbacks for issue thumbnails, previews, summaries and metadata.
 * Each inherited callback keeps its own parameters, and most of them take the request's
 * ConnectionError next to the answer's data.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.IssuesForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;

import java.util.HashMap;

/**
 * Listener of every kind of answer of the publishing server, for a client that handles them all in
 * one place.
 */
public interface ConnectionListener extends OnConnectionEstablishedListener, AllCategoriesListener, AllIssuesListener,
        IssuesForCategoryListener, SourceIssueListener, OnNotificationSubscribedListener,
        OnNotificationUnsubscribedListener, OnAccountCreationListener, LookUpAccountListener, OnAccountLinkedListener,
        OnAccountUnlinkedListener, OnTransactionRestoredListener {

    /**
     * These four callbacks take no ConnectionError; the untyped info map is the only thing they
     * receive.
     */
    void onIssueThumbFinished(HashMap<String, Object> info);

    void onIssueMiniThumbFinished(HashMap<String, Object> info);

    void onIssuePreviewFinished(HashMap<String, Object> info);

    void onIssueSummaryFinished(HashMap<String, Object> info);

    /**
     * Gets both the metadata map and the error of the request.
     */
    void onIssuesMetadataFinished(HashMap<String, Object> metadatasInfo, ConnectionError error);
}
