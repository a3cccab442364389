package com.ralvavan.dp.reader.layoutelements.image.tile;

import android.util.Log;

import com.ralvavan.utils.Debug;

import java.util.ArrayList;

/**
 * A class implementing a threaded tile cache. Requests for tiles are placed in
 * a queue, and then asynchronously loaded by worker threads. A singleton
 * instance of the TileLoader class is created and manages the worker threads.
 * 
 * Tiles that are not current visible already have their cancel flag set in
 * order to minimize the time required to load and decode an image.
 */
public class TileLoader {

    private static TileLoader instance;
    private String logTag = "AFTileLoad";

    /**
     * Private constructor, this is a singleton class.
     */
    private TileLoader() {
    }

    /**
     * Returns the singleton instance of the TileLoader class.
     * 
     * @return the singleton instance, creating it if necessary.
     */
    public static TileLoader getInstance() {
        // Lazy creation without synchronization; the first call also starts the worker threads.
        if (instance == null) {
            instance = new TileLoader();
            instance.startThreads();
        }
        return instance;
    }

    /**
     * One worker thread, so the round-robin choice always picks index 0.
     */
    private LoaderThread[] loaderThreads = new LoaderThread[1];
    private static int nextThreadIndex = 0;

    /**
     * Starts the worker threads which are required to process the tile load
     * queue.
     */
    private void startThreads() {

        for (int i = 0; i < loaderThreads.length; i++) {
            LoaderThread loader = new LoaderThread();
            loader.setPriority(4);
            loader.start();
            loaderThreads[i] = loader;
        }
    }

    /**
     * Places a ImageTile on the load queue.
     * 
     * @param t The Tile which needs to be loaded.
     */
    public boolean enqueue(ImageTile t) {
        boolean enqueued = false;
        if (isQueued(t) == false && loaderThreads != null) {
            int nextThread = nextThreadIndex();
            // The queued check is repeated before adding, so a tile appears at most once.
            if (isQueued(t) == false && loaderThreads[nextThread] != null) {
                synchronized (loaderThreads[nextThread]) {
                    loaderThreads[nextThread].addToQueue(t);
                    enqueued = true;
                    // Wakes the worker if it is waiting on an empty queue.
                    loaderThreads[nextThread].notify();
                }
            }
        }
        return enqueued;
    }

    /**
     * Returns the next thread index in the round robin implementation. Used to
     * select next thread required to service a request to enqueue a ImageTile.
     *
     * @return The index of the next thread to be used.
     */
    private int nextThreadIndex() {
        nextThreadIndex++;
        nextThreadIndex %= loaderThreads.length;
        return nextThreadIndex;
    }

    /**
     * Returns whether or not the ImageTile is currently in one of the thread
     * queues.
     *
     * @param tile The ImageTile to check if queued.
     * @return true if queued, false otherwise.
     */
    public boolean isQueued(ImageTile tile) {
        int index = 0;
        boolean result = false;
        while (index < loaderThreads.length && result == false
                && loaderThreads[index] != null
                && loaderThreads[index].pendingTiles != null) {
            if (loaderThreads[index].pendingTiles.contains(tile)
                    || (loaderThreads[index].currentTile != null && loaderThreads[index].currentTile == tile)) {
                result = true;
            }
            index++;
        }
        return result;
    }

    /**
     * Attempts to remove an ImageTile from any thread's queue.
     *
     * @param tile The ImageTile to remove.
     * @return true if removed, false if it was too late to cancel.
     */
    public boolean removeQueued(ImageTile tile) {
        // Returns false only when the tile is the one being decoded. A tile found nowhere reports
        // true.
        boolean cancelled = true;
        for (int i = 0; i < loaderThreads.length; i++) {
            synchronized (loaderThreads[i].pendingTiles) {
                if (loaderThreads[i].pendingTiles.contains(tile)) {
                    loaderThreads[i].pendingTiles.remove(tile);
                    cancelled = true;
                    break;
                } else if (loaderThreads[i].currentTile == tile) {
                    cancelled = false;
                    break;
                }
            }
        }
        return cancelled;
    }

    /**
     * Called to stop all loader threads.
     */
    public void shutdown() {
        if (instance != null) {
            // Clearing the instance ends the workers' loops; notify wakes any waiting worker so it
            // can see this.
            instance = null;
            for (int i = 0; i < loaderThreads.length; i++) {
                LoaderThread loader = loaderThreads[i];
                synchronized (loader) {
                    loader.notify();
                }
            }
        }
    }

    private class LoaderThread extends Thread {

        ArrayList<ImageTile> pendingTiles;
        ImageTile currentTile;

        public LoaderThread() {
            super();
            pendingTiles = new ArrayList<ImageTile>();
        }

        public void addToQueue(ImageTile t) {
            synchronized (pendingTiles) {
                // High priority tiles go to the front of the queue, so the newest request is
                // loaded first; low priority tiles go to the end.
                if (t.getPriority() >= ImageTile.PRIORITY_HIGH) {
                    pendingTiles.add(0, t);
                } else {
                    pendingTiles.add(t);
                }
            }
        }

        @Override
        public void run() {
            while (instance != null) {

                synchronized (pendingTiles) {
                    if (!pendingTiles.isEmpty())
                        currentTile = pendingTiles.remove(0);
                }

                // Cancelled tiles are skipped without decoding, but still go through
                // onLoadComplete so they are recycled.
                if (currentTile != null && currentTile.isCancelled() == false) {
                    try {
                        if (currentTile.decodeBitmap() == false) {
                            currentTile.cancel();
                        }
                    } catch (Exception exc) {
                        Log.e(logTag,
                                "error while loading tile : " + exc.toString());
                        exc.printStackTrace();
                        currentTile.cancel();
                    }

                    if (Debug.LOGENABLED) {
                        Log.i(logTag, " loading end. still need to load : "
                                + pendingTiles.size());
                    }
                }

                if (currentTile != null) {
                    currentTile.onLoadComplete(pendingTiles.isEmpty());
                    currentTile = null;
                }

                // no more task
                synchronized (this) {
                    // The worker waits only when the queue is empty. enqueue() notifies while
                    // holding the same lock, so a tile added while the worker is still busy is
                    // picked up on its next loop.
                    if (pendingTiles.isEmpty()) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
