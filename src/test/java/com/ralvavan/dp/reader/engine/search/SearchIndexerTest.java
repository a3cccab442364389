package com.ralvavan.dp.reader.engine.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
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
public class SearchIndexerTest {

    /** The sample magazine; its spread coasts-2 has a PDF page on each side, behind a picture. */
    private static final File SAMPLE = new File("stubs/server/data/issues/atlas-3");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static AVEDocument parse(File issue) throws InterruptedException {
        final List<AVEDocument> parsed = new ArrayList<AVEDocument>();
        AVEDocumentController controller = new AVEDocumentController(RuntimeEnvironment.getApplication(), issue.getPath());
        controller.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener() {
            @Override
            public void onAVEDocumentParsed(boolean success, AVEDocument document) {
                parsed.add(document);
            }
        });
        controller.parseDocumentAsync();
        for (int i = 0; i < 500 && parsed.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return parsed.get(0);
    }

    @Test
    public void theIndexServiceIndexesTheIssueAndAResultLeadsToItsPage() throws Exception {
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
        for (int i = 0; i < 500 && !indexer.isIndexed(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SearchServiceManager.getInstance(app).unbindService();

        // a word's beginning finds the right-hand PDF page of the spread, the word marked
        List<SearchResult> results = indexer.search(app, document, "harb");
        assertEquals(1, results.size());
        SearchResult result = results.get(0);
        assertTrue(result.snippet, result.snippet.contains("<b><font color=\"#73cdff\">harbour</font></b>"));
        assertEquals(new File(issue, "pdf/coasts-2.pdf").getPath(), result.getPdfPath());
        assertEquals(1, result.getIndexInPdf());
        assertEquals("4", result.pageCaption);
        PagePositionLocation location = (PagePositionLocation) result.getLocation();
        Spread spread = (Spread) document.getPage(app, location.getNumSection(), location.getNumSpread());
        assertEquals("coasts-2-right", spread.getPages().get(location.getNumPage()).getIndex());

        assertTrue(indexer.search(app, document, "volcano").isEmpty());
    }
}
