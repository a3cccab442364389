/*
 * Groups the zones of one guided-reading step under a type string given at construction. Zones are
 * kept in the order added, and getReadingZones hands out the live list. The description is
 * optional and null until set.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A step of guided reading: the zones shown together. Type "711" is a reading step, "730" a page
 * substacle.
 */
public class ReadingMotion implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction; there is no setter.
     */
    private String type;
    private List<ReadingZone> readingZones = new ArrayList<ReadingZone>();
    private LayoutElementDescription readingMotionDescription;

    public ReadingMotion(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public List<ReadingZone> getReadingZones() {
        return readingZones;
    }

    /**
     * Duplicates are not filtered out.
     */
    public void addReadingZone(ReadingZone readingZone) {
        readingZones.add(readingZone);
    }

    /**
     * @return the description the motion was read from (its stat tag names it), or null.
     */
    public LayoutElementDescription getReadingMotionDescription() {
        return readingMotionDescription;
    }

    public void setReadingMotionDescription(LayoutElementDescription readingMotionDescription) {
        this.readingMotionDescription = readingMotionDescription;
    }
}
