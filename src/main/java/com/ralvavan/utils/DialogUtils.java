/*
 * Shows alert dialogs built with AlertDialog.Builder and returns them already showing, so the
 * caller can dismiss them. Results come back through a Runnable or a SimpleQuestionListener,
 * together with an optional tag that is passed through unchanged so one listener can tell dialogs
 * apart. Every callback tolerates a null listener.
 */
package com.ralvavan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain alert dialogs.
 */
public class DialogUtils {

    /**
     * Each dialog reports at most one of the two methods. A button click dismisses the dialog
     * without cancelling it, while back or an outside touch cancels it.
     */
    public interface SimpleQuestionListener {

        /**
         * @param response true for the positive button
         * @param tag      the object given with the dialog
         */
        void dialogResponse(boolean response, Object tag);

        /**
         * The dialog was dismissed with no button (back key or outside touch).
         */
        void dialogCancelled(Object tag);
    }

    /**
     * A message with one OK button. onClose, if any, runs when the dialog goes away. An icon id of
     * 0 or less shows no icon.
     */
    public static AlertDialog showSimpleDialog(Context context, int iconId, String title, String message, final Runnable onClose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (iconId > 0) {
            builder.setIcon(iconId);
        }
        builder.setTitle(title);
        builder.setMessage(message);
        // A null click listener still closes the dialog, and the dismiss listener below then runs.
        builder.setPositiveButton(android.R.string.ok, null);
        // A dismiss listener fires however the dialog goes away: OK, back, outside touch or the
        // caller's dismiss. So onClose runs exactly once for any way of closing.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onClose != null) {
                    onClose.run();
                }
            }
        });
        return builder.show();
    }

    public static AlertDialog showSimpleQuestionDial(Context context, int iconId, String title, String message, String yes, String no,
            SimpleQuestionListener listener) {
        return showSimpleQuestionDial(context, iconId, title, message, yes, no, listener, null);
    }

    /**
     * A question with a positive button (yes) and, when no is not null, a negative one. The
     * listener, if any, is told which button was used, or that the dialog was cancelled, with tag.
     */
    public static AlertDialog showSimpleQuestionDial(Context context, int iconId, String title, String message, String yes, String no,
            final SimpleQuestionListener listener, final Object tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (iconId > 0) {
            builder.setIcon(iconId);
        }
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.dialogResponse(true, tag);
                }
            }
        });
        // With no negative button, back or an outside touch is the only way to decline, and it
        // reaches dialogCancelled.
        if (no != null) {
            builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.dialogResponse(false, tag);
                    }
                }
            });
        }
        // Cancel fires only for back or an outside touch. A dismiss called by the caller reaches
        // neither listener method.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.dialogCancelled(tag);
                }
            }
        });
        return builder.show();
    }
}
