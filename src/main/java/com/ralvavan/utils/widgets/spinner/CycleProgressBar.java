/*
 * Draws a round progress entirely in onDraw: a faint full ring as the track, then either a turning
 * arc or an arc proportional to the progress. The setters only store a value and call invalidate.
 * The indeterminate state starts on, so progress stays hidden until removeIndeterminateState or
 * setIndeterminateEnabled(false) is called. While indeterminate, each draw schedules the next, so
 * the arc animates for as long as the view is drawn.
 */
package com.ralvavan.utils.widgets.spinner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * A round progress: a ring filled clockwise from the top by the progress (0 to 100), or, while
 * indeterminate, a short arc turning around the ring.
 */
public class CycleProgressBar extends View {

    private static final int TURN_DURATION_MS = 1000;
    private static final float INDETERMINATE_SWEEP = 90f;

    private final Paint _trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _oval = new RectF();
    private int _progress = 0;
    private boolean _indeterminate = true;

    public CycleProgressBar(Context context) {
        super(context);
        _trackPaint.setStyle(Paint.Style.STROKE);
        _trackPaint.setColor(Color.argb(80, 255, 255, 255));
        _progressPaint.setStyle(Paint.Style.STROKE);
        _progressPaint.setStrokeCap(Paint.Cap.ROUND);
        _progressPaint.setColor(Color.WHITE);
    }

    /** Progress from 0 to 100; shown once the bar is not indeterminate. */
    public void setProgress(int progress) {
        // Clamped to the range 0 to 100: 150 becomes 100 and -5 becomes 0.
        _progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return _progress;
    }

    public void setIndeterminateEnabled(boolean enabled) {
        _indeterminate = enabled;
        invalidate();
    }

    public boolean isIndeterminate() {
        return _indeterminate;
    }

    /** Stops the turning arc and shows the progress reached so far. */
    public void removeIndeterminateState() {
        setIndeterminateEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, but at least 2 px: a 120 by 80 view gets 8.
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
        _trackPaint.setStrokeWidth(stroke);
        _progressPaint.setStrokeWidth(stroke);
        // Inset by half the stroke, because the stroke is centred on the oval's edge; otherwise
        // the outer half of the ring would be cut off at the bounds.
        _oval.set(getPaddingLeft() + stroke / 2, getPaddingTop() + stroke / 2, getWidth() - getPaddingRight() - stroke / 2,
                getHeight() - getPaddingBottom() - stroke / 2);
        canvas.drawOval(_oval, _trackPaint);
        if (_indeterminate) {
            // The angle comes from uptime, so 250 ms into a turn gives 90 degrees. Subtracting 90
            // moves drawArc's zero from the right side up to the top.
            float start = 360f * (SystemClock.uptimeMillis() % TURN_DURATION_MS) / TURN_DURATION_MS;
            canvas.drawArc(_oval, start - 90f, INDETERMINATE_SWEEP, false, _progressPaint);
            // Requests another frame so the arc keeps turning without any outside timer.
            postInvalidateOnAnimation();
        } else if (_progress > 0) {
            // For example, 25 gives a 90 degree arc starting at the top; zero progress leaves only
            // the track.
            canvas.drawArc(_oval, -90f, 360f * _progress / 100f, false, _progressPaint);
        }
    }
}
