/*
 * One callback that receives the page's issues as IssueInfo objects, an untyped map of the
 * answer's other data and the error.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Gets a page of issues and the other data of the answer.
 */
public interface OnIssuesInfoRetrievedListener {
    void onIssuesInfoRetrieved(List<IssueInfo> issueInfos, HashMap<String, Object> dataInfo, ConnectionError error);
}
