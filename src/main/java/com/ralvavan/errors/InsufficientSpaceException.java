/*
 * An IOException whose message is the app's localized insufficient-space text, read from the
 * string resources when it is built.
 */
package com.ralvavan.errors;

import android.content.Context;

import com.ralvavan.utils.R;

import java.io.IOException;

/**
 * Carries a localized message taken from the app resources, so construction needs a Context.
 */
public class InsufficientSpaceException extends IOException {

    public InsufficientSpaceException(Context context) {
        super(context.getString(R.string.error_insufficient_space));
    }
}
