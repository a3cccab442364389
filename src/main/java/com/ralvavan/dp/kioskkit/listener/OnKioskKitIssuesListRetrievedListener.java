/*
 * Receives one page of an issue request: the issues, a loosely typed map of extra facts about the
 * request, and a ConnectionError when it failed.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.HashMap;
import java.util.List;

/**
 * Told of a page of issues, with the other infos of the request (KioskKitController.REQUEST_INFOS_MORE_TO_LOAD).
 */
public interface OnKioskKitIssuesListRetrievedListener {

    void onIssuesRetrieved(List<Issue> issues, HashMap<String, Object> otherInfos, ConnectionError error);
}
