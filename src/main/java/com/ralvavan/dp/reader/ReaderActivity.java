/*
 * Starts the reader screen as a chain of asynchronous steps: onCreate loads the intent's options
 * and starts a PackageHashTask, whose answer reaches onHashChecked, which parses the folder in the
 * background, whose listener calls openDocument. openDocument builds every part in order and only
 * then registers this screen with DispatchListenersManager. The parts' fields therefore stay null
 * until it runs, which the lifecycle and result methods check through readerView. The overridden
 * finish reopens the reader this one came from, so every way of closing, fatal errors included,
 * goes back there.
 */
package com.ralvavan.dp.reader;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.cache.LocalAnnotationsEntities;
import com.ralvavan.dp.reader.annotations.ActionButtonsView;
import com.ralvavan.dp.reader.annotations.NotesController;
import com.ralvavan.dp.reader.annotations.warmup.LegacyAnnotationsMigrator;
import com.ralvavan.dp.reader.engine.ClippingRequestListener;
import com.ralvavan.dp.reader.engine.DocumentHistoryEntry;
import com.ralvavan.dp.reader.engine.EngineListenerRegistry;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderQuitListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.CatchGestureListener;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.gui.browsebar.SearchBarOld;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.layoutelements.pdf.data.DatabaseManager;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.dp.reader.persistence.ReaderStateManager;
import com.ralvavan.dp.reader.reflow.ReflowController;
import com.ralvavan.dp.reader.reflow.ReflowUiManager;
import com.ralvavan.dp.reader.services.search.SearchServiceManager;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.web.server.TincanStatementSender;

import java.io.File;

/**
 * The magazine reader's screen. It opens the document folder given as ExtraDocumentPath: checks
 * that its files are the ones the kiosk delivered (ExtraAndroidHash, salted with
 * ExtraUniqueZaveID), reads it, and shows it in a ReaderView with its bars, guided reading, reflow,
 * notes and stats. It opens at the location given as readerLocation, else where the reader was
 * left. Any failure to open ends in a fatal error dialog that closes the screen.
 */
