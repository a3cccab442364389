package com.ralvavan.dp.template.kiosk.support;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.MatStatSettings;
import com.ralvavan.stats.StatsController;
import com.ralvavan.utils.DeviceUtils;

import net.grupovox.cbo.R;

/**
 * Proxy-Singleton on {@link StatsController}.
 * Register settings on construction (i.e on first call of {@link #getInstance(Context)}).
 * Do not call {@link StatsController.register} anywhere else.
 */
public class KioskStatsTracker {

    /**
     * Selects the analytics backend from a string resource. NONE is the fallback for any
     * unrecognised name and turns most tracking calls into no-ops.
     */
    private enum StatType {
        ATXITI,
        GOOGLEANALYTICS,
        MOBILEAPPTRACKING,
        NONE;

        /**
         * Matching ignores case, so "googleAnalytics" maps to GOOGLEANALYTICS. An unknown name
         * gives NONE rather than throwing. A null name is not caught and throws from toUpperCase.
         */
        public static StatType fromName(String name) {
            StatType result;
            try {
                result = StatType.valueOf(name.toUpperCase());
            } catch (IllegalArgumentException e) {
                result = NONE;
            }
            return result;
        }
    }

    // -------
    // SINGLETON
    // -------
    private static KioskStatsTracker instance;

    /**
     * Lazy creation with no locking, so two threads racing on first use can each build an instance
     * and each register settings. When the reader has released the StatsController (and with it
     * the kiosk's registration), the tracker is made again over the new controller.
     */
    public static KioskStatsTracker getInstance(Context context) {
        if (instance == null || instance.statsController != StatsController.getInstance(context)) {
            instance = new KioskStatsTracker(context);
        }
        return instance;
    }

    /**
     * Rebuilds the instance immediately, registering the settings again.
     */
    public static void reinitialize(Context context) {
        // Replaces the cached instance unconditionally, so the constructor and its register call
        // run again even if an instance already exists.
        instance = new KioskStatsTracker(context);
    }

    // -------
    // FIELDS
    // -------
    private StatsController statsController;
    private StatType statType;

    /**
     * Reads all configuration from string resources and sets the anonymised user identifier before
     * any backend is registered.
     */
    private KioskStatsTracker(Context context) {
        statsController = StatsController.getInstance(context);
        statsController.setApplicationName(context.getString(R.string.afdptek_public_app_name));
        // The stat type is fixed for the lifetime of this instance. Only reinitialize picks up a
        // changed resource.
        statType = StatType.fromName(context.getString(R.string.afdptek_public_stat_type));
        // Without an account connection type, an empty string is passed in place of the type name.
        StatsController.setUserIdentifier(StatsController.getAnonymisedUserLogin(
                KioskKitController.getInstance(context).getLinkedLogin(),
                KioskKitController.getInstance(context).getAccountConnectionType() != null ? KioskKitController.getInstance(context).getAccountConnectionType().name() : ""));

        // register StatController only if properly configured
        if (statType == StatType.ATXITI) {
            String subdomain  = context.getString(R.string.afdptek_public_stat_xiti_subdomain);
            String siteId     = context.getString(R.string.afdptek_public_stat_xiti_site_id);
            String subsiteId  = context.getString(R.string.afdptek_public_stat_xiti_subsite_id);
            String appId      = "";
            String launchTag  = context.getString(R.string.afdptek_public_stat_xiti_launch_tag);
            String downloadTag  = context.getString(R.string.afdptek_public_stat_xiti_download_tag);
            String readTag  = context.getString(R.string.afdptek_public_stat_xiti_read_tag);

            // All three branches register under the same key. The statType resource picks exactly
            // one branch; NONE registers nothing.
            statsController.register("kioskStatController", new ATXitiStatSettings(
                    subdomain,
                    siteId,
                    subsiteId,
                    appId,
                    launchTag,
                    downloadTag,
                    readTag));

        } else if (statType == StatType.GOOGLEANALYTICS) {

            String siteId = context.getString(R.string.afdptek_public_stat_googleanalytics_id);

            // For Google Analytics, events are actually sent through GoogleAnalyticsTracker in the
            // methods below; this registration still receives the launch, page-view and purchase
            // calls, which do not branch on statType.
            statsController.register("kioskStatController", new GoogleStatSettings(siteId, ""));
        } else if (statType == StatType.MOBILEAPPTRACKING) {
            String advertiserId = context.getString(R.string.afdptek_public_stat_mat_advertiser_id);
            String conversionKey = context.getString(R.string.afdptek_public_stat_mat_conversion_key);

            statsController.register("kioskStatController", new MatStatSettings(advertiserId, conversionKey));
        }
    }

