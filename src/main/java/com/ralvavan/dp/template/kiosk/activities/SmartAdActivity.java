/*
 * Lays a full-screen ad view over the activity's content and reports its states to the subclass
 * through the three abstract hooks. The load's outcome is then forwarded to the handler the
 * subclass supplies.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.view.View;
import android.view.ViewGroup;

import com.smartadserver.android.library.ui.SASAdView;

/**
 * A screen that can show a Smart AdServer interstitial over its content. The subclass answers the
 * ad's loading and is told of the ad's states: shown in its default place, expanded over the
 * screen once loaded, hidden once the user closed it (a tap on the ad).
 */
public abstract class SmartAdActivity extends KioskBaseActivity {

    /**
     * @return told whether the ad loaded or failed to
     */
    protected abstract SASAdView.a getAdResponseHandler();

    protected abstract void onSmartAdViewDefault();

    protected abstract void onSmartAdViewExapanded();

    protected abstract void onSmartAdViewHidden();

    /**
     * Loads an interstitial over the screen's content.
     */
    protected void loadInterstitialAd() {
        final SASAdView.a adResponseHandler = getAdResponseHandler();
        final SASAdView adView = new SASAdView(this);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInterstitial(adView);
                onSmartAdViewHidden();
            }
        });
        // Added over the existing content at full size; the default hook runs before loading
        // starts.
        addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        onSmartAdViewDefault();

        // When the ad loads, the expanded hook runs before the subclass's handler. On an
        // exception, the view is removed first, and the hidden hook is not called.
        adView.loadAd(new SASAdView.a() {
            @Override
            public void a(com.smartadserver.android.library.d.a adElement) {
                onSmartAdViewExapanded();
                adResponseHandler.a(adElement);
            }

            @Override
            public void a(Exception e) {
                hideInterstitial(adView);
                adResponseHandler.a(e);
            }
        });
    }

    private void hideInterstitial(SASAdView adView) {
        // The parent check makes removal repeatable: a tap after a failed load, or a second tap,
        // finds no parent and does nothing.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }
}
