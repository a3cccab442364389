/*
 * Stand-in for an exception of the embedded PDF library (thrown through its Java bridge
 * EMBJavaSupport, over the native library fpdfembedsdk), relocated in this package by the reader.
 * Unchecked, as the reader's callers catch each where they expect it.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/**
 * Thrown when the library failed to do what was asked (a file that is no PDF, a page that can't be read).
 */
public class errorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public errorException(String message) {
        super(message);
    }
}
