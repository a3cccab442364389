/*
 * Adapts the NanoHTTPD library's server class for the app: the constructors pass the port, and
 * optionally a hostname to bind, straight to it, and ServerRunner starts an instance.
 */
package com.ralvavan.utils.web.server;

import android.util.Log;

import java.io.IOException;

/**
 * The app's small HTTP server, over NanoHTTPD (org.nanohttpd): a subclass answers the requests in
 * serve(IHTTPSession).
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port) {
        super(port);
    }

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }

    /**
     * Starts a server in the background.
     */
    public static class ServerRunner {

        public static void run(NanoHTTPD server) {
            try {
                // Listens with the library's default socket read timeout, on a daemon thread that
                // does not keep the process alive. A failure to start is only logged, so the
                // caller gets no exception.
                server.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            } catch (IOException e) {
                Log.e("ServerRunner", "Couldn't start the server", e);
            }
        }
    }
}
