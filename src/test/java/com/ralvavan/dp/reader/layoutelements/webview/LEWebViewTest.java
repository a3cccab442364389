package com.ralvavan.dp.reader.layoutelements.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.ralvavan.dp.reader.layoutelements.ActionDescriptionListener;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.layoutelements.webview.server.WebViewServer;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.utils.web.server.TincanStatementSender;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kioskserver.KioskServer;

/**
 * A web element on a page opens the issue's page (the folder's index.html); an action the page's
 * script sends reaches the app; a quiz page is opened with its record store's connection, and the
 * results it sends to the quiz pages' local server reach the record store as statements.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class LEWebViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private KioskServer kiosk;

    @After
    public void tearDown() {
        if (LEWebView.server != null) {
            LEWebView.server.stop();
            LEWebView.server = null;
        }
        if (kiosk != null) {
            kiosk.stop();
        }
    }

    private LEWebView show(Activity activity, AVEDocument document) {
        LEWebView element = (LEWebView) Pages.show(activity, document.getPage(activity, 0, 0)).getChildrenCollection().get("page");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return element;
    }

    @Test
    public void opensItsPageAndAScriptActionReachesTheApp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File page = folder.newFolder("page");
        Files.write(new File(page, "index.html").toPath(), "<html><body>Tides</body></html>".getBytes(StandardCharsets.UTF_8));
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(),
                "<webView id=\"page\" relativeFrame=\"0 0 1 0.5\" fileSource=\"page/\"/>");

        LEWebView element = show(activity, document);
        assertEquals("file://" + new File(page, "index.html").getAbsolutePath(), shadowOf(element.webView).getLastLoadedUrl());

        final List<AveActionDescription> actions = new ArrayList<AveActionDescription>();
        element.setOnActionListener(new ActionDescriptionListener() {
            @Override
            public void performAction(View view, AveActionDescription action) {
                actions.add(action);
            }

            @Override
            public void performActions(View view, List<AveActionDescription> list) {
                actions.addAll(list);
            }
        });
        // what the page's script calls: WebViewJsInterface.JsActionToAndroid(xml)
        LEWebView.WebViewJavascriptInterface bridge = (LEWebView.WebViewJavascriptInterface) shadowOf((WebView) element.webView).getJavascriptInterface("WebViewJsInterface");
        bridge.JsActionToAndroid("<action name=\"goToWeb\"><actionData url=\"http://grupovox.example/tides\"/></action>");
        for (int i = 0; i < 3000 && actions.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, actions.size());
        assertEquals("http://grupovox.example/tides", ((AveActionGoToWeb) actions.get(0)).getUrl());
    }

    @Test
    public void aQuizPageResultReachesTheRecordStore() throws Exception {
        kiosk = new KioskServer(0, new File(KioskServer.DEFAULT_DATA_FOLDER));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File quiz = folder.newFolder("quiz");
        Files.write(new File(quiz, "index.html").toPath(), "<html><body>Quiz</body></html>".getBytes(StandardCharsets.UTF_8));
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(),
                "<webView id=\"page\" typeID=\"com.ralvavan.quizz2\" relativeFrame=\"0 0 1 0.5\" fileSource=\"quiz/\"/>");
        // what the reader does with the kiosk's settings
        QuizzConnectionData connection = new QuizzConnectionData();
        connection.setEndPoint(kiosk.getBaseUrl() + "lrs/");
        connection.setUserName("cbo-reader");
        connection.setPassword("cbo-reader-lrs");
        connection.setActorMail("ana@grupovox.example");
        document.getReaderSettings().setQuizzConnectionData(connection);
        document.getReaderSettings().setWebServerControllerListener(new TincanStatementSender());

        LEWebView element = show(activity, document);
        assertTrue(shadowOf(element.webView).getLastLoadedUrl(), shadowOf(element.webView).getLastLoadedUrl().endsWith("/quiz/index.html" + connection.getQuizzConnectionParams()));

        // what the quiz page's script sends to the local server
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + WebViewServer.PORT + "/").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("EDUCATION_DATAMAP_ACTOR_MBOX=ana%40grupovox.example&EDUCATION_DATAMAP_VERB_ID=http%3A%2F%2Fadlnet.gov%2Fexpapi%2Fverbs%2Fcompleted"
                    + "&EDUCATION_DATAMAP_OBJECT_ID=http%3A%2F%2Fgrupovox.example%2Fquiz&EDUCATION_DATAMAP_RESULT_SCORE=7").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        List<Map<String, Object>> statements = kiosk.getStatements();
        for (int i = 0; i < 3000 && statements.isEmpty(); i++) {
            Thread.sleep(10);
            statements = kiosk.getStatements();
        }
        assertEquals(1, statements.size());
        assertEquals("http://grupovox.example/quiz", ((Map<?, ?>) statements.get(0).get("object")).get("id"));
        assertEquals(7.0, ((Number) ((Map<?, ?>) ((Map<?, ?>) statements.get(0).get("result")).get("score")).get("raw")).doubleValue(), 0);
    }
}
