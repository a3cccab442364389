/*
 * Robolectric tests of the application's start against a local KioskServer, built on
 * KioskAppTestCase's helpers. startSplash starts the launcher, then starts the splash activity
 * that the launcher requested. From there a test either follows the splash to the main screen and
 * its shelf, or stops the server, with or without connectivity, and checks the splash's error
 * dialog. The last test signs up through the forced login screen and expects the main screen to be
 * opened next.
 */
package com.ralvavan.dp.template.kiosk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.GridView;

import com.ralvavan.dp.template.kiosk.KioskAppTestCase;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import kioskserver.KioskServer;

import net.grupovox.cbo.R;

/**
 * The application's start, from its launcher, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskStartTest extends KioskAppTestCase {

    private SplashscreenActivity startSplash() {
        start(LauncherActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        // The launcher does not start the splash itself inside the test; it only requests it, so
        // the requested intent is taken from nextStarted and started here.
        return start(SplashscreenActivity.class, nextStarted(SplashscreenActivity.class));
    }

    @Test
    public void theLauncherGoesThroughTheSplashToTheStoreShelf() {
        startSplash();
        // the splash leaves once the titles are known and its delay has passed
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // peekNextStartedActivity above leaves the intent queued, so nextStarted can still take it
        // here.
        KioskMainTabActivity main = start(KioskMainTabActivity.class, nextStarted(KioskMainTabActivity.class));
        idleUntil(() -> AllIssuesController.getInstance(main).areAllIssuesUpdated());
        GridView shelf = find(main.findViewById(R.id.kiosk_main_content_container), GridView.class);
        // The shelf fills asynchronously, and is expected to show six issues from the server's
        // data folder.
        idleUntil(() -> shelf.getCount() == 6);
    }

    /**
     * With the connection up and the server down, the connection's failed attempts end and the
     * catalogue's request fails: the splash tells it, and tries again until the server is back.
     */
    @Test
    public void withTheServerDownTheSplashTellsItCannotGetTheCatalogueUntilTheServerIsBack() throws Exception {
        // The server is stopped before the splash starts, so its very first catalogue request
        // fails.
        server.stop();
        SplashscreenActivity splash = startSplash();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With connectivity up, the message is the no-session error alone.
        assertEquals(splash.getString(R.string.dpconnection_error_NoSessionError), shadowOf(dialog).getMessage().toString());

        // A new server on the same port and data folder brings it back. The splash's retries then
        // reach it and lead on to the main screen.
        server = new KioskServer(server.getPort(), new File(KioskServer.DEFAULT_DATA_FOLDER));
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        nextStarted(KioskMainTabActivity.class);
    }

    /**
     * With the server out of reach the catalogue cannot be had: the splash tells it, adding that
     * the kiosk needs its server.
     */
    @Test
    public void withoutConnectionTheSplashTellsItCannotGetTheCatalogue() {
        server.stop();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the application see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashscreenActivity splash = startSplash();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.afdpreaderengine_dialog_title_error), shadowOf(dialog).getTitle().toString());
        // Without a connection, the no-session error is followed by a blank line and the notice
        // that the kiosk needs its server.
        assertEquals(splash.getString(R.string.dpconnection_error_NoSessionError) + "\n\n" + splash.getString(R.string.afdptek_dialog_alert_app_not_run),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theLoginCreatesTheAccountLinksTheDeviceAndOpensTheMainScreen() {
        KioskForcedLoginActivity login = start(KioskForcedLoginActivity.class, new Intent(context, KioskForcedLoginActivity.class));
        ((EditText) login.findViewById(R.id.kiosk_login_email)).setText("reader@grupovox.example");
        ((EditText) login.findViewById(R.id.kiosk_login_password)).setText("secret");
        // The create-account button both creates the account and links the device with the typed
        // credentials.
        login.findViewById(R.id.kiosk_login_create_account).performClick();
        // The login activity finishing is the sign of success; the checks after it confirm the
        // link and the login that was used.
        runUntil(() -> login.isFinishing());
        assertTrue(controller.isLinked());
        assertEquals("reader@grupovox.example", controller.getLinkedLogin());
        nextStarted(KioskMainTabActivity.class);
    }
}
