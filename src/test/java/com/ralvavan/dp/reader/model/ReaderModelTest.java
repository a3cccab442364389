/*
 * Builds a small two-article document in memory and checks how the reader model navigates it. The
 * checks cover page lookup by id, spread geometry, article and PDF page indexes, the choice of
 * layout per screen orientation, the relative frames of elements, and the count of loaded elements
 * a page keeps. Each test gets a fresh document from buildDocument. Orientation-dependent calls
 * read the Robolectric qualifier set through RuntimeEnvironment, so setQualifiers must be called
 * before them.
 */
package com.ralvavan.dp.reader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderModelTest {

    /**
     * Fixtures are rebuilt before every test; the pages and the spread are kept so tests can
     * compare results by identity with assertSame.
     */
    private AVEDocument document;
    private LayoutDescription vertical;
    private LayoutDescription horizontal;
    private Page cover;
    private Spread spread;
    private Page left;
    private Page right;

    /**
     * Two articles: "cover" (one page) and "story" (a page, then a spread of two pages, PDF pages
     * 2 and 3), both in a vertical and a horizontal layout. The articles are put in the document
     * after their pages.
     */
    @Before
    public void buildDocument() {
        document = new AVEDocument("/sdcard/issue");
        // The two layout descriptions differ only by orientation and by swapped screen sizes;
        // getBestLayout chooses between them.
        vertical = new LayoutDescription(LayoutDescription.LAYOUT_ORIENTATION_VERTICAL, new Constants.Size(768, 1024));
        horizontal = new LayoutDescription(LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL, new Constants.Size(1024, 768));
        document.addLayoutDescription(vertical);
        document.addLayoutDescription(horizontal);

        Article coverArticle = new Article("cover", "Cover");
        Layout coverLayout = new Layout(vertical);
        cover = new Page("p-cover", new Constants.Size(768, 1024));
        coverLayout.addPage(cover);
        coverArticle.addLayout(coverLayout);
        // This horizontal layout stays empty, which is why getPage returns null for the cover in
        // landscape.
        coverArticle.addLayout(new Layout(horizontal));

        Article story = new Article("story", "Story");
        Layout storyLayout = new Layout(vertical);
        Page first = new Page("p-1", new Constants.Size(768, 1024));
        first.setPageIndex("1");
        storyLayout.addPage(first);
        // The spread gets no size of its own; the test expects its size to be derived from its two
        // pages.
        spread = new Spread("s-1", null);
        // Semicolon-separated PDF page numbers; getIndexArticleFromPageIndexAVEPDF(3) finds this
        // entry.
        spread.setPageIndex("2;3");
        left = new Page("p-2", new Constants.Size(600, 1024));
        right = new Page("p-3", new Constants.Size(768, 900));
        spread.addPage(left);
        spread.addPage(right);
        storyLayout.addPage(spread);
        story.addLayout(storyLayout);
        Layout storyHorizontal = new Layout(horizontal);
        storyHorizontal.addPage(new Page("h-1", new Constants.Size(1024, 768)));
        story.addLayout(storyHorizontal);

        // Adding the articles last still gives every page its article index, as
        // givesEachPageItsArticleIndex checks.
        document.addArticle(coverArticle);
        document.addArticle(story);
    }

    @Test
    public void findsAPageByIdAndItsIndexInASpread() {
        // The qualifier is set first because the lookups search only the layout of the current
        // orientation: h-1 exists only in the horizontal layout, so it is not found in portrait.
        RuntimeEnvironment.setQualifiers("port");
        Context context = RuntimeEnvironment.getApplication();

        assertSame(right, document.getPageWithPageId(context, "p-3"));
        assertSame(spread, document.getPageWithPageId(context, "s-1"));
        assertNull(document.getPageWithPageId(context, "h-1"));
        // right is the second page added to the spread, so its index is 1; a page outside the
        // spread gives -1.
        assertEquals(1, spread.getIndexForPage(right));
        assertEquals(1, right.getIndexInSpread());
        assertEquals(-1, spread.getIndexForPage(cover));
        // The right page starts after the left one; the spread is as wide as both.
        assertEquals(600, spread.getXPositionForPage(1), 0);
        // Width is 600 + 768 = 1368; height is the taller page's, max(1024, 900) = 1024.
        assertEquals(1368, spread.getSize().width, 0);
        assertEquals(1024, spread.getSize().height, 0);
    }

    @Test
    public void givesEachPageItsArticleIndex() {
        // Article indexes follow the order of addArticle: cover is 0 and story is 1. right's index
        // in its article is 1 because its spread follows p-1 in the story layout.
        assertEquals(0, cover.getArticleIndex());
        assertEquals(1, right.getArticleIndex());
        assertEquals(1, right.getIndexInArticle());
        assertEquals(1, document.getIndexForArticle("story"));
        assertEquals(-1, document.getIndexForArticle("missing"));
        // PDF page 3 lies in the spread indexed "2;3", which belongs to article 1; page 9 matches
        // no page index and gives -1.
        assertEquals(1, document.getIndexArticleFromPageIndexAVEPDF(3));
        assertEquals(-1, document.getIndexArticleFromPageIndexAVEPDF(9));

        LEImageDescription image = new LEImageDescription();
        image.setID("photo");
        spread.addLayoutElement(image);
        // Adding an element to the spread registers its id with Point(article index 1, index of
        // the spread in its article 1).
        assertEquals(new Point(1, 1), document.getLayoutElementByPage().get("photo"));
        assertSame(image, document.findLayoutElementDescriptionByID("photo"));
    }

    @Test
    public void picksTheLayoutOfTheScreenOrientation() {
        Context context = RuntimeEnvironment.getApplication();

        // The qualifier is read on each call, so the same context gives the horizontal layout here
        // and the vertical one below.
        RuntimeEnvironment.setQualifiers("land");
        assertSame(horizontal, document.getBestLayout(context));
        // In landscape the story's first page comes from its horizontal layout, so it is h-1.
        assertEquals("h-1", document.getArticle(1).getPage(context, 0).getIndex());
        // The cover article has no page in its horizontal layout.
        assertNull(document.getPage(context, 0, 0));

        RuntimeEnvironment.setQualifiers("port");
        assertSame(vertical, document.getBestLayout(context));
        // In portrait the story's last page is the spread itself, not one of its inner pages.
        assertSame(spread, document.getArticle(1).getLastPage(context));
        // A page can still reach the layout description of the other orientation by asking for it.
        assertSame(horizontal, right.findRefLayoutByOrientation(LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL));

        // A document with one layout shows it whatever the orientation.
        AVEDocument pdf = new AVEDocument("/sdcard/pdf");
        pdf.addLayoutDescription(vertical);
        RuntimeEnvironment.setQualifiers("land");
        // Even in landscape the only layout is returned, and isAvailableHLayout is false because
        // no horizontal layout was added.
        assertSame(vertical, pdf.getBestLayout(context));
        assertEquals(false, pdf.isAvailableHLayout());
    }

    @Test
    public void placesADescriptionOnItsPage() {
        LEImageDescription image = new LEImageDescription();
        // The rect holds origin (0.25, 0.5) and size (0.5, 0.25) as fractions; null gives the
        // element no page size of its own.
        image.setRelativeFrame(new Constants.Rect(0.25, 0.5, 0.5, 0.25), null);
        cover.addLayoutElement(image);

        // Without a size of its own, the frame is relative to the parent page's size.
        Constants.Size pageSize = image.getOriginalPageSize();
        Constants.Rect frame = image.getRelativeFrame();
        // Against the cover's 768 x 1024: 0.25 * 768 = 192, 0.5 * 1024 = 512, 0.5 * 768 = 384,
        // 0.25 * 1024 = 256.
        assertEquals(192, frame.origin.x * pageSize.width, 0);
        assertEquals(512, frame.origin.y * pageSize.height, 0);
        assertEquals(384, frame.size.width * pageSize.width, 0);
        assertEquals(256, frame.size.height * pageSize.height, 0);

        // Once a size is given, getOriginalPageSize returns it instead of the parent page's size.
        image.setRelativeFrame(frame, new Constants.Size(100, 200));
        assertEquals(200, image.getOriginalPageSize().height, 0);
        // Its settings are its document's.
        assertSame(document.getReaderSettings(), image.getReaderSettings());
    }

    @Test
    public void countsTheLoadedElementsOfAPage() {
        LEImageDescription first = new LEImageDescription();
        LEImageDescription second = new LEImageDescription();
        cover.addLayoutElement(first);
        cover.addLayoutElement(second);

        // getNbLELoaded counts the children currently in Loaded. Loading does not count, and going
        // back to None takes one off, so the count follows every state change rather than only
        // growing.
        first.getStatus().setState(Status.LoadState.Loaded);
        second.getStatus().setState(Status.LoadState.Loading);
        assertEquals(1, cover.getStatus().getNbLELoaded());
        second.getStatus().setState(Status.LoadState.Loaded);
        assertEquals(2, cover.getStatus().getNbLELoaded());
        first.getStatus().setState(Status.LoadState.None);
        assertEquals(1, cover.getStatus().getNbLELoaded());
    }
}
