/*
 * Wraps one piece of work: a subclass supplies process, the manager's worker calls run, and run
 * reports the outcome to weakly held listeners. Cancellation is only a flag plus an optional
 * interrupt, so process must check isCancelled or respond to interruption to stop early. State
 * read across threads (the cancel flag, the running thread, the last progress) is volatile, and
 * each listener list is guarded by its own lock.
 */
package com.ralvavan.tasks;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A unit of work run by a TasksManager on its worker thread. The listeners are held weakly, so
 * their owners must keep them (in a field). They are told on the thread that runs the task.
 *
 * @param <Input>    what process receives (null when run by a TasksManager)
 * @param <Progress> what publishProgress reports
 * @param <Result>   what process returns
 */
public abstract class Task<Input, Progress, Result> {

    /**
     * Shared by all tasks, so ids are unique within the process: the first task created gets 1,
     * the next 2.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final Long _id = NEXT_ID.getAndIncrement();
    private volatile boolean _cancelled = false;
    private volatile Thread _runningThread;
    private volatile Progress _progress;

    private final List<WeakReference<GenericEvent<Result>>> _completeListeners = new ArrayList<WeakReference<GenericEvent<Result>>>();
    private final List<WeakReference<GenericEvent<Exception>>> _exceptionListeners = new ArrayList<WeakReference<GenericEvent<Exception>>>();
    private final List<WeakReference<GenericEvent<Progress>>> _progressListeners = new ArrayList<WeakReference<GenericEvent<Progress>>>();

    protected abstract Result process(Input input) throws Exception;

    public Long getId() {
        return _id;
    }

    /**
     * @param mayInterruptIfRunning also interrupts the thread running the task
     * @return false when the task was already cancelled
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (_cancelled) {
            return false;
        }
        _cancelled = true;
        Thread thread = _runningThread;
        // Only a task inside run has a thread to interrupt; cancelling one still waiting just sets
        // the flag.
        if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
        }
        return true;
    }

    public boolean isCancelled() {
        return _cancelled;
    }

    /**
     * @return the last progress published, or null
     */
    public Progress getProgress() {
        return _progress;
    }

    protected void publishProgress(Progress progress) {
        // Stored before the listeners are told, so a listener reading getProgress sees at least
        // this value.
        _progress = progress;
        for (GenericEvent<Progress> listener : alive(_progressListeners)) {
            listener.performed(this, new EventArgs<Progress>(progress));
        }
    }

    public void addWeakCompleteListener(GenericEvent<Result> listener) {
        addWeak(_completeListeners, listener);
    }

    public void addWeakExceptionListener(GenericEvent<Exception> listener) {
        addWeak(_exceptionListeners, listener);
    }

    public void addWeakProgressListener(GenericEvent<Progress> listener) {
        addWeak(_progressListeners, listener);
    }

    /**
     * Runs process on the calling thread, then tells the complete listeners the result, or the
     * exception listeners what process threw.
     *
     * @return false when process threw
     */
    boolean run() {
        _runningThread = Thread.currentThread();
        Result result;
        try {
            result = process(null);
        } catch (Exception e) {
            // These listeners run in the catch, before the finally clears the running thread,
            // while the complete listeners run after it.
            for (GenericEvent<Exception> listener : alive(_exceptionListeners)) {
                listener.performed(this, new EventArgs<Exception>(e));
            }
            return false;
        } finally {
            _runningThread = null;
            // Clears any interrupt left by cancel(true) so it does not reach whatever the same
            // thread runs next.
            Thread.interrupted();
        }
        for (GenericEvent<Result> listener : alive(_completeListeners)) {
            listener.performed(this, new EventArgs<Result>(result));
        }
        return true;
    }

    private static <L> void addWeak(List<WeakReference<L>> list, L listener) {
        synchronized (list) {
            list.add(new WeakReference<L>(listener));
        }
    }

    /**
     * Walks from the end so removing a dead reference by index leaves the unvisited ones in place,
     * and inserting at 0 restores registration order. The copy is returned so listeners are called
     * outside the lock and may add listeners meanwhile.
     */
    private static <L> List<L> alive(List<WeakReference<L>> list) {
        List<L> result = new ArrayList<L>();
        synchronized (list) {
            for (int i = list.size() - 1; i >= 0; i--) {
                L listener = list.get(i).get();
                if (listener == null) {
                    list.remove(i);
                } else {
                    result.add(0, listener);
                }
            }
        }
        return result;
    }
}
