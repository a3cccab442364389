/*
 * Two callbacks report how a render request ended; an unreachable renderer arrives as onRendered
 * with a null path, not through onError, so implementations must check for null.
 */
package com.ralvavan.dp.reader.services.rendering;

/**
 * Hears how a render request of RendererConnector ended: the file it wrote, or the error that
 * stopped it.
 */
public interface BeforeSelectionListener {

    /**
     * @param path the file the page was rendered to, or null when no renderer could be reached
     */
    void onRendered(String path);

    void onError(Exception ex);
}
