/*
 * Shows a WebViewLayout and loads the configured public web tab URL whenever a connectivity
 * broadcast reports a connection. The receiver is registered in onResume and unregistered in
 * onPause, so these reloads happen only while the fragment is resumed. The home page is loaded
 * from no other place. handleBackPressed lets the host spend back presses on page history first.
 */
package com.ralvavan.dp.template.kiosk.component.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.template.kiosk.support.KioskStatsTracker;

import net.grupovox.cbo.R;

/**
 *
 * Website Fragment
 *
 */
public class WebViewFragment extends Fragment {

    /**
     * Created in onCreateView; loadHomePage and handleBackPressed assume that has already run.
     */
    private WebViewLayout webViewLayout;

    private BroadcastReceiver connectivityReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KioskStatsTracker.getInstance(getActivity()).pageViewed(getActivity(), "webView");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webViewLayout = new WebViewLayout(getActivity());
        return webViewLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        registerConnectivityReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterConnectivityReceiver();
    }

    /**
     *  Load the home page URL of the website
     */
    private void loadHomePage(){
        webViewLayout.loadUrl(getString(R.string.afdptek_public_web_tab_url));
    }

    /**
     *  Register the receiver to capture the Internet connectivity events
     */
    private void registerConnectivityReceiver(){
        // Built once and reused across pause and resume cycles; each resume registers it again.
        if (connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle extras = intent.getExtras();
                    // A broadcast without extras counts as having no connectivity, so the page is
                    // not reloaded.
                    boolean hasConnectivity = (extras != null) && !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);

                    if (hasConnectivity) {
                        loadHomePage();
                    }

                }
            };
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(connectivityReceiver, filter);
    }

    /**
     *  Unregister the receiver for the Internet connectivity events
     */
    private void unregisterConnectivityReceiver(){
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    /**
     *
     * @return true if the WebView is handling backPressed by itself i.e, when going into back history navigation
     */
    public boolean handleBackPressed(){
        // goBack moves one history entry; on the first page the method returns false so the host
        // handles back itself.
        if (webViewLayout.getWebView().canGoBack()) {
            webViewLayout.getWebView().goBack();
            return true;
        }
        return false;
    }
}
