/*
 * Sends one HTTP request with HttpURLConnection and keeps its outcome in fields read afterward.
 * The constructor only stores the URL, method and parameters; nothing goes over the network until
 * connect, which blocks. A POST first turns the parameter map into a form body, so an encoding
 * failure stops before any connection opens. Every failure is caught and kept as an error code
 * rather than thrown, and the getters then report success, error, status and response body.
 */
package com.ralvavan.utils.web;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * An HTTP request sent, on the calling thread, by connect. A POST sends its parameters as a
 * URL-encoded form. After connect, isSuccess tells whether a 2xx answer came; otherwise getError
 * says why.
 */
public class HTTPRequest {

    /** The server answered with a status other than 2xx (see getHttpResponseCode). */
    public static final int ERROR_HTTP = -1;
    /** The URL is malformed. */
    public static final int ERROR_BAD_URL = -2;
    /** The parameters could not be encoded. */
    public static final int ERROR_BAD_PARAMETERS = -3;
    /** No answer could be read (no network, connection refused...). */
    public static final int ERROR_IO = -4;
    /** The server did not answer in time. */
    public static final int ERROR_TIME_OUT = -6;

    /**
     * Milliseconds: 30 s to open the connection, then up to 60 s of silence between reads. Passing
     * either limit raises SocketTimeoutException, reported as ERROR_TIME_OUT.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;

    private final String _url;
    private final AsyncHTTPRequest.HTTPRequestMethodType _method;
    private final Map<String, String> _parameters;

    /**
     * Outcome fields, all set by connect: they stay false, 0, 0 and null until then. After a
     * failure thrown before the status arrives, the code stays 0.
     */
    private boolean _success = false;
    private int _error = 0;
    private int _httpResponseCode = 0;
    private String _responseResult;

    public HTTPRequest(String url) {
        this(url, AsyncHTTPRequest.HTTPRequestMethodType.GET, null);
    }

    public HTTPRequest(String url, AsyncHTTPRequest.HTTPRequestMethodType method, Map<String, String> parameters) {
        _url = url;
        _method = method;
        _parameters = parameters;
    }

    public void connect() {
        HttpURLConnection connection = null;
        try {
            byte[] body = null;
            if (_method == AsyncHTTPRequest.HTTPRequestMethodType.POST) {
                // The body is encoded before any connection opens, so an encoding failure leaves
                // nothing to disconnect. With no parameters the body is empty and the POST carries
                // zero bytes.
                body = encodeParameters().getBytes("UTF-8");
            }
            connection = (HttpURLConnection) new URL(_url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(_method.name());
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The exact length is sent as Content-Length and the body streams out without
                // being buffered; writing more or fewer bytes than that fails.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            // Reading the status sends the request if it has not gone yet and waits for the
            // answer.
            _httpResponseCode = connection.getResponseCode();
            boolean success = _httpResponseCode >= 200 && _httpResponseCode < 300;
            // A non-2xx answer's body comes from the error stream, which can be null when there is
            // none; getResponseResult then stays null.
            InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                try {
                    _responseResult = IOUtils.toString(in, "UTF-8");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            // Set only after the body has been read. If reading fails, the IOException catch below
            // leaves _success false and _error ERROR_IO, even though _httpResponseCode already
            // holds a 2xx status.
            _success = success;
            if (!_success) {
                _error = ERROR_HTTP;
            }
        } catch (MalformedURLException | IllegalArgumentException e) {
            _error = ERROR_BAD_URL;
        } catch (UnsupportedEncodingException e) {
            _error = ERROR_BAD_PARAMETERS;
        } catch (SocketTimeoutException e) {
            _error = ERROR_TIME_OUT;
        } catch (IOException e) {
            _error = ERROR_IO;
        } finally {
            if (connection != null) {
                // Releases the connection whether connect succeeded or failed; it is null here
                // only when the failure came before it opened.
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the form body "k1=v1&k2=v2" in the map's iteration order, with each key and value
     * URL-encoded as UTF-8: {a: "1 2", b: null} gives "a=1+2&b=". A null or empty map gives "".
     */
    private String encodeParameters() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (_parameters != null) {
            for (Map.Entry<String, String> entry : _parameters.entrySet()) {
                // The separator goes before every pair but the first, so there is no trailing &.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                sb.append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    public String getUrl() {
        return _url;
    }

    public boolean isSuccess() {
        return _success;
    }

    /**
     * @return 0 after a success, else one of the ERROR_ values
     */
    public int getError() {
        return _error;
    }

    public int getHttpResponseCode() {
        return _httpResponseCode;
    }

    /**
     * @return the body of the answer (of an error answer too), or null
     */
    public String getResponseResult() {
        return _responseResult;
    }
}
