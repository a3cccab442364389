/*
 * In TasksManagerPresenter, progress calls come first, then one of success, exception or cancel;
 * remove is called only through removeNotif.
 */
package com.ralvavan.tasks;

/**
 * A view of one task of its own (a notification of its own, say), made by a TaskViewFactory.
 *
 * @param <T> the progress shown
 */
public interface ITaskView<T> {

    String getName();

    void setProgress(T progress);

    void setSuccess();

    void setCancel();

    void setException();

    /**
     * Takes the view away.
     */
    void remove();
}
