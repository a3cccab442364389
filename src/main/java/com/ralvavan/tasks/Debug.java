/*
 * One mutable static flag for the whole process, false until some code assigns it.
 */
package com.ralvavan.tasks;

/**
 * Log switch of the tasks and the code that runs them.
 */
public class Debug {

    public static boolean LOGENABLED = false;
}
