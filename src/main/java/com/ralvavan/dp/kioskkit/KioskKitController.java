package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperPurchasesResetListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.OnStoreModelInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.StoreElementInfo;
import com.ralvavan.dp.connection.model.StoreModelInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitStoreModelListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesMapRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.StoreElement;
import com.ralvavan.dp.kioskkit.model.StoreModel;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.PushManagerFactory;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZavePart;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a wrapper between all components of KioskKit.
 * <p/>
 * It brings you all that you can need to use to get your user connected and
 * access its library, buy issues and download content.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener, UserSubscriptionsListener {

    /**
     * Debug mode
     */
    public static boolean LOG_ENABLE = false;
    /**
     * Call {@link #requestAllTitles()} only update titles infos.
     * For titles, issues won't be requested.
     */
    public static boolean UPDATED_ONLY_TITLES = false;

    /**
     * Disable resquest for user subscriptions at the end of {@link #requestAllTitles()}.
     */
    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = false;
    /**
     * Request the user subscriptions for the whole application instead of one request per title.
     */
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;
    /**
     * Request issue sources with the multi-part access type.
     */
    public static boolean MULTI_PART_ACCESS = false;

    /**
     * Prefix of the preference keys used to cache featured items.
     */
    public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured-V2";

    /**
     * Name of the shared preferences file.
     */
    public static final String KIOSKKIT_PREFERENCES = "KioskKitPreferences";
    /**
     * Key in {@link #requestPurchasedIssues(KioskKitIssuesListener)} result, used to know if more issues can be retrieved for the same method with different startIndex and count.
     */
    public static final String REQUEST_INFOS_MORE_TO_LOAD = "MoreToLoad";
    /**
     * Unique instance of KioskKitController in all you app
     */
    private static KioskKitController instance;
    /**
     * Every notify* method posts through this handler. initHandler has to be called on the UI
     * thread so that listener callbacks land there.
     */
    private static final Handler mainHandler = SafeHandler.getInstance().createHandler();

    /**
     * A lazily created singleton. A null context before the first creation returns null, and later
     * calls ignore the context they are given.
     */
    public static synchronized KioskKitController getInstance(Context context) {

        if (instance == null && context != null) {
            instance = new KioskKitController(context);
        }

        return instance;
    }

    /**
     * Synchronization state used to restore transactions one by one.
     */
    private Object restoreLock = new Object();
    private AtomicBoolean transactionsRestoring = new AtomicBoolean(false);
    private int restoredCount = 0;
    private int restoreTotal = 0;
    private ConnectionError restoreError = null;

    protected enum ControllerIssueRequestType {
        ControllerIssueRequestAll(1), ControllerIssueRequestLast(2), ControllerIssueRequestMonth(3), ControllerIssueRequestYear(4);
        private int code;

        ControllerIssueRequestType(int _code) {
            this.code = _code;
        }

        public int getConnectionError() {
            return code;
        }

        /**
         * Codes outside 1 to 4 fall back to ControllerIssueRequestAll.
         */
        public static ControllerIssueRequestType getControllerIssueRequestType(int _code) {

            ControllerIssueRequestType result;
            switch (_code) {
                case 1:
                    result = ControllerIssueRequestAll;
                    break;
                case 2:
                    result = ControllerIssueRequestLast;
                    break;
                case 3:
                    result = ControllerIssueRequestMonth;
                    break;
                case 4:
                    result = ControllerIssueRequestYear;
                    break;
                default:
                    result = ControllerIssueRequestAll;
                    break;
            }
            return result;
        }
    }

    ;

    // Controller info
    Context context;
    private boolean initialized;
    private AtomicBoolean initPending;
    private List<OnKioskKitInitializedListener> initializedListeners;

    // Memory saved info
    private List<KioskKitControllerListener> controllerListeners;
    private List<KioskKitSubscriptionsListener> subscriptionsListeners;
    private List<KioskKitConnectionListener> connectionListeners;
    private List<KioskKitTitlesListener> titlesListeners;
    private List<KioskKitFeaturedItemsListener> featuredItemsListeners;
    private List<KioskKitIssuesWithSimpleQueryListener> issuesWithSimpleQueryListeners;
    List<KioskKitSearchIssuesListener> searchIssuesListeners;
    private CopyOnWriteArrayList<Runnable> pendingTasks;

    // Connection info
    private ConnectionGlobals.IssueAvailability availability;
    ControllerIssueRequestType requestType;
    private Date requestDate;
    private String linkLogin;
    private String linkPassword;
    private ConnectionHelper.AccountConnectionType linkAccountType;
    private KioskKitDataController dataController;
    ConnectionHelper connectionHelper;
    private InAppManager inAppManager;
    private PushManager pushManager;
    private AtomicBoolean pushRequestInProgress;

    private KioskKitPushNotificationsRequestProgressingListener pushProgressListener;

    private ConnectionErrorFactory errorFactory;

    // Constructor
    private KioskKitController(Context context) {

        // Only the application context is kept, so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.initialized = false;
        this.initPending = new AtomicBoolean(true);

        this.initializedListeners = new ArrayList<OnKioskKitInitializedListener>();
        this.controllerListeners = new ArrayList<KioskKitControllerListener>();
        this.subscriptionsListeners = new ArrayList<KioskKitSubscriptionsListener>();
        this.connectionListeners = new ArrayList<KioskKitConnectionListener>();
        this.titlesListeners = new ArrayList<KioskKitTitlesListener>();
        this.featuredItemsListeners = new ArrayList<KioskKitFeaturedItemsListener>();
        this.issuesWithSimpleQueryListeners = new ArrayList<KioskKitIssuesWithSimpleQueryListener>();
        this.searchIssuesListeners = new ArrayList<KioskKitSearchIssuesListener>();
        this.pendingTasks = new CopyOnWriteArrayList<Runnable>();

        this.availability = ConnectionGlobals.IssueAvailability.All;

        this.inAppManager = null;
        this.pushManager = null;
        this.pushRequestInProgress = new AtomicBoolean(false);

        this.dataController = new KioskKitDataController(context);
        this.connectionHelper = ConnectionHelper.getInstance(context.getApplicationContext());
        this.connectionHelper.setOnConnectionHelperInitializedListener(this);
        this.connectionHelper.setOnConnectionEstablishedListener(this);
        this.connectionHelper.setDemoListener(this);

        errorFactory = connectionHelper.getErrorFactory();
    }

    // ConnectionHelper init

    @Override
    public void onConnectionHelperInitialized(boolean success) {

        // The in-app and push managers are created whatever the value of success. Their factories
        // report back asynchronously, so inAppManager and pushManager can still be null for a
        // while after this method returns.
        this.initInAppManager();
        this.initPushManager();

        this.initialized = success;
        // initPending is cleared before the listeners are notified, so a listener that calls
        // isInitialized or a request method gets an immediate answer instead of being queued
        // again.
        this.initPending.set(false);

        // Notify OnKioskKitInitializedListeners
        if (this.initializedListeners != null) {
            for (OnKioskKitInitializedListener listener : this.initializedListeners) {
                listener.onKioskKitInitialized(this.initialized);
            }
            // Each initialization listener is called once only. Clearing the list means any later
            // isInitialized call answers directly.
            this.initializedListeners.clear();
        }

        // Run tasks available
        for (Runnable pendingTask : this.pendingTasks) {
            pendingTask.run();
        }
        this.pendingTasks.clear();
    }

    /**
     * Init main thread handler. Must be called from Ui thread, such as Application onCreate.
     */
    public static void initHandler() {
        // Touching the looper forces the handler to be created while the caller is on the UI
        // thread.
        mainHandler.getLooper();
        ConnectionHelper.initHandler();
    }

    /**
     * Ask to {@link OnKioskKitInitializedListener} to be called immediately if it is or as soon as the {@link KioskKitController} is initialized.
     *
     * @param listener Callback called when {@link KioskKitController} is, or has been, initialized.
     */
    public void isInitialized(OnKioskKitInitializedListener listener) {
        if (listener != null) {
            if (this.initPending.get()) {
                this.initializedListeners.add(listener);
            } else {
                listener.onKioskKitInitialized(this.initialized);
            }
        }
    }

    //- Connection
    public boolean isConnected() {
        return this.connectionHelper.hasSessionOpen();
    }

    public boolean isSubscribedToNotifications() {
        // Subscribed means a registration id was saved for the current app versionCode.
        return !TextUtils.isEmpty(getPushRegistrationId());
    }

    // New demoListener allows to inform KioskKit client when demo is enable
    @Override
    public void onDemoEnabled() {
        notifyError(ConnectionErrorFactory.getInstance(this.context).getError(ConnectionError.ConnectionErrorType.DemoEnable));
    }

    /**
     * Get the profile of the store used for in app purchases.
     *
     * @return display name of the in app store used (or undefined if inApp has not been initialized yet)
     */
    public String getInAppStoreDisplayName() {
        String result = InAppManagerFactory.InAppStoreProfile.UNDEFINED.getDisplayName();
        if (this.inAppManager != null) {
            result = this.inAppManager.getInAppStoreProfile().getDisplayName();
        }
        return result;
    }

    /**
     * Get the profile of the store used for push notifications.
     *
     * @return display name of the push store used (or undefined if push has not been initialized yet)
     */
    public String getPushStoreDisplayName() {
        String result = PushManagerFactory.PushStoreProfile.UNDEFINED.getDisplayName();
        if (this.pushManager != null) {
            result = this.pushManager.getPushStoreProfile().getDisplayName();
        }
        return result;
    }

    public PushManager getPushManager() {
        return this.pushManager;
    }

    /**
     * Private method that creates the in app manager.
     */
    private void initInAppManager() {
        InAppManagerFactory inAppFactory = new InAppManagerFactory();
        // MARKET_TYPE_ID "2" allows the Google in-app store and "4" allows Amazon. Any other value
        // adds no allowed profile.
        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            inAppFactory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.GOOGLE);
        } else if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("4")) {
            inAppFactory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.AMAZON);
        }
        inAppFactory.createInAppManager(this.context, new InAppManagerFactory.OnInAppManagerInitializedListener() {
            @Override
            public void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandboxMode) {
                KioskKitController.this.inAppManager = inAppManager;
                // The sandbox flag reported by the store is stored globally for the later purchase
                // and restore calls.
                ConnectionGlobals.MARKET_INN_APP_SANDBOX_MODE = isSandboxMode;
            }
        });
    }

    /**
     * Private method that creates the push manager.
     */
    private void initPushManager() {
        PushManagerFactory pushFactory = new PushManagerFactory();
        // Only MARKET_TYPE_ID "2" allows a push store. For any other market, requestPushSubscribe
        // ends in the BadMarketPlaceError branch when no push manager was created.
        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            pushFactory.addAllowedStoreProfile(PushManagerFactory.PushStoreProfile.GOOGLE);
        }
        pushFactory.createPushManager(this.context, new PushManagerFactory.OnPushManagerInitializedListener() {
            @Override
            public void onPushManagerInitialized(PushManager pushManager) {
                KioskKitController.this.pushManager = pushManager;
            }
        });
    }

    /**
     * Add a KioskKitControllerListener
     */
    public void addKioskKitControllerListener(KioskKitControllerListener listener) {
        if (!this.controllerListeners.contains(listener))
            this.controllerListeners.add(listener);
    }

    /**
     * Add a KioskKitSubscriptionsListener
     */
    public void addKioskKitSubscriptionsListener(KioskKitSubscriptionsListener listener) {
        if (!this.subscriptionsListeners.contains(listener))
            this.subscriptionsListeners.add(listener);
    }

    /**
     * Add a KioskKitConnectionListener
     */
    public void addKioskKitConnectionListener(KioskKitConnectionListener listener) {
        if (!this.connectionListeners.contains(listener))
            this.connectionListeners.add(listener);
    }

    /**
     * Add a KioskKitTitlesListener
     */
    public void addKioskKitTitlesListener(KioskKitTitlesListener listener) {
        if (!this.titlesListeners.contains(listener))
            this.titlesListeners.add(listener);
    }

    /**
     * Add a KioskKitFeaturedItemsListener
     */
    public void addKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener listener) {
        if (!this.featuredItemsListeners.contains(listener))
            this.featuredItemsListeners.add(listener);
    }


    /**
     * Add a KioskKitIssuesWithSimpleQueryListener
     */
    public void addKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener listener) {
        if (!this.issuesWithSimpleQueryListeners.contains(listener))
            this.issuesWithSimpleQueryListeners.add(listener);
    }

    /**
     * Add a KioskKitSearchIssuesListener
     */
    public void addKioskKitSearchIssuesListener(KioskKitSearchIssuesListener listener) {
        if (!this.searchIssuesListeners.contains(listener))
            this.searchIssuesListeners.add(listener);
    }

    /**
     * Remove a KioskKitControllerListener
     */
    public void removeKioskKitControllerListener(KioskKitControllerListener listener) {
        if (this.controllerListeners.contains(listener))
            this.controllerListeners.remove(listener);
    }

    /**
     * Remove a KioskKitSubscriptionsListener
     */
    public void removekioskKitSubscriptionsListener(KioskKitSubscriptionsListener listener) {
        if (this.subscriptionsListeners.contains(listener))
            this.subscriptionsListeners.remove(listener);
    }


    /**
     * Remove a KioskKitConnectionListener
     */
    public void removeKioskKitConnectionListener(KioskKitConnectionListener listener) {
        if (this.connectionListeners.contains(listener))
            this.connectionListeners.remove(listener);
    }

    /**
     * Remove a KioskKitTitlesListener
     */
    public void removeKioskKitTitlesListener(KioskKitTitlesListener listener) {
        if (this.titlesListeners.contains(listener))
            this.titlesListeners.remove(listener);
    }

    /**
     * Remove a KioskKitFeaturedItemsListener
     */
    public void removeKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener listener) {
        if (this.featuredItemsListeners.contains(listener))
            this.featuredItemsListeners.remove(listener);
    }

    /**
     * Remove a KioskKitIssuesWithSimpleQueryListener
     */
    public void removeKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener listener) {
        if (this.issuesWithSimpleQueryListeners.contains(listener))
            this.issuesWithSimpleQueryListeners.remove(listener);
    }

    /**
     * Remove a KioskKitSearchIssuesListener
     */
    public void removeKioskKitSearchIssuesListener(KioskKitSearchIssuesListener listener) {
        if (this.searchIssuesListeners.contains(listener)) {
            this.searchIssuesListeners.remove(listener);
        }
    }

    /**
     * Save the user with the {@link ConnectionHelper.AccountConnectionType#AvePublishingType} account type.
     */
    public void saveUser(String username, String password) {
        saveUser(username, password, ConnectionHelper.AccountConnectionType.AvePublishingType);
    }

    public void saveUser(String username, String password, ConnectionHelper.AccountConnectionType accountType) {
        this.connectionHelper.saveUser(username, password, accountType);
    }

    /**
     * Reset user data for login/password
     */
    public void resetUserData() {
        this.connectionHelper.resetUserData();
    }

    /**
     * Say to Kiosk kit to keep saved the user data
     *
     * @param isUserDataPersistent
     */
    public void setIsUserDataPersistent(boolean isUserDataPersistent) {
        this.connectionHelper.getUserData().setIsUserDataPersistent(isUserDataPersistent);
        this.connectionHelper.getUserData().save(this.context);
    }

    public boolean isUserDataPersistent() {
        return this.connectionHelper.getUserData().isUserDataPersistent();
    }

    /**
     * If user is linked the unique account have been created
     */
    public boolean isLinked() {
        return this.connectionHelper.isLinked();
    }

    /**
     * If user is tester in order to notify developer some issue can be validate without get by In store
     */
    public boolean isTester() {
        return this.connectionHelper.isTester();
    }

    public String getLinkedLogin() {
        return this.connectionHelper.getLinkedLogin();
    }

    public String getMD5LinkedLogin() {
        return this.connectionHelper.getMD5LinkedLogin();
    }

    public String getAccountMetadatas() {
        return this.connectionHelper.getUserData().getMetadatas();
    }

    public ConnectionHelper.AccountConnectionType getAccountConnectionType() {
        return this.connectionHelper.getUserData().getAccountConnectionType();
    }

    public String getLinkedPassword() {
        return this.connectionHelper.getLinkedPassword();
    }

    //- Edc

    /**
     * Data Manager model Education register during login
     */
    public EducationData getEducationData() {
        return this.connectionHelper.getEducationData();
    }


    //- Annotations

    /**
     * Data Manager model Annotations register during login
     */
    public AnnotationData getAnnotationData() {
        return this.connectionHelper.getAnnotationData();
    }


    //- Generic

    public UserData getUserData() {
        return this.connectionHelper.getUserData();
    }

    /**
     * Save whether the device location may be used for push notifications.
     * By default, the device location is not allowed.
     *
     * @param isAllowed flag to notify that the device location is allowed or not
     */
    public void setDeviceLocationAllowed(boolean isAllowed) {
        SharedPreferences preferences = this.context.getSharedPreferences(KioskKitController.KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Defaults to false when the key has never been written (see isDeviceLocationAllowed).
        editor.putBoolean("PushAllowLocationKey", isAllowed);
        editor.commit();
    }

    public boolean isDeviceLocationAllowed() {
        SharedPreferences preferences = this.context.getSharedPreferences(KioskKitController.KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        boolean isAllowLocation = preferences.getBoolean("PushAllowLocationKey", false);
        return isAllowLocation;
    }

    /**
     * Tasks submitted before ConnectionHelper finishes initializing are queued and run in
     * onConnectionHelperInitialized. Once initialization is over, a task runs immediately only if
     * the helper reports it initialized; otherwise the task is dropped silently.
     */
    private void runWhenInitialized(Runnable runnable) {
        if (this.initPending.get()) {
            this.pendingTasks.add(runnable);
        } else if (this.connectionHelper.isInitialized()) {
            runnable.run();
        }
    }

    /**
     * Ask the the {@link KioskKitController} to connect for the saved user.
     * <p/>
     * The connection success will be notified by {@link KioskKitControllerListener#onLoginCompleted(KioskKitController)} callback see {@link #addKioskKitControllerListener(KioskKitControllerListener)}
     * Or failure {@link KioskKitControllerListener#onLoginFailed(KioskKitController, ConnectionError)}.
     */
    public void connect() {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                KioskKitController.this.connectionHelper.connect(null);
            }
        });
    }

    public void linkDeviceWithUser(final String login, final String password) {
        linkDeviceWithUser(login, password, ConnectionHelper.AccountConnectionType.AvePublishingType);
    }

    /**
     * Send the login/password and accountConnectionType parameters for check user account.
     * <p/>
     * The connection success will be notified by {@link KioskKitConnectionListener#onAccountLinked(KioskKitController, String, ConnectionError)} see {@link #addKioskKitConnectionListener(KioskKitConnectionListener)}
     *
     * @param login           User identifier which link with a device(login)
     * @param password        the user password which link with device
     * @param accountTypeName the user account connection type @see AccountConnectionType
     */
    public void linkDeviceWithUser(final String login, final String password, final ConnectionHelper.AccountConnectionType accountTypeName) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // Rejected only when both login and password are empty.
                if (TextUtils.isEmpty(login) && TextUtils.isEmpty(password)) {
                    notifyAccountLinked(login, ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                } else {
                    KioskKitController.this.linkLogin = login;
                    KioskKitController.this.linkPassword = password;
                    KioskKitController.this.linkAccountType = accountTypeName;
                    KioskKitController.this.connectionHelper.linkDeviceWithUser(login, password, accountTypeName, KioskKitController.this);
                }
            }
        });
    }

    /**
     * Unlink the user account for the specified login/password/accountConnectionType parameters.
     * {@link KioskKitConnectionListener#onAccountUnlinked(KioskKitController, ConnectionError)}  see {@link #addKioskKitConnectionListener(KioskKitConnectionListener)}.
     */
    public void unlinkDeviceWithUser() {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                ConnectionHelper.AccountConnectionType accountTypeName = KioskKitController.this.connectionHelper.getLinkedAccountConnectionType();
                // Unlinks with the stored linked credentials. The result arrives through
                // onAccountUnlinked.
                KioskKitController.this.connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), KioskKitController.this.getLinkedPassword(), accountTypeName, KioskKitController.this);
            }
        });
    }

    /**
     * Check if the user account is already exists or not for the specified identifier user.
     *
     * @param login user identifier
     */
    public void lookUpUserAccount(final String login) {
        lookUpUserAccount(login, null);
    }

    /**
     * Check if the user account is already exists or not for the specified identifier user and @see AccountConnectionType.
     *
     * @param login
     * @param accountConnectionType
     */
    public void lookUpUserAccount(final String login, final ConnectionHelper.AccountConnectionType accountConnectionType) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // A null login throws here. Only an empty login reports BadParameterError.
                if (login.length() > 0) {
                    KioskKitController.this.connectionHelper.lookupUser(login, accountConnectionType, KioskKitController.this);
                } else {
                    notifyAccountFounded(ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                }
            }
        });
    }

    /**
     * Create and link automatically if suceed the user account credentials for the specified parameters: login, password.<br>
     *
     * @param login    User identifier which link with a device (login)(optional)
     * @param password the user password which link with device (optional)
     * @param link     If true the user account credentials become linked for the specified device else need to user the {@link KioskKitController#connect()}
     */
    public void createUserAccount(String login, String password, boolean link) {
        createUserAccount(login, password, null, link);
    }

    /**
     * Create and link automatically if suceed the user account credentials for the specified parameters: login, password and accountConnectionType.<br>
     *
     * @param login                 User identifier which link with a device(optional)
     * @param password              the user password which link with device(optional)
     * @param accountConnectionType the user account connection type @see {@link com.ralvavan.dp.connection.ConnectionHelper.AccountConnectionType} (optional)
     * @param link                  If true the user account credentials become linked for the specified device else need to user the {@link KioskKitController#connect()}
     */
    public void createUserAccount(String login, String password, ConnectionHelper.AccountConnectionType accountConnectionType, boolean link) {
        createUserAccount(login, accountConnectionType, password, null, link);
    }

    /**
     * Create and link automatically if suceed the user account credentials for the specified parameters (optional): login, password, accountConnectionType and metadatas.<br>
     * The result will be notified by {@link KioskKitConnectionListener#onAccountCreated(KioskKitController, ConnectionError)} see {@link #addKioskKitConnectionListener(KioskKitConnectionListener)}.<br>
     *
     * @param login                 User identifier which link with a device(optional)
     * @param password              the user password which link with device(optional)
     * @param metadatas             the user metadatas infos @see UserData#getMetadatas() (optional)
     * @param accountConnectionType the user account connection type @see {@link com.ralvavan.dp.connection.ConnectionHelper.AccountConnectionType} (optional)
     * @param link                  If true the user account credentials become linked for the specified device else need to user the {@link KioskKitController#connect()}
     */
    public void createUserAccount(final String login, final ConnectionHelper.AccountConnectionType accountConnectionType, final String password, final Map<String, Object> metadatas, final boolean link) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                if (login.length() > 0) {
                    KioskKitController.this.connectionHelper.createAccountWithUser(login, password, accountConnectionType, metadatas, link, KioskKitController.this);
                } else {
                    notifyAccountCreated(ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                }
            }
        });
    }

    /**
     * Allow user to get the whole catalogue : <i>titles</i>.
     * <p/>
     * You may need to call this method each time you need to update titles list and store it in cache.</br>
     * At the end of the request, <code>requestIssuesForTitleWithId(String, KioskKitIssuesListener)</code> is called for each titles.
     * <p/>
     * Notifications are made throw a {@link KioskKitTitlesListener#onTitlesUpdated(KioskKitController)} on all {@link #titlesListeners} registered.
     * <p/>
     */
    public void requestAllTitles() {
        requestAllTitles(null);
    }

    /**
     * Allow user to get the whole catalogue : <i>titles</i>.
     * <p/>
     * You may need to call this method each time you need to update titles list and store it in cache.</br>
     * At the end of the request, <code>requestIssuesForTitleWithId(String, KioskKitIssuesListener)</code> is called for each titles.
     * <p/>
     * Notifications are made throw a {@link KioskKitTitlesListener#onTitlesUpdated(KioskKitController)} on all {@link #titlesListeners} registered.
     * <p/>
     *
     * @param allTitlesListener Callback called at the end of get all titles retrieve process.
     */
    public void requestAllTitles(final AllTitlesListener allTitlesListener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // Marks the request as the Last type with no date, which the later issue callbacks
                // read to choose their refresh path.
                KioskKitController.this.requestType = ControllerIssueRequestType.ControllerIssueRequestLast;
                KioskKitController.this.requestDate = null;

                KioskKitController.this.connectionHelper.getAllTitles(new AllTitlesListener() {

                    @Override
                    public void onAllTitlesFinished(final List<TitleInfo> allTitles, final ConnectionError error) {
                        new BaseAsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                Set<String> skus = new HashSet<>();
                                if (allTitles.size() == 0 && LOG_ENABLE)
                                    Log.e("KioskKitController", "allTitles.size() == 0");

                                // error is dereferenced before any null check, so the helper must
                                // always pass a non-null error, with type NoError meaning success.
                                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                    updateTitles(allTitles);
                                    if (!DONT_REQUEST_USER_SUBSCRIPTIONS) {
                                        if (MULTIPLE_TITLES_SUBSCRIPTIONS) {
                                            requestApplicationUserSubscriptions();
                                        }
                                    }

                                    List<Product> products;
                                    List<Title> titles = new ArrayList<Title>();
                                    // Existing titles and products are reused, so fields held only
                                    // locally, such as the subscribed flag, are kept (saveProducts
                                    // is called with keepSubscribed true).
                                    for (TitleInfo titleInfo : allTitles) {

                                        String titleId = titleInfo.getId();
                                        Title title = getTitleWithId(titleId);
                                        if (title == null) {
                                            title = Title.getTitleFromTitleInfo(titleInfo);
                                        }
                                        titles.add(title);

                                        products = new ArrayList<Product>();
                                        for (ProductInfo prodInfo : titleInfo.getProducts()) {
                                            Product product = getProductWithId(prodInfo.getProductId());
                                            if (product == null) {
                                                product = Product.getProductFromProductInfo(prodInfo, title);
                                            } else {
                                                product.updateProductFromProductInfo(prodInfo, title);
                                            }
                                            if (!TextUtils.isEmpty(product.getSku())) {
                                                skus.add(product.getSku());
                                            }
                                            products.add(product);
                                            if (prodInfo.getSubscriptionProducts() != null) {
                                                for (ProductInfo subProdInfo : prodInfo.getSubscriptionProducts()) {
                                                    Product subProduct = getProductWithId(subProdInfo.getProductId());
                                                    if (subProduct == null) {
                                                        subProduct = Product.getProductFromProductInfo(subProdInfo, title);
                                                    } else {
                                                        subProduct.updateProductFromProductInfo(subProdInfo, title);
                                                    }
                                                    if (!TextUtils.isEmpty(subProduct.getSku())) {
                                                        skus.add(subProduct.getSku());
                                                    }
                                                    // Subscription products are linked to their parent
                                                    // product as their subscription family.
                                                    subProduct.setSubscriptionFamily(product);
                                                    products.add(subProduct);
                                                }
                                            }
                                        }
                                        // Titles and products are saved again on each pass of the
                                        // loop. The list keeps growing, so earlier titles are
                                        // written again every time.
                                        saveTitles(titles);
                                        saveProducts(products, true);
                                        if (title.getId() != null) {
                                            if (!UPDATED_ONLY_TITLES) {
                                                // Issues are requested once per title, and each
                                                // response fires its own list-updated or error
                                                // notification.
                                                requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener() {
                                                    @Override
                                                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                                                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                                            if (issues.size() != 0) {
                                                                notifyIssueListUpdated();
                                                            } else
                                                                notifyError(KioskKitController.this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                                                        } else {
                                                            notifyError(error);
                                                        }
                                                    }
                                                });
                                            }
                                            if (!DONT_REQUEST_USER_SUBSCRIPTIONS) {
                                                if (!MULTIPLE_TITLES_SUBSCRIPTIONS)
                                                    requestUserSubscriptionsForTitleId(title.getId());
                                            }
                                        }
                                    }

                                    // Placeholder subscription families, whose ids start with
                                    // "auto", are removed after each full title refresh.
                                    // saveSubscribedProducts creates them again when needed.
                                    int result = deleteAutoProducts();
                                    if (LOG_ENABLE)
                                        Log.e("KioskKitController", " autoProduct deletion : " + result);

                                    // An empty catalogue is reported as NoTitlesError instead of a
                                    // titles update.
                                    if (allTitles.size() == 0) // No title by TitleQuery
                                        notifyError(KioskKitController.this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoTitlesError));
                                    else
                                        notifyTitlesUpdated();

                                    // Store prices are refreshed for every non-empty SKU seen in
                                    // this catalogue, including subscription SKUs.
                                    KioskKitProductController.getInstance().updatePricesForProducts(context, skus);
                                    try {
                                        // Every pending subscription purchase is sent again
                                        // through runWhenInitialized. If reading them fails, the
                                        // whole pending list is cleared.
                                        for (PurchaseData purchaseData : loadSubscriptionsPurchasing()) {
                                            Runnable runnable = new Runnable() {

                                                @Override
                                                public void run() {
                                                    OnSubscriptionAddedListener listener = buildSubscriptionAddedListener(null);
                                                    KioskKitController.this.connectionHelper.addSubscriptionToCurrentAccount(purchaseData.getSubscriptionId(), purchaseData.getTitleId(), purchaseData.getReceipJson(),
                                                            purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode(), listener);
                                                }
                                            };
                                            runWhenInitialized(runnable);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        clearSuscriptionsPurchasing();
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                // Execute listener provided by user.
                                if (allTitlesListener != null) {
                                    allTitlesListener.onAllTitlesFinished(allTitles, error);
                                }
                            }
                        }.submit();
                    }
                });
            }
        });
    }

    /**
     * Allow user to get all issues for each title id of the titleIdsFilterQuery, and apply other filters at the end of the request.
     * At the end of the request, <code>returns a map of <b>Issue</b> for each titles retrieve after retrieve all issues</code>.
     *
     * @param titleQueries : used to prefilter the issues for each title
     */
    public void requestIssuesWithSimpleQuery(final List<TitleQuery> titleQueries) {
        requestIssuesWithSimpleQuery(titleQueries, null);
    }

    /**
     * Allow user to get all issues for each title id of the titleIdsFilterQuery, and apply other filters at the end of the request.
     * At the end of the request, <code>returns a map of <b>Issue</b> for each titles retrieve after retrieve all issues</code>.
     *
     * @param titleQueries : used to prefilter the issues for each title
     */
    public void requestIssuesWithSimpleQuery(final List<TitleQuery> titleQueries, final OnKioskKitIssuesMapRetrievedListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                KioskKitController.this.connectionHelper.getIssuesWithSimpleQuery(titleQueries, new AllIssuesWithSimpleQueryListener() {
                    @Override
                    public void onAllIssuesWithSimpleQueryFinished(Map<String, ArrayList<IssueInfo>> allIssuesWithSimpleQueryResults, final ConnectionError error) {

                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            new BaseAsyncTask<Void, Void, Void>() {
                                HashMap<String, List<Issue>> issuesByTitle = new HashMap<String, List<Issue>>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    List<Issue> issueList;
                                    List<Title> titles = KioskKitController.this.getTitles();
                                    Map<String, Title> mapTitles = titlesById(titles);
                                    Title title;
                                    List<IssueInfo> issuesInfo;
                                    for (String titleQuery : allIssuesWithSimpleQueryResults.keySet()) {

                                        title = mapTitles.get(titleQuery);
                                        issuesInfo = allIssuesWithSimpleQueryResults.get(titleQuery);
                                        boolean isParserFullyCompleted = false;
                                        for (TitleQuery query : titleQueries) {
                                            // Old cached issues are replaced only when the query
                                            // is unfiltered, unlimited and starts at 0, that is,
                                            // when it returns the complete issue list for that
                                            // title.
                                            if (query.getTitleId().contentEquals(titleQuery) && (query.getIssueFilter() == TitleQuery.TitleQueryIssueFilter.TitleQueryIssueFilterNone) && (query.getLimit() <= 0) && (query.getStartIndex() == 0)) {
                                                isParserFullyCompleted = true;
                                            }
                                        }

                                        // Old issue infos are deleted only for unfiltered queries
                                        issueList = KioskKitController.this.convertAndSaveIssues(title, issuesInfo, isParserFullyCompleted);
                                        issuesByTitle.put(titleQuery, issueList);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    for (KioskKitIssuesWithSimpleQueryListener issueWithQueryListener : KioskKitController.this.issuesWithSimpleQueryListeners) {
                                        issueWithQueryListener.onIssuesWithSimpleQueryRetrieved(issuesByTitle, error);
                                    }
                                    if (listener != null) {
                                        listener.onIssuesRetrieved(issuesByTitle, null, error);
                                    }
                                }
                            }.submit();
                        } else {
                            for (KioskKitIssuesWithSimpleQueryListener issueWithQueryListener : KioskKitController.this.issuesWithSimpleQueryListeners) {
                                issueWithQueryListener.onIssuesWithSimpleQueryRetrieved(null, error);
                            }
                            if (listener != null) {
                                listener.onIssuesRetrieved(null, null, error);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Utility
     */
    @Deprecated
    public void requestPurchasedIssues() {
        requestPurchasedIssues(new KioskKitIssuesListener() {
            @Override
            public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                // Do nothing, only use for cache update.
            }
        });
    }

    /**
     * Utility
     */
    @Deprecated
    public void requestPurchasedIssues(final KioskKitIssuesListener listener) {
        requestPurchasedIssues(-1, 0, new OnKioskKitIssuesListRetrievedListener() {
            @Override
            public void onIssuesRetrieved(List<Issue> issues, HashMap<String, Object> otherInfos, ConnectionError error) {
                if (listener != null)
                    listener.onIssuesUpdated(null, issues, error);
            }
        });
    }

    /**
     * Utility
     */
    public void requestPurchasedIssues(OnKioskKitIssuesListRetrievedListener listener) {
        requestPurchasedIssues(-1, 0, listener);
    }

    /**
     * Allow user to get all the issues from given index and till given count equals given parameters.
     * <p/>
     * At the end of the request, <code>onIssuesRetrieved(List, HashMap, ConnectionError)</code> is called with info saying if there is more issues to retrieve for the same query.
     *
     * @param startIndex     : start index of the query
     * @param count          : number of issues to retrieve in this query
     * @param issuesListener Callback executed on retrieve end.
     */
    public void requestPurchasedIssues(final int startIndex, final int count, final OnKioskKitIssuesListRetrievedListener issuesListener) {

        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                KioskKitController.this.requestType = ControllerIssueRequestType.ControllerIssueRequestAll;
                KioskKitController.this.requestDate = null;
                connectionHelper.getPurchasedIssues(count, startIndex, new OnIssuesInfoRetrievedListener() {
                    @Override
                    public void onIssuesInfoRetrieved(final List<IssueInfo> allIssues, final HashMap<String, Object> otherInfos, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            new BaseAsyncTask<Void, Void, Void>() {
                                private ArrayList<Issue> issues = new ArrayList<Issue>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    HashMap<String, Issue> purchased = issuesById(getPurchasedIssues());
                                    HashMap<String, Title> mapTitles = titlesById(getTitles());
                                    List<Source> sources = new ArrayList<Source>();
                                    Gson gson = new Gson();
                                    for (IssueInfo issueInfo : allIssues) {
                                        Title title = mapTitles.get(issueInfo.getTitleBundleId());
                                        if (title != null) {
                                            Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
                                            issues.add(issue);
                                            purchased.remove(issue.getId());
                                            for (SourceInfo sourceInfo : issueInfo.getSourceInfos()) {
                                                sources.add(new Source(issue, sourceInfo));
                                            }
                                        }
                                    }
                                    // Sources of the returned issues are deleted before saving so
                                    // that sources removed on the server do not linger.
                                    KioskKitController.this.deleteSourcesForIssues(allIssues);
                                    KioskKitController.this.saveIssues(issues);
                                    KioskKitController.this.saveSources(sources);

                                    // Remaining issues in purchased are no more purchased
                                    if ((startIndex <= 0) && (count == 0) && (purchased.size() > 0)) {
                                        List<Issue> removable = new ArrayList<Issue>();
                                        Issue issue;
                                        for (String key : purchased.keySet()) {
                                            issue = purchased.get(key);
                                            issue.setAcquired(false);
                                            removable.add(issue);
                                        }
                                        KioskKitController.this.saveIssues(removable);
                                        KioskKitController.this.notifyIssuesRemovable(removable);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    // requestType is shared controller state. A month or year
                                    // request started meanwhile changes which branch runs here.
                                    switch (KioskKitController.this.requestType) {
                                        case ControllerIssueRequestYear:
                                            KioskKitController.this.refreshIssuesForPeriod(KioskKitController.this.requestDate, 1);
                                            break;
                                        case ControllerIssueRequestMonth:
                                            KioskKitController.this.refreshIssuesForPeriod(KioskKitController.this.requestDate, 2);
                                            break;
                                        default:
                                            // With no caller listener, the generic controller
                                            // listeners are notified instead.
                                            if (issuesListener != null)
                                                issuesListener.onIssuesRetrieved(issues, KioskKitController.extractMoreToLoad(otherInfos), error);
                                            else
                                                notifyIssueListUpdated();
                                            break;
                                    }
                                }
                            }.submit();
                        } else if (issuesListener != null)
                            issuesListener.onIssuesRetrieved(null, KioskKitController.extractMoreToLoad(otherInfos), KioskKitController.this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                        else
                            notifyError(KioskKitController.this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                    }
                });
            }
        });
    }

    /**
     * Allow user to get both the issue and the source having the given issue id.
     *
     * @param issueId                     identifier of the issue to find
     * @param titleBundleId               identifier of the title containing the issue to find
     * @param issueAndSourceResultHandler Callback executed on retrieve end
     */
    public void requestIssueAndSource(final String issueId, final String titleBundleId, final KioskKitIssueAndSourceListener issueAndSourceResultHandler) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                String appliPass = KioskKitController.this.connectionHelper.getUserData().getPassword();
                String appliUser = KioskKitController.this.connectionHelper.getUserData().getUserMail();
                ConnectionHelper.AccountConnectionType accountType = KioskKitController.this.connectionHelper.getUserData().getAccountConnectionType();

                IssueAndSourceListener listener = new IssueAndSourceListener() {
                    @Override
                    public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo, final ConnectionError error) {

                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            new BaseAsyncTask<Void, Void, Void>() {
                                Issue issue;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    TitleInfo titleInfo = issueInfo.getTitleInfo();
                                    Title title;
                                    // Title data embedded in the response takes precedence and is
                                    // saved. Otherwise the cached title is used, which may be
                                    // null.
                                    if (titleInfo != null) {
                                        title = Title.getTitleFromTitleInfo(titleInfo);
                                        KioskKitController.this.saveTitle(title);
                                    } else {
                                        title = KioskKitController.this.getTitleWithId(titleBundleId);
                                    }
                                    KioskKitController.this.deleteSourcesForIssue(issueInfo);
                                    issue = KioskKitController.this.buildIssue(title, issueInfo);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    if (issueAndSourceResultHandler != null) {
                                        issueAndSourceResultHandler.onIssueAndSourceRetrieved(issue, sourceInfo, error);
                                    }
                                }
                            }.submit();
                        } else {
                            if (issueAndSourceResultHandler != null) {
                                issueAndSourceResultHandler.onIssueAndSourceRetrieved(null, null, error);
                            }
                        }
                    }
                };
                KioskKitController.this.connectionHelper.getIssueAndSource(issueId, appliUser, appliPass, accountType, listener);
            }
        });
    }

    /**
     * Utility
     */
    public void requestIssueAndSourceForTitle(final String titleBundleId, final KioskKitIssueAndSourceListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                IssueAndSourceListener issueAndSourceListener = new IssueAndSourceListener() {
                    @Override
                    public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo, final ConnectionError error) {
                        // The last issue is found first, and then fetched again through
                        // requestIssueAndSource so that it is converted and cached.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError && issueInfo != null && titleBundleId != null) {
                            KioskKitController.this.requestIssueAndSource(issueInfo.getId(), titleBundleId, listener);
                        } else if (listener != null) {
                            listener.onIssueAndSourceRetrieved(null, null, error);
                        }
                    }
                };
                KioskKitController.this.connectionHelper.getIssueAndSourceForTitle(titleBundleId, null, null, issueAndSourceListener);
            }
        });

    }

    /**
     * Get account metadatas on asynchronous thread.
     *
     * @param kioskKitMetadataListener Callback executed on metadata retrieve finished.
     */
    public void requestAccountMetadatas(final KioskKitMetadatasListener kioskKitMetadataListener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                KioskKitController.this.connectionHelper.getAccountMetadatas(new AccountMetadatasListener() {
                    @Override
                    public void onAccountMetadatasRetrieved(ConnectionError connectionError, String metadatas) {
                        // Metadata is stored even when the request failed, so a failed call can
                        // overwrite it with whatever the helper returned.
                        KioskKitController.this.connectionHelper.getUserData().setMetadatas(metadatas);
                        if (kioskKitMetadataListener != null)
                            kioskKitMetadataListener.onMetadatasRetrieved(metadatas, connectionError);
                    }
                });
            }
        });

    }

    /**
     * Utility
     */
    public void requestUserLibrary() {
        requestUserLibrary(-1, -1);
    }

    /**
     * Allow user to get all the issues in his library from given index and till given count equals given parameters.
     *
     * @param startIndex : start index of the query
     * @param count      : number of issues to retrieve in this query
     */
    public void requestUserLibrary(final int startIndex, final int count) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                KioskKitController.this.requestType = ControllerIssueRequestType.ControllerIssueRequestAll;
                KioskKitController.this.requestDate = null;
                KioskKitController.this.connectionHelper.getUserLibrary(count, startIndex, KioskKitController.this);
            }
        });
    }

    /**
     * Allow user to remove a list of <i>Issues</i> from is library.<br>
     *
     * @param issues : list of <i>Issues</i> to remove from user library
     */
    public void removeIssuesFromUserLibrary(List<? extends Issue> issues) {
        this.removeIssuesFromUserLibrary(issues, this);
    }

    /**
     * Allow user to remove a list of <i>Issues</i> from is library.<br>
     *
     * @param issues   : list of <i>Issues</i> to remove from user library
     * @param listener Callback executed on request process finished.
     */
    public void removeIssuesFromUserLibrary(final List<? extends Issue> issues, final DisplayInLibraryIssuesListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                List<String> issuesIdsList = new ArrayList<String>();
                List<Issue> issuesFromDB = new ArrayList<Issue>();
                for (Issue issue : issues) {
                    // The local flag is saved before the server call, so the UI changes at once.
                    // The server result then triggers requestUserLibrary, which brings local state
                    // back in line with the server.
                    issue.setInLibrary(false);
                    issuesFromDB.add(issue);
                    if (issue.getId() != null) {
                        issuesIdsList.add(issue.getId());
                    }
                }
                KioskKitController.this.saveIssues(issuesFromDB);
                KioskKitController.this.connectionHelper.removeIssuesFromUserLibrary(issuesIdsList, listener);
            }
        });
    }

    /**
     * Allow user to add a list of <i>Issues</i> from is library.<br>
     *
     * @param issues List of <i>Issues</i>
     */
    public void addIssuesToUserLibrary(final List<? extends Issue> issues) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                List<String> issuesIdsList = new ArrayList<String>();
                List<Issue> issuesFromDB = new ArrayList<Issue>();
                for (Issue issue : issues) {
                    issue.setInLibrary(true);
                    issuesFromDB.add(issue);
                    if (issue.getId() != null) {
                        issuesIdsList.add(issue.getId());
                    }
                }
                KioskKitController.this.saveIssues(issuesFromDB);
                KioskKitController.this.connectionHelper.addIssuesToUserLibrary(issuesIdsList, KioskKitController.this);
            }
        });
    }

    /**
     * Allow user to reset all current purchased issues.<br>
     *
     * @param listener Callback executed on request process finished.
     */
    public void resetPurchases(final OnKioskKitPurchasesResetListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                ConnectionHelper.getInstance(KioskKitController.this.context).resetPurchases(new OnConnectionHelperPurchasesResetListener() {
                    @Override
                    public void onPurchasesReset(final ConnectionError error) {
                        new BaseAsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                HashMap<String, Object> removing = new HashMap<String, Object>();
                                removing.put("acquired", false);
                                removing.put("acquirableViaSubscription", false);
                                removing.put("inLibrary", false);
                                List<Issue> issues = dataController.getIssueDao().fetchAll();
                                Iterator<Issue> i = issues.iterator();
                                while (i.hasNext()) {
                                    // Only acquired issues are reset. Issues that were only in the
                                    // library or acquirable by subscription keep their flags.
                                    if (!i.next().isAcquired()) {
                                        i.remove();
                                    }
                                }
                                dataController.getIssueDao().update(removing, issues);

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                notifyIssueListUpdated();
                                if (listener != null) {
                                    listener.onPurchasesReset(error);
                                }
                            }
                        }.submit();
                    }
                });
            }
        });
    }

    /**
     * Allow user to get the source of a given issue id.
     *
     * @param issueId : id of the issue of the source we want
     * @param req     : parameters like region or resolution of the source to retrieve : can be null (for default version)
     * @param handler Callback executed on request process finished.
     */
    @Deprecated
    public void requestSourceForIssue(final String issueId, final HashMap<String, Object> req, final SourceIssueListener handler) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                String accessType = MULTI_PART_ACCESS ? "MULTI_PART" : "DEFAULT";
                KioskKitController.this.connectionHelper.getSourceForIssue(issueId, accessType, req, handler);
            }
        });
    }

    /**
     * Allow user to get the source of a given issue.
     *
     * @param issue      : issue of the source we want
     * @param identifier : source identifier, like zip, meta.xml, etc..
     * @param handler    Callback executed on request process finished.
     */
    public void requestSourceForIssue(final Issue issue, final String identifier, final KioskKitSourceListener handler) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                KioskKitController.this.connectionHelper.getSourceFromZaveId(issue.getId(), identifier, handler);
            }
        });
    }

    /**
     * Allow user to get the url of a thumb for a given issue id.
     *
     * @param bundleId : id of the issue to get the thumb url
     * @deprecated This method is not used anymore , use {@link #getCoverUrl(com.ralvavan.dp.kioskkit.model.Issue)}
     */
    @Deprecated
    public String getThumbUrlForIssue(String bundleId) {
        return this.connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, bundleId);
    }

    /**
     * Allow user to get the url of a thumb for a given issue id with the size.
     *
     * @param bundleId : id of the issue to get the thumb url
     * @deprecated This method is not used anymore , use {@link #getCoverUrl(com.ralvavan.dp.kioskkit.model.Issue)}
     */
    @Deprecated
    public String getThumbUrlForIssue(String bundleId, Point size) {
        return this.connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, bundleId, size);
    }

    /**
     * Allow user to get url of the issue cover, of default size.
     *
     * @param issue id
     * @return url, else null if param is not a valid id
     */
    public String getCoverUrl(Issue issue) {
        return this.connectionHelper.getImageUrl(issue.getCoverId());
    }

    /**
     * Allow user to get url of the issue cover, of custom size.
     *
     * @param issue id
     * @param size  The size of the image
     * @return url, else <b>null</b> if param is not a valid id
     */
    public String getCoverUrl(Issue issue, Point size) {
        return this.connectionHelper.getImageUrl(issue.getCoverId(), size);
    }

    /**
     * Allow user to get url of the image with the default size.
     *
     * @param imageId : image id
     * @return url, else <b>null</b> if param is not a valid id
     */
    public String getImageUrl(String imageId) {
        return this.connectionHelper.getImageUrl(imageId);
    }

    /**
     * Allow user to get url of the image with the custom size.
     *
     * @param imageId
     * @param size
     * @return url, else <b>null</b> if param is not a valid id
     */
    public String getImageUrl(String imageId, Point size) {
        return this.connectionHelper.getImageUrl(imageId, size);
    }

    /**
     * Allow user to get the url of the cover for the title with custom thumb size.
     *
     * @param titleBundleId : id of the issue to get the cover url
     * @param size          : size of the cover you want
     * @return String : url of the thumb
     */
    public String getUrlForImageTitleWithId(String titleBundleId, Point size) {
        return this.connectionHelper.getImageUrlForTitle(titleBundleId, size);
    }

    /**
     * Allow user to get the url of the cover for the title with basic thumb size.
     *
     * @param bundleId : id of the bundle to get the cover url
     * @return String : url of the thumb
     */
    public String getUrlForImageTitleWithId(String bundleId) {
        return this.connectionHelper.getImageUrlForTitle(bundleId);
    }

    /**
     * Allow user to get the user subscriptions.
     * <p/>
     * At the end of the request, <code>onUserSubscriptionsFinished(String, List, ConnectionError)</code> is called with the complete list of user subscriptions for the title.
     */
    public void requestUserSubscriptionsForTitleId(final String titleId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(titleId))
                    KioskKitController.this.connectionHelper.getUserSubscriptionsForTitle(titleId, KioskKitController.this);
            }
        };
        runWhenInitialized(runnable);
    }

    /**
     * Allow user to get the user subscriptions.
     * <p/>
     * At the end of the request, <code>onApplicationUserSubscriptionsFinished(List, ConnectionError)</code> is called with the complete list of user subscriptions in given category.
     * <p/>
     */
    public void requestApplicationUserSubscriptions() {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                KioskKitController.this.connectionHelper.getApplicationUserSubscriptions(new OnApplicationUserSubscriptionsFinishedListener() {
                    @Override
                    public void onApplicationUserSubscriptionsFinished(final List<ProductInfo> subscriptions, final ConnectionError error) {
                        new BaseAsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The subscribed-product id list in UserData is replaced, not
                                // merged, and then persisted.
                                KioskKitController.this.connectionHelper.getUserData().getSubscribedProducts().clear();
                                for (ProductInfo subscription : subscriptions) {
                                    KioskKitController.this.connectionHelper.getUserData().getSubscribedProducts().add(subscription.getProductId());
                                }
                                KioskKitController.this.connectionHelper.getUserData().save(KioskKitController.this.context);
                                KioskKitController.this.saveSubscribedProducts(subscriptions, null);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                notifySubscriptionsUpdated();
                            }
                        }.execute();
                    }
                });
            }
        });
    }

    /**
     * Allow user to get all issues of a title.
     *
     * @param titleBundleId     : id of the title to get the issues
     * @param allIssuesListener Callback executed on request process finished.
     * @param refresh           Specify if after saving data there is a refresh of the listener
     */
    public void requestIssuesForTitleWithId(final String titleBundleId, final KioskKitIssuesListener allIssuesListener, final boolean refresh) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(titleBundleId))
                    KioskKitController.this.connectionHelper.getIssuesForTitle(titleBundleId, new Date(0), KioskKitController.this.availability, new AllIssuesListener() {
                        @Override
                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final ConnectionError error) {
                            new BaseAsyncTask<Void, Void, Void>() {
                                private ConnectionError resultError;
                                private Title resultTitle;
                                private List<Issue> resultIssues;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    this.resultError = error;
                                    this.resultIssues = new ArrayList<Issue>();
                                    this.resultTitle = KioskKitController.this.getTitleWithId(titleId);

                                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        if (!allIssues.isEmpty()) {
                                            // A full issue list for one title replaces the cached
                                            // issues for it (deleteOldIfExists is true).
                                            resultIssues.addAll(KioskKitController.this.convertAndSaveIssues(resultTitle, allIssues, true));
                                        } else {
                                            // An empty successful response is turned into
                                            // NoIssuesError.
                                            resultError = KioskKitController.this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    if(refresh) {
                                        notifyIssueListUpdated();
                                    }
                                    if (allIssuesListener != null) {
                                        allIssuesListener.onIssuesUpdated(resultTitle, resultIssues, resultError);
                                    }
                                }
                            }.submit();
                        }
                    });
            }
        });
    }

    @Deprecated
    public void requestIssuesForTitleWithId(final String titleBundleId, final KioskKitIssuesListener allIssuesListener) {
        requestIssuesForTitleWithId(titleBundleId, allIssuesListener, true);
    }

    /**
     * Allow user to get  Issues requested.
     *
     * @param issuesId
     * @param title
     * @param allIssuesListener Callback executed on request process finished.
     */
    public void requestIssuesById(final List<String> issuesId, final Title title, final KioskKitIssuesListener allIssuesListener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // An empty id list makes no request, and the listener is never called.
                if (!issuesId.isEmpty())
                    KioskKitController.this.connectionHelper.getIssuesById(issuesId, new IssuesByIdListener() {
                        @Override
                        public void onIssuesByIdFinished(final List<IssueInfo> allIssues, final ConnectionError error) {
                            new BaseAsyncTask<Void, Void, Void>() {
                                private ConnectionError resultError;
                                private List<Issue> resultIssues;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    this.resultIssues = new ArrayList<Issue>();
                                    this.resultError = error;

                                    Set<String> skus = new HashSet<String>();
                                    List<Source> sources = new ArrayList<Source>();

                                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        if (allIssues.size() != 0) {
                                            Gson gson = new Gson();

                                            Issue issue;
                                            for (IssueInfo issueInfo : allIssues) {
                                                issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
                                                if (issue != null) {
                                                    resultIssues.add(issue);
                                                    for (SourceInfo sourceInfo : issueInfo.getSourceInfos()) {
                                                        sources.add(new Source(issue, sourceInfo));
                                                    }
                                                    // issue is already known to be non-null inside this
                                                    // block.
                                                    if (issue != null && !TextUtils.isEmpty(issue.getSku())) {
                                                        skus.add(issue.getSku());
                                                    }
                                                }
                                            }
                                            if (!resultIssues.isEmpty()) {
                                                KioskKitController.this.deleteSourcesForIssues(allIssues);
                                                KioskKitController.this.saveIssues(resultIssues);
                                                KioskKitController.this.saveSources(sources);

                                                KioskKitProductController.getInstance().updatePricesForIssues(context, skus);
                                            }
                                        } else {
                                            resultError = KioskKitController.this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    if (allIssuesListener != null) {
                                        allIssuesListener.onIssuesUpdated(title, resultIssues, resultError);
                                    }
                                }
                            }.submit();
                        }
                    });
            }
        });
    }

    /**
     * Allow user to subscribe to push notifications.
     *
     * @param projectId Project number identifier from Google
     * @param listener  Callback which indicates if the subscription succeed or failed.
     */
    public void requestPushSubscribe(String projectId, final KioskKitPushNotificationsSubscriptionListener listener) {
        requestPushSubscribe(projectId, null, listener);
    }

    /**
     * Allow user to subscribe to push notifications with a specific list of channels.
     *
     * @param senderId    Project number identifier from Google
     * @param channelList Channels list
     * @param listener    Callback which indicates if the subscription succeed or failed.
     */
    public void requestPushSubscribe(final String senderId, final List<String> channelList,
                                     final KioskKitPushNotificationsSubscriptionListener listener) {
        // The in-progress flag is set before the manager check. Every path, success or failure,
        // ends in finishPushRequest, which clears it and wakes any progress listener.
        this.pushRequestInProgress.set(true);
        if (this.pushManager != null) {
            this.pushManager.requestRegister(senderId, new PushManager.PushRegisterListener() {
                @Override
                public void onPushRegisterFailed(int code) {
                    if (LOG_ENABLE)
                        Log.e("KioskKitController", "Push register failed : " + code);
                    // Testers get the push token written to push_token.txt in the external cache
                    // directory. A failed registration deletes that file so a stale token is not
                    // left behind.
                    if (isTester()) {
                        File testFile = new File(context.getExternalCacheDir() + File.separator + "push_token.txt");
                        testFile.delete();
                    }
                    if (listener != null) {
                        ConnectionError error = pushErrorFromCode(code);
                        listener.onPushNotificationsSubscriptionFailed(error);
                    }
                    finishPushRequest();
                }

                @Override
                public void onPushRegisterCompleted(final String registerId) {
                    if (LOG_ENABLE)
                        Log.d("KioskKitController", "Push register completed with register id : " + registerId);
                    if (isTester()) {
                        FileUtils.createSimpleLogFile(context,
                                context.getExternalCacheDir() + File.separator + "push_token.txt",
                                "SenderId : " + senderId + "\nToken : " + registerId);
                    }
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            connectionHelper.subscribeToNotifications(registerId, channelList,
                                    new OnNotificationSubscribedListener() {
                                        @Override
                                        public void onNotificationSubscribed(ConnectionError error) {
                                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                                // The registration id is persisted only after the
                                                // server accepts it. From then on
                                                // isSubscribedToNotifications reports true.
                                                savePushRegistrationId(registerId);
                                                if (listener != null) {
                                                    listener.onPushNotificationsSubscriptionCompleted();
                                                }
                                            } else if (listener != null) {
                                                listener.onPushNotificationsSubscriptionFailed(error);
                                            }
                                            finishPushRequest();
                                        }
                                    });
                        }
                    };
                    runWhenInitialized(runnable);
                }
            });
        } else {
            if (listener != null) {
                listener.onPushNotificationsSubscriptionFailed(ConnectionErrorFactory.getInstance(this.context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError));
            }
            finishPushRequest();
        }
    }

    /**
     * Allow user to update push notifications subscription channels (allow to send push notification to a specific group of users).
     * <br>ATTENTION you must use before the function requestPushSubscribe with the project number.
     *
     * @param channelList Channels list
     * @param listener    Callback which indicates if the subscription succeed or failed.
     */
    public void requestPushChannelUpdate(final List<String> channelList, final KioskKitPushNotificationsSubscriptionListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                connectionHelper.updateNotificationsChannels(channelList, new OnNotificationSubscribedListener() {
                    @Override
                    public void onNotificationSubscribed(ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            if (listener != null) {
                                listener.onPushNotificationsSubscriptionCompleted();
                            }
                        } else if (listener != null) {
                            listener.onPushNotificationsSubscriptionFailed(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Allow user to unsubscribe to push notifications for a registered device.
     *
     * @param listener Callback which indicates if the unsubscription succeed or failed.
     */
    public void requestPushUnsubscribe(final KioskKitPushNotificationsUnsubscriptionListener listener) {
        this.pushRequestInProgress.set(true);
        if (this.pushManager != null) {
            // With no saved registration id there is nothing to unregister, so the request
            // completes successfully at once.
            if (!TextUtils.isEmpty(getPushRegistrationId())) {
                this.pushManager.requestUnregister(new PushManager.PushUnregisterListener() {
                    @Override
                    public void onPushUnregisterFailed(int code) {
                        if (LOG_ENABLE)
                            Log.d("KioskKitController", "Push unregister failed with code error : " + code);
                        if (listener != null) {
                            ConnectionError error = pushErrorFromCode(code);
                            listener.onPushNotificationsUnsubscriptionFailed(error);
                        }
                        finishPushRequest();
                    }

                    @Override
                    public void onPushUnregisterCompleted() {
                        if (LOG_ENABLE)
                            Log.d("KioskKitController", "Push unregister completed");
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                connectionHelper.unsubscribeToNotifications(new OnNotificationUnsubscribedListener() {
                                    @Override
                                    public void onNotificationUnsubscribed(ConnectionError error) {
                                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                            // An empty id marks the device as unsubscribed for
                                            // isSubscribedToNotifications.
                                            savePushRegistrationId("");
                                            if (listener != null) {
                                                listener.onPushNotificationsUnsubscriptionCompleted();
                                            }
                                        } else if (listener != null) {
                                            listener.onPushNotificationsUnsubscriptionFailed(error);
                                        }
                                        finishPushRequest();
                                    }
                                });
                            }
                        };
                        runWhenInitialized(runnable);
                    }
                });
            } else {
                if (listener != null) {
                    listener.onPushNotificationsUnsubscriptionCompleted();
                }
                finishPushRequest();
            }
        } else {
            if (listener != null) {
                listener.onPushNotificationsUnsubscriptionFailed(ConnectionErrorFactory.getInstance(this.context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError));
            }
            finishPushRequest();
        }
    }

    /**
     * Get location of the device and send it to Kiosk-Cloud in order to allow location-based push notifications.
     * <br>ATTENTION you must use before the function requestPushSubscribe with the project number.
     *
     * @param listener Callback which indicates if the subscription succeed or failed.
     */
    public void requestPushLocationUpdate(KioskKitPushNotificationsUpdateListener listener) {
        LocationUtils.getCurrentLocationWithNetwork(this.context, new LocationUtils.GetCurrentLocationListener() {
            @Override
            public void onGetCurrentLocationFailed() {
                ConnectionError error = ConnectionErrorFactory.getInstance(KioskKitController.this.context)
                        .getError(ConnectionError.ConnectionErrorType.LocationUnavailable);
                if (listener != null) {
                    listener.onPushNotificationsUpdateFailed(error);
                }
            }

            @Override
            public void onGetCurrentLocation(final Location location) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        connectionHelper.updateNotificationsLocation(location, new OnNotificationUpdateListener() {
                            @Override
                            public void onNotificationUpdate(ConnectionError error) {
                                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                    if (listener != null) {
                                        listener.onPushNotificationsUpdateCompleted();
                                    }
                                } else if (listener != null) {
                                    listener.onPushNotificationsUpdateFailed(error);
                                }
                            }
                        });
                    }
                };
                runWhenInitialized(runnable);
            }
        });
    }

    /**
     * Stop sending location to Kiosk-Cloud in order to cancel location-based push notifications.
     * <br>ATTENTION you must use before the function requestPushSubscribe with the project number.
     *
     * @param listener Callback which indicates if the subscription succeed or failed.
     */
    public void requestPushLocationCancel(final KioskKitPushNotificationsUpdateListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                connectionHelper.updateNotificationsLocation(null, new OnNotificationUpdateListener() {
                    @Override
                    public void onNotificationUpdate(ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            if (listener != null) {
                                listener.onPushNotificationsUpdateCompleted();
                            }
                        } else if (listener != null) {
                            listener.onPushNotificationsUpdateFailed(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Get if a push notification request is in progress.
     *
     * @param listener callback which indicates if a procedure of registration / deregistration is in prgoress
     */
    public void isPushNotificationRequestProgressing(KioskKitPushNotificationsRequestProgressingListener listener) {
        // Only one progress listener is kept, and a new call replaces the previous one. When no
        // request is running, the listener is called and cleared immediately.
        this.pushProgressListener = listener;
        if (!this.pushRequestInProgress.get()) {
            finishPushRequest();
        }
    }

    /**
     * Inform that the push request is finished.
     */
    private void finishPushRequest() {
        // The listener fires once only and is cleared before the flag is reset.
        if (this.pushProgressListener != null) {
            this.pushProgressListener.onPushNotificationsRequestProgressingCompleted();
            this.pushProgressListener = null;
        }
        this.pushRequestInProgress.set(false);
    }

    /**
     * Add the class of a IPushNotificationListenerCreator to the KioskKit controller.
     *
     * @param listenerCreatorClass refect information about a class that extends IPushNotificationListenerCreator.
     * @return <true> if pushManager is available and the creator was added <br>
     * <false> otherwise
     */
    public boolean addPushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> listenerCreatorClass) {
        boolean result = false;
        if (this.pushManager != null) {
            PushListenersManager.addPushNotificationListenerCreator(this.context, listenerCreatorClass);
            result = true;
        }
        return result;
    }

    /**
     * Remove the class of a IPushNotificationListenerCreator from the KioskKit controller.
     *
     * @param listenerCreatorClass refect information about a class that extends IPushNotificationListenerCreator.
     * @return <true> if pushManager is available and the creator was removed <br>
     * <false> otherwise
     */
    public boolean removePushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> listenerCreatorClass) {
        boolean result = false;
        if (this.pushManager != null) {
            result = PushListenersManager.removePushNotificationListenerCreator(this.context, listenerCreatorClass);
        }
        return result;
    }

    /**
     * Ask to retrieve featured items for the key.
     *
     * @param requestedKey  requested key
     * @param requestedlang The specified language for localization. Default locale language is used if this parameter is null.
     * @param listener      Callback called when result were retrieved.
     */
    public void requestFeaturedItems(final String requestedKey, String requestedlang, final KioskKitFeaturedItemListener listener) {
        // An empty key falls back to "phone" or "tablet" depending on the device, and an empty
        // language falls back to the default locale.
        final String key = TextUtils.isEmpty(requestedKey) ? getDefaultFeaturedItemKey() : requestedKey;
        final String lang = TextUtils.isEmpty(requestedlang) ? Locale.getDefault().getLanguage() : requestedlang;

        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                KioskKitController.this.connectionHelper.getFeaturedItems(key, lang, new FeaturedItemInfoListener() {

                    @Override
                    public void onFeaturedItemsRetrieved(final String retrievedKey, final String retrievedlang, final List<FeaturedItemInfo> featuredItemModels, final ConnectionError error) {
                        final List<FeaturedItem> results = new ArrayList<FeaturedItem>();
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            for (FeaturedItemInfo info : featuredItemModels) {
                                results.add(new FeaturedItem(info));
                            }

                            // Items cached for the key are replaced only after a successful
                            // response. A failed request keeps the old cache.
                            deleteFeaturedItemsForKey(retrievedKey);
                            saveFeaturedItemModels(results);
                        }
                        if (listener != null) {
                            listener.onFeaturedItemsRetrieved(retrievedKey, retrievedlang, results, error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Allow user to get featured items for a key requested with the given language.
     * <br>At the end of the request, the registered {@link KioskKitFeaturedItemsListener}s are notified.
     *
     * @param key
     * @param language
     * @deprecated replace by requestFeaturedItems and onFeaturedItemsRetrieved
     */
    @Deprecated
    public void requestFeaturedItemsForKey(final String key, final String language) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(language))
                    KioskKitController.this.connectionHelper.getFeaturedItemsWithKey(key, language, new OnConnectionHelperFeaturedItemsListener() {

                        @Override
                        public void onGetFeaturedItems(List<com.ralvavan.dp.connection.model.FeaturedItem> items, ConnectionError error) {
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError && items.size() > 0) {
                                saveFeaturedItems(key, language, items);
                            }

                            for (KioskKitFeaturedItemsListener itemsListener : KioskKitController.this.featuredItemsListeners) {
                                itemsListener.onFeaturedItemsRetrieved(items, key, language, error);
                            }

                        }
                    });
            }
        });
    }

    /**
     * Allow user to get featured items for a special featured key requested with the given language.
     *
     * @param key
     * @param language
     * @deprecated replace by requestFeaturedItems and onFeaturedItemsRetrieved
     */
    @Deprecated
    public void requestFeaturedItems(final String key, final String language, final OnConnectionHelperFeaturedItemsListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(language))
                    KioskKitController.this.connectionHelper.getFeaturedItemsWithKey(key, language, listener);
            }
        });
    }

    /**
     * Allow user to get StoreModel requested with the language of the device.
     *
     * @param storeId
     * @param listener
     */
    public void requestStoreModel(final String storeId, final KioskKitStoreModelListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                KioskKitController.this.connectionHelper.getStoreModel(storeId, Locale.getDefault().getLanguage(), new OnStoreModelInfoRetrievedListener() {

                    @Override
                    public void onStoreModelInfoRetrieved(final StoreModelInfo storeModelInfo, HashMap<String, Object> info, final ConnectionError error) {
                        StoreModel result = null;
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            result = new StoreModel(storeModelInfo);
                            List<StoreElement> elements = new ArrayList<StoreElement>();
                            for (StoreElementInfo elmInfo : storeModelInfo.getElements()) {
                                elements.add(new StoreElement(result, elmInfo));
                            }
                            // Elements missing from the new model are deleted before the model and
                            // its elements are saved.
                            deleteObsoleteStoreElements(storeModelInfo);
                            saveStoreModel(result);
                            saveStoreElements(elements);
                        }
                        if (listener != null) {
                            listener.onStoreModelRetrieved(result, error);
                        }
                    }
                });
            }
        });
    }


    /**
     * Allow to search issues with the term
     *
     * @param term
     */
    public void requestIssuesWithSearchTerm(final String term) {
        if (!TextUtils.isEmpty(term)) {
            // Offline, the search runs on the local cache and always reports NoError. Online, only
            // server hits that are already cached are returned.
            if (Internet.checkInternetConnection(this.context)) {
                runWhenInitialized(new Runnable() {
                    @Override
                    public void run() {
                        KioskKitController.this.connectionHelper.getIssuesWithSearchTerm(term, new SearchIssuesListener() {
                            @Override
                            public void onIssuesWithSearchTermRetrieved(final List<IssueInfo> allIssueInfo, final String term, final ConnectionError error) {
                                new BaseAsyncTask<Void, Void, Void>() {
                                    List<Issue> results;

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        this.results = new ArrayList<Issue>();
                                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError && allIssueInfo != null) {
                                            for (IssueInfo issueInfo : allIssueInfo) {
                                                Issue issue = KioskKitController.this.getIssue(issueInfo.getId());
                                                if (issue != null) {
                                                    results.add(issue);
                                                }
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        for (KioskKitSearchIssuesListener listener : KioskKitController.this.searchIssuesListeners) {
                                            listener.onIssuesWithSearchTermRetrieved(results, term, error);
                                        }
                                    }
                                }.submit();
                            }
                        });
                    }
                });
            } else {
                new BaseAsyncTask<Void, Void, Void>() {
                    List<Issue> results;

                    @Override
                    protected Void doInBackground(Void... params) {
                        this.results = new ArrayList<Issue>();
                        results.addAll(performLocalSearchWithTerm(term));

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        for (KioskKitSearchIssuesListener listener : KioskKitController.this.searchIssuesListeners) {
                            listener.onIssuesWithSearchTermRetrieved(this.results, term, KioskKitController.this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoError));
                        }
                    }
                }.submit();
            }
        }
    }

    /**
     * Search the cached issues with the term
     *
     * @param term
     */
    public List<Issue> performLocalSearchWithTerm(String term) {

        List<Issue> result = new ArrayList<Issue>();
        // The term is split on spaces and empty tokens are dropped. An issue is kept only if every
        // token matches.
        StringTokenizer tokenizer = new StringTokenizer(term, " ");
        List<String> terms = new ArrayList<String>();
        while (tokenizer.hasMoreElements()) {
            String nextElement = tokenizer.nextElement().toString();
            if (!TextUtils.isEmpty(nextElement)) {
                terms.add(nextElement);
            }
        }

        List<Issue> allIssues = getAllIssues();
        for (Issue issue : allIssues) {
            boolean match = true;
            for (String localTerm : terms) {
                boolean matchesSearchTerm = this.matchesSearchTerm(issue, localTerm);
                if (!matchesSearchTerm) {
                    if (!result.contains(issue)) {
                        match = false;
                    }
                }
            }
            if (match) {
                result.add(issue);
            }
        }
        return result;
    }

    private boolean matchesSearchTerm(Issue issue, String searchTerm) {
        boolean result = false;
        // Matching is a case-insensitive substring test on name, description, and the string items
        // of metadata values stored as lists.
        String kioskkitTerm = searchTerm.toLowerCase(Locale.getDefault());

        String name = issue.getName().toLowerCase(Locale.getDefault());
        if (!TextUtils.isEmpty(name) && name.contains(kioskkitTerm)) {
            return true;
        }

        String description = issue.getDescription().toLowerCase(Locale.getDefault());
        if (!TextUtils.isEmpty(description) && description.contains(kioskkitTerm))
            return true;

        HashMap<String, Object> metadata = issue.getMetaDatas();
        if (metadata != null && metadata.size() > 0) {
            Set<String> keys = metadata.keySet();
            for (String key : keys) {

                Object value = metadata.get(key);
                ArrayList<Object> keywordInMetadata = new ArrayList<>();
                // Only list-valued metadata is searched. Scalar values are skipped.
                if (value instanceof ArrayList) {
                    keywordInMetadata = (ArrayList<Object>) value;
                } else {
                    continue;
                }
                if (keywordInMetadata == null || keywordInMetadata.size() <= 0) {
                    continue; // can continue with other metadata key
                }
                for (Object keywordObj : keywordInMetadata) {
                    if (keywordObj instanceof String) {
                        String keyword = (String) keywordObj;
                        keyword = keyword.toLowerCase(Locale.getDefault());
                        if (!TextUtils.isEmpty(keyword) && keyword.contains(kioskkitTerm)) {
                            return true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Use a voucher code to acquire some issues.
     *
     * @param voucherCode
     * @param listener
     */
    public void requestUseVoucher(final String voucherCode, final KioskKitVoucherListener listener) {
        requestUseVoucher(voucherCode, null, listener);
    }

    /**
     * Use a voucher code to acquire some issues.
     *
     * @param voucherCode
     * @param listener
     */
    public void requestUseVoucher(final String voucherCode, final String[] issueIds, final KioskKitVoucherListener listener) {
        this.connectionHelper.useVouncherCode(voucherCode, issueIds, new VoucherListener() {
            @Override
            public void onVoucherFinished(String issueId, ConnectionError error) {
                if (listener != null) {
                    if (error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
                        listener.onUseVoucherCompleted(voucherCode);
                    } else {
                        listener.onUseVoucherFailed(voucherCode, error);
                    }
                }
            }
        });
    }

    // To let outside getting local saved environment

    /**
     * Allow user to save a given <i>Issue</i> in cache
     *
     * @param issue : the Issue to save in cache
     */
    public void saveIssue(Issue issue) {
        saveIssue(issue, true);
    }

    /**
     * Allow user to save a given <i>Issue</i> in cache
     *
     * @param issue    the Issue to save in cache
     * @param keepRead Indicate if the Issue result constructed from issueInfo must keep read information or not.
     */
    public void saveIssue(Issue issue, boolean keepRead) {
        // Check Issue availability
        if (issue != null) {
            // An issue that is not acquired and is RemoveFromSale or SoldOut is deleted from the
            // cache instead of being saved.
            if (!issue.isAcquired()
                    && (issue.getAvailability() == ConnectionGlobals.IssueAvailability.RemoveFromSale || issue.getAvailability() == ConnectionGlobals.IssueAvailability.SoldOut)) {
                deleteIssue(issue);
            } else {
                if (keepRead) {
                    // The read date and read flag come from the cached copy, so a server refresh
                    // does not reset reading progress.
                    Issue keepIssue = getIssue(issue.getId());
                    if (keepIssue != null) {
                        if (keepIssue.getReadDate() != null) {
                            issue.setReadDate(keepIssue.getReadDate());
                        }
                        issue.setRead(keepIssue.isRead());
                    }
                }
                synchronized (this.dataController) {
                    this.dataController.getIssueDao().createOrUpdate(issue);
                }
            }
        }
    }

    /**
     * Allow user to save some <i>Issues</i> in cache
     *
     * @param issues : the Issues to save in cache
     */
    public void saveIssues(List<Issue> issues) {
        saveIssues(issues, true);
    }

    /**
     * Allow user to save some <i>Issues</i> in cache
     *
     * @param issues   The Issues to save in cache
     * @param keepRead When true, it will keep read values saved to the DB however it will override the issue information
     */
    public void saveIssues(List<Issue> issues, boolean keepRead) {
        // Check Issue availability
        if ((issues != null) && !issues.isEmpty()) {
            // Removes unavailable unowned issues from the caller's list in place, so the caller
            // sees the list shrink.
            for (Iterator<Issue> it = issues.iterator(); it.hasNext(); ) {
                Issue issue = it.next();
                if (!issue.isAcquired()
                        && (issue.getAvailability() == ConnectionGlobals.IssueAvailability.RemoveFromSale || issue.getAvailability() == ConnectionGlobals.IssueAvailability.SoldOut)) {
                    it.remove();
                    deleteIssue(issue);
                }
            }
            // With keepRead, the trigger keeps the stored read values during the bulk update.
            KeepOldReadValuesTrigger trigger = null;
            if (keepRead) {
                trigger = new KeepOldReadValuesTrigger();
            }
            synchronized (this.dataController) {
                this.dataController.getIssueDao().createOrUpdate(issues, trigger);
            }
        }
    }

    /**
     * Allow user to get the last <code>issuesLimit</code> <i>Issues</i>.
     *
     * @param issuesLimit : max issues en cache to get
     * @return list of <i>Issues</i>
     */
    public List<Issue> getIssues(int issuesLimit) {
        return this.getIssues(issuesLimit, null);
    }

    /**
     * Allow user to get the maximum of <code>issuesLimit</code> <i>Issues</i> saved in cache.
     *
     * @param issuesLimit : maximum <i>Issues</i> to get from cache
     * @param requestInfo : different info like filters (today's issues for instance)
     * @return list of <i>Issues</i>
     */
    public List<Issue> getIssues(int issuesLimit, HashMap<String, Object> requestInfo) {
        return this.getIssues(issuesLimit, requestInfo, ConnectionGlobals.IssueAvailability.All);
    }

    /**
     * Allow user to get the maximum of <code>issuesLimit</code> <i>Issues</i> saved in cache.
     *
     * @param issuesLimit : maximum <i>Issues</i> to get from cache
     * @param requestInfo : different info like filters (today's issues for instance)
     * @param avilability : Availability of the issues you want to get
     * @return list of <i>Issues</i>
     */
    public List<Issue> getIssues(int issuesLimit, HashMap<String, Object> requestInfo, ConnectionGlobals.IssueAvailability avilability) {
        return this.getIssues(issuesLimit, requestInfo, avilability, "publicationDate", false);
    }

    /**
     * Allow user to get the maximum of <code>issuesLimit</code> <i>Issues</i> saved in cache.
     *
     * @param issuesLimit   : maximum <i>Issues</i> to get from cache
     * @param requestInfo   : different info like filters (today's issues for instance)
     * @param avilability   : Availability of the issues you want to get, can be null
     * @param sortFieldName : Name of the field used to sort the list
     * @param ascending     : set if sorting is ascending or descending
     * @return list of <i>Issues</i>
     */
    public List<Issue> getIssues(long issuesLimit, HashMap<String, Object> requestInfo, ConnectionGlobals.IssueAvailability avilability, String sortFieldName, boolean ascending) {

        if (requestInfo == null) {
            requestInfo = new HashMap<String, Object>();
        }

        // A null or All availability adds no filter. ReadyForSale requires available = true, and
        // any other value requires available = false.
        if (avilability == null || avilability == ConnectionGlobals.IssueAvailability.All) {
            // No filter to get all issues
        } else if (avilability == ConnectionGlobals.IssueAvailability.ReadyForSale) {
            requestInfo.put("available", true);
        } else {
            requestInfo.put("available", false);
        }

        return this.dataController.getIssueDao().query(requestInfo, sortFieldName, ascending, issuesLimit);
    }

    /**
     * Allow user to delete a given <i>Issue</i> from cache.<br>
     * Use {@link #deleteIssues(List)} if you want to delete several issues.
     *
     * @param issue : <i>Issue</i> to delete from cache
     * @return <code>true</code> if the <i>Issue</i> has been successfully deleted from cache
     */
    private boolean deleteIssue(Issue issue) {
        // Returns true only when exactly one row was deleted.
        return (1 == this.dataController.getIssueDao().delete("id", issue.getId()));
    }

    /**
     * Allow user to delete a list of <i>Issues</i> from cache.<br>
     * Use {@link #deleteIssue(Issue)} if you want to delete only one issue.
     *
     * @param issues : <i>Issues</i> to delete from cache
     */
    public void deleteIssues(List<Issue> issues) {
        for (Issue issue : issues) {
            this.dataController.getIssueDao().delete("id", issue.getId());
        }
    }

    /**
     * Allow user to get the publishment date of the oldest <i>Issue</i> in cache.
     *
     * @return date of the oldest <i>Issue</i>
     */
    public Date getFirstDate() {
        List<Issue> issues = getIssues(-1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", true);
        return issues != null && issues.size() >= 1 ? issues.get(0).getPublicationDate() : null;

    }

    /**
     * Allows user to get the most recent ready for sale {@link Issue} saved in cache.<br>
     * Use {@link #getFirstDate()} if you want the publishment date of the oldest {@link Issue}
     *
     * @return the most recent issue
     */
    public Issue getLastIssue() {
        List<Issue> issues = getIssues(-1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", false);
        return issues != null && issues.size() >= 1 ? issues.get(0) : null;
    }

    /**
     * Allow user to get all <i>Issues</i> saved in cache.
     *
     * @return all issues from cache
     */
    public List<Issue> getAllIssues() {
        return this.getIssues(-1);
    }

    /**
     * Allow user to get all <i>Issues</i> purchased saved in cache.
     *
     * @return all purchased issues from cache
     */
    public List<Issue> getPurchasedIssues() {
        HashMap<String, Object> hash = new HashMap<String, Object>();
        hash.put("acquired", true);
        return this.getIssues(-1, hash, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
    }

    /**
     * Allow user to get all <i>Issues</i> in library saved in cache.
     *
     * @return all inlibrary issues from cache
     */
    public List<Issue> getInLibraryIssues() {
        HashMap<String, Object> hash = new HashMap<String, Object>();
        hash.put("inLibrary", true);
        hash.put("acquired", true);
        return this.getIssues(-1, hash, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
    }

    public long numberOfinLibraryIssues() {
        HashMap<String, Object> hash = new HashMap<String, Object>();
        hash.put("acquired", true);
        hash.put("inLibrary", true);
        return this.dataController.getIssueDao().countQuery(hash, null);
    }

    public List<Issue> getIssuesBetweenDates(Date startDate, Date endDate) {
        return this.dataController.getIssueDao().queryBetween("publicationDate", startDate, endDate, "publicationDate", true, -1L);
    }

    public void updateIssuesForMonthInDate(final Date date) {
        // Sets the request type and date used by later callbacks. refreshIssuesForPeriod currently
        // does nothing.
        requestType = ControllerIssueRequestType.ControllerIssueRequestMonth;
        requestDate = date;
        refreshIssuesForPeriod(requestDate, 2);
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                KioskKitController.this.connectionHelper.getAllTitles(new AllTitlesListener() {
                    @Override
                    public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
                        KioskKitController.this.refreshIssuesForPeriod(requestDate, 2);
                    }
                });
            }
        });
    }

    /**
     * Allow to refresh issues for the year of the given date.
     *
     * @param date : date for wich you want to refresh issues
     */
    public void updateIssuesForYearInDate(final Date date) {
        this.requestType = ControllerIssueRequestType.ControllerIssueRequestYear;
        this.requestDate = date;
        refreshIssuesForPeriod(this.requestDate, 1);
    }

    private void refreshIssuesForPeriod(final Date date, int type) {
        // Refreshing issues for a period is not implemented.
    }

    /**
     * Allow user to get the <i>Issue</i> having the given identifier.
     *
     * @param issueBundle : identifier of the Issue to find
     * @return the requested <i>Issue</i>, <b>null</b> if no <i>Issue</i> found
     */
    public Issue getIssue(String issueBundle) {
        Issue result = null;
        if (issueBundle != null && issueBundle.length() > 0) {
            List<Issue> results = this.dataController.getIssueDao().queryEqual("id", issueBundle);
            if (results.size() > 0)
                result = results.get(0);
        }
        return result;
    }

    /**
     * Allow user to get the <i>Issues</i> of a title having the given identifier.
     *
     * @param titleBundleId : identifier of the Title
     * @return the requested <i>Issues</i>
     */
    public List<Issue> getIssueForTitleWithId(String titleBundleId) {
        List<Issue> result = new ArrayList<Issue>();
        if (!TextUtils.isEmpty(titleBundleId)) {
            List<Title> results = this.dataController.getTitleDao().queryEqual("id", titleBundleId);
            if (results.size() > 0 && results.get(0).getIssues().size() > 0)
                result.addAll(results.get(0).getIssues());
        }
        return result;
    }

    /**
     * Allow user to get the list of Issue with skus.
     *
     * @param skus The list of skus.
     * @return List of requests {@link Issue}.
     */
    public List<Issue> getIssuesWithSkus(Set<String> skus) {
        List<Object> skuList = new ArrayList<Object>();
        for (String sku : skus) {
            if (sku != null && sku.length() > 0) {
                skuList.add(sku);
            }
        }
        return this.dataController.getIssueDao().query("sku", skuList, "sku", false, null);
    }

    /**
     * Allow user to get the list of Issue with IDs.
     *
     * @param ids The list of IDs.
     * @return List of requests {@link Issue}.
     */
    public List<Issue> getIssuesWithIds(Set<String> ids) {
        List<Object> idList = new ArrayList<Object>();
        for (String id : ids) {
            if (id != null && id.length() > 0) {
                idList.add(id);
            }
        }
        return this.dataController.getIssueDao().query("id", idList, "publicationDate", false, null);
    }

    /**
     * Allow user to get the list of Issue with ordered IDs.
     *
     * @param ids      The list of IDs.
     * @param orderBys set of Map.Entry containing fields name for order by as key and asc/dsc as value
     * @return List of requests {@link Issue}.
     */
    public List<Issue> getIssuesWithIds(Set<String> ids, HashMap<String, Boolean> orderBys) {
        List<Object> idList = new ArrayList<Object>();
        for (String id : ids) {
            if (id != null && id.length() > 0) {
                idList.add(id);
            }
        }
        return this.dataController.getIssueDao().query("id", idList, orderBys, null);
    }

    /**
     * Allow user to get the <i>Issue</i> having the given sku.
     *
     * @param sku : sku of the Issue to find
     * @return the requested <i>Issue</i>, null if no <i>Issue</i> found
     */
    public Issue getIssueWithSku(String sku) {
        Issue result = null;
        if (sku != null && sku.length() > 0) {
            List<Issue> results = this.dataController.getIssueDao().queryEqual("sku", sku);
            if (results.size() > 0)
                result = results.get(0);
        }
        return result;
    }

    public long numberOfPurchasedIssues() {
        HashMap<String, Object> hash = new HashMap<String, Object>();
        hash.put("acquired", true);
        return this.dataController.getIssueDao().countQuery(hash, null);
    }

    /**
     * Allows user to know if an issue already exists in the DB
     *
     * @param identifier Issue identifier
     * @return Return true if the issue exists
     */
    public boolean isIssueInDatabase(String identifier) {
        HashMap<String, Object> hash = new HashMap<String, Object>();
        hash.put("id", identifier);
        if (this.dataController.getIssueDao().countQuery(hash, null) > 0) {
            return true;
        }
        return false;
    }

    private void deleteIssueInfos(final List<IssueInfo> allIssues, final Title title) {

        if (allIssues != null && !allIssues.isEmpty()) {
            SuperDao.Deleter deleter = this.dataController.getIssueDao().buildDeleter("id");
            try {
                if (deleter == null) {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }
                for (IssueInfo issueInfo : allIssues) {
                    deleter.delete(issueInfo.getId());
                }
                deleter.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Issue buildIssue(final Title title, final IssueInfo allIssue) {
        Issue result = null;
        if (allIssue != null) {
            List<IssueInfo> allIssues = new ArrayList<IssueInfo>();
            allIssues.add(allIssue);
            List<Issue> issues = convertAndSaveIssues(title, allIssues, true);
            if (!issues.isEmpty()) {
                result = issues.get(0);
            }
        }
        return result;
    }

    private List<Issue> convertAndSaveIssues(final Title title, final List<IssueInfo> allIssues, final boolean deleteOldIfExists) {
        List<Issue> issues = null;
        List<Source> sources;
        Source source;
        Gson gson;

        if ((allIssues != null) && !allIssues.isEmpty()) {
            // Stage timings are logged. The order is: build objects, delete old sources,
            // optionally delete old issues, save issues, then save sources.
            long uptimeMillisBegin = SystemClock.uptimeMillis();
            issues = new ArrayList<Issue>();
            sources = new ArrayList<Source>();
            Set<String> skus = new HashSet<String>();
            gson = new Gson();
            for (IssueInfo info : allIssues) {
                Issue issue = Issue.getIssueFromIssueInfo(info, title, gson);
                issues.add(issue);
                for (SourceInfo sourceInfo : info.getSourceInfos()) {
                    source = new Source(issue, sourceInfo);
                    sources.add(source);
                }
                if (issue.getSku() != null && !TextUtils.isEmpty(issue.getSku())) {
                    skus.add(issue.getSku());
                }
            }

            long uptime1 = SystemClock.uptimeMillis();

            // Sources are deleted before issues are saved so that replaced source ids do not
            // remain attached.
            deleteSourcesForIssues(allIssues);

            if (deleteOldIfExists) {
                deleteIssueInfos(allIssues, title);
            }

            long uptime2 = SystemClock.uptimeMillis();

            saveIssues(issues);

            long uptime3 = SystemClock.uptimeMillis();

            saveSources(sources);

            // Assign empty collection for issues without source.
            for (Issue issue : issues) {
                // Issues with no sources get an empty foreign collection so that later
                // getForeignSources calls return an empty collection instead of null.
                if (issue.getForeignSources() == null) {
                    this.dataController.getIssueDao().assignEmptyForeignCollection(issue, "sources");
                }
            }

            long uptime4 = SystemClock.uptimeMillis();

            KioskKitProductController.getInstance().updatePricesForIssues(this.context, skus);
            Log.e("KioskKitController", "updateIssuesInDatabase took " + (SystemClock.uptimeMillis() - uptimeMillisBegin) + "ms for " + issues.size() + " Issues" + "and " + sources.size() + " Sources" + " (creation: " + (uptime1 - uptimeMillisBegin) + ", clearDifferencesForSources: " + (uptime2 - uptime1) + ", saveIssues: " + (uptime3 - uptime2)
                    + ", saveSources: " + (uptime4 - uptime3) + ", updatePricesForIssues: " + (SystemClock.uptimeMillis() - uptime4));
        } else {
            issues = new ArrayList<Issue>();
        }
        return issues;
    }

    // Save Title and Source

    private void saveTitle(Title title) {
        synchronized (this.dataController) {
            this.dataController.getTitleDao().createOrUpdate(title);
        }
    }

    private void saveTitles(List<Title> titles) {
        synchronized (this.dataController) {
            this.dataController.getTitleDao().createOrUpdate(titles);
        }
    }

    private boolean deleteTitle(Title title) {
        boolean result = true;
        // Deleting a title also deletes its issues and products. The result is true only if every
        // delete succeeded.
        for (Issue issue : title.getIssues()) {
            result &= this.deleteIssue(issue);
        }
        for (Product product : title.getProducts()) {
            result &= this.deleteProduct(product);
        }
        result &= (this.dataController.getTitleDao().delete("id", title.getId()) > 0);
        return result;
    }

    /**
     * Allow user to get the list of all Titles in cache.
     *
     * @return List of Titles, else empty List
     */
    public List<Title> getTitles() {
        return this.dataController.getTitleDao().fetchAll();
    }

    /**
     * Allow user to get the list of all Titles in cache sorted by name.
     *
     * @return List of Titles, else empty List
     */
    public List<Title> getTitlesSortedByName(boolean ascendant) {
        return this.getTitlesWithConditions(null, ascendant);
    }

    public List<Title> getTitlesWithConditions(HashMap<String, Object> requestInfo, boolean sortAscending) {
        return this.dataController.getTitleDao().query(requestInfo, "name", sortAscending, (long) -1);
    }

    /**
     * Allow user to get the Title having the given id/bundleId.
     *
     * @param bundleId of the Title to find.
     * @return the requested title, <b>null</b> if param invalid or no corresponding name found
     */
    public Title getTitleWithId(String bundleId) {
        Title result = null;
        if (!TextUtils.isEmpty(bundleId)) {
            List<Title> results = this.dataController.getTitleDao().queryEqual("id", bundleId);
            if (results.size() > 0)
                result = results.get(0);
        }
        return result;
    }

    /**
     * Cached titles missing from the server list are deleted along with their issues and products.
     * Server titles not yet cached are not saved here.
     */
    private void updateTitles(List<TitleInfo> allTitles) {
        HashMap<String, TitleInfo> catInfoMap = new HashMap<String, TitleInfo>();
        List<Title> currentTitles = this.getTitles();
        List<Title> titlesToDelete = new ArrayList<Title>();
        List<Title> titlesToSave = new ArrayList<Title>();
        for (TitleInfo catInfo : allTitles) {
            catInfoMap.put(catInfo.getId(), catInfo);
        }
        for (Title title : currentTitles) {
            if (catInfoMap.containsKey(title.getId())) {
                titlesToSave.add(Title.getTitleFromTitleInfo(catInfoMap.get(title.getId())));
            } else {
                titlesToDelete.add(title);
            }
        }
        if (!titlesToSave.isEmpty())
            this.saveTitles(titlesToSave);
        for (Title title : titlesToDelete) {
            this.deleteTitle(title);
        }
        Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated, " + titlesToDelete.size() + " removed.");
    }

    ;

    // Save Product

    protected final void saveProduct(Product product) {
        this.saveProduct(product, false);
    }

    protected final void saveProduct(Product product, boolean keepSubscribed) {
        if (product != null) {
            // Only products with a limited subscription interval are saved
            if (product.getSubscriptionInterval() != null && !product.getSubscriptionInterval().contentEquals("Unlimited")) {
                // With keepSubscribed, a true subscribed flag already in the cache is kept when
                // the incoming product is not marked subscribed.
                if (keepSubscribed && !product.isSubscribed()) {
                    Product oldProduct = this.getProductWithId(product.getId());
                    if (oldProduct != null) {
                        product.setSubscribed(oldProduct.isSubscribed());
                    }
                }
                synchronized (this.dataController) {
                    this.dataController.getProductDao().createOrUpdate(product);
                }
            }
        }
    }

    protected final void saveProducts(List<Product> products) {
        this.saveProducts(products, false);
    }

    protected final void saveProducts(List<Product> products, boolean keepSubscribed) {
        if (products != null && !products.isEmpty()) {
            List<Product> productCheckedForUnlimitedSub = new ArrayList<Product>();
            for (Product product : products) {
                // Only products with a limited subscription interval are saved
                if (product.getSubscriptionInterval() != null && !product.getSubscriptionInterval().contentEquals("Unlimited")) {
                    productCheckedForUnlimitedSub.add(product);
                }
            }
            synchronized (this.dataController) {
                if (keepSubscribed) {
                    this.dataController.getProductDao().createOrUpdate(productCheckedForUnlimitedSub, new KeepProductSubscribedValueTrigger());
                } else {
                    this.dataController.getProductDao().createOrUpdate(productCheckedForUnlimitedSub);
                }
            }
        }
    }

    private boolean deleteProduct(Product product) {
        boolean result = true;
        // Subscription children are deleted recursively before the parent.
        for (Product subProduct : product.getSubscriptions()) {
            result &= this.deleteProduct(subProduct);
        }
        if (product.getId() != null) {
            result &= (1 == this.dataController.getProductDao().delete("id", product.getId()));
        }
        return result;
    }

    /**
     * Allow user to get the list all subscribe products in cache.
     *
     * @return List of Products, else empty List
     */
    public List<Product> getAllSubscribedProducts() {
        return this.dataController.getProductDao().queryEqual("isSubscribed", true);
    }

    private int deleteAutoProducts() {
        return this.dataController.getProductDao().deleteBeginWith("id", "auto");
    }

    /**
     * Allow user to get all products in cache.
     *
     * @return List of Products, else empty List
     */
    public List<Product> getAllProducts() {
        return this.dataController.getProductDao().fetchAll();
    }

    /**
     * Allow user to get the Product having the given id.
     *
     * @param identifier of the Product to find.
     * @return the requested Product, <b>null</b> if param invalid or no corresponding name found
     */
    public Product getProductWithId(String identifier) {
        Product result = null;
        if (!TextUtils.isEmpty(identifier)) {
            List<Product> results = this.dataController.getProductDao().queryEqual("id", identifier);
            if (results.size() > 0)
                result = results.get(0);
        }
        return result;
    }

    /**
     * Allow user to get the Product having the given sku.
     *
     * @param sku of the Product to find.
     * @return the requested Product, <b>null</b> if param invalid or no corresponding name found
     */
    public Product getProductWithSku(String sku) {
        Product result = null;
        if (!TextUtils.isEmpty(sku)) {
            List<Product> results = this.dataController.getProductDao().queryEqual("sku", sku);
            if (results.size() > 0)
                result = results.get(0);
        }
        return result;
    }

    /**
     * Allow user to get the <i>Product</i> having the given typeOfIssue.
     *
     * @param typeOfIssue : identifier of the typeOfIssue
     * @return the requested <i>Product</i>
     */
    public Product getProductWithTypeOfIssue(String typeOfIssue) {
        Product result = null;

        HashMap<String, Object> requestInfo = new HashMap<>();
        requestInfo.put("typeOfIssue", typeOfIssue);
        List<Product> results = this.dataController.getProductDao().query(requestInfo, "id", true, (long) 1);
        if (results != null && !results.isEmpty()) {
            result = results.get(0);
        }
        return result;
    }

    /**
     * Ask if the marketplace contains subscriptions.
     *
     * @return <code>true<code> if the marketplace contains subscription, <code>false<code> otherwise.
     */
    public boolean hasSubscriptions() {
        HashMap<String, Object> constraints = new HashMap<String, Object>();
        constraints.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> removedConstraints = new HashMap<String, Object>();
        removedConstraints.put("subscriptionInterval", null);
        removedConstraints.put("subscriptionInterval", "unlimited");
        return this.dataController.getProductDao().countQuery(constraints, removedConstraints) > 0;
    }

    /**
     * Allow user to get the list all subscriptions products in cache.
     *
     * @return List of Products, else empty List
     */
    public List<Product> getSubscriptions() {

        HashMap<String, Object> constraints = new HashMap<String, Object>();
        constraints.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> removedConstraints = new HashMap<String, Object>();
        removedConstraints.put("subscriptionInterval", null);
        removedConstraints.put("subscriptionInterval", "unlimited");
        return this.dataController.getProductDao().query(constraints, removedConstraints, "id", true, -1L);
    }

    /**
     * Get list of subscriptions products with price. For tester, it returns all the subscriptions.
     *
     * @return List of subscriptions products, else empty list if there is no products.
     */
    public List<Product> getAvailableSubscriptions() {
        List<Product> products = getSubscriptions();
        if (products == null) {
            products = new ArrayList<Product>();
        }
        // Testers see every subscription. Others see only subscriptions that have a non-empty
        // price.
        if (!isTester()) {
            Iterator<Product> iterator = products.iterator();
            while (iterator.hasNext()) {
                if (TextUtils.isEmpty(iterator.next().getPrice())) {
                    iterator.remove();
                }
            }
        }
        return products;
    }

    /**
     * Ask if at least one product in cache is subscribed.
     *
     * @return <code>true<code> if a product is subscribed, <code>false<code> otherwise.
     */
    public boolean isSubscribed() {
        HashMap<String, Object> constraints = new HashMap<String, Object>();
        constraints.put("isSubscribed", true);
        return this.dataController.getProductDao().countQuery(constraints, null) > 0;
    }

    private void saveSubscribedProducts(final List<ProductInfo> subscribedProducts, Title title) {
        List<Product> productsToSave = new ArrayList<Product>();
        Product product;
        Product freemiumSubscription;
        HashMap<String, Product> offlineProducts = new HashMap<String, Product>();
        for (Product prod : this.getAllProducts()) {
            offlineProducts.put(prod.getId(), prod);
        }

        boolean found;
        for (ProductInfo info : subscribedProducts) {
            product = Product.getProductFromProductInfo(info, title);
            product.setSubscribed(true);
            // A product already known locally inherits its stored subscription family.
            if (offlineProducts.containsKey(product.getId())) {
                product.setSubscriptionFamily(offlineProducts.get(product.getId()).getSubscriptionFamily());
                productsToSave.add(product);
                if (!this.connectionHelper.getUserData().getSubscribedProducts().contains(product.getId())) {
                    this.connectionHelper.getUserData().getSubscribedProducts().add(product.getId());
                }
            } else {
                found = false;
                for (String productId : offlineProducts.keySet()) {
                    freemiumSubscription = offlineProducts.get(productId);
                    // An unknown product borrows the family of a cached product with the same
                    // non-empty label.
                    if (!TextUtils.isEmpty(freemiumSubscription.getLabel()) && !TextUtils.isEmpty(product.getLabel())
                            && freemiumSubscription.getLabel().contentEquals(product.getLabel())) {
                        product.setSubscriptionFamily(freemiumSubscription.getSubscriptionFamily());
                        found = true;
                        break;
                    }
                }
                // When no match is found, a fresh family is created with an "auto" id.
                // deleteAutoProducts removes these on the next title refresh.
                if (!found) { // no known product with the same label: create an auto subscription family
                    freemiumSubscription = new Product();
                    freemiumSubscription.setId(Product.getAutoId());
                    freemiumSubscription.setKind(ConnectionGlobals.ProductKind.Subscription);
                    freemiumSubscription.setSubscribed(true);
                    freemiumSubscription.setLabel(product.getLabel());
                    product.setSubscriptionFamily(freemiumSubscription);
                }
                productsToSave.add(product);

                if (!this.connectionHelper.getUserData().getSubscribedProducts().contains(product.getId())) {
                    this.connectionHelper.getUserData().getSubscribedProducts().add(product.getId());
                }
            }
        }
        this.saveProducts(productsToSave);
    }

    public List<Source> getAllSources() {
        return this.dataController.getSourceDao().query(null, "id", true, (long) -1);
    }

    protected final void saveSource(Source source) {
        if (source != null) {
            synchronized (this.dataController) {
                this.dataController.getSourceDao().createOrUpdate(source);
            }
        }
    }

    protected final void saveSources(List<Source> sources) {
        if (sources != null && !sources.isEmpty()) {
            synchronized (this.dataController) {
                this.dataController.getSourceDao().createOrUpdate(sources);
            }
        }
    }

    public void deleteSources(List<Source> sources) {
        for (Source source : sources) {
            this.dataController.getSourceDao().delete("id", source.getId());
        }
    }

    private void deleteSourcesForIssue(IssueInfo issue) {

        if (issue != null) {
            List<IssueInfo> issueList = new ArrayList<IssueInfo>();
            issueList.add(issue);
            deleteSourcesForIssues(issueList);
        }
    }

    private void deleteSourcesForIssues(List<IssueInfo> issues) {

        if (issues != null && !issues.isEmpty()) {
            long t0 = SystemClock.uptimeMillis();
            SuperDao.Deleter deleter = this.dataController.getSourceDao().buildDeleter("id");

            try {
                if (deleter == null) {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }
                for (IssueInfo issueInfo : issues) {
                    for (SourceInfo info : issueInfo.getSourceInfos()) {
                        deleter.delete(info.getId());
                    }
                }
                deleter.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("KioskKitController", "Deleting " + deleter.pendingItems.size() + " sources took " + (SystemClock.uptimeMillis() - t0));
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Methods for Store Module //
    // //////////////////////////////////////////////////////////////////////////////////

    private void saveStoreElements(List<StoreElement> elements) {
        if ((elements != null) && !elements.isEmpty()) {
            synchronized (this.dataController) {
                this.dataController.getStoreElementDao().createOrUpdate(elements);
            }
        }
    }

    private void saveStoreModel(StoreModel storeModel) {
        if (storeModel != null) {
            synchronized (this.dataController) {
                this.dataController.getStoreModelDao().createOrUpdate(storeModel);
            }
        }
    }

    public StoreModel getStoreModel(String storeId, String lang) {
        StoreModel result = null;
        HashMap<String, Object> requestInfo = new HashMap<String, Object>();
        requestInfo.put("id", storeId);
        List<StoreModel> sqlResult = this.dataController.getStoreModelDao().query(requestInfo, "id", true, (long) -1);
        if (!sqlResult.isEmpty()) {
            result = sqlResult.get(0);
        }

        return result;
    }

    public void deleteStoreElements(List<StoreElement> elements) {
        synchronized (this.dataController) {
            for (StoreElement element : elements) {
                this.dataController.getStoreElementDao().delete("id", element.getId());
            }
        }
    }

    private void deleteObsoleteStoreElements(StoreModelInfo storeModelInfo) {

        if (storeModelInfo != null) {
            StoreModel model = this.getStoreModel(storeModelInfo.getId(), storeModelInfo.getLocale());
            List<StoreElement> currentElements = new ArrayList<StoreElement>();
            if (model != null) {
                currentElements = model.getStoreElements();
            }
            List<StoreElement> obsoleteStoreElements = new ArrayList<StoreElement>();
            boolean found;
            for (StoreElement elm : currentElements) {
                found = false;
                for (StoreElementInfo otherElm : storeModelInfo.getElements()) {
                    // An element is obsolete when its id is absent from the new model.
                    if (otherElm.getId().contentEquals(elm.getId())) {
                        found = true;
                    }
                }
                if (!found) {
                    obsoleteStoreElements.add(elm);
                }
            }
            this.deleteStoreElements(obsoleteStoreElements);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Methods for Featured items //
    // //////////////////////////////////////////////////////////////////////////////////

    private void saveFeaturedItemModels(List<FeaturedItem> models) {
        if ((models != null) && !models.isEmpty()) {
            synchronized (this.dataController) {
                this.dataController.getFeaturedItemDao().createOrUpdate(models);
            }
        }
    }

    public List<FeaturedItem> getFeaturedItems(final String requestedKey) {
        final String key = TextUtils.isEmpty(requestedKey) ? getDefaultFeaturedItemKey() : requestedKey;

        HashMap<String, Object> requestInfo = new HashMap<String, Object>();
        requestInfo.put("key", key);
        synchronized (this.dataController) {
            return this.dataController.getFeaturedItemDao().query(requestInfo, "index", true, (long) -1);
        }
    }

    public List<FeaturedItem> getAllFeaturedItem() {
        synchronized (this.dataController) {
            return this.dataController.getFeaturedItemDao().query(null, "id", true, (long) -1);
        }
    }

    private void deleteFeaturedItemsForKey(String requestedKey) {
        final String key = TextUtils.isEmpty(requestedKey) ? getDefaultFeaturedItemKey() : requestedKey;

        List<Object> list = new ArrayList<Object>();
        list.add(key);
        synchronized (this.dataController) {
            this.dataController.getFeaturedItemDao().delete("key", list, null, null);
        }
    }

    @Deprecated
    public void saveFeaturedItems(String key, String lang, List<com.ralvavan.dp.connection.model.FeaturedItem> featuredItemList) {
        Gson gson = new Gson();
        String featuredJson = gson.toJson(featuredItemList);

        // The cache key is FEATURED_ITEM_CACHE_FOLDER_NAME, then "-", then key, "_" and lang. For
        // example, with key "home" and lang "en" the entry is featured-V2-home_en.
        String featuredFileName = key + "_" + lang;

        SharedPreferences settings = this.context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KioskKitController.FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredFileName, featuredJson);
        editor.commit();
    }

    @Deprecated
    public List<com.ralvavan.dp.connection.model.FeaturedItem> getFeaturedItemsForKey(String key, String lang) {

        // Featured items returned
        List<com.ralvavan.dp.connection.model.FeaturedItem> featured = new ArrayList<com.ralvavan.dp.connection.model.FeaturedItem>();

        // Featured key suffix (depends on the key and language)
        String featuredFileName = key + "_" + lang;

        SharedPreferences settings = this.context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);

        String featuredJson = settings.getString(KioskKitController.FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredFileName, null);

        if (!TextUtils.isEmpty(featuredJson)) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<com.ralvavan.dp.connection.model.FeaturedItem>>() {
            }.getType();
            // Gson can return null for a value that parses to a JSON null.
            featured = gson.fromJson(featuredJson, type);
        }

        return featured;
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // InApp Store Module //
    // //////////////////////////////////////////////////////////////////////////////////

    /**
     * Method to know if we can make requests to get price information from the store you're using.
     *
     * @return true if you can make requests
     */
    public boolean canRetrievePrices() {
        boolean result = false;
        if (this.inAppManager != null) {
            result = this.inAppManager.isItemDataSupported();
        }
        return result;
    }

    /**
     * Method to know if the Push functionnality is supported on the current device.
     *
     * @return true if supported
     */
    public boolean isPushSupported() {
        boolean result = false;
        if (this.pushManager != null) {
            result = this.pushManager.isPushSupported();
        }
        return result;
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Purchases Module //
    // //////////////////////////////////////////////////////////////////////////////////

    /**
     * Check if the restore transaction method is enabled in the in app store.
     *
     * @return
     */
    public boolean canRestoreInAppTransactions() {
        boolean result = false;
        if (this.inAppManager != null) {
            result = this.inAppManager.isRestoreTransactionsEnabled();
        }
        return result;
    }

    /**
     * Allow user to buy a given issue, depends if it is free or not.
     *
     * @param issue    Issue to buy
     * @param listener the object to be notified of the result event.
     */
    public ConnectionError buyIssue(Context context, final Issue issue, final KioskKitPurchaseListener listener) {

        ConnectionError result = this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
        // Free issues are treated as having no SKU, so they take the direct add-to-account branch.
        final String sku = issue.isFree() ? null : issue.getSku();

        // Without a network connection the failure is posted to the UI thread instead of being
        // called inline, so the listener never runs before buyIssue returns.
        if (!Internet.checkInternetConnection(context)) {

            result = this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
            final ConnectionError fError = result;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseFailed(null, fError, true);
                }
            };
            SafeHandler.getInstance().createUIHandler().post(runnable);
        } else if (TextUtils.isEmpty(sku)) {
            // Issues without sku are added directly to the account.
            runWhenInitialized(new Runnable() {
                @Override
                public void run() {
                    KioskKitController.this.connectionHelper.addIssueToCurrentAccount(issue.getId(), "", "", "", false, buildIssueAddedListener(null, listener, true));
                }
            });
        } else if (issue.isAcquirableViaSubscription()) {
            runWhenInitialized(new Runnable() {
                @Override
                public void run() {
                    KioskKitController.this.connectionHelper.addSelectedIssueToCurrentAccount(issue.getId(), buildIssueAddedListener(null, listener, true));
                }
            });
        } else if (this.isTester()) {
            DialogUtils.showSimpleQuestionDial(context, 0, this.context.getString(R.string.afdpkk_buy_test_issue),
                    this.context.getString(R.string.afdpkk_you_are_about_to_buy_a_test_issue__do_you_want_to_bypass_the_appstore__), this.context.getString(R.string.yes),
                    this.context.getString(R.string.no), new DialogUtils.SimpleQuestionListener() {
                        @Override
                        public void dialogResponse(boolean isCancelable, Object data) {
                            // For testers, answering yes skips the store and adds the issue with
                            // no receipt. Answering no goes through the normal in-app purchase.
                            if (isCancelable) {
                                KioskKitController.this.connectionHelper.addIssueToCurrentAccount(issue.getId(), null, null, null, false, buildIssueAddedListener(null, listener, true));
                            } else {
                                purchaseIssueInApp(issue, listener);
                            }
                        }

                        @Override
                        public void dialogCancelled(Object data) {
                            final ConnectionError error = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);

                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    listener.onPurchaseFailed(null, error, false);
                                }
                            };
                            SafeHandler.getInstance().createUIHandler().post(runnable);
                        }
                    });
        } else {
            result = this.purchaseIssueInApp(issue, listener);
        }

        return result;
    }

    private ConnectionError purchaseIssueInApp(final Issue issue, final KioskKitPurchaseListener listener) {
        ConnectionError result = this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
        String sku = issue.getSku();
        String issueId = issue.getId();
        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("issueId", issueId);
        hash.put("titleId", issue.getTitle().getId());

        final InnAppIssueValidator validator = new InnAppIssueValidator(issueId, listener);
        if (this.inAppManager != null) {
            // The issue is marked as buying and saved off the main thread before the store flow
            // starts. buildIssueAddedListener clears the flag when the result arrives.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Mark the issue as being bought
                    issue.setBuying(true);
                    saveIssue(issue);

                    KioskKitController.this.inAppManager.requestPurchase(sku, InAppManager.InAppItemType.inapp, hash, validator);
                    return null;
                }
            }.execute();
        } else {
            result = this.errorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            result.setAditionalMessage(this.context.getString(R.string.afdpkk_inapp_store_configuration_problem));

            final ConnectionError fError = result;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseFailed(null, fError, true);
                }
            };
            SafeHandler.getInstance().createUIHandler().post(runnable);
        }
        return result;
    }

    /**
     * Subscribe for a given user.
     *
     * @param product  Product (subscribe) for which user want to subscribe.
     * @param listener the object to be notified of the result event.
     * @return Depending of the validation of the result, returns an ConnectionError.
     */
    public ConnectionError subscribeForProduct(Product product, KioskKitPurchaseListener listener) {
        return subscribeForProduct(product, null, listener);
    }

    /**
     * Subscribe for a given user.
     *
     * @param product  Product (subscribe) for which user want to subscribe.
     * @param listener the object to be notified of the result event.
     * @return Depending of the validation of the result, returns an ConnectionError.
     */
    public ConnectionError subscribeForProduct(Product product, String bundleId, KioskKitPurchaseListener listener) {
        ConnectionError result = this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
        String sku = product.getSku();
        String productId = product.getId();
        String mappingTitleId;
        if (bundleId != null) {
            mappingTitleId = bundleId;
        } else {
            // With no bundle id, the first cached title is used. This throws if no titles are
            // cached.
            mappingTitleId = this.getTitles().get(0).getId();
        }
        // A product without a SKU is added straight to the account, with no store purchase.
        if (TextUtils.isEmpty(sku)) {
            this.addSubscription(productId, mappingTitleId, "", "", "", false, listener);
        } else if (Internet.checkInternetConnection(this.context)) {
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("subscriptionId", product.getId());
            hash.put("titleId", product.getTitle().getId());

            InnAppSubscriptionValidator validator = new InnAppSubscriptionValidator(productId, mappingTitleId, listener);

            if (this.inAppManager != null) {
                this.inAppManager.requestPurchase(sku, InAppManager.InAppItemType.subs, hash, validator);
            } else {
                result = this.errorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                result.setAditionalMessage(this.context.getString(R.string.afdpkk_inapp_store_configuration_problem));
                listener.onPurchaseFailed(null, result, true);
            }

        } else {
            result = this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
            listener.onPurchaseFailed(null, result, true);
        }

        return result;
    }

    /**
     * Used to know if InApp transactions are being restored.
     *
     * @return true if transactions restore is currently in progress.
     */
    public boolean isTransactionsRestoring() {
        return this.transactionsRestoring.get();
    }

    /**
     * Ask to restore the transactions known by the in app store ({@link InAppManager#requestRestoreTransactions(com.ralvavan.store.inapp.InAppManager.InAppBillingRestoreListener)}).
     *
     * @param listener will be called after the restore transactions finished with the array of transactions
     */
    public void restoreInAppTransactions(final KioskKitRestoreTransactionsListener listener) {
        // The flag is set before any branch runs, and every branch clears it again, so
        // isTransactionsRestoring is true only while a restore is actually running.
        this.transactionsRestoring.set(true);
        if (this.inAppManager != null) {
            if (this.inAppManager.isRestoreTransactionsEnabled()) {

                this.inAppManager.requestRestoreTransactions(new InAppManager.InAppBillingRestoreListener() {
                    @Override
                    public void onTransactionsRestored(final List<TransactionData> receipts) {
                        new BaseAsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                KioskKitController.this.restoreError = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.NoError);
                                // Listeners get the raw receipt list before any of them is sent to
                                // the server.
                                KioskKitController.this.notifyAllTransactionsRetrieved(listener, receipts, KioskKitController.this.restoreError);

                                // An empty receipt list is reported as NoTransactionsToRestore.
                                // This happens after listeners have already been told the retrieve
                                // step succeeded.
                                if (receipts.size() == 0) {
                                    KioskKitController.this.restoreError = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.NoTransactionsToRestore);
                                } else {

                                    OnTransactionRestoredListener resultListener = new OnTransactionRestoredListener() {
                                        @Override
                                        public void onTransactionRestored(ConnectionError error, String redirection) {
                                            incrTransactionRestoredSync(error);
                                        }
                                    };

                                    // Proceed to restore all transactions on the KioskKitConnection Marketplace

                                    TransactionData data;
                                    int index;

                                    resetRestoreCounter(receipts.size());

                                    // Restores run strictly one at a time. Each pass sends one
                                    // receipt and then blocks until the callback increments
                                    // restoredCount, so the loop ends after the last receipt or at
                                    // the first restore that reports an error.
                                    while ((KioskKitController.this.restoredCount < KioskKitController.this.restoreTotal)
                                            && (KioskKitController.this.restoreError.getType() == ConnectionError.ConnectionErrorType.NoError)) {

                                        // The index is captured before the wait because the
                                        // callback increments restoredCount while this thread is
                                        // blocked.
                                        index = KioskKitController.this.restoredCount;
                                        data = receipts.get(KioskKitController.this.restoredCount);

                                        KioskKitController.this.restoreTransaction(data.getReceipJson(), data.getSignature(), data.getApiVersion(), data.isSandboxMode(), resultListener);

                                        // Blocks this background thread until
                                        // incrTransactionRestoredSync is called for the receipt
                                        // just sent. If the wait is interrupted, the loop reads
                                        // the counter again without waiting.
                                        waitRestoreTransactionSync();
                                        if (KioskKitController.this.restoreError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                            notifyTransactionRestoring(listener, data, index, KioskKitController.this.restoreTotal);
                                        }
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                // Titles are requested again after the restore so that newly
                                // acquired issues and subscriptions are reloaded. The restoring
                                // flag is cleared only after that request has been queued.
                                KioskKitController.this.requestAllTitles();
                                KioskKitController.this.transactionsRestoring.set(false);
                                KioskKitController.this.notifyAllTransactionsRestored(listener, KioskKitController.this.restoreError);
                            }
                        }.submit();

                    }

                    @Override
                    public void onTransactionsFailed(int errorCode, String aditionalInfo) {
                        final ConnectionError error = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                        KioskKitController.this.transactionsRestoring.set(false);
                        notifyAllTransactionsRestored(listener, error);
                    }
                });
            } else {
                final ConnectionError error = this.errorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                error.setAditionalMessage("Can't restore transactions from this market place.");
                this.transactionsRestoring.set(false);
                this.notifyAllTransactionsRestored(listener, error);
            }

        } else {
            final ConnectionError error = this.errorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            error.setAditionalMessage(this.context.getString(R.string.afdpkk_inapp_store_configuration_problem));
            this.transactionsRestoring.set(false);
            this.notifyAllTransactionsRestored(listener, error);
        }
    }

    /**
     * Allow user to retrieve prices from the store.
     *
     * @param ids      List ids of products.
     * @param listener the object to be notified of the result event. (list of productIdentifiers)
     */
    public void retrievePrice(final Set<String> ids, final KioskKitRetrievePriceListener listener) {

        // An empty id set reports success with no items. An unavailable store reports
        // ActionFailedError with an empty list.
        if (ids != null && !ids.isEmpty()) {
            if (this.inAppManager != null && this.inAppManager.isItemDataSupported()) {

                this.inAppManager.requestItemData(ids, new InAppManager.InAppBillingItemDatasListener() {
                    @Override
                    public void onItemDataReceived(List<ItemData> datas) {
                        if (listener != null) {
                            listener.onPricesRetrieved(datas, ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.NoError));
                        }
                    }
                });
            } else if (listener != null) {
                listener.onPricesRetrieved(new ArrayList<ItemData>(),
                        ConnectionErrorFactory.getInstance(this.context).getError(ConnectionError.ConnectionErrorType.ActionFailedError));
            }
        } else if (listener != null) {
            listener.onPricesRetrieved(new ArrayList<ItemData>(), ConnectionErrorFactory.getInstance(this.context).getError(ConnectionError.ConnectionErrorType.NoError));
        }
    }

    // ///// Restore all at once

    public void incrTransactionRestoredSync(ConnectionError error) {
        // Increments the counter and records the error under restoreLock, then wakes the restore
        // loop blocked in waitRestoreTransactionSync. The last error received is the one checked
        // by the loop.
        synchronized (this.restoreLock) {
            ++this.restoredCount;
            this.restoreError = error;
            this.restoreLock.notify();
        }
    }

    public boolean waitRestoreTransactionSync() {
        boolean result = true;
        try {
            synchronized (this.restoreLock) {
                // Waits only while receipts are still outstanding. If the callback already ran
                // before this point, the count is already up to date and waiting would block with
                // no notify to come.
                if (this.restoredCount < this.restoreTotal) {
                    this.restoreLock.wait();
                }
            }
        } catch (InterruptedException exc) {
            Log.w("KioskKitController", "waitRestoreTransactionSync interrupted : " + exc.toString());
            result = false;
        }
        return result;
    }

    /**
     * Resets the counter, the total and the error together under the lock so the callback never
     * sees a mix of old and new restore state.
     */
    private void resetRestoreCounter(int total) {

        synchronized (this.restoreLock) {
            this.restoredCount = 0;
            this.restoreTotal = total;
            this.restoreError = ConnectionErrorFactory.getInstance(this.context).getError(ConnectionError.ConnectionErrorType.NoError);
        }

    }

    private void notifyAllTransactionsRetrieved(final KioskKitRestoreTransactionsListener listener, final List<TransactionData> receipts, final ConnectionError error) {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAllTransactionsRetrieved(receipts, error);
                }
            }
        });
    }

    private void notifyAllTransactionsRestored(final KioskKitRestoreTransactionsListener listener, final ConnectionError error) {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAllTransactionsRestored(error);
                }
            }
        });
    }

    private void notifyTransactionRestoring(final KioskKitRestoreTransactionsListener listener, final TransactionData data, final int index, final int total) {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTransactionRestoring(data, index, total);
                }
            }
        });
    }

    // Event Listeners
    private class InnAppIssueValidator implements InAppManager.InAppBillingPurchaseListener {

        private String receipt;
        private String issueId;
        private KioskKitPurchaseListener purchaseListener;

        public InnAppIssueValidator(String issueId, KioskKitPurchaseListener listener) {
            super();
            this.issueId = issueId;
            this.purchaseListener = listener;
        }

        @Override
        public boolean onRequestShouldBeValidated(final PurchaseData purchaseData) {
            KioskKitController.this.addProductToCurrentAccount(purchaseData, this.purchaseListener);
            // Returning false tells the in-app manager that the result is handled here. The
            // account update is sent through addProductToCurrentAccount and the purchase listener
            // is notified from its callbacks.
            return false;
        }

        @Override
        public void onInAppPurchaseValidated(String issueId, String temporaryReceipt) {
            final ConnectionError error = KioskKitController.this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
            buildIssueAddedListener(this.receipt, this.purchaseListener, true).onIssueAdded(this.issueId, error, this.receipt);

        }

        @Override
        public void onInAppPurchaseError(int errorCode, String aditionalInfo, boolean canContinueToReceiveTransactions) {
            ConnectionError error;
            // Purchase error codes for an issue: 2 means already bought, 3 means the user
            // cancelled, 4 means a bad SKU and 5 means a consumable already bought. Any other code
            // becomes ActionFailedError.
            if (errorCode == 2) {
                error = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError);
            } else if (errorCode == 4) {
                error = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (errorCode == 3) {
                error = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else if (errorCode == 5) {
                error = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError);
            } else {
                error = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }

            error.setAditionalMessage(aditionalInfo);
            // clears the issue's buying mark, then tells the listener of the failure
            buildIssueAddedListener(this.receipt, this.purchaseListener, canContinueToReceiveTransactions).onIssueAdded(this.issueId, error, this.receipt);

        }

    }

    ;

    private class InnAppSubscriptionValidator implements InAppManager.InAppBillingPurchaseListener {
        private String receipt;
        private String titleId;
        private KioskKitPurchaseListener purchaseListener;

        public InnAppSubscriptionValidator(String subscriptionId, String titleId, KioskKitPurchaseListener listener) {
            super();
            this.titleId = titleId;
            this.purchaseListener = listener;
        }

        @Override
        public boolean onRequestShouldBeValidated(final PurchaseData purchaseData) {
            KioskKitController.this.addProductToCurrentAccount(purchaseData, this.purchaseListener);
            return false;
        }

        @Override
        public void onInAppPurchaseValidated(String subscriptionId, String temporaryReceipt) {
            buildSubscriptionAddedListener(this.purchaseListener).onSubscriptionAdded(this.titleId, subscriptionId, KioskKitController.this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoError),
                    this.receipt);
        }

        @Override
        public void onInAppPurchaseError(int errorCode, String aditionalInfo, boolean canContinueToReceiveTransactions) {
            ConnectionError error;
            // The subscription validator handles codes 2, 3 and 4 like the issue validator, with 2
            // mapped to SubscriptionAlreadyBoughtError. There is no case for code 5 here.
            if (errorCode == 2) {
                error = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError);
            } else if (errorCode == 4) {
                error = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (errorCode == 3) {
                error = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else {
                error = ConnectionErrorFactory.getInstance(KioskKitController.this.context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }

            error.setAditionalMessage(aditionalInfo);
            this.purchaseListener.onPurchaseFailed(this.receipt, error, canContinueToReceiveTransactions);
        }

    }

    ;

    // AllCategoriesListener listener
    @Override
    public void onAllCategoriesFinished(List<CategoryInfo> categories, ConnectionError error) {
    }

    // AllIssuesListener listener
    @Override
    public void onAllIssuesFinished(String identifier, final List<IssueInfo> allIssues, final ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            if (allIssues.size() != 0) {
                new BaseAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Title resultTitle = KioskKitController.this.getTitleWithId(identifier);
                        KioskKitController.this.convertAndSaveIssues(resultTitle, allIssues, true);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        switch (KioskKitController.this.requestType) {
                            case ControllerIssueRequestYear:
                                KioskKitController.this.refreshIssuesForPeriod(KioskKitController.this.requestDate, 1);
                                break;
                            case ControllerIssueRequestMonth:
                                KioskKitController.this.refreshIssuesForPeriod(KioskKitController.this.requestDate, 2);
                                break;
                            default:
                                break;
                        }

                        KioskKitController.this.notifyIssueListUpdated();
                    }
                }.submit();
            } else
                notifyError(this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
        } else {
            notifyError(error);
        }
    }

    // onIssuesForCategoriesFinished listener

    @Override
    public void onIssuesForCategoriesFinished(List<IssueInfo> allIssues, List<CategoryInfo> categories, HashMap<String, Object> requestInfo, ConnectionError error) {
    }

    // GetUserLibraryIssues listener

    @Override
    public void onGetUserLibraryIssuesFinished(final List<IssueInfo> allIssues, final ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            new BaseAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Create issues updated by KioskKitConnection
                    List<Issue> currentInLibraries = KioskKitController.this.getInLibraryIssues();
                    ArrayList<Issue> issues = new ArrayList<Issue>();
                    HashMap<String, Title> mapTitles = titlesById(KioskKitController.this.getTitles());
                    Gson gson = new Gson();
                    List<Source> sources = new ArrayList<Source>();
                    for (IssueInfo issueInfo : allIssues) {
                        // Only issues that are both acquired and in the library are taken from the
                        // response, and only if their title is cached.
                        if (issueInfo.isAcquired() && issueInfo.isInLibrary()) {
                            Title title = mapTitles.get(issueInfo.getTitleBundleId());
                            if (title != null) {
                                Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
                                if (issue != null) {
                                    issues.add(issue);
                                    for (SourceInfo sourceInfo : issueInfo.getSourceInfos()) {
                                        sources.add(new Source(issue, sourceInfo));
                                    }
                                    for (Issue notModified : currentInLibraries) {
                                        // Issues still in the server library are removed from the
                                        // local list. Whatever remains afterwards has left the
                                        // library.
                                        if (issue.getId().equalsIgnoreCase(notModified.getId())) {
                                            currentInLibraries.remove(notModified);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    KioskKitController.this.deleteSourcesForIssues(allIssues);
                    KioskKitController.this.saveIssues(issues);
                    KioskKitController.this.saveSources(sources);

                    // Remaining issues are no more in the library
                    if (currentInLibraries.size() > 0) {
                        List<Issue> removable = new ArrayList<Issue>();
                        Issue removeFromLibrary;
                        for (Issue remove : currentInLibraries) {
                            // Issues are fetched again from the cache before the flag is cleared,
                            // so the full stored record is saved.
                            removeFromLibrary = KioskKitController.this.getIssue(remove.getId());
                            removeFromLibrary.setInLibrary(false);
                            removable.add(removeFromLibrary);
                        }
                        KioskKitController.this.saveIssues(removable);
                        KioskKitController.this.notifyIssuesRemovable(removable);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    switch (KioskKitController.this.requestType) {
                        case ControllerIssueRequestYear:
                            KioskKitController.this.refreshIssuesForPeriod(KioskKitController.this.requestDate, 1);
                            break;
                        case ControllerIssueRequestMonth:
                            KioskKitController.this.refreshIssuesForPeriod(KioskKitController.this.requestDate, 2);
                            break;
                        default:
                            KioskKitController.this.notifyIssueListUpdated();
                            break;
                    }
                }
            }.submit();
        } else
            notifyError(this.errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
    }

    // AddInUSerLibraryIssues listener

    @Override
    public void onAddInUserLibraryIssuesFinished(List<String> issuesIds, ConnectionError error) {
        // Any add or remove, successful or failed, triggers a full reload of the library.
        this.requestUserLibrary();
    }

    @Override
    public void onRemoveFromUserLibraryIssuesFinished(List<String> issuesBundleIds, ConnectionError error) {
        this.requestUserLibrary();
    }

    // IssueThumbFinished listener

    @Override
    public void onIssueThumbFinished(HashMap<String, Object> info) {
    }

    // IssueMiniThumbFinished listener

    @Override
    public void onIssueMiniThumbFinished(HashMap<String, Object> info) {
    }

    // IssuePreviewFinished listener

    @Override
    public void onIssuePreviewFinished(HashMap<String, Object> info) {
    }

    // IssueSummaryFinished listener

    @Override
    public void onIssueSummaryFinished(HashMap<String, Object> info) {
    }

    // IssueSourcesFinished listener

    @Override
    public void onIssueSourceFinished(String issueId, String url, String path, String type, ConnectionError error, List<ZavePart> parts) {
        // The issue must be cached. An unknown id throws here.
        Issue issue = this.getIssue(issueId);
        List<Source> sources = CollectionsUtils.collectionToList(issue.getForeignSources());
        Source source;
        // Only the first source of the issue is updated
        Iterator<Source> it = sources.iterator();
        // Only the first source is looked at, and its url is updated only when it is CONTENT.
        if (it.hasNext()) {
            source = it.next();
            if (source.getType() == SourceInfo.SourceType.CONTENT) {
                source.setUrl(url);
                this.saveSource(source);
            }
        }
    }

    // MetaDataValueFinished listener

    public void onMetadataValueFinished(HashMap<String, Object> info, ConnectionError error) {
    }

    // GetMetaDataFinished listener

    @Override
    public void onIssuesMetadataFinished(HashMap<String, Object> metadatasInfo, ConnectionError error) {
    }

    // OnNotificationSubscribed listener

    @Override
    public void onNotificationSubscribed(ConnectionError error) {
        // Do nothing, callback already handled in requestPushSubscribe
    }

    // OnNotificationUnsubscribed listener

    @Override
    public void onNotificationUnsubscribed(final ConnectionError error) {
        // Do nothing, callback already handled in requestPushUnsubscribe
    }

    // /////////////////////////////////// Kiosk Kit Connection listeners /////////////////////////////////

    @Override
    public void onAccountCreationFinished(ConnectionError error) {
        this.notifyAccountCreated(error);
    }

    @Override
    public void onLookUpAccountFinished(ConnectionError error) {
        this.notifyAccountFounded(error);
    }

    @Override
    public void onAccountLinked(ConnectionError error) {

        // The login is captured before the pending link credentials are cleared, so listeners
        // still receive it.
        final String userName = this.linkLogin;

        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            this.notifyLoginCompleted();
            // A successful link triggers a full catalogue refresh.
            this.requestAllTitles();
        }

        this.linkLogin = null;
        this.linkPassword = null;
        this.linkAccountType = null;

        this.notifyAccountLinked(userName, error);
    }

    @Override
    public void onAccountUnlinked(ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            // After an unlink, ownership flags are cleared on issues and subscribed products are
            // deleted before the catalogue is refreshed.
            this.resetIssuesAfterUnlink();
            this.resetSubscriptionsAfterUnlink();
            this.refreshAfterLogin();
        }

        this.notifyAccountUnlinked(error);
    }

    private void resetIssuesAfterUnlink() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("acquirableViaSubscription", false);
        params.put("acquired", false);
        params.put("inLibrary", false);
        HashMap<String, Object> searchParams = new HashMap<String, Object>();
        searchParams.put("acquired", true);
        searchParams.put("acquirableViaSubscription", true);
        searchParams.put("inLibrary", true);
        // Resets acquired, acquirableViaSubscription and inLibrary to false on issues matching the
        // search flags.
        int updatedItems = this.dataController.getIssueDao().updateAll(params, searchParams);
        if (LOG_ENABLE)
            Log.i("KioskKitController", updatedItems + " updated issues");
        if (updatedItems > 0) {
            this.notifyIssueListUpdated();
        }
    }

    private void resetSubscriptionsAfterUnlink() {
        int deletedRows = this.dataController.getProductDao().delete("isSubscribed", true);
        if (LOG_ENABLE)
            Log.i("KioskKitController", deletedRows + " deleted products");
        if (deletedRows > 0) {
            this.notifySubscriptionsUpdated();
        }
    }

    @Override
    public void onTransactionRestored(ConnectionError error, String hostRedirection) {
        // Result managed directly in the restoreTransaction method
    }

    // UserSubscriptions listener (requestUserSubscriptionsForTitleId)
    @Override
    public void onUserSubscriptionsFinished(final String titleId, final List<ProductInfo> subscriptions, final ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            new BaseAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    KioskKitController.this.saveSubscribedProducts(subscriptions, KioskKitController.this.getTitleWithId(titleId));
                    KioskKitController.this.connectionHelper.getUserData().save(KioskKitController.this.context);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    notifySubscriptionsUpdated();
                }
            }.submit();
        }
    }

    // ////////////////////////////////////// Connection Helper methods and notifications //////////////////////////

    private void refreshAfterLogin() {

        // Request all titles, and so issues, subscriptions...
        this.requestAllTitles();

        // Update push location if allowed by user and necessary
        if (this.isSubscribedToNotifications() && this.isDeviceLocationAllowed() && LocationUtils.isNetworkLocationAccessible(this.context)) {
            this.requestPushLocationUpdate(new KioskKitPushNotificationsUpdateListener() {
                @Override
                public void onPushNotificationsUpdateFailed(ConnectionError error) {
                    Log.e("KioskKitController", "Update push location failed (" + error.getMessage() + ")");
                }

                @Override
                public void onPushNotificationsUpdateCompleted() {
                    Log.i("KioskKitController", "Update push location sent succesfully");
                }
            });
        }
    }

    @Override
    public void onConnectionEtablished(ConnectionError error) {

        // SessionExistError counts as a successful login.
        if (error.getType() != ConnectionError.ConnectionErrorType.NoError && error.getType() != ConnectionError.ConnectionErrorType.SessionExistError) {
            this.notifyLoginFailed(error);
        } else {
            this.notifyLoginCompleted();

            this.refreshAfterLogin();
        }

        // On a bad login for a linked account, reset the user data and connect again
        if (error.getType() == ConnectionError.ConnectionErrorType.BadLoginError && this.isLinked()) {
            this.resetUserData();
            this.connect();
        }
    }

    /**
     * Inform {@link KioskKitConnectionListener} via the handler thread
     *
     * @param error
     */
    private void notifyAccountCreated(final ConnectionError error) {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener listener : KioskKitController.this.connectionListeners) {
                    listener.onAccountCreated(KioskKitController.this, error);
                }
            }
        });
    }

    /**
     * Inform {@link KioskKitConnectionListener} via the handler thread
     *
     * @param error
     */
    private void notifyAccountFounded(final ConnectionError error) {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener listener : KioskKitController.this.connectionListeners) {
                    listener.onAccountFounded(KioskKitController.this, error.getType() == ConnectionError.ConnectionErrorType.NoError);
                }
            }
        });
    }

    /**
     * Inform {@link KioskKitConnectionListener} via the handler thread
     *
     * @param login
     * @param error
     */
    private void notifyAccountLinked(final String login, final ConnectionError error) {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener listener : KioskKitController.this.connectionListeners) {
                    listener.onAccountLinked(KioskKitController.this, login, error);
                }
            }
        });
    }

    /**
     * Inform {@link KioskKitConnectionListener} via the handler thread
     *
     * @param error
     */
    private void notifyAccountUnlinked(final ConnectionError error) {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener listener : KioskKitController.this.connectionListeners) {
                    listener.onAccountUnlinked(KioskKitController.this, error);
                }
            }
        });
    }

    /**
     * Inform {@link KioskKitControllerListener} via the handler thread
     */
    private void notifyLoginCompleted() {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener listener : KioskKitController.this.controllerListeners) {
                    listener.onLoginCompleted(KioskKitController.this);
                }
            }
        });
    }

    /**
     * Inform {@link KioskKitControllerListener} via the handler thread
     *
     * @param error
     */
    private void notifyLoginFailed(final ConnectionError error) {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener listener : KioskKitController.this.controllerListeners) {
                    listener.onLoginFailed(KioskKitController.this, error);
                }
            }
        });
    }

    /**
     * Inform {@link KioskKitControllerListener} via the handler thread
     */
    final void notifyIssueListUpdated() {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener listener : KioskKitController.this.controllerListeners) {
                    listener.onIssueListUpdated(KioskKitController.this);
                }
            }
        });
    }

    /**
     * Inform {@link KioskKitControllerListener} via the handler thread
     *
     * @param issues
     */
    final void notifyIssuesRemovable(final List<Issue> issues) {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener listener : KioskKitController.this.controllerListeners) {
                    listener.canRemoveDataForIssue(issues);
                }
            }
        });
    }

    /**
     * Inform {@link KioskKitTitlesListener} via the handler thread
     */
    private void notifyTitlesUpdated() {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitTitlesListener listener : KioskKitController.this.titlesListeners) {
                    listener.onTitlesUpdated(KioskKitController.this);
                }
            }
        });
    }

    /**
     * Inform {@link KioskKitControllerListener} via the handler thread
     *
     * @param error
     */
    private void notifyError(final ConnectionError error) {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener listener : KioskKitController.this.controllerListeners) {
                    listener.onError(KioskKitController.this, error);
                }
            }
        });
    }

    /**
     * Inform {@link KioskKitSubscriptionsListener} via the handler thread
     */
    private void notifySubscriptionsUpdated() {
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitSubscriptionsListener listener : KioskKitController.this.subscriptionsListeners) {
                    listener.onSubscriptionsUpdated();
                }
            }
        });
    }

    private OnIssueAddedListener buildIssueAddedListener(final String issueReceipt, final KioskKitPurchaseListener purchaseListener, final boolean canContinueToReceiveTransactions) {
        OnIssueAddedListener listener = new OnIssueAddedListener() {
            @Override
            public void onIssueAdded(final String issueId, final ConnectionError error, final String issueReceipt) {
                new BaseAsyncTask<Void, Void, Issue>() {
                    @Override
                    protected Issue doInBackground(Void... params) {
                        Issue issue = KioskKitController.this.getIssue(issueId);
                        if (issue != null) {
                            // buying is cleared whether the add succeeded or not. acquired is set
                            // only on success.
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                issue.setAcquired(true);
                            }
                            issue.setBuying(false);
                            KioskKitController.this.saveIssue(issue);
                        }
                        return issue;
                    }

                    @Override
                    protected void onPostExecute(Issue issue) {
                        super.onPostExecute(issue);
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseCompleted(issueReceipt, issueId);
                            }
                            KioskKitController.this.notifyIssueListUpdated();
                        } else {
                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseFailed(issueReceipt, error, canContinueToReceiveTransactions);
                            }
                        }
                    }
                }.submit();
            }
        };
        return listener;
    }

    private OnSubscriptionAddedListener buildSubscriptionAddedListener(final KioskKitPurchaseListener purchaseListener) {
        OnSubscriptionAddedListener listener = new OnSubscriptionAddedListener() {
            @Override
            public void onSubscriptionAdded(final String titleId, final String subscriptionId, final ConnectionError error, String subscriptionReceipt) {
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                    // On failure nothing happens, and the purchase listener is not called. On
                    // success the title's issues are reloaded and the pending purchase entry is
                    // removed.
                    KioskKitController.this.connectionHelper.getUserData().setSubscriptionValid(subscriptionId, true);
                    KioskKitController.this.requestIssuesForTitleWithId(titleId, new KioskKitIssuesListener() {
                        @Override
                        public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                            KioskKitController.this.notifyIssueListUpdated();
                        }
                    });
                    KioskKitController.this.clearSubscriptionPurchasing(subscriptionId);
                    KioskKitController.this.notifySubscriptionsUpdated();
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseCompleted(subscriptionReceipt, subscriptionId);
                    }
                }
            }
        };
        return listener;
    }

    //////////////////////////////////////////////////
    // In app document module
    //////////////////////////////////////////////////

    public Context getContex() {
        return this.context;
    }

    /**
     * Add the purchased product to the current account, or restore the transaction when no product is identified.
     *
     * @param data
     * @param listener
     * @return
     */
    protected boolean addProductToCurrentAccount(PurchaseData data, KioskKitPurchaseListener listener) {
        boolean result = true;
        String requestId = data.getRequestId();
        // A purchase with neither receipt nor signature is treated as a store test purchase. The
        // issue is added without proof, and the method returns false.
        if (data.getReceipJson() == null && data.getSignature() == null) {
            Log.i("KioskKitController", "inapp google test");
            result = false;
            if (data.getIssueId() != null) {
                addIssueToAccount(data.getIssueId(), null, null, data.getApiVersion(), data.isSandboxMode(), buildIssueAddedListener(requestId, listener, true));
            }
        } else if (data.getSubscriptionId() != null && data.getTitleId() != null) {
            Log.i("KioskKitController", "inapp addsubscripion");
            addSubscription(data.getSubscriptionId(), data.getTitleId(), data.getReceipJson(), data.getSignature(), data.getApiVersion(), data.isSandboxMode(), listener);
        } else if (data.getIssueId() != null && data.getTitleId() != null) {
            Log.i("KioskKitController", "inapp addissue");
            addIssueToAccount(data.getIssueId(), data.getReceipJson(), data.getSignature(), data.getApiVersion(), data.isSandboxMode(), buildIssueAddedListener(requestId, listener, true));
        } else {
            Log.i("KioskKitController", "inapp restore receipt");
            restoreTransaction(data.getReceipJson(), data.getSignature(), data.getApiVersion(), data.isSandboxMode());
        }
        return result;
    }

    private void addIssueToAccount(final String issueId, final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode, final OnIssueAddedListener listener) {
        if (LOG_ENABLE) {
            Log.d("KioskKitController", "addIssue =>");
            Log.d("KioskKitController", "issueID = " + issueId);
            Log.d("KioskKitController", "receipJson = " + receipJson);
            Log.d("KioskKitController", "signature = " + signature);
        }
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                ConnectionHelper.getInstance(KioskKitController.this.context).addIssueToCurrentAccount(issueId, receipJson, signature, apiVersion, isSandboxMode, listener);
            }

        });
    }

    /**
     * Save the pending subscription purchase and add the subscription to the current account.
     *
     * @param subscriptionId
     * @param receipJson
     * @param signature
     * @param listener
     */
    public void addSubscription(final String subscriptionId, final String titleId, final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode, final KioskKitPurchaseListener listener) {
        if (LOG_ENABLE) {
            Log.d("KioskKitController", "addSubscription =>");
            Log.d("KioskKitController", "productID = " + subscriptionId);
            Log.d("KioskKitController", "titleId = " + titleId);
            Log.d("KioskKitController", "receipJson = " + receipJson);
            Log.d("KioskKitController", "signature = " + signature);
        }
        // The pending purchase is saved before the server call so that it survives a crash.
        // requestAllTitles replays it, and it is cleared only when the subscription has been added
        // successfully.
        saveSubscriptionPurchasing(subscriptionId, titleId, receipJson, signature, apiVersion, isSandboxMode);
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                KioskKitController.this.connectionHelper.addSubscriptionToCurrentAccount(subscriptionId, titleId, receipJson, signature, apiVersion, isSandboxMode, buildSubscriptionAddedListener(listener));
            }
        });
    }

    /**
     * Save a pending subscription purchase in the shared preferences, replacing any pending one with the same subscription id.
     *
     * @param subscriptionId
     * @param receipJson
     * @param signature
     */
    public void saveSubscriptionPurchasing(String subscriptionId, String titleId, String receipJson, String signature, String apiVersion, boolean isSandboxMode) {
        try {
            PurchaseData data = new PurchaseData();
            data.setSubscriptionId(subscriptionId);
            data.setTitleId(titleId);
            data.setReceipJson(receipJson);
            data.setSignature(signature);
            data.setApiVersion(apiVersion);
            data.setIsSandboxMode(isSandboxMode);
            List<PurchaseData> datas = new ArrayList<PurchaseData>();
            datas.addAll(loadSubscriptionsPurchasing());

            Iterator<PurchaseData> iterator = datas.iterator();
            while (iterator.hasNext()) {
                // Keeps at most one pending entry for each subscription id, with the newest entry
                // replacing the older one.
                if (iterator.next().getSubscriptionId().equals(data.getSubscriptionId())) {
                    iterator.remove();
                }
            }

            datas.add(data);
            SharedPreferences preferences = this.context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();
            // The list is stored under SubscriptionsPendingMapKey as one JSON object, which is the
            // format loadSubscriptionsPurchasing reads back.
            Map<String, List<PurchaseData>> mapReceipt = new HashMap<String, List<PurchaseData>>();
            mapReceipt.put("SubscriptionsPendingMapKey", datas);
            Gson gson = new Gson();
            String receiptsSave = gson.toJson(mapReceipt);
            editor.putString("SubscriptionsPendingKey", receiptsSave);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<PurchaseData> loadSubscriptionsPurchasing() {
        List<PurchaseData> result = new ArrayList<>();
        try {
            SharedPreferences prefs = this.context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            // A missing preference reads as "{}", which yields an empty list. Any parse failure is
            // logged and returns what was collected so far.
            String receiptsSave = prefs.getString("SubscriptionsPendingKey", "{}");
            // Extract map of pending receipts
            Map<String, Object> mapData = JSONUtils.dictionaryWithJSONString(receiptsSave);

            List<HashMap<String, Object>> obs = null;
            if (mapData.containsKey("SubscriptionsPendingMapKey")) {
                obs = (List<HashMap<String, Object>>) mapData.get("SubscriptionsPendingMapKey");
            }
            if (obs != null) {
                for (HashMap<String, Object> o : obs) {
                    PurchaseData data = transformToTransactionData(o);
                    if (data != null) {
                        result.add(data);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the Gson field names, which are prefixed with an underscore. The sandbox flag is not
     * restored here, so replayed entries fall back to the PurchaseData default.
     */
    public PurchaseData transformToTransactionData(HashMap<String, Object> object) {
        PurchaseData data = null;
        if (object != null && !object.isEmpty()) {
            data = new PurchaseData();
            data.setApiVersion((String) object.get("_apiVersion"));
            data.setIssueId((String) object.get("_issueId"));
            data.setPayload((String) object.get("_payload"));
            data.setReceipJson((String) object.get("_receipJson"));
            data.setRequestId((String) object.get("_requestId"));
            data.setSignature((String) object.get("_signature"));
            data.setSubscriptionId((String) object.get("_subscriptionId"));
            data.setTitleId((String) object.get("_titleId"));
        }
        return data;
    }

    /**
     * Clear all pending subscription purchases.
     */
    public void clearSuscriptionsPurchasing() {
        try {
            SharedPreferences preferences = this.context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SubscriptionsPendingKey", "");
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allow to clear the subscription with the subscription id
     *
     * @param subscriptionId
     */
    public void clearSubscriptionPurchasing(final String subscriptionId) {
        // The whole list is cleared and then saved again without the matching id. An empty or null
        // subscriptionId keeps every entry.
        List<PurchaseData> currents = loadSubscriptionsPurchasing();
        this.clearSuscriptionsPurchasing();
        for (PurchaseData data : currents) {
            if (!TextUtils.isEmpty(data.getSubscriptionId()) && !TextUtils.isEmpty(subscriptionId) && data.getSubscriptionId().equals(subscriptionId)) {
                // Ignore
            } else {
                saveSubscriptionPurchasing(data.getSubscriptionId(), data.getTitleId(), data.getReceipJson(), data.getSignature(), data.getApiVersion(), data.isSandboxMode());
            }
        }
    }

    /**
     * Log the result of adding a product to the current account.
     */
    public void onProductAdded(String productId, String receipJson, ConnectionError error) {
        // Logging only. ConnectionCouldNotBeEstablished and TimeOut errors are logged as service
        // unavailable.
        if ((error != null) && (error.getType() == ConnectionError.ConnectionErrorType.NoError)) {
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_OK");

        } else if ((error != null) && ((error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError) || (error.getType() == ConnectionError.ConnectionErrorType.TimeOutError))) {
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
        } else {
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_NOT_OK " + (error != null ? error.getMessage() : null));
        }

    }

    /**
     * Allow to restore receipt
     *
     * @param receipJson
     * @param signature
     */
    public void restoreTransaction(String receipJson, String signature, String apiVersion, boolean isSandboxMode) {
        restoreTransaction(receipJson, signature, apiVersion, isSandboxMode, null);
    }

    /**
     * Allow to restore receipt
     *
     * @param receipJson
     * @param signature
     */
    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode, final OnTransactionRestoredListener listener) {
        String purchaseToken = "";
        try {
            // A receipt that is not JSON, or has no purchaseToken, is still restored, with an
            // empty token.
            JSONObject jsonObject = new JSONObject(receipJson);
            purchaseToken = jsonObject.getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String token = purchaseToken;

        // The restore call is posted to the main handler so the helper is always called from the
        // UI thread, even when the restore loop runs in the background.
        KioskKitController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectionHelper.getInstance(context).restoreTransaction(receipJson, signature, token, apiVersion, isSandboxMode, new OnTransactionRestoredListener() {
                    @Override
                    public void onTransactionRestored(ConnectionError error, String hostRedirection) {
                        logProductRestored(receipJson, signature, error);
                        if (listener != null) {
                            listener.onTransactionRestored(error, hostRedirection);
                        }

                    }
                });
            }
        });
    }

    /**
     * Log the result of a transaction restore.
     *
     * @param receipJson
     * @param signature
     */
    public void logProductRestored(String receipJson, String signature, ConnectionError error) {
        if ((error != null) && (error.getType() == ConnectionError.ConnectionErrorType.NoError)) {
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_OK");
        } else if ((error != null) && ((error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError) || (error.getType() == ConnectionError.ConnectionErrorType.TimeOutError))) {
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
        } else {
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_NOT_OK : " + (error != null ? error.getMessage() : null));
        }

    }

    //////////////////////////////////////////////////////
    // Push module
    //////////////////////////////////////////////////////

    private ConnectionError pushErrorFromCode(int code) {

        ConnectionError.ConnectionErrorType errorType = ConnectionError.ConnectionErrorType.PushServiceError;

        // Push error codes map as follows: 2 is Missing, 3 is UpdateRequired, 4 is Disabled and 5
        // is Invalid. 1 and every other code fall back to PushServiceError.
        if (code == 1) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceError;
        } else if (code == 2) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceMissing;
        } else if (code == 3) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceUpdateRequired;
        } else if (code == 4) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceDisabled;
        } else if (code == 5) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceInvalid;
        }

        return ConnectionErrorFactory.getInstance(this.context).getError(errorType);
    }

    private void savePushRegistrationId(String regId) {
        SharedPreferences settings = this.context.getSharedPreferences(KioskKitController.KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        // The versionCode is stored together with the id so that getPushRegistrationId can reject
        // ids saved by another app version.
        int appVersion = getAppVersionCode(this.context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("PushRegistrationIdKey", regId);
        editor.putInt("PushApplicationIdKey", appVersion);
        editor.commit();
    }

    private String getPushRegistrationId() {
        String registrationId = "";

        SharedPreferences settings = this.context.getSharedPreferences(KioskKitController.KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        registrationId = settings.getString("PushRegistrationIdKey", "");
        if (registrationId.length() == 0) {
            registrationId = "";
        } else {
            // The registration ID is only valid for the app version that saved it
            int registeredVersion = settings.getInt("PushApplicationIdKey", Integer.MIN_VALUE);
            int currentVersion = getAppVersionCode(this.context);
            if (registeredVersion != currentVersion) {
                registrationId = "";
            } else {
                // Nothing to do : just return the registration ID saved
            }
        }
        return registrationId;
    }

    /////// UTILITY

    private static HashMap<String, Object> extractMoreToLoad(HashMap<String, Object> info) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        // The server flag "moreToLoad" is exposed under REQUEST_INFOS_MORE_TO_LOAD. If it is
        // absent, the map is empty.
        if (info != null && info.containsKey("moreToLoad")) {
            result.put(REQUEST_INFOS_MORE_TO_LOAD, CollectionsUtils.optBooleanFromMap(info, "moreToLoad", false));
        }
        return result;
    }

    /**
     * Bijective association : the key of the map is the title's identifier (getId()).
     */
    static HashMap<String, Title> titlesById(List<Title> list) {
        // Keyed by getId. On duplicate ids, the last entry wins.
        HashMap<String, Title> map = new HashMap<String, Title>();
        for (Title title : list) {
            map.put(title.getId(), title);
        }
        return map;
    }

    /**
     * Bijective association : the key of the map is the issue's identifier (getId()).
     */
    private static HashMap<String, Issue> issuesById(List<Issue> list) {
        HashMap<String, Issue> map = new HashMap<String, Issue>();
        for (Issue t : list) {
            map.put(t.getId(), t);
        }
        return map;
    }


    /**
     * Allows to get the application version code from
     * AndroidManifest.xml file
     *
     * @param context
     * @return The application versionCode. <br>
     * Return 0 if any error occurs.
     */
    private static int getAppVersionCode(Context context) {
        // Returns 0 if the package info cannot be read.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public String getDefaultFeaturedItemKey() {
        // This key is the default for featured-item requests with an empty key.
        return DeviceUtils.getDeviceType(this.context) == DeviceUtils.DeviceType.PHONE ? "phone" : "tablet";
    }
}
