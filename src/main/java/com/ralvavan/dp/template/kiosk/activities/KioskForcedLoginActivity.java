/*
 * Login screen shown before the main kiosk screen. onCreate wires the sign-in form to an
 * AccountController and shows the skip button only when the login is not forced. The controller
 * reports back through onAccountLinked, which either opens the main screen or shows the error. The
 * static setUpLoginForm and showAccountError use only their arguments and no field of this
 * activity. Lifecycle calls are forwarded to the controller, and the activity detaches itself from
 * it in onDestroy.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;
import com.ralvavan.dp.kioskwidgets.account.AccountController;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerListener;
import com.ralvavan.dp.kioskwidgets.restore.RestoreManager;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.dp.template.kiosk.support.KioskStatsTracker;
import com.ralvavan.dp.template.kiosk.support.StateDrawables;
import com.ralvavan.utils.DialogUtils;

import net.grupovox.cbo.R;

/**
 * The login the splash screen opens when the login popup is forced or suggested and the device is
 * not linked: the user signs in or creates an account, and may restore the purchases; once linked
 * (or when a suggested login is skipped) the main screen opens.
 */
public class KioskForcedLoginActivity extends KioskBaseActivity implements AccountControllerListener {

    private AccountController accountController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk_forced_login);
        // This is logged in every onCreate, so a re-created activity reports the page view again.
        KioskStatsTracker.getInstance(this).pageViewed(this, "login");

        accountController = new AccountController(this);
        accountController.initialize(this, null);
        // The whole content view is passed, so the form's views are looked up anywhere in this
        // layout.
        setUpLoginForm(this, findViewById(android.R.id.content), accountController);

        // a forced login cannot be skipped
        View skipButton = findViewById(R.id.kiosk_login_skip);
        skipButton.setVisibility(FeatureFlags.isPopupBehaviourForced(this) ? View.GONE : View.VISIBLE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip is recorded before leaving, and this path opens the main screen with no
                // linked account.
                KioskStatsTracker.getInstance(KioskForcedLoginActivity.this).skipLogin(KioskForcedLoginActivity.this);
                startMainActivity();
            }
        });
    }

    /**
     * Sets up the sign-in form of activity_kiosk_forced_login under the view (the login screen's,
     * and the settings' account panel's): Sign in, Create an account (when the kiosk allows it) and
     * Restore (when visible) act through the account controller.
     */
    public static void setUpLoginForm(final Activity activity, View form, final AccountController accountController) {
        // The form must contain all three ids; a missing one makes findViewById return null, and
        // the calls below then fail.
        final EditText emailView = (EditText) form.findViewById(R.id.kiosk_login_email);
        final EditText passwordView = (EditText) form.findViewById(R.id.kiosk_login_password);
        final CheckBox rememberMeView = (CheckBox) form.findViewById(R.id.kiosk_login_remember_me);
        emailView.setBackgroundDrawable(StateDrawables.loginEditTextDrawable(activity));
        passwordView.setBackgroundDrawable(StateDrawables.loginEditTextDrawable(activity));
        rememberMeView.setButtonDrawable(StateDrawables.checkboxDrawable(activity));
        // Boolean.valueOf is true only for "true" in any letter case; any other string, such as
        // "yes", leaves the checkbox at its layout visibility.
        if (Boolean.valueOf(activity.getString(R.string.afdptek_public_login_remember_me_checkbox_enable))) {
            rememberMeView.setVisibility(View.VISIBLE);
        }

        form.findViewById(R.id.kiosk_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remember-me choice reaches the controller before the request it should apply
                // to.
                applyRememberMe(accountController, rememberMeView);
                accountController.onLinkAccount(passwordView.getText().toString(), emailView.getText().toString().trim(), true);
            }
        });

        View createAccountButton = form.findViewById(R.id.kiosk_login_create_account);
        createAccountButton.setVisibility(FeatureFlags.isAccountCreationEnabled(activity) ? View.VISIBLE : View.GONE);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyRememberMe(accountController, rememberMeView);
                // Here the order is email then password, the reverse of onLinkAccount.
                accountController.createAccountWithNoPreviousDialog(emailView.getText().toString().trim(), passwordView.getText().toString(), true);
            }
        });

        View restoreButton = form.findViewById(R.id.kiosk_login_restore);
        restoreButton.setVisibility(FeatureFlags.isRestoreButtonVisible(activity) ? View.VISIBLE : View.GONE);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestoreManager.getInstance(activity).startRestore(activity, null);
            }
        });
    }

    private static void applyRememberMe(AccountController accountController, CheckBox rememberMeView) {
        // A hidden checkbox leaves the controller's persistence setting as it was.
        if (rememberMeView.getVisibility() == View.VISIBLE) {
            accountController.setUserDataPersistent(rememberMeView.isChecked());
        }
    }

    /**
     * Shows the error of a link or an unlink the user did not cancel, on the login screen and on
     * the settings' account panel.
     */
    public static void showAccountError(Activity activity, ConnectionError error) {
        // A user cancel is not reported, and a finishing activity gets no dialog because its
        // window is going away.
        if (error.getType() != ConnectionError.ConnectionErrorType.UserCancelNoError && !activity.isFinishing()) {
            DialogUtils.showSimpleDialog(activity, android.R.drawable.ic_dialog_alert, activity.getString(R.string.error), error.getMessage(), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller follows the activity's resume and pause.
        accountController.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        accountController.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener keeps the controller from calling onAccountLinked on a destroyed
        // activity.
        accountController.removeAccountControllerListener(this);
    }

    private void startMainActivity() {
        startActivity(new Intent(this, KioskMainTabActivity.class));
        // This must follow startActivity to replace the default transition with a fade; finish
        // then removes the login from the back stack.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void addAccountActionListener(AccountActionListener accountActionListener) {
        // the form acts through the controller it is set up with (setUpLoginForm)
    }

    @Override
    public void onAccountLinked(String newSessionLogin, ConnectionError error) {
        // A null login means the link failed; the error is shown and the form stays open, so the
        // user can try again.
        if (newSessionLogin != null) {
            KioskStatsTracker.getInstance(this).loginUser(this, newSessionLogin);
            startMainActivity();
        } else {
            showAccountError(this, error);
        }
    }

    @Override
    public void onAccountUnlinked(ConnectionError error) {
    }
}
