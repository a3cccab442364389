/*
 * Keeps one map, shared across the process, of the zaves being fetched, keyed by id. download()
 * builds a ZaveDownload that pairs a download task and an unzip task for each part, and posts them
 * all in order to the task service. Progress from the download tasks is averaged over the parts
 * and posted to the main thread. The last unzip's completion, or the first exception from any
 * task, ends the entry through finish(), which runs once and removes it from the map. A cancel or
 * a failure also cancels every task and deletes the folder and the part zips.
 */
package com.ralvavan.utils.zave;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ralvavan.binder.WeakRefBinder;
import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerService;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.zip.UnzipTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads the package of an issue's source (its zave) and unzips it into the folder the
 * application chose for that zave id. A source of kind MULTI_PART comes in several zip parts: the
 * first one is the source itself, and each later part is unzipped into the same folder. Every part
 * is downloaded and unzipped by tasks posted, in order, to the TasksManagerService.
 */
public class ZaveDownloadManager {

    /**
     * Gives the folder a zave is unzipped into.
     */
    public interface ZaveDestinationPathBuilder {
        String buildPathFromId(Context context, String zaveId);
    }

    /**
     * Told on the main thread.
     */
    public interface ZaveDownloadListener {

        /**
         * @param globalProgress    0 to 100 over all the parts
         * @param firstPartProgress 0 to 100 of the first part
         */
        void onZaveDownloadProgress(String zaveId, int globalProgress, int firstPartProgress);

        void onZaveDownloadCompleted(String zaveId, String path);

        void onZaveDownloadFailed(String zaveId, Exception error);
    }

    /**
     * Created lazily under the class lock by getInstance and kept for the life of the process.
     */
    private static ZaveDownloadManager _instance;

    /**
     * The application context, so the singleton never holds on to an activity.
     */
    private final Context _context;
    /**
     * Every listener call is posted through this handler, so it runs on the main thread whichever
     * worker thread the task ran on.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private ZaveDestinationPathBuilder _pathBuilder;
    /**
     * Downloads in progress, by zave id. Every access locks the map itself, because finish()
     * removes entries from task threads.
     */
    private final Map<String, ZaveDownload> _downloads = new HashMap<String, ZaveDownload>();

