// Stand-in for Smart AdServer's SASAdView (com.smartadserver.android.library.ui, which no
// registry serves). There is no ad server: loadAd shows a plain placeholder ad, or fails to load
// when a test has called setAdAvailable(false). Answers come on the main thread.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SASAdView extends FrameLayout {

    /**
     * Told whether the ad loaded (with the ad element) or failed (with the reason).
     */
    public interface a {
        void a(com.smartadserver.android.library.d.a adElement);

        void a(Exception e);
    }

    private static boolean sAdAvailable = true;

    public SASAdView(Context context) {
        super(context);
    }

    /**
     * Test hook: false makes the next loads fail, true (the default) shows the placeholder ad.
     */
    public static void setAdAvailable(boolean adAvailable) {
        sAdAvailable = adAvailable;
    }

    public void loadAd(final a adResponseHandler) {
        final boolean available = sAdAvailable;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                if (available) {
                    View placeholder = new View(getContext());
                    placeholder.setBackgroundColor(Color.DKGRAY);
                    addView(placeholder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    adResponseHandler.a(new com.smartadserver.android.library.d.a());
                } else {
                    adResponseHandler.a(new Exception("No ad to show"));
                }
            }
        });
    }
}
