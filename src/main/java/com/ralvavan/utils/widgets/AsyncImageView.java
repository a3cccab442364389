/*
 * Wraps each URL in an ImageLoader.Request that also carries the cache key, the refresh flag and
 * the image processor, and keeps the latest one in _request. setUrl shows a bitmap at once when
 * the loader has it in memory. Otherwise it clears the view and waits for the callback, which is
 * ignored unless its request is still the latest. Every shown bitmap and every failed load is
 * passed on to the load listener.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.greendroid.ImageProcessor;

/**
 * An ImageView that shows the image of an URL, loaded off the main thread by {@link ImageLoader}
 * (from its file cache, or downloaded into it) and passed through an optional image processor.
 */
public class AsyncImageView extends ImageView {

    /** Told when the image of the current URL is shown, or could not be loaded. */
    public interface OnImageViewLoadListener {
        public void onImageLoaded(AsyncImageView imageView, Bitmap bitmap);

        public void onImageFailed(AsyncImageView imageView);
    }

    private ImageProcessor _imageProcessor;
    /**
     * The request of the last setUrl, or null after a null URL; the load callback compares against
     * it by identity.
     */
    private ImageLoader.Request _request;
    private OnImageViewLoadListener _loadListener;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The key an image is cached under: its id when it has one, else its URL, with the sample size
     * of the decoding options when they are given.
     */
    public static String getBitmapIdentifier(String url, String id, BitmapFactory.Options options) {
        // Example: id "a" with inSampleSize 4 gives "a_4"; a sample size of 0 or 1 adds nothing,
        // so the key is the id or URL alone.
        String identifier = id != null ? id : url;
        if (options != null && options.inSampleSize > 1) {
            identifier += "_" + options.inSampleSize;
        }
        return identifier;
    }

    public void setImageProcessor(ImageProcessor imageProcessor) {
        _imageProcessor = imageProcessor;
    }

    public void setOnImageViewLoadListener(OnImageViewLoadListener listener) {
        _loadListener = listener;
    }

    public void setUrl(String url) {
        setUrl(url, null, false);
    }

    /**
     * Shows the image of the URL, cached under the id; refresh downloads it again even when its file
     * is cached. A null URL clears the view.
     */
    public void setUrl(String url, String id, boolean refresh) {
        if (url == null) {
            _request = null;
            setImageDrawable(null);
            return;
        }
        // The decoding options are null here, so the key is just the id or, without one, the URL.
        final ImageLoader.Request request = new ImageLoader.Request(url, getBitmapIdentifier(url, id, null), refresh, null,
                _imageProcessor);
        _request = request;
        // The processor in use at this call is captured in the request; setting another one later
        // does not change this load.
        Bitmap cached = ImageLoader.getFromMemory(request);
        if (cached != null) {
            showBitmap(cached);
            return;
        }
        // Clears the previous URL's image so that it is not shown while the new one loads.
        setImageDrawable(null);
        ImageLoader.load(request, new ImageLoader.ImageLoaderCallback() {
            @Override
            public void onImageLoaded(ImageLoader.Request loaded, Bitmap bitmap) {
                // a later setUrl replaced the request: this image is no longer wanted
                if (loaded != _request) {
                    return;
                }
                // A null bitmap means the load failed, and the view stays empty.
                if (bitmap != null) {
                    showBitmap(bitmap);
                } else if (_loadListener != null) {
                    _loadListener.onImageFailed(AsyncImageView.this);
                }
            }
        });
    }

    public boolean isLoaded() {
        // True as soon as any drawable is set, including one set directly rather than through
        // setUrl.
        return getDrawable() != null;
    }

    /**
     * The listener hears a memory hit and a finished load alike.
     */
    private void showBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
        if (_loadListener != null) {
            _loadListener.onImageLoaded(this, bitmap);
        }
    }
}
