/*
 * Tests the reflow activity on its own under Robolectric. It builds the activity from the intent
 * extras the reader would send, pointed at the sample magazine's folder. Each test waits until the
 * WebView has loaded a page, which happens after the HTML engine has been unzipped into the app's
 * files folder. The first test then plays the engine's side of the JavaScript bridge by hand. It
 * checks the script sent back and the result the activity finishes with. The second test seeds the
 * preference flag that marks an unzip as begun and checks that the engine still ends up in place
 * and loaded.
 */
package com.ralvavan.dp.reader.reflow;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ReflowWebViewActivityTest {

    /** The sample magazine, whose reflow reader has the issue's articles in reflow/issue.json. */
    private static final String SAMPLE = new File("stubs/server/data/issues/atlas-3").getAbsolutePath();

    @Test
    public void theReflowViewOfAnArticleComesBackWithTheArticleItLastShowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = reflowIntent(app).putExtra(ReflowWebViewActivity.EXTRA_TARGET_ID, "lighthouse");
        // setup() takes the activity through create, start and resume before the test looks at its
        // views.
        ReflowWebViewActivity activity = Robolectric.buildActivity(ReflowWebViewActivity.class, intent).setup().get();
        // The cast fails the test if the content view is not the WebView.
        ShadowWebView web = shadowOf((WebView) shadowOf(activity).getContentView());

        // the HTML engine is unzipped from the class path, then loaded
        idleUntil(() -> web.getLastLoadedUrl() != null);
        File engine = new File(app.getFilesDir(), "htmlengine");
        // The URL itself is the failure message, so a mismatch shows what was loaded instead of
        // the engine's reader.html.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().endsWith(engine.getPath() + "/reader.html"));
        assertTrue(new File(engine, "reader.js").isFile());

        // the engine's notifications, as its script sends them: ready, an article shown, exit
        ReflowWebJavascriptInterface bridge = (ReflowWebJavascriptInterface) web.getJavascriptInterface("Android");
        // Each notification is a JSON array whose first element is its name and whose later
        // elements are its arguments.
        bridge.handleReaderNotificationJSON("[\"ready\"]");
        // Idling lets any work the bridge posted to the main thread run before the evaluated
        // script is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The loadIssue call carries the issue file, the templates folder and the intent's target
        // id, in that order.
        assertEquals("AF.reader.execute('loadIssue',\"" + SAMPLE + "/reflow/issue.json\" , \"" + SAMPLE + "/reflow/templates\" , \"lighthouse\")",
                web.getLastEvaluatedJavascript());
        // The article shown last, "harbour", replaces the one asked for, "lighthouse", in the
        // result checked below.
        bridge.handleReaderNotificationJSON("[\"currentArticleId\",\"harbour\"]");
        bridge.handleReaderNotificationJSON("[\"exit\"]");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("harbour", shadowOf(activity).getResultIntent().getStringExtra(ReflowWebViewActivity.EXTRA_TARGET_ID));
    }

    @Test
    public void theReflowViewLoadsAfterAnEngineUnzipCutShortByAKilledProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the process was killed while the engine was being unzipped
        app.getSharedPreferences(ReflowWebViewActivity.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(ReflowWebViewActivity.PREF_UNZIP_STARTED, true).commit();
        ReflowWebViewActivity activity = Robolectric.buildActivity(ReflowWebViewActivity.class, reflowIntent(app)).setup().get();
        ShadowWebView web = shadowOf((WebView) shadowOf(activity).getContentView());

        idleUntil(() -> web.getLastLoadedUrl() != null);
        // Despite the flag, the engine's script is on disk once the page has loaded.
        assertTrue(new File(new File(app.getFilesDir(), "htmlengine"), "reader.js").isFile());
    }

    /** The extras ReflowController puts for the sample's reflow reader. */
    private static Intent reflowIntent(Application app) {
        // The issue folder is passed as well as the issue file and templates paths.
        return new Intent(app, ReflowWebViewActivity.class)
                .putExtra(ReflowWebViewActivity.EXTRA_ISSUE_FILE_PATH, SAMPLE + "/reflow/issue.json")
                .putExtra(ReflowWebViewActivity.EXTRA_ISSUE_FOLDER_PATH, SAMPLE)
                .putExtra(ReflowWebViewActivity.EXTRA_TEMPLATES_FOLDER_PATH, SAMPLE + "/reflow/templates")
                .putExtra(ReflowWebViewActivity.EXTRA_ENGINE_TYPE, 0);
    }
}
