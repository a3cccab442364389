/*
 * Turns sideways swipes on a ListView's rows into dismissals reported through DismissCallbacks. On
 * DOWN, onTouch finds the row under the finger and asks canDismiss. On MOVE, it decides once
 * whether the gesture is a horizontal swipe, then drags and fades the row. On UP, it either slides
 * the row out and calls collapse when that animation ends, or slides the row back. The per-gesture
 * fields are set only while a dismissable row is pressed, and reset() clears them at the end of
 * every gesture.
 */
package com.ralvavan.utils.widgets;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Lets the rows of a list be dismissed by swiping them sideways: a row dragged more than half its
 * width, or flung sideways, slides out and the callbacks hear its position; otherwise it slides
 * back. Rows the callbacks refuse do not move.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        public boolean canDismiss(int position);

        /** The rows at these positions were dismissed; positions are in decreasing order. */
        public void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView _listView;
    private final DismissCallbacks _callbacks;
    private final int _slop;
    private final int _minFlingVelocity;
    private final long _animationTime;

    private float _downX;
    private float _downY;
    private boolean _swiping;
    private int _downPosition = ListView.INVALID_POSITION;
    private View _downView;
    private VelocityTracker _velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        _listView = listView;
        _callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        _slop = configuration.getScaledTouchSlop();
        // A fling counts only at sixteen times the system minimum fling velocity, in pixels per
        // second like the tracker's computed velocity.
        _minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        _animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Event coordinates are local to the touched view while hit rects are in the list's
            // coordinates, so the match holds when this listener is set on the list itself.
            _downView = findRow((int) event.getX(), (int) event.getY());
            if (_downView != null) {
                _downPosition = _listView.getPositionForView(_downView);
                if (_downPosition == ListView.INVALID_POSITION || !_callbacks.canDismiss(_downPosition)) {
                    _downView = null;
                } else {
                    _downX = event.getRawX();
                    _downY = event.getRawY();
                    // The tracker is created only for a row that may be dismissed; MOVE and UP
                    // ignore the gesture while it is null.
                    _velocityTracker = VelocityTracker.obtain();
                    _velocityTracker.addMovement(event);
                }
            }
            // Returning false leaves the press to the list, so clicks and scrolling still work
            // until a swipe starts.
            return false;
        case MotionEvent.ACTION_MOVE:
            if (_velocityTracker == null) {
                return false;
            }
            _velocityTracker.addMovement(event);
            float deltaX = event.getRawX() - _downX;
            // A swipe starts once the finger passes the touch slop sideways while moving less than
            // half as far vertically; for example, with a slop of 16 px, dx 30 and dy 10 start
            // one, but dx 30 and dy 20 do not.
            if (!_swiping && Math.abs(deltaX) > _slop && Math.abs(event.getRawY() - _downY) < Math.abs(deltaX) / 2) {
                _swiping = true;
                _listView.requestDisallowInterceptTouchEvent(true);
                // the list no longer sees this touch as a press on the row
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                _listView.onTouchEvent(cancel);
                cancel.recycle();
            }
            if (_swiping) {
                _downView.setTranslationX(deltaX);
                // The row fades as it moves and is fully transparent at half its width; for
                // example, 100 px on a 400 px row gives an alpha of 0.5.
                _downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / _downView.getWidth()));
                return true;
            }
            return false;
        case MotionEvent.ACTION_UP:
            if (_velocityTracker == null) {
                return false;
            }
            float dx = event.getRawX() - _downX;
            _velocityTracker.addMovement(event);
            _velocityTracker.computeCurrentVelocity(1000);
            float velocityX = _velocityTracker.getXVelocity();
            boolean dismiss = false;
            boolean right = dx > 0;
            // A row goes out when dragged past half its width, or when flung fast enough in the
            // direction it was dragged; on a 400 px row, dx 250 dismisses, while dx 120 needs a
            // fling whose sign matches dx.
            if (_swiping) {
                if (Math.abs(dx) > _downView.getWidth() / 2) {
                    dismiss = true;
                } else if (Math.abs(velocityX) >= _minFlingVelocity && (velocityX > 0) == right) {
                    dismiss = true;
                }
            }
            if (dismiss) {
                // Copies the row and position, because reset() clears the fields long before the
                // animation ends.
                final View row = _downView;
                final int position = _downPosition;
                row.animate().translationX(right ? row.getWidth() : -row.getWidth()).alpha(0).setDuration(_animationTime)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                collapse(row, position);
                            }
                        });
            } else if (_swiping) {
                _downView.animate().translationX(0).alpha(1).setDuration(_animationTime);
            }
            reset();
            // UP is consumed only for a dismissal, so a plain press still reaches the list as a
            // click.
            return dismiss;
        case MotionEvent.ACTION_CANCEL:
            if (_downView != null && _swiping) {
                _downView.animate().translationX(0).alpha(1).setDuration(_animationTime);
            }
            reset();
            return false;
        default:
            return false;
        }
    }

    private void reset() {
        if (_velocityTracker != null) {
            _velocityTracker.recycle();
            _velocityTracker = null;
        }
        _swiping = false;
        _downView = null;
        _downPosition = ListView.INVALID_POSITION;
    }

    /** Tells the callbacks, then puts the row view back for its reuse by the list. */
    private void collapse(View row, int position) {
        _callbacks.onDismiss(_listView, new int[]{position});
        row.setTranslationX(0);
        row.setAlpha(1f);
    }

    private View findRow(int x, int y) {
        Rect rect = new Rect();
        // Only the attached child views are checked, and the first whose hit rect holds the point
        // wins.
        for (int i = 0; i < _listView.getChildCount(); i++) {
            View child = _listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }
}
