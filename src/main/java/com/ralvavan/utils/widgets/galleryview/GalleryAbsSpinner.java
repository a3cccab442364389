/*
 * Lays every adapter item out as a child in one horizontal row and scrolls that row through its
 * own _scroll value instead of the View scroll. onLayout stores each child's left edge in
 * _itemLefts, and positionItems turns _itemLefts and _scroll into child positions and calls the
 * optional ItemAnimation. Drags move _scroll through scrollTo, which clamps it so that the first
 * and last items can just reach the middle. Flings and settles run _scroller through _scrollStep,
 * and onScrollerFinished then decides whether to settle or to validate. _flinging, _settling and
 * _dragging keep onLayout from recentring the selection while one of them is active.
 */
package com.ralvavan.utils.widgets.galleryview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.OverScroller;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal gallery of the views of a SpinnerAdapter, scrolled by dragging and flinging.
 * <ul>
 * <li>With {@link #setCenterItemSelected(boolean)} the item nearest the middle is the selected one
 * while it scrolls, and the gallery settles with the selected item in the middle; otherwise a tap
 * selects an item.</li>
 * <li>A selection is validated when the gallery settles on it, or, with
 * {@link #setWaitForConfirmation(boolean)}, when the selected item is tapped.</li>
 * <li>The listeners hear of each change of selection made by the user
 * ({@link OnItemSelectedChangeListener#onItemSelectedChange}), by the code or a change of data
 * ({@link OnItemSelectedChangeListener#onItemSelectedChangeInLayout}), and of each validation.</li>
 * </ul>
 */
public class GalleryAbsSpinner extends AdapterView<SpinnerAdapter> {

    public interface OnItemSelectedChangeListener {
        /** The user moved the selection to this position. */
        public void onItemSelectedChange(int position);

        /** The selection moved to this position by code or because the data changed. */
        public void onItemSelectedChangeInLayout(int position);

        /** The selection at this position was validated. */
        public void onItemValidated(int position);
    }

    /** Transforms an item by its distance to the middle of the gallery, in item widths. */
    public interface ItemAnimation {
        public void animate(View item, float distanceFromCenter);
    }

    /**
     * Plain layout params, given to items the adapter builds without their own.
     */
    public static class LayoutParams extends android.view.ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private SpinnerAdapter _adapter;
    /**
     * Any data change rebuilds every child from the adapter.
     */
    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildItems();
        }

        @Override
        public void onInvalidated() {
            rebuildItems();
        }
    };

    private int _spacing = 0;
    private int _gravity = Gravity.CENTER_VERTICAL;
    private boolean _centerItemSelected = false;
    private boolean _waitForConfirmation = true;
    /**
     * Scales the release velocity before a fling; for example, 0.5 turns a 2000 px/s release into
     * 1000 px/s.
     */
    private float _velocityDecelerationCoeficiant = 1f;
    private ItemAnimation _animation;
    private final List<OnItemSelectedChangeListener> _listeners = new ArrayList<OnItemSelectedChangeListener>();

    private int _selectedPosition = INVALID_POSITION;
    /** Scroll of the row of items, in pixels from the first item's left edge. */
    private int _scroll = 0;
    /**
     * Holds the left edge of each item in row coordinates, filled by onLayout; the index equals
     * the adapter position.
     */
    private int[] _itemLefts = new int[0];

    private final OverScroller _scroller;
    private VelocityTracker _velocityTracker;
    private final int _touchSlop;
    private final int _minFlingVelocity;
    private float _lastX;
    private float _downX;
    private boolean _dragging;
    /**
     * _flinging and _settling say which scroller run is active, so onScrollerFinished knows what
     * comes next.
     */
    private boolean _flinging;
    private boolean _settling;

    public GalleryAbsSpinner(Context context) {
        this(context, null);
    }

    public GalleryAbsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        _scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        _touchSlop = configuration.getScaledTouchSlop();
        _minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        setWillNotDraw(false);
    }

    public void setSpacing(int spacing) {
        _spacing = spacing;
        requestLayout();
    }

    public void setGravity(int gravity) {
        _gravity = gravity;
        requestLayout();
    }

    public void setCenterItemSelected(boolean centerItemSelected) {
        _centerItemSelected = centerItemSelected;
    }

    public void setWaitForConfirmation(boolean waitForConfirmation) {
        _waitForConfirmation = waitForConfirmation;
    }

    /** Multiplies the speed of a fling (below 1 the gallery stops sooner). */
    public void setVelocityDecelerationCoeficiant(float coeficiant) {
        _velocityDecelerationCoeficiant = coeficiant;
    }

    public void setAnimationClass(Class<? extends ItemAnimation> animationClass) {
        try {
            // The class needs a no-argument constructor the call can reach; any failure becomes an
            // IllegalArgumentException.
            _animation = animationClass == null ? null : animationClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot build " + animationClass, e);
        }
        invalidate();
    }

    public void addItemSelectedListener(OnItemSelectedChangeListener listener) {
        _listeners.add(listener);
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return _adapter;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (_adapter != null) {
            _adapter.unregisterDataSetObserver(_observer);
        }
        _adapter = adapter;
        if (_adapter != null) {
            _adapter.registerDataSetObserver(_observer);
        }
        rebuildItems();
    }

    @Override
    public View getSelectedView() {
        // Children are added one per item in adapter order, so the child index is the position.
        return _selectedPosition == INVALID_POSITION ? null : getChildAt(_selectedPosition);
    }

    @Override
    public int getSelectedItemPosition() {
        return _selectedPosition;
    }

    @Override
    public Object getSelectedItem() {
        return _selectedPosition == INVALID_POSITION ? null : _adapter.getItem(_selectedPosition);
    }

    @Override
    public int getCount() {
        return _adapter == null ? 0 : _adapter.getCount();
    }

    /** Selects the position and scrolls it to the middle at once. */
    @Override
    public void setSelection(int position) {
        if (position < 0 || position >= getCount()) {
            return;
        }
        // A running fling or settle would otherwise carry the row away from the new selection.
        stopScrollAnimation();
        _selectedPosition = position;
        // Centres at once only when the row has been laid out for this many items; otherwise
        // onLayout centres it later.
        if (_itemLefts.length == getCount()) {
            _scroll = scrollToCenter(position);
            positionItems();
        }
        for (OnItemSelectedChangeListener listener : new ArrayList<OnItemSelectedChangeListener>(_listeners)) {
            listener.onItemSelectedChangeInLayout(position);
        }
    }

    private void rebuildItems() {
        removeAllViewsInLayout();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            // No view is reused: each rebuild asks the adapter for fresh views with a null
            // convertView.
            View item = _adapter.getView(i, null, this);
            android.view.ViewGroup.LayoutParams params = item.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(item, i, params, true);
        }
        int previous = _selectedPosition;
        if (count == 0) {
            _selectedPosition = INVALID_POSITION;
        } else if (_selectedPosition == INVALID_POSITION || _selectedPosition >= count) {
            // A missing or out-of-range selection is clamped to the items; for example, none (-1)
            // becomes 0, and 7 with 5 items becomes 4.
            _selectedPosition = Math.max(0, Math.min(previous, count - 1));
        }
        requestLayout();
        invalidate();
        // Listeners hear only of a real change to a valid position.
        if (_selectedPosition != previous && _selectedPosition != INVALID_POSITION) {
            for (OnItemSelectedChangeListener listener : new ArrayList<OnItemSelectedChangeListener>(_listeners)) {
                listener.onItemSelectedChangeInLayout(_selectedPosition);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            android.view.ViewGroup.LayoutParams params = child.getLayoutParams();
            // An exact height is kept, MATCH_PARENT gets exactly the inner height, and any other
            // value gets at most that height.
            int heightSpec = params.height >= 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, height),
                            params.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            // Without an exact width, the item picks its own width.
            int widthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        _itemLefts = new int[count];
        int x = 0;
        for (int i = 0; i < count; i++) {
            _itemLefts[i] = x;
            x += getChildAt(i).getMeasuredWidth() + _spacing;
        }
        // While the user or the scroller moves the row, a relayout must not jump back to the
        // selection.
        if (_selectedPosition != INVALID_POSITION && _selectedPosition < count && !_flinging && !_settling && !_dragging) {
            _scroll = scrollToCenter(_selectedPosition);
        }
        positionItems();
    }

    /** Lays the items out at the current scroll, then animates them by their distance to the middle. */
    private void positionItems() {
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int center = getCenterX();
        for (int i = 0; i < getChildCount() && i < _itemLefts.length; i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // Row coordinates become view coordinates by adding the left padding and subtracting
            // the scroll.
            int childLeft = getPaddingLeft() + _itemLefts[i] - _scroll;
            int childTop;
            switch (_gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                childTop = getPaddingTop();
                break;
            case Gravity.BOTTOM:
                childTop = getPaddingTop() + innerHeight - height;
                break;
            default:
                childTop = getPaddingTop() + (innerHeight - height) / 2;
                break;
            }
            child.layout(childLeft, childTop, childLeft + width, childTop + height);
            if (_animation != null) {
                // Gives the distance from the middle in item steps (width plus spacing); for
                // example, with 100 px items, 10 px spacing, the middle at 150 and a left edge of
                // -10, the distance is (40 - 150) / 110 = -1.
                float distance = width == 0 ? 0 : (childLeft + width / 2f - center) / (width + _spacing);
                _animation.animate(child, distance);
            }
        }
        invalidate();
    }

    private int getCenterX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
    }

    /** The scroll that puts the item's middle at the gallery's middle. */
    private int scrollToCenter(int position) {
        View child = getChildAt(position);
        // For example, with no padding, a 300 px width, 100 px items and 10 px spacing, item 2
        // starts at 220, so a scroll of 220 + 50 - 150 = 120 places it at 100 to 200, centred on
        // 150.
        return getPaddingLeft() + _itemLefts[position] + child.getMeasuredWidth() / 2 - getCenterX();
    }

    /** The item whose middle is nearest the gallery's middle at the current scroll. */
    private int centeredPosition() {
        int best = INVALID_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < _itemLefts.length; i++) {
            // Compares scrolls instead of screen positions; on a tie the earlier item stays, and
            // with no items the result is INVALID_POSITION.
            int distance = Math.abs(scrollToCenter(i) - _scroll);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private void scrollTo(int scroll) {
        if (_itemLefts.length == 0) {
            return;
        }
        // The bounds are the scrolls that centre the first and the last item, so neither end can
        // pass the middle.
        int min = scrollToCenter(0);
        int max = scrollToCenter(_itemLefts.length - 1);
        _scroll = Math.max(min, Math.min(max, scroll));
        positionItems();
        if (_centerItemSelected) {
            // With centre selection, every scroll step may move the selection, and listeners are
            // told of it as a user change.
            selectByUser(centeredPosition());
        }
    }

    private void selectByUser(int position) {
        // Sends no event for an invalid or unchanged position.
        if (position == INVALID_POSITION || position == _selectedPosition) {
            return;
        }
        _selectedPosition = position;
        for (OnItemSelectedChangeListener listener : new ArrayList<OnItemSelectedChangeListener>(_listeners)) {
            listener.onItemSelectedChange(position);
        }
    }

    private void validate(int position) {
        for (OnItemSelectedChangeListener listener : new ArrayList<OnItemSelectedChangeListener>(_listeners)) {
            listener.onItemValidated(position);
        }
    }

    /** Scrolls the selected item to the middle, then validates it unless a tap must confirm it. */
    private void settle() {
        if (_selectedPosition == INVALID_POSITION) {
            return;
        }
        int target = scrollToCenter(_selectedPosition);
        if (target != _scroll) {
            // Uses the scroller's default duration, and _settling keeps onLayout from recentring
            // meanwhile.
            _scroller.startScroll(_scroll, 0, target - _scroll, 0);
            _settling = true;
            startScrollAnimation();
        } else if (!_waitForConfirmation) {
            validate(_selectedPosition);
        }
    }

    /** One step of a fling or settle scroll, run on each animation frame until the scroller ends. */
    private final Runnable _scrollStep = new Runnable() {
        @Override
        public void run() {
            if (_scroller.computeScrollOffset()) {
                scrollTo(_scroller.getCurrX());
            }
            // The last step still applies the final position before handing off once.
            if (_scroller.isFinished()) {
                onScrollerFinished();
            } else {
                postOnAnimation(this);
            }
        }
    };

    private void startScrollAnimation() {
        removeCallbacks(_scrollStep);
        postOnAnimation(_scrollStep);
    }

    private void stopScrollAnimation() {
        _scroller.forceFinished(true);
        removeCallbacks(_scrollStep);
        _flinging = false;
        _settling = false;
    }

    private void onScrollerFinished() {
        // Read before the flags are cleared: the end of a fling may start a settle, and the end of
        // a settle validates unless a tap must confirm it.
        boolean wasFlinging = _flinging;
        _flinging = false;
        _settling = false;
        if (wasFlinging) {
            if (_centerItemSelected) {
                settle();
            }
        } else if (!_waitForConfirmation && _selectedPosition != INVALID_POSITION) {
            validate(_selectedPosition);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouchEvent(event);
    }

    /** Drags, flings and taps from a touch event, real or simulated. */
    protected boolean handleTouchEvent(MotionEvent event) {
        if (getCount() == 0) {
            return false;
        }
        if (_velocityTracker == null) {
            _velocityTracker = VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A new press stops any fling or settle, so the row follows the finger.
            stopScrollAnimation();
            _downX = _lastX = event.getX();
            _dragging = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            // Moves within the touch slop still count toward a tap.
            if (!_dragging && Math.abs(event.getX() - _downX) > _touchSlop) {
                _dragging = true;
            }
            if (_dragging) {
                // A finger moving left raises _scroll, bringing later items into view.
                scrollTo(_scroll + (int) (_lastX - event.getX()));
                _lastX = event.getX();
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (_dragging) {
                _velocityTracker.computeCurrentVelocity(1000);
                float velocity = _velocityTracker.getXVelocity() * _velocityDecelerationCoeficiant;
                if (Math.abs(velocity) > _minFlingVelocity) {
                    // The velocity is negated because a rightward finger motion must lower
                    // _scroll, and the fling is bounded by the scrolls that centre the end items.
                    _scroller.fling(_scroll, 0, (int) -velocity, 0, scrollToCenter(0), scrollToCenter(_itemLefts.length - 1), 0, 0);
                    _flinging = true;
                    startScrollAnimation();
                } else if (_centerItemSelected) {
                    // A slow release with centre selection goes straight to settling on the item
                    // now in the middle.
                    settle();
                }
            } else {
                onTap(event.getX());
            }
            endTouch();
            return true;
        case MotionEvent.ACTION_CANCEL:
            endTouch();
            // A cancelled gesture settles back onto the selected item in every mode.
            settle();
            return true;
        default:
            return false;
        }
    }

    private void endTouch() {
        _dragging = false;
        if (_velocityTracker != null) {
            _velocityTracker.recycle();
            _velocityTracker = null;
        }
    }

    private void onTap(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Uses the child's current layout, so the hit test matches what the latest
            // positionItems put on screen.
            if (x >= child.getLeft() && x < child.getRight()) {
                // A tap on the selected item confirms it; any other tap selects that item and
                // scrolls it to the middle, which validates it at once when no confirmation is
                // needed and it is already centred.
                if (i == _selectedPosition && _waitForConfirmation) {
                    validate(i);
                } else {
                    selectByUser(i);
                    settle();
                }
                return;
            }
        }
    }
}
