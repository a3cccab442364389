/*
 * Starts the full-screen video activity with the extras the page element would pass, gives its
 * texture view a surface and lets it play for 200 ms from a 400 ms seek, then presses back. The
 * result intent must echo the description and report a position between 500 and 600 ms with
 * playback still on. showVideo is also used by the page tests in this package.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LEVideoTest {

    /** The view playing the video in a view tree, given its surface as a window would. */
    static TextureView showVideo(View root) {
        // A depth-first search that returns the first TextureView found and calls its surface
        // listener directly, as a window would when the surface is created, with a 320x240 size.
        if (root instanceof TextureView) {
            TextureView texture = (TextureView) root;
            // The listener has to be set by now, or this call throws a NullPointerException.
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
            return texture;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextureView found = showVideo(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // null when the tree holds no TextureView; callers assert that the result is non-null.
        return null;
    }

    @Test
    public void theFullScreenVideoPlaysFromThePageVideosPositionAndReturnsWhereItStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SampleIssue.registerMedia(context);
        AVEDocument document = SampleIssue.parse(context);
        LEVideoDescription description = (LEVideoDescription) document.findLayoutElementDescriptionByID("harbour-video");

        // As LEVideo opens it: from 400 ms, playing on.
        Intent intent = new Intent(context, LEVideoFullScreenActitvity.class);
        intent.putExtra("ExtraFilePath", description.getFileSource().getAbsoluteFilePath());
        intent.putExtra("ExtraCaption", description.getCaption());
        intent.putExtra("ExtraLoop", false);
        intent.putExtra("ExtraAutoPlay", true);
        // A seek to 400 ms with autoplay on: playback begins at 400 ms.
        intent.putExtra("ExtraSeekTo", 400);
        intent.putExtra("ExtraDescription", description);
        ActivityController<LEVideoFullScreenActitvity> controller = Robolectric.buildActivity(LEVideoFullScreenActitvity.class, intent).setup();
        Activity activity = controller.get();
        assertTrue(showVideo(activity.getWindow().getDecorView()) != null);
        // 200 ms of looper time after a 400 ms start puts the position near 600.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // Back finishes the activity and leaves its result, read through the shadow below.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("harbour-video", ((LEVideoDescription) result.getSerializableExtra("ExtraDescription")).getID());
        int position = result.getIntExtra("resultPosition", 0);
        // More than 500 and at most 600: the 400 ms start plus at most the 200 ms of looper time.
        assertTrue(String.valueOf(position), position > 500 && position <= 600);
        assertTrue(result.getBooleanExtra("resultIsPlaying", false));
    }
}
