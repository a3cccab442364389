/*
 * Checks the reader's article pager and the page pagers inside its articles on a 384x512 screen.
 * The checks are that horizontal swipes move between articles and pages, a short drag springs
 * back, right-to-left reading reverses the direction, and only the current item and its neighbours
 * stay loaded. articlePager wires a Pager to an ArticlePagerAdapter and an index listener, as the
 * reader does. drag feeds a scripted horizontal gesture through a pager's GestureReceiver. settle
 * measures, lays out, advances the looper and steps the scroll until snapping has finished.
 * lastIndex is the only shared state, written by the index listener.
 */
package com.ralvavan.dp.reader.engine.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.ArticlePagerAdapter;
import com.ralvavan.dp.reader.widget.pager.effect.overscroll.OverscrollMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class PagerTest {

    /**
     * W and H match the w384dp-h512dp mdpi qualifiers, where one dp is one pixel.
     */
    private static final int W = 384;
    private static final int H = 512;

    private Activity activity;
    private AVEDocument document;
    /**
     * Stays -1 until the article pager first reports an index.
     */
    private int lastIndex = -1;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Three articles: the cover, "coasts" (a page and a spread), the credits.
        document = SampleIssue.parse(activity);
    }

    /**
     * The reader's article pager, set up as ReaderView does, on the first article; the pages'
     * pagers report to the same index listener.
     */
    private Pager articlePager() {
        // The pages' pagers report to this listener too, so only the article pager's type updates
        // lastIndex.
        ContentIndexController indexListener = new ContentIndexController() {
            @Override
            public void isAtIndex(Pager pager, int index, GestureReceiver gestureReceiver) {
                if (pager.getPagerType() == PagerType.PagerArticle) {
                    lastIndex = index;
                }
            }
        };
        ArticlePagerAdapter adapter = new ArticlePagerAdapter(document);
        adapter.setNavigator(indexListener);
        Pager pager = new Pager(activity, document.getArticleNavigation());
        pager.addIndexListener(indexListener);
        pager.applyElasticMode(OverscrollMode.ELLASTIC);
        pager.setPagerType(PagerType.PagerArticle);
        // Reading direction and snap direction are read from the document here, so a test has to
        // set right-to-left mode before calling articlePager.
        pager.setInversedReading(document.isRightToLeftMode());
        pager.setForceSnapEndDirection(document.isRightToLeftMode());
        pager.setAdapter(adapter, false);
        activity.setContentView(pager);
        // Going to the first article without animation gives every test the same start.
        pager.goToPage(0, false);
        settle(pager);
        return pager;
    }

    private static void settle(Pager pager) {
        // Five rounds of 500 ms make 2.5 s in all, and computeScroll is called by hand each round
        // so the pager's scroll moves on without a draw pass.
        for (int i = 0; i < 5; i++) {
            pager.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
            pager.layout(0, 0, W, H);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            pager.computeScroll();
        }
    }

    /** A horizontal drag of the pager by the finger's moves (positive: to the left), released. */
    private static void drag(Pager pager, int... moves) {
        GestureReceiver handler = pager.getPagerLayoutEventWell();
        // The sign of the first move picks the direction: a positive move is a finger going left.
        GestureReceiver.Direction direction = moves[0] > 0 ? GestureReceiver.Direction.Left : GestureReceiver.Direction.Right;
        // The gesture starts at the screen centre, and the pager has to accept it for the moves to
        // count.
        assertTrue(handler.beginGesture(GestureReceiver.GestureType.ScrollHorizontal, direction, new Constants.Point(W / 2, H / 2)));
        long down = SystemClock.uptimeMillis();
        float x = W / 2;
        for (int i = 0; i < moves.length; i++) {
            // The finger's x falls by each move; for moves 80, 80, 80 it goes 192, 112, 32, -48.
            x -= moves[i];
            // Move events are 200 ms apart from the down time, which sets the speed the pager
            // sees.
            handler.scrollHorizontal(MotionEvent.obtain(down, down + 200 * (i + 1), MotionEvent.ACTION_MOVE, x, H / 2, 0), moves[i]);
        }
        // The gesture ends before settle, so the snap to the nearest article runs to the end.
        handler.endGesture(GestureReceiver.GestureType.ScrollHorizontal, direction);
        settle(pager);
    }

    @Test
    public void swipesToTheNextAndPreviousArticle() {
        Pager pager = articlePager();

        // Three moves of 80 carry the pager 240 px of its 384 px width, enough to land on article
        // 1.
        drag(pager, 80, 80, 80);
        assertEquals(1, pager.getCurrentPage());
        assertEquals(1, lastIndex);
        drag(pager, -80, -80, -80);
        assertEquals(0, pager.getCurrentPage());
        assertEquals(0, lastIndex);
        // A short drag comes back to the same article.
        drag(pager, 40);
        assertEquals(0, pager.getCurrentPage());
    }

    @Test
    public void swipesThroughAnArticlesPages() {
        Pager pager = articlePager();
        drag(pager, 80, 80, 80);
        // The article's layout holds its own pager of pages, driven separately from the article
        // pager.
        Pager pages = pager.getLayoutAt(1).getPager();
        assertEquals(0, pages.getCurrentPage());

        // The sample's paging mode 1 turns an article's pages horizontally.
        drag(pages, 80, 80, 80);
        assertEquals(1, pages.getCurrentPage());
        // The document's article model follows the page pager to its second page.
        assertEquals("coasts-2", document.getArticle(1).getCurrentPage().getIndex());
        assertEquals(LayoutPagerControl.ComponentStateType.Loaded, pages.getCurrentLayoutPager().getComponentStateType());
        drag(pages, -80, -80, -80);
        assertEquals(0, pages.getCurrentPage());
    }

    @Test
    public void aRightToLeftDocumentPagesTheOtherWay() {
        document.setRightToLeftMode(true);
        Pager pager = articlePager();

        // The next article lies on the left: the finger goes right to reach it.
        drag(pager, -80, -80, -80);
        assertEquals(1, pager.getCurrentPage());
        // In right-to-left reading the next article sits left of the first, so the scroll x goes
        // negative.
        assertTrue(pager.getScrollX() < 0);
        drag(pager, 80, 80, 80);
        assertEquals(0, pager.getCurrentPage());
    }

    @Test
    public void onlyTheCurrentPageAndItsNeighboursStayLoaded() {
        Pager pager = articlePager();
        // At the start, article 0 is Loaded, its neighbour only Preloaded, and article 2 has no
        // layout yet.
        assertEquals(LayoutPagerControl.ComponentStateType.Loaded, pager.getLayoutAt(0).getComponentStateType());
        assertEquals(LayoutPagerControl.ComponentStateType.Preloaded, pager.getLayoutAt(1).getComponentStateType());
        assertNull(pager.getLayoutAt(2));

        drag(pager, 80, 80, 80);
        // After moving to article 1, article 0 is Unloaded but still kept, and article 2's layout
        // is created.
        assertEquals(LayoutPagerControl.ComponentStateType.Unloaded, pager.getLayoutAt(0).getComponentStateType());
        assertEquals(LayoutPagerControl.ComponentStateType.Loaded, pager.getLayoutAt(1).getComponentStateType());
        assertNotNull(pager.getLayoutAt(2));

        drag(pager, 80, 80, 80);
        // Two articles away from the current one, article 0 no longer has a layout.
        assertNull(pager.getLayoutAt(0));
        assertEquals(LayoutPagerControl.ComponentStateType.Loaded, pager.getLayoutAt(2).getComponentStateType());
    }
}
