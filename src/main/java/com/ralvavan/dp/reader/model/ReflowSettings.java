/*
 * Keeps the reading mode, PAGE_MODE by default. The setter stores any int unchecked, so callers
 * must pass PAGE_MODE or REFLOW_MODE.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * How the document offers its reflowed (text) view.
 */
public class ReflowSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int PAGE_MODE = 0;
    public static final int REFLOW_MODE = 1;

    private int readingMode = PAGE_MODE;

    public int getReadingMode() {
        return readingMode;
    }

    public void setReadingMode(int readingMode) {
        this.readingMode = readingMode;
    }
}
