/*
 * Stand-in for com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView (Dwiinaar bitmap manager, not
 * served by any registry): an ImageView that decodes its image file off the main thread through
 * BitmapManager and shows a default drawable until the image is there.
 */
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class AsyncImageView extends ImageView {

    /** The request shown or being loaded; null when none. */
    protected BitmapManager.Request dKey;
    /** Shown while no image is loaded. */
    protected Drawable dDefault;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, int defaultResId) {
        super(context);
        dDefault = context.getResources().getDrawable(defaultResId);
        setImageDrawable(dDefault);
    }

    public void setImageFile(File file) {
        load(BitmapManager.createRequest(BitmapManager.fromFile(file), Bitmap.Config.ARGB_8888, 1, null));
    }

    /** Loads the request, unless it is the one already shown or pending. */
    public void load(BitmapManager.Request request) {
        if (request.equals(dKey)) {
            return;
        }
        dKey = request;
        Drawable cached = BitmapManager.getCached(request);
        if (cached != null) {
            onDrawableVisible(request, cached, this);
            return;
        }
        safeSetDrawable(dDefault);
        BitmapManager.decode(request, getResources(), new BitmapManager.Callback() {
            @Override
            public void onDecoded(BitmapManager.Request decoded, Drawable drawable) {
                // a later load or pause replaced the request: this result is stale
                if (decoded.equals(dKey) && drawable != null) {
                    onDrawableVisible(decoded, drawable, AsyncImageView.this);
                }
            }
        });
    }

    /** Stops waiting for the current request and shows the default drawable. */
    public void pause() {
        dKey = null;
        safeSetDrawable(dDefault);
    }

    /** Called when the drawable of a request is ready to be shown in the view. */
    public void onDrawableVisible(BitmapManager.Request key, Drawable image, View view) {
        safeSetDrawable(image);
    }

    /** Sets the drawable, from the main thread or by posting to it. */
    protected void safeSetDrawable(final Drawable drawable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setImageDrawable(drawable);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setImageDrawable(drawable);
                }
            });
        }
    }
}
