package com.ralvavan.dp.kioskwidgets.issues;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;

import java.util.List;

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

    public IssueController(Context context) {
        super(context);
    }

    /**
     * The source of the type to use for the issue: its last multi-part source of that type, or
     * else its last source of that type.
     *
     * @return the source, or null for no issue or an issue with no source of that type
     */
    public static SourceKiosk getBestSource(Context context, IssueKiosk issue, SourceInfo.SourceType type) {
        SourceKiosk best = null;
        if (issue != null) {
            for (SourceKiosk source : issue.getSourceKiosks()) {
                if (source.getType() == type && (best == null || best.getKind() != SourceInfo.SourceKind.MULTI_PART
                        || source.getKind() == SourceInfo.SourceKind.MULTI_PART)) {
                    best = source;
                }
            }
        }
        return best;
    }
}
