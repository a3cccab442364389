/*
 * Stand-in for the learning record store (xAPI, "Tin Can") that the application's settings name
 * ("tincan-lrs": {base}lrs/), where the readers' quiz results go. It records the statements it is
 * sent, in memory, while the kiosk server runs.
 */
package kioskserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * /lrs/statements: a POST of one statement or of an array of them records them (each gets an id,
 * unless it has one, and the time it was stored) and answers their ids; a GET answers
 * {"statements": [...]}. Each request needs the xAPI version header and the store's user and
 * password (Basic); otherwise it is refused.
 */
final class RecordStore {

    static final String PATH = "/lrs/";

    private final Gson _gson = new Gson();
    private final String _userName;
    private final String _password;
    private final List<Map<String, Object>> _statements = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    RecordStore(Map<String, Object> settings) {
        Object lrs = settings != null ? settings.get("tincan-lrs") : null;
        Map<?, ?> store = lrs instanceof Map ? (Map<?, ?>) lrs : Collections.emptyMap();
        _userName = String.valueOf(store.get("username"));
        _password = String.valueOf(store.get("password"));
    }

    /**
     * @return a copy of the statements stored so far, in order
     */
    List<Map<String, Object>> statements() {
        synchronized (_statements) {
            return new ArrayList<Map<String, Object>>(_statements);
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!(PATH + "statements").equals(path) && !(PATH + "statements/").equals(path)) {
            send(exchange, 404, "Not found.");
        } else if (exchange.getRequestHeaders().getFirst("X-Experience-API-Version") == null) {
            send(exchange, 400, "No xAPI version.");
        } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "Not authorized.");
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            List<Map<String, Object>> received;
            try {
                received = body.startsWith("[")
                        ? _gson.<List<Map<String, Object>>>fromJson(body, new TypeToken<List<Map<String, Object>>>() {
                        }.getType())
                        : Collections.singletonList(_gson.<Map<String, Object>>fromJson(body, new TypeToken<Map<String, Object>>() {
                        }.getType()));
            } catch (RuntimeException e) {
                send(exchange, 400, "Not a statement.");
                return;
            }
            List<Object> ids = new ArrayList<Object>();
            for (Map<String, Object> statement : received) {
                if (statement == null || statement.get("actor") == null || statement.get("verb") == null || statement.get("object") == null) {
                    send(exchange, 400, "A statement needs an actor, a verb and an object.");
                    return;
                }
            }
            for (Map<String, Object> statement : received) {
                // An id that is already stored is stored again, where an xAPI record store refuses
                // a differing statement with 409 Conflict.
                if (statement.get("id") == null) {
                    statement.put("id", UUID.randomUUID().toString());
                }
                statement.put("stored", java.time.Instant.now().toString());
                _statements.add(statement);
                ids.add(statement.get("id"));
            }
            send(exchange, 200, _gson.toJson(ids));
        } else if ("GET".equals(exchange.getRequestMethod())) {
            // Query parameters are never read, so a GET answers every stored statement, unlike an
            // xAPI record store, which filters by statementId, agent, verb and the like.
            send(exchange, 200, _gson.toJson(Collections.singletonMap("statements", statements())));
        } else {
            // PUT ends here too, while an xAPI record store accepts a PUT of one statement with a
            // statementId.
            send(exchange, 405, "Method not allowed.");
        }
    }

    private boolean authorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        try {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
            return credentials.equals(_userName + ":" + _password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // No X-Experience-API-Version header goes back, though an xAPI record store sends it on
        // every response.
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
