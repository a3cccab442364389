/*
 * Lays out an Adapter's items as full-size cells along one axis and scrolls through them with the
 * View scroll offset. Each cell spans the pager's width or height plus _cellSpacing, so place p
 * starts at p * step; in horizontal RTL mode, place and position are mirrored (position = count -
 * 1 - place). Every scroll change reruns layoutCells, which keeps views only for the visible
 * places plus one on each side, keys them in _cells by place, and reuses the others from _scrap
 * through Adapter.getView. Drags set the scroll directly, while a release, setSelection and
 * smoothScrollToWithCallback aim it at a cell offset.
 */
package com.ralvavan.utils.widgets.directionalpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.OverScroller;

import com.ralvavan.utils.widgets.LayoutDirectionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of the views of an adapter, one cell the size of the pager per item, in a row
 * (horizontal, right to left in RTL direction) or a column (vertical), with a spacing between
 * cells. It can be dragged, and scrolls to an item at once or smoothly; only the cells in view
 * have a view, the others' views are reused.
 */
public class DirectionalPager extends ViewGroup implements LayoutDirectionCompat {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    private static final int SNAP_DURATION = 300;

    /** Scrolls the pager when it moves by itself; subclasses may give their own. */
    protected OverScroller _scroller;

    private Adapter _adapter;
    /**
     * On a data change the views are dropped and the scroll is pulled back to the last cell at
     * most; for example, with a 100 px pager, 10 px spacing and 3 items, an offset of 440 becomes
     * 220.
     */
    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            recycleAll();
            scrollToOffset(Math.min(currentOffset(), Math.max(0, (getCount() - 1) * (cellSize() + _cellSpacing))));
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            recycleAll();
            requestLayout();
        }
    };
    private Orientation _orientation = Orientation.HORIZONTAL;
    private Directions _direction = Directions.LTR;
    private int _cellSpacing = 0;
    /**
     * Holds the item to show once the pager has a size; -1 means none is waiting.
     */
    private int _pendingSelection = -1;
    /**
     * Runs once when the next smooth scroll ends.
     */
    private Runnable _scrollCallback;

    /**
     * Holds the attached views, keyed by cell place rather than adapter position.
     */
    private final SparseArray<View> _cells = new SparseArray<View>();
    /**
     * Holds detached views, handed back to Adapter.getView as convertView.
     */
    private final List<View> _scrap = new ArrayList<View>();

    private VelocityTracker _velocityTracker;
    private float _lastTouch;
    private final int _minFlingVelocity;

    private final Runnable _scrollStep = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset moves the scroller to the current frame time; each scrollTo then
            // reruns layoutCells through onScrollChanged.
            boolean running = _scroller.computeScrollOffset();
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            if (running && !_scroller.isFinished()) {
                postOnAnimation(this);
            } else if (_scrollCallback != null) {
                // The field is cleared before the call, so the callback may itself start a new
                // smooth scroll with a new callback.
                Runnable callback = _scrollCallback;
                _scrollCallback = null;
                callback.run();
            }
        }
    };

    public DirectionalPager(Context context) {
        super(context);
        _scroller = new OverScroller(context);
        _minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    /** Sets the direction of the cells; relayout lays them out again at once. */
    public void setOrientation(Orientation orientation, boolean relayout) {
        _orientation = orientation;
        if (relayout) {
            // The cells were placed along the old axis, so all views go to scrap and the layout
            // builds the cells again.
            recycleAll();
            requestLayout();
        }
    }

    public void setCellSpacing(int spacing) {
        _cellSpacing = spacing;
        requestLayout();
    }

    @Override
    public void setLayoutDirectionCompat(Directions direction) {
        _direction = direction;
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (_adapter != null) {
            _adapter.unregisterDataSetObserver(_observer);
        }
        recycleAll();
        // Views from the previous adapter must not be passed to the new one as convertView.
        _scrap.clear();
        _adapter = adapter;
        if (_adapter != null) {
            _adapter.registerDataSetObserver(_observer);
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return _adapter;
    }

    private int getCount() {
        return _adapter == null ? 0 : _adapter.getCount();
    }

    private boolean isHorizontal() {
        return _orientation == Orientation.HORIZONTAL;
    }

    private int cellSize() {
        return isHorizontal() ? getWidth() : getHeight();
    }

    /** Scroll of the cell of that item. */
    private int cellOffset(int position) {
        // In horizontal RTL the last item takes place 0; for example, with 5 items, a 100 px width
        // and 10 px spacing, position 1 gets index 3 and offset 330.
        int index = isHorizontal() && _direction == Directions.RTL ? getCount() - 1 - position : position;
        return index * (cellSize() + _cellSpacing);
    }

    private int currentOffset() {
        return isHorizontal() ? getScrollX() : getScrollY();
    }

    /** The item whose cell is nearest the current scroll. */
    private int getCurrentItem() {
        int step = cellSize() + _cellSpacing;
        if (step <= 0 || getCount() == 0) {
            return 0;
        }
        // Rounds the offset to the nearest place, clamps it to the items, then mirrors it for RTL;
        // for example, offset 300 with a step of 110 gives place 3, which is item 1 of 5 in RTL.
        int index = Math.max(0, Math.min(getCount() - 1, Math.round((float) currentOffset() / step)));
        return isHorizontal() && _direction == Directions.RTL ? getCount() - 1 - index : index;
    }

    /** Shows the item at once. */
    public void setSelection(int position) {
        // Before the first layout, cellOffset would work from a zero size, so the request waits
        // for onLayout.
        if (getWidth() == 0 && getHeight() == 0) {
            _pendingSelection = position;
            return;
        }
        // Stops any smooth scroll, so it cannot move the pager away again.
        _scroller.forceFinished(true);
        removeCallbacks(_scrollStep);
        scrollToOffset(cellOffset(position));
    }

    /** Scrolls to the item in that many milliseconds, then runs the callback. */
    public void smoothScrollToWithCallback(int position, int duration, Runnable callback) {
        _scrollCallback = callback;
        int from = currentOffset(), to = cellOffset(position);
        if (isHorizontal()) {
            _scroller.startScroll(from, 0, to - from, 0, duration);
        } else {
            _scroller.startScroll(0, from, 0, to - from, duration);
        }
        // Restarts the frame loop so that only one _scrollStep is queued.
        removeCallbacks(_scrollStep);
        postOnAnimation(_scrollStep);
    }

    private void scrollToOffset(int offset) {
        if (isHorizontal()) {
            scrollTo(offset, 0);
        } else {
            scrollTo(0, offset);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        layoutCells();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child is measured at exactly the pager's own size, one item per cell.
        int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A selection made before the size was known is applied now that cellOffset has real
        // numbers.
        if (_pendingSelection >= 0) {
            int position = _pendingSelection;
            _pendingSelection = -1;
            scrollToOffset(cellOffset(position));
        }
        layoutCells();
    }

    /** Gives a view to the cells in view (and their neighbours) and lays them out. */
    private void layoutCells() {
        int count = getCount();
        int step = cellSize() + _cellSpacing;
        if (count == 0 || step <= 0) {
            recycleAll();
            return;
        }
        // Covers the places from one before the first visible place to one after the last, clamped
        // to the items; for example, offset 330, width 100, a step of 110 and 5 items give places
        // 2 to 4.
        int first = Math.max(0, currentOffset() / step - 1);
        int last = Math.min(count - 1, (currentOffset() + cellSize()) / step + 1);
        // cells are indexed by place; the item shown there depends on the direction
        for (int i = _cells.size() - 1; i >= 0; i--) {
            // The loop walks backwards because removeAt shifts the later entries.
            int place = _cells.keyAt(i);
            if (place < first || place > last) {
                View view = _cells.valueAt(i);
                _cells.removeAt(i);
                // Detaches without a layout request, since this runs during layout and scrolling.
                removeViewInLayout(view);
                _scrap.add(view);
            }
        }
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        for (int place = first; place <= last; place++) {
            View view = _cells.get(place);
            if (view == null) {
                // Only places with no view ask the adapter, after turning the place back into a
                // position for RTL.
                int position = isHorizontal() && _direction == Directions.RTL ? count - 1 - place : place;
                View scrap = _scrap.isEmpty() ? null : _scrap.remove(_scrap.size() - 1);
                view = _adapter.getView(position, scrap, this);
                LayoutParams params = view.getLayoutParams();
                addViewInLayout(view, -1, params != null ? params : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
                view.measure(widthSpec, heightSpec);
                _cells.put(place, view);
            }
            // Cells sit at fixed content coordinates, and the View scroll offset moves them on
            // screen.
            int offset = place * step;
            if (isHorizontal()) {
                view.layout(offset, 0, offset + getWidth(), getHeight());
            } else {
                view.layout(0, offset, getWidth(), offset + getHeight());
            }
        }
        invalidate();
    }

    private void recycleAll() {
        for (int i = 0; i < _cells.size(); i++) {
            _scrap.add(_cells.valueAt(i));
        }
        _cells.clear();
        // All views leave the layout at once but stay in _scrap for reuse.
        removeAllViewsInLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCount() == 0) {
            return false;
        }
        // Uses one tracker per gesture, recycled on UP or CANCEL.
        if (_velocityTracker == null) {
            _velocityTracker = VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(event);
        float position = isHorizontal() ? event.getX() : event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            _scroller.forceFinished(true);
            removeCallbacks(_scrollStep);
            _lastTouch = position;
            return true;
        case MotionEvent.ACTION_MOVE:
            // The drag offset is clamped between the first and last cell; moving the finger left
            // or up raises the offset.
            int max = (getCount() - 1) * (cellSize() + _cellSpacing);
            scrollToOffset(Math.max(0, Math.min(max, currentOffset() + (int) (_lastTouch - position))));
            _lastTouch = position;
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            _velocityTracker.computeCurrentVelocity(1000);
            float velocity = isHorizontal() ? _velocityTracker.getXVelocity() : _velocityTracker.getYVelocity();
            _velocityTracker.recycle();
            _velocityTracker = null;
            int step = cellSize() + _cellSpacing;
            // Without a fling the nearest place wins, while a fling picks the next place in its
            // direction; for example, offset 250 with a step of 110 is 2.27, so a negative
            // velocity gives place 3 and a positive one gives place 2.
            int place = Math.round((float) currentOffset() / step);
            if (Math.abs(velocity) > _minFlingVelocity) {
                place = (int) (velocity < 0 ? Math.floor((float) currentOffset() / step) + 1 : Math.ceil((float) currentOffset() / step) - 1);
            }
            place = Math.max(0, Math.min(getCount() - 1, place));
            // The place is turned back into a position because cellOffset mirrors it again for
            // RTL.
            int target = isHorizontal() && _direction == Directions.RTL ? getCount() - 1 - place : place;
            smoothScrollToWithCallback(target, SNAP_DURATION, null);
            return true;
        default:
            return false;
        }
    }
}
