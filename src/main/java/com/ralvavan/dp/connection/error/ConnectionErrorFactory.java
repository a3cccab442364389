/*
 * Creates ConnectionErrors from one lazily built, shared instance and looks up their messages by
 * resource name. getInstance keeps the application context of the first caller and ignores any
 * context passed later.
 */
package com.ralvavan.dp.connection.error;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;

/**
 * Builds the ConnectionErrors, each with the message of its type. The messages are the string
 * resources named "dpconnection_error_" followed by the type's name.
 */
public final class ConnectionErrorFactory {

    private static final String ERROR_STRING_PREFIX = "dpconnection_error_";

    private static ConnectionErrorFactory sInstance;

    private Context _context;

    private ConnectionErrorFactory(Context context) {
        // The application context outlives any activity passed in, so the shared instance keeps no
        // activity alive.
        _context = context.getApplicationContext();
    }

    public static synchronized ConnectionErrorFactory getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConnectionErrorFactory(context);
        }
        return sInstance;
    }

    /**
     * @param errorType the type of the error
     * @return a new error of this type, with its message.
     */
    public ConnectionError getError(ConnectionErrorType errorType) {
        ConnectionError error = new ConnectionError();
        error.setType(_context, errorType);
        return error;
    }

    /**
     * @param context   the context to read the messages from
     * @param errorType the type of the error
     * @return the message of this type of error.
     */
    public static String getStringByErrorType(Context context, ConnectionErrorType errorType) {
        // For a type named T, this looks up the string resource "dpconnection_error_T".
        // getIdentifier returns 0 when no such resource exists, and the type's name is returned
        // instead.
        int resId = context.getResources().getIdentifier(ERROR_STRING_PREFIX + errorType.name(), "string",
                context.getPackageName());
        return resId != 0 ? context.getString(resId) : errorType.name();
    }
}
