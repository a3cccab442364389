package com.ralvavan.dp.template.kiosk.activities;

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
    private AccountActionListener accountActionListener;

    private EditText emailView;
    private EditText passwordView;
    private CheckBox rememberMeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk_forced_login);
        KioskStatsTracker.getInstance(this).pageViewed(this, "login");

        emailView = (EditText) findViewById(R.id.kiosk_login_email);
        passwordView = (EditText) findViewById(R.id.kiosk_login_password);
        rememberMeView = (CheckBox) findViewById(R.id.kiosk_login_remember_me);
        emailView.setBackgroundDrawable(StateDrawables.loginEditTextDrawable(this));
        passwordView.setBackgroundDrawable(StateDrawables.loginEditTextDrawable(this));
        rememberMeView.setButtonDrawable(StateDrawables.checkboxDrawable(this));
        if (Boolean.valueOf(getString(R.string.afdptek_public_login_remember_me_checkbox_enable))) {
            rememberMeView.setVisibility(View.VISIBLE);
        }

        accountController = new AccountController(this);
        accountController.initialize(this, null);

        findViewById(R.id.kiosk_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyRememberMe();
                accountActionListener.onLinkAccount(passwordView.getText().toString(), emailView.getText().toString().trim(), true);
            }
        });

        View createAccountButton = findViewById(R.id.kiosk_login_create_account);
        createAccountButton.setVisibility(FeatureFlags.isAccountCreationEnabled(this) ? View.VISIBLE : View.GONE);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyRememberMe();
                accountController.createAccountWithNoPreviousDialog(emailView.getText().toString().trim(), passwordView.getText().toString(), true);
            }
        });

        View restoreButton = findViewById(R.id.kiosk_login_restore);
        restoreButton.setVisibility(FeatureFlags.isRestoreButtonVisible(this) ? View.VISIBLE : View.GONE);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestoreManager.getInstance(KioskForcedLoginActivity.this).startRestore(KioskForcedLoginActivity.this, null);
            }
        });

        // a forced login cannot be skipped
        View skipButton = findViewById(R.id.kiosk_login_skip);
        skipButton.setVisibility(FeatureFlags.isPopupBehaviourForced(this) ? View.GONE : View.VISIBLE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KioskStatsTracker.getInstance(KioskForcedLoginActivity.this).skipLogin(KioskForcedLoginActivity.this);
                startMainActivity();
            }
        });
    }

    private void applyRememberMe() {
        if (rememberMeView.getVisibility() == View.VISIBLE) {
            accountController.setUserDataPersistent(rememberMeView.isChecked());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        accountController.removeAccountControllerListener(this);
    }

    private void startMainActivity() {
        startActivity(new Intent(this, KioskMainTabActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void addAccountActionListener(AccountActionListener accountActionListener) {
        this.accountActionListener = accountActionListener;
    }

    @Override
    public void onAccountLinked(String newSessionLogin, ConnectionError error) {
        if (newSessionLogin != null) {
            KioskStatsTracker.getInstance(this).loginUser(this, newSessionLogin);
            startMainActivity();
        } else if (error.getType() != ConnectionError.ConnectionErrorType.UserCancelNoError && !isFinishing()) {
            DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getString(R.string.error), error.getMessage(), null);
        }
    }

    @Override
    public void onAccountUnlinked(ConnectionError error) {
    }
}
