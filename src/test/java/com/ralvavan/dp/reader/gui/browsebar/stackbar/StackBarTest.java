/*
 * Opens the sample issue in the reader with its browse bar swapped for a stack bar. It checks that
 * a tap shows the bar with one item per article, and that tapping a page inside an article's item
 * moves the reader there and moves the bar with it. The issue is copied to a temporary folder and
 * its documentInfo.xml is edited before the reader starts. settle polls until the current layout
 * container has loaded. Touches are dispatched as down and up pairs at points worked out from
 * on-screen locations.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import org.robolectric.RuntimeEnvironment;
import com.ralvavan.dp.reader.services.search.DocumentsIndexManagerService;
import android.content.ComponentName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderTesting;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/**
 * The sample issue with a stack bar in place of its browse bar, read in the reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class StackBarTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls at most 300 times, with 10 ms sleeps between looper idles, then always idles one more
     * second so animations finish.
     */
    private static void settle(ReaderActivity reader) throws InterruptedException {
        // The reader view is checked for null first, because it may not exist yet on the first
        // rounds.
        for (int i = 0; i < 300 && (reader.getReaderView() == null || !reader.getReaderView().getCurrentLayoutContainer().isLoaded()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theReaderShowsTheStackBarWithItsBarsAndGoesToThePageTapped() throws Exception {
        File issue = folder.newFolder("atlas-3");
        FileUtils.copyDirectory(new File("stubs/server/data/issues/atlas-3"), issue);
        File info = new File(issue, "documentInfo.xml");
        // The regex swaps the first self-closing browseBar element for a stackBar with 100x150
        // article items and the given gaps; if nothing matches, the file is written back
        // unchanged.
        FileUtils.writeStringToFile(info, FileUtils.readFileToString(info, "UTF-8").replaceFirst("<browseBar [^>]*/>",
                "<stackBar articleWidth=\"100\" articleHeight=\"150\" articleGap=\"20\" pageGap=\"10\"/>"), "UTF-8");
        // the search index service the reader binds runs in a process of its own: not here
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), DocumentsIndexManagerService.class));
        // The issue's absolute path goes in the ExtraDocumentPath extra; setup takes the activity
        // through create, start and resume.
        ActivityController<ReaderPrivateActivity> controller = Robolectric.buildActivity(ReaderPrivateActivity.class,
                new Intent().putExtra("ExtraDocumentPath", issue.getAbsolutePath())).setup();
        ReaderActivity reader = controller.get();
        settle(reader);

        // a tap shows the bars: the stack bar opens under the menu bar, an item per article
        View view = reader.getReaderView();
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the view's centre make a plain tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StackBar bar = ReaderTesting.find(reader.getWindow().getDecorView(), StackBar.class, null);
        assertFalse(bar.isIdle());
        // A bar taller than one 150 px article item shows that it has opened with its contents.
        assertTrue(bar.getHeight() > 150);
        PagedView pagedView = (PagedView) bar.getChildAt(0);
        // Three pages, one for each of the issue's three articles.
        assertEquals(3, pagedView.getPageCount());
        PagedArticleItem second = (PagedArticleItem) pagedView.getPageView(1);
        assertEquals("The lighthouse coast", second.getModel().getTitle());
        assertEquals(2, second.getPager().getPageCount());

        // a tap on the second page of the second article takes the reader there, and the bar follows
        int[] pager = new int[2];
        int[] well = new int[2];
        second.getPager().getLocationOnScreen(pager);
        bar.eventLayout.getLocationOnScreen(well);
        // The pager's screen x minus the event layout's screen x turns the point into the event
        // layout's own coordinates, and half the pager width centres it.
        float x = pager[0] - well[0] + second.getPager().getWidth() / 2;
        // The 150 + 10 + 20 offset is made of sizes written into documentInfo.xml and puts the tap
        // 180 px below the pager's top.
        float y = pager[1] - well[1] + 150 + 10 + 20;
        now = SystemClock.uptimeMillis();
        bar.eventLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.eventLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(reader);
        assertEquals(1, reader.getReaderView().getCurrentArticleIndex());
        assertEquals("coasts-2", reader.getReaderView().getCurrentLayoutContainer().getPageModel().getIndex());
        // The bar follows the reader: the second article and its second page become current.
        assertEquals(1, pagedView.getCurrentPage());
        assertEquals(1, second.getPager().getCurrentPage());
        controller.pause().stop().destroy();
    }
}
