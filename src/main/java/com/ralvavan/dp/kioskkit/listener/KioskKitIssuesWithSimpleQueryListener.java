/*
 * A single callback for a query that can cover several titles: each key of the map is a title id,
 * mapped to the issues found for that title.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;
import java.util.Map;

/**
 * Told of the issues a simple query retrieved, by title id (null on error).
 */
public interface KioskKitIssuesWithSimpleQueryListener {

    void onIssuesWithSimpleQueryRetrieved(Map<String, List<Issue>> issuesByTitle, ConnectionError error);
}
