/*
 * Keeps a text scale for a web layout element and applies it by calling the page's setSize script
 * function. Zoom-in and zoom-out generic actions change the scale in steps of 0.1, and each
 * applied change is stored: in a static map keyed by channel, or in LayoutElementStore under a
 * per-channel key for persistent elements. Restoring state reads the scale back and applies it in
 * a posted runnable, and each page load applies it again.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.content.Context;
import android.util.SparseArray;
import android.webkit.WebView;

import com.ralvavan.dp.reader.layoutelements.LayoutElementStore;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.utils.ViewUtils;

public class LETextResizable extends LEWebView {

    /**
     * Static, so non-persistent elements on the same channel share one scale for as long as the
     * class stays loaded.
     */
    public static SparseArray<Float> channelTextSizes = new SparseArray<Float>();

    public float textScale = 1.0f;
    /**
     * The channel number is appended, so channel 5 stores under this text followed by 5, with the
     * value name "scale".
     */
    public final String storageKey = "LETextResizable.class-channel";

    public LETextResizable(Context context) {
        super(context);
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        super.onPageLoaded(view, url);
        // Each newly loaded page gets the current scale as well.
        setTextSize(textScale);
    }

    @Override
    public void executeGenericAction(AveGenAction action) {
        super.executeGenericAction(action);
        if (action.getTypeId().equals("action.zoomInText")) {
            // Zoom in stops once the scale reaches 3.0; starting from 1.0 it takes about twenty
            // steps.
            if (textScale < 3.0f) {
                textScale = (float) (textScale + 0.1);
                setTextSize(textScale);
            }
        } else if (action.getTypeId().equals("action.zoomOutText")) {
            if (textScale > 0.1) {
                textScale = (float) (textScale - 0.1);
                setTextSize(textScale);
            }
        }
    }

    /**
     * Without a web view neither the script call nor the save runs, so the scale changes in memory
     * only.
     */
    private void setTextSize(float scale) {
        if (webView != null) {
            ViewUtils.evaluateJavascript(webView, "setSize(" + scale + ")");
            saveTextScale();
        }
    }

    @Override
    protected void onRestoreLEState() {
        super.onRestoreLEState();
        if (!_layoutElementDescription.isPersistent()) {
            Float l = channelTextSizes.get(getLayoutElementDescription().getChannel());
            if (l != null) {
                textScale = l;
            }
        } else {
            LayoutElementStore store = LayoutElementStore.getInstance(getContext());
            // The current scale is the default when nothing has been stored for this channel yet.
            Float storedTextScale = store.getLayoutElementValue(storageKey + getLayoutElementDescription().getChannel(), "scale", textScale);
            textScale = storedTextScale;
        }

        // The scale is applied later, from the view's message queue, after this method has
        // returned.
        post(new Runnable() {

            @Override
            public void run() {
                setTextSize(textScale);
            }
        });
    }

    @Override
    protected boolean onSaveLEState() {
        return super.onSaveLEState();
    }


    protected void saveTextScale() {
        if (_layoutElementDescription.isPersistent()) {
            LayoutElementStore.getInstance(getContext()).setLayoutElementValue(storageKey + getLayoutElementDescription().getChannel(), "scale", textScale);
        } else {
            channelTextSizes.put(getLayoutElementDescription().getChannel(), textScale);
        }
    }
}
