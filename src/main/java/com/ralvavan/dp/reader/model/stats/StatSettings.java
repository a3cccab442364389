/*
 * Base statistics settings whose type is fixed by the constructor and whose page pattern stays
 * null until it is set. The no-argument constructor gives DISABLED, and each subclass passes its
 * own type up.
 */
package com.ralvavan.dp.reader.model.stats;

import java.io.Serializable;

/**
 * Settings of one statistics backend: its type and the pattern a page's statistics name is made
 * with. Backends with more settings have their own subclass.
 */
public class StatSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private StatsType type;
    private String pagePattern;

    public StatSettings() {
        this(StatsType.DISABLED);
    }

    public StatSettings(StatsType type) {
        this.type = type;
    }

    public StatsType getType() {
        return type;
    }

    public String getPagePattern() {
        return pagePattern;
    }

    public void setPagePattern(String pagePattern) {
        this.pagePattern = pagePattern;
    }
}
