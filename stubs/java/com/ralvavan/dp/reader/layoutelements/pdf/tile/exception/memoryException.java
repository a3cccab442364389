/*
 * Stand-in for an exception of the embedded PDF library (thrown through its Java bridge
 * EMBJavaSupport, over the native library fpdfembedsdk), relocated in this package by the reader.
 * Unchecked, as the reader's callers catch each where they expect it.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/**
 * Thrown when the library's memory can't hold what was asked.
 */
public class memoryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public memoryException(String message) {
        super(message);
    }
}
