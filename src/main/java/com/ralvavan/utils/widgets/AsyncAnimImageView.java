/*
 * Stacks a plain ImageView under an AsyncImageView, both at full size, and listens to the async
 * view's load events to switch between them. The default image stays visible until the async view
 * reports a bitmap. The loaded image then fades in over it for FADE_DURATION ms, and the default
 * is hidden. A failed load goes back to the default at once.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * An {@link AsyncImageView} over a default image: the default image shows while the image loads,
 * then the loaded image fades in over it.
 */
public class AsyncAnimImageView extends FrameLayout implements AsyncImageView.OnImageViewLoadListener {

    /**
     * Fade-in length in milliseconds, passed to AlphaAnimation.setDuration.
     */
    private static final int FADE_DURATION = 300;

    private ImageView _defaultImageView;
    private AsyncImageView _asyncImageView;

    public AsyncAnimImageView(Context context) {
        super(context);
        init();
    }

    public AsyncAnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        _defaultImageView = new ImageView(getContext());
        _asyncImageView = new AsyncImageView(getContext());
        _asyncImageView.setOnImageViewLoadListener(this);
        addView(_defaultImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added second so it is drawn over the default image.
        addView(_asyncImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showDefaultImageWithoutAnimation();
    }

    public AsyncImageView getAsyncImageView() {
        return _asyncImageView;
    }

    public ImageView getDefaultImageView() {
        return _defaultImageView;
    }

    /** Shows the default image at once, hiding the loaded one. */
    public void showDefaultImageWithoutAnimation() {
        _asyncImageView.clearAnimation();
        _asyncImageView.setVisibility(View.INVISIBLE);
        _defaultImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onImageLoaded(AsyncImageView imageView, Bitmap bitmap) {
        _asyncImageView.setVisibility(View.VISIBLE);
        // The fade runs only while the view is attached to a window; otherwise the loaded image
        // simply appears.
        if (getWindowToken() != null) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(FADE_DURATION);
            _asyncImageView.startAnimation(fadeIn);
        }
        // Hidden after the fade starts, since the loaded image now covers it.
        _defaultImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onImageFailed(AsyncImageView imageView) {
        showDefaultImageWithoutAnimation();
    }
}
