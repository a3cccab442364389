/*
 * Checks the factory that builds a location from a type code, the section/spread/page path a page
 * position reads and writes, and the reading order of page positions. It also checks how a
 * SectionList turns a section-numbered position into an article-numbered one that can still travel
 * in an Intent.
 */
package com.ralvavan.dp.reader.model.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralvavan.dp.reader.model.gui.SectionList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderLocationTest {

    @Test
    public void readsALocationByItsTypeCode() {
        // Code 0 gives a page position whose location string is section/spread/page; code -1 gives
        // the same kind.
        ReaderLocation page = ReaderLocation.createReaderLocation(0);
        page.setLocation("3/7/1");
        PagePositionLocation position = (PagePositionLocation) page;
        assertEquals(3, position.getNumSection());
        assertEquals(7, position.getNumSpread());
        assertEquals(1, position.getNumPage());
        position.setNumPage(0);
        assertEquals("3/7/0", position.getPath());
        assertTrue(ReaderLocation.createReaderLocation(-1) instanceof PagePositionLocation);

        // The String overload given "1" gives an anchor location, as does the int code 1 below.
        ReaderLocation anchor = ReaderLocation.createReaderLocation("1");
        anchor.setLocation("summary");
        assertEquals("summary", ((AnchorLocation) anchor).getAnchorName());
        assertTrue(ReaderLocation.createReaderLocation(2) instanceof SceneLocation);
        assertTrue(ReaderLocation.createReaderLocation(3) instanceof ElementLocation);
        // Page positions sort in reading order.
        assertTrue(new PagePositionLocation(2, 0, 0).compareTo(new PagePositionLocation(10, 0, 0)) < 0);
    }

    @Test
    public void resolvesASectionToItsArticleAndTravelsInAnIntent() {
        SectionList sections = new SectionList();
        // The list index is the section number and the value its article: section 0 starts at
        // article 0 and section 1 at article 4.
        sections.addSection(0);
        sections.addSection(4);

        // Section 1 maps to article 4; spread and page pass through unchanged, and the result is
        // marked as no longer section-based.
        PagePositionLocation mapped = (PagePositionLocation) sections.mapGoToLocation(new PagePositionLocation(1, 2, 1));
        assertEquals(4, mapped.getNumSection());
        assertEquals(2, mapped.getNumSpread());
        assertEquals(1, mapped.getNumPage());
        assertFalse(mapped.isSectionEnabled());
        // A location already given by article, or of another kind, is left as it is.
        assertSame(mapped, sections.mapGoToLocation(mapped));
        ReaderLocation anchor = ReaderLocation.createReaderLocation(1);
        assertSame(anchor, sections.mapGoToLocation(anchor));

        Intent intent = new Intent().putExtra("readerLocation", mapped);
        // assertEquals, not assertSame: the location must compare equal after the Intent round
        // trip.
        assertEquals(mapped, intent.getSerializableExtra("readerLocation"));
    }
}
