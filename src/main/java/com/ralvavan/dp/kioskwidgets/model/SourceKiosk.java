/*
 * Presents one source of a kiosk issue as a SourceInfo whose id, URL, type and kind are read from
 * the wrapped Source. It asks the shared ZaveDownloadManager, keyed by that id, whether the
 * package is downloading and where its folder lies. Downloaded and readable are worked out from
 * those two answers on every call. The progress values and the started, cancelling and deleting
 * flags hold only what callers last set, and nothing in this class changes them by itself.
 */
package com.ralvavan.dp.kioskwidgets.model;

import android.content.Context;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;

/**
 * A source of an issue in the kiosk, with the state of its package: its download, which the
 * ZaveDownloadManager runs under the source's id, and what the issues' controller keeps of it (the
 * progress the download tells, a download asked, a cancel, a delete).
 */
public class SourceKiosk extends SourceInfo {

    private final Context _context;
    private final Source _source;

    private int _globalDownloadProgress;
    private int _firstPartDownloadProgress;
    private boolean _downloadStarted;
    private boolean _downloadCancelling;
    private boolean _deleting;

    public SourceKiosk(Context context, Source source) {
        // the source info of the cached source: its id, URL, type and kind are the cached ones
        super(null, null, null);
        // Holding the application context rather than the caller's keeps this object, which lives
        // in the issue lists, from retaining an activity.
        _context = context.getApplicationContext();
        _source = source;
    }

    /**
     * @return the source's id, the id of its zave
     */
    @Override
    public String getId() {
        return _source.getId();
    }

    @Override
    public String getUrl() {
        return _source.getUrl();
    }

    @Override
    public SourceInfo.SourceType getType() {
        return _source.getType();
    }

    @Override
    public SourceInfo.SourceKind getKind() {
        return _source.getKind();
    }

    private ZaveDownloadManager getDownloadManager() {
        // Looked up on every call instead of being stored.
        return ZaveDownloadManager.getInstance(_context);
    }

    public boolean isDownloading() {
        // Asked of the manager under this source's id on each call, so the answer also reflects a
        // download started by other code under the same id.
        return getDownloadManager().isDownloading(getId());
    }

    /**
     * @return true when the package's folder is there and no download of it is running
     */
    public boolean isDownloaded() {
        // A running download makes this false whatever is on disk, so a partly written folder does
        // not count.
        return !isDownloading() && getZaveFolder().isDirectory();
    }

    /**
     * @return true when the package is there to be read: downloaded, or, for a multi-part source
     * still downloading, once its first part is unzipped
     */
    public boolean isReadable() {
        // Example: a MULTI_PART source that is downloading and whose folder exists gives true. A
        // source of another kind in the same state gives false until its download ends.
        return isDownloaded() || (getKind() == SourceInfo.SourceKind.MULTI_PART && isDownloading()
                && getZaveFolder().isDirectory());
    }

    private File getZaveFolder() {
        // Only a path is built here; nothing is created, and callers just test it with
        // isDirectory.
        return new File(getDownloadManager().getZavePath(getId()));
    }

    /**
     * @return 0 to 100 over all the parts, as the download last told
     */
    public int getGlobalDownloadProgress() {
        return _globalDownloadProgress;
    }

    /**
     * @return 0 to 100 of the first part, as the download last told
     */
    public int getFirstPartDownloadProgress() {
        return _firstPartDownloadProgress;
    }

    /**
     * Keeps the progress the download of the source tells its listener.
     */
    public void setDownloadProgress(int globalProgress, int firstPartProgress) {
        // Stored as given, with no range check. Both values stay 0 until the first call.
        _globalDownloadProgress = globalProgress;
        _firstPartDownloadProgress = firstPartProgress;
    }

    /**
     * @return true from the moment the download is asked, before the package's bytes come
     */
    public boolean isDownloadStarted() {
        return _downloadStarted;
    }

    public void setDownloadStarted(boolean downloadStarted) {
        // Only callers change this; nothing here clears it when the download ends or fails.
        _downloadStarted = downloadStarted;
    }

    public boolean isDownloadCancelling() {
        return _downloadCancelling;
    }

    public void setDownloadCancelling(boolean downloadCancelling) {
        _downloadCancelling = downloadCancelling;
    }

    public boolean isDeleting() {
        return _deleting;
    }

    public void setDeleting(boolean deleting) {
        _deleting = deleting;
    }
}