    /**
     * Launch the application : AT Internet launch
     * @param context
     */
    public void launchApp(Context context) {
        statsController.launchApp(context.getPackageName());
    }

    /**
     * Validate the buy of the subscription within the application: AT Internet conversion
     * @param context
     * @param product the product
     * @param orderId an order identifier
     */
    public void trackSubscriptionBuy(Context context, final Product product, String orderId) {
        if (product != null) {
            // The transaction id is the device OpenUDID plus the order id. trackSubscriptionCancel
            // builds the same key, so a cancel matches the buy it refers to.
            String transactionId = DeviceUtils.getOpenUDID(context);
            final String userId = KioskKitController.getInstance(context).getInAppStoreDisplayName();
            // The first argument is "subscription" and the sku comes from the product; a null
            // product sends nothing.
            statsController.validateBuyOrder("subscription", transactionId + orderId, product.getSku(), userId,
                    "Subscription",  product.getPrice());
        }
    }

    /**
     * Cancel the buy of the subscription within the application: AT Internet cancel conversion
     * @param context
     * @param orderId an order identifier
     * @param cancelError the cancellError or null
     */
    public void trackSubscriptionCancel(Context context, String orderId, ConnectionError cancelError) {
        // Must build the same transactionId + orderId key as trackSubscriptionBuy. cancelError is
        // not used.
        String transactionId = DeviceUtils.getOpenUDID(context);
        statsController.cancelBuyOrder("subscription", transactionId + orderId);
    }

    /**
     * Tracks a user login.
     * @param context
     * @param login unhashed user login
     */
    public void loginUser(final Context context, final String login) {

        // Google Analytics records only a generic login event and never sees the login itself.
        // Other backends receive the anonymised login.
        if (statType == StatType.GOOGLEANALYTICS) {
            // Send a GoogleAnalytics event
            (new GoogleAnalyticsTracker(context)).sendEvent("Account", "login");
        } else if (statType != StatType.NONE) {
            String connectionType = KioskKitController.getInstance(context).getAccountConnectionType() != null
                    ? KioskKitController.getInstance(context).getAccountConnectionType().name() : "";
            // The login is anonymised together with the connection type; when the connection type
            // is null, an empty string is used.
            statsController.loginUser(StatsController.getAnonymisedUserLogin(login, connectionType));
        }
    }

    /**
     * Tracks a user logout.
     * @param context
     * @param username unhashed user login
     */
    public void logoutUser(final Context context, final String username) {

        if (statType == StatType.GOOGLEANALYTICS) {
            // Send a GoogleAnalytics event
            (new GoogleAnalyticsTracker(context)).sendEvent("Account", "logout");
        } else if (statType != StatType.NONE) {
            // Unlike loginUser, anonymisation here uses an empty connection type.
            statsController.logoutUser(StatsController.getAnonymisedUserLogin(username, ""));
        }
    }

    /**
     * Outside Google Analytics, a skipped login is reported as a login with a null login, and only
     * if statType is not NONE.
     */
    public void skipLogin(Context context) {
        if (statType == StatType.GOOGLEANALYTICS) {
            // Send a GoogleAnalytics event
            (new GoogleAnalyticsTracker(context)).sendEvent("Account", "skip-login");
        }  else {
            // The null login is passed through to StatsController.getAnonymisedUserLogin.
            loginUser(context, null);
        }
    }

