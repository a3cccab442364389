/*
 * Runs HTTPRequest against a JDK HttpServer on a free local port, started before each test and
 * stopped after it. The handler answers with the method and the request body, or the raw query
 * when the body is empty, so a test sees exactly how parameters were encoded and sent; /busy
 * answers 503. The tests map outcomes to HTTPRequest's error codes: 0 on success, -1 for an HTTP
 * error status, -2 for a malformed URL, -4 for a body cut short.
 */
package com.ralvavan.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class HTTPRequestTest {

    private HttpServer server;
    private String base;

    /** Answers "<method> <query or body>", or 503 on /busy. */
    @Before
    public void startServer() throws IOException {
        // Port 0 makes the system choose a free port, read back at 584; backlog 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
                String query = exchange.getRequestURI().getRawQuery();
                // For example, GET /core?ping=1 with an empty body answers "GET ping=1".
                byte[] answer = (exchange.getRequestMethod() + " " + (body.isEmpty() ? query : body)).getBytes(StandardCharsets.UTF_8);
                // Any query or body still echoes on /busy; only the status changes.
                int status = exchange.getRequestURI().getPath().equals("/busy") ? 503 : 200;
                exchange.sendResponseHeaders(status, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once and frees the port for the next test.
        server.stop(0);
    }

    @Test
    public void postsAFormAndGetsTheAnswer() {
        // LinkedHashMap keeps insertion order, so the encoded form can be compared as one whole
        // string.
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("service", "issue/getAll");
        params.put("data", "a b&c=");
        HTTPRequest request = new HTTPRequest(base + "/core", AsyncHTTPRequest.HTTPRequestMethodType.POST, params);
        request.connect();

        assertTrue(request.isSuccess());
        assertEquals(0, request.getError());
        // Form encoding turns "/" into %2F, the space into +, "&" into %26 and "=" into %3D, while
        // the pairs keep the map's order.
        assertEquals("POST service=issue%2FgetAll&data=a+b%26c%3D", request.getResponseResult());

        // The URL-only constructor sends a GET with the query from the URL.
        HTTPRequest ping = new HTTPRequest(base + "/core?ping=1");
        ping.connect();
        assertEquals("GET ping=1", ping.getResponseResult());
    }

    @Test
    public void reportsTheErrorsConnectionHelperReads() {
        HTTPRequest busy = new HTTPRequest(base + "/busy");
        busy.connect();
        assertFalse(busy.isSuccess());
        assertEquals(-1, busy.getError());
        // An error status still leaves the HTTP code readable after the request fails.
        assertEquals(503, busy.getHttpResponseCode());

        HTTPRequest malformed = new HTTPRequest("not a url");
        malformed.connect();
        assertEquals(-2, malformed.getError());
    }

    @Test
    public void anAnswerCutShortIsNoSuccess() {
        // Added after start; /cut is a longer match than "/", so this handler takes those
        // requests.
        server.createContext("/cut", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Length 0 means a chunked body of unknown length. The handler writes half a JSON
                // object and throws, so the response never ends properly.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("{\"result\":".getBytes(StandardCharsets.UTF_8));
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
        });
        HTTPRequest request = new HTTPRequest(base + "/cut");
        request.connect();

        assertFalse(request.isSuccess());
        assertEquals(-4, request.getError());
    }
}