public class ReaderActivity extends ReportableActivity implements PackageHashTask.HashCheckListener, ReaderQuitListener,
        ReaderEventListener, ClippingRequestListener, ReaderBarsController.StateCallback, BrowseBar.BrowseBarListener,
        SearchBarOld.SearchBarListener, MenuBar.MenuViewProvider, CatchGestureListener {

    /** The request the reflow screen answers with the reflow article it last showed (ExtraTargetId). */
    private static final int REQUEST_REFLOW = 7000;

    /**
     * Null when the intent carries no path; checkIntegrety then stops with the missing-path error
     * before anything else uses it.
     */
    protected String _extraDocumentPath;

    /**
     * Never null once onCreate has run: an intent without extras gets an empty Bundle, so the
     * later getString, getSerializable and remove calls need no null check.
     */
    private Bundle extras;
    private FrameLayout readerFrame;
    /**
     * This and the parts below are set only in openDocument, after the hash check and the parse,
     * and stay null if either fails.
     */
    private AVEDocument document;
    private ReaderView readerView;
    private ReaderBarsController barsController;
    private GuidedNavigationController guidedNavigation;
    private ReflowController reflowController;
    private BookmarkViewFactory bookmarkViewFactory;
    /** The clipping gesture turned the gestures off to start the clipping tool: on again when back. */
    private boolean clippingToolShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // Loaded before anything else, so openDocument's later reads of user data, annotation
        // settings, quiz data and the scalable option see this intent's values.
        ReaderOptions.getInstance().loadFromBundle(extras);
        _extraDocumentPath = extras.getString(IReaderFactory.READER_EXTRA_DOC_PATH);
        // A static switch, off by default, set before any reader view is made.
        EventWellLayout.setClippingEnabled(extras.getBoolean(IReaderFactory.READER_EXTRA_OPTION_CLIPPING_GESTURE_ENABLE, false));

        // The black frame is all the screen shows while the hash check and parse run; the reader
        // view, bars and action buttons are added to it later.
        readerFrame = new FrameLayout(this);
        readerFrame.setBackgroundColor(Color.BLACK);
        setContentView(readerFrame);

        checkIntegrety();
    }

    /**
     * Checks the document folder's files against the hash the kiosk gave, then goes on in
     * {@link #onHashChecked(boolean)}.
     */
    public void checkIntegrety() {
        if (_extraDocumentPath == null) {
            showFatalErrorDialog(getString(R.string.afdpreader_fatal_error_missing_path));
            return;
        }
        // This activity is both the task's context and its HashCheckListener; a missing
        // ExtraUniqueZaveID goes in as the empty string.
        new PackageHashTask(this, this, _extraDocumentPath, extras.getString(IReaderFactory.READER_EXTRA_UNIQUE_ZAVE_ID, ""),
                extras.getString(IReaderFactory.READER_EXTRA_ANDROID_HASH)).execute();
    }

    @Override
    public void onHashChecked(boolean checked) {
        if (!checked) {
            showFatalErrorDialog(getString(R.string.afdpreader_fatal_error_damaged_document));
            return;
        }
        // A passing hash is not enough: the parser is given a folder, so a file or a missing path
        // stops here.
        if (!new File(_extraDocumentPath).isDirectory()) {
            showFatalErrorDialog(getString(R.string.afdpreaderengine_fatal_error_cant_find_document));
            return;
        }
        AVEDocumentController controller = new AVEDocumentController(this, _extraDocumentPath);
        controller.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener() {
            @Override
            public void onAVEDocumentParsed(boolean success, AVEDocument parsed) {
                // The parse ends on its own schedule; if the screen has started closing meanwhile,
                // nothing is built on it.
                if (isFinishing()) {
                    return;
                }
                if (success) {
                    openDocument(parsed);
                } else {
                    showFatalErrorDialog(getString(R.string.afdpreaderengine_fatal_error_cant_parse_document));
                }
            }
        });
        controller.parseDocumentAsync();
    }

    private void openDocument(AVEDocument parsed) {
        document = parsed;

        // Runs before the AnnotationsManager is made, so the manager starts after whatever the
        // migration wrote.
        LegacyAnnotationsMigrator.migrateLegacyAnnotations(this);
        // Without user data the notes are kept under an empty user id.
        String userId = ReaderOptions.getInstance().getUserData() != null ? ReaderOptions.getInstance().getUserData().getLogin() : "";
        final AnnotationsManager annotations = new AnnotationsManager(this, ReaderOptions.getInstance().getAnnotationsSettings(),
                document.getIssueId(), userId, new LocalAnnotationsEntities(DatabaseManager.getInstance(this)));
        // Attached before the ReaderView and NotesController are made; NotesController takes it
        // back from the document.
        document.setAnnotationsManager(annotations);
        // the notes saved on other devices are fetched once, after the first load (the same serial
        // executor), off the main thread; a failure is only printed, as a save's synchronization
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    annotations.synchronize();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // the quiz pages' record store the kiosk gave, and the sender their results go through
        document.getReaderSettings().setQuizzConnectionData(ReaderOptions.getInstance().getQuizzConnectionData());
        document.getReaderSettings().setWebServerControllerListener(new TincanStatementSender());
        // the pages zoom only as the kiosk's option lets them (ExtraOptionUserScalable)
        document.getReaderSettings().setCanZoom(document.getReaderSettings().canZoom() && ReaderOptions.getInstance().isUserScalable());
        // Every setting is final before the view is built: zoom is true only when both the
        // document and the kiosk option allow it, so a document with zoom and the option off gets
        // false.
        readerView = new ReaderView(this, document);
        readerFrame.addView(readerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        readerView.onDocumentStart();
        // Indexing goes through the shared SearchServiceManager; onDestroy unbinds its service.
        SearchServiceManager.getInstance(this).indexDocument(_extraDocumentPath);

        // made before the bars: the menu bar asks this screen for its item views
        bookmarkViewFactory = new BookmarkViewFactory(this, readerView, document.getIssueId());
        barsController = new ReaderBarsController(this, readerFrame, document);
        barsController.setStateCallback(this);
        // The bars hear of page changes directly; the second listener forwards only each move's
        // article index.
        readerView.getGlobalListener().addGoToPageListener(barsController);
        readerView.getGlobalListener().addGoToPageListener(new EngineListenerRegistry.GoToPageListener() {
            @Override
            public void onGoToPageInArticle(LayoutContainer container, int articleIndex, int pageIndex) {
                barsController.onArticleChanged(articleIndex);
            }
        });

        ReflowUiManager reflowUi = new ReflowUiManager(this, readerView, document, barsController);
        reflowController = new ReflowController(readerView, document.getReaders(), document, reflowUi, extras.getString("ExtraCustomShare"));
        // barsController goes in twice because it hosts both guided navigation bars; the reflow
        // controller has to exist first, and its reflow mode is copied in once, below.
        guidedNavigation = new GuidedNavigationController(readerView, barsController, barsController, reflowController);
        guidedNavigation.setReflowMode(reflowController.isReflowMode());

        // Called for its effect; the tracker is not kept, and onDestroy reaches it through the
        // static release.
        StatsTracker.getInstance(readerView, document, document.getIssueId());

        // Inflated with the frame as parent only for its layout parameters, not attached, then
        // added over the reader view at the right edge, centred vertically.
        ActionButtonsView actionButtons = (ActionButtonsView) getLayoutInflater().inflate(R.layout.afdpreader_action_buttons, readerFrame, false);
        readerFrame.addView(actionButtons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        new NotesController(this, document.getAnnotationsManager(), readerView, actionButtons);

        // Registered only here, so quit, toggle, clipping and gesture events sent before the
        // document opens do not reach this screen.
        DispatchListenersManager.getInstance().addListener(ReaderQuitListener.class, this);
        DispatchListenersManager.getInstance().addListener(ReaderEventListener.class, this);
        DispatchListenersManager.getInstance().addListener(ClippingRequestListener.class, this);
        DispatchListenersManager.getInstance().addListener(CatchGestureListener.class, this);

        // the location asked for, else the page the reader was left at (the first one when the
        // document keeps none)
        ReaderLocation location = (ReaderLocation) extras.getSerializable(IReaderFactory.READER_EXTRA_GO_TO_LOCATION);
        if (location != null) {
            readerView.goToLocation(location);
        } else {
            ReaderStateManager state = ReaderStateManager.getCurrent();
            readerView.goToArticlePage(state.getArticleIndex(), state.getPageIndex(), false);
        }
    }

    /**
     * Shows the message in an error dialog; the screen closes with it.
     */
    public void showFatalErrorDialog(String message) {
        // The Runnable runs when the dialog closes, and finish then reopens the parent reader of a
        // nested one, so an error in a nested reader returns to the reader it came from.
        DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getString(R.string.afdpreaderengine_dialog_title_error),
                message, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
    }

    public ReaderView getReaderView() {
        return readerView;
    }

    public GuidedNavigationController getReaderGuidedNavigation() {
        return guidedNavigation;
    }

    public ReflowController getReflowController() {
        return reflowController;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that arrives before openDocument has built the reader is dropped.
        if (readerView == null) {
            return;
        }
        // Any step can end the move: no data, no reader link for ExtraTargetId, or no scene with
        // that id leaves the page where it is. A found scene gives its article index and its index
        // inside the article.
        if (requestCode == REQUEST_REFLOW) {
            // the reflow article last shown, as the spread of the page reader's scene it links to
            String sceneId = data != null ? reflowController.findFirstReaderLinkTarget(data.getStringExtra("ExtraTargetId")) : null;
            Page scene = sceneId != null ? document.getScenes().get(sceneId) : null;
            if (scene != null) {
                readerView.goToArticlePage(scene.getArticleIndex(), scene.getIndexInArticle(), false);
            }
        } else if (readerView.handlesResultCode(requestCode)) {
            readerView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the gestures are enabled, so they are turned back on once per clipping
        // tool, not on every resume.
        if (clippingToolShown) {
            clippingToolShown = false;
            EventWellLayout.forContext(this).enableGestures();
        }
        // the page's elements hear of it (a photo taken meanwhile shows)
        if (readerView != null) {
            // Paired with releaseCurrentLayout in onPause; both are skipped while no document is
            // open.
            readerView.getPagerArticles().prepareCurrentLayout();
        }
    }

    @Override
    protected void onPause() {
        if (readerView != null) {
            readerView.getPagerArticles().releaseCurrentLayout();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (readerView != null) {
            // The auto-hide timer is cancelled first, so it cannot act on views about to be
            // released.
            barsController.cancelAutoHide();
            // a reader started since has stats of its own (StatsTracker.getInstance ended these)
            if (!readerView.isReplaced()) {
                StatsTracker.release();
            }
            readerView.releaseResources();
            SearchServiceManager.getInstance(this).unbindService();
        }
        super.onDestroy();
    }

    // ============================================================================================
    // What the reader's parts ask of its screen
    // ============================================================================================

    @Override
    public View createView(int id) {
        // The bookmark factory answers first; for an id it does not make, it returns null and the
        // menu bar builds its own item view from the document settings.
        View view = bookmarkViewFactory.createView(id);
        return view != null ? view : MenuBar.createItemView(this, id, document.getReaderSettings());
    }

    @Override
    public void onQuitCurrentReaderRequest() {
        finish();
    }

    @Override
    public void onQuitAllReadersRequest() {
        // Dropping the history entry makes finish close this screen without reopening the reader
        // it came from.
        extras.remove(IReaderFactory.READER_EXTRA_HISTORY_ENTRY);
        finish();
    }

    /**
     * A reader opened from another one (readModalAVE) opens that one again, at its page, as it closes.
     */
    @Override
    public void finish() {
        // The isFinishing check lets only the first finish call start the parent reader, so a
        // second call, such as a dialog closing after a quit, opens nothing more; the parent opens
        // in ReaderPrivateActivity at its saved path and location.
        DocumentHistoryEntry entry = (DocumentHistoryEntry) extras.getSerializable(IReaderFactory.READER_EXTRA_HISTORY_ENTRY);
        if (entry != null && !isFinishing()) {
            startActivity(new Intent(this, ReaderPrivateActivity.class).putExtra(IReaderFactory.READER_EXTRA_DOC_PATH, entry.getDocumentPath())
                    .putExtra(IReaderFactory.READER_EXTRA_GO_TO_LOCATION, entry.getLocation()));
        }
        super.finish();
    }

    /**
     * A reader opened from another one closes; the first one stays.
     */
    @Override
    public void onQuitNestedReadersRequest() {
        if (extras.containsKey(IReaderFactory.READER_EXTRA_HISTORY_ENTRY)) {
            finish();
        }
    }

    @Override
    public void toggleReaderUI() {
        barsController.showDefaultBars();
    }

    /**
     * A tap on the page (one no element of the page takes) shows or hides the bars.
     */
    @Override
    public void onCatchBeginGesture(LayoutContainer layoutContainer, GestureReceiver.GestureType type, GestureReceiver.Direction direction,
                                    Constants.Point screenPoint) {
        if (type == GestureReceiver.GestureType.SingleTapUpConfirmed) {
            barsController.showDefaultBars();
        }
    }

    @Override
    public void onCatchEndGesture(LayoutContainer layoutContainer, GestureReceiver.GestureType type, GestureReceiver.Direction direction) {
    }

    @Override
    public void requestClippingTool(Rect rect) {
        // Set before the tool starts, so the next onResume, when this screen is back in front,
        // turns the gestures on again.
        clippingToolShown = true;
        readerView.startClippingTool(rect);
    }

    /**
     * The bars hide on their own only while no page is moving.
     */
    @Override
    public boolean isReadyToHide() {
        return !readerView.isAnimationRunning();
    }

    @Override
    public void onBrowserBarStateTypeChanged(DisplayStateType displayStateType) {
        // nothing on this screen moves with the browse bar
    }

    @Override
    public void onBrowseBarArticleSelected(int articleIndex) {
        readerView.goToArticlePage(articleIndex, -1, true);
    }

    @Override
    public void onSearchResultSelected(ReaderLocation location) {
        readerView.goToLocation(location);
    }
}
