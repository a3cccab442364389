/*
 * A page cell view that turns user actions on one issue into read, download, preview, buy, cancel
 * and delete calls on a shared AllIssuesController. Each constructor gets the controller for this
 * context, initializes it with this view, and registers this view as its own IssueViewListener, so
 * cell events come back into the on...Requested methods. onIssueClicked picks one action from the
 * state of the best content and preview sources, external storage and connectivity. Read,
 * download, preview and delete also record an event with KioskStatsTracker first. Controller
 * callbacks refresh the shown issue from an updated list and lock or unlock touch input.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;
import com.ralvavan.dp.template.kiosk.support.KioskStatsTracker;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePageCellView;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;

import java.util.List;
import java.util.Map;

import net.grupovox.cbo.R;

/**
 * Customization of {@link IssuePageCellView}, allowing to display correctly
 * issue as a page element, and giving the ability to execute all kind of
 * actions.
 *
 */
public class IssueDetailLayout extends IssuePageCellView implements IssueController.IssueControllerListener, IssueView.IssueViewListener {

    /**
     * Set in every constructor from AllIssuesController.getInstance; every action in this view
     * goes through it.
     */
    AllIssuesController actionManager;
    /**
     * Passed only to content reads; preview reads pass null instead. Stays null until
     * setReaderExtras is called.
     */
    Map<String, Object> readerExtras;

    /**
     * Constructor
     * 
     * @param context
     *            Context.
     */
    public IssueDetailLayout(Context context) {
        super(context);
        actionManager = AllIssuesController.getInstance(getContext());
        // Initialization must follow getInstance and come before any action method runs, since
        // those call the controller directly.
        actionManager.initialize(getContext(), this, null);
        setIssueViewListener(this);
    }

