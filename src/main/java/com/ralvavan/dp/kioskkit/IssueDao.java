/*
 * Adds to the generic DAO a batch update that writes the same column values to a list of issues.
 * It runs one update per issue, filtered by id, and sums the rows changed.
 */
package com.ralvavan.dp.kioskkit;

import com.j256.ormlite.support.ConnectionSource;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.HashMap;
import java.util.List;

/**
 * The DAO of the cached issues.
 */
class IssueDao extends SuperDao<Issue, String> {

    public IssueDao(ConnectionSource connectionSource) {
        super(connectionSource, Issue.class);
    }

    /**
     * Sets the columns of the map to their values on the rows of the given issues.
     *
     * @return the number of rows updated
     */
    public int update(HashMap<String, Object> updateMap, List<Issue> issues) {
        int updated = 0;
        // One where map is reused: each pass overwrites its ID entry, so every updateAll call
        // matches a single issue id.
        HashMap<String, Object> whereMap = new HashMap<String, Object>();
        for (Issue issue : issues) {
            whereMap.put(Issue.ID, issue.getId());
            int rows = updateAll(updateMap, whereMap);
            // Only positive counts are added, so the total never drops below zero, and an empty
            // list returns 0.
            if (rows > 0) {
                updated += rows;
            }
        }
        return updated;
    }
}
