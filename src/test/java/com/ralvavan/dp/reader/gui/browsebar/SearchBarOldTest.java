package com.ralvavan.dp.reader.gui.browsebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import net.grupovox.cbo.R;

import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.engine.search.SearchIndexer;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.services.search.DocumentsIndexManagerService;
import com.ralvavan.dp.reader.services.search.SearchServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchBarOldTest {

    /** The sample magazine; its spread coasts-2 has a PDF page on each side, behind a picture. */
    private static final File SAMPLE = new File("stubs/server/data/issues/atlas-3");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static AVEDocument parse(File issue) throws InterruptedException {
        return SampleIssue.parse(RuntimeEnvironment.getApplication(), issue.getPath());
    }

    private static void search(SearchBarOld panel, String query) {
        panel.searchField.setText(query);
        panel.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void theIndexServiceIndexesTheIssueAndAFoundPageOpens() throws Exception {
        RuntimeEnvironment.setQualifiers("port");
        Application app = RuntimeEnvironment.getApplication();
        File issue = folder.newFolder("atlas-3");
        FileUtils.copyDirectory(SAMPLE, issue);
        DocumentsIndexManagerService service = Robolectric.setupService(DocumentsIndexManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DocumentsIndexManagerService.class),
                service.onBind(null));

        SearchServiceManager.getInstance(app).indexDocument(issue.getPath());
        AVEDocument document = parse(issue);
        SearchIndexer indexer = new SearchIndexer(app, document);
        indexer.openDatabase();
        for (int i = 0; i < 3000 && !indexer.isIndexed(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SearchServiceManager.getInstance(app).unbindService();

        final List<ReaderLocation> opened = new ArrayList<ReaderLocation>();
        SearchBarOld panel = new SearchBarOld(app, document, new SearchBarOld.SearchBarListener() {
            @Override
            public void onSearchResultSelected(ReaderLocation location) {
                opened.add(location);
            }
        });
        panel.setState(true, false);

        // a word's beginning finds the right-hand PDF page of the spread, the word marked
        search(panel, "harb");
        assertEquals(1, panel.resultsView.getAdapter().getCount());
        SearchResult result = (SearchResult) panel.resultsView.getAdapter().getItem(0);
        assertEquals(new File(issue, "pdf/coasts-2.pdf").getPath(), result.getPdfPath());
        assertEquals(1, result.getIndexInPdf());
        View row = panel.resultsView.getAdapter().getView(0, null, panel.resultsView);
        assertEquals("Page 4", ((TextView) row.findViewById(R.id.afdpreaderengine_search_item_view_title_text)).getText().toString());
        Spanned snippet = (Spanned) ((TextView) row.findViewById(R.id.afdpreaderengine_search_item_view_text)).getText();
        ForegroundColorSpan mark = snippet.getSpans(0, snippet.length(), ForegroundColorSpan.class)[0];
        assertEquals("harbour", snippet.subSequence(snippet.getSpanStart(mark), snippet.getSpanEnd(mark)).toString());

        // the row tapped opens its page
        panel.resultsView.performItemClick(row, 0, 0);
        PagePositionLocation location = (PagePositionLocation) opened.get(0);
        Spread spread = (Spread) document.getPage(app, location.getNumSection(), location.getNumSpread());
        assertEquals("coasts-2-right", spread.getPages().get(location.getNumPage()).getIndex());
        assertFalse(panel.isShown());

        search(panel, "volcano");
        assertEquals(0, panel.resultsView.getAdapter().getCount());
        assertEquals(1, opened.size());
    }
}
