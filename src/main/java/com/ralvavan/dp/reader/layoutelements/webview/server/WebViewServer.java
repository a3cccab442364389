package com.ralvavan.dp.reader.layoutelements.webview.server;

import android.content.Context;
import android.util.Log;

import com.ralvavan.utils.web.server.NanoHTTPD;
import com.ralvavan.utils.web.server.QuizzWebServerControllerListener;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The local server of the quiz pages (web views of type com.ralvavan.quizz2), on
 * http://localhost:{@value #PORT}/: a page sends each of its results there as a form (or query) of
 * EDUCATION_DATAMAP_* fields, the server adds the record store's endpoint and credentials it was
 * given and hands the report to the host's listener, which sends it on. Pages are opened from
 * file://, whose origin is "null": the answers allow that origin alone, and a request from any other
 * origin (a web site's page) is refused.
 */
public class WebViewServer extends NanoHTTPD {

    public static final int PORT = 8643;

    private WebServerControllerListener controllerListener;
    private String endPoint;
    private String userName;
    private String password;

    public WebViewServer(Context context) {
        super("localhost", PORT);
    }

    public void setControllerListener(WebServerControllerListener controllerListener) {
        this.controllerListener = controllerListener;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        if (Method.OPTIONS.equals(session.getMethod())) {
            response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
            response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            response.addHeader("Access-Control-Allow-Headers", "Content-Type");
        } else if (session.getHeaders().get("origin") != null && !"null".equals(session.getHeaders().get("origin"))) {
            response = newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Not a quiz page.");
        } else if (!(controllerListener instanceof QuizzWebServerControllerListener)) {
            response = newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "No listener.");
        } else {
            Map<String, String> form = new HashMap<String, String>();
            try {
                session.parseBody(form);
            } catch (Exception e) {
                Log.e("WebViewServer", "Unreadable request", e);
                return cors(newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Unreadable request."));
            }
            Map<String, Object> request = new HashMap<String, Object>(session.getParms());
            request.put("EDUCATION_DATAMAP_ENDPOINT", endPoint);
            request.put("EDUCATION_DATAMAP_USERNAME", userName);
            request.put("EDUCATION_DATAMAP_PASSWORD", password);
            ((QuizzWebServerControllerListener) controllerListener).onRequestReceived(request);
            response = newFixedLengthResponse(Response.Status.OK, "application/json", "{}");
        }
        return cors(response);
    }

    private static Response cors(Response response) {
        response.addHeader("Access-Control-Allow-Origin", "null");
        return response;
    }
}
