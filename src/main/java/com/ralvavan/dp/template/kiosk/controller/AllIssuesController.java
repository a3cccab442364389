/*
 * Works as a process-wide singleton that turns the KioskKit controller's issues into IssueKiosk
 * objects for one listening screen. A screen's onStart registers it with the kit controller on the
 * first start and asks for every title's issues. Title, login and issue-list events then feed back
 * into requestIssues or notifyIssuesUpdated. Every change rebuilds the whole list from the kit's
 * issues and carries each source's download, cancel, delete and progress state over by issue and
 * source id. For that reason, state is always set on the current copy found through findSource.
 * Downloads and deletions go through ZaveDownloadManager, keyed by source id.
 */
package com.ralvavan.dp.template.kiosk.controller;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.template.kiosk.ReaderLauncher;
import com.ralvavan.dp.template.kiosk.support.KioskStatsTracker;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZavePart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The kiosk's issues, for the screen that works with them: it asks the server the issues of every
 * title (once the titles or the user change too), tells the screen's listener of them, and runs
 * what the user does with an issue: buy, download or cancel the download of one of its sources,
 * delete its packages, read it. A source's package is the zave of the source's id.
 */
public class AllIssuesController extends IssueController implements KioskKitControllerListener, KioskKitTitlesListener {

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls build
     * only one controller.
     */
    private static AllIssuesController instance;

    /**
     * The last built list; null until first read, then returned unchanged by getIssueKioskList
     * until notifyIssuesUpdated rebuilds it.
     */
    private List<IssueKiosk> issueKiosks;

    /**
     * The titles whose issues are asked and not yet given.
     */
    private final Set<String> pendingTitles = new HashSet<String>();
    /**
     * False until the first requestIssues, so areAllIssuesUpdated cannot report true before
     * anything was asked for.
     */
    private boolean issuesRequested;

    /**
     * The screens started: the controller follows the kiosk while one is.
     */
    private int startCount;

    public static synchronized AllIssuesController getInstance(Context context) {
        if (instance == null) {
            // The first caller's context builds the controller, and later callers' contexts are
            // ignored here.
            instance = new AllIssuesController(context);
        }
        return instance;
    }

    private AllIssuesController(Context context) {
        super(context);
    }

    /**
     * The context is the screen's: the controller's dialogs and purchases are shown there.
     */
    @Override
    public void initialize(Context context, IssueControllerListener issueControllerListener, KioskDialogListener kioskDialogListener) {
        // The screen's context replaces the one the singleton was built with, so later IssueKiosk
        // builds and zave lookups use it.
        _context = context;
        super.initialize(context, issueControllerListener, kioskDialogListener);
    }

    @Override
    public void onStart() {
        // Post-increment: only the 0-to-1 change registers, so a second started screen does not
        // add the listeners twice; every start still asks for the issues.
        if (startCount++ == 0) {
            _kkController.addKioskKitControllerListener(this);
            _kkController.addKioskKitTitlesListener(this);
        }
        requestIssues();
    }

