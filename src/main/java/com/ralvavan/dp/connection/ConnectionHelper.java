/*
 * Connects an Android app to a publishing portal and sends all of its catalogue, account, purchase
 * and notification calls. A certificate, bundled or external, is loaded and decrypted first, and
 * each request is then sent as an encrypted POST checked against that certificate. Public methods
 * build a post map and a RequestCallback, then hand an AsyncDPRequestTask to executeSessionTask.
 * That gate queues the task while a connect runs, or starts a connect when no session token
 * exists, and the connect callback later drains the queue. Each task adds pattern, service, uid
 * and token from mapRequest, encodes through DataHelper and the native library, sends, and lets
 * parseResponse decrypt the answer before onPostExecute hands it to the callback. A 503 answer
 * clears a shared availability flag, broadcasts the change and starts a background ping that
 * restores it; initialize must succeed before nearly any other call.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ralvavan.dp.connection.ConnectionGlobals.AFDPPortalType;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.dp.connection.exception.ConnectionHelperNotInitializedException;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.OnRequestSentListener;
import com.ralvavan.dp.connection.listener.OnStoreModelInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.category.IssuesForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.PurchasedIssuesListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.StoreModelInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.parser.CertificateParser;
import com.ralvavan.dp.connection.parser.CertificateParser.ApplicationDetailsInfo;
import com.ralvavan.dp.connection.parser.CertificateParser.ApplicationLicenceInfo;
import com.ralvavan.dp.connection.parser.CertificateParser.CertificateInfo;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.ResourceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.WebUtils;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.web.AsyncHTTPRequest;
import com.ralvavan.utils.web.HTTPRequest;
import com.ralvavan.utils.zave.ZavePart;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance obtained through getInstance. Its fields hold the session, user and
 * certificate state that every request task reads, and several members are static and shared
 * process-wide.
 */
public final class ConnectionHelper {
	private static final String LOG_TAG = "DPConnection";

	/**
	 * Action of the local broadcast sent by sendConnectivityBroadcast whenever
	 * notifyServerAvailable sees the availability flag change; the SERVER_AVAILABLE extra carries
	 * the new value.
	 */
	public static final String ACTION_DPCONNECTION_SERVER_CONNECTIVITY = "error503Intent";

	public static final boolean DEBUG_ENABLE = false;

	/**
	 * Default for the "kind" parameter of getSourceForIssue when the caller passes null, and the
	 * fallback kind read back from its answer.
	 */
	public static final String ISSUE_KIND_DEFAULT = "DEFAULT";
	public static final String ISSUE_KIND_MULTIPART = "MULTI_PART";

	/**
	 * Mutable at run time. When true, request details, generated URLs and failures are logged,
	 * including post data, receipts and signatures.
	 */
	public static boolean LOG_ENABLE = false;

	/**
	 * Class-loader path of the bundled certificate, used by canFindCertificate and
	 * getCertificateInputStream when no external path is given. Being non-final, it must be
	 * changed before the first getInstance call for the constructor's automatic initialisation to
	 * see it.
	 */
	public static String CERTIFICATE_DEFAULT_LOCATION = "com/ralvavan/dp/connection/resources/certificat.aveapp";

	/**
	 * Last fallback for the core URL in DataHelper.initWithPath, after the debug override and the
	 * certificate value. getDefaultMediaUrl compares the chosen core URL with the preprod constant
	 * to pick the matching media URL.
	 */
	private static final String AVEPUBLISHING_CORE_DEFAULT_URL = "http://kiosk.portal.example/applicationController.php";
	private static final String AVEPUBLISHING_PREPROD_CORE_DEFAULT_URL = "http://preprod.kiosk.portal.example/applicationController.php";
	/**
	 * Media URL fallbacks chosen by getDefaultMediaUrl from the portal type and the core URL; a
	 * media URL from the certificate or the debug override takes precedence over all three.
	 */
	private static final String AVEPUBLISHING_MEDIA_DEFAULT_URL = "http://media.portal.example/";
	private static final String AVEPUBLISHING_PREPROD_MEDIA_DEFAULT_URL = "http://preprod.media.portal.example/";
	private static final String AVEPUBLISHING_QUARK_MEDIA_DEFAULT_URL = "http://partner.media.portal.example/";

    /**
     * Fallback base for getImageUrl when the certificate has no Kyashu URL. It already carries a
     * query string, so getImageUrl appends every parameter with "&".
     */
    private static final String AVEPUBLISHING_KYASHU_DEFAULT_URL = "http://images.portal.example/wsapi/ImageDownload.php?service=portal-images";

	/**
	 * When non-empty, this value takes precedence over the certificate and the default core URL in
	 * initWithPath; the media counterpart on the next line works the same way for the media URL.
	 */
	private static final String AVEPUBLISHING_URL_DEBUG = "";
	private static final String AVEPUBLISHING_MEDIA_URL_DEBUG = "";

	/**
	 * When non-empty, replaces the running package name both in the connect answer check and in
	 * the certificate bundle-id check in doInBackground.
	 */
	private static final String PACKAGE_DEBUG = "";

    /**
     * Key under which each task records the session token it was sent with, so that onPostExecute
     * can drop answers that arrive after the session has changed.
     */
    private static final String TAG_INFO_MAP_SESSION_ID = "SessionId";



    /**
     * Pair sent as the "pattern" and "service" post fields for a request type. Empty strings are
     * not sent, since doInBackground checks each with TextUtils.isEmpty.
     */
    private class RequestType {
		public final String pattern;
		public final String service;

		public RequestType(String p, String s) {
			pattern = p;
			service = s;
		}
	}

	/**
	 * Ping delay range: postPingServerRunnable waits LOWER_PING_DURATION plus a random share of
	 * it, so between 5000 ms and just under 10000 ms.
	 */
	private static final int LOWER_PING_DURATION = 5 * 1000; // 5 sec
	private static final int HIGHER_PING_DURATION = 10 * 1000; // 10 sec

	/**
	 * Preference file and key shared by saveToSharedPreference and loadFromSharedPreferences. The
	 * key holds the string "true" or "false", written by subscribeToNotifications and copied into
	 * the device information of every later connect, setup, store model and notification request.
	 */
	private static final String SHARED_PREFERENCES_NAME = "DPConnectionSharedPreferences";
	private static final String NEWSSTAND_COMPATIBLE_PREF_KEY = "isNewsstandCompatible";

	/**
	 * Maps each request type to its pattern and service. While a session is open, doInBackground
	 * refuses any request whose type has no entry here with BadParameterError; onPostExecute uses
	 * the entry only for logging. The four image request types all map to issue/getMedia.
	 */
	private final Map<AFDPConnectionRequest, RequestType> mapRequest = new HashMap<AFDPConnectionRequest, RequestType>() {

		// The anonymous HashMap subclass is Serializable, so it declares its own serialVersionUID.
		private static final long serialVersionUID = 2631930917429087926L;

		{
			put(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount, new RequestType("account", "create"));

			put(AFDPConnectionRequest.AFDPConnectionRequestChangeInfo, new RequestType("account", "set"));

			put(AFDPConnectionRequest.AFDPConnectionRequestGetInfo, new RequestType("account", "get"));

			put(AFDPConnectionRequest.AFDPConnectionRequestForgotPassword, new RequestType("account",
				"forgotPassword"));

			put(AFDPConnectionRequest.AFDPConnectionRequestLookUp, new RequestType("account", "lookup"));

			put(AFDPConnectionRequest.AFDPConnectionRequestLink, new RequestType("account", "link"));

			put(AFDPConnectionRequest.AFDPConnectionRequestUnlink, new RequestType("account", "unlink"));

			put(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, new RequestType("account", "clean"));

			put(AFDPConnectionRequest.AFDPConnectionRequestAccountMetadatas, new RequestType("account", "getMetadata"));

			// Empty service: doInBackground sends only the pattern for setup data requests.
			put(AFDPConnectionRequest.AFDPConnectionRequestSetupData, new RequestType("getSetupData", ""));

			put(AFDPConnectionRequest.AFDPConnectionRequestNotificationSubscribe, new RequestType("notification",
				"subscribe"));

			put(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationChannels, new RequestType("notification",
				"update_channel"));

			put(AFDPConnectionRequest.AFDPConnectionRequestNotificationUnsubscribe, new RequestType("notification",
				"unsubscribe"));

			put(AFDPConnectionRequest.AFDPConnectionRequestCategories, new RequestType("category", "getAll"));

			put(AFDPConnectionRequest.AFDPConnectionRequestIssuesForCategory, new RequestType("category", "getContent"));

			put(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, new RequestType("issue", "add"));

			put(AFDPConnectionRequest.AFDPConnectionRequestIssues, new RequestType("issue", "getAll"));
			
			put(AFDPConnectionRequest.AFDPConnectionRequestIssuesById, new RequestType("issue", "getByIds"));

			put(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, new RequestType("issue", "getSource"));

			put(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues, new RequestType("issue", "getAllAcquired"));
			
			put(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, new RequestType("issue", "getUserLibrary"));
			
			put(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, new RequestType("issue", "addInUserLibrary"));
			
			put(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, new RequestType("issue", "removeFromUserLibrary"));
			
			put(AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, new RequestType("issue", "selectIssue"));

			put(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery, new RequestType("issue", "getWithSimpleQuery"));

			put(AFDPConnectionRequest.AFDPConnectionRequestSearch, new RequestType("issue", "search"));

			put(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSource, new RequestType("issue", "getIssueAndSource"));

			put(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSourceForTitle, new RequestType("issue", "getIssueAndSourceForTitle"));

			put(AFDPConnectionRequest.AFDPConnectionRequestSourceByZaveId, new RequestType("issue", "getSourceByZaveId"));
			
			put(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, new RequestType("featuredItems", "get"));

			put(AFDPConnectionRequest.AFDPConnectionRequestTitles, new RequestType("title", "getAll"));

			put(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, new RequestType("title", "getAllCurrentSubscriptions"));
			
			put(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription, new RequestType("title", "subscribe"));

			put(AFDPConnectionRequest.AFDPConnectionRequestIssueThumb, new RequestType("issue", "getMedia"));

			put(AFDPConnectionRequest.AFDPConnectionRequestIssueMiniThumb, new RequestType("issue", "getMedia"));

			put(AFDPConnectionRequest.AFDPConnectionRequestIssuePreview, new RequestType("issue", "getMedia"));

			put(AFDPConnectionRequest.AFDPConnectionRequestIssueSummary, new RequestType("issue", "getMedia"));

			put(AFDPConnectionRequest.AFDPConnectionRequestStats, new RequestType("addStats", "data"));

			put(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount, new RequestType("purchase", "restore"));

            put(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, new RequestType("purchase", "getUserSubscriptions"));

            put(AFDPConnectionRequest.AFDPConnectionRequestUseVouncher, new RequestType("voucher", "redeem"));

			put(AFDPConnectionRequest.AFDPConnectionRequestStoreModel, new RequestType("storeModel", "get"));
		}
	};
	
	/**
	 * Turns a stored ordinal back into a request type. Any value outside 0 to values().length - 1,
	 * such as -1, yields AFDPDefaultRequest instead of throwing. Ordinals follow the enum's
	 * declaration order, so reordering the enum changes what stored numbers mean.
	 */
	public static AFDPConnectionRequest getConnectionRequest(int ordinal) {
		if (ordinal >= AFDPConnectionRequest.values().length || ordinal < 0) {
			return AFDPConnectionRequest.AFDPDefaultRequest;
		}
		return AFDPConnectionRequest.values()[ordinal];
	}

	/**
	 * True for the four media request types, which share the issue/getMedia entry in mapRequest.
	 */
	public boolean isImageRequest(AFDPConnectionRequest request) {
		return (request == AFDPConnectionRequest.AFDPConnectionRequestIssueMiniThumb
			|| request == AFDPConnectionRequest.AFDPConnectionRequestIssuePreview
			|| request == AFDPConnectionRequest.AFDPConnectionRequestIssueThumb || request == AFDPConnectionRequest.AFDPConnectionRequestIssueSummary);
	}

	/**
	 * Created once by getInstance. The constructor also stores the application context in the
	 * static _context, so static helpers such as sendConnectivityBroadcast use the first caller's
	 * application context.
	 */
	private static ConnectionHelper sInstance;

	/**
	 * Handler used for the demo checker, for posting createAccountWithUser's validation failures
	 * and for rescheduling the ping after another 503.
	 */
	private static final Handler sHandler = SafeHandler.getInstance().createHandler();
	/**
	 * Set only by the looper thread started in initHandler. postPingServerRunnable posts to it, so
	 * initHandler must have run, and its thread must have created the Handler, before the first
	 * 503 answer arrives.
	 */
	private static Handler sThreadHandler;
	/**
	 * Interval between demo notifications, stepped down by triggerDemoChecker. Starting one
	 * millisecond above five minutes makes the first run fall into the first branch, which sets it
	 * to exactly five minutes.
	 */
	private static long sDemoCheckerDisplayTime = 300001L;

