/*
 * Fixed FLURRY settings: the constructor sets the type through StatSettings and keeps both strings
 * as given, nulls included; only the inherited page pattern can change later.
 */
package com.ralvavan.dp.reader.model.stats;

/**
 * Flurry settings: the API key, and the issue the events are about.
 */
public class FlurryStatSettings extends StatSettings {
    private static final long serialVersionUID = 1L;

    private String apiKey;
    private String issueId;

    public FlurryStatSettings(String apiKey, String issueId) {
        super(StatsType.FLURRY);
        this.apiKey = apiKey;
        this.issueId = issueId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getIssueId() {
        return issueId;
    }
}
