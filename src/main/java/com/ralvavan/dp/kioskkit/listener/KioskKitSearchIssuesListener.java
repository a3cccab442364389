/*
 * A single callback with the cached issues found, which gives back the search term so results can
 * be matched to the search that produced them.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Told of the cached issues a search term found.
 */
public interface KioskKitSearchIssuesListener {

    void onIssuesWithSearchTermRetrieved(List<Issue> issues, String term, ConnectionError error);
}
