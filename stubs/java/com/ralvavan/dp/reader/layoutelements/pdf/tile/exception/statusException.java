/*
 * Stand-in for an exception of the embedded PDF library (thrown through its Java bridge
 * EMBJavaSupport, over the native library fpdfembedsdk), relocated in this package by the reader.
 * Unchecked, as the reader's callers catch each where they expect it.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/**
 * Thrown when a call made in a state of the library or of a page that doesn't allow it.
 */
public class statusException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public statusException(String message) {
        super(message);
    }
}
