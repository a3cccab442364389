/*
 * Holds three frames in image pixels (start, end and current). applyFrame maps the current frame
 * onto the view through a matrix, or hands placement back to the rest scale type when there is
 * none. The init methods set start and end and show the start. startDelayedAnimation posts _start
 * after the delay, and _start posts _step on each animation frame to interpolate the current frame
 * along the easing curve until the duration has passed. A new drawable or content rectangle resets
 * the view to the rest frame and drops start and end, so the frames must be set again after
 * either.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import com.ralvavan.easing.Easing;

/**
 * An image view with the Ken Burns effect: it shows a frame of its image (a rectangle in image
 * pixels) over the whole view and moves that frame from a start frame to an end frame, after a
 * delay, along an easing curve.
 * <p>
 * The frames come from {@link #initWithStartEndFrames}, {@link #initWithStartEndRelativeFrames} or
 * {@link #initWithAmplitude}. Before it moves, the view shows the start frame, or the relative
 * content rectangle when one is set, or else the image as its scale type places it. In
 * {@link FitMode#FIT} the whole frame is seen; in {@link FitMode#FILL} it covers the view.
 */
public class KenBurnsImageView extends ImageView {

    public enum FitMode {
        FIT, FILL
    }

    /**
     * The scale type callers asked for, used whenever no frame is shown; while a frame is shown,
     * the ImageView's own scale type is MATRIX.
     */
    private ScaleType _restScaleType = ScaleType.FIT_CENTER;
    private FitMode _fitMode = FitMode.FIT;
    private Easing _curve = Easing.LINEAR;
    private long _delayMs = 0;
    /**
     * Length of the move in milliseconds; 5 seconds unless set.
     */
    private long _durationMs = 5000;
    private boolean _autoStart = false;

    /** Part of the image shown at rest, relative to its size (0 to 1). */
    private RectF _relativeContentRect;
    private RectF _startFrame;
    private RectF _endFrame;
    /** Frame shown, in image pixels; null while the scale type places the image. */
    private RectF _currentFrame;

    private boolean _running;
    private long _animationStart;
    private final Matrix _matrix = new Matrix();

    /**
     * Runs after the delay, and does nothing when the frames or the drawable were dropped in the
     * meantime.
     */
    private final Runnable _start = new Runnable() {
        @Override
        public void run() {
            if (isKenBurnsReady()) {
                _running = true;
                _animationStart = SystemClock.uptimeMillis();
                postOnAnimation(_step);
            }
        }
    };

    private final Runnable _step = new Runnable() {
        @Override
        public void run() {
            if (!_running) {
                return;
            }
            // The fraction of the duration that has passed, capped at 1; for example, 2500 ms into
            // 5000 gives 0.5. A duration of 0 or less jumps straight to the end frame.
            float t = _durationMs <= 0 ? 1f : Math.min(1f, (float) (SystemClock.uptimeMillis() - _animationStart) / _durationMs);
            float eased = _curve.ease(t);
            // Each edge moves from start to end by the eased fraction: a left edge going from 0 to
            // 200 at 0.25 gives 50.
            _currentFrame = new RectF(lerp(_startFrame.left, _endFrame.left, eased), lerp(_startFrame.top, _endFrame.top, eased),
                    lerp(_startFrame.right, _endFrame.right, eased), lerp(_startFrame.bottom, _endFrame.bottom, eased));
            applyFrame();
            // The last step lands exactly on the end frame, since t is capped at 1.
            if (t < 1f) {
                postOnAnimation(this);
            } else {
                _running = false;
            }
        }
    };

