/*
 * Renders a page of the sample issue and checks that its lighthouse image element shows its file
 * at full size. It then checks that a double tap both notifies full-screen listeners and starts
 * the full-screen activity, which the test builds from the very intent the page sent. The listener
 * is registered on the process-wide DispatchListenersManager and removed in a finally block, so it
 * cannot reach other tests.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.widgets.PanZoomImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEImageTest {

    @Test
    public void anImageShowsItsFileAndADoubleTapOpensItFullScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AVEDocument document = SampleIssue.parse(activity);
        LayoutContainer container = Pages.show(activity, document.getPage(activity, 1, 0));
        LEImage lighthouse = (LEImage) container.getChildrenCollection().get("lighthouse");
        // The element draws through the view returned by getKenBurnsImageView; that view's
        // drawable holds the decoded bitmap.
        BitmapDrawable shown = (BitmapDrawable) lighthouse.getKenBurnsImageView().getDrawable();
        // images/lighthouse.png, decoded whole.
        assertEquals(BitmapFactory.decodeFile(SampleIssue.FOLDER + "/images/lighthouse.png").getWidth(), shown.getBitmap().getWidth());

        final List<LEImage> fullScreens = new ArrayList<LEImage>();
        FullscreenDispatchListener stats = new FullscreenDispatchListener() {
            @Override
            public void onImageFullscreen(LEImage image) {
                fullScreens.add(image);
            }
        };
        DispatchListenersManager.getInstance().addListener(FullscreenDispatchListener.class, stats);
        try {
            // gesture returns whether the element handled the double tap.
            assertTrue(Pages.gesture(lighthouse, GestureReceiver.GestureType.DoubleTap));
        } finally {
            DispatchListenersManager.getInstance().removeListener(FullscreenDispatchListener.class, stats);
        }
        assertEquals(1, fullScreens.size());
        assertSame(lighthouse, fullScreens.get(0));

        // Robolectric records started activities rather than launching them, so the intent is
        // taken from that record.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LEImageFullScreenActivity.class.getName(), intent.getComponent().getClassName());
        Activity fullScreen = Robolectric.buildActivity(LEImageFullScreenActivity.class, intent).setup().get();
        // The content root's first child is the activity's layout, and its first child must be the
        // pan-and-zoom view.
        ViewGroup root = (ViewGroup) ((ViewGroup) fullScreen.findViewById(android.R.id.content)).getChildAt(0);
        PanZoomImageView image = (PanZoomImageView) root.getChildAt(0);
        // A non-null bitmap shows that the full-screen view loaded an image from what the intent
        // carried.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
