/*
 * Lets a screen take over a kiosk controller's yes-or-no questions, which the controller then
 * sends here in place of its own dialog, with the listener that expects the answer.
 */
package com.ralvavan.dp.kioskwidgets.kiosk;

import com.ralvavan.utils.DialogUtils;

/**
 * Shows, for a kiosk controller, the questions it asks the user; a screen that sets itself as the
 * controller's dialog listener shows them its own way.
 */
public interface KioskDialogListener {

    void showInfoDialog(int iconId, String title, String message, DialogUtils.SimpleQuestionListener simpleQuestionListener);
}
