/*
 * One callback that gives the source's fields as separate strings, unlike SourceListener, plus the
 * error and a list of ZavePart.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.zave.ZavePart;

import java.util.List;

/**
 * Gets the source of an issue: its package URL, source id, kind and parts.
 */
public interface SourceIssueListener {
    void onIssueSourceFinished(String issueId, String url, String sourceId, String kind, ConnectionError error,
            List<ZavePart> zaveParts);
}