    private ZaveDownloadManager(Context context) {
        _context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static synchronized ZaveDownloadManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new ZaveDownloadManager(context);
        }
        return _instance;
    }

    public void setZaveDestinationPathBuilder(ZaveDestinationPathBuilder pathBuilder) {
        _pathBuilder = pathBuilder;
    }

    /**
     * @return the folder of the zave: the builder's, or "zaves/<id>" in the application's files
     * when no builder was set
     */
    public String getZavePath(String zaveId) {
        if (_pathBuilder != null) {
            return _pathBuilder.buildPathFromId(_context, zaveId);
        }
        // For id "abc" with no builder, this is <files dir>/zaves/abc.
        return new File(new File(_context.getFilesDir(), "zaves"), zaveId).getPath();
    }

    /**
     * Starts downloading the zave. A zave already downloading is left as it is.
     *
     * @param url   the url of the source
     * @param parts the parts of a multi-part source (the first one being the source), or null
     */
    public void download(String zaveId, String url, List<ZavePart> parts, ZaveDownloadListener listener) {
        List<String> urls = new ArrayList<String>();
        // An empty parts list counts as no parts, so the single url is fetched. When parts are
        // given, the url argument is not used.
        if (parts != null && !parts.isEmpty()) {
            for (ZavePart part : parts) {
                urls.add(part.getUrl());
            }
        } else {
            urls.add(url);
        }

        ZaveDownload download;
        // The check and the put happen under one lock, so two calls for the same id start only one
        // download. The second caller's listener is never called.
        synchronized (_downloads) {
            if (_downloads.containsKey(zaveId)) {
                return;
            }
            // The path is worked out once here, so a builder set later does not move a download
            // that has already started.
            download = new ZaveDownload(zaveId, getZavePath(zaveId), urls, listener);
            _downloads.put(zaveId, download);
        }
        // Posting happens outside the lock, because the service may first have to be started and
        // bound.
        post(download._tasks);
    }

    public boolean isDownloading(String zaveId) {
        synchronized (_downloads) {
            return _downloads.containsKey(zaveId);
        }
    }

    /**
     * Cancels the download; its listener is told it failed, and what was unzipped is removed.
     */
    public void cancel(String zaveId) {
        ZaveDownload download = getDownload(zaveId);
        if (download != null) {
            download.fail(new InterruptedException("Download cancelled"));
        }
    }

    /**
     * Removes the unzipped zave.
     *
     * @return true when nothing is left of it
     */
    public boolean deleteZave(String zaveId) {
        // Cancelling first stops tasks that could still be writing into the folder that is about
        // to be deleted.
        cancel(zaveId);
        return FileUtils.deleteDirectory(getZavePath(zaveId));
    }

    private ZaveDownload getDownload(String zaveId) {
        synchronized (_downloads) {
            return _downloads.get(zaveId);
        }
    }

    /**
     * Posts the tasks to the running service, or starts it and posts them once bound.
     */
    private void post(final List<Task<?, ?, ?>> tasks) {
        // If an instance is available, the tasks are posted to it at once, in list order.
        TasksManagerService service = TasksManagerService.getInstance();
        if (service != null) {
            for (Task<?, ?, ?> task : tasks) {
                service.post(task);
            }
            return;
        }
        // Starting the service keeps it running after the unbind below; the binding only serves to
        // reach the instance.
        Intent intent = new Intent(_context, TasksManagerService.class);
        _context.startService(intent);
        _context.bindService(intent, new ServiceConnection() {
            @SuppressWarnings("unchecked")
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a WeakRefBinder whose owner may be null; in that case nothing is
                // posted.
                TasksManagerService service = ((WeakRefBinder<TasksManagerService>) binder).getOwner();
                if (service != null) {
                    for (Task<?, ?, ?> task : tasks) {
                        service.post(task);
                    }
                }
                // Unbinds as soon as the tasks are posted, so each connection lasts only for this
                // one hand-off.
                _context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * One zave being downloaded: a download task and an unzip task per part. The task listeners
     * are held here because the tasks hold them weakly.
     */
    private class ZaveDownload {

        final String _zaveId;
        final String _path;
        final ZaveDownloadListener _listener;
        final List<Task<?, ?, ?>> _tasks = new ArrayList<Task<?, ?, ?>>();
        /**
         * The latest percentage of each part, indexed like the url list. Its length is the part
         * count used for averaging and for naming the zips to delete.
         */
        final int[] _partProgress;
        /**
         * Read and set only inside the synchronized finish(), so completion or failure is reported
         * just once.
         */
        private boolean _finished = false;

        /**
         * Every task shares this listener, so the first exception from any part fails the whole
         * zave.
         */
        final GenericEvent<Exception> _exceptionListener = new GenericEvent<Exception>() {
            @Override
            public void performed(Object sender, EventArgs<Exception> e) {
                fail(e.getValue1());
            }
        };

        /**
         * Only the last unzip task gets this listener, so success is reported when that task
         * completes.
         */
        final GenericEvent<String> _lastUnzipListener = new GenericEvent<String>() {
            @Override
            public void performed(Object sender, EventArgs<String> e) {
                // A completion from a cancelled task is ignored, and the report is left to fail().
                if (!((Task<?, ?, ?>) sender).isCancelled()) {
                    finish(null);
                }
            }
        };

        ZaveDownload(String zaveId, String path, List<String> urls, ZaveDownloadListener listener) {
            _zaveId = zaveId;
            _path = path;
            _listener = listener;
            _partProgress = new int[urls.size()];
            // Creates the parent of the destination, because the part zips are written next to the
            // folder.
            new File(path).getParentFile().mkdirs();
            for (int i = 0; i < urls.size(); i++) {
                // For path /x/zaves/abc, part 1 is written to /x/zaves/abc_part1.zip, beside the
                // folder rather than inside it.
                String zipPath = path + "_part" + i + ".zip";
                PartDownloadTask download = new PartDownloadTask(this, i, urls.get(i), zipPath);
                // the first part replaces the folder, the later ones are added into it
                UnzipTask unzip = new UnzipTask(_context, zipPath, path, true, i > 0);
                download.addWeakExceptionListener(_exceptionListener);
                unzip.addWeakExceptionListener(_exceptionListener);
                // The list goes download, unzip for each part, and is posted in that order, so
                // each zip is queued before its unzip.
                _tasks.add(download);
                _tasks.add(unzip);
                if (i == urls.size() - 1) {
                    unzip.addWeakCompleteListener(_lastUnzipListener);
                }
            }
        }

        int getGlobalProgress() {
            int sum = 0;
            for (int progress : _partProgress) {
                sum += progress;
            }
            // Integer average: parts at 100 and 51 give 75. The array always has at least one
            // entry, because download() always adds at least one url.
            return sum / _partProgress.length;
        }

        void progress(int part, int progress) {
            _partProgress[part] = progress;
            // Copied into final locals before posting, so the callback gets the numbers of this
            // moment and not later ones.
            final int global = getGlobalProgress();
            // The first part's own progress is passed too, since that part is the source itself.
            final int first = _partProgress[0];
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_listener != null) {
                        _listener.onZaveDownloadProgress(_zaveId, global, first);
                    }
                }
            });
        }

        void fail(Exception error) {
            // Cancels every task, including ones not yet started, before any file is removed.
            for (Task<?, ?, ?> task : _tasks) {
                task.cancel(true);
            }
            // Files are removed only when this call is the one that ended the download. After a
            // success or an earlier failure they are left alone.
            if (finish(error)) {
                FileUtils.deleteDirectory(_path);
                for (int i = 0; i < _partProgress.length; i++) {
                    // Tries every zip name the part count allows; a zip that was never written
                    // makes delete return false and nothing else happens.
                    new File(_path + "_part" + i + ".zip").delete();
                }
            }
        }

        /**
         * @return false when the download had already finished
         */
        synchronized boolean finish(final Exception error) {
            // Synchronized on this ZaveDownload, so when a failure races the last unzip's
            // completion, only the first of them reports.
            if (_finished) {
                return false;
            }
            _finished = true;
            // Removed before the listener is told, so in the callback isDownloading is already
            // false and download() can start the same id again.
            synchronized (_downloads) {
                _downloads.remove(_zaveId);
            }
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_listener == null) {
                        return;
                    }
                    // A null error means success, which is how the last unzip listener calls this
                    // method.
                    if (error == null) {
                        _listener.onZaveDownloadCompleted(_zaveId, _path);
                    } else {
                        _listener.onZaveDownloadFailed(_zaveId, error);
                    }
                }
            });
            return true;
        }
    }

    /**
     * Downloads one part into its zip file, telling its progress.
     */
    private static class PartDownloadTask extends Task<Void, SimpleProgress, String> {

        private final ZaveDownload _download;
        private final int _part;
        private final String _url;
        private final String _zipPath;

        PartDownloadTask(ZaveDownload download, int part, String url, String zipPath) {
            _download = download;
            _part = part;
            _url = url;
            _zipPath = zipPath;
        }

        @Override
        protected String process(Void input) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
            try {
                // Any code other than 200, even another 2xx code, makes this part's task throw.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + _url);
                }
                // This is -1 when the server sends no length; progress then stays 0 until the
                // final 100 is set.
                long length = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(_zipPath);
                try {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int reported = 0;
                    int read;
                    // Cancellation is checked before each read, so a cancel stops the copy within
                    // one buffer.
                    while (!isCancelled() && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        total += read;
                        // With a length of 1,000,000 and 30,000 bytes read, progress is 3.
                        int progress = length > 0 ? (int) (total * 100 / length) : 0;
                        // Reports only when progress moves by at least 2 points, so a whole file
                        // gives about 50 updates rather than one per buffer.
                        if (progress >= reported + 2) {
                            reported = progress;
                            // Reported both as the task's own progress and to the ZaveDownload for
                            // the combined listener call.
                            publishProgress(new SimpleProgress(null, _download._zaveId, progress));
                            _download.progress(_part, progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // a cancel may come while the server prepares the package, before the file is opened
            if (isCancelled()) {
                // A cancelled part leaves no zip behind, and its progress is not raised to 100.
                new File(_zipPath).delete();
            } else {
                _download.progress(_part, 100);
            }
            return _zipPath;
        }
    }
}
