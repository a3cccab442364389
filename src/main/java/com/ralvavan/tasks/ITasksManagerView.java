/*
 * setProgress receives the state of the whole queue; the presenter then posts getNotification
 * under getId, which must stay the same so each post replaces the previous one.
 */
package com.ralvavan.tasks;

import android.app.Notification;

/**
 * The notification that shows the progress of a TasksManager's tasks.
 */
public interface ITasksManagerView {

    /**
     * @param task      the task reporting
     * @param progress  its percentage
     * @param taskIndex its rank among the tasks of this run, from 1 (0 before any ran)
     * @param taskCount the tasks of this run
     * @param text      what the task is doing, or null
     */
    void setProgress(Task<?, ?, ?> task, int progress, int taskIndex, int taskCount, String text);

    /**
     * @return the notification id
     */
    int getId();

    /**
     * Called right after setProgress, so it should reflect the values given last.
     */
    Notification getNotification();
}
