package com.ralvavan.utils.os;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Work on some data: doInBackground runs on an executor, then postExecute gets its result on the
 * main thread, even after a cancel (check isCancelled there).
 *
 * @param <D> the data worked on
 * @param <R> the result
 */
public abstract class Task<D, R> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected D _data;
    private volatile boolean _cancelled = false;

    public Task() {
    }

    public Task(D data) {
        _data = data;
    }

    public abstract R doInBackground();

    public void postExecute(R result) {
    }

    /**
     * Runs on the shared thread pool.
     */
    public void execute() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void executeOnExecutor(Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Task.this.run();
            }
        });
    }

    /**
     * Does the work on the calling thread, then hands its result to postExecute on the main thread,
     * and then calls onCancelled there if the task was cancelled.
     */
    public void run() {
        final R result = _cancelled ? null : doInBackground();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                postExecute(result);
                if (_cancelled) {
                    onCancelled();
                }
            }
        });
    }

    public void onCancelled() {
    }

    public synchronized void cancel() {
        _cancelled = true;
    }

    public boolean isCancelled() {
        return _cancelled;
    }
}
