/*
 * An unchecked exception that holds only a message; because it is a RuntimeException, the methods
 * that throw it need not declare it.
 */
package com.ralvavan.dp.connection.exception;

/**
 * Thrown when the ConnectionHelper is used before its certificate has been read.
 */
public class ConnectionHelperNotInitializedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConnectionHelperNotInitializedException(String message) {
        super(message);
    }
}
