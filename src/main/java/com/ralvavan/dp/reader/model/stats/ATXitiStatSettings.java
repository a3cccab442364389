/*
 * Holds fixed settings for the ATXITI type. The constructor passes that type up to StatSettings
 * and keeps each string as given, nulls included. After that there are only getters, and the
 * inherited page pattern is the one setting that can still change.
 */
package com.ralvavan.dp.reader.model.stats;

/**
 * AT Internet (Xiti) settings: the site and its tags for launches, downloads and reads.
 */
public class ATXitiStatSettings extends StatSettings {
    private static final long serialVersionUID = 1L;

    private String subDomain;
    private String siteId;
    private String subSiteId;
    private String issueId;
    private String launchTag;
    private String dowloadTag;
    private String readTag;

    /**
     * DocumentInfoHandler passes the statSettings attributes of the same names in this argument
     * order; all are strings, so a swapped pair would compile and silently mix up the tags.
     */
    public ATXitiStatSettings(String subDomain, String siteId, String subSiteId, String issueId, String launchTag,
            String dowloadTag, String readTag) {
        super(StatsType.ATXITI);
        this.subDomain = subDomain;
        this.siteId = siteId;
        this.subSiteId = subSiteId;
        this.issueId = issueId;
        this.launchTag = launchTag;
        this.dowloadTag = dowloadTag;
        this.readTag = readTag;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getSubSiteId() {
        return subSiteId;
    }

    public String getIssueId() {
        return issueId;
    }

    public String getLaunchTag() {
        return launchTag;
    }

    public String getDowloadTag() {
        return dowloadTag;
    }

    public String getReadTag() {
        return readTag;
    }
}
