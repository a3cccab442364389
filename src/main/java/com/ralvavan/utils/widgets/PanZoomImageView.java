/*
 * Keeps the image's placement in three numbers: _scale over the fitted size, and the top-left
 * corner _transX, _transY in view pixels, which applyTransform turns into _finalMatrix. Touches go
 * to the scale detector first and, when no pinch is in progress, to the gesture detector for drags
 * and flings. Every move passes through the limits of applyLimitX and applyLimitY. A fling runs in
 * an OverScroller that computeScroll reads on each frame, and a new image size or view size resets
 * to scale 1, centred.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * An image view that can be zoomed with a pinch and panned by dragging and flinging. At scale 1 the
 * image fits the view, centred; it zooms up to {@link #getMaxScale()}. The image never leaves the
 * view: along a side where it is smaller than the view it stays centred, otherwise its edges do not
 * come inside the view.
 * <p>
 * The image size is the drawable's, or the one given with {@link #applySize(int, int)} by
 * subclasses that draw the image themselves through {@link #_finalMatrix}.
 */
public class PanZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

    private static final float DEFAULT_MAX_SCALE = 3f;
    /**
     * Sentinel for maxScale; getMaxScale replaces it with the default on first use, and a new
     * image size sets it back.
     */
    private static final float NOT_COMPUTED = -2;

    /** Size of the image in its own pixels. */
    protected int _imgWidth;
    protected int _imgHeight;
    /** Width of the image on screen at scale 1 (fitted to the view). */
    protected float _fitImgWidth;
    protected float _fitImgHeight;
    /** Zoom over the fitted size, from 1 to the maximum scale. */
    protected float _scale = 1f;
    /** The maximum scale, or -2 while it is not computed. */
    protected float maxScale = NOT_COMPUTED;
    /** Image pixels to view pixels. */
    protected Matrix _finalMatrix = new Matrix();

    /** Position of the image's top left corner in the view. */
    private float _transX;
    private float _transY;
    /**
     * View pixels per image pixel at scale 1, set by computeFit.
     */
    private float _fitScale = 1f;

    private final ScaleGestureDetector _scaleDetector;
    private final GestureDetector _gestureDetector;
    private final OverScroller _flingScroller;
    private final Paint _scrollBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PanZoomImageView(Context context) {
        this(context, null);
    }

    public PanZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        _scaleDetector = new ScaleGestureDetector(context, this);
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector receive the rest of the gesture; any
                // fling in progress stops under the finger.
                stopAnimationFling();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The detector's distances are the previous position minus the current one, so
                // they are negated to follow the finger.
                move(-distanceX, -distanceY);
                applyTransform();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startAnimationFling(velocityX, velocityY);
                return true;
            }
        });
        _flingScroller = new OverScroller(context);
        // Half-transparent grey, used for the bars in drawScrollBars.
        _scrollBarPaint.setColor(Color.argb(128, 128, 128, 128));
    }

    /** The image is always placed through the pan and zoom matrix. */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets a drawable before this class's fields exist
        if (_finalMatrix != null && drawable != null && drawable.getIntrinsicWidth() > 0) {
            // Reached only for a drawable with a positive intrinsic width; a null drawable or one
            // without a width leaves the previous image size and the current pan and zoom.
            applySize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
    }

    /** Sets the size of the image in its own pixels, and shows it whole. */
    protected void applySize(int width, int height) {
        _imgWidth = width;
        _imgHeight = height;
        maxScale = NOT_COMPUTED;
        resetPanZoom();
    }

    public float getMaxScale() {
        if (maxScale == NOT_COMPUTED) {
            maxScale = DEFAULT_MAX_SCALE;
        }
        return maxScale;
    }

    /** Back to scale 1 with the image centred. */
    public void resetPanZoom() {
        stopAnimationFling();
        _scale = 1f;
        computeFit();
        // Example: a 2000x1000 image in a 1080x1920 view fits at 0.54 to 1080x540, so _transX is 0
        // and _transY is 690.
        _transX = (getWidth() - _fitImgWidth) / 2;
        _transY = (getHeight() - _fitImgHeight) / 2;
        applyTransform();
    }

    /** Forgets the image size as well as the pan and zoom. */
    public void reset() {
        _imgWidth = 0;
        _imgHeight = 0;
        maxScale = NOT_COMPUTED;
        resetPanZoom();
    }

    private void computeFit() {
        // Without an image size or a laid-out view, the fit scale stays 1.
        if (_imgWidth <= 0 || _imgHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
            _fitScale = 1f;
            _fitImgWidth = _imgWidth;
            _fitImgHeight = _imgHeight;
            return;
        }
        _fitScale = Math.min((float) getWidth() / _imgWidth, (float) getHeight() / _imgHeight);
        _fitImgWidth = _imgWidth * _fitScale;
        _fitImgHeight = _imgHeight * _fitScale;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetPanZoom();
    }

    /** The part of dx the image can move horizontally without leaving the view. */
    public float applyLimitX(float dx) {
        // Returns the allowed move, not a position: the clamped new position minus the current
        // one.
        return limit(_transX, dx, _fitImgWidth * _scale, getWidth()) - _transX;
    }

    /** The part of dy the image can move vertically without leaving the view. */
    public float applyLimitY(float dy) {
        return limit(_transY, dy, _fitImgHeight * _scale, getHeight()) - _transY;
    }

    private static float limit(float position, float delta, float imageSize, float viewSize) {
        // When smaller than the view, the image is centred whatever the delta.
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2;
        }
        // Otherwise the corner stays between viewSize - imageSize and 0; for example, an image
        // 2160 wide in a 1080 view, at -500 and moved by -800, stops at -1080.
        return Math.max(viewSize - imageSize, Math.min(0, position + delta));
    }

    /** Moves the image, within the limits; {@link #applyTransform()} shows the move. */
    public void move(float dx, float dy) {
        _transX += applyLimitX(dx);
        _transY += applyLimitY(dy);
    }

    /** Shows the image at the current pan and zoom. */
    public void applyTransform() {
        _finalMatrix.reset();
        // Scaling first and translating second keeps _transX and _transY as the corner position in
        // view pixels.
        _finalMatrix.postScale(_fitScale * _scale, _fitScale * _scale);
        _finalMatrix.postTranslate(_transX, _transY);
        setImageMatrix(_finalMatrix);
        invalidate();
    }

    /** Zooms by the factor around the focus point (view pixels), within scale 1 and the maximum. */
    public void setScaleFactor(float scaleFactor, float focusX, float focusY) {
        // Example: with a maximum of 3 and scale 2.5, a factor of 2 is cut to scale 3, so only 1.2
        // is applied.
        float newScale = Math.max(1f, Math.min(getMaxScale(), _scale * scaleFactor));
        float applied = newScale / _scale;
        // Keeps the image point under the focus still: zooming from 1 to 2 around x 540 with
        // _transX 0 gives -540.
        _transX = focusX - (focusX - _transX) * applied;
        _transY = focusY - (focusY - _transY) * applied;
        _scale = newScale;
        // Moving by nothing applies the limits to the new position and size.
        move(0, 0);
        applyTransform();
    }

    public void startAnimationFling(float velocityX, float velocityY) {
        float imageWidth = _fitImgWidth * _scale, imageHeight = _fitImgHeight * _scale;
        // The bounds include the current position, so the scroller starts inside them; for a
        // centred image smaller than the view, min and max both equal its position, and that axis
        // does not move.
        int minX = (int) Math.min(_transX, getWidth() - imageWidth), maxX = (int) Math.max(_transX, 0);
        int minY = (int) Math.min(_transY, getHeight() - imageHeight), maxY = (int) Math.max(_transY, 0);
        _flingScroller.fling((int) _transX, (int) _transY, (int) velocityX, (int) velocityY, minX, maxX, minY, maxY);
        // Requests a redraw so that computeScroll starts reading the scroller.
        postInvalidateOnAnimation();
    }

    public void stopAnimationFling() {
        if (_flingScroller != null) {
            _flingScroller.forceFinished(true);
        }
    }

    @Override
    public void computeScroll() {
        if (_flingScroller.computeScrollOffset()) {
            // Moves by the difference to the scroller's position, still within the limits.
            move(_flingScroller.getCurrX() - _transX, _flingScroller.getCurrY() - _transY);
            applyTransform();
            // Keeps asking for frames until the scroller finishes.
            postInvalidateOnAnimation();
        }
    }

    /** The part of the image shown, in image pixels. */
    public RectF getVisibleRect() {
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        Matrix inverse = new Matrix();
        // When the matrix cannot be inverted, the view rectangle is used as it is.
        if (_finalMatrix.invert(inverse)) {
            inverse.mapRect(visible);
        }
        // Clipped to the image; when nothing of the image is shown, the rectangle is empty.
        if (!visible.intersect(0, 0, _imgWidth, _imgHeight)) {
            visible.setEmpty();
        }
        return visible;
    }

    /** Draws thin bars on the right and bottom edges that show which part of a zoomed image is seen. */
    protected void drawScrollBars(Canvas canvas) {
        // Bars are drawn only when zoomed in and the image size is known.
        if (_scale <= 1f || _imgWidth <= 0 || _imgHeight <= 0) {
            return;
        }
        // 4 dp converted to pixels.
        float thickness = 4 * getResources().getDisplayMetrics().density;
        RectF visible = getVisibleRect();
        if (visible.width() < _imgWidth) {
            // Example: a 1080-wide view showing image x from 500 to 1000 of 2000 draws the bottom
            // bar from 270 to 540.
            float left = getWidth() * visible.left / _imgWidth, right = getWidth() * visible.right / _imgWidth;
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), _scrollBarPaint);
        }
        if (visible.height() < _imgHeight) {
            float top = getHeight() * visible.top / _imgHeight, bottom = getHeight() * visible.bottom / _imgHeight;
            canvas.drawRect(getWidth() - thickness, top, getWidth(), bottom, _scrollBarPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = _scaleDetector.onTouchEvent(event);
        // While a pinch is in progress, drags and flings are not detected.
        if (!_scaleDetector.isInProgress()) {
            handled |= _gestureDetector.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Subclasses can act on the finger lifting through onUp.
            handled |= onUp();
        }
        return handled;
    }

    /** Called when the finger leaves the view; true when the event was used. */
    protected boolean onUp() {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Refuses a pinch until an image size is known.
        return _imgWidth > 0 && _imgHeight > 0;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        setScaleFactor(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
