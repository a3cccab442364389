/*
 * Drives the reader, on a copy of the sample issue, through a guided reading into the reflow view
 * and back, under Robolectric. The test moves to a page, starts guided reading from the detector
 * bar and presses the navigation bar's image button. It then checks the intent the reader started
 * for a result. Next it hands the reader a result naming another article and checks which spread
 * the reader lands on. The controller is closed in the finally block, so a failed assertion still
 * closes the activity.
 */
package com.ralvavan.dp.reader.reflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

/**
 * The fixed qualifiers give the reader view a known size and orientation, which the touch points
 * below depend on, since they are fractions of that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class ReflowControllerTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so the copied issue
     * does not outlive the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * On the sample's story page, the first reading motion's scene links to the reflow article
     * "lighthouse"; the reflow article "harbour" links back to the scene of the next spread.
     */
    @Test
    public void theGuidedReadingsReflowButtonOpensTheZonesArticleAndTheReaderComesBackToTheLastOneRead() throws Exception {
        // The returned copy's root is also the base of the reflow paths the intent is expected to
        // carry.
        File issue = ReaderTesting.copySample(folder.getRoot());
        ActivityController<ReaderPrivateActivity> controller = ReaderTesting.open(issue, false);
        try {
            ReaderActivity reader = controller.get();
            View root = reader.getWindow().getDecorView();
            reader.getReaderView().goToArticlePage(1, 0, false);
            // Runs the pending work so the page move is finished before any touch lands on it.
            ReaderTesting.settle(reader);

            // guided reading from the page's start, then its reflow button
            View view = reader.getReaderView();
            // Touches the horizontal centre, 97% of the way down the reader view; the point comes
            // from the view's live size, so it follows the layout.
            ReaderTesting.touch(reader, view.getWidth() / 2f, view.getHeight() * 0.97f);
            ReaderTesting.touch(reader, view.getWidth() / 2f, view.getHeight() * 0.97f);
            // Advancing the main looper's clock by two seconds lets delayed main-thread work after
            // the touches run, so the detector bar can be found.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The nested find limits the search for the button whose text is "Start" to the
            // detector bar.
            ReaderTesting.find(ReaderTesting.find(root, RMDetectorBar.class, null), Button.class, "Start").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The image button found inside the navigation bar is the one pressed; the assertions
            // below rely on it being the reflow button.
            ReaderTesting.find(ReaderTesting.find(root, RMNavigationBar.class, null), ImageButton.class, null).performClick();

            // Takes the next intent the reader started with startActivityForResult, together with
            // its request code.
            ShadowActivity.IntentForResult reflow = shadowOf(reader).getNextStartedActivityForResult();
            // receiveResult below finds the request code from this same intent, so the reader's
            // result handling is reached under this code.
            assertEquals(7000, reflow.requestCode);
            assertEquals(ReflowWebViewActivity.class.getName(), reflow.intent.getComponent().getClassName());
            assertEquals("lighthouse", reflow.intent.getStringExtra(ReflowWebViewActivity.EXTRA_TARGET_ID));
            // Both paths are absolute and lie under the copied issue, not the original sample
            // folder.
            assertEquals(new File(issue, "reflow/issue.json").getAbsolutePath(),
                    reflow.intent.getStringExtra(ReflowWebViewActivity.EXTRA_ISSUE_FILE_PATH));
            assertEquals(new File(issue, "reflow/templates").getAbsolutePath(),
                    reflow.intent.getStringExtra(ReflowWebViewActivity.EXTRA_TEMPLATES_FOLDER_PATH));

            // the reflow view closed on another article, as ReflowWebViewActivity answers
            shadowOf(reader).receiveResult(reflow.intent, Activity.RESULT_OK,
                    new Intent().putExtra(ReflowWebViewActivity.EXTRA_TARGET_ID, "harbour"));
            ReaderTesting.settle(reader);
            // The returned "harbour", not the opened "lighthouse", decides the page: the reader
            // must end on spread coasts-2.
            assertEquals("coasts-2", reader.getReaderView().getCurrentLayoutContainer().getPageModel().getIndex());
        } finally {
            ReaderTesting.close(controller);
        }
    }
}
