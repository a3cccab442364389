/*
 * A process-wide flag, off until code sets it, since it is mutable rather than final.
 */
package com.ralvavan.utils;

/**
 * Log switch of the utils and the reader.
 */
public class Debug {

    public static boolean LOGENABLED = false;
}
