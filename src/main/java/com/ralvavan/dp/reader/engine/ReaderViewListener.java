/*
 * Callbacks asking the reader view to lock the screen orientation and to unlock it again.
 */
package com.ralvavan.dp.reader.engine;

/**
 * Asks the reader view to hold the screen orientation (while an element is shown fullscreen) and
 * to let it follow the document again.
 */
public interface ReaderViewListener {

    void onLockOrientation();

    void onUnlockOrientation();
}
