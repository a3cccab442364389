/*
 * Fixed GOOGLE settings: the constructor sets the type through StatSettings and keeps both strings
 * as given, nulls included; only the inherited page pattern can change afterwards.
 */
package com.ralvavan.dp.reader.model.stats;

/**
 * Google Analytics settings: the account, and the issue the events are about.
 */
public class GoogleStatSettings extends StatSettings {
    private static final long serialVersionUID = 1L;

    private String accountID;
    private String issueId;

    public GoogleStatSettings(String accountID, String issueId) {
        super(StatsType.GOOGLE);
        this.accountID = accountID;
        this.issueId = issueId;
    }

    public String getAccountID() {
        return accountID;
    }

    public String getIssueId() {
        return issueId;
    }
}
