package com.ralvavan.utils.web.server;

/**
 * The host that the app's local web server (and the elements that report through it) hands its
 * requests to; each kind of request has its own sub-interface.
 */
public interface WebServerControllerListener {
}
