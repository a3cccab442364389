/*
 * Implements the queue view as one notification whose content is rebuilt on each getNotification
 * from the last values setProgress stored. setProgress only keeps the percentage and composes the
 * text; nothing is posted here, the presenter does that with the id and the built notification.
 */
package com.ralvavan.tasks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * An ongoing notification with a progress bar: the title, and the text of the running task
 * followed by its rank ("Download... (2/3)").
 */
public class TasksManagerNotifView implements ITasksManagerView {

    static final String CHANNEL_ID = "tasks";
    /**
     * Fixed, so every post replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 0x7A5C;

    private final Context _context;
    private final int _icon;
    private final String _title;
    private final String _text;
    private final PendingIntent _intent;

    private int _progress;
    private String _currentText;

    public TasksManagerNotifView(Context context, int icon, String title, String text, PendingIntent intent) {
        _context = context;
        _icon = icon;
        _title = title;
        _text = text;
        _intent = intent;
        _currentText = text;
    }

    @Override
    public void setProgress(Task<?, ?, ?> task, int progress, int taskIndex, int taskCount, String text) {
        _progress = progress;
        // Null or empty text falls back to the constructor text, and with taskCount 0 no rank is
        // appended. Example: text "Sync", index 1, count 2 gives "Sync (1/2)".
        String shown = text == null || text.length() == 0 ? _text : text;
        _currentText = taskCount > 0 ? shown + " (" + taskIndex + "/" + taskCount + ")" : shown;
    }

    @Override
    public int getId() {
        return NOTIFICATION_ID;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Notification getNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android 8 and later the channel is created once, named after the title with low
            // importance, and later calls reuse it.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, _title, NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(_context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(_context);
        }
        // A determinate bar out of 100; ongoing keeps it from being swiped away, and
        // only-alert-once keeps repeated posts under the same id silent.
        builder.setSmallIcon(_icon)
            .setContentTitle(_title)
            .setContentText(_currentText)
            .setProgress(100, _progress, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true);
        if (_intent != null) {
            builder.setContentIntent(_intent);
        }
        return builder.build();
    }
}
