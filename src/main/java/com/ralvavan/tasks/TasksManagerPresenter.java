/*
 * Listens to the manager's changes on the main thread and turns each into updates of the task's
 * own view, if the factory gave it one, and of the queue view, which it then reposts as a
 * notification. It counts the tasks added and ended during one busy period to derive the rank and
 * total shown, and resets both counts once the manager is idle and every added task has ended.
 */
package com.ralvavan.tasks;

import android.app.NotificationManager;
import android.content.Context;

import com.ralvavan.events.GenericEvent2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the view of a TasksManager (its notification) and the tasks' own views up to date with
 * the manager's changes.
 */
public class TasksManagerPresenter {

    private final Context _context;
    private final TasksManager _tasksManager;
    private final ITasksManagerView _view;
    private TaskViewFactory _taskViewFactory;
    private boolean _notifEnabled = true;

    /**
     * Keyed by task id; an entry lives from ADDED until the task ends or removeNotif drops it.
     */
    private final HashMap<Long, ITaskView<Integer>> _taskViews = new HashMap<Long, ITaskView<Integer>>();
    /** tasks added and ended since the manager was last idle */
    private int _added = 0;
    private int _ended = 0;

    /**
     * Held in a field: the manager keeps it only weakly.
     */
    private final GenericEvent2<ChangeType, Task<?, ?, ?>> _changeListener = new GenericEvent2<ChangeType, Task<?, ?, ?>>() {
        @Override
        public void performed(Object sender, ChangeType type, Task<?, ?, ?> task) {
            onChange(type, task);
        }
    };

    public TasksManagerPresenter(Context context, TasksManager tasksManager, ITasksManagerView view) {
        _context = context;
        _tasksManager = tasksManager;
        _view = view;
        _tasksManager.addWeakChangeEventListener(_changeListener);
    }

    public void setTaskViewFactory(TaskViewFactory taskViewFactory) {
        _taskViewFactory = taskViewFactory;
    }

    /**
     * Stops showing the notification and takes it away.
     */
    public void disableNotif() {
        _notifEnabled = false;
        getNotificationManager().cancel(_view.getId());
    }

    /**
     * Takes away the own view of the task of that name.
     */
    public void removeNotif(String taskName) {
        // Every view whose name equals taskName is removed, through the iterator so the map can
        // change during the walk; a null name removes nothing.
        for (Iterator<Map.Entry<Long, ITaskView<Integer>>> it = _taskViews.entrySet().iterator(); it.hasNext(); ) {
            ITaskView<Integer> taskView = it.next().getValue();
            if (taskName != null && taskName.equals(taskView.getName())) {
                taskView.remove();
                it.remove();
            }
        }
    }

    private void onChange(ChangeType type, Task<?, ?, ?> task) {
        ITaskView<Integer> taskView = _taskViews.get(task.getId());
        // Progress and text are read from the task when the change is handled, which can be later
        // than when it was fired.
        int progress = getPercent(task);
        String text = null;
        if (task.getProgress() instanceof SimpleProgress) {
            text = ((SimpleProgress) task.getProgress()).getText();
        }

        switch (type) {
            case ADDED:
                _added++;
                if (_taskViewFactory != null) {
                    taskView = _taskViewFactory.getTaskView(task);
                    if (taskView != null) {
                        _taskViews.put(task.getId(), taskView);
                    }
                }
                break;
            case PROGRESS:
                if (taskView != null) {
                    taskView.setProgress(progress);
                }
                break;
            default:
                // Every end, REMOVED included, counts as ended and shows 100 so the counts
                // balance; CANCELLED and REMOVED both lead to setCancel.
                _ended++;
                progress = 100;
                if (taskView != null) {
                    if (type == ChangeType.SUCCEEDED) {
                        taskView.setSuccess();
                    } else if (type == ChangeType.FAILED) {
                        taskView.setException();
                    } else {
                        taskView.setCancel();
                    }
                    _taskViews.remove(task.getId());
                }
                break;
        }

        // Example: after posting A and B, added is 2; when A ends, ended is 1 and the rank is
        // min(2, 2) = 2 of 2. The min keeps the rank from passing the total once all have ended.
        _view.setProgress(task, progress, Math.min(_ended + 1, _added), _added, text);
        // No post is made once disableNotif has run or the manager is idle.
        if (_notifEnabled && !_tasksManager.isEmpty()) {
            getNotificationManager().notify(_view.getId(), _view.getNotification());
        }
        // Counts restart only when nothing is queued and every added task has been seen ending.
        if (_tasksManager.isEmpty() && _ended >= _added) {
            _added = 0;
            _ended = 0;
        }
    }

    private static int getPercent(Task<?, ?, ?> task) {
        Object progress = task.getProgress();
        if (progress instanceof SimpleProgress) {
            return ((SimpleProgress) progress).getProgress();
        }
        // Any Number is truncated, so 42.9 shows 42; null or any other type gives 0.
        if (progress instanceof Number) {
            return ((Number) progress).intValue();
        }
        return 0;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