    /**
     * Tracks the current Activity : AT Internet : pageView
     * @param context
     * @param activityName
     */
    public void pageViewed(Context context, String activityName) {
        // Sent whatever the statType, including NONE.
        statsController.pageViewed(activityName);
    }

    /**
     * Tracks an issue read : AT Internet : Read
     * @param context
     * @param issue
     */
    public void readIssue(final Context context, final Issue issue) {

        if (statType == StatType.GOOGLEANALYTICS) {
            // Send a GoogleAnalytics event
            (new GoogleAnalyticsTracker(context)).sendIssueEvent(issue, "read");
        } else if (statType != StatType.NONE) {
            // Here issue must be non-null, and so must it in the Google Analytics branch.
            statsController.readIssue(issue.getId(), issue.getName());
        }
    }

    /**
     * Tracks an issue download : AT Internet : Download
     * @param context
     * @param issue
     */
    public void downloadIssue(final Context context, final Issue issue) {

        if (statType == StatType.GOOGLEANALYTICS) {
            // Send a GoogleAnalytics event
            (new GoogleAnalyticsTracker(context)).sendIssueEvent(issue, "download");
        } else if (statType != StatType.NONE) {
            statsController.downloadIssue(issue.getId(), issue.getName());
        }
    }

    /**
     * Tracks an issue preview download
     * @param context
     * @param issue
     */
    public void trackDownloadPreview(Context context, Issue issue) {

        // Preview events exist only for Google Analytics; other backends record nothing.
        if (statType == StatType.GOOGLEANALYTICS) {
            // Send a GoogleAnalytics event
            (new GoogleAnalyticsTracker(context)).sendIssueEvent(issue, "downloadPreview");
        }
    }

    /**
     * Tracks an issue preview read
     * @param context
     * @param issue
     */
    public void trackReadPreview(Context context, Issue issue) {

        if (statType == StatType.GOOGLEANALYTICS) {
            // Send a GoogleAnalytics event
            (new GoogleAnalyticsTracker(context)).sendIssueEvent(issue, "readPreview");
        }
    }

    /**
     * Tracks an issue remove : AT Internet : Remove
     * @param context
     * @param issue
     */
    public void removeIssue(final Context context, final Issue issue) {

        if (statType == StatType.GOOGLEANALYTICS) {
            // Send a GoogleAnalytics event
            (new GoogleAnalyticsTracker(context)).sendIssueEvent(issue, "remove");
        } else if (statType != StatType.NONE) {
            statsController.removeIssue(issue.getId(), issue.getName());
        }
    }

    /**
     * Validate the buy of an issue : AT Internet : Conversion
     * @param context
     * @param issue
     */
    public void buyIssue(Context context, final Issue issue, String orderId) {

        // A null issue records nothing. orderId is not used; the key is OpenUDID plus issue id, so
        // cancelIssueBuy matches it.
        if (issue != null) {
            if (statType == StatType.GOOGLEANALYTICS) {
                // Send a GoogleAnalytics event
                (new GoogleAnalyticsTracker(context)).sendIssueEvent(issue, "buy");
            } else if (statType != StatType.NONE) {
                String transactionId = DeviceUtils.getOpenUDID(context);
                final String userId = KioskKitController.getInstance(context).getInAppStoreDisplayName();
                // The issue id appears both as the product label and as the suffix of the
                // transaction id.
                statsController.validateBuyOrder(issue.getId(), transactionId + issue.getId(), issue.getSku(), userId, issue.getName(), issue.getPrice());
            }
        }
    }

    /**
     * Cancel the buy of an issue : AT Internet : Conversion
     * @param context
     * @param issue
     * @param orderId an order identifier
     */
    public void cancelIssueBuy(Context context, Issue issue, String orderId) {

        if (issue != null) {
            String transactionId = DeviceUtils.getOpenUDID(context);
            // Uses the same OpenUDID + issue id key as buyIssue.
            statsController.cancelBuyOrder(issue.getId(), transactionId + issue.getId());
        }
    }
}
