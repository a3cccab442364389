package com.ralvavan.dp.kioskwidgets.model;

import android.content.Context;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;

/**
 * A source of an issue in the kiosk, with the state of its package: its download, which the
 * ZaveDownloadManager runs under the source's id, and the actions the issues' controller has
 * started on it (a download asked, a cancel, a delete).
 */
public class SourceKiosk extends SourceInfo {

    private final Context _context;
    private final Source _source;

    private boolean _downloadStarted;
    private boolean _downloadCancelling;
    private boolean _deleting;

    public SourceKiosk(Context context, Source source) {
        // the source info of the cached source: its id, URL, type and kind are the cached ones
        super(null, null, null);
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
        return ZaveDownloadManager.getInstance(_context);
    }

    public boolean isDownloading() {
        return getDownloadManager().isDownloading(getId());
    }

    public boolean isDownloaded() {
        return getDownloadManager().isDownloaded(getId());
    }

    /**
     * @return true when the package is there to be read: downloaded, or, for a multi-part source
     * still downloading, once its first part is unzipped
     */
    public boolean isReadable() {
        return isDownloaded() || (getKind() == SourceInfo.SourceKind.MULTI_PART && isDownloading()
                && new File(getDownloadManager().getZavePath(getId())).isDirectory());
    }

    /**
     * @return 0 to 100 over all the parts, 0 when not downloading
     */
    public int getGlobalDownloadProgress() {
        return getDownloadManager().getGlobalProgress(getId());
    }

    /**
     * @return 0 to 100 of the first part, 0 when not downloading
     */
    public int getFirstPartDownloadProgress() {
        return getDownloadManager().getFirstPartProgress(getId());
    }

    /**
     * @return true from the moment the download is asked, before the package's bytes come
     */
    public boolean isDownloadStarted() {
        return _downloadStarted;
    }

    public void setDownloadStarted(boolean downloadStarted) {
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
