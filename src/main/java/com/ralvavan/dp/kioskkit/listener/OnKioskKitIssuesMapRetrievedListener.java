/*
 * Like the list callback, but the issues come grouped by title id, with the map of extra request
 * facts and the ConnectionError alongside.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Told of the issues retrieved by title id (null on error).
 */
public interface OnKioskKitIssuesMapRetrievedListener {

    void onIssuesRetrieved(Map<String, List<Issue>> issuesByTitle, HashMap<String, Object> otherInfos, ConnectionError error);
}
