/*
 * A single no-argument callback; ReaderActivity answers it by calling showDefaultBars.
 */
package com.ralvavan.dp.reader;

/**
 * Told through DispatchListenersManager to show or hide the reader's bars (the side toolbar action
 * of a document that has no side toolbar).
 */
public interface ReaderEventListener {

    void toggleReaderUI();
}
