/*
 * Hosts the kiosk's main screen as a drawer activity that swaps one content fragment at a time
 * into a single container and keeps the subscription banner in step with it. Drawer items, drawer
 * footers and the "extra_tab" of the starting or a later intent all end in showSection or
 * showContent. These record the current section type, so choosing the shown store or library again
 * refreshes it instead of rebuilding it. A process-wide instance count lets LauncherActivity
 * decide whether to bring this screen back. The scan footer returns through onActivityResult to a
 * detail dialog, and the back key goes to the drawer and the current fragment before the activity.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.dp.kioskwidgets.view.settings.SettingsFragment;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.template.kiosk.component.banner.BannerSubscriptionFragment;
import com.ralvavan.dp.template.kiosk.component.clipping.ClippingFragment;
import com.ralvavan.dp.template.kiosk.component.issues.IssueDetailLayout;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesFragment;
import com.ralvavan.dp.template.kiosk.component.scan.ScanActivity;
import com.ralvavan.dp.template.kiosk.component.webview.WebViewFragment;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;
import com.ralvavan.dp.template.kiosk.manager.IssueGridClickHandler;
import com.ralvavan.dp.template.kiosk.navigationdrawer.NavigationDrawerFragment;
import com.ralvavan.dp.template.kiosk.navigationdrawer.NavigationDrawerItem;
import com.ralvavan.dp.template.kiosk.settings.KioskSettingsFragment;
import com.ralvavan.dp.template.kiosk.settings.panels.subscriptions.SubscriptionsFragment;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.events.DispatchEvent1;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Pixels;

import java.util.HashMap;
import java.util.Map;

import net.grupovox.cbo.R;

/**
 * The kiosk's main screen: the section chosen in the navigation drawer (the store's and the
 * library's issues, the clippings, the website), and the drawer's footers (scan, settings, redeem a code,
 * subscriptions). The subscription banner is shown over the store when the kiosk sells
 * subscriptions. An "extra_tab" in the intent opens the section of that type.
 */
