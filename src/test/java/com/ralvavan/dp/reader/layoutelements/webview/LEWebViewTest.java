/*
 * Robolectric tests of the web-page layout element, both alone on a parsed page and inside the
 * full reader activity. The first test writes an index.html into the issue folder and checks that
 * the element loaded it by file URL. It then calls the element's JavaScript bridge directly with
 * an action XML that must reach a RecordedActions listener. The quiz and game tests go through
 * openInReader, which copies the sample issue with a web element of a chosen typeID and starts
 * ReaderPrivateActivity on it. The quiz test also starts a KioskServer whose record-store endpoint
 * travels in the launch intent, and posts results to the element's local WebViewServer on its
 * fixed port. LEWebView.server is static, so tearDown stops and clears it, and the kiosk, after
 * every test.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import com.ralvavan.dp.reader.services.search.DocumentsIndexManagerService;
import android.content.ComponentName;
import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.layoutelements.RecordedActions;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.layoutelements.webview.server.WebViewServer;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Highscore;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import kioskserver.KioskServer;

/**
 * A web element on a page opens the issue's page (the folder's index.html); an action the page's
 * script sends reaches the app; in the reader, a quiz page is opened with the record store's
 * connection the kiosk passes, and the results it sends to the quiz pages' local server reach the
 * record store as statements; a game page's score is saved under a name and listed with the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class LEWebViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by the quiz test and null in the others, which is why tearDown checks it.
     */
    private KioskServer kiosk;

    @After
    public void tearDown() {
        // The static server outlives the activity. Stopping it frees WebViewServer.PORT for the
        // next test, and clearing it makes the quiz test's wait for a non-null server mean a newly
        // started one.
        if (LEWebView.server != null) {
            LEWebView.server.stop();
            LEWebView.server = null;
        }
        if (kiosk != null) {
            kiosk.stop();
        }
    }

    /**
     * Shows the document's first page and returns the web element keyed "page". The one-second
     * idle lets the element load its URL before callers read getLastLoadedUrl.
     */
    private LEWebView show(Activity activity, AVEDocument document) {
        LEWebView element = (LEWebView) Pages.show(activity, document.getPage(activity, 0, 0)).getChildrenCollection().get("page");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return element;
    }

    @Test
    public void opensItsPageAndAScriptActionReachesTheApp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // fileSource "page/" is taken against the issue folder; the assertion below expects the
        // element to load exactly this folder's index.html as a file URL.
        File page = folder.newFolder("page");
        Files.write(new File(page, "index.html").toPath(), "<html><body>Tides</body></html>".getBytes(StandardCharsets.UTF_8));
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(),
                "<webView id=\"page\" relativeFrame=\"0 0 1 0.5\" fileSource=\"page/\"/>");

        LEWebView element = show(activity, document);
        assertEquals("file://" + new File(page, "index.html").getAbsolutePath(), shadowOf(element.webView).getLastLoadedUrl());

        RecordedActions recorded = new RecordedActions();
        element.setOnActionListener(recorded);
        // what the page's script calls: WebViewJsInterface.JsActionToAndroid(xml)
        LEWebView.WebViewJavascriptInterface bridge = (LEWebView.WebViewJavascriptInterface) shadowOf((WebView) element.webView).getJavascriptInterface("WebViewJsInterface");
        bridge.JsActionToAndroid("<action name=\"goToWeb\"><actionData url=\"http://grupovox.example/tides\"/></action>");
        // Waits until the recorder holds an action rather than assuming the bridge delivers
        // synchronously; the count of one then shows the single XML gave a single action.
        idleUntil(() -> !recorded.actions.isEmpty());
        assertEquals(1, recorded.actions.size());
        assertEquals("http://grupovox.example/tides", ((AveActionGoToWeb) recorded.actions.get(0)).getUrl());
    }

    /**
     * The reader opened on the sample issue, its cover holding the web element "page" of that
     * type on the folder's index.html, with the extras the kiosk's launcher passes.
     */
    private ActivityController<ReaderPrivateActivity> openInReader(String typeID, Intent extras) throws Exception {
        // The web element sits in the lower half of the cover. Its typeID is what the tests vary:
        // "com.ralvavan.quizz2" for the quiz and "game" for the score dialogs.
        File issue = ReaderTesting.copySample(folder.getRoot(), "<webView id=\"page\" typeID=\"" + typeID + "\" relativeFrame=\"0 0.5 1 0.5\" fileSource=\"page/\"/>");
        File page = new File(issue, "page");
        // Creates the folder that fileSource "page/" points to, holding the index.html written
        // next.
        page.mkdir();
        Files.write(new File(page, "index.html").toPath(), "<html><body>Page</body></html>".getBytes(StandardCharsets.UTF_8));
        // The document path extra points the reader at the copied issue; the caller's extras are
        // added on top.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderPrivateActivity.class)
                .putExtra(IReaderFactory.READER_EXTRA_DOC_PATH, issue.getAbsolutePath()).putExtras(extras);
        // the search index service the reader binds runs in a process of its own: not here
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), DocumentsIndexManagerService.class));
        ActivityController<ReaderPrivateActivity> reader = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup();
        // setup runs create through resume. The loop then waits until the reader view exists and
        // its current container reports loaded, so page() can find the element.
        idleUntil(() -> reader.get().getReaderView() != null && reader.get().getReaderView().getCurrentLayoutContainer().isLoaded());
        return reader;
    }

    private static LEWebView page(ActivityController<ReaderPrivateActivity> reader) {
        // Finds the element by its id in the reader's current container; it relies on openInReader
        // having waited for that container to load.
        return (LEWebView) reader.get().getReaderView().getCurrentLayoutContainer().getChildrenCollection().get("page");
    }

    @Test
    public void aQuizPageOpenedInTheReaderSendsItsResultToTheKiosksRecordStore() throws Exception {
        // With port 0, the kiosk's address is read back through getBaseUrl instead of being fixed.
        kiosk = new KioskServer(0, new File(KioskServer.DEFAULT_DATA_FOLDER));
        // the reader, opened with the record store's connection as the kiosk's launcher passes it
        QuizzConnectionData connection = new QuizzConnectionData();
        // The record store sits under the kiosk's "lrs/" path; the user name, password and actor
        // mail set next go with it to the quiz page.
        connection.setEndPoint(kiosk.getBaseUrl() + "lrs/");
        connection.setUserName("cbo-reader");
        connection.setPassword("cbo-reader-lrs");
        connection.setActorMail("ana@grupovox.example");
        ActivityController<ReaderPrivateActivity> reader = openInReader("com.ralvavan.quizz2",
                new Intent().putExtra(IReaderFactory.READER_EXTRA_OPTION_QUIZZ_CONNECTION_MODEL, connection));
        // The element's static local server must be running before anything is posted to
        // WebViewServer.PORT.
        idleUntil(() -> LEWebView.server != null);
        LEWebView element = page(reader);
        // The loaded URL must end with the page path followed by the connection's query
        // parameters, which is how the quiz page receives the record store's connection. The
        // message argument shows the actual URL on failure.
        assertTrue(shadowOf(element.webView).getLastLoadedUrl(), shadowOf(element.webView).getLastLoadedUrl().endsWith("/page/index.html" + connection.getQuizzConnectionParams()));

        // the same report from a web site's page is refused
        HttpResponse<String> forged = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + WebViewServer.PORT + "/"))
                .header("Origin", "http://site.example").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("EDUCATION_DATAMAP_RESULT_SCORE=10")).build(), HttpResponse.BodyHandlers.ofString());
        // The same kind of POST carrying another site's Origin header must be turned away by the
        // local server with 403.
        assertEquals(403, forged.statusCode());

        // what the quiz page's script sends to the local server
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + WebViewServer.PORT + "/").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            // The URL-encoded form carries the keys the quiz page's script sends: actor mailbox,
            // verb id, object id, success flag and raw score. It has no Origin header, and the
            // server answers 200.
            out.write(("EDUCATION_DATAMAP_ACTOR_MBOX=ana%40grupovox.example&EDUCATION_DATAMAP_VERB_ID=http%3A%2F%2Fadlnet.gov%2Fexpapi%2Fverbs%2Fcompleted"
                    + "&EDUCATION_DATAMAP_OBJECT_ID=http%3A%2F%2Fgrupovox.example%2Fquiz&EDUCATION_DATAMAP_RESULT_SUCESS=true&EDUCATION_DATAMAP_RESULT_SCORE=7").getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the local server's answer; the statement
        // reaches the kiosk later, hence the polling below.
        assertEquals(200, post.getResponseCode());

        List<Map<String, Object>> statements = kiosk.getStatements();
        // Polls up to 3000 times, 10 ms apart, so about 30 seconds, until the kiosk holds a
        // statement.
        for (int i = 0; i < 3000 && statements.isEmpty(); i++) {
            Thread.sleep(10);
            statements = kiosk.getStatements();
        }
        assertEquals(1, statements.size());
        Map<String, Object> statement = statements.get(0);
        // The form's plain mailbox becomes a "mailto:" URI in the statement's actor, while the
        // verb and object ids pass through unchanged.
        assertEquals("mailto:ana@grupovox.example", ((Map<?, ?>) statement.get("actor")).get("mbox"));
        assertEquals("http://adlnet.gov/expapi/verbs/completed", ((Map<?, ?>) statement.get("verb")).get("id"));
        assertEquals("http://grupovox.example/quiz", ((Map<?, ?>) statement.get("object")).get("id"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) statement.get("result")).get("success"));
        // The raw score 7 arrives as a JSON number, so it is read through Number and compared as a
        // double with no tolerance.
        assertEquals(7.0, ((Number) ((Map<?, ?>) ((Map<?, ?>) statement.get("result")).get("score")).get("raw")).doubleValue(), 0);
        // Shuts the reader down before tearDown stops the servers.
        reader.pause().stop().destroy();
    }

    /**
     * The game's saveScore action, with the score its page's script answers: the dialog where the
     * score is named.
     */
    private static AlertDialog scoreDialog(LEWebView game, String score) {
        // A saveScore action aimed at content "page" makes the element evaluate JavaScript that
        // asks its page for the score. That script carries a numeric callback id as the first
        // argument of passDictValue.
        AveGenAction saveScore = new AveGenAction("saveScore");
        saveScore.setContentId("page");
        game.onGenAction(null, saveScore);
        // The regex keeps only the digits of passDictValue's first argument, for example "3" from
        // "...passDictValue(3, ...". Calling the bridge with that id and the score answers as the
        // page's script would.
        String script = shadowOf(game.webView).getLastEvaluatedJavascript();
        ((LEWebView.WebViewJavascriptInterface) shadowOf((WebView) game.webView).getJavascriptInterface("WebViewJsInterface")).passDictValue(script.replaceAll(".*passDictValue\\((\\d+),.*", "$1"), score);
        // Runs the work posted by the reply, which opens the naming dialog that getLatestDialog
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aGamesHighScoreIsSavedUnderAName() throws Exception {
        ActivityController<ReaderPrivateActivity> reader = openInReader("game", new Intent());
        LEWebView game = page(reader);

        AlertDialog dialog = scoreDialog(game, "42");
        ReaderTesting.find(dialog.getWindow().getDecorView(), EditText.class, null).setText("Ana");
        // The neutral button saves the named score and the negative one closes the dialog; the
        // list in the next dialog shows that the save happened.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the next score's dialog lists Ana's
        ListView scores = ReaderTesting.find(scoreDialog(game, "7").getWindow().getDecorView(), ListView.class, null);
        // The list in the second dialog holds the saved score, with its name and the 42 parsed
        // from the "42" string, above the row for naming the new score.
        assertEquals(2, scores.getCount()); // Ana's, and the row where the new score is named
        assertEquals("Ana", ((Highscore) scores.getItemAtPosition(0)).getName());
        assertEquals(42, ((Highscore) scores.getItemAtPosition(0)).getScore());
        reader.pause().stop().destroy();
    }

    @Test
    public void aHighScoreNamedWithTheEnterKeyIsSavedOnce() throws Exception {
        ActivityController<ReaderPrivateActivity> reader = openInReader("game", new Intent());
        LEWebView game = page(reader);

        AlertDialog dialog = scoreDialog(game, "42");
        EditText name = ReaderTesting.find(dialog.getWindow().getDecorView(), EditText.class, null);
        name.setText("Ana");
        // a hardware Enter key sends the editor action on its press and on its release
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView scores = ReaderTesting.find(scoreDialog(game, "7").getWindow().getDecorView(), ListView.class, null);
        assertEquals(2, scores.getCount()); // Ana's once, and the row where the new score is named
        reader.pause().stop().destroy();
    }
}
