/*
 * Works on the sample issue stored under stubs/server/data/issues/atlas-3. One test opens its PDF
 * through the PdfContainerNewLib instance and checks page 0's text and search hits. The other
 * parses the whole issue, puts a page into a LayoutContainer, drives it through load and start by
 * hand, and then polls the log for a licence refusal tagged TileView.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.PageDirection;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.invalidLicenseException;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

/**
 * The sample issue's PDF pages (pdf/coasts-2.pdf, on each side of its spread): the text is read and
 * searched, and a page shown on the spread is rendered only behind the licence check, which refuses
 * the code's placeholder key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class PdfPageTest {

    /**
     * A relative path, resolved against the directory the tests run in.
     */
    private static final File ISSUE = new File("stubs/server/data/issues/atlas-3");

    @Test
    public void thePageTextIsReadAndAWordAtItsStartIsFound() {
        PdfContainerNewLib pdf = PdfContainerNewLib.getInstance();
        pdf.open(new File(ISSUE, "pdf/coasts-2.pdf").getAbsolutePath());
        // The page text serves as the failure message, so a mismatch shows what was read.
        assertTrue(pdf.getText(0), pdf.getText(0).startsWith("The cliffs"));
        assertTrue(pdf.getText(0).contains("Below the lighthouse the cliffs fall"));

        // "The" opens the page and comes twice more: the place at the start is found too
        List<RectF> found = pdf.searchAll(0, "the");
        // Each hit is a RectF on page 0; the text is again the message, so a wrong count can be
        // checked against the words.
        assertEquals(pdf.getText(0), 3, found.size());
    }

    @Test
    public void aPageOnTheSpreadReportsTheRefusedLicence() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AVEDocument document = parse(activity);
        // Built by hand rather than through Pages.show, so each lifecycle step is called here in
        // order.
        LayoutContainer container = new LayoutContainer(activity);
        activity.setContentView(container, new FrameLayout.LayoutParams(384, 512));
        // The page at article index 1, page index 1, of the parsed issue.
        container.setPage(document.getPage(activity, 1, 1));
        container.layoutInRect(new Constants.Rect(0, 0, 384, 512));
        container.setEntryDirection(PageDirection.LEFT);
        // load, stopLoading and start run in this order before measuring; measure and layout then
        // give the views an exact 384 by 512 size.
        container.load();
        container.stopLoading();
        container.start();
        container.measure(View.MeasureSpec.makeMeasureSpec(384, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 384, 512);

        // The element for the left side of the spread is an LEBackgroundPDF.
        assertTrue(container.getChildrenCollection().get("coasts-2-pdf-left") instanceof LEBackgroundPDF);
        ShadowLog.LogItem refused = null;
        // Up to 3000 passes about 10 ms apart: each pass idles the main looper and rescans every
        // TileView log entry for one carrying an invalidLicenseException.
        for (int i = 0; i < 3000 && refused == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TileView")) {
                if (item.throwable instanceof invalidLicenseException) {
                    refused = item;
                }
            }
            Thread.sleep(10);
        }
        // Null means no refusal was logged before the wait ran out.
        assertNotNull(refused);
    }

    private static AVEDocument parse(Activity activity) throws InterruptedException {
        return SampleIssue.parse(activity, ISSUE.getAbsolutePath());
    }
}
