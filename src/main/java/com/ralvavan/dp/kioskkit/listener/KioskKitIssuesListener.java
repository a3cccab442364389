/*
 * A single callback with the cached issues and the error; the title says which title they belong
 * to, and it is null when they were not fetched for one title.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Told of the issues retrieved and cached (for a title, or null).
 */
public interface KioskKitIssuesListener {

    void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error);
}
