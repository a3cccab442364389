/*
 * Shows a splash screen and then opens either the forced-login screen or the main tab screen, once
 * three conditions hold: the interstitial ad is no longer loading, more than START_DELAY ms have
 * passed since onCreate, and the titles are known. onCreate sets up the kiosk controller. Its
 * initialization callback connects, and its login callbacks request titles; onResume also marks
 * titles as known when the controller already holds some. Every path ends in checkCanStart, and at
 * most one delayed check is pending on _handler, with _checkTime recording when it is due.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.template.kiosk.manager.AnnotationSyncController;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.dp.template.kiosk.support.KioskStatsTracker;
import com.ralvavan.spoof.Spoof;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;
import com.crashlytics.android.Crashlytics;
import com.smartadserver.android.library.ui.SASAdView;

import java.util.List;

import net.grupovox.cbo.R;

public class SplashscreenActivity extends SmartAdActivity implements KioskKitControllerListener, OnKioskKitInitializedListener {
	
	/**
	 * LOADING blocks the start; each of the other three states lets it proceed.
	 */
	private enum SmartAdState {
		LOADING,LOADED,FAILED,DISABLE
	}
	
	/**
	 * How long, in ms, a loaded ad stays on screen before the next start check.
	 */
	private static final long SMART_AD_DURATION = 8000;
	
	private static final long START_DELAY_SMART_AD = 1000;
	
	private static final boolean ANNOTATIONS_SYNCHRONIZATION_ENABLED = true;
	
	/**
	 * Minimum splash time in ms. It is static and not final because a DemoEnable error multiplies
	 * it by 4, and the larger value then also holds for later instances in the same process.
	 */
	private static long START_DELAY = 3000;
	
	/**
	 * Wall-clock time of onCreate; both the minimum delay and the "already due after it" test in
	 * checkCanStart are measured from here.
	 */
	private long _startTime;
	/**
	 * When the pending check is due, or 0 when none is pending.
	 */
	private long _checkTime;
	private AnnotationSyncController _annotationsController;
	
	private SmartAdState _smartAdLoadState;
	
	/**
	 * Set once titles were requested or found in the controller; nothing sets it back to false.
	 */
	private boolean _titlesRequestPerformed = false;
	
	private KioskKitController _kkController;
	
	private Handler _handler = SafeHandler.getInstance().createHandler();
	
	/**
	 * The single check runnable that startCheckDelayed, startCheckImmediately and removeStartCheck
	 * schedule or cancel, so removing its callbacks clears whatever check is pending.
	 */
	private Runnable _checkRunnable = new Runnable() {
		
		@Override
		public void run() {
			checkCanStart();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		KioskStatsTracker.getInstance(this).launchApp(this);
		KioskStatsTracker.getInstance(this).pageViewed(this, "splashScreen");

		_startTime = System.currentTimeMillis();

		Crashlytics.start(new Spoof(SplashscreenActivity.this, "com.ralvavan.kiosktest"));

		// The ad state starts as LOADING only when the resource text is exactly "true"; otherwise
		// it is DISABLE, which never blocks the start.
		_smartAdLoadState = getString(R.string.afdptek_public_smartad_enable).equals("true") ? SmartAdState.LOADING : SmartAdState.DISABLE;

		buildUI();

		// Runs before the controller is set up, so the first ad load or delayed check is already
		// queued when the kiosk callbacks begin.
		startSplashscreen();

        _kkController = KioskKitController.getInstance(SplashscreenActivity.this);

        _kkController.addKioskKitControllerListener(SplashscreenActivity.this);

		// Passing this registers for onKioskKitInitialized, which connects; the login callbacks
		// then drive requestTitles.
		_kkController.isInitialized(this);

		_annotationsController = new AnnotationSyncController(SplashscreenActivity.this);

        _kkController.addKioskKitConnectionListener(_annotationsController);
        _kkController.addKioskKitControllerListener(_annotationsController);
	}

	/**
	 * Inflates the layout without a parent and sets it as content, so it can be called again to
	 * rebuild the whole screen.
	 */
	private void buildUI() {

		View content = LayoutInflater.from(this).inflate(R.layout.splashscreen_layout, null, false);

		View forcedLoginLayout = content.findViewById(R.id.splashscreen_layout_login_linearlayout);
		View rememberMeLayout = content.findViewById(R.id.splashscreen_layout_remember_me_layout);

		final boolean isLinked = KioskKitController.getInstance(SplashscreenActivity.this).isLinked();
		final boolean isForced = FeatureFlags.isPopupBehaviourForced(SplashscreenActivity.this);
		final boolean isSuggested = FeatureFlags.isPopupBehaviourSuggested(SplashscreenActivity.this);
		final boolean isRememberMeEnabled = Boolean.valueOf(getString(R.string.afdptek_public_login_remember_me_checkbox_enable));

		// The login area is hidden but keeps its space under the same condition in which
		// startMainActivity opens the forced-login screen.
		if (!isLinked && (isForced || isSuggested)) {
			forcedLoginLayout.setVisibility(View.INVISIBLE);
		}
		if (isRememberMeEnabled) {
			rememberMeLayout.setVisibility(View.VISIBLE);
		}

		setContentView(content);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// Rebuilds the layout for the new configuration before the superclass handles it, and
		// recomputes the visibilities on the new views.
		buildUI();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Added again after onStop removed it, so a splash screen shown again still hears the login.
		_kkController.addKioskKitControllerListener(this);
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params){
				// Marks titles as known if they were already requested or the controller already
				// holds a non-empty list, so a resumed splash need not wait for a new request.
				_titlesRequestPerformed = (_titlesRequestPerformed || !_kkController.getTitles().isEmpty()); 
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {

				super.onPostExecute(result);
				// Runs after the background step, so the check sees the updated flag.
				checkCanStart();
			}
		};
		task.execute();
	}
	
	@Override
	public void onStop() {
		super.onStop();

        // Only this activity's listener is removed (onResume adds it again); the annotation
        // controller stays registered. The pending check is cancelled so nothing launches while
        // stopped. onResume checks again.
        _kkController.removeKioskKitControllerListener(this);

		removeStartCheck();
	}
	
	/**
	 * Nothing is scheduled once the activity is finishing. With ads enabled the ad load starts
	 * after START_DELAY_SMART_AD and the ad callbacks schedule the checks; otherwise a check runs
	 * after START_DELAY.
	 */
	private void startSplashscreen() {

		if (isFinishing()) {
			return;
		}
		
		if (getString(R.string.afdptek_public_smartad_enable).equals("true")) {

			_handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					loadInterstitialAd();

				}
			}, START_DELAY_SMART_AD);

		}
		else {

			startCheckDelayed(START_DELAY);

		}
	}
	
	private void checkCanStart() {
		
		boolean canStart = (_smartAdLoadState == SmartAdState.LOADED || _smartAdLoadState == SmartAdState.FAILED || _smartAdLoadState == SmartAdState.DISABLE) ;
		
		long elapsed = System.currentTimeMillis() - _startTime;
		boolean delayEnded = (elapsed > START_DELAY);
		
		// When only the delay is missing, check again once it has passed, unless a check is
		// already due after it (such as the one that leaves the ad on screen).
		if (canStart && _titlesRequestPerformed && !delayEnded && _checkTime <= _startTime + START_DELAY) {
			startCheckDelayed(START_DELAY - elapsed + 1);
		}
		
		canStart = canStart && delayEnded && _titlesRequestPerformed;
		
		if (canStart) {

			startMainActivity();

		}
	}
	
	/**
	 * Cancels the pending check first so the runnable cannot launch a second screen. The splash is
	 * not finished here; onStop cancels any later check.
	 */
	private void startMainActivity() {
		
		removeStartCheck();

		final boolean isForced = FeatureFlags.isPopupBehaviourForced(SplashscreenActivity.this);
		final boolean isSuggested = FeatureFlags.isPopupBehaviourSuggested(SplashscreenActivity.this);

		// A forced or suggested popup sends an unlinked user to the forced-login screen; in every
		// other case the main tab screen opens.
		boolean showForcedLogin = (isForced || isSuggested) && !_kkController.isLinked();

		Intent intent = new Intent(SplashscreenActivity.this, showForcedLogin ? KioskForcedLoginActivity.class : KioskMainTabActivity.class);

		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void requestTitles() {

        _kkController.requestAllTitles(new AllTitlesListener() {
			
			@Override
			public void onAllTitlesFinished(List<TitleInfo> titlesInfo, ConnectionError error) {

				// Set before the error test, so even a failed request lets the start go ahead once
				// the error dialog runs checkCanStart again.
				_titlesRequestPerformed = true;
				if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
				{
					checkCanStart();
				}
				else
				{
					String message = error.getMessage();

					boolean isNetworkAvailable = Internet.checkInternetConnection(SplashscreenActivity.this);

					// The "app cannot run" note is added when there is no connection or the server
					// failed.
					if (!isNetworkAvailable || error.getType() == ConnectionError.ConnectionErrorType.ServerError)
					{
						message += "\n\n" + getString(R.string.afdptek_dialog_alert_app_not_run);
					}

					if (error.getType() == ConnectionError.ConnectionErrorType.DemoEnable) {
						// Quadruples the static minimum delay: 3000 becomes 12000, and a second
						// DemoEnable error makes it 48000.
						START_DELAY = START_DELAY * 4;
					}

					showDialogError(message);
				}
			}
		});
	}
	
	/**
	 * Skipped when the activity is finishing. The Runnable handed to the dialog runs checkCanStart
	 * again, so the start still depends on the ad state, the delay and the titles flag.
	 */
	private void showDialogError(String message)
	{
		if (isFinishing())
			return;
		
		DialogUtils.showSimpleDialog(SplashscreenActivity.this,
				android.R.drawable.ic_dialog_alert, getString(R.string.afdpreaderengine_dialog_title_error),
				message, new Runnable() {
					
					@Override
					public void run() {
						
						checkCanStart();
					}
				});
	}
	
	/**
	 * Replaces any pending check with one due after delay ms, and records the due time that
	 * checkCanStart compares against.
	 */
	public void startCheckDelayed(long delay) {
		_handler.removeCallbacks(_checkRunnable);
		_checkTime = System.currentTimeMillis() + delay;
		_handler.postDelayed(_checkRunnable, delay);
	}
	
	/**
	 * Clears the pending check and its time, then runs the check on the calling thread.
	 */
	public void startCheckImmediately() {
		_handler.removeCallbacks(_checkRunnable);
		_checkTime = 0;
		_checkRunnable.run();
	}
	
	public void removeStartCheck() {
		
		_handler.removeCallbacks(_checkRunnable);
		_checkTime = 0;
	}
	
	//Smart AdServer callbacks
	
	@Override
	protected SASAdView.a getAdResponseHandler() {
		
		// The override taking an element marks the ad LOADED and schedules the next check
		// SMART_AD_DURATION later, which leaves it on screen that long. The override taking an
		// Exception marks it FAILED and checks at once.
		return new SASAdView.a() {
			
			@Override
			public void a(com.smartadserver.android.library.d.a adElement) {
				Log.i("Sample", "Interstitial loading completed");

				_smartAdLoadState = SmartAdState.LOADED;
				startCheckDelayed(SMART_AD_DURATION);
			}
			
			@Override
			public void a(Exception e) {
				Log.i("Sample", "Interstitial loading failed: " + e.getMessage());

				_smartAdLoadState = SmartAdState.FAILED;
				startCheckImmediately();
			}
		};
	}
	
	@Override
	protected void onSmartAdViewDefault() {
		Log.i("Sample", "onSmartAdViewDefault");
		
	}
	
	@Override
	protected void onSmartAdViewExapanded() {
		Log.i("Sample", "onSmartAdViewExapanded");
		
	}
	
	@Override
	protected void onSmartAdViewHidden() {

		// Checks as soon as the ad view is hidden instead of waiting out the remaining ad time.
		startCheckImmediately();
	}

	@Override
	public void onKioskKitInitialized(boolean initialized) {
        (((KioskApplication) getApplicationContext())).getSubscriptionController().initialize(getApplicationContext());
        (((KioskApplication) getApplicationContext())).getSubscriptionController().refreshProducts();
        // Connects whatever the initialized flag says, after the subscription controller is
        // initialized and asked to refresh products.
        _kkController.connect();
	}
	
	@Override
	public void onLoginCompleted(KioskKitController controller) {

        // Titles are requested after both a successful and a failed login, so the splash moves on
        // either way.
        requestTitles();
	}
	
	@Override
	public void onLoginFailed(KioskKitController controller, ConnectionError error) {

        requestTitles();
	}

	@Override
	public void onError(KioskKitController controller, ConnectionError error) {

		// Controller errors only show a dialog and do not mark titles known, so the dialog's
		// re-check starts the app only if titles were already known.
		showDialogError(error.getMessage());
	}
	
	@Override
	public void onIssueListUpdated(KioskKitController controller) {
	}
	
	@Override
	public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
	}
	
	@Override
	public void canRemoveDataForIssue(List<Issue> issues) {
	}
}
