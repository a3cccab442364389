/*
 * Holds one title's issue query and turns it into the key/value map sent to the server. The
 * constructor replaces a null filter, so toHashMap never meets one, and a query without a title id
 * yields no map at all.
 */
package com.ralvavan.dp.connection.model;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * A query of the issues of one title, sent in the list of issue/getWithSimpleQuery. Keys:
 * "titleIdentifier", "filter", "startIndex", "limit" (not positive: no limit).
 */
public class TitleQuery {

    /**
     * Each constant carries the exact string written under the "filter" key, so renaming a
     * constant changes nothing on the wire, but changing its string does.
     */
    public enum TitleQueryIssueFilter {
        TitleQueryIssueFilterNone("none"), TitleQueryIssueFilterAcquired("acquired"),
        TitleQueryIssueFilterNotAcquired("notAcquired");

        private String _filter;

        private TitleQueryIssueFilter(String filter) {
            _filter = filter;
        }

        public String getFilter() {
            return _filter;
        }
    }

    private String _titleId;

    private TitleQueryIssueFilter _issueFilter;

    private int _startIndex;

    private int _limit;

    public TitleQuery(String titleId, TitleQueryIssueFilter issueFilter, int startIndex, int limit) {
        _titleId = titleId;
        // A null filter becomes TitleQueryIssueFilterNone, which is what makes the getFilter call
        // in toHashMap hold for every instance.
        _issueFilter = issueFilter != null ? issueFilter : TitleQueryIssueFilter.TitleQueryIssueFilterNone;
        _startIndex = startIndex;
        _limit = limit;
    }

    /**
     * @return the query as sent, null when it names no title.
     */
    public HashMap<String, Object> toHashMap() {
        // TextUtils.isEmpty covers both null and "", so callers must check the returned map for
        // null before adding it to a request.
        if (TextUtils.isEmpty(_titleId)) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("titleIdentifier", _titleId);
        map.put("filter", _issueFilter.getFilter());
        // startIndex and limit go in as boxed Integers, not strings; new TitleQuery("t1", null, 0,
        // 20) gives {titleIdentifier=t1, filter=none, startIndex=0, limit=20}.
        map.put("startIndex", _startIndex);
        map.put("limit", _limit);
        return map;
    }

    public String getTitleId() {
        return _titleId;
    }

    public TitleQueryIssueFilter getIssueFilter() {
        return _issueFilter;
    }

    public int getStartIndex() {
        return _startIndex;
    }

    public int getLimit() {
        return _limit;
    }
}
