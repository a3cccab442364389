/*
 * Checks that preview generation for the sample issue's PDF pages fails without leaving previews
 * behind when the PDF library refuses to render. The test parses the sample and binds the app to a
 * PdfRendererService it built itself. It captures the error stream and asks PreviewManager for the
 * document's previews. After the refusal has appeared twice, it checks the spread's two PDF page
 * descriptions and the preview cache folder. System.err and the PreviewManager singleton are
 * restored in the finally block, so a failure leaves neither behind.
 */
package com.ralvavan.dp.reader.services.rendering;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreviewManagerTest {

    /** The sample magazine; its spread coasts-2 has a PDF page on each side, behind a picture. */
    private static final File SAMPLE = new File("stubs/server/data/issues/atlas-3");

    /**
     * May block while the sample is parsed, hence the InterruptedException.
     */
    private static AVEDocument parse(File issue) throws InterruptedException {
        return SampleIssue.parse(RuntimeEnvironment.getApplication(), issue.getPath());
    }

    @Test
    public void thePdfPagesPreviewsAreRefusedByTheLockedLibrary() throws Exception {
        // Set before the application and document are fetched, so both are made under the portrait
        // configuration.
        RuntimeEnvironment.setQualifiers("port");
        Application app = RuntimeEnvironment.getApplication();
        AVEDocument document = parse(SAMPLE);
        PdfRendererService service = Robolectric.setupService(PdfRendererService.class);
        // Binding to this component hands out this service's binder, so the manager talks to the
        // service in the same process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PdfRendererService.class), service.onBind(null));

        // the renderer service reports its errors on the error stream
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Autoflush pushes each line into the buffer at once, which the polling below reads.
        System.setErr(new PrintStream(errors, true));
        String locked = "invalidLicenseException: The PDF library is locked";
        try {
            PreviewManager.getInstance().generatePreviews(app, document);
            // Waits for two refusals, one for each PDF page of the spread.
            idleUntil(() -> StringUtils.countMatches(errors.toString(), locked) >= 2);
            // The short sleep and the idle give work that follows the second message time to post
            // and run before the checks.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setErr(err);
            PreviewManager.release();
        }

        // both PDF pages of the spread were asked for at their size, and none was rendered
        assertEquals(errors.toString(), 2, StringUtils.countMatches(errors.toString(), locked));
        for (String id : new String[] { "coasts-2-pdf-left", "coasts-2-pdf-right" }) {
            LEBackgroundPDFDescription page = (LEBackgroundPDFDescription) document.findLayoutElementDescriptionByID(id);
            // A positive preview width shows each page was sized even though no preview file was
            // made.
            assertTrue(page.getPreviewWidth() > 0);
            assertNull(page.getPDFPreviewPath());
            assertNotEquals(Status.LoadState.Loaded, ((LEBackgroundPDFStatus) page.getStatus()).getPreviewState());
        }
        // The cache folder is named after the issue's folder, and no preview file may be in it.
        String[] previews = new File(app.getCacheDir(), "atlas-3/.previews").list();
        assertEquals(0, previews.length);
    }
}
