/*
 * Builds layout elements from descriptions with LayoutElementFactory, places them in a FrameLayout
 * and checks behaviour the element framework adds. A frame's click actions are sent only on a
 * confirmed tap, with the frame as sender. A persistent element keeps a faded-out visibility
 * across unload and reload. A description animation with no path still scales and fades. An
 * animated image accepts the media visitor and obeys generic start and pause actions. setUp clears
 * both static stores, so saved state never passes between tests. show is the shared create, place,
 * load and idle sequence, and Sent records whatever an element sends.
 */
package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.actions.LEActionFrame;
import com.ralvavan.dp.reader.layoutelements.animatedimage.LEAnimatedImage;
import com.ralvavan.dp.reader.layoutelements.visitors.MediaVisitor;
import com.ralvavan.dp.reader.model.AnimationDescription;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionHideElement;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;
import com.ralvavan.dp.reader.persistence.ReaderPersistenceStore;
import com.ralvavan.utils.widgets.AnimatedImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Elements built from descriptions on a screen: their taps, visibility, description animations and
 * generic actions.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutElementFrameworkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    /**
     * Every element a test shows is added to this content view.
     */
    private FrameLayout screen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);
        // Both stores are static, so they are cleared before each test.
        ReaderPersistenceStore.reset();
        LayoutElementStore.reset();
    }

    /**
     * Returns the same description, typed as given, so a test can build and configure it in one
     * expression.
     */
    private static <D extends LayoutElementDescription> D frame(D description, String id) {
        description.setID(id);
        description.setRelativeFrame(new Constants.Rect(0.1, 0.1, 0.5, 0.5), new Constants.Size(200, 200));
        return description;
    }

    /** Builds the element of the description, places it at its frame on the screen and loads it. */
    private LayoutElement<?> show(LayoutElementDescription description) {
        LayoutElement<?> element = LayoutElementFactory.create(description, activity);
        // Bounds are set from the relative frame before the element goes on screen.
        element.initBounds();
        screen.addView(element);
        element.loadManually();
        // A second of looper time lets loading and any autoplay animation finish before the
        // element is returned.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return element;
    }

    /** Records the actions an element sends, with the view that sent them. */
    static class Sent implements ActionDescriptionListener {
        final List<View> views = new ArrayList<View>();
        final List<AveActionDescription> actions = new ArrayList<AveActionDescription>();

        @Override
        public void performAction(View view, AveActionDescription action) {
            views.add(view);
            actions.add(action);
        }

        @Override
        public void performActions(View view, List<AveActionDescription> list) {
            // Each action of a list goes through performAction, so both lists grow together.
            for (AveActionDescription action : list) {
                performAction(view, action);
            }
        }
    }

    @Test
    public void aConfirmedTapOnAFrameWithClickActionsSendsThemAsItself() {
        LEFrameDescription description = frame(new LEFrameDescription(), "zone");
        AveActionHideElement hide = new AveActionHideElement(1, 0, false);
        hide.setContentId("self");
        description.addAveAction(hide);
        LayoutElement<?> zone = show(description);
        Sent sent = new Sent();
        zone.setOnActionListener(sent);

        // A frame description with actions is built as an LEActionFrame.
        assertTrue(zone instanceof LEActionFrame);
        int[] at = new int[2];
        zone.getLocationOnScreen(at);
        // A point 10 px in from the element's top-left corner, in screen coordinates.
        Constants.Point inside = new Constants.Point(at[0] + 10, at[1] + 10);
        GestureReceiver handler = zone.getEventWellListener();
        // A plain SingleTapUp is declined and sends nothing; only the confirmed tap below acts.
        assertFalse(handler.beginGesture(GestureReceiver.GestureType.SingleTapUp, GestureReceiver.Direction.None, inside));
        assertTrue(sent.actions.isEmpty());

        assertTrue(handler.beginGesture(GestureReceiver.GestureType.SingleTapUpConfirmed, GestureReceiver.Direction.None, inside));
        assertEquals(1, sent.actions.size());
        assertSame(hide, sent.actions.get(0));
        // The frame itself is the sender, so a "self" target is this frame.
        assertSame(zone, sent.views.get(0));
    }

    @Test
    public void aPersistentElementHiddenWithAFadeComesBackHidden() {
        LayoutElementDescription description = frame(new LayoutElementDescription(), "note");
        description.setPersistent(true);
        LayoutElement<?> note = show(description);
        assertTrue(note instanceof LEDefault);
        assertEquals(View.VISIBLE, note.getVisibility());

        note.setVisibilityWithAnimation(View.INVISIBLE);
        // A fade leaves the element VISIBLE until the animation ends, and 600 ms is enough to
        // reach INVISIBLE.
        assertEquals(View.VISIBLE, note.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, note.getVisibility());
        note.unload();

        // The same description is shown again after unload, so the new element picks up the stored
        // hidden state.
        LayoutElement<?> again = show(description);
        assertEquals(View.INVISIBLE, again.getVisibility());
        again.setVisibilityWithAnimation(View.VISIBLE);
        // Showing is applied at once, unlike hiding, which waits for its fade.
        assertEquals(View.VISIBLE, again.getVisibility());
    }

    @Test
    public void aDescriptionAnimationWithoutPathStillScalesAndFades() {
        LayoutElementDescription description = frame(new LayoutElementDescription(), "grow");
        AnimationDescription animation = new AnimationDescription();
        animation.setDuration(400);
        // With autoplay and 400 ms, the animation has ended within the second that show idles.
        animation.setAutoPlay(true);
        animation.setScale(2, 2);
        animation.setAlphaAnimType(1);
        description.setAnimationDescription(animation);
        LayoutElement<?> grow = show(description);

        // With no path, the scale of 2 is still applied, and the alpha is back at 1 when the
        // animation ends.
        assertEquals(2f, grow.getScaleX(), 0.01f);
        assertEquals(1f, grow.getAlpha(), 0.01f);
    }

    @Test
    public void aMediaTakesTheReadersVisitorAndPlaysAGenericStartWithItsParameters() throws Exception {
        LEAnimatedImageDescription description = frame(new LEAnimatedImageDescription(), "anim");
        for (int i = 0; i < 4; i++) {
            // Each of the four frames is a 4x4 PNG written into the temporary folder and listed as
            // a file source.
            File png = folder.newFile("frame" + i + ".png");
            FileOutputStream out = new FileOutputStream(png);
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            FileSource source = new FileSource();
            source.setAbsoluteFilePath(png.getAbsolutePath());
            description.getFileSources().add(source);
        }
        // At 10 frames a second, four frames make one 0.4 s loop.
        description.setAnimationFrameRate(10);
        description.setLoop(true);
        LEAnimatedImage anim = (LEAnimatedImage) show(description);
        AnimatedImageView frames = (AnimatedImageView) anim.getChildAt(0);
        // Loading alone does not start playback.
        assertFalse(frames.isPlaying());
        // The reader's media visitor reaches the media elements.
        final List<LayoutElementMedia<?>> visited = new ArrayList<LayoutElementMedia<?>>();
        anim.accept(new MediaVisitor() {
            @Override
            public void visit(LayoutElementMedia<?> media) {
                visited.add(media);
            }
        });
        // The visitor reaches this single media element exactly once.
        assertEquals(1, visited.size());

        // Start for one loop of 0.4 s in all, not looping: the parameters reach the element.
        AveGenAction start = new AveGenAction("start");
        start.setActionXml("<action name=\"start\"><actionData duration=\"0.4\" loop=\"false\"/></action>");
        anim.onGenAction(null, start);
        // The parameters are parsed off the main thread.
        for (int i = 0; i < 200 && !frames.isPlaying(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(frames.isPlaying());
        // After 500 ms, past the single 0.4 s loop, playback has stopped because loop is false.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertFalse(frames.isPlaying());

        // A generic action named "815" starts playback at once, with no waiting as the XML start
        // needed.
        anim.onGenAction(null, new AveGenAction("815"));
        assertTrue(frames.isPlaying());
        // pause stops playback at once.
        anim.onGenAction(null, new AveGenAction("pause"));
        assertFalse(frames.isPlaying());
    }
}
