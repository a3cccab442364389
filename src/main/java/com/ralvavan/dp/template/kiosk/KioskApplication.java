/*
 * Sets up application-wide state when the application is created: language settings,
 * store-specific market and licence values, kiosk controller flags, action tab sizes, storage
 * paths, push notification settings and the subscription controller. Most of it is written into
 * static fields of library classes that other components read later. Cover data is saved on
 * terminate, and the approved language is reapplied on each configuration change.
 */
package com.ralvavan.dp.template.kiosk;

import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.application.configuration.language.LanguagesManager;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionController;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.template.kiosk.manager.KioskSessionController;
import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;
import com.ralvavan.dp.template.kiosk.support.IssueNotificationFactory;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.GDApplication;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import net.grupovox.cbo.R;

public class KioskApplication extends GDApplication {

    private SubscriptionController subscriptionController;

    private LanguagesManager languagesManager;

    @Override
    public void onCreate() {
        super.onCreate();

        languagesManager = new LanguagesManager(getApplicationContext());
        // Settings are loaded from a class-path resource; the manager is kept for
        // onConfigurationChanged.
        languagesManager.loadConfigurationFromFile("com/ralvavan/dp/template/resources/aveappsettings.xml");

        // Cleared first so the list ends up holding only the one licence type added below.
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.clear();
        //Market configs
        if (getString(R.string.afdptek_public_market_cfg).equalsIgnoreCase("amazon")) {
            // A market-config string that matches the alternate store value, ignoring case,
            // selects market id "4" and that store's licence type; any other value selects "2".
            ConnectionGlobals.MARKET_TYPE_ID = "4";
            ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.amazon.simplekiosk");
        } else {
            ConnectionGlobals.MARKET_TYPE_ID = "2";
            ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.googleplay.simplekiosk");
        }

        KioskKitController.initHandler();
        KioskSessionController.onUpdateFinished();

        KioskKitController.MULTI_PART_ACCESS = true;
        KioskKitController.UPDATED_ONLY_TITLES = true;

        // Dip sizes become device pixels; for example, 56 dp at density 2.0 is about 112 px.
        KioskActionTab.matchParent = Pixels.convertDipsToPixels(this, 56);
        KioskActionTab.tabPadding = Pixels.convertDipsToPixels(this, 12);

        initStorage();
        configurePush();
        initSubscriptions();
    }

    @Override
    public void onTerminate() {
        CoverManager.getInstance(this).save();

        super.onTerminate();
    }

    private void initStorage() {
        // The cover path built for an empty name serves as the image loader's disk cache
        // directory.
        ImageLoader.CACHE_SDCARD_DIR_PATH = KioskConstants.buildCoverFilePath(this, "");

        // Downloaded issues are stored at the issue path built from each zave id.
        ZaveDownloadManager.getInstance(this).setZaveDestinationPathBuilder(new ZaveDownloadManager.ZaveDestinationPathBuilder() {
            @Override
            public String buildPathFromId(Context context, String zaveId) {
                return KioskConstants.buildIssueFilePath(KioskApplication.this, zaveId);
            }
        });
    }

    private void configurePush() {
        PushReceiver.USE_LEGACY_ZAVE_ID = false;
        // LauncherActivity, the app name and the notification icons from resources configure push
        // notifications, while IssueNotificationFactory supplies their task info.
        PushReceiver.sTaskInfoFactory = new IssueNotificationFactory();

        PushReceiver.NOTIFICATION_APP_NAME = getString(R.string.afdptek_public_app_name);
        PushReceiver.NOTIFICATION_ACTIVITY_LAUNCHER_CLASS = LauncherActivity.class;
        PushReceiver.NOTIFICATION_ICON = R.drawable.ic_notifications;
        PushReceiver.NOTIFICATION_ICON_SMALL = R.drawable.ic_notifications_small;
    }

    private void initSubscriptions() {
        subscriptionController = new SubscriptionController(this);
    }

    /**
     * Return an instance of the subscription controller
     * let you access all your different subscriptions.
     *
     * @return Instance of the subscription controller
     */
    public SubscriptionController getSubscriptionController() {
        // Null until onCreate has run initSubscriptions.
        return subscriptionController;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The language chosen through languagesManager is applied again after the system hands
        // over a new configuration.
        languagesManager.applyApprovedLanguage();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes in secondary dex files can be loaded once
        // application code needs them.
        MultiDex.install(this);
    }

}
