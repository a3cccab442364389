/*
 * Shared base that filters touch dispatch for every kiosk screen through one global lock.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;

import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;

/**
 * Base of the kiosk's screens: an activity with the support action bar, which ignores the user's
 * touches while the TouchLocker is locked.
 */
public abstract class KioskBaseActivity extends ActionBarActivity {

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true without calling super marks the event consumed, so no view sees it while
        // the lock is on.
        return TouchLocker.getInstance().isLocked() || super.dispatchTouchEvent(ev);
    }
}
