/*
 * Checks that FullscreenLEActivity, started with a frame description in its intent, shows that
 * element loaded and filling the screen, and that finishing the activity notifies FinishListener
 * once. The listener is registered on the shared DispatchListenersManager before the activity
 * starts, so it is already in place when the activity finishes, and a one-element array lets it
 * count calls.
 */
package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.layoutelements.frame.LEFrame;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.events.DispatchListenersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FullscreenLEActivityTest {

    @Test
    public void showsTheElementOfItsDescriptionOnTheWholeScreenAndReportsWhenItCloses() {
        LEFrameDescription description = new LEFrameDescription();
        description.setID("frame");
        description.setColor(0xFF336699);
        // The small relative frame makes the full-screen check meaningful: the element is still
        // given MATCH_PARENT width.
        description.setRelativeFrame(new Constants.Rect(0.1, 0.1, 0.2, 0.2), new Constants.Size(200, 200));
        final int[] closed = {0};
        DispatchListenersManager.getInstance().addListener(FullscreenLEActivity.FinishListener.class, new FullscreenLEActivity.FinishListener() {
            @Override
            public void onStateSaved(LayoutElementState savedStated) {
                closed[0]++;
            }
        });

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenLEActivity.class)
                .putExtra(FullscreenLEActivity.EXTRA_DESCRIPTION, description);
        // setup takes the activity through create, start and resume with the description from its
        // extras.
        ActivityController<FullscreenLEActivity> controller = Robolectric.buildActivity(FullscreenLEActivity.class, intent).setup();
        // One second of looper time lets the element finish loading.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        // The element is the first child of the first view inside the content frame.
        ViewGroup well = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        View element = well.getChildAt(0);
        assertTrue(element instanceof LEFrame);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, element.getLayoutParams().width);
        assertEquals(View.VISIBLE, element.getVisibility());
        // The load is checked on the description's own status.
        assertEquals(Status.LoadState.Loaded, description.getStatus().getState());

        controller.get().finish();
        // finish alone is enough to call onStateSaved exactly once.
        assertEquals(1, closed[0]);
        assertTrue(controller.get().isFinishing());
    }
}
