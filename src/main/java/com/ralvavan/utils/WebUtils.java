/*
 * Tells whether a string has an email shape: name characters, @, a dotted domain ending in two
 * letters or more; null gives false.
 */
package com.ralvavan.utils;

import java.util.regex.Pattern;

/**
 * Web helpers.
 */
public class WebUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean validateEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