    @Override
    public void onStop() {
        // The guard keeps the count from going below zero on an unmatched stop, and only the last
        // stop unregisters. For example, start, start, stop leaves 1, and the listeners stay.
        if (startCount > 0 && --startCount == 0) {
            _kkController.removeKioskKitControllerListener(this);
            _kkController.removeKioskKitTitlesListener(this);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * Asks the issues of every cached title; each title's answer updates the issues.
     */
    public void requestIssues() {
        issuesRequested = true;
        // Only titles the kit controller already holds are asked for; with none cached, nothing is
        // pending and areAllIssuesUpdated is true at once.
        for (Title title : _kkController.getTitles()) {
            final String titleId = title.getId();
            // Added before the request, so a callback that answers synchronously still finds the
            // id and removes it.
            pendingTitles.add(titleId);
            _kkController.requestIssuesForTitleWithId(titleId, new KioskKitIssuesListener() {
                @Override
                public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                    pendingTitles.remove(titleId);
                    // NoError and NoIssuesError count as success; any other error is reported, yet
                    // the list is still rebuilt from what the kit holds.
                    if (error.getType() != ConnectionError.ConnectionErrorType.NoError
                            && error.getType() != ConnectionError.ConnectionErrorType.NoIssuesError
                            && _issueControllerListener != null) {
                        _issueControllerListener.onIssuesErrorOccurred(error);
                    }
                    notifyIssuesUpdated();
                }
            }, false);
        }
    }

    /**
     * @return true once the issues of every title have been given since they were asked
     */
    public boolean areAllIssuesUpdated() {
        // With two titles asked for and one answered, this gives false; after the second answer it
        // gives true, even if both answers were errors.
        return issuesRequested && pendingTitles.isEmpty();
    }

    /**
     * @return the cached issues
     */
    public List<IssueKiosk> getIssueKioskList() {
        if (issueKiosks == null) {
            // Built on first read; with no previous list nothing is carried over, so every source
            // starts in its default state.
            issueKiosks = buildIssueKiosks();
        }
        return issueKiosks;
    }

    /**
     * @return the issues of the store: all the cached issues
     */
    public List<IssueKiosk> getAvailableIssues() {
        // A copy, so callers can change it without touching the cached list.
        return new ArrayList<IssueKiosk>(getIssueKioskList());
    }

    /**
     * @return the issues of the library: the acquired and the free ones
     */
    public List<IssueKiosk> getAcquiredIssues() {
        List<IssueKiosk> acquired = new ArrayList<IssueKiosk>();
        for (IssueKiosk issue : getIssueKioskList()) {
            // Free issues belong to the library even when they were never acquired.
            if (issue.isAcquired() || issue.isFree()) {
                acquired.add(issue);
            }
        }
        return acquired;
    }

    @Override
    public IssueKiosk getIssueKiosk(String issueId) {
        for (IssueKiosk issue : getIssueKioskList()) {
            // Linear scan over the cached list; the first matching id wins, and an id that is
            // missing gives null.
            if (issue.getId().equals(issueId)) {
                return issue;
            }
        }
        return null;
    }

    /**
     * Opens the source in the reader: the document is the folder its zave was unzipped into. The
     * reader gets the annotation and education data the login gave, for its cloud sync and its
     * quiz reports, and the signed-in user, whose notes and quiz results they are.
     */
    @Override
    public void read(Activity activity, IssueKiosk issue, String sourceId, Map<String, Object> extras) {
        // The caller's extras are copied, so the keys added below stay out of the caller's map; a
        // null map starts empty.
        Map<String, Object> readerExtras = extras != null ? new HashMap<String, Object>(extras) : new HashMap<String, Object>();
        if (_kkController.getAnnotationData() != null) {
            readerExtras.put("READER_EXTRA_ANNOTATION_DATA", _kkController.getAnnotationData());
        }
        if (_kkController.getEducationData() != null) {
            readerExtras.put("READER_EXTRA_EDUCATION_DATA", _kkController.getEducationData());
        }
        // User data is added only for a linked account, while annotation and education data are
        // added whenever they are present.
        if (_kkController.isLinked()) {
            readerExtras.put("READER_EXTRA_USER_DATA", _kkController.getUserData());
        }
        // The zave path is looked up by the same source id the download used, so the reader opens
        // the folder that download produced.
        ReaderLauncher.startReader(activity, issue, sourceId, sourceId, ZaveDownloadManager.getInstance(_context).getZavePath(sourceId), readerExtras);
    }

    /**
     * Downloads the source's package, telling the listener of its progress.
     */
    public void download(Context context, final IssueKiosk issue, final String sourceId) {
        SourceKiosk source = findSource(issue, sourceId);
        // An unknown source id ends here, with no state change and no notification.
        if (source == null) {
            return;
        }
        // Marked as started and published before any request, so the screen shows the download at
        // once.
        source.setDownloadStarted(true);
        notifyIssuesUpdated();
        // CONTENT sources first ask the server for a URL and parts; other types download from the
        // source's own URL with no parts.
        if (source.getType() == SourceInfo.SourceType.CONTENT) {
            _kkController.requestSourceForIssue(issue.getId(), null, new SourceIssueListener() {
                @Override
                public void onIssueSourceFinished(String issueId, String url, String sourceIssueId, String kind, ConnectionError error,
                        List<ZavePart> zaveParts) {
                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                        downloadZave(issue, sourceId, url, zaveParts);
                    } else {
                        // Cleared on the current copy, because the list may have been rebuilt
                        // while the request was pending.
                        findSource(issue, sourceId).setDownloadStarted(false);
                        if (_issueControllerListener != null) {
                            _issueControllerListener.onIssuesErrorOccurred(error);
                        }
                        notifyIssuesUpdated();
                    }
                }
            });
        } else {
            downloadZave(issue, sourceId, source.getUrl(), null);
        }
    }

