/*
 * Draws a rounded thumb whose transparency follows time: each show stamps _shownAt, currentAlpha
 * turns the time since into an alpha, and draw keeps invalidating itself until that alpha reaches
 * 0. Geometry comes from the track bounds, size and value set here, not from the drawable's own
 * bounds.
 */
package com.ralvavan.utils.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A scroll bar thumb drawn along the right edge (vertical) or the bottom edge (horizontal) of an
 * area of {@link #setMaxRight(int)} by {@link #setMaxBottom(int)} pixels. Its length is set with
 * {@link #setSize(int)}, its place with {@link #setCurrentValue(float, boolean)} (0 at the start, 1
 * at the end). Once shown it fades out after a while, unless it is always visible.
 */
public class ScrollBarDrawable extends Drawable {

    /**
     * Full alpha for 1000 ms after the last show, then a linear fade over 400 ms; alpha peaks at
     * 160 of 255.
     */
    private static final int SHOW_DURATION_MS = 1000;
    private static final int FADE_DURATION_MS = 400;
    private static final int MAX_ALPHA = 160;

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _thumb = new RectF();
    private final float _thickness;
    private final float _margin;
    private final float _minSize;

    private boolean _vertical;
    private boolean _alwaysVisible;
    private int _maxRight;
    private int _maxBottom;
    private int _requestedSize;
    private float _value;
    /** When the bar was last shown; it shows fully until then plus SHOW_DURATION_MS, then fades. */
    private long _shownAt = Long.MIN_VALUE / 2;

    public ScrollBarDrawable(Context context, boolean vertical) {
        float density = context.getResources().getDisplayMetrics().density;
        _vertical = vertical;
        // Sizes are in dp scaled by density: at density 2 the bar is 8 px thick, 4 px from the
        // edge, and at least 32 px long.
        _thickness = 4 * density;
        _margin = 2 * density;
        _minSize = 16 * density;
        _paint.setColor(Color.GRAY);
    }

    public void setVertical(boolean vertical) {
        _vertical = vertical;
        invalidateSelf();
    }

    /** Whether the bar shows from the start, before anything scrolls. */
    public void shownAtStart(boolean shown) {
        if (shown) {
            _shownAt = SystemClock.uptimeMillis();
        } else {
            _shownAt = Long.MIN_VALUE / 2;
        }
        invalidateSelf();
    }

    public void setAlwaysVisible(boolean alwaysVisible) {
        _alwaysVisible = alwaysVisible;
        invalidateSelf();
    }

    public void setMaxRight(int maxRight) {
        // The track bounds don't invalidate; the next draw uses them.
        _maxRight = maxRight;
    }

    public void setMaxBottom(int maxBottom) {
        _maxBottom = maxBottom;
    }

    /** Length of the thumb, in pixels. */
    public void setSize(int size) {
        _requestedSize = size;
    }

    public boolean isSizeReady() {
        return _requestedSize > 0;
    }

    public int getRequestedSize() {
        return _requestedSize;
    }

    /** Length of the thumb drawn: the one set, at least a minimum and at most the track. */
    public int getSize() {
        float track = _vertical ? _maxBottom : _maxRight;
        // Example at density 2 on an 800 px track: size 10 draws 32 px, size 1000 draws 800 px.
        return (int) Math.min(track, Math.max(_minSize, _requestedSize));
    }

    /** Moves the thumb to that place (0 to 1); show shows the bar again. */
    public void setCurrentValue(float value, boolean show) {
        // Clamped to 0..1, so 1.3 draws the thumb at the end.
        _value = Math.max(0f, Math.min(1f, value));
        if (show) {
            _shownAt = SystemClock.uptimeMillis();
        }
        invalidateSelf();
    }

    public void hide() {
        _shownAt = Long.MIN_VALUE / 2;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        int alpha = currentAlpha();
        // Returning before invalidateSelf ends the redraw loop once the bar has faded out or has
        // no size.
        if (alpha == 0 || !isSizeReady()) {
            return;
        }
        float size = getSize();
        if (_vertical) {
            // The thumb travels over the track minus its own length: with 800 px, a 200 px thumb
            // and value 0.5, it spans 300 to 500.
            float top = (_maxBottom - size) * _value;
            _thumb.set(_maxRight - _margin - _thickness, top, _maxRight - _margin, top + size);
        } else {
            float left = (_maxRight - size) * _value;
            _thumb.set(left, _maxBottom - _margin - _thickness, left + size, _maxBottom - _margin);
        }
        _paint.setAlpha(alpha);
        // A corner radius of half the thickness gives the thumb round ends.
        canvas.drawRoundRect(_thumb, _thickness / 2, _thickness / 2, _paint);
        if (!_alwaysVisible) {
            // keep drawing while it fades
            invalidateSelf();
        }
    }

    private int currentAlpha() {
        if (_alwaysVisible) {
            return MAX_ALPHA;
        }
        // When hidden, _shownAt is Long.MIN_VALUE / 2, so this difference stays positive and
        // large; Long.MIN_VALUE itself would wrap to a negative time and show the bar fully.
        long elapsed = SystemClock.uptimeMillis() - _shownAt;
        if (elapsed <= SHOW_DURATION_MS) {
            return MAX_ALPHA;
        }
        long fading = elapsed - SHOW_DURATION_MS;
        if (fading >= FADE_DURATION_MS) {
            return 0;
        }
        // Example: 1200 ms after showing, 200 ms into the fade, alpha is 160 × (1 − 200/400) = 80;
        // from 1400 ms on it is 0.
        return (int) (MAX_ALPHA * (1f - (float) fading / FADE_DURATION_MS));
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the thumb is drawn with partial alpha over what lies under it.
        return PixelFormat.TRANSLUCENT;
    }
}
