/*
 * Wraps a cached issue for the kiosk's screens. The constructor copies every instance field
 * declared by Issue onto the new object by reflection, so it reads as that issue wherever an Issue
 * is expected. It then builds one SourceKiosk per foreign source, and screens look up each
 * source's download state by id through getSourceKiosk.
 */
package com.ralvavan.dp.kioskwidgets.model;

import android.content.Context;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * An issue of the kiosk's cache as the kiosk's screens show it: the same issue, with its sources
 * and their download state.
 */
public class IssueKiosk extends Issue {

    /**
     * One entry per foreign source, in the issue's order. It is filled only by the constructor,
     * and getSourceKiosks returns this same list rather than a copy.
     */
    private final List<SourceKiosk> _sourceKiosks = new ArrayList<SourceKiosk>();

    /**
     * @param issue a cached issue, with its sources
     */
    public IssueKiosk(Context context, Issue issue) {
        // the issue's state is in its private fields: all are taken, so this is that issue for
        // whatever uses it as an Issue (the cache, the store, the stats)
        for (Field field : Issue.class.getDeclaredFields()) {
            // Static fields belong to the class and are skipped. Fields of Issue's own
            // superclasses are not in getDeclaredFields, so they keep whatever this object's
            // construction gave them.
            if (!Modifier.isStatic(field.getModifiers())) {
                // The fields are private to Issue; without this, get and set would throw
                // IllegalAccessException.
                field.setAccessible(true);
                try {
                    // Values are assigned as they are, so lists and other objects the issue holds
                    // are shared with it, not duplicated.
                    field.set(this, field.get(issue));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // An issue with no foreign sources gives an empty list here, never null.
        if (issue.getForeignSources() != null) {
            for (Source source : issue.getForeignSources()) {
                _sourceKiosks.add(new SourceKiosk(context, source));
            }
        }
    }

    public List<SourceKiosk> getSourceKiosks() {
        return _sourceKiosks;
    }

    /**
     * @return the source of the id, or null
     */
    public SourceKiosk getSourceKiosk(String sourceId) {
        for (SourceKiosk source : _sourceKiosks) {
            // Linear search in which the first match wins; a null sourceId matches nothing,
            // because equals(null) is false.
            if (source.getId().equals(sourceId)) {
                return source;
            }
        }
        return null;
    }
}
