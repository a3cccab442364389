/*
 * Static view helpers: a crossfade between two views, script evaluation in a WebView and setting a
 * background.
 */
package com.ralvavan.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;

/**
 * View helpers.
 */
public class ViewUtils {

    /**
     * Fades viewIn in and viewOut out (then hides it), over the platform's short animation time.
     */
    public static void crossfade(Activity activity, final View viewIn, final View viewOut) {
        int duration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Alpha goes to 0 before the view is made visible, so it never shows at full opacity
        // before the fade starts.
        viewIn.setAlpha(0f);
        viewIn.setVisibility(View.VISIBLE);
        // setListener(null) clears any listener left on this view's animator by an earlier
        // animation.
        viewIn.animate().alpha(1f).setDuration(duration).setListener(null);
        viewOut.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                viewOut.setVisibility(View.GONE);
                // Alpha is set back to 1 once hidden, so the view is opaque the next time it is
                // shown.
                viewOut.setAlpha(1f);
            }
        });
    }

    /**
     * Runs the script in the page, ignoring its result.
     */
    public static void evaluateJavascript(WebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
