package com.ralvavan.tasks;

/**
 * Gives the tasks that have one their own view, which a TasksManagerPresenter then keeps up to
 * date with their percentage.
 */
public interface TaskViewFactory {

    /**
     * @return the task's view, or null when it has none
     */
    ITaskView<Integer> getTaskView(Task<?, ?, ?> task);
}
