/*
 * A single callback; every implementation has to accept a null reading motion.
 */
package com.ralvavan.dp.reader;

import com.ralvavan.dp.reader.model.ReadingMotion;

/**
 * Told through DispatchListenersManager when guided reading moves to another reading motion (null
 * when it stops).
 */
public interface BeforeSelectionListener {

    void onReadingMotionChanged(ReadingMotion readingMotion);
}
