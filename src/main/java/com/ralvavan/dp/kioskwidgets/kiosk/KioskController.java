/*
 * Keeps what every kiosk controller shares: the screen's context, the KioskKitController got for
 * it, and an optional dialog listener. Subclasses implement the four lifecycle calls and ask
 * questions through performShowInfoDialog, which sends them to the listener when one is set and
 * otherwise to showInfoDialog.
 */
package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.DialogUtils;

/**
 * Base of the kiosk's controllers: each works for a screen, over the KioskKitController, follows
 * the screen's lifecycle and asks its questions through the screen's dialog listener when it has
 * one, or else in a dialog of its own.
 */
public abstract class KioskController {

    /**
     * The context the controller was made with: the screen's, so its dialogs can be shown there.
     */
    protected Context _context;

    /**
     * Got once, in the constructor, from KioskKitController.getInstance with the same context.
     */
    protected KioskKitController _kkController;

    private KioskDialogListener _kioskDialogListener;

    public KioskController(Context context) {
        _context = context;
        _kkController = KioskKitController.getInstance(context);
    }

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onResume();

    public abstract void onPause();

    public void setKioskDialogListener(KioskDialogListener kioskDialogListener) {
        // Setting null brings back the controller's own dialog.
        _kioskDialogListener = kioskDialogListener;
    }

    /**
     * Asks the question through the dialog listener, or with {@link #showInfoDialog} when there is
     * none.
     */
    protected void performShowInfoDialog(int iconId, String title, String message,
            DialogUtils.SimpleQuestionListener simpleQuestionListener) {
        // The listener is read on each call, so one set later by initialize takes over the next
        // question.
        if (_kioskDialogListener != null) {
            _kioskDialogListener.showInfoDialog(iconId, title, message, simpleQuestionListener);
        } else {
            showInfoDialog(iconId, title, message, simpleQuestionListener);
        }
    }

    /**
     * Asks a yes or no question in a dialog of the controller's context.
     */
    protected void showInfoDialog(int iconId, String title, String message,
            DialogUtils.SimpleQuestionListener simpleQuestionListener) {
        // The buttons use this module's yes and no strings; the method is protected, so a subclass
        // can show its questions another way.
        DialogUtils.showSimpleQuestionDial(_context, iconId, title, message,
                _context.getString(R.string.yes), _context.getString(R.string.no), simpleQuestionListener);
    }
}
