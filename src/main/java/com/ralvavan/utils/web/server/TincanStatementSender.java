/*
 * Turns each quiz report into an xAPI statement and posts it to the record store that the report
 * itself names. onRequestReceived copies the report and queues the work on one static executor.
 * send reads the endpoint and credentials and posts the JSON that statement builds from the
 * report's keys. The small helpers treat a missing value and an empty one alike. Failures are only
 * logged; the caller never learns the outcome.
 */
package com.ralvavan.utils.web.server;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.ralvavan.utils.os.SingleThreadExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends each quiz report to the xAPI (Tin Can) learning record store the report names: the map
 * becomes one statement, posted to "<endpoint>statements" with the report's credentials. The posts
 * go one at a time, in order, off the calling thread.
 */
public class TincanStatementSender implements QuizzWebServerControllerListener {

    /**
     * Static, so every instance of this class shares one queue.
     */
    private static final SingleThreadExecutor EXECUTOR = new SingleThreadExecutor();

    @Override
    public void onRequestReceived(Map<String, Object> request) {
        // The copy is taken at once, on the caller's thread, so later changes to the caller's map
        // do not reach the queued send; the values themselves are shared, not copied.
        final Map<String, Object> report = new LinkedHashMap<String, Object>(request);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    send(report);
                } catch (IOException e) {
                    // Only IOException is caught here; the report is dropped, not retried.
                    Log.e("TincanStatementSender", "The statement wasn't sent", e);
                }
            }
        });
    }

    void send(Map<String, Object> report) throws IOException {
        String endPoint = string(report, "EDUCATION_DATAMAP_ENDPOINT");
        // A report whose endpoint is missing or empty is dropped with a warning before any
        // connection opens.
        if (endPoint == null) {
            Log.w("TincanStatementSender", "No record store to send to");
            return;
        }
        // Exactly one slash joins the path: "base" and "base/" both become "base/statements".
        HttpURLConnection connection = (HttpURLConnection) new URL(endPoint + (endPoint.endsWith("/") ? "" : "/") + "statements").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Experience-API-Version", "1.0.3");
            String userName = string(report, "EDUCATION_DATAMAP_USERNAME");
            // Basic credentials are sent only when a user name is given. A missing password
            // becomes empty, so user "u" alone sends "u:" encoded. NO_WRAP keeps the Base64 text
            // on one line, since a header value must not contain a line break.
            if (userName != null) {
                String credentials = userName + ":" + (string(report, "EDUCATION_DATAMAP_PASSWORD") != null ? string(report, "EDUCATION_DATAMAP_PASSWORD") : "");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            OutputStream out = connection.getOutputStream();
            try {
                // A new Gson serializes the statement map to JSON for each send, and the JSON goes
                // out as UTF-8 bytes.
                out.write(new Gson().toJson(statement(report)).getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            // code / 100 groups statuses by hundreds, so 200 to 299 count as accepted; any other
            // status is only logged.
            if (code / 100 != 2) {
                Log.w("TincanStatementSender", "The record store answered " + code);
            }
            // The answer's body is never read; its stream, when there is one, is just closed
            // before the connection is dropped.
            InputStream in = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the xAPI statement of a report: actor (by mail, else by account), verb, activity,
     * grouping context and, when the report has them, the result's success, response and score.
     */
    static Map<String, Object> statement(Map<String, Object> report) {
        // LinkedHashMap keeps insertion order, so the JSON lists actor, verb, object, context and
        // result in that order.
        Map<String, Object> statement = new LinkedHashMap<String, Object>();

        Map<String, Object> actor = new LinkedHashMap<String, Object>();
        actor.put("objectType", "Agent");
        putIfSet(actor, "name", string(report, "EDUCATION_DATAMAP_ACTOR_NAME"));
        String mail = string(report, "EDUCATION_DATAMAP_ACTOR_MBOX");
        if (mail != null) {
            // A bare mail address gets the mailto: prefix; one that already has it is kept as it
            // is.
            actor.put("mbox", mail.startsWith("mailto:") ? mail : "mailto:" + mail);
        } else {
            // Without a mail, the actor is identified by an account, which is added even when both
            // its fields are missing and it is empty.
            Map<String, Object> account = new LinkedHashMap<String, Object>();
            putIfSet(account, "homePage", string(report, "EDUCATION_DATAMAP_ACCOUNT_HOMEPAGE"));
            putIfSet(account, "name", string(report, "EDUCATION_DATAMAP_ACCOUNT_NAME"));
            actor.put("account", account);
        }
        statement.put("actor", actor);

        Map<String, Object> verb = new LinkedHashMap<String, Object>();
        // The verb id and activity id are always put, even when missing, unlike the optional
        // fields set through putIfSet.
        verb.put("id", string(report, "EDUCATION_DATAMAP_VERB_ID"));
        // Display texts become a language map with the single tag en-US; a missing text leaves the
        // field out.
        putIfSet(verb, "display", languageMap(string(report, "EDUCATION_DATAMAP_VERB_DISPLAY")));
        statement.put("verb", verb);

        Map<String, Object> object = new LinkedHashMap<String, Object>();
        object.put("objectType", "Activity");
        object.put("id", string(report, "EDUCATION_DATAMAP_OBJECT_ID"));
        Map<String, Object> definition = new LinkedHashMap<String, Object>();
        putIfSet(definition, "name", languageMap(string(report, "EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME")));
        putIfSet(definition, "description", languageMap(string(report, "EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION")));
        // The definition is added only when a name or a description was given.
        if (!definition.isEmpty()) {
            object.put("definition", definition);
        }
        statement.put("object", object);

        String grouping = string(report, "EDUCATION_DATAMAP_GROUPING_ID");
        // A grouping id gives a context with one grouping activity, so the JSON holds
        // context.contextActivities.grouping = [{id}].
        if (grouping != null) {
            Map<String, Object> contextActivities = new LinkedHashMap<String, Object>();
            contextActivities.put("grouping", Collections.singletonList(Collections.singletonMap("id", grouping)));
            statement.put("context", Collections.singletonMap("contextActivities", contextActivities));
        }

        Map<String, Object> result = new LinkedHashMap<String, Object>();
        String success = string(report, "EDUCATION_DATAMAP_RESULT_SUCESS");
        // Only "true" or "false", in any letter case, sets success: "TRUE" gives true, while "yes"
        // or a missing value leaves success out.
        if ("true".equalsIgnoreCase(success) || "false".equalsIgnoreCase(success)) {
            result.put("success", Boolean.valueOf(success));
        }
        putIfSet(result, "response", string(report, "EDUCATION_DATAMAP_RESULT_REPONSE"));
        String score = string(report, "EDUCATION_DATAMAP_RESULT_SCORE");
        if (score != null) {
            try {
                // The score must parse as a number: "85" gives raw 85.0, while "85%" is skipped
                // and the statement carries no score.
                result.put("score", Collections.singletonMap("raw", Double.valueOf(score)));
            } catch (NumberFormatException e) {
                // not a number: no score
            }
        }
        // A report with none of the result fields sends no result object.
        if (!result.isEmpty()) {
            statement.put("result", result);
        }
        return statement;
    }

    /**
     * Reads any value through toString, so an Integer 5 gives "5". A missing value and an empty
     * string both give null, which every caller treats as not set.
     */
    private static String string(Map<String, Object> report, String key) {
        Object value = report.get(key);
        return value != null && value.toString().length() > 0 ? value.toString() : null;
    }

    private static Map<String, Object> languageMap(String text) {
        // Wraps a text as a one-entry language map and passes null through, so putIfSet leaves the
        // field out.
        return text != null ? Collections.<String, Object>singletonMap("en-US", text) : null;
    }

    private static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