    /**
     * Constructor
     * 
     * @param context
     *            Context.
     * @param attrs
     *            Attributes.
     */
    public IssueDetailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        actionManager = AllIssuesController.getInstance(getContext());
        actionManager.initialize(getContext(), this, null);
        setIssueViewListener(this);
    }

    /**
     * Constructor
     * 
     * @param context
     *            Context.
     * @param attrs
     *            Attributes.
     * @param defStyle
     *            Style.
     */
    public IssueDetailLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        actionManager = AllIssuesController.getInstance(getContext());
        actionManager.initialize(getContext(), this, null);
        setIssueViewListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReadRequested(IssueKiosk issue) {
        // When the issue has no content source, nothing happens and no read is tracked.
        SourceKiosk source = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.CONTENT);
        if (source != null) {
            KioskStatsTracker.getInstance(getContext()).readIssue(getContext(), issue);

            // The view's context must be an Activity or this cast throws ClassCastException; the
            // same holds for buy and delete.
            actionManager.read((Activity) getContext(), issue, source.getId(), readerExtras);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDownloadRequested(IssueKiosk issue) {
        SourceKiosk source = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.CONTENT);
        if (source != null) {
            KioskStatsTracker.getInstance(getContext()).downloadIssue(getContext(), issue);
            actionManager.download(getContext(), issue, source.getId());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancelDownloadRequested(IssueKiosk issue) {
        // Both sources are looked up so the user can cancel whichever one is downloading.
        SourceKiosk source = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.CONTENT);
        SourceKiosk preview = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.PREVIEW);

        // A content download is checked before a preview download, so only one cancel dialog
        // appears; if neither is downloading, nothing happens.
        if (source != null && source.isDownloading()) {
            confirmCancelDownload(issue, source.getId());
        } else if (preview != null && preview.isDownloading()) {
            confirmCancelDownload(issue, preview.getId());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onIssueClicked(IssueKiosk issue) {
        boolean connected = Internet.checkInternetConnection(getContext());
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only or removed storage blocks every content action
        // below.
        boolean storageMounted = state.equals(Environment.MEDIA_MOUNTED);

        SourceKiosk sourceContent = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.CONTENT);
        SourceKiosk sourcePreview = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.PREVIEW);

        // A downloading preview takes precedence over the content source
        if (sourcePreview != null && sourcePreview.isDownloading()) {
            // Open the preview if it is already readable, else offer to cancel
            // its download
            if (sourcePreview.isReadable())
                onPreviewRequested(issue);
            else
                onCancelDownloadRequested(issue);

        } else {
            // With storage unmounted or no content source, a click does nothing, even for an
            // already readable issue.
            if (sourceContent != null && storageMounted) {
                if (sourceContent.isReadable()) {
                    onReadRequested(issue);
                } else if (sourceContent.isDownloading()) {
                    onCancelDownloadRequested(issue);
                } else if (issue.isAcquired() && connected) {
                    onDownloadRequested(issue);
                } else if (connected) {
                    onBuyRequested(issue);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuyRequested(IssueKiosk issue) {
        actionManager.buy((Activity) getContext(), issue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPreviewRequested(IssueKiosk issue) {
        SourceKiosk source = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.PREVIEW);
        if (source != null) {
            // A readable preview opens with null extras; a preview that is neither readable nor
            // downloading starts its download; one already downloading is left alone.
            if (source.isReadable()) {
                KioskStatsTracker.getInstance(getContext()).trackReadPreview(getContext(), issue);
                actionManager.read((Activity) getContext(), issue, source.getId(), null);
            } else if (!source.isDownloading()) {
                KioskStatsTracker.getInstance(getContext()).trackDownloadPreview(getContext(), issue);
                actionManager.download(getContext(), issue, source.getId());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeleteRequested(IssueKiosk issue) {
        // Tracking happens before the controller removes the issue's data.
        KioskStatsTracker.getInstance((Activity) getContext()).removeIssue(getContext(), issue);

        actionManager.deleteZaves(issue);

    }

    /**
     * Shows a yes/no warning dialog; only a yes answer calls cancelDownload with the chosen source
     * id. No or dismissal leaves the download running. The parameters are final so the anonymous
     * listener can capture them.
     */
    private void confirmCancelDownload(final IssueKiosk issue, final String sourceId) {
        DialogUtils.showSimpleQuestionDial(getContext(), android.R.drawable.ic_dialog_alert, getContext().getResources().getString(R.string.afdptek_dialog_title_warning),
                getContext().getResources().getString(R.string.afdptek_dialog_text_cancel_download), getContext().getResources().getString(android.R.string.yes),
                getContext().getResources().getString(android.R.string.no), new DialogUtils.SimpleQuestionListener() {
                    @Override
                    public void dialogResponse(boolean response, Object object) {
                        if (response) {
                            actionManager.cancelDownload(getContext(), issue, sourceId);
                        }
                    }

                    @Override
                    public void dialogCancelled(Object object) {

                    }
                });
    }

    @Override
    public void onIssuesUpdated(List<IssueKiosk> list) {
        if (!actionManager.areAllIssuesUpdated() && !list.isEmpty()) {
        }

        // The result is null when this view holds no issue or the list has none with the same id;
        // refreshIssue then leaves the view as it is.
        IssueKiosk updatedIssue = findMatchingIssue(list);
        refreshIssue(updatedIssue);
    }

    private void refreshIssue(IssueKiosk updatedIssue) {
        if (updatedIssue != null) {
            setIssueData(updatedIssue);
        }
    }

    /**
     * Linear scan comparing ids with equals; with duplicate ids the first match in list order is
     * returned. Returns null when the view holds no issue or the list is null.
     */
    private IssueKiosk findMatchingIssue(List<IssueKiosk> list) {
        if (issue != null && list != null) {
            for (IssueKiosk currentIssue : list) {
                if (currentIssue.getId().equals(issue.getId())) {
                    return currentIssue;
                }
            }
        }

        return null;

    }

    @Override
    public void onIssuesErrorOccurred(ConnectionError error) {

    }

    @Override
    public void onLockUserInterface(boolean lock) {
        // The TouchLocker singleton is shared, so the lock applies beyond this view until a
        // matching unlock call.
        if (lock) {
            TouchLocker.getInstance().lock();
        } else {
            TouchLocker.getInstance().unlock();
        }
    }

    public Map<String, Object> getReaderExtras() {
        return readerExtras;
    }

    /**
     * Affects only content reads started after this call; an already opened reader is unchanged.
     */
    public void setReaderExtras(Map<String, Object> readerExtras) {
        this.readerExtras = readerExtras;
    }
}
