/*
 * A ProgressDialog set to the horizontal style at construction. setVisibilityToProgressBar finds
 * the bar by the platform's progress id and, while the bar is hidden, removes the percent text.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import java.text.NumberFormat;

/**
 * A progress dialog with a horizontal bar that can be hidden, leaving the message alone.
 */
public class KioskProgressDialog extends ProgressDialog {

    public KioskProgressDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    /**
     * Shows or hides the bar and its percentage; call once the dialog is shown.
     *
     * @param visibility View.VISIBLE, View.INVISIBLE or View.GONE
     */
    public void setVisibilityToProgressBar(int visibility) {
        // The bar exists only once the dialog has built its layout, which happens when it is
        // shown.
        findViewById(android.R.id.progress).setVisibility(visibility);
        // A null format removes the percentage text; making the bar visible again restores a
        // percent format.
        setProgressPercentFormat(visibility == View.VISIBLE ? NumberFormat.getPercentInstance() : null);
    }
}
