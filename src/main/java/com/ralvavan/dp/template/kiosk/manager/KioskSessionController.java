/*
 * Keeps one process-wide session object, created lazily by getInstance and dropped by
 * onUpdateFinished. The handler given to setCallback lives only as long as that object. Both
 * static methods synchronize on the class, so a reset can't interleave with a creation.
 */
package com.ralvavan.dp.template.kiosk.manager;

import android.content.Context;

/**
 * The kiosk's session in this process: the handler of the issues opened from its screens. A new
 * session starts once the application's update (its start) is finished.
 */
public class KioskSessionController {

    private static KioskSessionController instance;

    private IssueGridClickHandler callback;

    public static synchronized KioskSessionController getInstance(Context context) {
        if (instance == null) {
            instance = new KioskSessionController();
        }
        return instance;
    }

    /**
     * Ends the previous session: the next getInstance starts a new one, with no handler.
     */
    public static synchronized void onUpdateFinished() {
        // References obtained before the reset still work, but getInstance no longer returns them.
        instance = null;
    }

    public void setCallback(IssueGridClickHandler callback) {
        this.callback = callback;
    }
}