    public KenBurnsImageView(Context context) {
        super(context);
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Remembered even while a frame is shown, so that it takes over again when the frame is
        // cleared.
        _restScaleType = scaleType;
        if (_currentFrame == null) {
            super.setScaleType(scaleType);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets a drawable before this class's fields exist
        if (_matrix != null) {
            // A new image drops the old frames, and the view shows its rest frame.
            showRestFrame();
        }
    }

    public void setCurve(Easing curve) {
        _curve = curve != null ? curve : Easing.LINEAR;
    }

    public void setFitMode(FitMode fitMode) {
        // Applied again at once, since FIT and FILL map the same frame differently.
        _fitMode = fitMode != null ? fitMode : FitMode.FIT;
        applyFrame();
    }

    /** Seconds before the frame starts moving. */
    public void setDelay(double seconds) {
        // Example: 1.5 seconds gives 1500 ms; the value is read when startDelayedAnimation posts
        // the start.
        _delayMs = (long) (seconds * 1000);
    }

    /** Seconds the move lasts. */
    public void setDuration(double seconds) {
        _durationMs = (long) (seconds * 1000);
    }

    /** Whether the move starts by itself once the view is ready. */
    public void setAutoStart(boolean autoStart) {
        _autoStart = autoStart;
    }

    /** Part of the image shown at rest, relative to the image size (0 to 1). */
    public void setRelativeContentRect(RectF relativeContentRect) {
        // Copied, so later changes to the caller's rectangle have no effect.
        _relativeContentRect = relativeContentRect == null ? null : new RectF(relativeContentRect);
        // While the move runs, the new rectangle is only stored and the running move is kept.
        if (!_running) {
            showRestFrame();
        }
    }

    /** Frames in image pixels. */
    public void initWithStartEndFrames(RectF startFrame, RectF endFrame) {
        // Copied, so the caller's rectangles can change freely.
        _startFrame = new RectF(startFrame);
        _endFrame = new RectF(endFrame);
        onFramesSet();
    }

    /**
     * Frames relative to the image size (0 to 1), or, relativeToContent, to the relative content
     * rectangle when one is set.
     */
    public void initWithStartEndRelativeFrames(RectF relativeStart, RectF relativeEnd, boolean relativeToContent) {
        RectF base = imageRect();
        // Nothing changes when there is no image, or when it has no intrinsic size.
        if (base == null) {
            return;
        }
        if (relativeToContent && _relativeContentRect != null) {
            // Example: content rectangle 0.1, 0.1, 0.9, 0.9 on a 1000x500 image gives the base
            // 100, 50, 900, 450, and the relative frames are taken inside it.
            base = scale(_relativeContentRect, base);
        }
        _startFrame = scale(relativeStart, base);
        _endFrame = scale(relativeEnd, base);
        onFramesSet();
    }

    /** Zooms in from the rest frame, toward its centre, by 1 + amplitude. */
    public void initWithAmplitude(double amplitude) {
        RectF rest = restFrame();
        if (rest == null) {
            return;
        }
        // Example: amplitude 0.25 gives factor 0.8, so a 1000x500 rest frame ends as an 800x400
        // frame with the same centre.
        float factor = (float) (1 / (1 + amplitude));
        float halfWidth = rest.width() * factor / 2, halfHeight = rest.height() * factor / 2;
        _startFrame = rest;
        _endFrame = new RectF(rest.centerX() - halfWidth, rest.centerY() - halfHeight, rest.centerX() + halfWidth, rest.centerY() + halfHeight);
        onFramesSet();
    }

    private void onFramesSet() {
        // Cancels any pending or running move before the new start is shown.
        stopRunning();
        _currentFrame = new RectF(_startFrame);
        applyFrame();
        // Auto start only begins the delay here; the move itself still waits _delayMs.
        if (_autoStart && isKenBurnsReady()) {
            startDelayedAnimation();
        }
    }

    /** There is an image and a move to make. */
    public boolean isKenBurnsReady() {
        return getDrawable() != null && _startFrame != null && _endFrame != null;
    }

    public boolean isAnimationRunning() {
        return _running;
    }

    /** Starts the move from the start frame after the delay. */
    public void startDelayedAnimation() {
        // Removes any earlier start or step first, so two moves never run at once.
        stopRunning();
        if (isKenBurnsReady()) {
            _currentFrame = new RectF(_startFrame);
            applyFrame();
            postDelayed(_start, _delayMs);
        }
    }

    /** Stops the move where it is. */
    public void stopAnimationWithCurrent() {
        stopRunning();
    }

    /** Stops the move and shows the start again. */
    public void reinit() {
        stopRunning();
        if (_startFrame != null) {
            _currentFrame = new RectF(_startFrame);
            applyFrame();
        } else {
            showRestFrame();
        }
    }

    /** The frame shown, in image pixels (the whole image when no frame is set). */
    public RectF getCurrentFrame() {
        if (_currentFrame != null) {
            // The frame object itself, not a copy.
            return _currentFrame;
        }
        RectF image = imageRect();
        // An empty rectangle when there is no image size.
        return image != null ? image : new RectF();
    }

    /** Shows that frame (image pixels), stopping the move. */
    public void setCurrentFrame(RectF frame) {
        stopRunning();
        // Copied, so the caller keeps its own rectangle.
        _currentFrame = new RectF(frame);
        applyFrame();
    }

    private void stopRunning() {
        _running = false;
        // Both callbacks are removed, so neither a pending start nor a queued step moves the frame
        // afterwards.
        removeCallbacks(_start);
        removeCallbacks(_step);
    }

    private RectF imageRect() {
        Drawable drawable = getDrawable();
        // Drawables without an intrinsic size, such as plain colours, give no image rectangle.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        return new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    private static RectF scale(RectF relative, RectF base) {
        // Maps relative coordinates into the base: 0 is the base's left or top edge, and 1 its
        // right or bottom edge.
        return new RectF(base.left + relative.left * base.width(), base.top + relative.top * base.height(),
                base.left + relative.right * base.width(), base.top + relative.bottom * base.height());
    }

    private RectF restFrame() {
        RectF image = imageRect();
        if (image == null) {
            return null;
        }
        return _relativeContentRect != null ? scale(_relativeContentRect, image) : image;
    }

    private void showRestFrame() {
        stopRunning();
        // Frames set earlier are dropped, and an init method must run again before the view can
        // move.
        _startFrame = null;
        _endFrame = null;
        // With a content rectangle the view shows that part through the matrix; without one, the
        // scale type places the image.
        _currentFrame = _relativeContentRect != null ? restFrame() : null;
        applyFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The matrix depends on the view size, so it is recomputed.
        applyFrame();
    }

    /** Maps the current frame onto the view, or lets the scale type place the image. */
    private void applyFrame() {
        // With no frame the rest scale type applies; with a frame but no size yet, the scale type
        // stays MATRIX and the frame is mapped when onSizeChanged calls back with a size.
        if (_currentFrame == null || getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            super.setScaleType(_currentFrame == null ? _restScaleType : ScaleType.MATRIX);
            return;
        }
        RectF view = new RectF(0, 0, getWidth(), getHeight());
        if (_fitMode == FitMode.FILL) {
            // FILL takes the larger of the two scales so that the frame covers the view: a 400x400
            // frame in a 1000x500 view scales by 2.5 and is cropped top and bottom, where FIT
            // would take 1.25 and leave bars at the sides.
            float scale = Math.max(view.width() / _currentFrame.width(), view.height() / _currentFrame.height());
            // Centres the frame on the origin, scales it, then moves it to the view's centre.
            _matrix.setTranslate(-_currentFrame.centerX(), -_currentFrame.centerY());
            _matrix.postScale(scale, scale);
            _matrix.postTranslate(view.centerX(), view.centerY());
        } else {
            _matrix.setRectToRect(_currentFrame, view, Matrix.ScaleToFit.CENTER);
        }
        super.setScaleType(ScaleType.MATRIX);
        setImageMatrix(_matrix);
    }
}
