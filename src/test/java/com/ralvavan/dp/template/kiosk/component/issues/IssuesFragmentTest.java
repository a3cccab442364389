/*
 * Tests the main screen's issue grid over the server's catalogue. Before each test the titles are
 * fetched and the main tab activity started, idling until the issue list is updated and the grid
 * has cells. Helpers read the grid through its adapter: shelf lists ids in grid order, cell builds
 * a fresh view for an issue so its buttons reflect the current state, and click presses a button
 * then idles until a condition holds. Tests go through prices, the library, the display mode,
 * getting, downloading, cancelling, deleting, previews and buying, then through the reader the
 * read button starts: its extras, notes synced under a signed-in account and quiz statements sent
 * to the server's record store.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.android.vending.billing.InAppBillingService;
import com.ralvavan.dp.cache.CloudSynchronizationServiceFactory;
import com.ralvavan.dp.cache.CloudSynchronizationTest;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.AnnotationsTesting;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.dp.template.kiosk.KioskAppTestCase;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;
import com.ralvavan.dp.template.kiosk.manager.IssueGridClickHandler;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.tasks.TasksManagerService;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.grupovox.cbo.R;

/**
 * The store's shelf as the main screen shows it, over the server stand-in's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuesFragmentTest extends KioskAppTestCase {

    /**
     * Set anew before each test by openTheStore; every helper reaches the grid through it.
     */
    private KioskMainTabActivity activity;

    @Before
    public void openTheStore() {
        // the titles, as the splash screen asks them before the main screen opens
        final AtomicReference<ConnectionErrorType> titles = new AtomicReference<ConnectionErrorType>();
        controller.requestAllTitles((titleInfos, error) -> titles.set(error.getType()));
        assertEquals(ConnectionErrorType.NoError, await(titles));
        activity = start(KioskMainTabActivity.class, new Intent(context, KioskMainTabActivity.class));
        // Both conditions are awaited so each test starts with cells to read, not only an updated
        // list.
        idleUntil(() -> AllIssuesController.getInstance(activity).areAllIssuesUpdated() && grid().getCount() > 0);
    }

    private GridView grid() {
        // Looked up on every call, because switching the drawer section replaces the fragment and
        // its grid; it can be null while the new section loads, which the library waits check for.
        return find(activity.findViewById(R.id.kiosk_main_content_container), GridView.class);
    }

    private List<String> shelf() {
        // Ids in adapter order, the order shown on screen.
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < grid().getCount(); i++) {
            ids.add(((IssueKiosk) grid().getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /**
     * @return a cell of the grid showing the issue as it is now
     */
    private IssueView cell(String issueId) {
        // getView with no view to reuse inflates a new cell for the issue's position, so it works
        // even when the issue is scrolled out of sight; indexOf gives -1 for an id not on the
        // shelf.
        return (IssueView) grid().getAdapter().getView(shelf().indexOf(issueId), null, grid());
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static boolean shown(View cell, int id) {
        return cell.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private IssuesFragment shelfFragment() {
        return (IssuesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.kiosk_main_content_container);
    }

    /**
     * Clicks the button of the issue's cell, and runs the main looper until the condition holds.
     */
    private void click(String issueId, int button, java.util.concurrent.Callable<Boolean> until) {
        IssueView cell = cell(issueId);
        // The visibility check gives a named failure instead of clicking a hidden button.
        assertTrue(issueId + " shows the button", shown(cell, button));
        cell.findViewById(button).performClick();
        idleUntil(until);
    }

    private SourceKiosk content(String issueId) {
        // The content source, as opposed to the preview; its flags tell whether the package is
        // downloaded, downloading or being deleted.
        return IssueController.getBestSource(context, AllIssuesController.getInstance(activity).getIssueKiosk(issueId),
                SourceInfo.SourceType.CONTENT);
    }

    /**
     * Gets the free issue and downloads it.
     */
    private void download(String issueId) {
        // Get first, then download, each step waiting for the next button, so this suits only a
        // free issue not yet acquired.
        click(issueId, R.id.AF_issueBuyButton, () -> shown(cell(issueId), R.id.AF_issueDownloadButton));
        click(issueId, R.id.AF_issueDownloadButton, () -> shown(cell(issueId), R.id.AF_issueProgressReadButton));
    }

    @Test
    public void storeListsTheCataloguesIssuesWithTheirTextsPriceAndCover() {
        // The catalogue's full order: the atlas issues, then the weekly ones, each from its
        // highest number down.
        assertEquals(java.util.Arrays.asList("atlas-3", "atlas-2", "atlas-1", "weekly-3", "weekly-2", "weekly-1"), shelf());

        IssueView priced = cell("weekly-2");
        assertEquals("Vox Weekly 2", text(priced, R.id.AF_issueTitle));
        IssueKiosk issue = AllIssuesController.getInstance(activity).getIssueKiosk("weekly-2");
        // The expected date uses the app's own format, so the check follows whatever format the
        // flags give.
        assertEquals(FeatureFlags.getIssueDateFormat(context).format(issue.getPublicationDate()), text(priced, R.id.AF_issueDate));
        assertEquals("Buy", text(priced, R.id.AF_issueBuyButton));
        // Only the part before the first underscore is compared, so whatever the cover id carries
        // after it doesn't matter.
        assertEquals("weekly-2-cover", CoverManager.getInstance(context).getAvailableCoverId("weekly-2").split("_")[0]);

        // the price the store gives for the issue's SKU
        idleUntil(() -> "€1.99".equals(text(cell("weekly-2"), R.id.AF_issuePrice)));

        // weekly-1 is free: its cell shows Free and its buy button reads Get.
        IssueView free = cell("weekly-1");
        assertEquals("Free", text(free, R.id.AF_issuePrice));
        assertEquals("Get", text(free, R.id.AF_issueBuyButton));
    }

    /**
     * @return the grid's cell that shows the issue
     */
    private IssueView shownCell(String issueId) {
        // Unlike cell, this is the grid's existing child, found by subtracting the first visible
        // position, so it holds only while the issue's row is on screen; off screen getChildAt
        // gives null.
        return (IssueView) grid().getChildAt(shelf().indexOf(issueId) - grid().getFirstVisiblePosition());
    }

    /**
     * The shown cell of a priced issue gives the store's price, and the new one once the store's
     * price changed and the shelf was read again.
     */
    @Test
    public void aPricedIssuesShownCellFollowsItsStorePrice() {
        // the phone's grid shows one cell: atlas-2's row brought to the top
        grid().setSelection(shelf().indexOf("atlas-2"));
        // setSelection only requests a layout; waiting for the layout and for atlas-2 to be first
        // visible makes shownCell resolve to child 0.
        idleUntil(() -> !grid().isLayoutRequested() && grid().getFirstVisiblePosition() == shelf().indexOf("atlas-2"));
        idleUntil(() -> "€3.49".equals(text(shownCell("atlas-2"), R.id.AF_issuePrice)));
        // The store's price for atlas-2's SKU changes; requestIssues reads the shelf again and the
        // wait checks the issue the shown cell now holds.
        InAppBillingService.setPrice("net.grupovox.cbo.atlas.2", "€1.49");
        try {
            AllIssuesController.getInstance(activity).requestIssues();
            idleUntil(() -> "€1.49".equals(shownCell("atlas-2").getIssue().getPrice()));
        } finally {
            // setPrice is static, so the old price is restored in finally to keep a failed wait
            // from leaking into later tests.
            InAppBillingService.setPrice("net.grupovox.cbo.atlas.2", "€3.49");
        }
        // The shown view's text, not only its issue, must carry the new price.
        assertEquals("€1.49", text(shownCell("atlas-2"), R.id.AF_issuePrice));
    }

    @Test
    public void libraryListsTheAcquiredAndFreeIssues() {
        // Drawer position 1 is the library; the fragment's sectionType and a non-null grid mark
        // the switch done.
        activity.onNavigationDrawerItemSelected(1);
        idleUntil(() -> shelfFragment().sectionType == IssueGridClickHandler.IssueViewMode.LIBRARY && grid() != null);
        // Before any code, the library holds only the issues that were already acquired or free.
        assertEquals(java.util.Arrays.asList("atlas-3", "atlas-1", "weekly-1"), shelf());

        // a code gives two priced issues
        final AtomicReference<String> used = new AtomicReference<String>();
        // Both callbacks set the reference, the failure with its error type's name, so await ends
        // either way and a failure shows its reason.
        controller.requestUseVoucher("VOXWELCOME", new KioskKitVoucherListener() {
            @Override
            public void onUseVoucherCompleted(String voucherCode) {
                used.set(voucherCode);
            }

            @Override
            public void onUseVoucherFailed(String voucherCode, ConnectionError error) {
                used.set(error.getType().name());
            }
        });
        assertEquals("VOXWELCOME", await(used));
        // The issues are requested again so the shelf picks up the two issues the code gave.
        AllIssuesController.getInstance(activity).requestIssues();
        idleUntil(() -> shelf().contains("weekly-2") && shelf().contains("atlas-2"));
        assertEquals(java.util.Arrays.asList("atlas-3", "atlas-2", "atlas-1", "weekly-2", "weekly-1"), shelf());
    }

    @Test
    public void theDisplayModeItemSwitchesBetweenGridAndPages() {
        ListIssueViewSwitcher switcher = find(activity.findViewById(R.id.kiosk_main_content_container), ListIssueViewSwitcher.class);
        assertEquals(0, switcher.getDisplayedChild());
        // The item toggles the switcher between child 0, the grid, and child 1, a pager with one
        // page per issue: 6, as on the shelf.
        shelfFragment().onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_item_issue_fragment_display_mode));
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals(6, find(switcher, ViewPager.class).getAdapter().getCount());
        shelfFragment().onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_item_issue_fragment_display_mode));
        assertEquals(0, switcher.getDisplayedChild());
    }

    @Test
    public void aFreeIssueIsGotThenDownloadedWithItsProgressThenReadAndDeleted() {
        click("weekly-1", R.id.AF_issueBuyButton, () -> shown(cell("weekly-1"), R.id.AF_issueDownloadButton));
        // Getting the free issue marks it acquired in the controller, not only in the cell.
        assertTrue(controller.getIssue("weekly-1").isAcquired());

        // Clicked without click's wait, so the cell can be read while the download still runs.
        cell("weekly-1").findViewById(R.id.AF_issueDownloadButton).performClick();
        // while the package comes, the cell shows its progress and offers to cancel
        IssueView downloading = cell("weekly-1");
        assertTrue(shown(downloading, R.id.AF_issueCancelDownloadButton));
        idleUntil(() -> shown(cell("weekly-1"), R.id.AF_issueProgressReadButton));
        assertTrue(content("weekly-1").isDownloaded());
        // Once downloaded, the progress bar is hidden again.
        assertFalse(shown(cell("weekly-1"), R.id.AF_issueDualProgressBar));

        // its package is no reader's document (no documentInfo nor comicInfo): reading tells so
        cell("weekly-1").findViewById(R.id.AF_issueProgressReadButton).performClick();
        // (the main screen's push question may be showing too)
        String noReader = activity.getString(R.string.afdpreader_fatal_error_cant_find_reader, activity.getString(R.string.afdpreaderengine_fatal_error_cant_parse_document));
        // The wait matches the message, not just any dialog, since another dialog may be the
        // latest one.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && noReader.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // delete
        click("weekly-1", R.id.AF_issueDeleteContentImageButton, () -> !content("weekly-1").isDownloaded() && !content("weekly-1").isDeleting());
        // Deleting brings back the download button, the issue still acquired.
        assertTrue(shown(cell("weekly-1"), R.id.AF_issueDownloadButton));
    }

    @Test
    public void aDownloadIsCancelledOnceConfirmed() throws Exception {
        // no task service: the package's download waits for it
        resetSingleton(TasksManagerService.class, "_instance");
        // With its singleton dropped and the service unbindable, the download can't go on, so it
        // stays in the downloading state long enough to be cancelled.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, TasksManagerService.class));
        click("weekly-1", R.id.AF_issueBuyButton, () -> shown(cell("weekly-1"), R.id.AF_issueDownloadButton));
        // The wait ends at isDownloading, not at completion, which the unbindable service holds
        // back.
        click("weekly-1", R.id.AF_issueDownloadButton, () -> content("weekly-1").isDownloading());

        cell("weekly-1").findViewById(R.id.AF_issueCancelDownloadButton).performClick();
        // The cancel button asks first; the latest dialog is taken to be that question and checked
        // by its message.
        AlertDialog confirmation = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.afdptek_dialog_text_cancel_download), shadowOf(confirmation).getMessage().toString());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the source is neither downloading nor downloaded.
        idleUntil(() -> shown(cell("weekly-1"), R.id.AF_issueDownloadButton));
        assertFalse(content("weekly-1").isDownloading());
        assertFalse(content("weekly-1").isDownloaded());
    }

    @Test
    public void theLibrarysDownloadedSampleIssueOpensInTheReaderAtItsFirstPage() {
        activity.onNavigationDrawerItemSelected(1);
        idleUntil(() -> shelfFragment().sectionType == IssueGridClickHandler.IssueViewMode.LIBRARY && grid() != null);
        // In the library the sample is free, so download's get-then-download path applies.
        download("atlas-3");

        cell("atlas-3").findViewById(R.id.AF_issueProgressReadButton).performClick();
        // readerFirstPage also checks the reader intent's extras before returning the page index.
        assertEquals("cover-v", readerFirstPage(content("atlas-3")));
    }

    /**
     * Signs in with a new account of the server, as the settings' Account panel does.
     */
    private void signIn(String mail) {
        AtomicReference<ConnectionErrorType> created = new AtomicReference<ConnectionErrorType>();
        // The account is created on the server, then the device linked; isLinked marks the sign-in
        // done.
        ConnectionHelper.getInstance(context).createAccountWithUser(mail, "secret", true, error -> created.set(error.getType()));
        assertEquals(ConnectionErrorType.NoError, await(created));
        controller.linkDeviceWithUser(mail, "secret");
        idleUntil(controller::isLinked);
    }

    /**
     * @return the reader the library's read button started on the sample issue, downloaded, its
     * cover given the elements, signed in first with the mail when one is given (once the issue is
     * downloaded: the catalogue's refresh that a sign-in starts would race its Get)
     */
    private ActivityController<ReaderPrivateActivity> readFromLibrary(String coverElements, String mail) throws Exception {
        activity.onNavigationDrawerItemSelected(1);
        idleUntil(() -> shelfFragment().sectionType == IssueGridClickHandler.IssueViewMode.LIBRARY && grid() != null);
        download("atlas-3");
        // The given elements are written into the downloaded package's cover before the reader
        // opens it.
        ReaderTesting.addToCover(new File(ZaveDownloadManager.getInstance(context).getZavePath(content("atlas-3").getId())), coverElements);
        if (mail != null) {
            signIn(mail);
        }
        cell("atlas-3").findViewById(R.id.AF_issueProgressReadButton).performClick();
        // peek leaves the intent queued for nextStarted to take as the reader's.
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<ReaderPrivateActivity> controller = Robolectric.buildActivity(ReaderPrivateActivity.class, nextStarted(ReaderPrivateActivity.class)).setup();
        // Returned once the first page is loaded, so callers can reach the layout container and
        // document at once.
        runUntil(() -> controller.get().getReaderView() != null && controller.get().getReaderView().getCurrentLayoutContainer().isLoaded());
        return controller;
    }

    @Test
    public void signedInTheLibrarysReaderSyncsItsNotesUnderTheAccount() throws Exception {
        ActivityController<ReaderPrivateActivity> reader = readFromLibrary("", "reader@grupovox.example");
        AnnotationsManager notes = reader.get().getReaderView().getAVEDocument().getAnnotationsManager();
        // Notes can be created only once the manager is initialized.
        idleUntil(notes::isInitialized);
        // The note goes on location 1/0/0, the same location the other device's notes are read
        // from below.
        notes.save(notes.createNote("1/0/0", "Plot", "signed in", "{}"));
        // The reader intent's annotation settings are kept to build a second manager after the
        // reader is gone.
        AnnotationsSettings settings = (AnnotationsSettings) reader.get().getIntent().getSerializableExtra("ExtraAnnotationConnectionModel");
        reader.pause().stop().destroy();
        // its save and sync done (they share the loads' serial executor), another device of the
        // account fetches it
        AnnotationsTesting.reopen("atlas-3", "reader@grupovox.example");
        CloudSynchronizationTest.switchDevice();
        // Reopen, switch device, synchronize, reopen: the result is what the second device sees,
        // one note with the saved text.
        new AnnotationsTesting(settings, "atlas-3", "reader@grupovox.example").manager.synchronize();
        List<IAnnotation> fetched = AnnotationsTesting.reopen("atlas-3", "reader@grupovox.example").getNotes("1/0/0");
        assertEquals(1, fetched.size());
        assertEquals("signed in", fetched.get(0).getNote());
    }

    /** A quiz of two questions, of the record store's activity. */
    private static final String QUIZ = "<quizz id=\"quiz\" relativeFrame=\"0 0 0.1 0.1\" layoutElementIds=\"capital;river\" activityId=\"http://grupovox.example/quiz\"/>"
            + "<elementQuizz id=\"capital\" relativeFrame=\"0.1 0.2 0.5 0.1\" elementType=\"textChoice\" correctAnswer=\"Lisbon\"/>"
            + "<elementQuizz id=\"river\" relativeFrame=\"0.1 0.5 0.5 0.1\" elementType=\"textChoice\" correctAnswer=\"Tagus\"/>";

    /** Answers the reader's quiz, then submits it, as a "submit" action aimed at it does. */
    private static void submitQuiz(ActivityController<ReaderPrivateActivity> reader, String capital, String river) {
        ReaderView view = reader.get().getReaderView();
        // Layout elements keyed by id, the ids QUIZ gives: capital, river and the quiz.
        Map<String, ? extends View> elements = view.getCurrentLayoutContainer().getChildrenCollection();
        // Each answer is typed into the first EditText inside its question's element.
        find(elements.get("capital"), EditText.class).setText(capital);
        find(elements.get("river"), EditText.class).setText(river);
        AveGenAction submit = new AveGenAction("submit");
        submit.setContentId("quiz");
        // The submit action names the quiz by content id and is performed on the quiz element.
        view.getAveActionController().performAction(elements.get("quiz"), submit);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void withTheRecordStoreDisabledByTheServersSettingsASubmittedQuizIsSentNowhere() throws Exception {
        ((Map<String, Object>) server.getSettings().get("tincan-lrs")).put("enabled", false);
        // the kiosk reads the settings again as it connects
        AtomicReference<ConnectionErrorType> connected = new AtomicReference<ConnectionErrorType>();
        ConnectionHelper.getInstance(context).connect(error -> connected.set(error.getType()));
        // A connection failure stops the test here, before the reader is opened with stale
        // settings.
        assertEquals(ConnectionErrorType.NoError, await(connected));
        ActivityController<ReaderPrivateActivity> reader = readFromLibrary(QUIZ, null);
        // With the record store disabled the quiz connection data has no endpoint.
        assertNull(reader.get().getReaderView().getAVEDocument().getReaderSettings().getQuizzConnectionData().getEndPoint());

        submitQuiz(reader, "Lisbon", "Tagus");
        // the launch, each question and the completion, dropped by the sender
        idleUntil(() -> ShadowLog.getLogsForTag("TincanStatementSender").size() == 4);
        // Four statements reached the sender's log, none the server.
        assertTrue(server.getStatements().isEmpty());
        reader.pause().stop().destroy();
    }

    @Test
    public void signedInASubmittedQuizReachesTheRecordStoreWithEachAnswerAndTheScoreForTheUser() throws Exception {
        ActivityController<ReaderPrivateActivity> reader = readFromLibrary(QUIZ, "reader@grupovox.example");

        submitQuiz(reader, "Lisbon", "Douro");
        // Four statements: the launch, one per question, the completion.
        idleUntil(() -> server.getStatements().size() == 4);
        List<Map<String, Object>> statements = server.getStatements();
        for (Map<String, Object> statement : statements) {
            // Every statement's actor is the signed-in account's mailbox.
            assertEquals("mailto:reader@grupovox.example", ((Map<?, ?>) statement.get("actor")).get("mbox"));
        }
        assertEquals("http://adlnet.gov/expapi/verbs/launched", ((Map<?, ?>) statements.get(0).get("verb")).get("id"));
        // Lisbon matches capital's correct answer, raw 1.0; Douro differs from river's Tagus, raw
        // 0.0.
        assertEquals("{success=true, response=Lisbon, score={raw=1.0}}", String.valueOf(statements.get(1).get("result")));
        assertEquals("{success=false, response=Douro, score={raw=0.0}}", String.valueOf(statements.get(2).get("result")));
        // completed: the average score, a success from 0.5
        assertEquals("http://adlnet.gov/expapi/verbs/completed", ((Map<?, ?>) statements.get(3).get("verb")).get("id"));
        // (1.0 + 0.0) / 2 = 0.5, counted as success.
        assertEquals("{success=true, score={raw=0.5}}", String.valueOf(statements.get(3).get("result")));
        reader.pause().stop().destroy();
    }

    /**
     * @return the first page the reader the button started shows, the reader checked to read the
     * source's folder
     */
    private String readerFirstPage(SourceKiosk source) {
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = nextStarted(ReaderPrivateActivity.class);
        // The reader must be given the content source's download folder, the files just
        // downloaded.
        assertEquals(ZaveDownloadManager.getInstance(context).getZavePath(source.getId()), intent.getStringExtra("ExtraDocumentPath"));
        // with the data of the kiosk's annotation sync and quiz reports
        assertEquals(CloudSynchronizationServiceFactory.class.getName(),
                ((AnnotationsSettings) intent.getSerializableExtra("ExtraAnnotationConnectionModel")).getSynchServiceClassName());
        // Enabled, the quiz endpoint is the server's base URL followed by lrs/, the value the
        // disabled test finds absent.
        assertEquals(server.getBaseUrl() + "lrs/", ((QuizzConnectionData) intent.getSerializableExtra("ExtraQuizzConnectionModel")).getEndPoint());
        // The false default makes a missing extra fail the check.
        assertTrue(intent.getBooleanExtra("ExtraOptionUserScalable", false));
        ActivityController<ReaderPrivateActivity> controller = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup();
        ReaderActivity reader = controller.get();
        runUntil(() -> reader.getReaderView() != null && reader.getReaderView().getCurrentLayoutContainer().isLoaded());
        // The loaded first page's index is read before the reader is taken down.
        String page = reader.getReaderView().getCurrentLayoutContainer().getPageModel().getIndex();
        // Taken through pause, stop and destroy so the reader doesn't outlive the check.
        controller.pause().stop().destroy();
        return page;
    }

    @Test
    public void aPricedIssuesPreviewIsDownloadedThenReadAndTheIssueStaysToBuy() {
        SourceKiosk preview = IssueController.getBestSource(context, AllIssuesController.getInstance(activity).getIssueKiosk("atlas-2"),
                SourceInfo.SourceType.PREVIEW);
        // The preview button downloads the preview source; the buy button staying shown means the
        // preview leaves the issue unbought, and the second press reads it.
        click("atlas-2", R.id.AF_issuePreviewImageButton, () -> preview.isDownloaded() && shown(cell("atlas-2"), R.id.AF_issueBuyButton));
        cell("atlas-2").findViewById(R.id.AF_issuePreviewImageButton).performClick();
        assertEquals("preview-cover", readerFirstPage(preview));
    }

    @Test
    public void buyingAPricedIssueGoesToTheStoreWhichDoesNotPay() throws Exception {
        assertTrue(shown(cell("weekly-3"), R.id.AF_issueBuyButton));
        cell("weekly-3").findViewById(R.id.AF_issueBuyButton).performClick();
        // the issue is marked as buying as the store is asked; the store's answer, which clears
        // the mark, waits for the main looper, so the wait doesn't run it
        long end = System.currentTimeMillis() + 30000;
        // A plain sleep loop rather than idleUntil: running the looper would deliver the store's
        // answer and clear the mark before it is seen; the limit is 30 s.
        while (!controller.getIssue("weekly-3").isBuying()) {
            assertTrue("not buying", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // the purchase failed: the user's touches are unlocked, and the issue is still to buy
        idleUntil(() -> !TouchLocker.getInstance().isLocked());
        assertFalse(controller.getIssue("weekly-3").isAcquired());
        assertTrue(shown(cell("weekly-3"), R.id.AF_issueBuyButton));
        // the user can try again
        assertTrue(cell("weekly-3").findViewById(R.id.AF_issueBuyButton).isEnabled());
    }
}
