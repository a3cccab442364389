/*
 * Robolectric tests of the main screen's drawer, built on KioskAppTestCase, which supplies the
 * controller, the server, the context and the start, find, visibleTexts, await, idleUntil and
 * runUntil helpers. Every test begins with the catalogue fetched through the controller and the
 * main activity started with all issues updated. Each test then picks a drawer item or footer by
 * its number and inspects the fragment in the content container, the dialogs, or the server's
 * recorded state. Billing's paying flag is static and shared across tests, so every test that sets
 * it resets it in a finally block.
 */
package com.ralvavan.dp.template.kiosk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.moodstocks.android.Scanner;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.template.kiosk.KioskAppTestCase;
import com.ralvavan.dp.template.kiosk.component.issues.IssueDetailLayout;
import com.ralvavan.dp.template.kiosk.component.scan.ScanActivity;
import com.ralvavan.dp.template.kiosk.component.webview.WebViewFragment;
import com.ralvavan.dp.template.kiosk.component.webview.WebViewLayout;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;
import com.ralvavan.dp.template.kiosk.settings.KioskSettingsFragment;
import com.ralvavan.dp.template.kiosk.settings.panels.subscriptions.SubscriptionsFragment;
import com.ralvavan.moodstocklibrary.ScanCameraFragment;
import com.ralvavan.moodstocklibrary.ScanPreviewFragment;
import com.ralvavan.stats.StatsController;
import com.ralvavan.store.push.PushTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.grupovox.cbo.R;

