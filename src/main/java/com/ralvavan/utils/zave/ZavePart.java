/*
 * Wraps one entry of server data as a part. The url and hash are read from the entry's map as
 * strings, and the whole map is kept for getInfos. The first part takes its url from the source
 * map's "source" key; the later parts take theirs from each resource's "url" key, in list order.
 */
package com.ralvavan.utils.zave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One downloadable part of an issue's content (a zave). The first part is the source itself
 * ("source" url, "hash"); the others are the source's "resources" entries ("url", "hash").
 */
public class ZavePart {

    private final String _url;
    private final String _hash;
    private final HashMap<String, Object> _infos;

    public ZavePart(String url, String hash, HashMap<String, Object> infos) {
        _url = url;
        _hash = hash;
        _infos = infos;
    }

    public static ZavePart createFirstZavePart(HashMap<String, Object> sourceMap) {
        // A missing key gives a null field rather than an error.
        return new ZavePart(asString(sourceMap.get("source")), asString(sourceMap.get("hash")), sourceMap);
    }

    /**
     * @return one part per resource, in order; null when there are no resources
     */
    public static List<ZavePart> createZaveParts(List<HashMap<String, Object>> resources) {
        // Null resources give null, and an empty list gives an empty list.
        // ZaveDownloadManager.download treats both the same way: as a single-url source.
        if (resources == null) {
            return null;
        }
        List<ZavePart> parts = new ArrayList<ZavePart>();
        for (HashMap<String, Object> resource : resources) {
            parts.add(new ZavePart(asString(resource.get("url")), asString(resource.get("hash")), resource));
        }
        return parts;
    }

    private static String asString(Object value) {
        // toString lets a number or any other value stand as a string.
        return value == null ? null : value.toString();
    }

    public String getUrl() {
        return _url;
    }

    public String getHash() {
        return _hash;
    }

    /**
     * @return everything the server said of the part
     */
    public HashMap<String, Object> getInfos() {
        // Returns the map passed to the constructor itself, not a copy.
        return _infos;
    }
}
