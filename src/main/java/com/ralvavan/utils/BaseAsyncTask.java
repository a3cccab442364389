/*
 * Subclasses start a task with submit instead of execute. As with execute, a task can be started
 * only once, from the main thread.
 */
package com.ralvavan.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask whose submit runs it on the shared thread pool, so tasks do not wait for one
 * another.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> submit(Params... params) {
        // The shared pool runs tasks side by side, where plain execute would queue each task
        // behind the earlier ones.
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