public class KioskMainTabActivity extends KioskBaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Told when a shelf's section is chosen again while it is shown: it shows its spinner, and the
     * issues are asked again.
     */
    public interface SectionChangeListener {
        /**
         * Receives the mode of the re-selected shelf, STORE or LIBRARY; showSection dispatches
         * only when the mode is not null.
         */
        void onSectionChanged(IssueGridClickHandler.IssueViewMode issueViewMode);
    }

    /**
     * Intent extra holding a section type as an int; when it is absent (read as -1), the shown
     * section stays as it is.
     */
    public static final String EXTRA_TAB = "extra_tab";

    /**
     * Request code of the scan activity, matched again in onActivityResult.
     */
    private static final int REQUEST_SCAN = 69;

    /**
     * Incremented in onCreate and decremented in onDestroy, so it counts main screens created and
     * not yet destroyed; being static, it is readable through isRunning without an instance.
     */
    private static int sCreatedInstances;

    private DrawerLayout drawerLayout;
    /**
     * Type last passed to showContent; it is -1 before anything is shown, so the first choice of
     * the store or library always builds a fragment rather than refreshing one.
     */
    private int currentSectionType = -1;

    /**
     * @return true while a main screen exists in the process
     */
    public static boolean isRunning() {
        return sCreatedInstances > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted right after super.onCreate, so isRunning is already true while the first section
        // is being chosen below.
        sCreatedInstances++;
        setContentView(R.layout.activity_kiosk_main_tab);

        drawerLayout = (DrawerLayout) findViewById(R.id.kiosk_main_drawer_layout);
        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.kiosk_main_navigation_drawer);
        drawerFragment.setUp(R.id.kiosk_main_navigation_drawer, drawerLayout);

        // On a fresh start, only an "extra_tab" in the intent chooses a section from this line.
        showTabOfIntent(getIntent());

        // the start-up question, once: yes subscribes to the pushes of every title (and downloads
        // their new issues in background, if the kiosk allows it)
        if (FeatureFlags.isNotificationsAvailable(this)) {
            final PushController push = PushController.getInstance(this);
            // Initialized with the configured sender id before the popup asks the user.
            push.initialize(FeatureFlags.getNotificationSenderId(this));
            push.displayEnableNotificationsPopup(this, new DialogUtils.SimpleQuestionListener() {
                @Override
                public void dialogResponse(boolean isOkClicked, Object obj) {
                    if (isOkClicked) {
                        push.allowDownloadInBackground(FeatureFlags.isNotificationsBackgroundDownloadEnabled(KioskMainTabActivity.this));
                    }
                }

                // A cancelled question leaves the push settings untouched.
                @Override
                public void dialogCancelled(Object obj) {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the increment in onCreate; once the count is back to zero, LauncherActivity
        // sends the next start through the splash screen.
        sCreatedInstances--;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so getIntent returns the latest intent, which LauncherActivity delivers to this
        // running instance with CLEAR_TOP and SINGLE_TOP.
        setIntent(intent);
        showTabOfIntent(intent);
    }

    private void showTabOfIntent(Intent intent) {
        // An unknown type is still passed on to showSection, where no branch matches it.
        int tab = intent.getIntExtra(EXTRA_TAB, -1);
        if (tab != -1) {
            showSection(tab);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The position indexes the configured navigation items, and a position outside their range
        // is ignored; with items [store, library], position 1 shows the library item's type.
        NavigationDrawerItem[] items = FeatureFlags.getNavigationItems(this);
        if (position >= 0 && position < items.length) {
            showSection(items[position].getType());
        }
    }

    @Override
    public void onNavigationDrawerFooterSelected(int footerType) {
        // Closed whatever the footer is, even an unknown one that falls to default.
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        switch (footerType) {
        case 69:
            startActivityForResult(new Intent(this, ScanActivity.class), REQUEST_SCAN);
            break;
        case 67:
            // Settings and subscriptions replace the content like a section and become the current
            // type, so showContent removes the banner, and a later store choice builds the shelf
            // again.
            showContent(67, new KioskSettingsFragment());
            break;
        case 68:
            showRedeemPopup();
            break;
        case 60:
            showContent(60, new SubscriptionsFragment());
            break;
        default:
            break;
        }
    }

    /**
     * Shows the section of the type: 70 the store, 71 the library, 76 the clippings, 72 the website.
     */
    private void showSection(int type) {
        // Only types 70 and 71 map to a shelf mode, so showSection(71) gives LIBRARY. Every other
        // type leaves mode null and goes to the clippings or website branch. A type matching
        // neither does nothing and leaves currentSectionType unchanged.
        final IssueGridClickHandler.IssueViewMode mode = type == 70 ? IssueGridClickHandler.IssueViewMode.STORE
                : type == 71 ? IssueGridClickHandler.IssueViewMode.LIBRARY : null;
        // Choosing the shown shelf again (70 while currentSectionType is 70) keeps the existing
        // fragment: listeners are told the mode, and the issues are asked for again.
        if (mode != null && type == currentSectionType) {
            DispatchListenersManager.getInstance().perform(new DispatchEvent1<SectionChangeListener, IssueGridClickHandler.IssueViewMode>(SectionChangeListener.class) {
                @Override
                public void dispatch(SectionChangeListener listener, IssueGridClickHandler.IssueViewMode issueViewMode) {
                    listener.onSectionChanged(issueViewMode);
                }
            }, mode);
            AllIssuesController.getInstance(this).requestIssues();
        } else if (mode != null) {
            // The new IssuesFragment gets the mode under "section_type" and 20 under
            // "display_mode".
            Bundle arguments = new Bundle();
            arguments.putSerializable("section_type", mode);
            arguments.putInt("display_mode", 20);
            IssuesFragment fragment = new IssuesFragment();
            fragment.setArguments(arguments);
            showContent(type, fragment);
        } else if (type == 76) {
            showContent(type, new ClippingFragment());
        } else if (type == 72) {
            showContent(type, new WebViewFragment());
        }
    }

    private void showContent(int type, Fragment fragment) {
        // Recorded for every content, settings included, so showSection's refresh test compares
        // against what the container actually holds.
        currentSectionType = type;
        // replace drops whatever fragment the container held; commit is asynchronous, so the new
        // fragment is attached when the transaction runs, not on return.
        getSupportFragmentManager().beginTransaction().replace(R.id.kiosk_main_content_container, fragment).commit();

        Fragment banner = getSupportFragmentManager().findFragmentById(R.id.kiosk_main_banner_container);
        // The banner belongs only to the store (type 70), and only when the application's
        // subscription controller has subscriptions enabled; showing the library (71) makes this
        // false and removes a present banner.
        boolean showBanner = type == 70 && ((KioskApplication) getApplicationContext()).getSubscriptionController().isSettingsSubscriptionEnabled();
        // Checked against the banner container's current fragment, so the banner is added only
        // when absent and removed only when present.
        if (showBanner && banner == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.kiosk_main_banner_container, new BannerSubscriptionFragment()).commit();
        } else if (!showBanner && banner != null) {
            getSupportFragmentManager().beginTransaction().remove(banner).commit();
        }
    }

    /**
     * Null while no content has been attached to the container.
     */
    private Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.kiosk_main_content_container);
    }

    /**
     * Asks a code, and tells whether its issues were added to the user's.
     */
    private void showRedeemPopup() {
        // Built in code so the positive button's listener can read the code from this same view.
        final EditText codeView = new EditText(this);
        codeView.setHint(R.string.afdptek_redeem_hint);
        codeView.setSingleLine();
        new AlertDialog.Builder(this)
                .setTitle(R.string.redeem)
                .setView(codeView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed; an empty entry is still passed on to
                        // redeem.
                        redeem(codeView.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void redeem(String code) {
        // On success, the issues are asked for again so the redeemed ones reach the shelves; on
        // failure, only the error's message is shown.
        KioskKitController.getInstance(this).requestUseVoucher(code, new KioskKitVoucherListener() {
            @Override
            public void onUseVoucherCompleted(String voucherCode) {
                AllIssuesController.getInstance(KioskMainTabActivity.this).requestIssues();
                DialogUtils.showSimpleDialog(KioskMainTabActivity.this, 0, getString(R.string.redeem),
                        getString(R.string.afdptek_redeem_succeeded), null);
            }

            @Override
            public void onUseVoucherFailed(String voucherCode, ConnectionError error) {
                DialogUtils.showSimpleDialog(KioskMainTabActivity.this, android.R.drawable.ic_dialog_alert,
                        getString(R.string.error), error.getMessage(), null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan that returned data is handled; a cancelled scan shows nothing.
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
            // The location extra may be absent, which gives a null location that showScannedIssue
            // accepts.
            showScannedIssue(data.getStringExtra(ScanActivity.RESULT_EXTRA_ISSUEID),
                    (ReaderLocation) data.getSerializableExtra(ScanActivity.RESULT_EXTRA_LOCATION));
        }
    }

    /**
     * Shows the detail of the scanned issue, whose reading opens at the scanned location.
     */
    private void showScannedIssue(String issueId, ReaderLocation location) {
        // Looked up among the cached issues only, so an issue that is not loaded yet gives the
        // no-result dialog.
        IssueKiosk issue = AllIssuesController.getInstance(this).getIssueKiosk(issueId);
        if (issue == null) {
            DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getString(R.string.scan),
                    getString(R.string.scan_popup_no_result_found), null);
            return;
        }
        IssueDetailLayout detail = new IssueDetailLayout(this);
        // 420 dp are converted to pixels for the device's density to set the dialog's minimum
        // height.
        detail.setMinimumHeight(Pixels.convertDipsToPixels(this, 420));
        Map<String, Object> readerExtras = new HashMap<String, Object>();
        if (location != null) {
            // Put only when a location was scanned; otherwise the reader gets no "readerLocation"
            // key.
            readerExtras.put("readerLocation", location);
        }
        detail.setReaderExtras(readerExtras);
        detail.setIssueData(issue);
        new AlertDialog.Builder(this)
                .setView(detail)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // the issues' controller works again for the shown section
                        Fragment content = getContentFragment();
                        AllIssuesController controller = AllIssuesController.getInstance(KioskMainTabActivity.this);
                        // Only content that implements IssueControllerListener is attached again,
                        // and the same object is also cast to KioskDialogListener.
                        if (content instanceof IssueController.IssueControllerListener) {
                            controller.setIssuesControllerListener((IssueController.IssueControllerListener) content);
                            controller.setKioskDialogListener((KioskDialogListener) content);
                        } else {
                            // For other content, such as the clippings or the website, the
                            // controller is left with no issues listener.
                            controller.setIssuesControllerListener(null);
                        }
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        Fragment content = getContentFragment();
        // Back is used up in order: an open drawer first, then the content fragment's own
        // handling, and only then the activity's default.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(android.view.Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (content instanceof WebViewFragment && ((WebViewFragment) content).handleBackPressed()) {
            return;
        } else if (content instanceof SettingsFragment && ((SettingsFragment) content).onBackPressed()) {
            return;
        } else if (content instanceof ClippingFragment && ((ClippingFragment) content).navigateToMainDirectory()) {
            return;
        } else {
            super.onBackPressed();
        }
    }
}
