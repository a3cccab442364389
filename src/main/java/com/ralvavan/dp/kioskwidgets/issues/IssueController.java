/*
 * Holds, for subclasses, the listener of the screen they work for, and declares the issue lookup
 * and the reading they must give; the dialog side comes from KioskController. initialize hands
 * both listeners over in one call, replacing a previous screen's, and the static getBestSource
 * picks which of an issue's sources to open.
 */
package com.ralvavan.dp.kioskwidgets.issues;

import android.app.Activity;
import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;

import java.util.List;
import java.util.Map;

/**
 * Base of the controllers of the kiosk's issues: they tell their screen of the issues and of what
 * the user does with them.
 */
public abstract class IssueController extends KioskController {

    /**
     * Told by an issues' controller.
     */
    public interface IssueControllerListener {

        void onIssuesUpdated(List<IssueKiosk> issues);

        void onIssuesErrorOccurred(ConnectionError error);

        /**
         * @param lock true when the user's touches must be locked until a call with false
         */
        void onLockUserInterface(boolean lock);
    }

    /**
     * Set by initialize or setIssuesControllerListener; null until then.
     */
    protected IssueControllerListener _issueControllerListener;

    public IssueController(Context context) {
        super(context);
    }

    /**
     * Sets the screen the controller works for: its listener and its dialog listener replace the
     * previous screen's.
     */
    public void initialize(Context context, IssueControllerListener issueControllerListener, KioskDialogListener kioskDialogListener) {
        // Both setters only replace references; nothing is called on the old listeners.
        setIssuesControllerListener(issueControllerListener);
        setKioskDialogListener(kioskDialogListener);
    }

    public void setIssuesControllerListener(IssueControllerListener issueControllerListener) {
        _issueControllerListener = issueControllerListener;
    }

    /**
     * @return the issue of the id, or null when the controller has none
     */
    public abstract IssueKiosk getIssueKiosk(String issueId);

    /**
     * Opens the issue's source in the reader.
     *
     * @param extras the reader's extras (a location to open, the user's data...), or null
     */
    public abstract void read(Activity activity, IssueKiosk issue, String sourceId, Map<String, Object> extras);

    /**
     * The source of the type to use for the issue: its last multi-part source of that type, or
     * else its last source of that type.
     *
     * @return the source, or null for no issue or an issue with no source of that type
     */
    public static SourceKiosk getBestSource(Context context, IssueKiosk issue, SourceInfo.SourceType type) {
        SourceKiosk best = null;
        // A null issue gives null without a loop.
        if (issue != null) {
            for (SourceKiosk source : issue.getSourceKiosks()) {
                // A source of the type replaces the best so far unless the best is multi-part and
                // it isn't. Example: single S1, multi M1, single S2, multi M2 gives S1, then M1,
                // skips S2, then M2, so M2 wins; with singles S1 and S2 only, S2 wins.
                if (source.getType() == type && (best == null || best.getKind() != SourceInfo.SourceKind.MULTI_PART
                        || source.getKind() == SourceInfo.SourceKind.MULTI_PART)) {
                    best = source;
                }
            }
        }
        return best;
    }
}
