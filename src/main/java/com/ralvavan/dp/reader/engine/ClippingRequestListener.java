/*
 * One callback with the screen rectangle; ReaderActivity answers by starting ReaderView's clipping
 * tool on it.
 */
package com.ralvavan.dp.reader.engine;

import android.graphics.Rect;

/**
 * Told when the reader's multi-touch clipping gesture asks for the clipping tool on a screen area.
 */
public interface ClippingRequestListener {

    void requestClippingTool(Rect rect);
}
