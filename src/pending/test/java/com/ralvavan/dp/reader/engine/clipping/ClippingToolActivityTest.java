package com.ralvavan.dp.reader.engine.clipping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingBrowserController;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingBrowserLayout;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingClip;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingDirectory;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingGridLayout;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.template.kiosk.component.clipping.KioskClippingActivity;

import net.grupovox.cbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The reader's clipping tool, started from the reader view as the clipping gesture starts it, on a
 * reader the kiosk opened (its issue id and clipping screen as extras).
 */
@RunWith(RobolectricTestRunner.class)
public class ClippingToolActivityTest {

    private static AVEDocument parseSampleIssue(Activity activity) throws InterruptedException {
        return SampleIssue.parse(activity, new File("stubs/server/data/issues/atlas-3").getAbsolutePath());
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test
    public void clipsARectangleOfThePageThatTheKiosksClippingsThenShow() throws Exception {
        Intent readerIntent = new Intent().putExtra(IReaderFactory.READER_EXTRA_ISSUE_ID, "atlas-3")
                .putExtra(IReaderFactory.READER_EXTRA_OPTION_CLIPPING_ACTIVITY, KioskClippingActivity.class.getName());
        Activity reader = Robolectric.buildActivity(Activity.class, readerIntent).setup().get();
        ReaderView readerView = new ReaderView(reader, parseSampleIssue(reader));
        reader.setContentView(readerView);
        readerView.onDocumentStart();
        shadowOf(Looper.getMainLooper()).idle();

        int[] origin = new int[2];
        readerView.getLocationOnScreen(origin);
        readerView.startClippingTool(new Rect(origin[0] + 10, origin[1] + 20, origin[0] + 110, origin[1] + 70));

        Intent toolIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(KioskClippingActivity.class.getName(), toolIntent.getComponent().getClassName());
        KioskClippingActivity tool = Robolectric.buildActivity(KioskClippingActivity.class, toolIntent).setup().get();
        findButton(tool.getWindow().getDecorView(), tool.getString(R.string.afdpreaderengine_clipping_save)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tool.isFinishing());
        assertEquals(reader.getString(R.string.afau_clipping_saved), ShadowToast.getTextOfLatestToast());

        String directory = ClippingToolActivity.getOutputClippingMediaFile(reader).getParent();
        ClippingBrowserLayout clippings = new ClippingBrowserLayout(reader, ClippingBrowserController.getControlerFormPath(reader, directory),
                new ClippingGridLayout.OnClippingGridLayoutListener() {
                    @Override
                    public void onShowFolder(ClippingDirectory folder) {
                    }

                    @Override
                    public void onShowClipping(ClippingClip clipping) {
                    }

                    @Override
                    public void onCreateClippingMenu(ActionMode mode) {
                    }
                });
        assertEquals(1, clippings.getGridLayout().getAdapter().getCount());
        ClippingClip clip = (ClippingClip) clippings.getGridLayout().getAdapter().getItem(0);
        Bitmap image = BitmapFactory.decodeFile(clip.getFile().getPath());
        assertEquals(100, image.getWidth());
        assertEquals(50, image.getHeight());
        assertEquals("atlas-3", clip.getIssueId());
        assertEquals(readerView.getCurrentArticleIndex(), clip.getLocationMap().get("clippingArticleIndex"));
        assertEquals(readerView.getCurrentPageIndex(), clip.getLocationMap().get("clippingPageInex"));
        assertEquals(readerView.getCurrentLayoutContainer().getCurrentPageIndexInSpread(), clip.getLocationMap().get("clippingSpreadIndex"));
    }
}