	/**
	 * Starts a thread that prepares a Looper, binds sThreadHandler to it and loops forever. This
	 * gives the ping runnable a background thread for its blocking HTTP call. sThreadHandler is
	 * assigned asynchronously, so it may still be null just after this method returns.
	 */
	public static void initHandler() {
		sHandler.getLooper();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();

				sThreadHandler = new Handler();

				Looper.loop();
			}
		}).start();
	}

	/**
	 * Lazily creates the single instance from the application context, so no Activity passed in is
	 * retained. The first call also looks for the bundled certificate and, if it is found, starts
	 * background initialisation.
	 */
	public static ConnectionHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ConnectionHelper(context.getApplicationContext());
		}

		return sInstance;
	}

	/**
	 * Static application context shared with the static members; set by the constructor.
	 */
	private static Context _context;

	/**
	 * Account kind sent as "connectionType"; each key is the exact value the server receives.
	 */
	public enum AccountConnectionType {
		AvePublishingType("avepublishing"),
		FacebookType("facebook");

		private String _connectionTypeKey;

		private AccountConnectionType(String connectionTypeKey) {
			_connectionTypeKey = connectionTypeKey;
		}

		public String getConnectionTypeKey() {
			return _connectionTypeKey;
		}

		/**
		 * Case-insensitive match against FacebookType's key; any other value, such as
		 * "AVEPUBLISHING" or "other", yields AvePublishingType. A null key throws
		 * NullPointerException, since equalsIgnoreCase is called on it.
		 */
		public static AccountConnectionType createAccountConnectionType(String connectionTypeKey) {
			if (connectionTypeKey.equalsIgnoreCase(FacebookType.getConnectionTypeKey())) {
				return FacebookType;
			}
			return AvePublishingType;
		}
	}

	/**
	 * Request types. While a session is open, only those with an entry in mapRequest can be sent,
	 * and getConnectionRequest relies on their declaration order.
	 */
	public enum AFDPConnectionRequest {
		AFDPConnectionRequestConnect, AFDPConnectionRequestCreateAccount, AFDPConnectionRequestLink,
		AFDPConnectionRequestUnlink, AFDPConnectionRequestTitles, AFDPConnectionRequestIssues,
		AFDPConnectionRequestAddIssue, AFDPConnectionRequestSubscriptions, AFDPConnectionRequestAddSubscription,
		AFDPConnectionRequestIssueThumb, AFDPConnectionRequestIssueMiniThumb, AFDPConnectionRequestIssuePreview,
		AFDPConnectionRequestIssueSummary, AFDPConnectionRequestIssueSource,
		AFDPConnectionRequestNotificationSubscribe, AFDPConnectionRequestNotificationUnsubscribe,
		AFDPConnectionRequestLookUp, AFDPConnectionRequestForgotPassword, AFDPConnectionRequestChangeInfo,
		AFDPConnectionRequestGetInfo, AFDPConnectionRequestTestAdvantageNumber, AFDPConnectionRequestCategories,
		AFDPConnectionRequestIssuesForCategory, AFDPConnectionRequestMetadataValue,
		AFDPConnectionRequestIssueFromMetadata, AFDPConnectionRequestStats, AFDPConnectionRequestRestoreAccount,
		AFDPConnectionRequestPurchasedIssues, AFDPConnectionRequestUserLibraryIssues,
        AFDPConnectionRequestAddInUserLibraryIssues, AFDPConnectionRequestRemoveFromUserLibraryIssues,
        AFDPConnectionRequestApplicationUserSubscriptions, AFDPConnectionRequestSelectIssueWithSubscription,
		AFDPConnectionRequestIssueWithSimpleQuery, AFDPConnectionRequestSearch, AFDPConnectionRequestFeaturedItems, AFDPConnectionRequestResetPurchases,
		AFDPConnectionRequestUpdateNotificationChannels, AFDPConnectionRequestUpdateNotificationLocation,
		AFDPConnectionRequestIssueAndSource, AFDPConnectionRequestIssueAndSourceForTitle, AFDPConnectionRequestAccountMetadatas, AFDPConnectionRequestIssuesById,
		AFDPConnectionRequestSourceByZaveId, AFDPConnectionRequestUseVouncher,
		AFDPConnectionRequestSetupData, AFDPConnectionRequestStoreModel,
        AFDPDefaultRequest
	}

	/**
	 * Persisted user record: mail, password, connection kind, session token and metadata, written
	 * through saveUser and read by every connect path and by hasSessionOpen.
	 */
	private UserData _userData;

	private DataHelper _sharedDataHelper;

	/**
	 * Application settings whose metadata comes from connect and setup answers; source of the
	 * education and annotation data.
	 */
	private ApplicationData _applicationSettings;

	/**
	 * Number of connect attempts in the current chain. Each connect call increments it, and it is
	 * reset to zero once a chain ends without starting another attempt.
	 */
	private int _connectionRetryCount;

	/**
	 * Set from DataHelper.isready in initialize's onPostExecute; checkIntegrety throws while it is
	 * false.
	 */
	private boolean _isInitialized;

	/**
	 * Updated from the "tester" field of a connect answer and from the "isTester" field of setup
	 * data.
	 */
	private boolean _isTester;

	/**
	 * True from the start of connect until its callback ends without starting a retry. While it is
	 * true, executeSessionTask queues new tasks instead of running them. Guarded by
	 * _connectionInProgressLock.
	 */
	private boolean _isConnectionInProgress;

	/**
	 * Guards _isConnectionInProgress and the queue; both executeSessionTask and the connect
	 * callback take it before touching them.
	 */
	private Object _connectionInProgressLock;

	/**
	 * Tasks waiting for a session. executeSessionTask fills it, and the connect callback submits
	 * every task and then clears it under the lock; the copy-on-write list lets that loop iterate
	 * a snapshot.
	 */
	private CopyOnWriteArrayList<AsyncDPRequestTask> _pendingRequest;

	private ConnectionErrorFactory _errorFactory;

	/**
	 * Used only when initialize receives a null listener, which includes the automatic
	 * initialisation started by the constructor.
	 */
	private OnConnectionHelperInitializedListener _onConnectionHelperInitializedListener;

	private DemoListener _demoListener;

	private OnRequestSentListener _onRequestSentListener;

	/**
	 * Used by every connect path and by requestSetupMetadata whenever the caller's listener is
	 * null.
	 */
	private OnConnectionEstablishedListener _connectionEstablishedListener;

	/**
	 * Core, media and Kyashu URLs chosen in DataHelper.initWithPath; null until initialisation
	 * succeeds.
	 */
	private String _avePublishingCoreUrl;

	private String _avePublishingMediaUrl;

	private String _avePublishingKyashuUrl;

	/**
	 * Builds the user and application settings stores and an empty DataHelper, then starts
	 * initialisation only when the bundled certificate resource exists. That initialisation runs
	 * in the background and reports to the stored listener, so a listener set just after
	 * getInstance can still receive the result.
	 */
	private ConnectionHelper(Context context) {
		_context = context;
		_isInitialized = false;
		_isTester = false;
		_connectionRetryCount = 0;
		_connectionInProgressLock = new Object();
		_isConnectionInProgress = false;
		_pendingRequest = new CopyOnWriteArrayList<AsyncDPRequestTask>();
		_onConnectionHelperInitializedListener = null;
		_connectionEstablishedListener = null;
		_onRequestSentListener = null;
		_avePublishingCoreUrl = null;
		_avePublishingMediaUrl = null;
		_avePublishingKyashuUrl = null;

		_errorFactory = ConnectionErrorFactory.getInstance(context);

		_userData = new UserData(_context);
		_applicationSettings = new ApplicationData(_context);

		_sharedDataHelper = new DataHelper();

		// Checks the bundled resource only; an external certificate needs an explicit initialize
		// call with its path.
		if (canFindCertificate(null)) {
			initialize((OnConnectionHelperInitializedListener) null);
		}
	}

	/**
	 * Every request except connect and account creation needs an open session. Tasks of these two
	 * kinds are sent without one, and only session requests get the automatic retry in
	 * onPostExecute.
	 */
	private static boolean isSessionRequest(AFDPConnectionRequest request) {
		return (request != AFDPConnectionRequest.AFDPConnectionRequestConnect
			&& request != AFDPConnectionRequest.AFDPConnectionRequestCreateAccount);
	}

	/**
	 * Initialize the current ConnectionHelper instance.
	 * 
	 * @param onConnectionHelperInitializedListener
	 *            : a onConnectionHelperInitializedListener callback, that will be call when initialization has
	 *            completed.
	 */
	private void initialize(OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
		initialize(null, onConnectionHelperInitializedListener);
	}

	/**
	 * Loads the certificate in the background, from certificatePath or from the bundled resource
	 * when it is null, and sets _isInitialized from DataHelper.isready. On success the demo
	 * checker starts. Only one listener hears the result: the argument when it is non-null, else
	 * the stored one.
	 */
	public void initialize(final String certificatePath,
		final OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
		// Create an AsyncTask to initialize the shared Data Helper in background
		new BaseAsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (certificatePath != null) {
					_sharedDataHelper.initWithPath(_context, certificatePath);
				} else {
					_sharedDataHelper.init(_context);
				}

				// Ready means initWithPath stored a fully decrypted certificate.
				return _sharedDataHelper.isready();
			}

			protected void onPostExecute(Boolean areSuccess) {
				super.onPostExecute(areSuccess);
				// Written in onPostExecute, after the background load; checkIntegrety reads it in
				// every public request.
				_isInitialized = areSuccess;
				if (_isInitialized) {
					startDemoChecker();
				}

				if (onConnectionHelperInitializedListener != null)
					onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
				else if (_onConnectionHelperInitializedListener != null)
					_onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
			};

		}.submit();
	}

	/**
	 * Demo mode applies only when ConnectionGlobals.APPLICATION_LICENCE_TYPE is non-empty and none
	 * of the certificate's licence SKUs equals any of its entries. For example, SKUs [a, b]
	 * against types [c] leave isDemo true and start the checker at once, while SKUs [a] against
	 * types [a, c] do not.
	 */
	private void startDemoChecker() {
		if (!ConnectionGlobals.APPLICATION_LICENCE_TYPE.isEmpty()) {
			boolean isDemo = true;
			List<String> listApplicationLicences = _sharedDataHelper.getApplicationLicences();
			for (String appLicence : listApplicationLicences) {
				for (String appType : ConnectionGlobals.APPLICATION_LICENCE_TYPE) {
					if (appLicence.equals(appType)) {
						isDemo = false;
					}
				}

			}
			if (isDemo) {
				triggerDemoChecker(true);
			}
		}
	}

	/**
	 * Posts a runnable that notifies the demo listener and reschedules itself forever. With the
	 * interval starting at 300001 ms, the first run is immediate and sets it to 300000. Later runs
	 * follow after 300000 ms (setting 120000), then after 120000 ms (setting 60000), and then
	 * every 60000 ms, since no branch changes 60000.
	 */
	private void triggerDemoChecker(boolean immediatly) {
		long time = 0;
		if (!immediatly) {
			time = sDemoCheckerDisplayTime;
		}
		sHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				if (sDemoCheckerDisplayTime > 5 * 60 * 1000) {
					sDemoCheckerDisplayTime = 5 * 60 * 1000;
				} else if (sDemoCheckerDisplayTime == 5 * 60 * 1000) {
					sDemoCheckerDisplayTime = 2 * 60 * 1000;
				} else if (sDemoCheckerDisplayTime == 2 * 60 * 1000) {
					sDemoCheckerDisplayTime = 1 * 60 * 1000;
				}

				// The listener is read on each run, so setting or clearing it later takes effect
				// at the next tick.
				if (_demoListener != null) {
					_demoListener.onDemoEnabled();
				}

				triggerDemoChecker(false);
			}
		}, time);

	}

	/**
	 * Check if ConnectionHelper class is initialized. This getter allow checking if {@link ConnectionHelper#initialize}
	 * has been called successfully
	 * 
	 * @return true if ConnectionHelper is initialized, false otherwise.
	 */
	public boolean isInitialized() {
		return _isInitialized;
	}

	public final void setDemoListener(DemoListener demoListener) {
		_demoListener = demoListener;
	}

	/**
	 * Sets the Listener that will be notified of the completion of the ConnectionHelper initialization
	 * 
	 * @param onConnectionHelperInitializedListener
	 *            : a onConnectionHelperInitializedListener callback, that will be call when initialization has
	 *            completed.
	 */
	public void setOnConnectionHelperInitializedListener(
		OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
		_onConnectionHelperInitializedListener = onConnectionHelperInitializedListener;
	}

	/**
	 * Returns the Listener that will be notified of the completion of the ConnectionHelper initialization
	 * 
	 * @return the onConnectionHelperInitialized Listener
	 */
	public OnConnectionHelperInitializedListener getConnectionHelperInitializedListener() {
		return _onConnectionHelperInitializedListener;
	}

	/**
	 * Sets the Listener that will be notified of the completion of the ConnectionHelper connection
	 * 
	 * @param connectionEstablishedListener
	 *            : a onConnectionEstablishedListener callback, that will be call when connect method has completed.
	 */
	public void setOnConnectionEstablishedListener(OnConnectionEstablishedListener connectionEstablishedListener) {
		_connectionEstablishedListener = connectionEstablishedListener;
	}

	/**
	 * Has no effect: the given listener is not stored.
	 * 
	 * @param onRequestSentListener
	 */
	public void setOnRequestSentListener(OnRequestSentListener onRequestSentListener) {
	}

    /**
     * Throws ConnectionHelperNotInitializedException before initialisation; afterwards returns the
     * type chosen from the certificate's decrypted portal field.
     */
    public final ConnectionGlobals.AFDPPortalType getPortalType() {
	    checkIntegrety();
	    return _sharedDataHelper.getPortal();
    }

	public ConnectionErrorFactory getErrorFactory() {
		return _errorFactory;
	}

	/**
	 * Collects the device facts sent as "deviceInformation" by connect, requestSetupMetadata,
	 * getStoreModel and subscribeToNotifications. Screen size is width by height in pixels, for
	 * example "1080x1920". appVersion and appBuild are left out when the package info cannot be
	 * read.
	 */
	private HashMap<String, String> getDeviceInformations() {
		// Get device pixel width and height
		WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int height = metrics.heightPixels;
		int width = metrics.widthPixels;

		String screenSize = "" + width + "x" + height;

		// Get Application Version Name
		PackageInfo pInfo = null;

		try {
			pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		HashMap<String, String> postData = new HashMap<String, String>();

		// Add Device informations
		postData.put("os", "Android");
		postData.put("version", Build.VERSION.RELEASE);
		postData.put("modele", Build.MODEL);
		postData.put("screenSize", screenSize);
		// The stored "true" or "false" from subscribeToNotifications, defaulting to "false" until
		// it has run once.
		postData.put("newsstand_compatible", loadFromSharedPreferences(NEWSSTAND_COMPATIBLE_PREF_KEY, "false"));

		// Add Application Version Informations
		if (pInfo != null) {
			postData.put("appVersion", pInfo.versionName);
			postData.put("appBuild", "" + pInfo.versionCode);
		}

		return postData;
	}

	/**
	 * Return the sessionId if an AFDP server connection has been made, null otherwise.
	 * 
	 * @return the current session identifier.
	 */
	public String getSessionId() {
		return _userData.getUserSessionToken();
	}

	/**
	 * Return the current user datas
	 * 
	 * @return the {@link com.ralvavan.dp.connection.UserData}
	 */
	public UserData getUserData() {
		return _userData;
	}

	/**
	 * Keeps whatever connection kind is already stored; the three-argument overload below also
	 * replaces the kind.
	 */
	public void saveUser(String email, String password) {
		_userData.setUserMail(email);
		_userData.setPassword(password);

		_userData.save(_context);
	}

	public void saveUser(String email, String password, AccountConnectionType accountConnectionType) {
		_userData.setUserMail(email);
		_userData.setPassword(password);
		_userData.setAccountConnectionType(accountConnectionType);

		_userData.save(_context);
	}

	public void resetUserData() {
		_userData.reset(_context);
	}

	public boolean isLinked() {
		return _userData.isLinked();
	}

	public String getLinkedLogin() {
		return _userData.getUserMail();
	}

	public String getMD5LinkedLogin() {
		return _userData.getCryptedMail();
	}

	public String getLinkedPassword() {
		return _userData.getPassword();
	}

	public AccountConnectionType getLinkedAccountConnectionType() {
		return _userData.getAccountConnectionType();
	}

	/**
	 * A null or empty token counts as no session, which sends the next session request through a
	 * connect in executeSessionTask.
	 */
	public boolean hasSessionOpen() {
		return !TextUtils.isEmpty(_userData.getUserSessionToken());
	}

	/**
	 * Setting the token to "" makes hasSessionOpen false, so the next session request starts a
	 * fresh connect.
	 */
	public void closeSession() {
		_userData.setUserSessionToken("");
	}

	/**
	 * Return if the current user of the application is Tester or not.
	 * 
	 * @return true if the current user of the application is Tester.
	 */
	public boolean isTester() {

		return _isTester;
	}

	/**
	 * Retrieve the Education Data store in the configuration file. Don't use it directly use getEducationOption instead.
	 * 
	 * @return Education Data
	 */
	public EducationData getEducationData() {
		return _applicationSettings.getEducationData();
	}

	public AnnotationData getAnnotationData() {
		return _applicationSettings.getAnnotationData();
	}

	/**
	 * Called first by almost every public request method, so those throw synchronously before
	 * initialisation instead of reporting through their listener.
	 */
	private void checkIntegrety() {
		if (!_isInitialized) {
			throw new ConnectionHelperNotInitializedException("ConnectionHelper is not initialized.");

		}
	}

	/**
	 * Single gate for session requests. While a connect is running, the task waits in
	 * _pendingRequest. With a session open, or with no network, it is submitted at once and
	 * reports its own failure if any. Otherwise it is queued and a connect starts, with the saved
	 * credentials when linked or with the device id. Java monitors are reentrant, so connect's own
	 * synchronized block on this lock does not block.
	 */
	private void executeSessionTask(AsyncDPRequestTask connectionRequestTask) {
		synchronized (_connectionInProgressLock) {

			if (_isConnectionInProgress) {

				_pendingRequest.add(connectionRequestTask);

			} else {

                if (hasSessionOpen() || !Internet.checkInternetConnection(_context)) {
                    connectionRequestTask.submit();

                } else {
                    _pendingRequest.add(connectionRequestTask);

                    if (isLinked()) {
                        connect(_userData.getUserMail(), _userData.getPassword(), null, true);
                    } else {
                        connect(null, null, null, true);
                    }
                }
			}
		}
	}

	/**
	 * Limit on attempts in one connect chain, counted by _connectionRetryCount; with retry on, a
	 * failing chain makes three attempts in all.
	 */
	private static final int CONNECTION_MAX_RETRY = 3;

	/**
	 * Connect to the web portal with the current user. If the current user isn't found, try to connect with
	 * the DeviceID.
	 * 
	 * @param connectionEstablishedListener
	 *            a {@link com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener} to listen the response
	 *            of the connection.
	 */
	public void connect(OnConnectionEstablishedListener connectionEstablishedListener) {
		// Try to get user datas in the shared preferences
		checkIntegrety();
		// Without network, the listener (or the stored one when it is null) gets NoConnectionError
		// at once and no request is made. Otherwise a linked user reconnects with the saved
		// credentials and an unlinked one with the device id.
		if (Internet.checkInternetConnection(_context)) {
			if (isLinked()) {
				connectSavedUser(connectionEstablishedListener);
			} else {
				connectWithDeviceID(connectionEstablishedListener);
			}
		} else {
			if (connectionEstablishedListener != null) {
				connectionEstablishedListener.onConnectionEtablished(_errorFactory
					.getError(ConnectionErrorType.NoConnectionError));
			} else {
				if (_connectionEstablishedListener != null) {
					_connectionEstablishedListener.onConnectionEtablished(_errorFactory
						.getError(ConnectionErrorType.NoConnectionError));
				}
			}
		}
	}

	/**
	 * Connect to the web portal with specified datas.
	 * 
	 * @param userMail
	 *            the user email address entered by the user.
	 * @param password
	 *            the user password entered by the user.
	 * @param connectionEstablishedListener
	 *            a {@link com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener} to listen the response
	 *            of the connection.
	 */

	public void connectWithUser(String userMail, String password,
		OnConnectionEstablishedListener connectionEstablishedListener) {
		connectWithUser(userMail, password, AccountConnectionType.AvePublishingType, connectionEstablishedListener);
	}

	/**
	 * Connect to the web portal with specified datas.
	 * 
	 * @param userMail
	 *            the user email address entered by the user.
	 * @param password
	 *            the user password entered by the user.
	 * @param connectionEstablishedListener
	 *            a {@link com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener} to listen the response
	 *            of the connection.
	 */

	public void connectWithUser(String userMail, String password, AccountConnectionType accountConnectionType,
		OnConnectionEstablishedListener connectionEstablishedListener) {
		// Try to get user datas in the shared preferences
		checkIntegrety();
		// Requires a non-empty mail plus either a password or the FacebookType kind. A mail with
		// an empty password passes only with FacebookType. An empty mail, or an empty password
		// with AvePublishingType, reports BadParameterError synchronously. The check runs even
		// when a session is already open.
		if (!TextUtils.isEmpty(userMail)
			&& (!TextUtils.isEmpty(password) || (accountConnectionType != null && accountConnectionType
				.equals(AccountConnectionType.FacebookType)))) {
			// Connect to the web server with the specified datas
			connect(userMail, password, accountConnectionType, connectionEstablishedListener, true);
		} else {
			if (connectionEstablishedListener != null) {
				connectionEstablishedListener.onConnectionEtablished(_errorFactory
					.getError(ConnectionErrorType.BadParameterError));
			} else {
				if (_connectionEstablishedListener != null) {
					_connectionEstablishedListener.onConnectionEtablished(_errorFactory
						.getError(ConnectionErrorType.BadParameterError));
				}
			}
		}
	}

	/**
	 * With a session already open, only setup metadata is fetched instead of a new connect.
	 * Without a link and without a session it reports UserNotFoundError; connect calls this method
	 * only when isLinked is true.
	 */
	private void connectSavedUser(OnConnectionEstablishedListener connectionEstablishedListener) {
		checkIntegrety();
		if (isLinked()) {
			if (!hasSessionOpen()) {
				// Connect to the web server with the saved datas
				connectWithUser(_userData.getUserMail(), _userData.getPassword(),
					_userData.getAccountConnectionType(), connectionEstablishedListener);
			} else {
				requestSetupMetadata(connectionEstablishedListener);
			}
		} else if (hasSessionOpen()) {
			requestSetupMetadata(connectionEstablishedListener);
		} else {
			if (connectionEstablishedListener != null) {
				connectionEstablishedListener.onConnectionEtablished(_errorFactory
					.getError(ConnectionErrorType.UserNotFoundError));
			} else {
				if (_connectionEstablishedListener != null) {
					_connectionEstablishedListener.onConnectionEtablished(_errorFactory
						.getError(ConnectionErrorType.UserNotFoundError));
				}
			}
		}
	}

	/**
	 * Opens a device-id session only when none exists; otherwise it refreshes setup metadata
	 * through requestSetupMetadata.
	 */
	private void connectWithDeviceID(OnConnectionEstablishedListener connectionEstablishedListener) {
		checkIntegrety();
		if (!hasSessionOpen()) {
			// Connect to the web server without user datas
			connect(null, null, connectionEstablishedListener, true);
		} else {
			requestSetupMetadata(connectionEstablishedListener);
		}
	}

	/**
	 * Connect to the web portal with specified datas, it can be used for reconnect the current user if it has
	 * been disconnected.
	 * 
	 * @param email
	 *            the user email address.
	 * @param password
	 *            the user password.
	 * @param connectionEstablishedListener
	 *            a onConnectionEstablishedListener callback, that will be call when connect method has completed.
	 * @param reConnect
	 *            true if want to retry the connection when it fails
	 */

	public void connect(String email, String password,
		final OnConnectionEstablishedListener connectionEstablishedListener, final boolean reConnect) {
		connect(email, password, AccountConnectionType.AvePublishingType, connectionEstablishedListener, reConnect);
	}

	/**
	 * Marks a connection as in progress, so executeSessionTask queues meanwhile, then sends a
	 * "hello" request that needs no session. The request carries the device id under three keys,
	 * the device information, the connection type and any credentials given. The callback handles
	 * success, retries and the queue drain. accountConnectionType must not be null, since its key
	 * is read unconditionally.
	 */
	public void connect(final String email, final String password, final AccountConnectionType accountConnectionType,
		final OnConnectionEstablishedListener connectionEstablishedListener, final boolean reConnect) {
		checkIntegrety();

		synchronized (_connectionInProgressLock) {
			_isConnectionInProgress = true;
		}

		// Counts this attempt; the callback retries only while the count stays below
		// CONNECTION_MAX_RETRY.
		_connectionRetryCount++;
		String openDeviceID = getOpenUDID(_context);

		HashMap<String, Object> postData = new HashMap<String, Object>();
		// Connect has no mapRequest entry, so the pattern is set here. While no session is open,
		// doInBackground sends this map without adding anything to it.
		postData.put("pattern", "hello");
		postData.put("openUDID", openDeviceID);
		postData.put("uid", openDeviceID);
		postData.put("legacyUDID", "legacy_" + openDeviceID);
		postData.put("deviceInformation", getDeviceInformations());
		postData.put("connectionType", accountConnectionType.getConnectionTypeKey());

		if (email != null)
			postData.put("email", email);
		if (password != null)
			postData.put("password", password);

		RequestCallback connectionCallback = new RequestCallback() {
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				boolean reconnectionStarted = false;

				// Even on a server NoError, the answer is turned into BadApplicationError when its
				// applicationBundleId differs from the package name (or from a non-empty
				// PACKAGE_DEBUG). The token and user below are stored whatever this check finds.
				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {

					ConnectionErrorType errorType = ConnectionErrorType.NoError;
					HashMap<String, Object> dataMap = connectionResponse.getDataMap();
					{
						Context context = _context;
						String packageName = context.getPackageName();
						if (!TextUtils.isEmpty(PACKAGE_DEBUG)) {
							packageName = PACKAGE_DEBUG;

						}

						if (!(dataMap.get("applicationBundleId").equals(packageName))) {
							errorType = ConnectionErrorType.BadApplicationError;
						}
					}

					// A "metadata" value is stored through toString, so a non-string value is kept
					// as its text form. Application settings are read only when they arrive as a
					// map.
					if (dataMap.containsKey("metadata")) {
						String metadataValue = dataMap.get("metadata").toString();
						_userData.setMetadatas(metadataValue);
					}

					if (dataMap.containsKey("applicationSettings")
						&& dataMap.get("applicationSettings") instanceof Map) {
						Map<?, ?> applicationSettings = (Map<?, ?>) dataMap.get("applicationSettings");
						_applicationSettings.setMetaData((String) applicationSettings.get("metadata"));
					}
					// Unboxed without a check, so a successful answer must carry a boolean
					// "tester" field.
					_isTester = (Boolean) dataMap.get("tester");
					String sessionToken = (String) dataMap.get("token");
					_userData.setUserSessionToken(sessionToken);
					// Saves the credentials and kind of this attempt, so that later reconnects in
					// executeSessionTask use them; a device-id connect passes null for both.
					saveUser(email, password, accountConnectionType);

					if (LOG_ENABLE)
						Log.i("DPConnect", "Connected to the publishing portal : " + _sharedDataHelper._portalType
							+ " (testDevice=" + _isTester + ")");

					// The final error is rebuilt from errorType: NoError when the bundle id
					// matched, BadApplicationError otherwise.
					connectionResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
						errorType));
				}

				// A bad login for a linked user resets the saved user and calls connect(null),
				// which picks its path from isLinked. That call carries no caller listener, so its
				// outcome reaches only the stored listener. Other failures retry with the same
				// arguments while reConnect is set and the count is below CONNECTION_MAX_RETRY:
				// counts 1 and 2 retry, and count 3 ends the chain.
				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.BadLoginError
					&& _userData.isLinked()) {
					reconnectionStarted = true;
					_userData.reset(_context);
					connect(null);
				} else if (reConnect && connectionResponse.getConnectionError().getType() != ConnectionErrorType.NoError
					&& _connectionRetryCount < CONNECTION_MAX_RETRY) {
					reconnectionStarted = true;
					connect(email, password, accountConnectionType, connectionEstablishedListener, true);
				}

				// Only the last attempt of a chain releases the in-progress flag, submits every
				// queued task and then notifies. Queued tasks therefore start after the token from
				// this chain has been stored. They are submitted even when the chain failed, and
				// each then meets the missing session itself.
				if (!reconnectionStarted) {
					_connectionRetryCount = 0;

					synchronized (_connectionInProgressLock) {
						_isConnectionInProgress = false;

						for (AsyncDPRequestTask task : _pendingRequest) {
							task.submit();
						}

						_pendingRequest.clear();
					}

					if (connectionEstablishedListener != null) {
						connectionEstablishedListener.onConnectionEtablished(connectionResponse.getConnectionError());
					} else {
						if (_connectionEstablishedListener != null) {
							_connectionEstablishedListener.onConnectionEtablished(connectionResponse
								.getConnectionError());
						}
					}
				}

			}
		};

		// Submitted directly rather than through executeSessionTask, because that gate would queue
		// it behind the very connection this call has just marked as in progress.
		new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestConnect, postData, null, connectionCallback)
			.submit();
	}

	/**
	 * Build and return the complete URL corresponding of the specified request and specified data.
	 * 
	 * @param connectionRequestType
	 *            the kind of web service to call.
	 * @param postDataMap
	 *            the datas to send to the web service.
	 * @return the complete URL (in GET method) corresponding of the specified request and specified data.
	 */
	public String buildURLRequest(AFDPConnectionRequest connectionRequestType, HashMap<String, Object> postDataMap) {
		// Runs a task in URL-only mode, which performs every encoding step without sending, then
		// blocks on get() for the result. Returns null if the wait is interrupted or fails; only
		// tasks that reach the send step carry a URL.
		String urlRequest = null;
		checkIntegrety();
		AsyncDPRequestTask connectionRequestTask = new AsyncDPRequestTask(connectionRequestType, postDataMap, null, null);
		connectionRequestTask.setOnlyBuildURL(true);

		connectionRequestTask.submit();

		try {
			ConnectionResponse connectionResponse = connectionRequestTask.get();

			urlRequest = connectionResponse.getURLRequest();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return urlRequest;
	}

	public void createAccountWithUser(final String email, final String password, final boolean checkMail,
		final OnAccountCreationListener accountCreationListener) {
		createAccountWithUser(email, password, null, checkMail, accountCreationListener);
	}

	public void createAccountWithUser(final String email, final String password, final AccountConnectionType type,
		final boolean checkMail, final OnAccountCreationListener accountCreationListener) {
		createAccountWithUser(email, password, type, null, checkMail, accountCreationListener);
	}

	/**
	 * With checkMail, the mail must pass WebUtils.validateEmail; otherwise it need only be
	 * non-empty. A password is required unless the type is FacebookType. A failed check reaches
	 * the listener later through sHandler rather than during this call. Metadatas travel as a
	 * nested map, serialised with the rest of the post data by Gson in encodeStringWithInfo.
	 */
	public void createAccountWithUser(final String email, final String password, final AccountConnectionType type,
		final Map<String, Object> metadatas, final boolean checkMail, final OnAccountCreationListener accountCreationListener) {

		checkIntegrety();

		boolean validateEmail;
		if (checkMail) {
			validateEmail = WebUtils.validateEmail(email);
		} else {
			validateEmail = !TextUtils.isEmpty(email);
		}

		if (!validateEmail || (TextUtils.isEmpty(password) && !(type != null && AccountConnectionType.FacebookType.equals(type)))) {
			sHandler.post(new Runnable() {

				@Override
				public void run() {
					if (accountCreationListener != null) {
						accountCreationListener.onAccountCreationFinished(_errorFactory
							.getError(ConnectionErrorType.BadParameterError));
					}
				}
			});
		}
		else {

			HashMap<String, Object> postDataMap = new HashMap<String, Object>();
			postDataMap.put("email", email);
			postDataMap.put("connectionType",
				type != null ? type.getConnectionTypeKey() : AccountConnectionType.AvePublishingType
					.getConnectionTypeKey());
			
			if(metadatas != null){
				postDataMap.put("metadatas", metadatas);
			}
			
			// Omitted when empty, which the validation above allows only for FacebookType.
			if (!TextUtils.isEmpty(password)) {
				postDataMap.put("password", password);
			}

			RequestCallback accountCreationCallback = new RequestCallback() {
				@Override
				public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
					if (accountCreationListener != null) {
						accountCreationListener.onAccountCreationFinished(connectionResponse.getConnectionError());
					}
				}
			};

			// Account creation is not a session request, so doInBackground sends it without a
			// session. executeSessionTask may still queue it behind a device-id connect when no
			// session is open and the network is up.
			executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount,
				postDataMap, null, accountCreationCallback));
		}
	}

	public void lookupUser(final String email, final LookUpAccountListener lookUpAccountListener) {
		lookupUser(email, null, lookUpAccountListener);
	}

	public void lookupUser(final String email, AccountConnectionType type, final LookUpAccountListener lookUpAccountListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("email", email);
		postDataMap.put("connectionType", type != null ? type
			.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

		RequestCallback lookUpAccountCallback = new RequestCallback() {
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				if (lookUpAccountListener != null) {
					lookUpAccountListener.onLookUpAccountFinished(connectionResponse.getConnectionError());
				}
			}
		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLookUp, postDataMap, null,
			lookUpAccountCallback));
	}

	/**
	 * Add a free issue to the current user account.
	 * 
	 * @param issueId
	 *            the identifier of the free issue to add.
	 * @param connectionListener
	 *            a {@link com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener} to listen the response of the
	 *            Adding free issue attempt.
	 */
	public void addFreeIssueToCurrentAccount(String issueId, OnIssueAddedListener connectionListener) {
		addIssueToCurrentAccount(issueId, null, null, null, false, connectionListener);
	}

	public void addIssueToCurrentAccount(final String issueId, final String receipt, final String signature,
		final String version, boolean sandbox, final OnIssueAddedListener onIssueAddedListener) {

		checkIntegrety();

		if (LOG_ENABLE) {
			Log.e(LOG_TAG, "issueId:" + issueId);
			Log.e(LOG_TAG, "receipt:" + receipt);
			Log.e(LOG_TAG, "signature:" + signature);
			Log.e(LOG_TAG, "MARKET_TYPE_ID:" + ConnectionGlobals.MARKET_TYPE_ID);
		}

		// buildFinalReceipt returns "" when receipt and signature are both empty, as in
		// addFreeIssueToCurrentAccount, and otherwise a JSON object with their Base64 forms.
		String postReceipt = _sharedDataHelper.buildFinalReceipt(receipt, signature, version, sandbox);

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();

		postDataMap.put("issueId", issueId);
		postDataMap.put("receipt", postReceipt);

		// tagInfo carries the id through the task, so the callback reports the issue that was
		// asked for.
		tagInfoMap.put("issueId", issueId);

		RequestCallback addIssueCallback = new RequestCallback() {
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				if (onIssueAddedListener != null) {
					String sentIssueId = ((String) tagInfo.get("issueId"));
					onIssueAddedListener.onIssueAdded(sentIssueId, connectionResponse.getConnectionError(), null);
				}
			}

		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, postDataMap,
			tagInfoMap, addIssueCallback));
	}

	/**
	 * Add an issue selected with a subscription to the current user account.
	 * 
	 * @param issueId
	 *            the identifier of the issue to add.
	 * @param onIssueAddedListener
	 *            a {@link com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener} to listen the response of the
	 *            Adding issue attempt.
	 */
	public void addSelectedIssueToCurrentAccount(final String issueId, final OnIssueAddedListener onIssueAddedListener) {
		checkIntegrety();
		if (LOG_ENABLE) {
			Log.e(LOG_TAG, "issueId:" + issueId);
			Log.e(LOG_TAG, "MARKET_TYPE_ID:" + ConnectionGlobals.MARKET_TYPE_ID);
		}
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();

		postDataMap.put("issueId", issueId);
		postDataMap.put("receipt", null);

		tagInfoMap.put("issueId", issueId);

		RequestCallback addIssueCallback = new RequestCallback() {
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				if (onIssueAddedListener != null) {
					String retrieveIssueId = (String) tagInfo.get("issueId");
					onIssueAddedListener.onIssueAdded(retrieveIssueId, connectionResponse.getConnectionError(), null);
				}
			}
		};

		executeSessionTask(new AsyncDPRequestTask(
			AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, postDataMap, tagInfoMap,
			addIssueCallback));
	}

	/**
	 * Get the source information of the specified issue id.
	 * 
	 * @param issueId
	 *            the identifier of the issue to get source information.
	 * @param kind
	 *            the kind of the requires source (DEFAULT, or MULTIPART)
	 * @param alternativeMedia
	 *            the alternative media to use
	 * @param sourceIssueListener
	 *            a {@link com.ralvavan.dp.connection.listener.issue.SourceIssueListener} to listen the response of the download source information attempt.
	 */
	@Deprecated
	public void getSourceForIssue(String issueId, String kind, HashMap<String, Object> alternativeMedia,
		final SourceIssueListener sourceIssueListener) {
		checkIntegrety();
		// Screen class and density come from the static caches filled by getDeviceSizeType and
		// getDeviceDensity, so they are computed once per process.
		String screenSize = ConnectionHelper.getDeviceSizeType(_context);
		String screenDensity = ConnectionHelper.getDeviceDensity(_context);

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		postDataMap.put("issueId", issueId);
		postDataMap.put("screenSize", screenSize);
		postDataMap.put("screenDensity", screenDensity);
		// A null kind becomes DEFAULT.
		postDataMap.put("kind", kind == null ? ISSUE_KIND_DEFAULT : kind);
		if (alternativeMedia != null) {
			postDataMap.put("alternativeMedia", alternativeMedia);
		}
		RequestCallback downloadSourceCallback = new RequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				List<ZavePart> zaveParts = null;
				String sourceUrl = "";
				String issueId = "";
				String sourceId = "";
				String sourceKind = ISSUE_KIND_DEFAULT;
				HashMap<String, Object> dataMap = connectionResponse.getDataMap();

				// The source id is the MD5 hash of applicationId, issueId and the answer's hash
				// concatenated in that order. On failure the listener gets empty strings, the
				// default kind and null parts.
				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError && dataMap != null) {
					issueId = (String) tagInfo.get("issueId");
					String sourceToken = (String) dataMap.get("hash");
					String applicationId = (String) dataMap.get("applicationId");

                    sourceUrl = (String) dataMap.get("source");
					sourceKind = CollectionsUtils.optStringFromMap(dataMap, "kind", ISSUE_KIND_DEFAULT);
					// Parts are built from the "resources" list. When that list yields parts, a
					// first part made from the top-level answer is inserted at index 0, so the
					// list always starts with it; without resources the listener gets null.
					zaveParts = ZavePart.createZaveParts(CollectionsUtils.optHashMapListFromMap(dataMap, "resources", null));
					if(zaveParts != null) {
						zaveParts.add(0, ZavePart.createFirstZavePart(dataMap));
					}

					if (LOG_ENABLE) {
						Log.v(LOG_TAG, "getSourceForIssue() => applicationId : " + applicationId + ", issueId : "
							+ issueId + ", hash : " + sourceToken);
					}
					sourceId = MD5.getHashString(applicationId + issueId + sourceToken);
				}
				if (sourceIssueListener != null) {
					sourceIssueListener.onIssueSourceFinished(issueId, sourceUrl, sourceId, sourceKind, connectionResponse.getConnectionError(), zaveParts);
				}
			}
		};

		// The same map serves as post data and tag info. doInBackground's session snapshot and
		// request fields therefore also go to the server, and the callback can read "issueId"
		// back.
		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, postDataMap,
			postDataMap, downloadSourceCallback));
	}

	/**
	 * Link the current user with a specified user account.
	 * 
	 * @param email
	 *            the user secondary account to link with the current user.
	 * @param password
	 *            the password of the user secondary account to link with the current user.
	 * @param linkListener
	 *            a {@link com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener} to listen the response of the link attempt.
	 */
	public void linkDeviceWithUser(final String email, final String password,
		final OnAccountLinkedListener linkListener) {
		linkDeviceWithUser(email, password, AccountConnectionType.AvePublishingType, linkListener);
	}

    /**
     * The password is sent only when non-empty. accountConnectionType must be non-null here,
     * unlike unlinkDeviceWithUser, which defaults it.
     */
    public void linkDeviceWithUser(final String email, final String password, final AccountConnectionType accountConnectionType,
                                   final OnAccountLinkedListener linkListener) {
        checkIntegrety();
       	HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("email", email);
        postDataMap.put("connectionType", accountConnectionType.getConnectionTypeKey());

        if(!TextUtils.isEmpty(password)) {
            postDataMap.put("password", password);
        }

		RequestCallback linkAccountCallback = new RequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				
				HashMap<String, Object> dataMap = connectionResponse.getDataMap();
				
				// Metadata from the answer is stored even when the link failed, as long as it is a
				// String. Credentials and kind are saved only on success.
				if (dataMap != null && dataMap.get("metadata") != null 
					&& dataMap.get("metadata") instanceof String) {
					
					String metadata = (String) dataMap.get("metadata");
					getUserData().setMetadatas(metadata);
				}

				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
					saveUser(email, password, accountConnectionType);
				}
				if (linkListener != null) {
					linkListener.onAccountLinked(connectionResponse.getConnectionError());
				}
			}
		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLink, postDataMap, null,
			linkAccountCallback));
	}

	/**
	 * Unlink the current user with a specified user account.
	 * 
	 * @param email
	 *            the user secondary account to unlink with the current user.
	 * @param password
	 *            the password of the user secondary account to unlink with the current user.
	 * @param unlinkAccountListener
	 *            a {@link com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener} to listen the response of the unlink attempt.
	 */
	public void unlinkDeviceWithUser(final String email, final String password,
		final OnAccountUnlinkedListener unlinkAccountListener) {
		unlinkDeviceWithUser(email, password, null, unlinkAccountListener);
	}

    /**
     * A null kind defaults to AvePublishingType, and an empty password is left out.
     */
    public void unlinkDeviceWithUser(final String email, final String password, final AccountConnectionType accountConnectionType, final OnAccountUnlinkedListener unlinkAccountListener) {
        checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("email", email);
		postDataMap.put("connectionType", accountConnectionType != null ? accountConnectionType
				.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

		if (!TextUtils.isEmpty(password)) {
			postDataMap.put("password", password);
		}

		RequestCallback unlinkAccountCallback = new RequestCallback() {
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {

				// On success the saved user is reset, a token from the answer replaces the session
				// when present, and the reset user is saved back.
				if (connectionResponse.getConnectionError().getType().equals(ConnectionErrorType.NoError)) {

					resetUserData();
					String token = CollectionsUtils.optStringFromMap(connectionResponse.getDataMap(), "token", null);
					if (token != null) {
						_userData.setUserSessionToken(token);
					}
					saveUser(_userData.getUserMail(), _userData.getPassword());
				}

				if (unlinkAccountListener != null) {
					unlinkAccountListener.onAccountUnlinked(connectionResponse.getConnectionError());
				}
			}
		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUnlink, postDataMap, null,
			unlinkAccountCallback));
	}

	/**
	 * Builds a JSON array of titles by hand; titles x and y give ["x", "y"]. An empty or null list
	 * sends a fixed one-element filter instead. The newsstand flag is stored before
	 * getDeviceInformations runs, so this same request already reports the new value.
	 */
	public void subscribeToNotifications(String deviceToken, List<String> titles,
        final OnNotificationSubscribedListener onNotificationSubscribedListener) {
        checkIntegrety();
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        String titleFilter = "[";
        if (titles != null && !titles.isEmpty()) {
            for (int i = 0; i < titles.size(); i++) {
                titleFilter += "\"" + titles.get(i) + "\"";
                if (i < titles.size() - 1) {
                    titleFilter += ", ";
                }
            }

            titleFilter += "]";
            saveToSharedPreference(NEWSSTAND_COMPATIBLE_PREF_KEY, "true");
        } else {
            titleFilter = "[\"_title_filter_!NONE!\"]";
            saveToSharedPreference(NEWSSTAND_COMPATIBLE_PREF_KEY, "false");
        }
        postDataMap.put("titles", titleFilter);
        postDataMap.put("notificationToken", deviceToken);
        postDataMap.put("deviceInformation", getDeviceInformations());

        RequestCallback subscribeNotificationsCallback = new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
                if (onNotificationSubscribedListener != null) {
                    onNotificationSubscribedListener.onNotificationSubscribed(connectionResponse.getConnectionError());
                }

            }
        };

        executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNotificationSubscribe, postDataMap,
            null, subscribeNotificationsCallback));
    }

    public void updateNotificationsLocation(Location location, final OnNotificationUpdateListener onNotificationUpdateListener) {
        checkIntegrety();
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        // A null location sends empty strings for both coordinates.
        if(location != null) {
            postDataMap.put("long", location.getLongitude());
            postDataMap.put("lat", location.getLatitude());
        } else {
            postDataMap.put("long", "");
            postDataMap.put("lat", "");
        }

        RequestCallback updateNotificationsLocationCallback = new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
                if (onNotificationUpdateListener != null) {
                    onNotificationUpdateListener.onNotificationUpdate(connectionResponse.getConnectionError());
                }
            }
        };

        executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationLocation, postDataMap, null, updateNotificationsLocationCallback));
    }

    /**
     * The channel list is sent as is; Gson serialises it in encodeStringWithInfo.
     */
    public void updateNotificationsChannels(List<String> channels, final OnNotificationSubscribedListener onNotificationSubscribedListener) {
        checkIntegrety();
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("channels", channels);

        RequestCallback updateNotificationsChannelsCallback = new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
                if (onNotificationSubscribedListener != null) {
                    onNotificationSubscribedListener.onNotificationSubscribed(connectionResponse.getConnectionError());
                }

            }
        };

        executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationChannels, postDataMap, null, updateNotificationsChannelsCallback));
    }

    public void unsubscribeToNotifications(final OnNotificationUnsubscribedListener onNotificationUnsubscribedListener) {
        checkIntegrety();
        // Sends nothing beyond the fields doInBackground adds.
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        RequestCallback unsubscribeNotificationsCallback = new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
                if (onNotificationUnsubscribedListener != null) {
                    onNotificationUnsubscribedListener.onNotificationUnsubscribed(connectionResponse.getConnectionError());
                }

            }
        };

        executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNotificationUnsubscribe, postDataMap,
            null, unsubscribeNotificationsCallback));
    }

    public void getAllCategories(final AllCategoriesListener allCategoriesListener) {
        checkIntegrety();

        // Each element of "categories" wraps its data under "category". A missing wrapper yields a
        // CategoryInfo built from an empty map, and a failed request yields an empty list with the
        // error.
        RequestCallback allCategoriesCallback = new RequestCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
                List<CategoryInfo> categoryInfos = new ArrayList<CategoryInfo>();
                if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    List<HashMap<String, Object>> categoriesList = CollectionsUtils.optHashMapListFromMap(connectionResponse.getDataMap(),
                            "categories", new ArrayList<HashMap<String, Object>>());

                    for (HashMap<String, Object> categoryMap : categoriesList) {
                        categoryInfos.add(new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryMap, "category",
                                new HashMap<String, Object>())));
                    }
                }
                if (allCategoriesListener != null) {
                    allCategoriesListener.onAllCategoriesFinished(categoryInfos, connectionResponse.getConnectionError());
                }
            }
        };

        // Null post data and tag info become empty maps in the task constructor.
        executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCategories, null, null, allCategoriesCallback));
    }

    /**
	 * Get the issues for the specified category id.
	 * 
	 * @param categoryId
	 *            the category id to get.
	 * @param offset
	 *            the pagination offset.
	 * @param limit
	 *            the number of issues to get, ignored if not positive.
	 * @param getCategories
	 *            the data should the category information and categories in which this category falls.
	 * @param issuesForCategoryListener
	 *            a {@link com.ralvavan.dp.connection.listener.category.IssuesForCategoryListener} to listen the response of the request.
	 */
	public void getIssuesForCategoryWithId(final String categoryId, int offset, int limit, boolean getCategories,
		final IssueAvailability filter, final IssuesForCategoryListener issuesForCategoryListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("categoryId", categoryId);
		postDataMap.put("offset", offset);
		postDataMap.put("getCategories", getCategories);
		postDataMap.put("filter", filter.getFilterCode());

		// A limit of zero or less is omitted, leaving the page size to the server; offset and
		// getCategories are always sent.
		if (limit > 0) {
			postDataMap.put("limit", limit);
		}

		RequestCallback issuesForCategoryCallback = new RequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				List<IssueInfo> issues = new ArrayList<IssueInfo>();
				List<CategoryInfo> categories = new ArrayList<CategoryInfo>();

				// Categories and issues sit under "content", and each list element wraps its data
				// under "category" or "issue". The listener receives the post map as tagInfo, so
				// it can match the answer to categoryId and offset.
				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
					HashMap<String, Object> contentMap = CollectionsUtils.optHashMapFromMap(connectionResponse.getDataMap(), "content", null);
					if (contentMap != null) {
						List<HashMap<String, Object>> categoriesList = CollectionsUtils.optHashMapListFromMap(contentMap,
								"categories", null);
						if (categoriesList != null) {
							for (HashMap<String, Object> categoryMap : categoriesList) {
								categories.add(new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryMap, "category", null)));
							}
						}

						List<HashMap<String, Object>> issuesList = CollectionsUtils.optHashMapListFromMap(contentMap, "issues", null);

						if (issuesList != null) {
							for (HashMap<String, Object> issueMap : issuesList) {
								// Each IssueInfo also receives the package name.
								IssueInfo issueInfo = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueMap, "issue", null), _context.getPackageName());
								issues.add(issueInfo);
							}
						}
					}
				}

				if (issuesForCategoryListener != null) {
					issuesForCategoryListener.onIssuesForCategoriesFinished(issues, categories, tagInfo,
							connectionResponse.getConnectionError());
				}
			}
		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssuesForCategory, postDataMap,
			postDataMap, issuesForCategoryCallback));
	}
	
	/**
	 * Get the list of IssueInfo that corresponding to the specified identifiers list.
	 * 
	 * @param issuesList
	 *            The list of issue id to get.
	 * @param requestLibraryIssues
	 *            the listener in charge of dealing with the provided issues list
	 */
	public void getIssuesById(List<String> issuesList, final IssuesByIdListener requestLibraryIssues) {
		checkIntegrety();
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		
		// Ids are joined with a trailing semicolon, so ["a", "b"] becomes "a;b;". An empty list
		// sends nothing and calls the listener at once, on the caller's thread, with an empty list
		// and NoError.
		String issueIds = "";
		for (String issueId : issuesList) {
			issueIds += issueId + ";";
		}
		
		postDataMap.put("issueIds", issueIds);
		if(TextUtils.isEmpty(issueIds)){
			if(requestLibraryIssues != null)
				requestLibraryIssues.onIssuesByIdFinished(new ArrayList<IssueInfo>(), ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoError));
		} else {
			RequestCallback issuesCallback = new RequestCallback() {
				@SuppressWarnings("unchecked")
				@Override
				public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
					List<IssueInfo> issues = new ArrayList<IssueInfo>();
					if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
						List<HashMap<String, Object>> issuesList = CollectionsUtils.optHashMapListFromMap(connectionResponse.getDataMap(), "issues", null);
						if (issuesList != null) {
							for (HashMap<String, Object> issueMap : issuesList) {
								IssueInfo issueInfo = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueMap, "issue", null), _context.getPackageName());
								issues.add(issueInfo);
							}
						}
					}
					
					if (requestLibraryIssues != null) {
						requestLibraryIssues.onIssuesByIdFinished(issues, connectionResponse.getConnectionError());
					}
				}
			};
			
			executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssuesById, postDataMap, postDataMap, issuesCallback));
		}
	}

	/**
	 * Get the title's list of the current account.
	 * 
	 * @param allTitlesListener
	 *            a {@link com.ralvavan.dp.connection.listener.title.AllTitlesListener} to listen the response of the request.
	 */
    public void getAllTitles(AllTitlesListener allTitlesListener) {
        checkIntegrety();

        // Each "titles" element wraps its data under "title"; a failed request yields an empty
        // list with the error.
        RequestCallback allTitlesCallback = new RequestCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
                ArrayList<TitleInfo> titleInfos = new ArrayList<TitleInfo>();

                if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    List<HashMap<String, Object>> titleMapList = CollectionsUtils.optHashMapListFromMap(connectionResponse.getDataMap(), "titles",
                            new ArrayList<HashMap<String, Object>>());
                    for (HashMap<String, Object> titleMap : titleMapList) {
                        TitleInfo titleInfo = new TitleInfo(CollectionsUtils.optHashMapFromMap(titleMap, "title", new HashMap<String, Object>()), _context.getPackageName());
                        titleInfos.add(titleInfo);
                    }
                }
                if (allTitlesListener != null) {
                    allTitlesListener.onAllTitlesFinished(titleInfos, connectionResponse.getConnectionError());
                }
            }
        };

        executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestTitles, null, null, allTitlesCallback));
    }

	/**
	 * Get the issues for the specified title info id.
	 * 
	 * @param titleInfoId
	 *            id of the title to get issue list.
	 * @param allIssuesListener
	 *            a {@link com.ralvavan.dp.connection.listener.issue.AllIssuesListener} to listen the response of the request.
	 */
	public void getIssuesForTitle(final String titleInfoId, Date timestamp, IssueAvailability filter,
		final AllIssuesListener allIssuesListener) {
		// Start time for the timing log in the callback. The figure is measured from here, so it
		// includes queueing and the network round trip.
		long start = SystemClock.uptimeMillis();
		checkIntegrety();

		// A null timestamp means now. The server receives whole seconds, so 90500 ms becomes 90.
		if (timestamp == null) {
			timestamp = new Date();
		}

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("titleId", titleInfoId);
		postDataMap.put("timestamp", timestamp.getTime() / 1000);
		postDataMap.put("filter", filter.getFilterCode());

		RequestCallback allIssuesCallback = new RequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				// titleId is read back from tagInfo, which is the same map as the post data.
				String titleId = CollectionsUtils.optStringFromMap(tagInfo, "titleId", null);
				ArrayList<IssueInfo> issueInfos = new ArrayList<IssueInfo>();

				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
					// beforeLoop and endLoop bracket only the list extraction; the creation figure
					// covers building the IssueInfo objects. This log is written whatever
					// LOG_ENABLE holds.
					long beforeLoop = SystemClock.uptimeMillis();
					List<HashMap<String, Object>> issueList = CollectionsUtils.optHashMapListFromMap(connectionResponse.getDataMap(), "issues", new ArrayList<HashMap<String, Object>>());
					long endLoop = SystemClock.uptimeMillis();
					for (HashMap<String, Object> issueInfo : issueList) {
						IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueInfo, "issue", null), _context.getPackageName());
						issueInfos.add(issue);
					}
					Log.d(LOG_TAG, "getIssuesForTitle took " + (SystemClock.uptimeMillis() - start) + "ms (parsing: "+ (endLoop - beforeLoop) +", creation: " + (SystemClock.uptimeMillis() - endLoop));
				}
				// The answer's own error is handed on; a failed request was reported as NoError.
				if (allIssuesListener != null) {
					allIssuesListener.onAllIssuesFinished(titleId, issueInfos, connectionResponse.getConnectionError());
				}

			}
		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssues, postDataMap,
			postDataMap, allIssuesCallback));
	}

	public void getIssuesWithSimpleQuery(List<TitleQuery> issuesQueries,
		final AllIssuesWithSimpleQueryListener allIssuesWithSimpleQueryListener) {
		checkIntegrety();
		
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		
		
		// Each query becomes one JSON object, and queries whose toHashMap returns null are
		// skipped. If nothing remains, the listener gets null and MalformedDataError
		// synchronously, and no request is made.
		JSONArray jsonArray = new JSONArray();
		for (TitleQuery titleQuery : issuesQueries) {
			HashMap<String, Object> queryHash = titleQuery.toHashMap();
			if(queryHash != null){
				JSONObject jsonObject = new JSONObject(queryHash);
				jsonArray.put(jsonObject);
			}
		}
		
		String jsonQuery = jsonArray.toString();
		
		if (TextUtils.isEmpty(jsonQuery) || issuesQueries.size() == 0 || jsonArray.length() == 0) {
			if (allIssuesWithSimpleQueryListener != null) {
				allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(null, 
						ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError));
			}
		}
		else {
			postDataMap.put("query", jsonQuery);

			RequestCallback issuesWithSimpleQueryCallback = new RequestCallback() {
				@SuppressWarnings("unchecked")
				@Override
				public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
					HashMap<String, ArrayList<IssueInfo>> issuesWithSimpleQuery = new HashMap<String, ArrayList<IssueInfo>>();

					if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
						List<HashMap<String, Object>> titleList = CollectionsUtils.optHashMapListFromMap(connectionResponse.getDataMap(),
								"issues", new ArrayList<HashMap<String, Object>>());
						// Results are grouped by "titleIdentifier", with "" when it is missing. A
						// repeated identifier replaces the earlier list with a fresh one, so only
						// its last group survives.
						for (HashMap<String, Object> issueList : titleList) {
							String titleId = CollectionsUtils.optStringFromMap(issueList, "titleIdentifier", "");
							issuesWithSimpleQuery.put(titleId, new ArrayList<IssueInfo>());

							List<HashMap<String, Object>> issuesListMap = CollectionsUtils.optHashMapListFromMap(issueList, "issues",
									new ArrayList<HashMap<String, Object>>());
							for (HashMap<String, Object> issueMap : issuesListMap) {
								IssueInfo issueInfo = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueMap, "issue",
										new HashMap<String, Object>()), _context.getPackageName());
								issuesWithSimpleQuery.get(titleId).add(issueInfo);
							}
						}
					}

					if (allIssuesWithSimpleQueryListener != null) {
						allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(issuesWithSimpleQuery,
								connectionResponse.getConnectionError());
					}
				}
			};

			executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery,
				postDataMap, null, issuesWithSimpleQueryCallback));
		}
	}
	
	/**
	 * Get the issue and source.
	 * When email or password is empty, the saved user's value is sent instead.
	 * 
	 * @param issueId
	 *            the identifier of the issue to get source information.
	 * @param email
	 *            the email of the user.
	 * @param password
	 *            the password of the user.
	 * @param issueAndSourceListener
	 *            the {@link com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener} to listen the response of the information request.
	 */
	public void getIssueAndSource(final String issueId,
		String email, String password, AccountConnectionType accountConnectionType, final IssueAndSourceListener issueAndSourceListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("issueId", issueId);
		// An empty mail or password is replaced by the saved user's value, so the server always
		// receives both keys; the kind defaults to AvePublishingType.
		postDataMap.put("email", TextUtils.isEmpty(email) ? _userData.getUserMail() : email);
		postDataMap.put("password", TextUtils.isEmpty(password) ? _userData.getPassword() : password);
		postDataMap.put("connectionType", accountConnectionType != null ? accountConnectionType
				.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

		RequestCallback issueAndSourceCallback = new RequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				IssueInfo issue = null;
				SourceInfo source = null;

				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
					HashMap<String, Object> issueMap = CollectionsUtils.optHashMapFromMap(connectionResponse.getDataMap(),
							"issue", null);
					if (issueMap != null) {
						issue = new IssueInfo(issueMap, _context.getPackageName());

						String packageName = _context.getPackageName();

						HashMap<String, Object> sourceIssueMap = CollectionsUtils.optHashMapFromMap(issueMap, "source",
								new HashMap<String, Object>());
						String applicationId = CollectionsUtils.optStringFromMap(sourceIssueMap, "applicationId", packageName);

						// The source's application id falls back to the package name. Any existing
						// source with the same id is removed from the issue before the new one is
						// appended, so the issue ends up holding exactly one source with that id.
						source = new SourceInfo(sourceIssueMap, applicationId, issueId);

						List<SourceInfo> sources = issue.getSourceInfos();
						Iterator<SourceInfo> it = sources.iterator();
						while (it.hasNext()) {
							SourceInfo sourceInfo = it.next();
							String sourceApplicationId = sourceInfo.getId();
							if (sourceApplicationId.contentEquals(source.getId())) {
								it.remove();
							}
						}

						issue.getSourceInfos().add(source);
					}
				}

				if (issueAndSourceListener != null) {
					issueAndSourceListener.onIssueAndSourceFinished(issue, source, connectionResponse.getConnectionError());
				}
			}
		};

		// An empty issueId skips the request and reports MalformedDataError at once; with a null
		// listener nothing is reported.
		if (!TextUtils.isEmpty(issueId)) {
			executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSource,
				postDataMap, null, issueAndSourceCallback));
		} else if(issueAndSourceListener != null){
			issueAndSourceListener.onIssueAndSourceFinished(null, null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError));
		}
	}
	
	/**
	 * Get the issue and source for a title.
	 * 
	 * @param titleId
	 *            the identifier of the title to get issue and source information.
	 * @param email
	 *            the email of the user.
	 * @param password
	 *            the password of the user.
	 * @param issueAndSourceListener
	 *            the {@link com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener} to listen the response of the information request.
	 */
	public void getIssueAndSourceForTitle(String titleId, String email,
			String password, final IssueAndSourceListener issueAndSourceListener) {		
		// Passes a null kind, which falls back to AvePublishingType. The longer overload takes the
		// kind before the password.
		getIssueAndSourceForTitle(titleId, email, null, password,  issueAndSourceListener);
	}
	
	public void getIssueAndSourceForTitle(final String titleId,
			String email, AccountConnectionType accountConnectionType, String password, final IssueAndSourceListener issueAndSourceListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("titleId", titleId);
		// Mail and password are sent only when non-empty; unlike getIssueAndSource, there is no
		// fallback to the saved user.
		if (!TextUtils.isEmpty(email)) {
			postDataMap.put("email", email);
		}
		if (!TextUtils.isEmpty(password)) {
			postDataMap.put("password", password);
		}
		postDataMap.put("connectionType", accountConnectionType != null ? accountConnectionType
				.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

		RequestCallback issueAndSourceCallback = new RequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				IssueInfo issue = null;
				SourceInfo source = null;

				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {

					// Here the source data comes from "sources" and is keyed by the issue's own id
					// and the package name. A missing "issue" still yields an IssueInfo built from
					// an empty map.
					HashMap<String, Object> issueMap = CollectionsUtils.optHashMapFromMap(connectionResponse.getDataMap(),
							"issue", new HashMap<String, Object>());
					issue = new IssueInfo(issueMap, _context.getPackageName());

					HashMap<String, Object> sourceIssueMap = CollectionsUtils.optHashMapFromMap(issueMap, "sources",
							new HashMap<String, Object>());
					source = new SourceInfo(sourceIssueMap, _context.getPackageName(), issue.getId());

				}

				if (issueAndSourceListener != null) {
					issueAndSourceListener.onIssueAndSourceFinished(issue, source, connectionResponse.getConnectionError());
				}
			}
		};
		
		if (!TextUtils.isEmpty(titleId)) {
			executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSourceForTitle,
											postDataMap, null, issueAndSourceCallback));
		} else if(issueAndSourceListener != null){
			issueAndSourceListener.onIssueAndSourceFinished(null, null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError));
		}
	}

	/**
	 * Get the source information from the specified Zave Id (and issue id)
	 *
	 * @param issueId
	 *            the identifier of the issue
     * @param zaveId
     *            the zaveId to get source information of
	 */
	public void getSourceFromZaveId(final String issueId, String zaveId,
			final SourceListener sourceListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("issueId", issueId);
		postDataMap.put("zaveId", zaveId);

		RequestCallback allTitlesCallback = new RequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				SourceInfo source = null;
				
				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
					HashMap<String, Object> dataMap = connectionResponse.getDataMap();
					// The whole answer map is the source data, unlike the issue-and-source calls
					// where it is nested inside the issue.
					source = new SourceInfo(dataMap, _context.getPackageName(), issueId);
				}
				
				if(sourceListener != null) {
					sourceListener.onSourceInfoRetrieved(issueId, source, connectionResponse.getConnectionError());
				}
			}
		};
			
		// An empty issueId skips the request and reports MalformedDataError synchronously.
		if (!TextUtils.isEmpty(issueId)) {
			executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSourceByZaveId,
						postDataMap, null, allTitlesCallback));
		} else if (sourceListener != null) {
			sourceListener.onSourceInfoRetrieved(issueId, null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError));			
		}
	}
	
	/**
	 * Get a list of issue acquired with the current user account.
	 * 
	 * @param listener
	 *            a {@link com.ralvavan.dp.connection.listener.issue.PurchasedIssuesListener} to listen the response of the purchased
	 *            issues request.
	 */
	@Deprecated
	public void getPurchasedIssues(final PurchasedIssuesListener listener) {
		// Calls the paged variant with limit -1 and offset 0, so neither parameter is sent and the
		// server's default range applies; the extra data map is dropped.
		getPurchasedIssues(-1, 0, new OnIssuesInfoRetrievedListener() {

			@Override
			public void onIssuesInfoRetrieved(List<IssueInfo> issueInfos, HashMap<String, Object> dataInfo,
					ConnectionError connectionError) {
				if(listener != null) {
					listener.onPurchasedIssuesFinished(issueInfos, connectionError);
				}
			}
		});
	}

    /**
     * Get a list of issue acquired with the current user account.
     *
     * @param onIssuesInfoRetrievedListener
     *            a {@link OnIssuesInfoRetrievedListener} to listen the response of the purchased
     *            issues request.
     */
    public void getPurchasedIssues(final int limit, final int offset, final OnIssuesInfoRetrievedListener onIssuesInfoRetrievedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        // Examples: limit 20 with offset 0 sends limit=20 and offset=0; limit -1 with offset 5
        // sends only offset=5; limit 0 with offset 0 sends neither.
        if (limit > 0) {
            postDataMap.put("limit", limit);
        }
        if (offset > 0) {
            postDataMap.put("offset", offset);
        }
        if (limit > 0 && offset <= 0) {
            postDataMap.put("offset", 0);
        }

        RequestCallback purchasedIssuesCallback = new RequestCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
                List<IssueInfo> issuesList = new ArrayList<IssueInfo>();
                HashMap<String, Object> dataMap = connectionResponse.getDataMap();

                if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap,
                            "issues", new ArrayList<HashMap<String, Object>>());

                    for (HashMap<String, Object> issueMap : issues) {
                        HashMap<String, Object> issue = CollectionsUtils.optHashMapFromMap(issueMap, "issue", null);
                        if (issue != null) {
                            issuesList.add(new IssueInfo(issue, _context.getPackageName()));
                        }
                    }
                    // The parsed "issues" list is removed, so the dataMap handed to the listener
                    // holds only the remaining answer fields.
                    dataMap.remove("issues");
                }
                if(onIssuesInfoRetrievedListener != null) {
                    onIssuesInfoRetrievedListener.onIssuesInfoRetrieved(issuesList, dataMap, connectionResponse.getConnectionError());
                }

            }
        };

        executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues, postDataMap,
            postDataMap, purchasedIssuesCallback));
    }

    /**
     * Get a list of displayed in library issues acquired with the current user account.
     * 
     * @param displayInLibraryIssuesListener
     *            a {@link DisplayInLibraryIssuesListener} to listen the response of the user library (displayed in library ) request.
     * @param limit
     *            number of objects to get.
     * @param offset
     *            configuration offset for pagination.
     */
	public void getUserLibrary(int limit, int offset,
			final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        // Unlike getPurchasedIssues, an offset of zero is sent here; a limit is sent only when
        // positive.
        if (offset >= 0) {
            postDataMap.put("offset", offset);
        }
        if (limit > 0) {
            postDataMap.put("limit", limit);
		}
		
		RequestCallback addInUserLibraryIssuesCallback = new RequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void processResponse(HashMap<String, Object> tagInfo,
					ConnectionResponse connectionResponse) {
				List<IssueInfo> issues = new ArrayList<IssueInfo>();
				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
					List<HashMap<String, Object>> issuesMapList = CollectionsUtils.optHashMapListFromMap(connectionResponse.getDataMap(), 
							"issues", new ArrayList<HashMap<String, Object>>());
					for (HashMap<String, Object> issueMap : issuesMapList) {
						IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueMap, "issue", new HashMap<String, Object>()), _context.getPackageName());
						issues.add(issue);
					}
				}
				
				if (displayInLibraryIssuesListener != null) {
					displayInLibraryIssuesListener.onGetUserLibraryIssuesFinished(issues, connectionResponse.getConnectionError());
				}
			}
		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, postDataMap,
				postDataMap, addInUserLibraryIssuesCallback));
	}

	/**
	 * Get the account's metadatas.
	 *
	 * @param accountMetadatasListener
	 *            a {@link AccountMetadatasListener} to listen the response of the metadata values requests.
	 */
	public void getAccountMetadatas(final AccountMetadatasListener accountMetadatasListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		RequestCallback accountMetadatasCallback = new RequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void processResponse(HashMap<String, Object> tagInfo,
										ConnectionResponse connectionResponse) {
				String metadatas = null;

				// A "data" string from the answer replaces the stored user metadata before the
				// listener runs, so the listener and later getUserData calls see the same value.
				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
					HashMap<String, Object> responseMap = connectionResponse.getDataMap();
					metadatas = CollectionsUtils.optStringFromMap(responseMap, "data", null);

					if(metadatas != null) {
						_userData.setMetadatas(metadatas);//update with lastest metadatas
					}
				}

				if (accountMetadatasListener != null) {
					accountMetadatasListener.onAccountMetadatasRetrieved(connectionResponse.getConnectionError(), metadatas);
				}
			}

		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAccountMetadatas, postDataMap,
				postDataMap, accountMetadatasCallback));
	}

	/**
	 * Request Setup Metadatas, a well know web service, to get predefined application datas used to configure the
	 * application
	 * 
	 * @param connectionEstablishedListener
	 *            the OnConnectionEstablishedListener corresponding to the calling connect method
	 */

	private void requestSetupMetadata(final OnConnectionEstablishedListener connectionEstablishedListener) {
		// Fetches setup data through the session gate. Connect paths use it in place of a new
		// connect when a session token already exists. The tester flag and user metadata come from
		// "user", and application settings metadata comes from the top level of the answer.
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("deviceInformation", getDeviceInformations());

		RequestCallback setupDataCallback = new RequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
					HashMap<String, Object> setupDataMap = CollectionsUtils.optHashMapFromMap(
						connectionResponse.getDataMap(), "user", null);

					if (setupDataMap != null) {
						// Defaults to false when the field is absent.
						_isTester = CollectionsUtils.optBooleanFromMap(setupDataMap, "isTester", false);

						String metadatasValue = CollectionsUtils.optStringFromMap(setupDataMap, "metadata", null);

						if (metadatasValue != null) {
							_userData.setMetadatas(metadatasValue);
						}
						
						// Read from the top level of the answer, not from "user".
						if (connectionResponse.getDataMap().containsKey("applicationSettings")
								&& connectionResponse.getDataMap().get("applicationSettings") instanceof Map) {
							Map<?,?> applicationSettings = (Map<?, ?>) connectionResponse.getDataMap().get("applicationSettings"); 
							_applicationSettings.setMetaData((String) applicationSettings.get("metadata"));
						}
					}
				}

				// The listener is told of every answer, errors included, so that a failed setup
				// request does not leave the connection waiting.
				if (connectionEstablishedListener != null)
					connectionEstablishedListener.onConnectionEtablished(connectionResponse
						.getConnectionError());
				else {
					if (_connectionEstablishedListener != null) {
						_connectionEstablishedListener.onConnectionEtablished(connectionResponse
							.getConnectionError());
					}
				}
			}
		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSetupData, postDataMap,
			null, setupDataCallback));
	}
	
	/**
	 * Remove a list of issue to library to the current user library.
	 * 
	 * @param issueIds
	 *            the list of issue identifiers to remove to the current user library.
	 * @param libraryIssuesListener
	 *            a {@link DisplayInLibraryIssuesListener} to listen the response of the display in user library request.
	 */
	public void removeIssuesFromUserLibrary(final List<String> issueIds,
			final DisplayInLibraryIssuesListener libraryIssuesListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		// The list is sent as is; the listener gets back the same list object it passed in, not a
		// server echo.
		postDataMap.put("issueIds", issueIds);


		RequestCallback removeFromUserLibraryIssuesCallback = new RequestCallback() {
			@Override
			public void processResponse(HashMap<String, Object> tagInfo,
					ConnectionResponse connectionResponse) {
				if (libraryIssuesListener != null) {
					libraryIssuesListener.onRemoveFromUserLibraryIssuesFinished(issueIds, connectionResponse.getConnectionError());
				}
			}
		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, postDataMap,
				postDataMap, removeFromUserLibraryIssuesCallback));
	}

	public void addIssuesToUserLibrary(final List<String> issuesIds,
									final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("issueIds", issuesIds);

		RequestCallback addInUserLibraryIssuesCallback = new RequestCallback() {
			@Override
			public void processResponse(HashMap<String, Object> tagInfo,
										ConnectionResponse connectionResponse) {
				if (displayInLibraryIssuesListener != null) {
					displayInLibraryIssuesListener.onAddInUserLibraryIssuesFinished(issuesIds, connectionResponse.getConnectionError());
				}
			}
		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, postDataMap,
				postDataMap, addInUserLibraryIssuesCallback));
	}

	/**
	 * Reset the current user purchases.
	 *
	 * @param resetPurchasesListener
	 *            a {@link ResetPurchasesListener} to listen the response of the reset purchases request.
	 */
	public void resetPurchases(final ResetPurchasesListener resetPurchasesListener) {
		checkIntegrety();

		// Sends nothing beyond the fields doInBackground adds.
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		RequestCallback resetPurchasesCallback = new RequestCallback() {
			@Override
			public void processResponse(HashMap<String, Object> tagInfo,
					ConnectionResponse connectionResponse) {
						if (resetPurchasesListener != null) {
							resetPurchasesListener.onResetPurchasesWithError(connectionResponse.getConnectionError());
						}
			}
		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, postDataMap,
				postDataMap, resetPurchasesCallback));
	}

	/**
	 * Search an issue with the specified terms.
	 * 
	 * @param terms
	 *            the search terms
	 * @param searchIssuesListener
	 *            a {@link com.ralvavan.dp.connection.listener.issue.SearchIssuesListener} to listen the response of the search request.
	 */
	// Named and answered as its caller (KioskKitController) uses it; it was searchIssuesWithTerm
	// answering onSearchIssuesFinished(list, error), which no listener has.
	public void getIssuesWithSearchTerm(final String terms, final SearchIssuesListener searchIssuesListener) {
		checkIntegrety();

		// Splits the terms on spaces and joins the tokens with ";", so "  sports  news " becomes
		// "sports;news". When no token remains, no "tokens" key is sent. The listener receives the
		// original terms unchanged.
		StringTokenizer st = new StringTokenizer(terms, " ");
		String tokens = "";
		int index = 0;
		while (st.hasMoreElements()) {
			String token = st.nextElement().toString();

			if (!TextUtils.isEmpty(token)) {
				if (index != 0) {
					token = tokens + ";" + token;
				}

				tokens = token;

				index++;
			}
		}

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(tokens)) {
			postDataMap.put("tokens", tokens);
		}

		RequestCallback searchIssuesCallback = new RequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				List<IssueInfo> issueInfos = new ArrayList<IssueInfo>();
				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
					List<HashMap<String, Object>> issuesList = CollectionsUtils.optHashMapListFromMap(connectionResponse.getDataMap(), "issues",
						null);

					if (issuesList != null) {
						for (HashMap<String, Object> issueMap : issuesList) {
							// Entries without an "issue" key are skipped rather than turned into
							// empty issues.
							if (issueMap.containsKey("issue")){
								HashMap<String, Object> issueInfoMap = CollectionsUtils.optHashMapFromMap(issueMap, "issue", new HashMap<String, Object>());
								issueInfos.add(new IssueInfo(issueInfoMap, _context.getPackageName()));
							}

						}
					}
				}

				if (searchIssuesListener != null) {
					searchIssuesListener.onIssuesWithSearchTermRetrieved(issueInfos, terms, connectionResponse.getConnectionError());
				}
			}
		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSearch, postDataMap,
			postDataMap, searchIssuesCallback));
	}

	/**
	 * Return the URL of the specified type of the specified issue.
	 *
     * @param imageType
     *            the type of image to get
     * @param issueId
     *            the issue identifier
     * @return the URL for the image type and the issue identifier.
     */
    @Deprecated
	public String getImageUrlForIssue(ConnectionGlobals.IssueImageType imageType, String issueId) {
		// A default Point has x and y of zero, so no size parameters are added.
		return getImageUrlForIssue(imageType, issueId, new Point());
	}

    /**
     * Return the URL of the specified type of the specified issue.
     *
     * @param imageType
     *            the type of image to get
     * @param issueId
     *            the issue identifier
     * @param maxSize
     *            the max size for the image
     * @return the URL for the image type and the issue identifier.
     */
    @Deprecated
	public String getImageUrlForIssue(ConnectionGlobals.IssueImageType imageType, String issueId, Point maxSize) {
		// Example with a media base of M/, issue 42, the thumbnail type and a 300 by 400 limit:
		// M/42/thumbnail?format=png&width=300&height=400&upscale=true. The size is added only when
		// both sides are positive.
		String baseImageUrl;

		// Unknown types fall back to the same path as the thumbnail type.
		switch (imageType) {
			case AFDPConnectionIssueImageThumb:
				baseImageUrl = "thumbnail";
				break;

			case AFDPConnectionIssueImagePreview:
				baseImageUrl = "preview";
				break;

			case AFDPConnectionIssueImageSummary:
				baseImageUrl = "summary";
				break;

			case AFDPConnectionIssueImageMiniThumb:
				baseImageUrl = "thumbnail/low";
				break;

			default:
				baseImageUrl = "thumbnail";
				break;
		}

		String imageSize = "";

		if (maxSize.x > 0 && maxSize.y > 0) {
			imageSize = "&width=" + maxSize.x + "&height=" + maxSize.y + "&upscale=true";
		}

		// The slash is appended to the stored field itself, so it is added once and every later
		// URL reuses it.
		if (_avePublishingMediaUrl != null && !_avePublishingMediaUrl.endsWith("/")) {
			_avePublishingMediaUrl = _avePublishingMediaUrl + "/";
		}

        return _avePublishingMediaUrl + issueId + "/" + baseImageUrl + "?format=png" + imageSize;
    }

    public String getImageUrl(String id) {
        return getImageUrl(id, new Point());
    }

    /**
     * Builds on the Kyashu base, which already carries a query string. For id abc with a 200 by
     * 100 limit, the tail is
     * &error=404&keepaspect=1&format=jpg&uselength=1&upscale=0&id=abc&ratio_filter=0&width=200&height=100.
     * Size is added only when both sides are positive.
     */
    public String getImageUrl(String id, Point maxSize) {
        String baseImageUrl = "";

        StringBuilder imageUrlBuilder = new StringBuilder(baseImageUrl);

        imageUrlBuilder.append(_avePublishingKyashuUrl);

        imageUrlBuilder.append("&error=404&keepaspect=1&format=jpg&uselength=1&upscale=0");

        imageUrlBuilder.append("&id=");
        imageUrlBuilder.append(id);
        imageUrlBuilder.append("&ratio_filter=0");

        if (maxSize.x > 0 && maxSize.y > 0) {
            imageUrlBuilder.append("&width=");
            imageUrlBuilder.append(maxSize.x);
            imageUrlBuilder.append("&height=");
            imageUrlBuilder.append(maxSize.y);
        }

        return imageUrlBuilder.toString();
    }
	/**
	 * Return the URL of the specified image if found.
	 * 
	 * @param titleId
	 *            the imageName
	 * @return the URL of the specified imageName, null if not found.
	 */
	public String getImageUrlForTitle(String titleId) {
		return getImageUrlForTitle(titleId, new Point());
	}
	
	/**
	 * Return the URL of the specified image if found.
	 * 
	 * @param titleId
	 *            the imageName
	 * @param maxSize
	 *            the max size to get
	 * @return the URL of the specified imageName, null if not found.
	 */
	public String getImageUrlForTitle(String titleId, Point maxSize) {
		// Title images live under "title/" of the media base; for title 7 with no size, the result
		// is M/title/7?format=png.
		String baseImageUrl;
		baseImageUrl = "title/";

		String imageSize = "";

		if (maxSize.x > 0 && maxSize.y > 0) {
			imageSize = "&width=" + maxSize.x + "&height=" + maxSize.y + "&upscale=true";
		}

		if (!_avePublishingMediaUrl.endsWith("/")) {
			_avePublishingMediaUrl = _avePublishingMediaUrl + "/";
		}

		return _avePublishingMediaUrl + baseImageUrl + titleId + "?format=png" + imageSize;
	}

	/**
	 * Called from initWithPath after the portal type and the core URL are set, both of which it
	 * reads. A missing portal counts as AFDPPortalTypeAVE, the other portal type gets its own
	 * media constant, and a core URL equal to the preprod constant selects the preprod media URL.
	 */
	private String getDefaultMediaUrl() {
		ConnectionGlobals.AFDPPortalType type = _sharedDataHelper.getPortal();
		if (type == null) { type = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE; }
		if (type == ConnectionGlobals.AFDPPortalType.AFDPPortalTypeQuark) {
			return AVEPUBLISHING_QUARK_MEDIA_DEFAULT_URL;
		}

		String url = AVEPUBLISHING_MEDIA_DEFAULT_URL;
		if (_avePublishingCoreUrl.equals(AVEPUBLISHING_PREPROD_CORE_DEFAULT_URL)) {
			url = AVEPUBLISHING_PREPROD_MEDIA_DEFAULT_URL;
		}

		return url;
	}

    /**
     * Get user subscriptions for a title.
     *
     * @param titleId
     *          the id of the title for which to get user subscriptions
     * @param userSubscriptionsListener
     *          a {@link com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener} to listen the response of the request.
     */
    public void getUserSubscriptionsForTitle(String titleId, final UserSubscriptionsListener userSubscriptionsListener) {
        checkIntegrety();

        // titleId is sent as the post data and also returned as tagInfo, since the same map fills
        // both.
        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();

        tagInfoMap.put("titleId", titleId);

        RequestCallback allTitlesUserSubscriptionsCallback = new RequestCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
                List<ProductInfo> productInfos = new ArrayList<ProductInfo>();

                if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    HashMap xresponse = connectionResponse.getDataMap();

                    // Each "products" entry wraps its data under "product". The list is cast
                    // without a check, so a successful answer must carry it.
                    for (HashMap xproduct : (ArrayList<HashMap>) xresponse.get("products")) {
                        productInfos.add(new ProductInfo((HashMap<String, Object>) xproduct.get("product")));
                    }
                }
                if (userSubscriptionsListener != null) {
                    userSubscriptionsListener.onUserSubscriptionsFinished(CollectionsUtils.optStringFromMap(tagInfo, "titleId", ""), productInfos,
                            connectionResponse.getConnectionError());
                }
            }
        };

        executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, tagInfoMap, tagInfoMap,
            allTitlesUserSubscriptionsCallback));
    }

    /**
     * Get the application user subscriptions. See also {@link #getUserSubscriptionsForTitle(String,
     *  com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener)}.
     * @param onApplicationUserSubscriptionsFinishedListener
     *      {@link com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener}
     */
    public void getApplicationUserSubscriptions(final OnApplicationUserSubscriptionsFinishedListener onApplicationUserSubscriptionsFinishedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        RequestCallback applicationUserSubscriptionsCallback = new RequestCallback() {
            @SuppressWarnings("unchecked")
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {

                List<ProductInfo> productInfos = new ArrayList<ProductInfo>();

                if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    // Each entry wraps its data under "product", and a missing wrapper gives a
                    // ProductInfo built from an empty map.
                    List<HashMap<String, Object>> productList = CollectionsUtils.optHashMapListFromMap(connectionResponse.getDataMap(), "products", new ArrayList<HashMap<String, Object>>());
                    for (HashMap<String, Object> productMap : productList) {
                        productInfos.add(new ProductInfo(CollectionsUtils.optHashMapFromMap(productMap, "product", new HashMap<String, Object>())));
                    }
                }

                if(onApplicationUserSubscriptionsFinishedListener != null) {
                    onApplicationUserSubscriptionsFinishedListener.onApplicationUserSubscriptionsFinished(productInfos, connectionResponse.getConnectionError());
                }
            }
        };

        // No parameters; the null tag info becomes an empty map.
        executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, postDataMap, null, applicationUserSubscriptionsCallback));
    }

	/**
	 * Add a title subscription to the current user account.
	 *
	 * @param productId
	 *            the identifier of the product to add.
	 * @param titleId
	 *            the identifier of the title to add.
	 * @param onSubscriptionAddedListener
	 *            a {@link com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener} to listen the response of the
	 *            Adding subscription attempt.
	 */
	@SuppressWarnings("unchecked")
	public void addSubscriptionToCurrentAccount(final String productId, final String titleId, final String receipt,
			final String signature,
			final String version,
			boolean sandbox,
			final OnSubscriptionAddedListener onSubscriptionAddedListener) {
		checkIntegrety();

		String postReceipt = _sharedDataHelper.buildFinalReceipt(receipt, signature, version, sandbox);

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("titleId", titleId);
		postDataMap.put("receipt", postReceipt);
		postDataMap.put("productId", productId);

		HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
		tagInfoMap.put("titleId", titleId);
		tagInfoMap.put("productId", productId);

		RequestCallback addTitleSubscriptionCallback = new RequestCallback() {
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				// Ids are reported only on success; on failure the listener gets empty strings.
				String sentTitleId = "";
				String sentProductId = "";
				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
					sentTitleId = ((String) tagInfo.get("titleId"));
					sentProductId = ((String) tagInfo.get("productId"));
				}

                if (onSubscriptionAddedListener != null) {
                    onSubscriptionAddedListener.onSubscriptionAdded(sentTitleId, sentProductId,
	                        connectionResponse.getConnectionError(), null);
				}
			}

		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription,
			postDataMap, tagInfoMap, addTitleSubscriptionCallback));
	}
	
	public void restoreTransaction(String receipt, String signature,
									String payload,
									String version,
									boolean sandbox,
									final OnTransactionRestoredListener onTransactionRestoredListener) {
		checkIntegrety();

		String postReceipt = _sharedDataHelper.buildFinalReceipt(receipt, signature, version, sandbox);
		
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("receipt", postReceipt);
		
		HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
		// The payload travels only in tag info and is handed back to the listener; it is never
		// sent to the server.
		tagInfoMap.put("payload", payload);
		
		RequestCallback restoreTransactionCallback = new RequestCallback() {
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				String payload = ((String) tagInfo.get("payload"));
				if (onTransactionRestoredListener != null) {
					onTransactionRestoredListener.onTransactionRestored(connectionResponse
							.getConnectionError(), payload);
				}
			}
			
		};
		
		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount,
			postDataMap, tagInfoMap, restoreTransactionCallback));
		
	}

    public void useVouncherCode(String code, final VoucherListener onUserVoucherListener) {
        // The cast selects the String overload, since a bare null would match both the String and
        // the String[] variants. data is then null and is not sent.
        useVouncherCode(code, (String) null, onUserVoucherListener);
    }

    /**
     * Wraps ids as {"issueIds":["1","2"]}, encodes that as JSON without HTML escaping, then as
     * Base64 without line breaks. The integrity check happens only in the overload it delegates
     * to.
     */
    public void useVouncherCode(String code, final String[] issueIds, final VoucherListener onUserVoucherListener) {
        HashMap<String, Object> array = new HashMap<String, Object>();
        array.put("issueIds", issueIds);
        String data = encodeMapToBase64Json(array);

        useVouncherCode(code, data, onUserVoucherListener);
    }

    public void useVouncherCode(final String code, String data, final VoucherListener onUserVoucherListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("code", code);
        // The data field is sent only when present; the post map also serves as tag info.
        if(data != null) {
            postDataMap.put("data", data);
        }
        RequestCallback useVouncherCallback = new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
                if (onUserVoucherListener != null) {
                    onUserVoucherListener.onVoucherFinished(code, connectionResponse.getConnectionError());
                }
            }
        };

        executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUseVouncher, postDataMap, postDataMap, useVouncherCallback));
    }
    public void getStoreModel(String key, String locale, final OnStoreModelInfoRetrievedListener onStoreElementInfoListRetrievedListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("deviceInformation", getDeviceInformations());
		// An empty locale falls back to the device language code, such as "fr".
		postDataMap.put("locale", TextUtils.isEmpty(locale) ? Locale.getDefault().getLanguage() : locale);
		postDataMap.put("key", key);

		RequestCallback storeElementInfoListRetrievedCallback = new RequestCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
				StoreModelInfo storeModelInfo = null;
				if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {
					
					HashMap<String, Object> responseMap = connectionResponse.getDataMap();
					// The whole answer map feeds StoreModelInfo; the listener's second argument is
					// always null here.
					storeModelInfo = new StoreModelInfo(responseMap);
				}

				if (onStoreElementInfoListRetrievedListener != null) {
					onStoreElementInfoListRetrievedListener.onStoreModelInfoRetrieved(storeModelInfo, null, connectionResponse.getConnectionError());
				}
			}
		};

		executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestStoreModel, postDataMap, postDataMap,
				storeElementInfoListRetrievedCallback));
	}

    /**
     * Get feauturedItems
     *
     * @param locale
     * @param onConnectionHelperFeaturedItemsListener
     */
    @Deprecated
    public void getFeaturedItemsWithKey(String key, String locale, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {
        // An empty key becomes "phone" or "tablet" depending on device type. This default and the
        // locale default are applied before the integrity check.
        if (TextUtils.isEmpty(key)) {
            if (DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE) {
                key = "phone";
            } else {
                key = "tablet";
            }
        }
        locale = TextUtils.isEmpty(locale) ? Locale.getDefault().getLanguage() : locale;

        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("key", key);
        postDataMap.put("forcedLocale", locale);


        RequestCallback featuredItemsCallback = new RequestCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {

                List<FeaturedItem> featuredItems = new ArrayList<FeaturedItem>();

                if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {

                    HashMap<String, Object> dataMap = connectionResponse.getDataMap();

                    // entries is cast without a check, and every entry becomes a FeaturedItem
                    // built with the context.
                    List<HashMap<String, Object>> entries = (List<HashMap<String, Object>>) dataMap
                            .get("entries");

                    if (entries != null && entries.size() > 0) {
                        for (HashMap<String, Object> featuredItemMap : entries) {
                            FeaturedItem item = new FeaturedItem(_context, featuredItemMap);
                            if (item != null) {
                                featuredItems.add(item);
                            }
                        }
                    }
                }

                if (onConnectionHelperFeaturedItemsListener != null) {
                    onConnectionHelperFeaturedItemsListener.onGetFeaturedItems(featuredItems,
                            connectionResponse.getConnectionError());
                }
            }
        };

        executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, postDataMap,
                null, featuredItemsCallback));
    }

    /**
     * Get feauturedItems
     *
     * @param locale
     * @param featuredItemInfoListener
     */
    public void getFeaturedItems(final String key, final String locale, final FeaturedItemInfoListener featuredItemInfoListener) {
        // Unlike the deprecated variant, key and locale are sent as given, with no defaults. Both
        // are handed back to the listener so it can identify the answer.
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("key", key);
        postDataMap.put("forcedLocale", locale);

        RequestCallback featuredItemsCallback = new RequestCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {

                List<FeaturedItemInfo> featuredItems = new ArrayList<FeaturedItemInfo>();

                if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {

                    HashMap<String, Object> dataMap = connectionResponse.getDataMap();

                    List<HashMap<String, Object>> entries = CollectionsUtils.optHashMapListFromMap(dataMap, "entries", new ArrayList<HashMap<String, Object>>());
                    for (HashMap<String, Object> featuredItemMap : entries) {
                        featuredItems.add(new FeaturedItemInfo(_context, key, featuredItemMap));
                    }
                }

                if (featuredItemInfoListener != null) {
                    featuredItemInfoListener.onFeaturedItemsRetrieved(key, locale, featuredItems, connectionResponse.getConnectionError());
                }
            }
        };

        executeSessionTask(new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, postDataMap,
                null, featuredItemsCallback));
    }

	/**
	 * Sends a POST to the core URL when there is data, and a plain GET otherwise, as the ping
	 * does. Its callers are doInBackground and the ping runnable on the looper thread, both off
	 * the main thread.
	 */
	private ConnectionResponse sendHTTPRequest(HashMap<String, String> postData, HashMap<String, Object> tagInfo) {
		HTTPRequest httpRequest;

		// Send datas by POST method only if an amount of data have been added
		// If not; only send By GET method
		if (postData != null && !postData.isEmpty()) {
			httpRequest = new HTTPRequest(_avePublishingCoreUrl, AsyncHTTPRequest.HTTPRequestMethodType.POST, postData);
		} else {
			httpRequest = new HTTPRequest(_avePublishingCoreUrl);
		}

		// connect performs the exchange; parseResponse then reads its outcome from the same
		// object.
		httpRequest.connect();

		ConnectionResponse connectionResponse = parseResponse(httpRequest);

		performRequestSent(httpRequest, connectionResponse, tagInfo, "DPconnection", "Unknow");

		return connectionResponse;
	}

	private ConnectionResponse sendHTTPRequest(HashMap<String, String> postData) {
		return sendHTTPRequest(postData, null);
	}

	private void performRequestSent(HTTPRequest request, ConnectionResponse response, Map<String, Object> tagInfo,
		String cat, String action) {
		if (_onRequestSentListener != null) {
		}
	}

	/**
	 * For a successful exchange, the server status selects the error type and its message is
	 * attached. Only with the NoError status and data present is the data decoded, in two steps.
	 * First the data JSON becomes the envelope map, kept as the encrypted map. Then the native
	 * decoder turns that envelope into a JSON string, which becomes the decrypted map. Any
	 * exception while decoding gives DecodedResponseError. Transport failures map by getError():
	 * -6 to TimeOutError, -3 and -2 to BadParameterError, -1 to ServerError503 on HTTP 503 and
	 * ServerError otherwise.
	 */
	public ConnectionResponse parseResponse(HTTPRequest httpRequest) {
		ConnectionResponse connectionResponse = new ConnectionResponse();

		if (httpRequest.isSuccess()) {

			HashMap<String, Object> response = parseJsonServerResponse(httpRequest.getResponseResult());

			String message = (String) response.get("message");
			Object data = response.get("data");

			int codeStatus = -1;
			try {
				// parseJsonServerResponse stores the status as a string, so parsing normally
				// succeeds. A reply without a result carries "-1", which is mapped through
				// getConnectionErrorType like any other code.
				codeStatus = Integer.parseInt((String) response.get("status"));
			} catch (Exception e) {

				e.printStackTrace();
			}

			ConnectionErrorFactory errorFactory = ConnectionErrorFactory.getInstance(_context);
			ConnectionError connectionError = errorFactory.getError(ConnectionErrorType
				.getConnectionErrorType(codeStatus));
			connectionError.setAditionalMessage(message);

			try {
				HashMap<String, Object> dataMapEnc = null;
				HashMap<String, Object> dataMapDec = null;

				// We want to process the datas if:
				// The connection return the NoError value and the data string isn't null
				if (codeStatus == ConnectionError.ConnectionErrorType.NoError.getConnectionError() && data != null) {
					String dataDictionary = _sharedDataHelper.stringWithDataDictionary(dataMapEnc = _sharedDataHelper.dictionaryWithJSONString(data.toString()));

					dataMapDec = _sharedDataHelper.dictionaryWithJSONString(dataDictionary);
				}

				connectionResponse.setEncryptedDataMap(dataMapEnc);
				connectionResponse.setDecryptedDataMap(dataMapDec);
				connectionResponse.setConnectionError(connectionError);
			} catch (Exception e) {
				e.printStackTrace();
				connectionResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
					ConnectionError.ConnectionErrorType.DecodedResponseError));
			}
		} else if (httpRequest.getError() == -6) {
			connectionResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
				ConnectionError.ConnectionErrorType.TimeOutError));
		} else if (httpRequest.getError() == -3
			|| httpRequest.getError() == -2) {
			connectionResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
				ConnectionError.ConnectionErrorType.BadParameterError));
		} else if (httpRequest.getError() == -1) {
			if (httpRequest.getHttpResponseCode() == 503) {
				connectionResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
					ConnectionError.ConnectionErrorType.ServerError503));
			} else {
				connectionResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
					ConnectionError.ConnectionErrorType.ServerError));
			}
		} else {
			connectionResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
				ConnectionError.ConnectionErrorType.ServerError));
		}

		return connectionResponse;
	}

	public static boolean isServerAvailable() {
		return sIsServerAvailable;
	}

	/**
	 * The delay is LOWER_PING_DURATION plus a random fraction of it. Removing the pending runnable
	 * first keeps at most one ping scheduled.
	 */
	public void postPingServerRunnable() {
		int delay = (int) (Math.random() * LOWER_PING_DURATION) + LOWER_PING_DURATION;

		sThreadHandler.removeCallbacks(_pingServerRunnable);

		sThreadHandler.postDelayed(_pingServerRunnable, delay);
	}

	/**
	 * Runs on the looper thread and pings with an empty GET. While the server keeps answering 503,
	 * it reschedules itself through sHandler. Any other outcome, a network failure included, marks
	 * the server available again.
	 */
	Runnable _pingServerRunnable = new Runnable() {

		@Override
		public void run() {
			// Passing null makes sendHTTPRequest use GET with no encoded data.
			ConnectionResponse response = sendHTTPRequest(null);
			if (response.getConnectionError().getType() == ConnectionErrorType.ServerError503) {
				sHandler.post(new Runnable() {

					@Override
					public void run() {
						postPingServerRunnable();
					}
				});
			} else {
				ConnectionHelper.notifyServerAvailable(true);
			}
		}
	};

	/**
	 * Broadcasts only when the value changes, so a run of 503 answers or of successes sends one
	 * broadcast per transition.
	 */
	private static void notifyServerAvailable(boolean available) {
		if (sIsServerAvailable != available) {
			sIsServerAvailable = available;

			Bundle datas = new Bundle();
			datas.putBoolean(ConnectionHelper.SERVER_AVAILABLE, available);
			sendConnectivityBroadcast(datas);
		}
	}

	public static final String SERVER_AVAILABLE = "serverAvailable";

	/**
	 * While false, doInBackground skips sending and returns ServerError503. onPostExecute sets it
	 * back to true after any task whose error is not ServerError503, and the ping does the same.
	 */
	private static boolean sIsServerAvailable = true;

	private static void sendConnectivityBroadcast(Bundle datas) {

		Intent intent = new Intent(ACTION_DPCONNECTION_SERVER_CONNECTIVITY);
		intent.putExtras(datas);

		// Sent through LocalBroadcastManager, so only receivers registered with it inside this
		// process get the intent.
		LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
	}

	/**
	 * Carries one request. doInBackground validates it, adds the session fields, encodes and
	 * sends. onPostExecute retries once after a lost session, drops answers from a stale session
	 * and updates server availability. Null post data and tag info become empty maps, so callbacks
	 * never see a null tagInfo.
	 */
	private class AsyncDPRequestTask extends BaseAsyncTask<Void, Void, ConnectionResponse> {

		private AFDPConnectionRequest _request;
		private HashMap<String, Object> _postDataMap;
		private HashMap<String, Object> _tagInfoMap;
		private boolean _onlyBuildURL;
		private RequestCallback _callback;
		/**
		 * 0 for a fresh task and 1 for the single retry created in onPostExecute, which is never
		 * retried again.
		 */
		private int _numberAttemptsToSend;

		public AsyncDPRequestTask(AFDPConnectionRequest request, HashMap<String, Object> postDataMap,
                HashMap<String, Object> tagInfoMap, RequestCallback callback) {
            _request = request;
            _postDataMap = postDataMap;
            _tagInfoMap = tagInfoMap;
            _callback = callback;
            _onlyBuildURL = false;
        	_numberAttemptsToSend = 0;

            if (_postDataMap == null) {
                _postDataMap = new HashMap<String, Object>();
            }

            if (_tagInfoMap == null) {
                _tagInfoMap = new HashMap<String, Object>();
            }
        }

		public void setOnlyBuildURL(boolean onlyBuildURL) {
			_onlyBuildURL = onlyBuildURL;
		}

        public void setNumberAttemptsToSend(int value) {
        	_numberAttemptsToSend = value;
        }

        public int getNumberAttemptsToSend() {
        	return _numberAttemptsToSend;
        }

		@Override
		protected ConnectionResponse doInBackground(Void... params) {

			boolean isCanSend = false;
			// Snapshot of the token before sending; onPostExecute compares it with the current
			// token.
			_tagInfoMap.put(TAG_INFO_MAP_SESSION_ID, getSessionId()); // Put the current sessionID
			// in the tagInfoMap
			ConnectionResponse response = new ConnectionResponse();
			// Default result that stands whenever no later step replaces it.
			response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
				ConnectionErrorType.ActionFailedError));

			// Check if DataHelper is ready
			// DataHelper is initialized if the certificate is found and can be parse
			if (_sharedDataHelper.isready()) {
				// Check if user has logged
				// User will be logged in if has be done correctly a request of type "Connect"
				if (hasSessionOpen()) {
					// With a session open, the mapRequest entry supplies pattern and service, and
					// uid and token are added. These overwrite any keys of the same name the
					// caller put in the post map.
					RequestType rType = mapRequest.get(_request);
					if (rType != null) {
						// Add parameters to the current request data dictionary

						HashMap<String, Object> postDataInfoMap = new HashMap<String, Object>();
						// The device id, the same value connect sends as openUDID.
						postDataInfoMap.put("uid", getOpenUDID(_context));

						if (!TextUtils.isEmpty(rType.pattern)) {
							postDataInfoMap.put("pattern", rType.pattern);
						}
						if (!TextUtils.isEmpty(rType.service)) {
							postDataInfoMap.put("service", rType.service);
						}

						if (hasSessionOpen())
							postDataInfoMap.put("token", getSessionId());

						if (_postDataMap != null) {
							_postDataMap.putAll(postDataInfoMap);
						}

						isCanSend = true;
					} else {
						response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
							ConnectionErrorType.BadParameterError));
						isCanSend = false;
					}
				} else {
					// Without a session, connect and account creation still go out with exactly
					// the caller's data. Every other request fails with NoSessionError, which
					// onPostExecute turns into one reconnect and retry.
					if (isSessionRequest(_request)) {
						response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
							ConnectionErrorType.NoSessionError));
						if (LOG_ENABLE)
							Log.e(LOG_TAG, "Request not send, no session found.");
					} else {
						isCanSend = true;
					}
				}

				if (isCanSend) {
					// Code the data dictionary to encapsulate the datas in an applicative layer
					String codedData = _sharedDataHelper.encodeStringWithInfo(_postDataMap);

					String appCertificate = _sharedDataHelper.getAppCertificate();
					String packageName = _context.getPackageName();
					if (!TextUtils.isEmpty(PACKAGE_DEBUG)) {
						packageName = PACKAGE_DEBUG;
					}

					// The request goes out only when the certificate's first bundle id equals the
					// package name (or a non-empty PACKAGE_DEBUG). Otherwise BadApplicationError
					// carries both values in its message.
					if (appCertificate != null && packageName.contentEquals(appCertificate)) {
						HashMap<String, String> postData = new HashMap<String, String>();
						postData.put("appCertificate", appCertificate);
						// The deviceId field carries ConnectionGlobals.MARKET_TYPE_ID; the actual
						// device id travels encrypted inside the data as uid.
						postData.put("deviceId", ConnectionGlobals.MARKET_TYPE_ID);
						// Language and country come from the device's default locale at send time.
						postData.put("locale", Locale.getDefault().getLanguage());
						postData.put("country", Locale.getDefault().getCountry());
						postData.put("data", codedData);
						postData.put("version",
							ConnectionGlobals.DPCONNECTION_VERSION);

						if (LOG_ENABLE) {
							Log.v(LOG_TAG, "appCertificate : " + appCertificate);
							Log.v(LOG_TAG, "deviceId : "
								+ ConnectionGlobals.MARKET_TYPE_ID);
							Log.v(LOG_TAG, "locale : "
								+ Locale.getDefault().getLanguage());
							Log.v(LOG_TAG, "country : "
								+ Locale.getDefault().getCountry());
							Log.v(LOG_TAG, "data : " + codedData);
							Log.v(LOG_TAG, "version : "
								+ ConnectionGlobals.DPCONNECTION_VERSION);
						}

						// In URL-only mode nothing is sent and the default error stays, but the
						// URL is still built below.
						if (!_onlyBuildURL) {
							// With network present but the availability flag false, ServerError503
							// is returned without contacting the server.
							if (Internet.checkInternetConnection(_context) && ConnectionHelper.sIsServerAvailable) {
								response = sendHTTPRequest(postData);
							} else {
								if (Internet.checkInternetConnection(_context)) {
									response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
										ConnectionErrorType.ServerError503));
									if (LOG_ENABLE)
										Log.e(LOG_TAG, "Request not send, server is unavailable.");
								} else {
									response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
										ConnectionErrorType.NoConnectionError));
									if (LOG_ENABLE)
										Log.e(LOG_TAG, "Request not send, internet is unavailable.");
								}
							}
						}

						// The URL is built from the same fields as the POST, even after a real
						// send, so buildURLRequest and the log see the exact parameters.
						String urlRequest = getURLRequest(_avePublishingCoreUrl, postData);
						response.setURLRequest(urlRequest);
						if (LOG_ENABLE)
							Log.e(LOG_TAG, urlRequest);
					} else {
						// Application certificate id is bad (corresponding to the bundle id od the running
						// application)
						ConnectionError connectionError = ConnectionErrorFactory
							.getInstance(_context)
							.getError(
								ConnectionError.ConnectionErrorType.BadApplicationError);

						connectionError.setAditionalMessage("\n" + packageName
							+ " \n" + appCertificate);
						response.setConnectionError(connectionError);
					}
				}

			} else {
				// Without a certificate nothing is encoded or sent.
				response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
					ConnectionErrorType.MissingInitializationError));
				if (LOG_ENABLE)
					Log.e(LOG_TAG, " DataHelper is not ready.");
			}

			return response;
		}

		@Override
		protected void onPostExecute(ConnectionResponse response) {
			// The placeholder RequestType is used only in the log lines below.
			RequestType rType = mapRequest.get(_request);
			if (rType == null) {
				rType = new RequestType("Unknow", "Unknow");
			}

			if (LOG_ENABLE) {
				if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
					Log.e(LOG_TAG, " Request type (" + rType.service + ", " + rType.pattern + ") sent successfully.");
				} else {
					Log.e(LOG_TAG, " Request type (" + rType.service + ", " + rType.pattern
						+ ") not sent successfully (" + response.getConnectionError().getMessage() + ")");
				}
			}

            // A session request that failed with a lost session or server connection is retried
            // once. The token is cleared, and the copy goes through executeSessionTask, which then
            // queues it behind a fresh connect. The copy reuses the post and tag maps, and
            // doInBackground refreshes the token and snapshot on them. The failed original's
            // callback is never called.
            if (isSessionRequest(_request)
                    && (response.getConnectionError().getType() == ConnectionErrorType.NoServerConnectionError || response
                    .getConnectionError().getType() == ConnectionErrorType.NoSessionError)
                    && getNumberAttemptsToSend() == 0) {
                closeSession();
                AsyncDPRequestTask asyncDPRequestTask = new AsyncDPRequestTask(_request, _postDataMap, _tagInfoMap, _callback);
                asyncDPRequestTask.setNumberAttemptsToSend(getNumberAttemptsToSend() + 1);
                executeSessionTask(asyncDPRequestTask);
            } else {
                // The base class's completion step runs before the callback.
                super.onPostExecute(response);

                // An answer whose snapshot differs from the current token, for example after
                // closeSession or a new connect, is only logged, and its callback never runs.
                if (!String.valueOf(_tagInfoMap.get(TAG_INFO_MAP_SESSION_ID)).contentEquals(String.valueOf(getSessionId()))) {
                    Log.w(LOG_TAG, " SessionID changed on request type (" + rType.service + ", " + rType.pattern
                            + ") result !");
                } else {
                    if (_callback != null)
                        _callback.processResponse(_tagInfoMap, response);
                }
            }

			// Every finished task updates availability: a 503 marks the server down and starts
			// pinging, and any other result marks it up.
			if (response.getConnectionError().getType() == ConnectionErrorType.ServerError503) {
				ConnectionHelper.notifyServerAvailable(false);
				postPingServerRunnable();
			} else {
				ConnectionHelper.notifyServerAvailable(true);
			}
		}
	}

	/**
	 * Run from onPostExecute with the task's tag map and the parsed response, after the session
	 * snapshot check has passed.
	 */
	abstract class RequestCallback {
		public abstract void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse);
	}

	/**
	 * Builds the GET form of a request, core?key=value&..., with values escaped by Uri.encode.
	 * Keys follow HashMap iteration order, which is unspecified, so the parameter order can differ
	 * between runs.
	 */
	private String getURLRequest(String urlCore, HashMap<String, String> postData) {

		String requestUrl;
        requestUrl = urlCore;

		if (postData != null && !postData.isEmpty()) {
			requestUrl = requestUrl + "?";

			int index = 0;
			for (String key : postData.keySet()) {
				if (index != 0) {
					requestUrl = requestUrl + "&";
				}

				String value = postData.get(key);
				requestUrl = requestUrl + key + "=" + Uri.encode(value);

				index++;
			}
		}

		return requestUrl;
	}

	private static String getOpenUDID(Context context) {

		return DeviceUtils.getOpenUDID(context);

	}

	/**
	 * An external path must name an existing file. A null or empty path checks the bundled
	 * resource through ConnectionHelper's class loader instead.
	 */
	protected static boolean canFindCertificate(String externalPath) {
		boolean exist = false;

		if (externalPath != null && !externalPath.equals("")) { // Certificate at an external path
			File certificatLocation = new File(externalPath);
			exist = certificatLocation.exists();
		} else { // Certificate bundled inside the APK
			exist = ConnectionHelper.class.getClassLoader().getResource(CERTIFICATE_DEFAULT_LOCATION) != null;
		}

		return exist;
	}

	/**
	 * Unlike canFindCertificate, only null selects the bundled resource. An external path whose
	 * file is missing returns null, which initWithPath passes on to the parser.
	 */
	private static InputStream getCertificateInputStream(Context context, String externalPath) {

		InputStream certificatInputStream = null;

		if (externalPath != null) {
			File certificatLocation = new File(externalPath);
			if (certificatLocation.exists()) {
				try {
					certificatInputStream = new FileInputStream(certificatLocation);
				} catch (FileNotFoundException e) {

					e.printStackTrace();
				}
			}
		} else { // Certificate bundled inside the APK

			certificatInputStream = ResourceUtils.getInputStream(context, ConnectionHelper.class,
				CERTIFICATE_DEFAULT_LOCATION);
		}
		return certificatInputStream;
	}

	/**
	 * Flattens a server reply {"result":{"status":S,"message":M},"data":D} into a map with the
	 * status as a string, the message and the data. Invalid JSON or a missing result leaves the
	 * status at "-1" and the message null; parse errors are logged, never thrown.
	 */
	protected static HashMap<String, Object> parseJsonServerResponse(String response) {

		int status = -1;
		String message = null;

		HashMap<String, Object> map = new HashMap<String, Object>();

		JSONObject jsonObject = null;

		try {
			jsonObject = new JSONObject(response);

		} catch (JSONException e) {
			Log.e(LOG_TAG, " server response : " + e.toString());
			e.printStackTrace();
		}

		JSONObject result = null;

		try {
			if (jsonObject != null) {
				result = jsonObject.getJSONObject("result");
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, " server response : can't parse result from json.  " + e.toString());
			e.printStackTrace();
		}
		
		Object data = null;
		if(jsonObject != null && jsonObject.has("data")) {
			// Data is kept only as a JSON object or array; any other value, such as a string or
			// number, leaves it null.
			data = jsonObject.optJSONObject("data");
			if(data == null){
				data = jsonObject.optJSONArray("data");
			}
		}

		if (result != null) {
			try {
				// Get response informations

				status = result.getInt("status");
				// The status is read before the message, so a missing message keeps the parsed
				// status.
				message = result.getString("message");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		map.put("status", String.valueOf(status));
		map.put("message", message);
		map.put("data", data);

		return map;
	}

	/**
	 * Converts each top-level member through JSONUtils.getValueFromJsonElement into one map.
	 */
	protected static HashMap<String, Object> createMapFromJsonObject(JsonObject jObject) {
		HashMap<String, Object> HashMap = new HashMap<String, Object>();

		Set<Map.Entry<String, JsonElement>> entries = jObject.entrySet();

		for (Map.Entry<String, JsonElement> entry : entries) {
			HashMap.put(entry.getKey(), JSONUtils.getValueFromJsonElement(entry.getValue()));
		}

		return HashMap;
	}

	/**
	 * A bare array answer is stored under "issues", the key the issue callbacks read their lists
	 * from.
	 */
	protected static HashMap<String, Object> createMapFromJsonArray(JsonArray array) {
		HashMap<String, Object> HashMap = new HashMap<String, Object>();
		HashMap.put("issues", JSONUtils.getValueFromJsonElement(array));
		return HashMap;
	}

	/**
	 * Any other JSON value is kept as the raw answer text under "data".
	 */
	protected static HashMap<String, Object> createMapFromNotJsonObject(String response) {
		HashMap<String, Object> HashMap = new HashMap<String, Object>();
		HashMap.put("data", response);
		return HashMap;
	}

	static String _deviceDensity;

	/**
	 * Computed once and cached in a static field. Thresholds in dpi: below 141 is ldpi, 141 to 180
	 * mdpi, 181 to 270 hdpi, and 271 and up xhdpi; so 160 gives mdpi and 320 gives xhdpi.
	 */
	public static String getDeviceDensity(Context context) {
		if (TextUtils.isEmpty(_deviceDensity)) {
			_deviceDensity = "hdpi";

			int dpi = DeviceUtils.getDensity(context);

			if (dpi < 141) {
				_deviceDensity = "ldpi";
			} else if (dpi >= 141 && dpi < 181) {
				_deviceDensity = "mdpi";
			} else if (dpi >= 181 && dpi < 271) {
				_deviceDensity = "hdpi";
			} else if (dpi >= 271) {
				_deviceDensity = "xhdpi";
			}
		}

		return _deviceDensity;
	}

	static String _deviceSizeType;

	/**
	 * Classifies the screen diagonal in inches, computed as pixels over density. A 1080 by 1920
	 * screen at 480 dpi is about 2203 px, or 4.6 inches, so "normal". A 2560 by 1600 screen at 320
	 * dpi is about 3019 px, or 9.4 inches, so "xlarge". The bands are under 3, 3 to 5, 5 to 7, 7
	 * to 11, and 11 and up. The result is cached after the first call.
	 */
	public static String getDeviceSizeType(Context context) {
		if (TextUtils.isEmpty(_deviceSizeType)) {
			_deviceSizeType = "normal";

			Point size = DeviceUtils.getDisplaySize(context);
			double dpi = DeviceUtils.getDensity(context);

			double diagPixel = Math.sqrt(size.x * size.x + size.y * size.y);
			double diagInch = diagPixel / dpi;

			if (diagInch < 3) {
				_deviceSizeType = "small";
			} else if (diagInch >= 3 && diagInch < 5) {
				_deviceSizeType = "normal";
			} else if (diagInch >= 5 && diagInch < 7) {
				_deviceSizeType = "large";
			} else if (diagInch >= 7 && diagInch < 11) {
				_deviceSizeType = "xlarge";
			} else if (diagInch >= 11) {
				_deviceSizeType = "2xlarge";
			}
		}

		return _deviceSizeType;
	}

    /**
     * Picks a source in falling order of preference: a content MULTI_PART source with a URL, any
     * content source with a URL, a content MULTI_PART source, any content source, and finally the
     * first source. Within each pass the last match in the list wins. For [content default with
     * URL, content multipart without URL], the second pass returns the first source. Null or empty
     * input gives null.
     */
    private SourceInfo getBestSourceInfo(List<SourceInfo> sources) {
        SourceInfo best = null;

        if (sources != null && !sources.isEmpty()) {
            // retrieve the last MULTI_PART content Info with a URL
            for (SourceInfo si : sources) {
                if (si.getType() == SourceInfo.SourceType.CONTENT
                    && si.getKind() == SourceInfo.SourceKind.MULTI_PART
                    && !TextUtils.isEmpty(si.getUrl())) {
                    best = si;
                }
            }

            // or retrieve the last content Info with a URL
            if (best == null) {
                for (SourceInfo si : sources) {
                    if (si.getType() == SourceInfo.SourceType.CONTENT && !TextUtils.isEmpty(si.getUrl())) {
                        best = si;
                    }
                }
            }

            // or retrieve the last MULTI_PART content Info, even without valid URL
            if (best == null) {
                for (SourceInfo si : sources) {
                    if (si.getType() == SourceInfo.SourceType.CONTENT
                        && si.getKind() == SourceInfo.SourceKind.MULTI_PART) {
                        best = si;
                    }
                }
            }

            // or retrieve the last content Info
            if (best == null) {
                for (SourceInfo si : sources) {
                    if (si.getType() == SourceInfo.SourceType.CONTENT) {
                        best = si;
                    }
                }
            }

            // or return the first source
            if (best == null) {
                best = sources.get(0);
            }
        }

        return best;
    }

    /**
     * commit writes synchronously, so getDeviceInformations in subscribeToNotifications reads the
     * new value right after.
     */
    public void saveToSharedPreference(String theName, String theValue) {
        SharedPreferences settings = _context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(theName, theValue);
        editor.commit();
    }

    public String loadFromSharedPreferences(String theName, String defaulValue) {
        SharedPreferences settings = _context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getString(theName, defaulValue);
    }

    /**
     * Serialises the map with Gson without HTML escaping, so characters such as < and = stay
     * literal, then encodes it as Base64 without line breaks. The bytes come from the platform
     * default charset.
     */
    private static String encodeMapToBase64Json(Map<String, Object> map) {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        return Base64.encodeToString(builder.create().toJson(map).getBytes(), Base64.NO_WRAP);
    }

	/**
	 * Native encoder and decoder from the dpconnect library loaded in the static block; DataHelper
	 * calls them with the certificate's server and application keys.
	 */
	private static native Object[] dataDictionaryWithString(String serverKey, String appKey, String dataString);

	private static native String stringWithDataDictionary(String serverKey, String appKey, byte[] crypt,
		byte[] crypted, byte[] envkey);

	/**
	 * AES in ECB mode without padding, so the input must be a whole number of 16-byte blocks. Any
	 * failure is printed and becomes null, which stringWithData passes on as null.
	 */
	private static byte[] chiffrement_sym(int mode, byte[] message, SecretKey cle) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, cle);
			return cipher.doFinal(message);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static {
		// Runs at class initialisation, before any native method can be called; if the library
		// cannot be loaded, initialising the class fails.
		System.loadLibrary("dpconnect");
	}

	/**
	 * Holds the decrypted certificate and the Gson instance used for all request encoding. It is
	 * ready once initWithPath has stored a certificate, and its results feed the outer helper's
	 * URL fields and its request encryption.
	 */
	private class DataHelper {
		private CertificateInfo _certificateInfo;

		private AFDPPortalType _portalType;

		private Gson _jsonParser;

		private static final String QUARK_SERVER_KEY = "Quark App Studio";

		private static final String AVE_SERVER_KEY = "avepublishing.com";

		/**
		 * Key length in bytes for AES-256.
		 */
		private static final int KEY_SIZE_AES256 = 32;

		private static final String COMMON = "REPLACE_WITH_CERTIFICATE_KEY";

		private DataHelper() {
			// HTML escaping is off, so post values and receipts are serialised literally.
			GsonBuilder builder = new GsonBuilder();
			builder.disableHtmlEscaping();
			_jsonParser = builder.create();
			_certificateInfo = null;
		}

		private boolean isready() {
			return _certificateInfo != null ? true : false;
		}

		/**
		 * Returns "" when receipt and signature are both empty. Otherwise it returns a JSON object
		 * with each non-empty part: receipt and signature Base64-encoded, version as is, and
		 * "sandbox":"true" only when set. For receipt "abc", no signature, version "3" and sandbox
		 * on, the result holds receipt YWJj, version 3 and sandbox true, in HashMap order.
		 */
		private String buildFinalReceipt(String receipt, String signature, String version, boolean isSendBox) {

			String receiptValue = "";
			if (!(TextUtils.isEmpty(receipt) && TextUtils.isEmpty(signature))) {
				Map<String, String> finalReceiptMap = new HashMap<String, String>();
				if (!TextUtils.isEmpty(receipt)) {
					receipt = android.util.Base64.encodeToString(receipt.getBytes(), android.util.Base64.NO_WRAP);
					finalReceiptMap.put("receipt", receipt);
				}
				if (!TextUtils.isEmpty(signature)) {

					signature = android.util.Base64.encodeToString(signature.getBytes(), android.util.Base64.NO_WRAP);
					finalReceiptMap.put("signature", signature);
				}
				if (!TextUtils.isEmpty(version)) {
					finalReceiptMap.put("version", version);
				}
				if (isSendBox) {
					finalReceiptMap.put("sandbox", String.valueOf(isSendBox));
				}

				receiptValue = _jsonParser.toJson(finalReceiptMap);
			}
			return receiptValue;
		}

		private void init(Context context) throws CertificateNotFoundException {
			initWithPath(context, null);
		}

		/**
		 * Parses the certificate, then Base64-decodes every field and decrypts it with
		 * stringWithData into a fresh CertificateInfo, down to each application's bundle id, icon,
		 * name, licence SKUs and start dates. Only after that are _certificateInfo, the portal
		 * type and the three URLs set, so isready turns true only with a complete certificate.
		 * When the parser yields no certificate, it throws CertificateNotFoundException naming the
		 * path.
		 */
		private void initWithPath(Context context, String externalPath) throws CertificateNotFoundException {
			InputStream certificatFileInputStream = getCertificateInputStream(context, externalPath);

			CertificateParser certificateParser = new CertificateParser(null);
			certificateParser.parseDocument(certificatFileInputStream);
			CertificateInfo certificateInfo = certificateParser.getCertificateInfo();

			if (certificateInfo != null) {

				// The override starts empty and receives only decrypted values; the parsed
				// encrypted object is not kept.
				CertificateInfo userCertificateInfoOverride = certificateParser.createEmptyCertificateInfo();

				String portal = certificateInfo.getPortal();
				// The decrypted portal name selects the portal type; an unknown or missing name
				// falls back to AFDPPortalTypeAVE.
				if (!TextUtils.isEmpty(portal)) {
					portal = stringWithData(android.util.Base64.decode(portal, android.util.Base64.NO_WRAP));
					userCertificateInfoOverride.setPortal(portal);
					if (portal != null && portal.contentEquals(QUARK_SERVER_KEY)) {
						_portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeQuark;
					} else if (portal != null && portal.contentEquals(AVE_SERVER_KEY)) {
						_portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
					} else {
						_portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
					}
				} else {
					_portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
				}

				userCertificateInfoOverride.setAccessCoreUrl(stringWithData(
					Base64.decode(certificateInfo.getAccessCoreUrl(), Base64.NO_WRAP)));

				userCertificateInfoOverride.setAccessMediaUrl(stringWithData(
					Base64.decode(certificateInfo.getAccessMediaUrl(), Base64.NO_WRAP)));

				userCertificateInfoOverride.setKyashuMediaUrl(stringWithData(
					Base64.decode(certificateInfo.getKyashuMediaUrl(), Base64.NO_WRAP)));

				userCertificateInfoOverride.setAccessMode(stringWithData(
					Base64.decode(certificateInfo.getAccessMode(), Base64.NO_WRAP)));

				userCertificateInfoOverride.setAccessPortalUrl(stringWithData(
					Base64.decode(certificateInfo.getAccessPortalUrl(), Base64.NO_WRAP)));

				userCertificateInfoOverride.setApplicationKey(stringWithData(
					Base64.decode(certificateInfo.getApplicationKey(), Base64.NO_WRAP)));

				userCertificateInfoOverride.setServerKey(stringWithData(
					Base64.decode(certificateInfo.getServerKey(), Base64.NO_WRAP)));

				List<ApplicationDetailsInfo> appDetailsInfos = certificateInfo.getApplicationDetailInfo();
				for (ApplicationDetailsInfo applicationDetailsInfo : appDetailsInfos) {
					ApplicationDetailsInfo userApplicationDetailsInfo = certificateParser
						.createEmptyApplicationDetailsInfo();

					userApplicationDetailsInfo.setBundleId(stringWithData(
						Base64.decode(applicationDetailsInfo.getBundleId(), Base64.NO_WRAP)));

					userApplicationDetailsInfo.setIconUrl(stringWithData(
						Base64.decode(applicationDetailsInfo.getIconUrl(), Base64.NO_WRAP)));

					userApplicationDetailsInfo.setName(stringWithData(
						Base64.decode(applicationDetailsInfo.getName(), Base64.NO_WRAP)));

					List<ApplicationLicenceInfo> appLicencesInfos = applicationDetailsInfo
						.getApplicationLicencesInfo();
					for (ApplicationLicenceInfo applicationLicenceInfo : appLicencesInfos) {
						ApplicationLicenceInfo userApplicationLicenceInfo = certificateParser
							.createEmptyApplicationLicenceInfo();

						userApplicationLicenceInfo.setSku(stringWithData(
							Base64.decode(applicationLicenceInfo.getSku(), Base64.NO_WRAP)));

						userApplicationLicenceInfo.setStartDate(stringWithData(
							Base64.decode(applicationLicenceInfo.getStartDate(), Base64.NO_WRAP)));

						userApplicationDetailsInfo.addApplicationLicencesInfo(userApplicationLicenceInfo);
					}

					userCertificateInfoOverride.addApplicationDetailInfo(userApplicationDetailsInfo);
				}

				// Stored before the URLs are chosen. The core URL must be set before the media
				// URL, because getDefaultMediaUrl reads both it and the portal type.
				_certificateInfo = userCertificateInfoOverride;

				String debugOverride = AVEPUBLISHING_URL_DEBUG;
				
				// First non-empty value among the debug override, the certificate value and the
				// default.
				_avePublishingCoreUrl = StringUtils.firstNonNullOrEmpty(
					debugOverride, _certificateInfo.getAccessCoreUrl(), AVEPUBLISHING_CORE_DEFAULT_URL);
				
				Log.v(LOG_TAG, "CoreURL (overriden)    : " + (TextUtils.isEmpty(debugOverride) ? "null" : debugOverride));
				Log.v(LOG_TAG, "CoreURL (certificat)   : " + (TextUtils.isEmpty(_certificateInfo.getAccessCoreUrl()) ? "null" : _certificateInfo.getAccessCoreUrl()));
				Log.v(LOG_TAG, "CoreURL (defaut)       : " + (TextUtils.isEmpty(AVEPUBLISHING_CORE_DEFAULT_URL) ? "null" : AVEPUBLISHING_CORE_DEFAULT_URL));
				// These URL logs are written whatever LOG_ENABLE holds.
				Log.i(LOG_TAG, "CoreURL set            : " + _avePublishingCoreUrl);

				debugOverride = AVEPUBLISHING_MEDIA_URL_DEBUG;
				
				_avePublishingMediaUrl = StringUtils.firstNonNullOrEmpty(
					debugOverride, _certificateInfo.getAccessMediaUrl(), getDefaultMediaUrl());
				
				Log.v(LOG_TAG, "MediaURL (overriden)   : " + (TextUtils.isEmpty(debugOverride) ? "null" : debugOverride));
				Log.v(LOG_TAG, "MediaURL (certificat)  : " + (TextUtils.isEmpty(_certificateInfo.getAccessMediaUrl()) ? "null" : _certificateInfo.getAccessMediaUrl()));
				Log.v(LOG_TAG, "MediaURL (defaut)      : " + (TextUtils.isEmpty(getDefaultMediaUrl()) ? "null" : getDefaultMediaUrl()));
				Log.i(LOG_TAG, "MediaURL set           : " + _avePublishingMediaUrl);
				
				// The Kyashu URL has no debug override: the certificate value wins over the
				// default.
				_avePublishingKyashuUrl  = StringUtils.firstNonNullOrEmpty(_certificateInfo.getKyashuMediaUrl(), AVEPUBLISHING_KYASHU_DEFAULT_URL);
				Log.v(LOG_TAG, "KyashuURL (certificat) : " + (TextUtils.isEmpty(_certificateInfo.getKyashuMediaUrl()) ? "null" : _certificateInfo.getKyashuMediaUrl()));
				Log.v(LOG_TAG, "KyashuURL (defaut)     : " + (TextUtils.isEmpty(AVEPUBLISHING_KYASHU_DEFAULT_URL) ? "null" : AVEPUBLISHING_KYASHU_DEFAULT_URL));
				Log.i(LOG_TAG, "KyashuURL set          : " + _avePublishingKyashuUrl);

			} else {
				Log.e(LOG_TAG, "ERROR: App Certificate (certificat.aveapp) Missing. Download it from: www.portal.example");
				if (externalPath != null) {
					throw new CertificateNotFoundException("Can't find file : " + externalPath
						+ ", please download the certificate file from www.portal.example");
				} else {
					throw new CertificateNotFoundException("Can't find file : certificat.aveapp in package \""
						+ CERTIFICATE_DEFAULT_LOCATION + "\", please download the certificate file from www.portal.example");
				}
			}

		}

		/**
		 * Fills a 32-byte AES key from COMMON through StringUtils.strcpy, decrypts the data and
		 * trims the text. trim removes leading and trailing characters up to space, including any
		 * zero bytes left in the last block. Returns null when decryption fails.
		 */
		private String stringWithData(byte[] data) {
			byte[] cle_byte = new byte[KEY_SIZE_AES256];
			byte[] common_byte = COMMON.getBytes();

			StringUtils.strcpy(cle_byte, common_byte, KEY_SIZE_AES256);

			// Decrypt the data
			SecretKey cleSecrete = new SecretKeySpec(cle_byte, 0, cle_byte.length, "AES");

			data = chiffrement_sym(Cipher.DECRYPT_MODE, data, cleSecrete);

			if (data == null)
				return null;

			return new String(data).trim();
		}

		/**
		 * Decodes an answer envelope. The Base64 "crypt" field and the "crypted" and "envKey"
		 * fields nested under "seal" go to the native decoder with the certificate's server and
		 * application keys. Returns null without a map, a certificate or a server key.
		 * parseResponse then fails on the null string and reports DecodedResponseError.
		 */
		private String stringWithDataDictionary(Map<String, Object> dataMap) {
			String decodedString = null;
			if (dataMap != null && _certificateInfo != null
				&& !TextUtils.isEmpty(_certificateInfo.getServerKey())) {
				byte[] crypt = android.util.Base64.decode((String) dataMap.get("crypt"),
					android.util.Base64.NO_WRAP);
				Map<?, ?> seal = (Map<?, ?>) dataMap.get("seal");
				byte[] crypted = android.util.Base64.decode(
					(String) seal.get("crypted"), android.util.Base64.NO_WRAP);

				byte[] envkey = android.util.Base64.decode((String) seal.get("envKey"),
					android.util.Base64.NO_WRAP);
				decodedString = ConnectionHelper.stringWithDataDictionary(_certificateInfo.getServerKey(),
					_certificateInfo.getApplicationKey(), crypt, crypted, envkey);
			}
			return decodedString;
		}

		/**
		 * Request direction of the same scheme. The native encoder returns three byte arrays,
		 * which become Base64 strings under the flat keys crypt, crypted and envKey, unlike the
		 * nested seal in answers.
		 */
		private Map<String, String> dataDictionaryWithString(String dataString) {
			Object[] envKey = ConnectionHelper.dataDictionaryWithString(_certificateInfo.getServerKey(),
				_certificateInfo.getApplicationKey(), dataString);

			// The native result holds crypt, crypted and envkey at indexes 0, 1 and 2.
			byte[] crypt = (byte[]) envKey[0];
			byte[] crypted = (byte[]) envKey[1];
			byte[] envkey = (byte[]) envKey[2];

			String envkeyString = android.util.Base64.encodeToString(envkey, android.util.Base64.NO_WRAP);
			String cryptedString = android.util.Base64.encodeToString(crypted, android.util.Base64.NO_WRAP);
			String cryptString = android.util.Base64.encodeToString(crypt, android.util.Base64.NO_WRAP);
			Map<String, String> map = new HashMap<String, String>();

			map.put("crypt", cryptString);
			map.put("crypted", cryptedString);
			map.put("envKey", envkeyString);
			return map;
		}

		/**
		 * Bundle id of the first application entry, or "" when there is none; doInBackground
		 * compares it with the package name.
		 */
		private String getAppCertificate() {
			String certificat = "";

			if (_certificateInfo != null && !_certificateInfo.getApplicationDetailInfo().isEmpty()) {
				List<ApplicationDetailsInfo> list = _certificateInfo.getApplicationDetailInfo();

				ApplicationDetailsInfo appDetailsInfo = list.get(0);
				certificat = appDetailsInfo.getBundleId();
			}

			return certificat;
		}

		/**
		 * SKUs of the first application entry only; startDemoChecker matches them against the
		 * licence types.
		 */
		private List<String> getApplicationLicences() {
			List<String> appLicenceList = new ArrayList<String>();
			if (_certificateInfo != null && !_certificateInfo.getApplicationDetailInfo().isEmpty()) {
				List<ApplicationDetailsInfo> list = _certificateInfo.getApplicationDetailInfo();
				ApplicationDetailsInfo appDetailsInfo = list.get(0);
				List<ApplicationLicenceInfo> appLicences = appDetailsInfo.getApplicationLicencesInfo();
				for (ApplicationLicenceInfo applicationLicenceInfo : appLicences) {
					appLicenceList.add(applicationLicenceInfo.getSku());
				}
			}
			return appLicenceList;
		}

		private AFDPPortalType getPortal() {
			return _portalType;
		}

		/**
		 * Parses with Gson. An object becomes a map of its members, an array is wrapped under
		 * "issues", and anything else is kept as text under "data". Malformed JSON or a null
		 * string throws, which parseResponse turns into DecodedResponseError.
		 */
		private HashMap<String, Object> dictionaryWithJSONString(String serverResponseData) {
			
			JsonElement jElem;
			JsonParser jParser = new JsonParser();
			jElem = jParser.parse(serverResponseData);
			
			HashMap<String, Object> dataResponse = null;
			if (jElem.isJsonObject()) {
				JsonObject jObject = jElem.getAsJsonObject();
				dataResponse = createMapFromJsonObject(jObject);
			}
			else if(jElem.isJsonArray()){
				JsonArray array = jElem.getAsJsonArray();
				dataResponse = createMapFromJsonArray(array);
			}
			else {
				dataResponse = createMapFromNotJsonObject(serverResponseData);
			}

			return dataResponse;
		}

		/**
		 * Request body pipeline: the post map becomes JSON, the JSON becomes the three-part
		 * encrypted map, that map becomes JSON again, and the result is Base64-encoded without
		 * line breaks. Gson serialises nested maps and lists in the post map along the way.
		 */
		private String encodeStringWithInfo(Map<String, Object> postDataMap) {

			String jsonPostDataString = _jsonParser.toJson(postDataMap);

			Map<String, String> datasDictionary = dataDictionaryWithString(jsonPostDataString);

			String jsonDatas = _jsonParser.toJson(datasDictionary);
			String codedData = android.util.Base64.encodeToString(jsonDatas.getBytes(), android.util.Base64.NO_WRAP);

			return codedData;
		}
	}
}
