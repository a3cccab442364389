package com.ralvavan.dp.reader.layoutelements.webview;

import static org.junit.Assert.assertEquals;

import com.ralvavan.dp.reader.layoutelements.webview.server.WebViewServer;
import com.ralvavan.utils.web.server.NanoHTTPD;
import com.ralvavan.utils.web.server.TincanStatementSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kioskserver.KioskServer;

/**
 * A quiz page's result, sent to the quiz pages' local server, reaches the learning record store the
 * settings name (the kiosk server stand-in's /lrs/) as an xAPI statement.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizzReportTest {

    private KioskServer kiosk;
    private WebViewServer server;

    @Before
    public void setUp() throws Exception {
        kiosk = new KioskServer(0, new File(KioskServer.DEFAULT_DATA_FOLDER));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        kiosk.stop();
    }

    @Test
    public void aPageResultIsStoredAsAStatement() throws Exception {
        server = new WebViewServer(RuntimeEnvironment.getApplication());
        server.setControllerListener(new TincanStatementSender());
        server.setEndPoint(kiosk.getBaseUrl() + "lrs/");
        server.setUserName("cbo-reader");
        server.setPassword("cbo-reader-lrs");
        NanoHTTPD.ServerRunner.run(server);

        assertEquals(200, post("http://localhost:" + WebViewServer.PORT + "/",
                "EDUCATION_DATAMAP_ACTOR_NAME", "Ana", "EDUCATION_DATAMAP_ACTOR_MBOX", "ana@grupovox.example",
                "EDUCATION_DATAMAP_VERB_ID", "http://adlnet.gov/expapi/verbs/completed", "EDUCATION_DATAMAP_VERB_DISPLAY", "completed",
                "EDUCATION_DATAMAP_OBJECT_ID", "http://grupovox.example/quizz/coasts", "EDUCATION_DATAMAP_RESULT_SUCESS", "true",
                "EDUCATION_DATAMAP_RESULT_SCORE", "7"));

        List<Map<String, Object>> statements = kiosk.getStatements();
        long end = System.currentTimeMillis() + 30000;
        while (statements.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            statements = kiosk.getStatements();
        }
        assertEquals(1, statements.size());
        Map<String, Object> statement = statements.get(0);
        assertEquals("mailto:ana@grupovox.example", ((Map<?, ?>) statement.get("actor")).get("mbox"));
        assertEquals("http://adlnet.gov/expapi/verbs/completed", ((Map<?, ?>) statement.get("verb")).get("id"));
        assertEquals("http://grupovox.example/quizz/coasts", ((Map<?, ?>) statement.get("object")).get("id"));
        Map<?, ?> result = (Map<?, ?>) statement.get("result");
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(7.0, ((Number) ((Map<?, ?>) result.get("score")).get("raw")).doubleValue(), 0);
    }

    private static int post(String url, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(body.length() > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }
}