    /**
     * The issues are read again on each step, so the state is set on the source as it is now.
     */
    private void downloadZave(final IssueKiosk issue, final String sourceId, String url, List<ZavePart> parts) {
        ZaveDownloadManager.getInstance(_context).download(sourceId, url, parts, new ZaveDownloadManager.ZaveDownloadListener() {
            @Override
            public void onZaveDownloadProgress(String zaveId, int globalProgress, int firstPartProgress) {
                // The progress set here is what the rebuild inside notifyIssuesUpdated carries
                // into the new list.
                findSource(issue, sourceId).setDownloadProgress(globalProgress, firstPartProgress);
                notifyIssuesUpdated();
            }

            @Override
            public void onZaveDownloadCompleted(String zaveId, String path) {
                // Completion clears only the started flag; the last progress values stay on the
                // source.
                findSource(issue, sourceId).setDownloadStarted(false);
                notifyIssuesUpdated();
            }

            @Override
            public void onZaveDownloadFailed(String zaveId, Exception error) {
                SourceKiosk source = findSource(issue, sourceId);
                source.setDownloadStarted(false);
                source.setDownloadCancelling(false);
                notifyIssuesUpdated();
            }
        });
    }

    /**
     * Stops the source's download; what was unzipped is removed.
     */
    public void cancelDownload(Context context, IssueKiosk issue, String sourceId) {
        SourceKiosk source = findSource(issue, sourceId);
        if (source != null) {
            // The cancelling flag is set and published before the manager is asked to cancel.
            source.setDownloadCancelling(true);
            notifyIssuesUpdated();
            ZaveDownloadManager.getInstance(_context).cancel(sourceId);
        }
    }

