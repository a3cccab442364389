/*
 * Stand-in for an exception of the embedded PDF library (thrown through its Java bridge
 * EMBJavaSupport, over the native library fpdfembedsdk), relocated in this package by the reader.
 * Unchecked, as the reader's callers catch each where they expect it.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/**
 * Thrown when a handle or a value the library was given is not valid.
 */
public class parameterException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public parameterException(String message) {
        super(message);
    }
}
