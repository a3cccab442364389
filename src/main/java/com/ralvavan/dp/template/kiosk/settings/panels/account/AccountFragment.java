/*
 * Renders the settings' account panel into a FrameLayout it owns, and redraws that panel from
 * scratch whenever the link state changes. An AccountController, created for each view with this
 * fragment as its listener, answers isAccountLinked and getAccountName. It reports link and unlink
 * results through onAccountLinked and onAccountUnlinked, which log the user in or out of the stats
 * tracker and then redraw. Resume and pause are forwarded to the controller, and the listener is
 * removed when the view goes away.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.account;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;
import com.ralvavan.dp.kioskwidgets.account.AccountController;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerListener;
import com.ralvavan.dp.template.kiosk.activities.KioskForcedLoginActivity;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.dp.template.kiosk.support.KioskStatsTracker;
import com.ralvavan.utils.Pixels;

import net.grupovox.cbo.R;

/**
 * The account's panel of the settings: the login screen's sign-in form while the device is linked
 * to no account; else the account's name and Unlink, which asks before it unlinks.
 */
public class AccountFragment extends Fragment implements AccountControllerListener {

    private AccountController _accountController;
    private AccountActionListener _accountActionListener;
    private String _accountName;
    private FrameLayout _layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new controller is made for every view; the listener registered here is removed in
        // onDestroyView.
        _accountController = new AccountController(getActivity());
        _accountController.initialize(this, null);
        _layout = new FrameLayout(getActivity());
        showAccount();
        return _layout;
    }

    private void showAccount() {
        // Clearing first lets showAccount run again after a link or unlink without stacking the
        // old views.
        _layout.removeAllViews();
        if (!_accountController.isAccountLinked()) {
            // When no account is linked, the forced-login activity's layout and its form set-up
            // are reused inside this frame. The skip button is hidden, so the form offers only
            // signing in.
            getActivity().getLayoutInflater().inflate(R.layout.activity_kiosk_forced_login, _layout);
            KioskForcedLoginActivity.setUpLoginForm(getActivity(), _layout, _accountController);
            _layout.findViewById(R.id.kiosk_login_skip).setVisibility(View.GONE);
            return;
        }
        LinearLayout linked = new LinearLayout(getActivity());
        linked.setOrientation(LinearLayout.VERTICAL);
        int padding = Pixels.convertDipsToPixels(getActivity(), 24);
        linked.setPadding(padding, padding, padding, padding);
        TextView name = new TextView(getActivity());
        // The name is kept so that onAccountUnlinked reports the logout under the name that was
        // shown.
        _accountName = _accountController.getAccountName();
        name.setText(getString(R.string.afdptek_account_linked, _accountName));
        name.setTextColor(FeatureFlags.getPrimaryTextColor(getActivity()));
        linked.addView(name);
        Button unlink = new Button(getActivity());
        unlink.setBackgroundResource(R.drawable.afdptek_button_background);
        unlink.setTextColor(Color.WHITE);
        unlink.setText(R.string.afdptek_account_unlink);
        unlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the listener given through addAccountActionListener; until that call it is
                // null.
                _accountActionListener.onUnlinkAccount();
            }
        });
        linked.addView(unlink);
        _layout.addView(linked);
    }

    @Override
    public void onResume() {
        super.onResume();
        _accountController.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        _accountController.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the controller from calling back into a fragment whose layout is gone. A later
        // onCreateView registers a new controller.
        _accountController.removeAccountControllerListener(this);
    }

    @Override
    public void addAccountActionListener(AccountActionListener accountActionListener) {
        _accountActionListener = accountActionListener;
    }

    @Override
    public void onAccountLinked(String newSessionLogin, ConnectionError error) {
        // A non-null login means the link succeeded; null means it failed, and error holds the
        // reason.
        if (newSessionLogin != null) {
            KioskStatsTracker.getInstance(getActivity()).loginUser(getActivity(), newSessionLogin);
            showAccount();
        } else {
            KioskForcedLoginActivity.showAccountError(getActivity(), error);
        }
    }

    @Override
    public void onAccountUnlinked(ConnectionError error) {
        // Success is signalled by an error of type NoError, so error is expected to be non-null
        // here.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            KioskStatsTracker.getInstance(getActivity()).logoutUser(getActivity(), _accountName);
            showAccount();
        } else {
            KioskForcedLoginActivity.showAccountError(getActivity(), error);
        }
    }
}
