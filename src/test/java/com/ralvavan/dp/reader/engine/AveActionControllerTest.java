/*
 * Robolectric tests that parse the sample issue, lay a ReaderView out on a bare activity and drive
 * its AveActionController, either with action descriptions or with simulated taps. Each test then
 * checks visibility, media playback, the intents the activity started or the state an element
 * brings back. setUp clears the static stores and parses a fresh copy of the issue. Tests that
 * change the document's descriptions do so before open, so the pages it builds carry the change.
 * open must run before element, tap or run, which all read the reader field. Time only passes by
 * idling the main looper, so every action is followed by an idle long enough for its animation or
 * deferred work.
 */
package com.ralvavan.dp.reader.engine;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.FullscreenLEActivity;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.LayoutElementStore;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionHideElement;
import com.ralvavan.dp.reader.model.actions.AveActionReadModalAVE;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.gui.GalleryDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageComparatorDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LEImageComparatorState;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.dp.reader.persistence.ReaderPersistenceStore;
import com.ralvavan.events.DispatchListenersManager;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The reader's actions on the sample issue: run on their targets, held during a navigation, on
 * media by channel, and an element's full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AveActionControllerTest {

    /**
     * Bare host for the reader; the intents the reader starts are recorded on it and read back
     * with shadowOf(activity).
     */
    private Activity activity;
    /**
     * Parsed once per test in setUp; tests may add groups, channels, elements or a gallery to it
     * before calling open.
     */
    private AVEDocument document;
    /**
     * Null until open builds it; element, run and tap fail on a test that has not opened the
     * reader.
     */
    private ReaderView reader;

    /**
     * Gives each test a new folder, so changes the reader writes into one copy of the issue never
     * reach the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The sample issue the kiosk server stand-in serves, copied (the reader keeps its state in the
     * document's folder) and parsed as the reader does. The host plays no media: the shadow player
     * is told its sound lasts one second.
     */
    @Before
    public void setUp() throws Exception {
        // These stores are static and outlive a test, so they are cleared before any view is
        // built, or elements and stored states from an earlier test in the same run would still be
        // found.
        DispatchListenersManager.releaseInstance();
        LayoutElementStore.reset();
        ReaderPersistenceStore.reset();
        // setup() takes the activity through create, start and resume, so it can host the reader's
        // views at once.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File sample = folder.newFolder("atlas-3");
        FileUtils.copyDirectory(new File("stubs/server/data/issues/atlas-3"), sample);
        String sound = new File(sample, "media/sound.mp3").getAbsolutePath();
        // The shadow player reports a duration of 1000 ms and no preparation delay for this path;
        // the media test relies on that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // The anonymous listener needs a final holder; the list stays empty until the parse
        // reports.
        final List<AVEDocument> parsed = new ArrayList<AVEDocument>();
        AVEDocumentController controller = new AVEDocumentController(activity, sample.getAbsolutePath());
        controller.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener() {
            @Override
            public void onAVEDocumentParsed(boolean success, AVEDocument document) {
                parsed.add(document);
            }
        });
        controller.parseDocumentAsync();
        // Waits up to 3000 rounds of 10 ms, about 30 s, idling the main looper each round so a
        // result posted to it is delivered; the loop ends as soon as one document arrives.
        for (int i = 0; i < 3000 && parsed.isEmpty(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        // If the parse never reports, the list is still empty and get(0) throws, failing setUp
        // before any test runs.
        document = parsed.get(0);
    }

    /** Opens the reader on the sample's first page, laid out, and scrolls to the article's. */
    private void open(int article) {
        // A new ReaderView per call; onDocumentStart runs before the first page is requested.
        reader = new ReaderView(activity, document);
        activity.setContentView(reader);
        reader.onDocumentStart();
        // Jumps to the cover without animation, then 2000 ms of idling lets its page load and lay
        // out.
        reader.goToArticlePage(0, 0, false);
        idle(2000);
        if (article > 0) {
            // Animated move, so the pager must be stepped through its scroll before the target
            // page is current.
            reader.goToArticlePage(article, 0, true);
            frames();
        }
    }

    /** The pager scrolls frame by frame, as the screen draws it. */
    private void frames() {
        // 100 frames of 16 ms is about 1.6 s of scroll; computeScroll is called by hand each
        // frame, standing in for the draw pass that would call it, and a final second lets the
        // page settle.
        for (int frame = 0; frame < 100; frame++) {
            idle(16);
            reader.getPagerArticles().computeScroll();
        }
        idle(1000);
    }

    /** A finger's tap on the middle of the element, through the event well's handler. */
    private static void tap(LayoutElement<?> element) {
        int[] at = new int[2];
        element.getLocationOnScreen(at);
        // The middle in screen coordinates: an element at (100, 200), 80 wide and 40 high, is
        // tapped at (140, 220).
        Constants.Point middle = new Constants.Point(at[0] + element.getWidth() / 2, at[1] + element.getHeight() / 2);
        // The element's gesture handler must accept the tap; a false return fails the test here.
        assertTrue(element.getEventWellListener().beginGesture(GestureReceiver.GestureType.SingleTapUpConfirmed,
                GestureReceiver.Direction.None, middle));
    }

    /** What the medium tells its listeners. */
    private static List<String> events(LayoutElementMedia<?> media) {
        // Filled as the medium calls back; the caller reads it afterwards, and its toString gives
        // the "[started, ...]" form the media test compares.
        final List<String> events = new ArrayList<String>();
        media.addMediaListener(new LayoutElementMedia.MediaListener() {
            public void onStarted(LayoutElementMedia<?> lem, LESoundDescription sd) {
                events.add("started");
            }

            public void onFinished(LayoutElementMedia<?> lem, LESoundDescription sd) {
                events.add("finished");
            }

            public void onPaused(LayoutElementMedia<?> lem, LESoundDescription sd) {
                events.add("paused");
            }

            public void onReset(LayoutElementMedia<?> lem, LESoundDescription sd) {
                events.add("reset");
            }
        });
        return events;
    }

    private static void idle(long ms) {
        // Runs every main-looper task due within the given time, moving the looper's clock
        // forward; idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private LayoutElement<?> element(String id) {
        // Only the current layout container is searched, so an element on another page is not
        // found until that page is current.
        for (LayoutElement<?> element : reader.getCurrentLayoutContainer().getLayoutElements()) {
            if (element.getLayoutElementDescription().getID().equals(id)) {
                return element;
            }
        }
        throw new AssertionError("no " + id + " on the page");
    }

    private static AveActionHideElement hide(int hidden) {
        // The first argument picks the change: the tests use 1 to hide, 0 to show and 2 to toggle;
        // the last argument, false here, is the one set true for the persistent group actions.
        return new AveActionHideElement(hidden, 0, false);
    }

    /** Has the reader's controller run the action, sent by the view, on those targets. */
    private void run(View sender, AveActionDescription action, String contentId, String groupId, int channel) {
        // All three targets are set even when null or -1, so each call fully decides which
        // elements the action reaches.
        action.setContentId(contentId);
        action.setGroupID(groupId);
        action.setChannel(channel);
        reader.getAveActionController().performAction(sender, action);
        // 600 ms lets the visibility change finish before the caller asserts.
        idle(600);
    }

    @Test
    public void aTapOnAnElementRunsItsActionOnTheElementOfItsContentId() {
        // Article 1 holds the "waves" sound and its button.
        open(1);
        LESound waves = (LESound) element("waves");
        assertFalse(waves.isMediaPlaying());

        // the button's "mediaStart" names the sound "waves"
        tap(element("waves-button"));
        // 300 ms lets the player prepare and start.
        idle(300);
        assertTrue(waves.isMediaPlaying());
    }

    @Test
    public void aContentIdOrTheSenderComesBeforeAGroupAndAGroupBeforeAChannel() {
        // Groups and the button's channel are changed in the descriptions before open, so the
        // built elements carry them.
        document.findLayoutElementDescriptionByID("cover-title").getGroupsIDs().add("titles");
        document.findLayoutElementDescriptionByID("cover-image").getGroupsIDs().add("titles");
        document.findLayoutElementDescriptionByID("read-button").setChannel(7);
        open(0);
        LayoutElement<?> title = element("cover-title");
        LayoutElement<?> image = element("cover-image");
        LayoutElement<?> button = element("read-button");

        // "self" is the element that sent the action
        run(button, hide(1), "self", "titles", -1);
        // The content id wins over the group: only the sender is hidden and the "titles" members
        // keep their visibility.
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());

        // With only a channel set, the action reaches the button on channel 7 and shows it again.
        run(null, hide(0), null, null, 7);
        assertEquals(View.VISIBLE, button.getVisibility());

        // A group wins over a channel: both "titles" members hide and the button on channel 7 is
        // left visible.
        run(null, hide(1), null, "titles", 7);
        assertEquals(View.INVISIBLE, title.getVisibility());
        assertEquals(View.INVISIBLE, image.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());

        // A named content id wins over both the sender and the group: only the title is shown, and
        // the image, hidden by the step before, stays hidden.
        run(button, hide(0), "cover-title", "titles", 7);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.INVISIBLE, image.getVisibility());
    }

    @Test
    public void anElementIsHiddenShownAndToggledAndAPersistentGroupTogglesAsOne() {
        document.findLayoutElementDescriptionByID("cover-title").getGroupsIDs().add("titles");
        document.findLayoutElementDescriptionByID("read-button").getGroupsIDs().add("titles");
        open(0);
        AveActionController controller = reader.getAveActionController();
        LayoutElement<?> title = element("cover-title");
        LayoutElement<?> button = element("read-button");

        // Traced pairwise: 1 hides, 0 shows, 2 toggles to hidden, and a second 2 toggles back to
        // visible.
        int[] hidden = { 1, 0, 2, 2 };
        int[] shown = { View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE };
        for (int i = 0; i < hidden.length; i++) {
            AveActionHideElement action = hide(hidden[i]);
            action.setContentId("cover-title");
            controller.performAction(null, action);
            idle(600);
            assertEquals(shown[i], title.getVisibility());
        }

        // one member hidden: a persistent toggle of the group sets both alike, from the group's
        // stored state, and the next toggle turns both
        AveActionHideElement one = hide(1);
        one.setContentId("read-button");
        controller.performAction(null, one);
        idle(600);
        // The third argument true makes this a persistent action on the whole group.
        AveActionHideElement toggle = new AveActionHideElement(2, 0, true);
        toggle.setGroupID("titles");
        controller.performAction(null, toggle);
        idle(600);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        controller.performAction(null, toggle);
        idle(600);
        assertEquals(View.INVISIBLE, title.getVisibility());
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    @Test
    public void aPersistentGroupHideStaysOnAMemberOfTwoGroupsWhenItsPageIsShownAgain() {
        // The title now belongs to "titles" and "covers"; only "titles" is hidden.
        document.findLayoutElementDescriptionByID("cover-title").getGroupsIDs().add("titles");
        document.findLayoutElementDescriptionByID("cover-title").getGroupsIDs().add("covers");
        open(0);
        AveActionHideElement hide = new AveActionHideElement(1, 0, true);
        hide.setGroupID("titles");
        reader.getAveActionController().performAction(null, hide);
        idle(600);

        // only its first group holds the stored flag
        reader.goToArticlePage(1, 0, true);
        // Going to article 1 and back rebuilds the cover, so the title is looked up again on the
        // newly current container.
        frames();
        reader.goToArticlePage(0, 0, true);
        frames();
        assertEquals(View.INVISIBLE, element("cover-title").getVisibility());
    }

    @Test
    public void mediaActionsOnAChannelStartPauseAndStopItsMedia() {
        open(1);
        LESound waves = (LESound) element("waves");
        List<String> events = events(waves);
        AveActionController controller = reader.getAveActionController();
        // The order is start, pause, start, stop; each step is checked after 300 ms of idling.
        int[] types = { AveActionDescription.TYPE_MEDIA_START, AveActionDescription.TYPE_MEDIA_PAUSE,
                AveActionDescription.TYPE_MEDIA_START, AveActionDescription.TYPE_MEDIA_STOP };
        // Zero before any pause, so the first start only has to report a position past the
        // beginning.
        int paused = 0;
        for (int type : types) {
            AveActionDescription action = new AveActionDescription(type);
            action.setChannel(1);
            controller.performAction(null, action);
            // The sound lasts 1000 ms and plays for only two 300 ms spans, about 600 ms in all, so
            // it never reaches its end and no "finished" event comes.
            idle(300);
            if (type == AveActionDescription.TYPE_MEDIA_PAUSE) {
                paused = waves.getMediaCurrentPosition();
                assertFalse(waves.isMediaPlaying());
            } else if (type == AveActionDescription.TYPE_MEDIA_START) {
                assertTrue(waves.isMediaPlaying());
                // a start after a pause plays on from where it stopped
                assertTrue(waves.getMediaCurrentPosition() > paused);
            }
        }
        // The stop leaves the player idle at position 0 and is reported as "reset", not
        // "finished".
        assertFalse(waves.isMediaPlaying());
        assertEquals(0, waves.getMediaCurrentPosition());
        assertEquals("[started, paused, started, reset]", events.toString());
    }

    @Test
    public void anActionSentWhileAPageNavigationRunsPlaysWhenThePageSettles() {
        open(0);
        // the cover's "read" button goes to the first page of the article "coasts"
        tap(element("read-button"));
        AveActionHideElement hideText = hide(1);
        hideText.setContentId("coasts-text");
        // "coasts-text" is on the page being navigated to, not on the current one, so the action
        // must wait.
        reader.getAveActionController().performAction(null, hideText);
        // Only once the scroll settles does the new page become current and the held action run on
        // it.
        frames();

        assertEquals(1, reader.getCurrentArticleIndex());
        assertEquals(0, reader.getCurrentPageIndex());
        assertEquals(View.INVISIBLE, element("coasts-text").getVisibility());
    }

    @Test
    public void anElementGoesFullScreenAndComesBackInItsState() {
        // a before/after comparator of two sample pictures on the cover, which may go full screen
        LEImageComparatorDescription comparator = new LEImageComparatorDescription();
        comparator.setID("compare");
        // The frame is given relative to the 768 by 1024 reference size passed with it.
        comparator.setRelativeFrame(new Constants.Rect(0.1, 0.3, 0.8, 0.3), new Constants.Size(768, 1024));
        comparator.setFullScreenable(true);
        // "cliffs" goes to the before pictures and "dunes" to the after pictures.
        for (String name : new String[] { "cliffs", "dunes" }) {
            LEImageComparatorDescription.Image image = new LEImageComparatorDescription.Image();
            FileSource source = new FileSource();
            source.setAbsoluteFilePath(new File(document.getDocumentPath(), "images/" + name + ".png").getAbsolutePath());
            image.setImage(source);
            (name.equals("cliffs") ? comparator.getBeforeImages() : comparator.getAfterImages()).add(image);
        }
        // The element is appended to the cover's descriptions before open, so the page builds it
        // like its own.
        Page cover = document.getPage(activity, 0, 0);
        comparator.setParentPage(cover);
        cover.getLayoutElements().add(comparator);
        open(0);
        LayoutElement<?> element = element("compare");

        AveActionDescription fullscreen = new AveActionDescription(AveActionDescription.TYPE_FULLSCREEN);
        fullscreen.setContentId("compare");
        reader.getAveActionController().performAction(null, fullscreen);
        // the element's picture flies to the screen, then the full screen opens on its description
        assertEquals(View.GONE, element.getVisibility());
        // 1500 ms covers the picture's flight; only then is the full-screen activity started.
        idle(1500);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenLEActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("compare", ((LayoutElementDescription) intent.getSerializableExtra(FullscreenLEActivity.EXTRA_DESCRIPTION)).getID());

        // Robolectric only records started activities, so the full-screen one is built from the
        // captured intent and taken through setup.
        ActivityController<FullscreenLEActivity> screen = Robolectric.buildActivity(FullscreenLEActivity.class, intent).setup();
        idle(1000);
        // the divider dragged to the right in full screen stays there back on the page
        ViewGroup well = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        LayoutElement<?> big = (LayoutElement<?>) well.getChildAt(0);
        // once its pictures are decoded (off the main thread)
        idleUntil(() -> big.getLayoutElementDescription().getStatus().getState() == Status.LoadState.Loaded);
        GestureReceiver drag = big.getEventWellListener();
        // The drag begins at (100, 100) and moves to x 150 with a distance of -50, taking the
        // divider 50 px to the right.
        assertTrue(drag.beginGesture(GestureReceiver.GestureType.ScrollHorizontal, null, new Constants.Point(100, 100)));
        drag.scrollHorizontal(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 100, 0), -50);
        int cursor = ((LEImageComparatorState) big.saveInstanceState()).getCursorPosition();
        assertTrue(cursor > 5000);
        // Finishing the full screen sends the reader back; the element's state returns with it.
        screen.get().finish();
        // back: the picture flies home and the element shows again
        idle(1500);
        assertEquals(View.VISIBLE, element.getVisibility());
        // The page's element reports the same cursor the full-screen copy had, so the state came
        // back intact.
        assertEquals(cursor, ((LEImageComparatorState) element.saveInstanceState()).getCursorPosition());
    }

    private static int shownWidth(View view) {
        // The drawable's intrinsic width tells which image an ImageView shows.
        return ((ImageView) view).getDrawable().getIntrinsicWidth();
    }

    @Test
    public void theGalleryOpensFullScreenInDetailOrAsAGridOnItsImage() {
        GalleryDescription gallery = new GalleryDescription();
        // Index 1 of the gallery is "lighthouse", the image each mode opens on.
        for (String name : new String[] { "cliffs", "lighthouse", "map" }) {
            LEImageDescription image = new LEImageDescription();
            FileSource source = new FileSource();
            source.setAbsoluteFilePath(new File(document.getDocumentPath(), "images/" + name + ".png").getAbsolutePath());
            image.setFileSource(source);
            gallery.getImages().add(image);
        }
        document.setGallery(gallery);
        open(0);

        // mode 1: the images on the whole screen, from the second (lighthouse, 24 px wide)
        reader.getAveActionController().performAction(null, new AveActionStartGallery(1, 1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LEImageListFullScreenActivity.class.getName(), intent.getComponent().getClassName());
        ViewPager pager = (ViewPager) ((ViewGroup) Robolectric.buildActivity(LEImageListFullScreenActivity.class, intent).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        View shown = null;
        // The pager keeps neighbouring pages as children; the one shown is the child whose left
        // edge equals the pager's scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                shown = pager.getChildAt(i);
            }
        }
        assertEquals(24, shownWidth(shown));

        // mode 2: that image large above the strip of the gallery's thumbnails
        reader.getAveActionController().performAction(null, new AveActionStartGallery(2, 1));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryDetailActivity.class.getName(), intent.getComponent().getClassName());
        ViewGroup detail = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(GalleryDetailActivity.class, intent).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(24, shownWidth(detail.getChildAt(0)));
        // The thumbnail strip sits inside the detail view's second child; one thumbnail per
        // gallery image.
        ViewGroup strip = (ViewGroup) ((ViewGroup) detail.getChildAt(1)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        // Clicking the third thumbnail changes the large image, checked again by its width and
        // height.
        strip.getChildAt(2).performClick();
        assertEquals(24, shownWidth(detail.getChildAt(0)));
        assertEquals(24, ((ImageView) detail.getChildAt(0)).getDrawable().getIntrinsicHeight());

        // any other mode: the grid of the thumbnails
        reader.getAveActionController().performAction(null, new AveActionStartGallery(0, 1));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        GridView grid = (GridView) ((ViewGroup) Robolectric.buildActivity(GalleryActivity.class, intent).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // The grid's adapter holds every gallery image.
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void aModalReaderOpensTheFirstOneAgainAtItsPageAsItCloses() throws Exception {
        // the kiosk's reader on its issue's first story page, which opens another issue in a reader of its own
        File issue = ReaderTesting.copySample(folder.newFolder("first"));
        FileSource other = new FileSource();
        other.setAbsoluteFilePath(ReaderTesting.copySample(folder.newFolder("other")).getAbsolutePath());
        ActivityController<ReaderPrivateActivity> first = ReaderTesting.open(issue, false);
        // The first reader is moved to article 1 before the modal opens, so its return position
        // can be checked.
        first.get().getReaderView().goToArticlePage(1, 0, false);
        ReaderTesting.settle(first.get());
        first.get().getReaderView().getAveActionController().performAction(null, new AveActionReadModalAVE(other));
        // Waits for the first reader to start the modal one; by then it is finishing itself.
        idleUntil(() -> shadowOf(first.get()).peekNextStartedActivity() != null);
        assertTrue(first.get().isFinishing());

        // a tap shows the modal reader's bars, and their Library closes it
        ActivityController<ReaderPrivateActivity> modal = ReaderTesting.replace(first);
        ReaderTesting.tap(modal.get());
        Button library = ReaderTesting.find(modal.get().getWindow().getDecorView(), Button.class, "Library");
        assertNotNull(library);
        library.performClick();
        ActivityController<ReaderPrivateActivity> back = ReaderTesting.replace(modal);
        // The reader that comes back is on the first issue's path, at article 1 as it was left.
        assertEquals(issue.getAbsolutePath(), back.get().getReaderView().getAVEDocument().getDocumentPath());
        assertEquals(1, back.get().getReaderView().getCurrentArticleIndex());
        ReaderTesting.tap(back.get());
        assertNotNull(ReaderTesting.find(back.get().getWindow().getDecorView(), Button.class, "Library"));
        // Closes the last reader so the test ends with no reader left open.
        ReaderTesting.close(back);
    }
}
