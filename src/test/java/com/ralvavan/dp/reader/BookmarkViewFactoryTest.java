package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ToggleButton;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.model.annotations.AnnotationsTesting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class BookmarkViewFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void goTo(ReaderActivity reader, int article) throws Exception {
        reader.getReaderView().goToArticlePage(article, 0, false);
        ReaderTesting.settle(reader);
    }

    @Test
    public void theMenusBookmarkMarksTheReadPageAndTakesTheMarkOff() throws Exception {
        ActivityController<ReaderPrivateActivity> controller = ReaderTesting.open(ReaderTesting.copySample(folder.getRoot()));
        try {
            ReaderActivity reader = controller.get();
            ReaderView view = reader.getReaderView();
            goTo(reader, 1);
            ReaderTesting.tap(reader);
            View menu = ReaderTesting.find(reader.getWindow().getDecorView(), MenuBar.class, null);
            ToggleButton bookmark = ReaderTesting.find(menu, ToggleButton.class, null);
            assertFalse(bookmark.isChecked());

            bookmark.performClick();
            ReaderTesting.settle(reader);
            assertTrue(bookmark.isChecked());
            assertEquals("2", view.getAVEDocument().getAnnotationsManager().getBookmark("1/0/0").getTitle());

            // the mark follows the page read
            goTo(reader, 2);
            assertFalse(bookmark.isChecked());
            goTo(reader, 1);
            assertTrue(bookmark.isChecked());

            bookmark.performClick();
            ReaderTesting.settle(reader);
            assertFalse(bookmark.isChecked());
            assertNull(AnnotationsTesting.reopen("atlas-3", "").getBookmark("1/0/0"));
        } finally {
            ReaderTesting.close(controller);
        }
    }
}