    /**
     * Removes the packages of the issue's sources.
     */
    public void deleteZaves(final IssueKiosk issue) {
        final List<String> sourceIds = new ArrayList<String>();
        for (SourceKiosk source : issue.getSourceKiosks()) {
            sourceIds.add(source.getId());
            // Each source is marked as deleting on its current copy before the background work
            // starts, and the list is published once for all of them.
            findSource(issue, source.getId()).setDeleting(true);
        }
        notifyIssuesUpdated();
        // The deletions run off the main thread; onPostExecute runs back on it, then clears the
        // flags and publishes again.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The ids were copied beforehand, so this loop does not read the issue objects
                // that the main thread keeps rebuilding.
                for (String sourceId : sourceIds) {
                    ZaveDownloadManager.getInstance(_context).deleteZave(sourceId);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                for (String sourceId : sourceIds) {
                    findSource(issue, sourceId).setDeleting(false);
                }
                notifyIssuesUpdated();
            }
        }.execute();
    }

    /**
     * Buys the issue in the store (a free one is added to the user's issues); the user's touches are
     * locked until the purchase ends.
     */
    public void buy(final Activity activity, final IssueKiosk issue) {
        if (_issueControllerListener != null) {
            // Locked before the purchase starts; endPurchase unlocks it for both outcomes.
            _issueControllerListener.onLockUserInterface(true);
        }
        _kkController.buyIssue(activity, issue, new KioskKitPurchaseListener() {
            @Override
            public void onPurchaseCompleted(String receipt, String productId) {
                KioskStatsTracker.getInstance(activity).buyIssue(activity, issue, receipt);
                endPurchase(null);
            }

            @Override
            public void onPurchaseFailed(String receipt, ConnectionError error, boolean canContinueToReceiveTransactions) {
                KioskStatsTracker.getInstance(activity).cancelIssueBuy(activity, issue, receipt);
                endPurchase(error);
            }
        });
    }

    private void endPurchase(ConnectionError error) {
        if (_issueControllerListener != null) {
            _issueControllerListener.onLockUserInterface(false);
            // A cancel by the user unlocks the screen and refreshes the list, but shows no error.
            if (error != null && error.getType() != ConnectionError.ConnectionErrorType.UserCancelNoError) {
                _issueControllerListener.onIssuesErrorOccurred(error);
            }
        }
        notifyIssuesUpdated();
    }

    private SourceKiosk findSource(IssueKiosk issue, String sourceId) {
        IssueKiosk current = getIssueKiosk(issue.getId());
        // The issue's copy in the cached list is preferred, so state lands where the next rebuild
        // carries it over; an issue that is no longer cached falls back to the object given.
        return (current != null ? current : issue).getSourceKiosk(sourceId);
    }

    /**
     * Reads the cached issues again, keeping the state of their sources, and tells the listener.
     */
    private void notifyIssuesUpdated() {
        // The list is always rebuilt before notifying, so the listener gets one built from the
        // kit's current issues.
        issueKiosks = buildIssueKiosks();
        if (_issueControllerListener != null) {
            _issueControllerListener.onIssuesUpdated(issueKiosks);
        }
    }

    private List<IssueKiosk> buildIssueKiosks() {
        List<IssueKiosk> previous = issueKiosks;
        List<IssueKiosk> result = new ArrayList<IssueKiosk>();
        for (Issue issue : _kkController.getAllIssues()) {
            IssueKiosk issueKiosk = new IssueKiosk(_context, issue);
            if (previous != null) {
                // Matched by issue id against the previous list: a new issue keeps its default
                // source state, and issues gone from the kit drop out of the result.
                for (IssueKiosk old : previous) {
                    if (old.getId().equals(issueKiosk.getId())) {
                        for (SourceKiosk source : issueKiosk.getSourceKiosks()) {
                            SourceKiosk oldSource = old.getSourceKiosk(source.getId());
                            // Only sources present in both builds are carried over; a new source
                            // starts clean.
                            if (oldSource != null) {
                                source.setDownloadStarted(oldSource.isDownloadStarted());
                                source.setDownloadCancelling(oldSource.isDownloadCancelling());
                                source.setDeleting(oldSource.isDeleting());
                                source.setDownloadProgress(oldSource.getGlobalDownloadProgress(), oldSource.getFirstPartDownloadProgress());
                            }
                        }
                    }
                }
            }
            result.add(issueKiosk);
        }
        return result;
    }

    @Override
    public void onTitlesUpdated(KioskKitController controller) {
        // A titles update and a finished login both ask for every title's issues again.
        requestIssues();
    }

    @Override
    public void onLoginCompleted(KioskKitController controller) {
        requestIssues();
    }

    @Override
    public void onLoginFailed(KioskKitController controller, ConnectionError error) {
    }

    @Override
    public void onError(KioskKitController controller, ConnectionError error) {
        if (_issueControllerListener != null) {
            _issueControllerListener.onIssuesErrorOccurred(error);
        }
    }

    @Override
    public void onIssueListUpdated(KioskKitController controller) {
        // List and content updates only rebuild from the kit's cache, without asking the server.
        notifyIssuesUpdated();
    }

    @Override
    public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
        notifyIssuesUpdated();
    }

    /**
     * The issues the user no longer has: their packages are removed.
     */
    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {
        // Each issue is wrapped in a new IssueKiosk; findSource still sets the deleting flags on
        // the cached copy when one exists, so they show on the shelf.
        for (Issue issue : issues) {
            deleteZaves(new IssueKiosk(_context, issue));
        }
    }
}
