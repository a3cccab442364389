/*
 * Keeps a FIFO queue of tasks and one worker thread that drains it: post or putFirst enqueue and
 * start the worker if none is alive, and runTasks takes tasks one by one, runs each with Task.run
 * and reports the outcome as a ChangeType. The queue, the running task and the worker field are
 * guarded by the manager's lock. Listeners are never called under it, since fireChange only posts
 * to the main looper, so changes arrive on the main thread in the order they were fired, possibly
 * after the state has moved on.
 */
package com.ralvavan.tasks;

import android.os.Handler;
import android.os.Looper;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.GenericEvent2;
import com.ralvavan.events.SimpleEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs the posted tasks one after the other, in order, on a worker thread of its own. The change
 * and all-completed listeners are held weakly and told on the main thread.
 */
public class TasksManager {

    private final LinkedList<Task<?, ?, ?>> _pending = new LinkedList<Task<?, ?, ?>>();
    /**
     * The task currently in runTasks' run step; together with _pending it makes up everything
     * isEmpty, iterator and find see.
     */
    private Task<?, ?, ?> _current;
    private Thread _worker;

    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private final List<WeakReference<GenericEvent2<ChangeType, Task<?, ?, ?>>>> _changeListeners = new ArrayList<WeakReference<GenericEvent2<ChangeType, Task<?, ?, ?>>>>();
    private final List<WeakReference<SimpleEvent>> _allCompletedListeners = new ArrayList<WeakReference<SimpleEvent>>();

    /**
     * Kept by the manager so the tasks hold it while they exist.
     */
    private final GenericEvent<Object> _progressListener = new GenericEvent<Object>() {
        @Override
        public void performed(Object sender, EventArgs<Object> e) {
            // A task passes itself as sender in publishProgress, which is why the cast holds.
            fireChange(ChangeType.PROGRESS, (Task<?, ?, ?>) sender);
        }
    };

    public void post(Task<?, ?, ?> task) {
        add(task, false);
    }

    /**
     * Puts the task at the head of the queue (moving it there if it is already waiting), so it
     * runs after the current one.
     */
    public void putFirst(Task<?, ?, ?> task) {
        add(task, true);
    }

    @SuppressWarnings("unchecked")
    private synchronized void add(Task<?, ?, ?> task, boolean first) {
        // A task already waiting is moved rather than added twice, and the running task may be
        // queued again to run once more; neither case fires ADDED or adds a second progress
        // listener. Example: with [A, B] waiting, post(A) gives [B, A].
        boolean isNew = !_pending.remove(task) && task != _current;
        if (isNew) {
            ((Task<?, Object, ?>) task).addWeakProgressListener(_progressListener);
            fireChange(ChangeType.ADDED, task);
        }
        if (first) {
            _pending.addFirst(task);
        } else {
            _pending.addLast(task);
        }
        // The worker clears this field under the same lock when it finds the queue empty, so a
        // task added afterwards always gets a new worker and one added before is always picked up
        // by the old one.
        if (_worker == null) {
            _worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTasks();
                }
            }, "TasksManager");
            _worker.start();
        }
    }

    /**
     * A waiting task leaves the queue without running; the running one is cancelled.
     */
    public void remove(Task<?, ?, ?> task) {
        boolean removed;
        synchronized (this) {
            removed = _pending.remove(task);
        }
        // A task that is neither waiting nor running is ignored; cancelling the running one makes
        // runTasks report CANCELLED once run returns.
        if (removed) {
            fireChange(ChangeType.REMOVED, task);
        } else if (task == _current) {
            task.cancel(true);
        }
    }

    /**
     * @return a copy of the running and the waiting tasks, in their order
     */
    public synchronized Iterator<Task<?, ?, ?>> iterator() {
        // A copy, so the caller can walk it while the worker changes the queue.
        List<Task<?, ?, ?>> tasks = new ArrayList<Task<?, ?, ?>>();
        if (_current != null) {
            tasks.add(_current);
        }
        tasks.addAll(_pending);
        return tasks.iterator();
    }

    public synchronized Task<?, ?, ?> find(Long taskId) {
        // Ids are compared with equals, so a null id finds nothing.
        if (_current != null && _current.getId().equals(taskId)) {
            return _current;
        }
        for (Task<?, ?, ?> task : _pending) {
            if (task.getId().equals(taskId)) {
                return task;
            }
        }
        return null;
    }

    public synchronized boolean isEmpty() {
        return _current == null && _pending.isEmpty();
    }

    /**
     * Cancels the running task and every waiting one.
     */
    public void cancelAllTask() {
        // The tasks stay queued, and runTasks reports each cancelled one as CANCELLED without
        // running it; tasks posted after this snapshot are not cancelled.
        List<Task<?, ?, ?>> tasks = new ArrayList<Task<?, ?, ?>>();
        synchronized (this) {
            if (_current != null) {
                tasks.add(_current);
            }
            tasks.addAll(_pending);
        }
        for (Task<?, ?, ?> task : tasks) {
            task.cancel(true);
        }
    }

    public void addWeakChangeEventListener(GenericEvent2<ChangeType, Task<?, ?, ?>> listener) {
        synchronized (_changeListeners) {
            _changeListeners.add(new WeakReference<GenericEvent2<ChangeType, Task<?, ?, ?>>>(listener));
        }
    }

    public void addWeakAllTasksCompletedListener(SimpleEvent listener) {
        synchronized (_allCompletedListeners) {
            _allCompletedListeners.add(new WeakReference<SimpleEvent>(listener));
        }
    }

    private void runTasks() {
        while (true) {
            Task<?, ?, ?> task;
            synchronized (this) {
                // The task becomes current under the same lock that takes it off the queue, so
                // isEmpty never sees it in neither place.
                task = _pending.poll();
                _current = task;
                if (task == null) {
                    _worker = null;
                    break;
                }
            }
            ChangeType end;
            // A task cancelled while waiting is never run. After a run, cancellation wins over the
            // run's outcome: a task cancelled during process is reported CANCELLED even though its
            // complete or exception listeners were already told.
            if (task.isCancelled()) {
                end = ChangeType.CANCELLED;
            } else if (task.run()) {
                end = task.isCancelled() ? ChangeType.CANCELLED : ChangeType.SUCCEEDED;
            } else {
                end = task.isCancelled() ? ChangeType.CANCELLED : ChangeType.FAILED;
            }
            synchronized (this) {
                // Cleared before the end change is fired, so isEmpty no longer counts the task by
                // the time that change is handled.
                _current = null;
            }
            fireChange(end, task);
        }
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A task posted since the worker ended makes this report stale.
                if (!isEmpty()) {
                    return;
                }
                for (SimpleEvent listener : alive(_allCompletedListeners)) {
                    listener.performed(TasksManager.this);
                }
            }
        });
    }

    private void fireChange(final ChangeType type, final Task<?, ?, ?> task) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GenericEvent2<ChangeType, Task<?, ?, ?>> listener : alive(_changeListeners)) {
                    listener.performed(TasksManager.this, type, task);
                }
            }
        });
    }

    private static <L> List<L> alive(List<WeakReference<L>> list) {
        List<L> result = new ArrayList<L>();
        synchronized (list) {
            // Dead references are pruned on each notification; the living ones keep registration
            // order.
            for (Iterator<WeakReference<L>> it = list.iterator(); it.hasNext(); ) {
                L listener = it.next().get();
                if (listener == null) {
                    it.remove();
                } else {
                    result.add(listener);
                }
            }
        }
        return result;
    }
}
