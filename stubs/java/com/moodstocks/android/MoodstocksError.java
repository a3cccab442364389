// Stand-in for the Moodstocks SDK (com.moodstocks.android, which no registry serves): an error
// of the scanner, with its code.
package com.moodstocks.android;

public class MoodstocksError extends Exception {

    public static final int NOT_OPEN = 1;
    public static final int NOT_FOUND = 2;

    private final int _errorCode;

    public MoodstocksError(int errorCode, String message) {
        super(message);
        _errorCode = errorCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
