/*
 * Builds a source from a server map. Its id is derived from the application, the issue and the
 * source hash, and its type and kind are chosen from text, with any unknown value falling back to
 * CONTENT or DEFAULT. The two nested enums name the allowed values of each.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.crypto.MD5;

import java.util.HashMap;

/**
 * A source of an issue: the package of its content or of its preview. Keys: "source" (the package
 * URL), "hash", "type" (CONTENT, PREVIEW), "kind" (DEFAULT, MULTI_PART).
 */
public class SourceInfo {

    public enum SourceType {
        CONTENT, PREVIEW
    }

    public enum SourceKind {
        DEFAULT, MULTI_PART
    }

    private String _id;

    private String _url;

    private SourceType _type;

    private SourceKind _kind;

    /**
     * @param map           the source sent by the server, can be null
     * @param applicationId the application the source is given to
     * @param issueId       the issue of the source
     */
    public SourceInfo(HashMap<String, Object> map, String applicationId, String issueId) {
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        String hash = CollectionsUtils.optStringFromMap(map, "hash", "");
        // The three strings are joined in this order with no separator and then hashed, so
        // changing the order or the joining changes every source id.
        _id = MD5.getHashString(applicationId + issueId + hash);
        _url = CollectionsUtils.optStringFromMap(map, "source", "");
        // The comparison ignores case, so "preview" and "Preview" both give PREVIEW; any other
        // value, or a missing one, gives CONTENT.
        _type = SourceType.PREVIEW.name().equalsIgnoreCase(CollectionsUtils.optStringFromMap(map, "type", ""))
                ? SourceType.PREVIEW : SourceType.CONTENT;
        // Likewise, only "multi_part" in any letter case gives MULTI_PART, and anything else gives
        // DEFAULT.
        _kind = SourceKind.MULTI_PART.name().equalsIgnoreCase(CollectionsUtils.optStringFromMap(map, "kind", ""))
                ? SourceKind.MULTI_PART : SourceKind.DEFAULT;
    }

    /**
     * @return the id of the source: the MD5 of the application id, the issue id and the hash.
     */
    public String getId() {
        return _id;
    }

    public String getUrl() {
        return _url;
    }

    public SourceType getType() {
        return _type;
    }

    public SourceKind getKind() {
        return _kind;
    }
}
