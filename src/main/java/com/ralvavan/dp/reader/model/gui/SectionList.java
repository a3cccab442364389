/*
 * Keeps the article index where each section starts, in insertion order, and uses it to turn a
 * section-based page location into an article-based one.
 */
package com.ralvavan.dp.reader.model.gui;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The document's sections, in order, each with the index of the article it starts at. Page
 * locations coming from outside (the kiosk, a scan) count in sections.
 */
public class SectionList implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Integer> sectionArticleIndexes = new ArrayList<Integer>();

    public void addSection(int articleIndex) {
        sectionArticleIndexes.add(articleIndex);
    }

    /**
     * @return for a page location whose sections are enabled, the same place with the section
     * turned into its article index (sections disabled); any other location as it is. A section
     * the list doesn't have is left as it is.
     */
    public ReaderLocation mapGoToLocation(ReaderLocation location) {
        if (location instanceof PagePositionLocation && ((PagePositionLocation) location).isSectionEnabled()) {
            PagePositionLocation pageLocation = (PagePositionLocation) location;
            int section = pageLocation.getNumSection();
            // Example: with sections [0, 4, 9], section 1 spread 2 page 0 maps to article 4 spread
            // 2 page 0; section 3 or -1 is returned as it is.
            if (section >= 0 && section < sectionArticleIndexes.size()) {
                PagePositionLocation mapped = new PagePositionLocation(sectionArticleIndexes.get(section),
                        pageLocation.getNumSpread(), pageLocation.getNumPage());
                // Marking the result as not section-based keeps a second call from mapping it
                // again.
                mapped.isSectionEnabled(false);
                return mapped;
            }
        }
        return location;
    }
}
