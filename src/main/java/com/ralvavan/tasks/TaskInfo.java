/*
 * Passive set of display settings for one task's notification, split into images and one group per
 * state: progressing, success, cancel and exception. Each setter assigns its whole group at once
 * and nothing is validated, so unset strings, intents, bitmaps and the sound stay null and the
 * icons stay 0.
 */
package com.ralvavan.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * What the notification of a task shows while it runs and when it succeeds, is cancelled or
 * fails: icons, titles, texts and the intents a tap opens.
 */
public class TaskInfo {

    /**
     * Icon fields are int values, 0 until setImages is called; the Bitmaps are kept as the given
     * objects, not copies.
     */
    private int _icon;
    private Bitmap _largeIcon;
    private Bitmap _successLargeIcon;
    private int _smallIcon;

    private String _progressingTitle;
    private String _progressingText;
    private Intent _progressingIntent;

    private String _successTitle;
    private String _successText;
    private Intent _successIntent;
    private Uri _successSound;
    private String _successTickerTitle;
    private String _successTickerText;

    private String _cancelTitle;
    private String _cancelText;
    private Intent _cancelIntent;

    private String _exceptionTitle;
    private String _exceptionText;

    /**
     * Replaces all four images together; pass the current values to change only one.
     */
    public void setImages(int icon, Bitmap largeIcon, Bitmap successLargeIcon, int smallIcon) {
        _icon = icon;
        _largeIcon = largeIcon;
        _successLargeIcon = successLargeIcon;
        _smallIcon = smallIcon;
    }

    /**
     * Overwrites title, text and intent together, so a null argument clears an earlier value.
     */
    public void setProgressing(String title, String text, Intent intent) {
        _progressingTitle = title;
        _progressingText = text;
        _progressingIntent = intent;
    }

    /**
     * The sound and the two ticker strings exist for the success state only; no other group has
     * them.
     */
    public void setSuccess(String title, String text, Intent intent, Uri sound, String tickerTitle, String tickerText) {
        _successTitle = title;
        _successText = text;
        _successIntent = intent;
        _successSound = sound;
        _successTickerTitle = tickerTitle;
        _successTickerText = tickerText;
    }

    public void setCancel(String title, String text, Intent intent) {
        _cancelTitle = title;
        _cancelText = text;
        _cancelIntent = intent;
    }

    /**
     * The exception group has no intent, unlike the other three states.
     */
    public void setException(String title, String text) {
        _exceptionTitle = title;
        _exceptionText = text;
    }

    public int getIcon() {
        return _icon;
    }

    public Bitmap getLargeIcon() {
        return _largeIcon;
    }

    public Bitmap getSuccessLargeIcon() {
        return _successLargeIcon;
    }

    public int getSmallIcon() {
        return _smallIcon;
    }

    public String getProgressingTitle() {
        return _progressingTitle;
    }

    public String getProgressingText() {
        return _progressingText;
    }

    public Intent getProgressingIntent() {
        return _progressingIntent;
    }

    public String getSuccessTitle() {
        return _successTitle;
    }

    public String getSuccessText() {
        return _successText;
    }

    public Intent getSuccessIntent() {
        return _successIntent;
    }

    public Uri getSuccessSound() {
        return _successSound;
    }

    public String getSuccessTickerTitle() {
        return _successTickerTitle;
    }

    public String getSuccessTickerText() {
        return _successTickerText;
    }

    public String getCancelTitle() {
        return _cancelTitle;
    }

    public String getCancelText() {
        return _cancelText;
    }

    public Intent getCancelIntent() {
        return _cancelIntent;
    }

    public String getExceptionTitle() {
        return _exceptionTitle;
    }

    public String getExceptionText() {
        return _exceptionText;
    }
}
