/*
 * Carries the issue id as a serializable value that can travel in an intent; it is null until set.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * The kiosk's data on the issue being read, handed to the reader in the intent.
 */
public class IssueData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String issueId;

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }
}
