package com.ralvavan.dp.reader.layoutelements.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.TileView;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.invalidLicenseException;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

/**
 * The sample issue's PDF page (pdf/coasts-2.pdf, page 1 of 2): its text is read and searched, and
 * its rendering stops at the licence check, which refuses the code's placeholder key.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfPageTest {

    private static final String PDF = new File("stubs/server/data/issues/atlas-3/pdf/coasts-2.pdf").getAbsolutePath();

    @Test
    public void thePageTextIsReadAndAWordAtItsStartIsFound() {
        PdfContainerNewLib pdf = PdfContainerNewLib.getInstance();
        pdf.open(PDF);
        assertTrue(pdf.getText(0), pdf.getText(0).startsWith("The cliffs"));
        assertTrue(pdf.getText(0).contains("Below the lighthouse the cliffs fall"));

        // "The" opens the page and comes twice more: the place at the start is found too
        List<RectF> found = pdf.searchAll(0, "the");
        assertEquals(pdf.getText(0), 3, found.size());
    }

    @Test
    public void thePageIsNotRenderedWithThePlaceholderKey() throws Exception {
        LEBackgroundPDFDescription description = new LEBackgroundPDFDescription();
        FileSource source = new FileSource();
        source.setAbsoluteFilePath(PDF);
        description.setFileSource(source);
        description.setPageIndex(0);

        TileView view = new TileView(RuntimeEnvironment.getApplication());
        view.setDataSource(description);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 420);

        ShadowLog.LogItem refused = null;
        for (int i = 0; i < 3000 && refused == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TileView")) {
                if (item.throwable instanceof invalidLicenseException) {
                    refused = item;
                }
            }
            Thread.sleep(10);
        }
        assertTrue(refused != null);
    }
}
