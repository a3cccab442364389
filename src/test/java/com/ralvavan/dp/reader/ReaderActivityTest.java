/*
 * Tests the magazine reader on a fresh copy of the sample issue. open builds the intent through
 * ReaderFactory and retargets it to ReaderPrivateActivity. It keeps the search index service from
 * binding, sets the activity up and settles it. settle waits for the current page to load, draws a
 * second of frames, flushes the queued AsyncTask work and then idles the main looper. Every
 * started reader is recorded so that @After can close it, because reader state outlives an
 * activity. The tests cover the opening page, layouts for each orientation, zoom, bars, menu,
 * contents, guided reading, saved state, anchors and fatal errors.
 */
package com.ralvavan.dp.reader;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.gui.browsebar.TocBarOld;
import com.ralvavan.dp.reader.events.GuidedReadingNavigator;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.gui.TocEntry;
import com.ralvavan.dp.reader.persistence.ReaderStateManager;
import com.ralvavan.dp.reader.services.search.DocumentsIndexManagerService;
import com.ralvavan.utils.DisplayStateType;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The magazine reader on the sample issue (a copy, as the reader writes in the folder), opened as
 * the kiosk opens a downloaded issue: ReaderFactory's intent, swapped for ReaderPrivateActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class ReaderActivityTest {

    /**
     * Each test gets its own folder, so no test sees the state file another test's reader wrote.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The stub server's issue is copied from a path relative to the working directory into a
     * folder also named atlas-3, so the reader's writes never reach the stub data.
     */
    private String copySample() throws Exception {
        File issue = folder.newFolder("atlas-3");
        FileUtils.copyDirectory(new File("stubs/server/data/issues/atlas-3"), issue);
        return issue.getAbsolutePath();
    }

    /** The intent the library's read button starts, as ReaderLauncher builds it. */
    private static Intent readerIntent(String path) throws Exception {
        // A queue with room for one intent carries the result out of the callback; poll waits up
        // to ten seconds and returns null on a timeout. The exception callback is empty, so a
        // failure shows only as that null.
        final BlockingQueue<Intent> intents = new ArrayBlockingQueue<Intent>(1);
        new ReaderFactory(RuntimeEnvironment.getApplication(), path).start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent intent) {
                intents.add(intent);
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
            }
        });
        // setClass changes only the target component; the extras ReaderFactory put in stay on the
        // intent.
        return intents.poll(10, TimeUnit.SECONDS).setClass(RuntimeEnvironment.getApplication(), ReaderPrivateActivity.class);
    }

    /**
     * Lets the reader parse the issue and lay its page out, then runs its animations: a second of
     * frames (scrolling views move as they are drawn).
     */
    private static void settle(ReaderActivity reader) throws InterruptedException {
        // Up to 300 rounds of a 10 ms sleep and a looper idle, about three seconds. The sleep lets
        // background threads progress while the idle runs what they posted. If the page never
        // loads, the loop simply ends and later assertions fail.
        for (int i = 0; i < 300 && (reader.getReaderView() == null || !reader.getReaderView().getCurrentLayoutContainer().isLoaded()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        frames(reader, 1000);
        // the reader's background work queued so far (notes counts …) ends, and its results come in
        try {
            // An empty task is executed and awaited; this relies on AsyncTask running tasks one
            // after another, so when it finishes, the tasks queued before it have ended.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... none) {
                    return null;
                }
            }.execute().get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Delivers on the main thread the results that those background tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws one frame every 20 ms, so 1000 ms gives 50 frames. The decor view must already be laid
     * out, because a bitmap of width or height 0 cannot be created.
     */
    private static void frames(ReaderActivity reader, int millis) {
        View root = reader.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int time = 0; time < millis; time += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    /**
     * Every reader a test starts, in order; closeReaders walks this list.
     */
    private final List<ActivityController<? extends ReaderActivity>> readers = new ArrayList<ActivityController<? extends ReaderActivity>>();

    private ActivityController<ReaderPrivateActivity> open(String path) throws Exception {
        // the search index service the reader binds runs in a process of its own: not here
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), DocumentsIndexManagerService.class));
        // setup moves the activity through create, start and resume, and makes it visible.
        ActivityController<ReaderPrivateActivity> controller = Robolectric.buildActivity(ReaderPrivateActivity.class, readerIntent(path)).setup();
        readers.add(controller);
        settle(controller.get());
        return controller;
    }

    /** The readers are closed as the user closes them (a reader's state is the process's). */
    @After
    public void closeReaders() {
        for (ActivityController<? extends ReaderActivity> reader : readers) {
            // Skips readers a test already destroyed itself, as the reopening test does with its
            // first reader.
            if (!reader.get().isDestroyed()) {
                reader.pause().stop().destroy();
            }
        }
    }

    @Test
    public void readsTheDownloadedIssueFromItsCover() throws Exception {
        ReaderActivity reader = open(copySample()).get();

        assertNotNull(reader.getReaderView());
        // The cover is article 0, and in portrait its layout is "cover-v".
        assertEquals(0, reader.getReaderView().getCurrentArticleIndex());
        LayoutContainer page = reader.getReaderView().getCurrentLayoutContainer();
        assertEquals("cover-v", page.getPageModel().getIndex());
        assertTrue(page.isLoaded());
        assertEquals("0/0/0", reader.getReaderView().getCurrentPageReference());
    }

    @Test
    @Config(qualifiers = "w512dp-h384dp-land-mdpi")
    public void openedInLandscapeEachArticleShowsItsLandscapeLayout() throws Exception {
        ReaderActivity reader = open(copySample()).get();
        // With landscape qualifiers, each article uses its layout with the "-h" suffix; article 2
        // is the credits.
        assertEquals("cover-h", reader.getReaderView().getCurrentLayoutContainer().getPageModel().getIndex());
        reader.getReaderView().goToArticlePage(2, 0, false);
        settle(reader);
        assertEquals("credits-h", reader.getReaderView().getCurrentLayoutContainer().getPageModel().getIndex());
    }

    /**
     * Opens the reader on the document, goes to the right page of the spread, and turns the device
     * to landscape.
     */
    private ActivityController<ReaderPrivateActivity> turnedOnTheSpreadsRightPage(String path) throws Exception {
        ActivityController<ReaderPrivateActivity> controller = open(path);
        // Article 1, spread 1, page 1 gives the page reference "1/1/1".
        controller.get().getReaderView().goToPageInSpreadInArticle(1, 1, 1, null, false);
        settle(controller.get());
        turn(controller, "w512dp-h384dp-land");
        return controller;
    }

    private static void turn(ActivityController<ReaderPrivateActivity> controller, String qualifiers) throws InterruptedException {
        // The new qualifiers must be set before configurationChange so that the activity sees
        // them.
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange();
        settle(controller.get());
    }

    @Test
    public void turnedTheReaderShowsTheOtherLayoutAtTheSamePageOrTheSpreadHoldingIt() throws Exception {
        ActivityController<ReaderPrivateActivity> controller = turnedOnTheSpreadsRightPage(copySample());
        ReaderActivity reader = controller.get();
        LayoutContainer page = reader.getReaderView().getCurrentLayoutContainer();
        // In landscape the right page of the spread shows its "-h" layout, and the page reference
        // stays "1/1/1".
        assertEquals("coasts-2-h", page.getPageModel().getIndex());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("1/1/1", reader.getReaderView().getCurrentPageReference());

        turn(controller, "w384dp-h512dp-port");
        assertEquals("coasts-2", reader.getReaderView().getCurrentLayoutContainer().getPageModel().getIndex());
        assertEquals("1/1/1", reader.getReaderView().getCurrentPageReference());
    }

    @Test
    public void turnedOnTheRightPageOfASpreadWithoutPageIndexTheReaderShowsThatPage() throws Exception {
        String path = copySample();
        File info = new File(path, "documentInfo.xml");
        // Strips the spread's pageIndex attribute from documentInfo.xml; the reader must still
        // land on the same page.
        FileUtils.writeStringToFile(info, FileUtils.readFileToString(info, StandardCharsets.UTF_8).replace(" pageIndex=\"2;3\"", ""), StandardCharsets.UTF_8);
        ReaderActivity reader = turnedOnTheSpreadsRightPage(path).get();
        assertEquals("coasts-2-h", reader.getReaderView().getCurrentLayoutContainer().getPageModel().getIndex());
        assertEquals("1/1/1", reader.getReaderView().getCurrentPageReference());
    }

    @Test
    public void aReaderStartedNotUserScalableDoesNotZoomOnADoubleTap() throws Exception {
        ActivityController<ReaderPrivateActivity> controller = ReaderTesting.open(
                readerIntent(copySample()).putExtra("ExtraOptionUserScalable", false), false);
        // Started through ReaderTesting rather than open, so it is added to the list here to be
        // closed after the test.
        readers.add(controller);
        View view = controller.get().getReaderView();
        // Two touches at the centre with no idle between them make a double tap; the scale must
        // stay 1.0 within 1e-6.
        ReaderTesting.touch(controller.get(), view.getWidth() / 2f, view.getHeight() / 2f);
        ReaderTesting.touch(controller.get(), view.getWidth() / 2f, view.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1.0, controller.get().getReaderView().getCurrentLayoutContainer().getScale(), 1e-6);
    }

    @Test
    public void aTapShowsTheBarsAnotherHidesThemAndUntouchedTheyHideAfterTheirDelay() throws Exception {
        ReaderActivity reader = open(copySample()).get();
        View root = reader.getWindow().getDecorView();

        ReaderTesting.tap(reader);
        MenuBar menu = ReaderTesting.find(root, MenuBar.class, null);
        assertNotNull(menu);
        assertEquals(DisplayStateType.ADDED, menu.getDisplayStateType());
        assertEquals(DisplayStateType.ADDED, ReaderTesting.find(root, BrowseBar.class, null).getDisplayStateType());

        ReaderTesting.tap(reader);
        assertEquals(DisplayStateType.REMOVED, menu.getDisplayStateType());
        assertEquals(null, ReaderTesting.find(root, BrowseBar.class, null));

        ReaderTesting.tap(reader);
        assertEquals(DisplayStateType.ADDED, menu.getDisplayStateType());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(DisplayStateType.REMOVED, menu.getDisplayStateType());
    }

    /**
     * Searches depth-first for a Button whose text equals the label exactly; returns null if none
     * is found.
     */
    private static Button button(View root, String label) {
        if (root instanceof Button && label.equals(((Button) root).getText().toString())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theMenusDebugItemShowsNoButtonOutsideTheEnginesTestMode() throws Exception {
        String issue = copySample();
        File info = new File(issue, "documentInfo.xml");
        FileUtils.writeStringToFile(info, FileUtils.readFileToString(info, "UTF-8").replace("1;11;12;13", "1;5"), "UTF-8");
        ReaderActivity reader = open(issue).get();
        ReaderTesting.tap(reader);

        MenuBar menu = ReaderTesting.find(reader.getWindow().getDecorView(), MenuBar.class, null);
        // Finding "Contents" shows that the menu was built, so the missing "Debug" button is not
        // just an empty menu.
        assertNotNull(button(menu, "Contents"));
        assertEquals(null, button(menu, "Debug"));
    }

    @Test
    public void theMenusTableOfContentsTakesTheReaderToAnEntrysArticle() throws Exception {
        ReaderActivity reader = open(copySample()).get();
        View root = reader.getWindow().getDecorView();
        ReaderTesting.tap(reader);

        button(ReaderTesting.find(root, MenuBar.class, null), "Contents").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TocBarOld toc = ReaderTesting.find(root, TocBarOld.class, null);
        assertEquals(View.VISIBLE, toc.getVisibility());
        ListView entries = ReaderTesting.find(toc, ListView.class, null);
        // The contents list has four entries; entry 3, "Credits", leads to article 2, so entry
        // positions and article indices differ.
        assertEquals(4, entries.getAdapter().getCount());
        assertEquals("Credits", ((TocEntry) entries.getAdapter().getItem(3)).getTitle());

        entries.performItemClick(null, 3, 3);
        settle(reader);
        assertEquals(2, reader.getReaderView().getCurrentArticleIndex());
        assertEquals("credits-1", reader.getReaderView().getCurrentLayoutContainer().getPageModel().getIndex());
        assertEquals(View.GONE, toc.getVisibility());
    }

    /** Asserts the zone of the page is all in view above the bar, as wide as the reader. */
    private static void assertShown(LayoutContainer page, ReadingZone zone, int width, int height) {
        // Bounds are in pixels and zones are fractions of the page size. For a page at y = -200
        // with height 1000 and a zone at 0.3 with height 0.2, top is 100 and bottom is 300. Both
        // edges have a tolerance of one pixel.
        Constants.Rect bounds = page.getBounds();
        double top = bounds.origin.y + zone.getZone().origin.y * bounds.size.height;
        double bottom = top + zone.getZone().size.height * bounds.size.height;
        assertTrue(top + " " + bottom, top >= -1 && bottom <= height + 1);
        assertEquals(width, zone.getZone().size.width * bounds.size.width, 1);
    }

    @Test
    public void guidedReadingShowsThePageZonesOneAfterTheOtherAboveItsBar() throws Exception {
        ReaderActivity reader = open(copySample()).get();
        View root = reader.getWindow().getDecorView();
        reader.getReaderView().goToArticlePage(1, 0, false);
        settle(reader);
        LayoutContainer page = reader.getReaderView().getCurrentLayoutContainer();
        List<ReadingMotion> motions = page.getPageModel().getReadingMotions();

        // zoomed in at the foot of the page, the page offers to read the motion most in view: the
        // last one, whole there
        View view = reader.getReaderView();
        // A double tap at 97% of the height zooms in at the foot of the page; two idle seconds let
        // the zoom end before the detector bar is read.
        ReaderTesting.touch(reader, view.getWidth() / 2f, view.getHeight() * 0.97f);
        ReaderTesting.touch(reader, view.getWidth() / 2f, view.getHeight() * 0.97f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RMDetectorBar detector = ReaderTesting.find(root, RMDetectorBar.class, null);
        assertEquals(DisplayStateType.ADDED, detector.getDisplayStateType());
        assertSame(motions.get(1), reader.getReaderGuidedNavigation().getCurrentReadingMotion());

        // read from the start: each zone as wide as the reader, in view above the guided navigation bar
        button(detector, "Start").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RMNavigationBar bar = ReaderTesting.find(root, RMNavigationBar.class, null);
        assertEquals(DisplayStateType.ADDED, bar.getDisplayStateType());
        GuidedReadingNavigator navigator = reader.getReaderView().getReadingMotionNavigator();
        assertTrue(navigator.isGuidedActive());
        // The height of the reader view left uncovered by the guided navigation bar.
        int above = view.getHeight() - bar.getHeight();
        assertShown(page, motions.get(0).getReadingZones().get(0), view.getWidth(), above);

        button(bar, "Next").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertShown(page, motions.get(0).getReadingZones().get(1), view.getWidth(), above);

        // After motion 0's second zone, Next moves to motion 1. There Next is disabled and
        // Previous is enabled, so the navigator treats this as the end.
        button(bar, "Next").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(motions.get(1), navigator.getCurrentMotion());
        assertShown(page, motions.get(1).getReadingZones().get(0), view.getWidth(), above);
        assertFalse(button(bar, "Next").isEnabled());
        assertTrue(button(bar, "Previous").isEnabled());

        button(bar, "Close").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(navigator.isGuidedActive());
        // Closing guided reading returns the page to scale 1.
        assertEquals(1.0, page.getScale(), 1e-6);
    }

    /** Taps the browse bar's thumbnail of the article (the bars shown first). */
    private static void browseTo(ReaderActivity reader, int article) throws InterruptedException {
        ReaderTesting.tap(reader);
        // The thumbnail is found by its tag, compared with the boxed article index; the tap before
        // it shows the bars.
        ReaderTesting.find(reader.getWindow().getDecorView(), BrowseBar.class, null).findViewWithTag(article).performClick();
        settle(reader);
    }

    @Test
    public void closedAndOpenedAgainTheReaderIsBackAtItsLastPageAndKnowsEachArticlesPage() throws Exception {
        String issue = copySample();
        ActivityController<ReaderPrivateActivity> first = open(issue);
        // Article 1 is left on page 1 before the reader moves to article 2, so the reopened reader
        // must restore both the current page and that article's own page.
        first.get().getReaderView().goToArticlePage(1, 1, false);
        settle(first.get());
        browseTo(first.get(), 2);
        assertEquals("2/0/0", first.get().getReaderView().getCurrentPageReference());
        // Destroyed here so the state is written before the second reader opens; closeReaders then
        // skips it.
        first.pause().stop().destroy();

        ReaderActivity again = open(issue).get();
        assertEquals("2/0/0", again.getReaderView().getCurrentPageReference());
        assertEquals(1, ReaderStateManager.getCurrent().getArticlePageIndex(1));
    }

    @Test
    public void anIssueWhoseStateFileASaveLeftEmptyOpensAtItsCover() throws Exception {
        String issue = copySample();
        // a save cut short left the reader's state file empty
        new File(issue, ".readerpersistence").createNewFile();

        ReaderActivity reader = open(issue).get();

        assertNotNull(reader.getReaderView());
        assertEquals("0/0/0", reader.getReaderView().getCurrentPageReference());
    }

    @Test
    public void aButtonsGoToAnchorJumpsToAPageOfAnotherArticle() throws Exception {
        ReaderActivity reader = open(copySample()).get();
        reader.getReaderView().goToArticlePage(2, 0, false);
        settle(reader);

        // the credits' back button: its anchor is the spread of the article before, whose pager
        // stands on its first page, too far to scroll: the reader jumps there without animation
        View view = reader.getReaderView();
        // At 84% of the height, in this layout, sits the credits' back button, whose anchor points
        // into article 1.
        ReaderTesting.touch(reader, view.getWidth() / 2f, view.getHeight() * 0.84f);
        settle(reader);
        assertEquals(1, reader.getReaderView().getCurrentArticleIndex());
        assertEquals("coasts-2", reader.getReaderView().getCurrentLayoutContainer().getPageModel().getIndex());
        assertTrue(reader.getReaderView().getCurrentLayoutContainer().isLoaded());
    }

    private static void assertFatalError(ReaderActivity reader, int message) throws InterruptedException {
        // idleUntil runs the looper until a dialog is showing. Its message must be the given
        // string, and dismissing it must finish the activity.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(reader.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void aMissingFolderOrFilesOtherThanTheKioskDeliveredEndInTheFatalErrorDialog() throws Exception {
        // An intent with only a path extra, pointing to a folder that does not exist.
        ReaderActivity missing = Robolectric.buildActivity(ReaderPrivateActivity.class,
                new Intent().putExtra("ExtraDocumentPath", new File(folder.getRoot(), "gone").getAbsolutePath())).setup().get();
        assertFatalError(missing, net.grupovox.cbo.R.string.afdpreaderengine_fatal_error_cant_find_document);

        // the reader the kiosk doesn't use checks the folder against the hash it was given
        Intent intent = readerIntent(copySample()).setClass(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("ExtraAndroidHash", "0123456789abcdef0123456789abcdef").putExtra("ExtraUniqueZaveID", "zave-42");
        ReaderActivity refused = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        assertFatalError(refused, net.grupovox.cbo.R.string.afdpreader_fatal_error_damaged_document);
    }
}