/**
 * The main screen's drawer: its items and footers open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskMainTabActivityTest extends KioskAppTestCase {

    /**
     * Set by openTheMainScreen before every test.
     */
    private KioskMainTabActivity activity;

    @Before
    public void openTheMainScreen() {
        // The callback always receives an error object, with the type NoError on success, so its
        // type is what await returns.
        final AtomicReference<ConnectionErrorType> titles = new AtomicReference<ConnectionErrorType>();
        controller.requestAllTitles((titleInfos, error) -> titles.set(error.getType()));
        assertEquals(ConnectionErrorType.NoError, await(titles));
        // The activity is started only after the titles are known, so its shelf is built from the
        // server's catalogue.
        activity = start(KioskMainTabActivity.class, new Intent(context, KioskMainTabActivity.class));
        // Waits for the issue list, so every test starts from a filled main screen.
        idleUntil(() -> AllIssuesController.getInstance(activity).areAllIssuesUpdated());
    }

    private Fragment content() {
        // Can be null while no fragment is attached; callers test instanceof first, which is false
        // for null.
        return activity.getSupportFragmentManager().findFragmentById(R.id.kiosk_main_content_container);
    }

    @Test
    public void theWebItemLoadsTheWebsiteOnceConnected() {
        // Selects drawer item 3, which this test expects to show a WebViewFragment.
        activity.onNavigationDrawerItemSelected(3);
        idleUntil(() -> content() instanceof WebViewFragment && content().isResumed());
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // EXTRA_NO_CONNECTIVITY set to false reports the network as up, and the fragment is
        // expected to load its page only after that.
        connectivity.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        context.sendBroadcast(connectivity);
        // Calling equals on the resource string keeps the check false, rather than throwing, while
        // no URL has been loaded yet.
        idleUntil(() -> activity.getString(R.string.afdptek_public_web_tab_url).equals(
                shadowOf(((WebViewLayout) content().getView()).getWebView()).getLastLoadedUrl()));
    }

    @Test
    public void theSettingsFooterShowsTheSettingsMenu() {
        activity.onNavigationDrawerFooterSelected(67);
        // The ListView is waited for because the menu's rows appear after the fragment itself.
        idleUntil(() -> content() instanceof KioskSettingsFragment && find(content().getView(), ListView.class) != null);
        assertEquals(Arrays.asList("Settings", "Account", "Notifications", "Subscriptions"), visibleTexts(content().getView()));
    }

    /**
     * @return the view of the settings' panel of the name, opened from the drawer as a user does
     */
    private View settingsPanel(int name) {
        activity.onNavigationDrawerFooterSelected(67);
        idleUntil(() -> content() instanceof KioskSettingsFragment && find(content().getView(), ListView.class) != null);
        ListView menu = find(content().getView(), ListView.class);
        // The row is found by its label, so menu order does not matter. This holds while each row
        // shows a single text, in list order.
        int row = visibleTexts(menu).indexOf(activity.getString(name));
        menu.performItemClick(null, row, row);
        // Panels are attached under the tag "contentFragmentTag". Waiting for the fragment to
        // resume guarantees that its view exists.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("contentFragmentTag") != null
                && activity.getSupportFragmentManager().findFragmentByTag("contentFragmentTag").isResumed());
        return activity.getSupportFragmentManager().findFragmentByTag("contentFragmentTag").getView();
    }

    /**
     * The account panel signs in with an account of the server, a wrong password showing its
     * error; linked, it shows the account, and Unlink unlinks the device once the user says yes.
     * The stats follow the user, as after the login screen's sign-in.
     */
    @Test
    public void theAccountPanelSignsInThenUnlinks() {
        AtomicReference<ConnectionErrorType> created = new AtomicReference<ConnectionErrorType>();
        // The account has to exist on the server before the panel can sign in with it.
        ConnectionHelper.getInstance(context).createAccountWithUser("reader@grupovox.example", "secret", true, error -> created.set(error.getType()));
        assertEquals(ConnectionErrorType.NoError, await(created));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        View panel = settingsPanel(R.string.account);
        ((EditText) panel.findViewById(R.id.kiosk_login_email)).setText("reader@grupovox.example");
        ((EditText) panel.findViewById(R.id.kiosk_login_password)).setText("wrong");
        panel.findViewById(R.id.kiosk_login_button).performClick();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != question);
        // Checked with startsWith because the dialog's message may carry more text after the error
        // string.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(activity.getString(R.string.dpconnection_error_InvalidPasswordError)));

        ((EditText) panel.findViewById(R.id.kiosk_login_password)).setText("secret");
        panel.findViewById(R.id.kiosk_login_button).performClick();
        // Waits until the panel switches to its linked view, whose text is the formatted resource
        // holding the login.
        runUntil(() -> visibleTexts(panel).contains(activity.getString(R.string.afdptek_account_linked, "reader@grupovox.example")));
        assertTrue(controller.isLinked());
        // The stats identifier becomes the anonymised login derived from the login and the
        // account's connection type.
        assertEquals(StatsController.getAnonymisedUserLogin("reader@grupovox.example", controller.getAccountConnectionType().name()),
                StatsController.getUserIdentifier());

        // The panel's first Button, in its linked state, is taken to be Unlink; the next line
        // answers yes in its confirmation dialog.
        find(panel, Button.class).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The login form's email field reappears once the device is unlinked.
        runUntil(() -> panel.findViewById(R.id.kiosk_login_email) != null);
        assertFalse(controller.isLinked());
        // Unlinking resets the stats identifier to the empty string.
        assertEquals("", StatsController.getUserIdentifier());
    }

    /**
     * Subscribed by the start-up question, the device is taken off a title's channel by its switch
     * of the notifications panel, and unsubscribed by the pushes' switch, which turns the downloads
     * in background off too: a push then shows nothing. The pushes' switch subscribes again, with the
     * titles switched on as channels.
     */
    @Test
    public void theNotificationsPanelTurnsATitleThenThePushesOffAndOn() throws Exception {
        // The start-up question is the latest dialog once the main screen opens; its positive
        // button answers yes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PushController push = PushController.getInstance(activity);
        runUntil(() -> push.isSubscribedToNotifications(activity));
        // The panel's first LinearLayout holds the switches: child 0 is the pushes switch, title
        // switches follow, and the last child is the background-download CheckBox.
        ViewGroup switches = find(settingsPanel(R.string.afdptek_notifications), LinearLayout.class);

        // Child 1 is a title's switch. Once it is off, the server's single registration must list
        // exactly the title at index 1 as its channel.
        switches.getChildAt(1).performClick();
        String titleOn = controller.getTitles().get(1).getId();
        runUntil(() -> Arrays.asList(titleOn).equals(server.getNotifications().values().iterator().next().get("channels")));

        switches.getChildAt(0).performClick();
        // Turning pushes off deletes the device's registration on the server and clears the
        // subscription locally.
        runUntil(() -> server.getNotifications().isEmpty() && !push.isSubscribedToNotifications(activity));
        assertFalse(((CheckBox) switches.getChildAt(switches.getChildCount() - 1)).isChecked());
        Bundle extras = new Bundle();
        extras.putString("aps", "{\"alert\":\"A new issue is out\"}");
        // Delivers a push whose "aps" JSON holds an alert. With pushes off, no notification may be
        // posted.
        PushTest.deliver(context, extras);
        assertTrue(shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        switches.getChildAt(0).performClick();
        // Subscribing again restores only the titles still switched on, so the title turned off
        // above stays out of the channels.
        runUntil(() -> !server.getNotifications().isEmpty()
                && Arrays.asList(titleOn).equals(server.getNotifications().values().iterator().next().get("channels")));
    }

    /**
     * @return the texts of the rows the subscriptions' screen shows, once it shows some
     */
    private List<String> subscriptionRows() {
        // Keeps the fragment shown now, so the wait below needs a new SubscriptionsFragment, even
        // when this is called a second time.
        Fragment shown = content();
        activity.onNavigationDrawerFooterSelected(60);
        idleUntil(() -> content() != shown && content() instanceof SubscriptionsFragment && content().isResumed());
        ListView list = find(content().getView(), ListView.class);
        // The rows arrive asynchronously, after the fragment resumes.
        runUntil(() -> list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no recycled view, so every row is read,
            // laid out or not. The list's toString gives the "[a, b]" form the assertions expect.
            rows.add(visibleTexts(list.getAdapter().getView(i, null, list)).toString());
        }
        return rows;
    }

    @Test
    public void theSubscriptionsFooterListsTheServersPlansThenTheUsersSubscription() {
        // the family of plans of the catalogue (weekly's subscription has none), at the store's prices
        assertEquals(Arrays.asList("[Vox Atlas subscription]", "[Six months, 6 months · €17.99]", "[One year, 1 year · €29.99]"), subscriptionRows());

        final AtomicReference<String> subscribed = new AtomicReference<String>();
        // Makes the billing service complete purchases. It is static, so the finally block turns
        // it back off for later tests.
        InAppBillingService.setPaying(true);
        try {
            controller.subscribeForProduct(controller.getProductWithId("weekly-month"), new KioskKitPurchaseListener() {
                @Override
                public void onPurchaseCompleted(String receipt, String productId) {
                    subscribed.set(productId);
                }

                @Override
                public void onPurchaseFailed(String receipt, ConnectionError error, boolean canContinueToReceiveTransactions) {
                    // A failure also fills the reference, with the error's type name, so await
                    // returns and the assertion shows which error occurred.
                    subscribed.set(error.getType().name());
                }
            });
            assertEquals("weekly-month", await(subscribed));
        } finally {
            InAppBillingService.setPaying(false);
        }
        // the section of the user's subscription alone (the catalogue gives its product no plans)
        assertEquals(Arrays.asList("[One month]"), subscriptionRows());
    }

    /**
     * Over the store, the banner's page offers the subscriptions; its subscription:// link buys the
     * product of the SKU (the billing stand-in made to pay), and the banner then shows the page
     * for subscribers.
     */
    @Test
    public void theStoresBannerSubscribesToTheProductOfItsLink() {
        Fragment banner = activity.getSupportFragmentManager().findFragmentById(R.id.kiosk_main_banner_container);
        WebView page = (WebView) banner.getView().findViewById(R.id.fragment_banner_subscription_webview);
        // Before any purchase, the banner's page is the unsubscribed URL.
        assertEquals(activity.getString(R.string.banner_subscription_url_phone_unsubscribed), shadowOf(page).getLastLoadedUrl());
        InAppBillingService.setPaying(true);
        try {
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "subscription://net.grupovox.cbo.weekly.month");
            // Waits for the purchase to complete and the banner to load the subscribed URL.
            runUntil(() -> activity.getString(R.string.banner_subscription_url_phone_subscribed).equals(shadowOf(page).getLastLoadedUrl()));
        } finally {
            InAppBillingService.setPaying(false);
        }
    }

    /**
     * Yes to the start-up question subscribes the device to the pushes: a push the app then
     * receives is notified, its tap opening the launcher.
     */
    @Test
    public void yesToTheStartupQuestionSubscribesAndAPushIsNotified() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PushController push = PushController.getInstance(activity);
        runUntil(() -> push.isSubscribedToNotifications(activity));
        // Answering yes also turns on downloads in background.
        assertTrue(push.isSubscribedToDownloadInBackground(activity));

        Bundle extras = new Bundle();
        extras.putString("aps", "{\"alert\":\"A new issue is out\"}");
        PushTest.deliver(context, extras);
        // Exactly one notification is expected. Its text comes from the push's alert, and its
        // contentIntent targets LauncherActivity.
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("A new issue is out", shadowOf(shown.get(0)).getContentText());
        assertEquals(LauncherActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Opens the redeem footer's popup, types the code, confirms it, and returns the result dialog
     * that replaces the popup.
     */
    private AlertDialog redeem(String code) {
        activity.onNavigationDrawerFooterSelected(68);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        find(popup.getWindow().getDecorView(), EditText.class).setText(code);
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checks identity, so the popup itself is never mistaken for the answer.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != popup);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theRedeemFooterAddsTheIssuesOfAValidCodeAndRefusesAnUnknownOne() {
        AlertDialog unknown = redeem("NOSUCHCODE");
        // An unknown code yields a dialog whose message starts with the bad-voucher error.
        assertTrue(shadowOf(unknown).getMessage().toString().startsWith(activity.getString(R.string.dpconnection_error_BadVoucherCodeError)));

        AlertDialog accepted = redeem("VOXWELCOME");
        assertEquals(activity.getString(R.string.afdptek_redeem_succeeded), shadowOf(accepted).getMessage().toString());
        // The valid code's issues are acquired asynchronously, so both are waited for after the
        // success message.
        runUntil(() -> AllIssuesController.getInstance(activity).getIssueKiosk("weekly-2").isAcquired()
                && AllIssuesController.getInstance(activity).getIssueKiosk("atlas-2").isAcquired());
    }

    @Test
    public void theScanFooterScansAPictureAndOpensItsIssueAtItsLocation() throws Exception {
        activity.onNavigationDrawerFooterSelected(69);
        // The scan footer must start ScanActivity for a result.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());

        // a page of atlas-2 is known to the scanner, its value the issue and the page
        File picture = new File("stubs/server/data/issues/atlas-3/images/cover.png");
        // Only the value registered with the image, not the file's folder, decides the issue that
        // is found.
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        // The JSON names the issue, a location type of 0 and the location; NO_WRAP keeps the
        // Base64 text free of line breaks.
        String value = Base64.encodeToString("{\"id\":\"atlas-2\",\"locationType\":0,\"location\":\"0/1/0\"}".getBytes(), Base64.NO_WRAP);
        Scanner.registerImage(bitmap, value);
        // ScanActivity is built from the very intent the main activity started, so its result can
        // later be handed back with receiveResult.
        ScanActivity scanActivity = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        // Waits until the scanner's index holds the one image registered above.
        idleUntil(() -> Scanner.get().count() == 1);

        // a picture picked in the gallery
        Fragment camera = scanActivity.getSupportFragmentManager().findFragmentByTag(ScanCameraFragment.SCAN_FRAGMENT_TAG);
        // Delivers a gallery pick of the picture's file URI as the camera fragment's activity
        // result.
        camera.onActivityResult(801, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        runUntil(() -> scanActivity.getSupportFragmentManager().findFragmentByTag(ScanPreviewFragment.SCAN_PREVIEW_FRAGMENT_TAG) != null);
        ScanPreviewFragment preview = (ScanPreviewFragment) scanActivity.getSupportFragmentManager().findFragmentByTag(ScanPreviewFragment.SCAN_PREVIEW_FRAGMENT_TAG);
        // The preview must be resumed before its read button has a view to click.
        runUntil(() -> preview.isResumed());
        preview.getView().findViewById(com.ralvavan.moodstocklibrary.R.id.readButton).performClick();
        // Reading the picture finishes ScanActivity, with the issue and location in its result
        // intent.
        runUntil(() -> scanActivity.isFinishing());

        Intent result = shadowOf(scanActivity).getResultIntent();
        assertEquals("atlas-2", result.getStringExtra(ScanActivity.RESULT_EXTRA_ISSUEID));
        assertEquals("0/1/0", ((ReaderLocation) result.getSerializableExtra(ScanActivity.RESULT_EXTRA_LOCATION)).getLocation());

        // Hands the scan result back to the main activity, which answers with the issue's detail
        // dialog.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result);
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        IssueDetailLayout layout = find(detail.getWindow().getDecorView(), IssueDetailLayout.class);
        assertEquals("Vox Atlas: Mountains", ((TextView) layout.findViewById(R.id.AF_issueTitle)).getText().toString());
        // The detail layout passes the scanned location on to the reader, in its extras under
        // "readerLocation".
        assertEquals("0/1/0", ((ReaderLocation) layout.getReaderExtras().get("readerLocation")).getLocation());
    }
}
