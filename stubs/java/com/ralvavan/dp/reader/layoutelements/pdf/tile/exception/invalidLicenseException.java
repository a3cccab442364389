/*
 * Stand-in for an exception of the embedded PDF library (thrown through its Java bridge
 * EMBJavaSupport, over the native library fpdfembedsdk), relocated in this package by the reader.
 * Unchecked, as the reader's callers catch each where they expect it.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/**
 * Thrown when the library is not unlocked: its serial number and licence key were refused.
 */
public class invalidLicenseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public invalidLicenseException(String message) {
        super(message);
    }
}
