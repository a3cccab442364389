/*
 * Checks search in the reader from end to end, and the search database's schema upgrade. The first
 * test opens a copy of the sample issue, builds its search index and opens the panel through an
 * OnSearchRequest event. It then checks the result count, the result's PDF path and page, its row
 * title and highlighted snippet, and that tapping the row moves the reader to that page and hides
 * the panel. The second test writes an older-version database by hand and checks that
 * SearchDatabaseHelper empties its Indexed table when it opens the file, so that indexing runs
 * again.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import net.grupovox.cbo.R;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.engine.search.SearchDatabaseHelper;
import com.ralvavan.dp.reader.engine.search.SearchIndexer;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.engine.search.SqlScriptRunner;
import com.ralvavan.dp.reader.glasspane.OnSearchRequest;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class SearchBarOldTest {

    /**
     * Each test gets a fresh folder, which holds the issue copy or the database file and is
     * removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Setting the text and firing the search editor action runs a query the way the keyboard's
     * search key would.
     */
    private static void search(SearchBarOld panel, String query) {
        panel.searchField.setText(query);
        panel.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The sample's spread coasts-2 has a PDF page on each side, behind a picture. */
    @Test
    public void theReaderIndexesItsIssueAndAPageFoundInTheSearchPanelOpensInIt() throws Exception {
        // Expected result paths are built from this copy, not from the bundled sample.
        File issue = ReaderTesting.copySample(folder.getRoot());
        ActivityController<ReaderPrivateActivity> controller = ReaderTesting.open(issue, true);
        try {
            ReaderActivity reader = controller.get();
            SearchIndexer indexer = new SearchIndexer(reader, reader.getReaderView().getAVEDocument());
            // The database is opened first; idleUntil then waits for isIndexed, so every query
            // below sees the finished index.
            indexer.openDatabase();
            idleUntil(indexer::isIndexed);

            // the panel, as the menu's search button asks for it
            ReaderTesting.tap(reader);
            // The event goes to every OnSearchRequest listener registered with the shared manager.
            DispatchListenersManager.getInstance().perform(new DispatchEvent<OnSearchRequest>(OnSearchRequest.class) {
                @Override
                public void dispatch(OnSearchRequest listener) {
                    listener.toggleSearch();
                }
            });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The panel is found by its class anywhere under the decor view.
            SearchBarOld panel = ReaderTesting.find(reader.getWindow().getDecorView(), SearchBarOld.class, null);

            search(panel, "volcano");
            // A word absent from the issue leaves the adapter empty.
            assertEquals(0, panel.resultsView.getAdapter().getCount());

            // a word's beginning finds the right-hand PDF page of the spread, the word marked
            search(panel, "harb");
            assertEquals(1, panel.resultsView.getAdapter().getCount());
            SearchResult result = (SearchResult) panel.resultsView.getAdapter().getItem(0);
            assertEquals(new File(issue, "pdf/coasts-2.pdf").getPath(), result.getPdfPath());
            // The index in the PDF counts from 0, so 1 is the second, right-hand page of the
            // spread.
            assertEquals(1, result.getIndexInPdf());
            View row = panel.resultsView.getAdapter().getView(0, null, panel.resultsView);
            assertEquals("Page 4", ((TextView) row.findViewById(R.id.afdpreaderengine_search_item_view_title_text)).getText().toString());
            Spanned snippet = (Spanned) ((TextView) row.findViewById(R.id.afdpreaderengine_search_item_view_text)).getText();
            // The first colour span in the snippet marks the match, and it covers the whole word
            // even though the query was only its beginning.
            ForegroundColorSpan mark = snippet.getSpans(0, snippet.length(), ForegroundColorSpan.class)[0];
            assertEquals("harbour", snippet.subSequence(snippet.getSpanStart(mark), snippet.getSpanEnd(mark)).toString());

            // the row tapped takes the reader to its page
            panel.resultsView.performItemClick(row, 0, 0);
            ReaderTesting.settle(reader);
            assertEquals("coasts-2", reader.getReaderView().getCurrentLayoutContainer().getPageModel().getIndex());
            assertEquals("1/1/1", reader.getReaderView().getCurrentPageReference());
            assertFalse(panel.isShown());
        } finally {
            // The activity is closed in finally, so a failed assertion still tears the reader
            // down.
            ReaderTesting.close(controller);
        }
    }

    /** An index finished under an older schema version is emptied, so the reader builds it again. */
    @Test
    public void anIndexFinishedUnderAnOlderSchemaIsBuiltAgain() throws Exception {
        File path = new File(folder.getRoot(), "search.db");
        // A plain database is opened directly on the file, without the helper, so its version can
        // be set by hand.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        SqlScriptRunner.runScript(RuntimeEnvironment.getApplication(), old, "com/ralvavan/dp/reader/engine/search/documentDB.sql");
        // One Indexed row marks this database as finished.
        old.execSQL("INSERT INTO Indexed (IsIndexed) VALUES (1)");
        old.setVersion(37);
        // Closing writes the old version to disk before the helper opens the file.
        old.close();

        // SQLiteOpenHelper compares the stored version with its own when the database is opened,
        // which is how the upgrade path runs here.
        SQLiteDatabase upgraded = new SearchDatabaseHelper(RuntimeEnvironment.getApplication(), path.getPath()).getWritableDatabase();
        // No Indexed rows left means the finished mark is gone.
        assertEquals(0, DatabaseUtils.queryNumEntries(upgraded, "Indexed"));
        upgraded.close();
    }
}
