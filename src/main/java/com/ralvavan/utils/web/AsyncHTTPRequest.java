/*
 * Declares the HTTP methods, GET and POST, that HTTPRequest sends.
 */
package com.ralvavan.utils.web;

/**
 * HTTP requests made off the calling thread.
 */
public class AsyncHTTPRequest {

    public enum HTTPRequestMethodType {
        GET,
        POST
    }
}
