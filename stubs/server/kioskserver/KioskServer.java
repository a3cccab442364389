/*
 * Stand-in for the publishing portal's kiosk server, the server ConnectionHelper talks to: an HTTP
 * server on this machine (localhost) with
 *   /applicationController.php   the requests: a form (appCertificate, deviceId, locale, country,
 *                                version, data) whose data is sealed as dpconnect seals it
 *   /package/<issue id>.zip      an issue's package, zipped from data/issues/<issue id>, for the
 *                                key given by issue/getSource
 *   /preview/<issue id>.zip      an issue's preview, zipped from data/previews/<issue id>, for all
 *   /lrs/statements              the learning record store of the settings (RecordStore)
 * and the media and image addresses of the certificate (it has no image: 404).
 *
 * Start: java -cp target/test-classes:<gson> kioskserver.KioskServer [port] [data folder]
 * (port 8642 by default, the port of the shipped certificate).
 * Write the certificate of the application for a port:
 *        java ... kioskserver.KioskServer --certificate <file> [port] [data folder]
 */
package kioskserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KioskServer {

    public static final int DEFAULT_PORT = 8642;
    public static final String DEFAULT_DATA_FOLDER = "stubs/server/data";

    static final String CORE_PATH = "/applicationController.php";
    static final String PACKAGE_PATH = "/package/";
    static final String PREVIEW_PATH = "/preview/";
    static final String MEDIA_PATH = "/media/";
    static final String IMAGE_PATH = "/image";

    private final Gson _gson = new GsonBuilder().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final HttpServer _server;
    private final Application _application;
    private final Catalogue _catalogue;
    private final Envelope _envelope;
    private final Portal _portal;
    private final RecordStore _recordStore;

    /**
     * Starts a server with a new state.
     *
     * @param port       the port on localhost, 0 for any free port
     * @param dataFolder the folder of application.json, catalogue.json and issues/
     */
    public KioskServer(int port, File dataFolder) throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(dataFolder, "application.json").toPath(), StandardCharsets.UTF_8)) {
            _application = _gson.fromJson(reader, Application.class);
        }
        _catalogue = new Catalogue(dataFolder);
        _envelope = new Envelope(_application.serverKey, _application.applicationKey);
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        _portal = new Portal(_application, _catalogue, getBaseUrl());
        _server.createContext("/", this::handle);
        _recordStore = new RecordStore(_application.settings);
        _server.createContext(RecordStore.PATH, _recordStore::handle);
        _server.start();
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /**
     * @return the URL of this server, ending with "/".
     */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    /**
     * Writes the certificate of the application for this server.
     */
    public void writeCertificate(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            Certificate.write(out, _application, getBaseUrl());
        }
    }

    /**
     * @return the stats received by addStats so far, each one the JSON sent read into maps.
     */
    public List<Object> getStats() {
        return _portal.stats();
    }

    /**
     * @return the devices' notification subscriptions (token, titles, channels), by device id.
     */
    public Map<String, Map<String, Object>> getNotifications() {
        return _portal.notifications();
    }

    /**
     * @return the application's settings, which the server sends at each connection (changed,
     * they are sent so from then on).
     */
    public Map<String, Object> getSettings() {
        return _application.settings;
    }

    /**
     * @return the xAPI statements the learning record store (/lrs/) has stored so far.
     */
    public List<Map<String, Object>> getStatements() {
        return _recordStore.statements();
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (CORE_PATH.equals(path)) {
                Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
                form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                send(exchange, 200, "application/json", _gson.toJson(answer(form)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(PACKAGE_PATH) && path.endsWith(".zip")) {
                String issueId = path.substring(PACKAGE_PATH.length(), path.length() - ".zip".length());
                String key = parseForm(exchange.getRequestURI().getRawQuery()).get("key");
                if (key != null && issueId.equals(_portal.issueOfDownloadKey(key))) {
                    send(exchange, 200, "application/zip", _catalogue.zipPackage(issueId));
                } else {
                    send(exchange, 403, "text/plain", "No right to this package.".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith(PREVIEW_PATH) && path.endsWith(".zip")) {
                String issueId = path.substring(PREVIEW_PATH.length(), path.length() - ".zip".length());
                if (_catalogue.issues.containsKey(issueId) && _catalogue.hasPreview(issueId)) {
                    send(exchange, 200, "application/zip", _catalogue.zipPreview(issueId));
                } else {
                    send(exchange, 404, "text/plain", "Not found.".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", "Not found.".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Opens the request in the form, has the portal answer it and seals the answer's data.
     */
    private Map<String, Object> answer(Map<String, String> form) {
        Portal.Answer answer;
        if (form.get("appCertificate") == null) {
            answer = new Portal.Answer(Portal.MISSING_APP_CERTIFICATE, "No application certificate.", null);
        } else if (!_application.bundleId.equals(form.get("appCertificate"))) {
            answer = new Portal.Answer(Portal.BAD_APPLICATION, "Unknown application.", null);
        } else {
            Map<String, Object> request = openRequest(form.get("data"));
            answer = request != null ? _portal.handle(request)
                    : new Portal.Answer(Portal.MALFORMED_DATA, "The data can't be read.", null);
        }
        Map<String, Object> response = Portal.map("result", Portal.map("status", answer.status, "message", answer.message));
        if (answer.status == Portal.OK) {
            response.put("data", _envelope.seal(_gson.toJson(answer.data)));
        }
        return response;
    }

    private Map<String, Object> openRequest(String data) {
        if (data == null) {
            return null;
        }
        try {
            // the form's Base64 may have come unencoded in a URL, its '+' read as ' '
            String envelopeJson = new String(Base64.getDecoder().decode(data.replace(' ', '+')), StandardCharsets.UTF_8);
            Map<String, Object> envelope = _gson.fromJson(envelopeJson, new TypeToken<Map<String, Object>>() {
            }.getType());
            String json = _envelope.open(envelope);
            return json != null ? _gson.fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<String, String>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int equal = pair.indexOf('=');
                if (equal > 0) {
                    fields.put(decode(pair.substring(0, equal)), decode(pair.substring(equal + 1)));
                }
            }
        }
        return fields;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        String certificate = null;
        int first = 0;
        if (args.length > 1 && "--certificate".equals(args[0])) {
            certificate = args[1];
            first = 2;
        }
        int port = args.length > first ? Integer.parseInt(args[first]) : DEFAULT_PORT;
        File data = new File(args.length > first + 1 ? args[first + 1] : DEFAULT_DATA_FOLDER);
        KioskServer server = new KioskServer(port, data);
        if (certificate != null) {
            server.writeCertificate(new File(certificate));
            server.stop();
            System.out.println("Certificate for " + server.getBaseUrl() + " written to " + certificate);
        } else {
            System.out.println("Kiosk server stand-in at " + server.getBaseUrl());
        }
    }
}
