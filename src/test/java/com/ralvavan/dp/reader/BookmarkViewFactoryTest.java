/*
 * Tests the reader's bookmark on a copy of the sample issue, in a fixed small portrait
 * configuration. The ReaderTesting helpers open the copy, let the reader settle, tap it, and find
 * views by class and label. The test sets a bookmark with the menu bar's toggle and checks the
 * annotations manager. It then moves away and returns through the Bookmarks panel's row. Finally
 * it removes the mark with the row's delete button and checks, through a reopened annotations
 * manager, that the mark is gone.
 */
package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvavan.dp.reader.gui.browsebar.AnnotationBarOld;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.model.annotations.AnnotationsTesting;

import net.grupovox.cbo.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The fixed screen qualifiers keep the layout and the positions of views the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class BookmarkViewFactoryTest {

    /**
     * A fresh temporary folder per test holds the copied issue, which the reader writes into.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The bars shown by a tap, once they have hidden on their own. */
    private static View menu(ReaderActivity reader) {
        // Four idle seconds let bars shown by an earlier tap hide on their own; otherwise the next
        // tap would hide them instead of showing them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ReaderTesting.tap(reader);
        return ReaderTesting.find(reader.getWindow().getDecorView(), MenuBar.class, null);
    }

    @Test
    public void theMenusBookmarkMarksTheReadPageAndThePanelListsItTakesTheReaderToItAndTakesItOff() throws Exception {
        ActivityController<ReaderPrivateActivity> controller = ReaderTesting.open(ReaderTesting.copySample(folder.getRoot()), false);
        try {
            ReaderActivity reader = controller.get();
            // Article 1, page 0 has the page reference "1/0/0"; its bookmark gets the title "2",
            // which the panel shows as "Page 2".
            reader.getReaderView().goToArticlePage(1, 0, false);
            ReaderTesting.settle(reader);
            ToggleButton bookmark = ReaderTesting.find(menu(reader), ToggleButton.class, null);
            assertFalse(bookmark.isChecked());

            bookmark.performClick();
            ReaderTesting.settle(reader);
            assertTrue(bookmark.isChecked());
            // Bookmarks are keyed by the page reference string that the reader view reports for
            // the current page.
            assertEquals("2", reader.getReaderView().getAVEDocument().getAnnotationsManager().getBookmark("1/0/0").getTitle());

            // another page has no mark; the bookmarks panel takes the reader back to the page
            reader.getReaderView().goToArticlePage(2, 0, false);
            ReaderTesting.settle(reader);
            // The same toggle follows the current page, so it is off on a page that has no mark.
            assertFalse(bookmark.isChecked());
            ReaderTesting.find(menu(reader), Button.class, "Bookmarks").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AnnotationBarOld panel = ReaderTesting.find(reader.getWindow().getDecorView(), AnnotationBarOld.class, null);
            ListView bookmarks = ReaderTesting.find(panel, ListView.class, null);
            assertEquals(1, bookmarks.getAdapter().getCount());
            // getView builds a fresh row for position 0; that row is both passed to the click and
            // used for its delete button.
            View row = bookmarks.getAdapter().getView(0, null, bookmarks);
            assertEquals("Page 2", ((TextView) row.findViewById(R.id.afdpreaderengine_annotations_item_view_text)).getText().toString());
            bookmarks.performItemClick(row, 0, 0);
            ReaderTesting.settle(reader);
            assertEquals("1/0/0", reader.getReaderView().getCurrentPageReference());
            assertTrue(bookmark.isChecked());

            // the row's delete button takes the mark off
            row.findViewById(R.id.afdpreaderengine_annotations_item_view_delete).performClick();
            ReaderTesting.settle(reader);
            assertFalse(bookmark.isChecked());
            assertEquals(0, bookmarks.getAdapter().getCount());
            // Checked through a freshly reopened annotations manager for the issue, so the removal
            // must have reached the stored annotations, not only the manager in memory.
            assertNull(AnnotationsTesting.reopen("atlas-3", "").getBookmark("1/0/0"));
        } finally {
            // Closing in finally also runs when an assertion fails, so no reader stays open into
            // the next test.
            ReaderTesting.close(controller);
        }
    }
}
