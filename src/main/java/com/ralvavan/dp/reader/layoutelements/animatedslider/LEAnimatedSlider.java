/*
 * Shows the description's cells as square image items in a list that loops without end and scrolls
 * itself back and forth. A wrapping adapter maps a huge position range onto the cells, and the
 * list starts in the middle of that range. Two runnables take turns on the element's handler: each
 * scrolls two rounds of cells in one direction, then posts the other. The scroll listener, touches
 * forwarded from the gesture handler, item clicks and the lifecycle callbacks cancel, resume or
 * reset that cycle, and currentScrollTask remembers which direction to resume in.
 */
package com.ralvavan.dp.reader.layoutelements.animatedslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedSliderDescription;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.ListViewNoInteraction;

import java.util.ArrayList;
import java.util.List;

public class LEAnimatedSlider extends LayoutElement<LEAnimatedSliderDescription> {
    /**
     * Tracks the list's scroll state so that a scroll moved by the user is followed by the
     * automatic scroll in the same direction, and keeps the list away from the ends of its
     * position range.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {

        /**
         * First visible position from the previous onScroll call; the scroll runnables read it as
         * their starting point.
         */
        private int firstVisibleItem;

        private int lastScrollState;

        /**
         * Recomputed on every scroll state change; while true, onScroll leaves the direction alone
         * and SliderListView treats a down touch as a request to stop the list.
         */
        private boolean idle;

        /**
         * True when the last change of first visible position went toward lower positions; it
         * chooses which runnable resumes once the list settles, and onUnload sets it back to
         * false.
         */
        private
        boolean scrollingBackward;

        public ScrollListener() {
            firstVisibleItem = 0;
            lastScrollState = SCROLL_STATE_IDLE;
            idle = true;
            scrollingBackward = false;
        }

        @Override
        public void onScrollStateChanged(final AbsListView view,
                                         final int scrollState) {
            // Once the list comes to rest and idle was false, any pending task is dropped and the
            // automatic scroll starts again in the direction the list last moved.
            if (scrollState == SCROLL_STATE_IDLE && !idle) {
                _handler.removeCallbacks(scrollBackward);
                _handler.removeCallbacks(scrollForward);
                _handler.post(scrollingBackward ? scrollBackward : scrollForward);
            }
            // On API 11 and up, idle becomes true only for a direct change from idle to fling; on
            // older versions, only for a change from a moving state to idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                idle = (lastScrollState == SCROLL_STATE_IDLE && scrollState == SCROLL_STATE_FLING);
            } else {
                idle = (lastScrollState == SCROLL_STATE_IDLE || scrollState != SCROLL_STATE_IDLE) ? false : true;
            }
            lastScrollState = scrollState;
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItemLast,
                             final int visibleItemCount, final int totalItemCount) {
            // Near either end of the Integer.MAX_VALUE range the list jumps back to the middle, so
            // it can keep scrolling both ways; the count check skips this while there are no
            // items.
            if (totalItemCount != 0 && (firstVisibleItemLast == 0 || firstVisibleItemLast + visibleItemCount == Integer.MAX_VALUE)) {
                listView.setSelection(Integer.MAX_VALUE / 2);
            }
            if (!idle && firstVisibleItem != firstVisibleItemLast) {
                // A drop in first visible position, for example from 1000 to 998, gives 2 > 0 and
                // marks the scroll as backward.
                scrollingBackward = firstVisibleItem - firstVisibleItemLast > 0;
            }
            firstVisibleItem = firstVisibleItemLast;
        }

        public int getFirstVisibleItem() {
            return firstVisibleItem;
        }

        public boolean isIdle() {
            return idle;
        }
    }

    /**
     * Scrolls two full rounds of cells toward lower positions, then queues scrollForward to start
     * 50 ms after this scroll's duration ends.
     */
    private Runnable scrollBackward = new Runnable() {

        @Override
        public void run() {
            // Both runnables are cleared first, so at most one of the two is pending at a time.
            _handler.removeCallbacks(scrollBackward);
            _handler.removeCallbacks(scrollForward);
            int duration;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                int current = scrollListener.getFirstVisibleItem();
                int cellCount = ((LEAnimatedSliderDescription) _layoutElementDescription).getCells().size();
                // With 3 cells and current at 1000, dest is 994, diff is 6 and duration is 30000
                // ms, so each position takes 5 seconds.
                int dest = current - 2 * cellCount;
                int diff = current - dest;
                duration = 5000 * diff;
                listView.smoothScrollToPositionFromTop(dest, 0, duration);
            } else {
                // Older versions scroll by pixels instead: each item is as tall as the slider is
                // wide (see LoopAdapter.getView), so width times itemCount covers the same two
                // rounds; 3 cells give 6 items and a 60000 ms duration.
                int itemCount = 2 * ((LEAnimatedSliderDescription) _layoutElementDescription).getCells().size();
                int current = getWidth();
                duration = 5000 * itemCount * 2;
                listView.smoothScrollBy(-current * itemCount, duration);
            }
            _handler.postDelayed(scrollForward, duration + 50);
            // Recorded so that onStart, restartScrolling and item clicks resume in this direction.
            currentScrollTask = scrollBackward;
        }

    };

    /**
     * Mirror of scrollBackward toward higher positions; it queues scrollBackward when done, so the
     * two alternate until one of them is removed from the handler.
     */
    private Runnable scrollForward = new Runnable() {

        @Override
        public void run() {
            _handler.removeCallbacks(scrollBackward);
            _handler.removeCallbacks(scrollForward);
            int duration;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                int current = scrollListener.getFirstVisibleItem();
                int cellCount = ((LEAnimatedSliderDescription) _layoutElementDescription).getCells().size();
                int dest = current + 2 * cellCount;
                int diff = dest - current;
                duration = 5000 * diff;
                listView.smoothScrollToPositionFromTop(dest, 0, duration);
            } else {
                int itemCount = 2 * ((LEAnimatedSliderDescription) _layoutElementDescription).getCells().size();
                int current = getWidth();
                duration = 5000 * itemCount * 2;
                listView.smoothScrollBy(current * itemCount, duration);
            }
            _handler.postDelayed(scrollBackward, duration + 50);
            currentScrollTask = scrollForward;
        }

    };

    private SliderGestureHandler eventWellListener;
    private List<SliderCell> cells;
    private SliderListView listView;
    /**
     * The runnable to resume with; it keeps the direction across pauses and restarts.
     */
    private Runnable currentScrollTask = scrollForward;
    private ScrollListener scrollListener;

    public LEAnimatedSlider(Context context) {
        super(context);
        eventWellListener = new SliderGestureHandler(this);
        initViews();
    }

    @Override
    public void onPreload() {
        setBackgroundColor(_layoutElementDescription.getBackgroundColor());

        // Each description cell becomes a SliderCell with its own bitmap, which is preloaded here
        // and loaded in onLoad.
        cells = new ArrayList<SliderCell>();
        for (LEAnimatedSliderDescription.Cell cell : ((LEAnimatedSliderDescription)_layoutElementDescription).getCells()) {
            SliderCell sliderCell = new SliderCell(_layoutElementDescription, cell);
            sliderCell.getBitmapWrapper().preload();
            cells.add(sliderCell);
        }
        // With no cells no adapter is set, because LoopAdapter takes positions modulo the cell
        // count.
        if (cells.size() > 0) {
            listView.setAdapter(new LoopAdapter(new AFGenAdapter(getContext(), cells, AnimatedSliderItem.class)));
        }
        // Starting at Integer.MAX_VALUE / 2 leaves about a billion positions on each side of the
        // first item shown.
        listView.setSelection(Integer.MAX_VALUE / 2);
    }

    @Override
    public void onLoad() {
        for (SliderCell c : cells) {
            c.getBitmapWrapper().load();
        }
    }

    @Override
    public void onStart() {
        // Resumes in the direction last recorded in currentScrollTask.
        _handler.post(currentScrollTask);
    }

    @Override
    public void onPause() {
        // Both tasks are removed and any scroll still in motion is halted, so the list stays where
        // it is until the next start.
        _handler.removeCallbacks(scrollBackward);
        _handler.removeCallbacks(scrollForward);
        listView.recenter();
    }

    @Override
    public void onUnload() {
        for (SliderCell c : cells) {
            c.getBitmapWrapper().unload();
        }
        // Returns the position, the direction and the scale to their starting values, so the next
        // start behaves like the first.
        listView.setSelection(Integer.MAX_VALUE / 2);
        currentScrollTask = scrollForward;
        scrollListener.scrollingBackward = false;
        setFactorScale(1);
    }

    @Override
    public void onDestroy() {
        for (SliderCell c : cells) {
            c.getBitmapWrapper().destroy();
        }
    }

    @Override
    public void onActivityPause() {
        // Only halts the motion and leaves queued tasks in place; onActivityResume clears them and
        // posts the current task again.
        listView.recenter();
    }

    @Override
    public void onActivityResume() {
        restartScrolling();
    }

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        return eventWellListener;
    }

    @Override
    public void setFactorScale(double factorScale) {
        // After the base class handles the new factor, the visible items get the element's parent
        // scale; items bound later get it in LoopAdapter.getView.
        super.setFactorScale(factorScale);
        updateChildScales();
    }

    private void initViews() {
        scrollListener = new ScrollListener();
        listView = new SliderListView(getContext());
        // Without dividers the items sit edge to edge, so pixel-based scrolling lines up with item
        // heights.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Five times the default friction makes user flings stop sooner.
            listView.setFriction(ViewConfiguration.getScrollFriction() * 5);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(layoutParams);
        listView.setOnScrollListener(scrollListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions wrap onto cells by modulo: with 3 cells, the middle position
                // 1073741823 maps to cell 0.
                int index = position % ((LEAnimatedSliderDescription)_layoutElementDescription).getCells().size();
                if (((LEAnimatedSliderDescription)_layoutElementDescription).getCells().get(index) != null) {
                    for (AveActionDescription action : ((LEAnimatedSliderDescription)_layoutElementDescription).getCells().get(index).getActions()) {
                        performOnAveAction(action);
                    }
                }
                // After the cell's actions run, the automatic scroll resumes in its current
                // direction once twice the tap timeout has passed.
                _handler.removeCallbacks(scrollBackward);
                _handler.removeCallbacks(scrollForward);
                _handler.postDelayed(currentScrollTask, 2 * ViewConfiguration.getTapTimeout());
            }

        });
        addView(listView);
    }

    private void updateChildScales() {
        // Each visible child is cast to AnimatedSliderItem, so the list must hold only views of
        // that class.
        final int childCount = listView.getChildCount();
        double parentSize = getParentScale();
        for (int i = 0; i < childCount; i++) {
            ((AnimatedSliderItem)listView.getChildAt(i)).setParentScale(parentSize);
        }
    }

    /**
     * Entry point for the events built by SliderGestureHandler; it returns whether the list
     * consumed the event.
     */
    public boolean forwardTouchEvent(MotionEvent ev) {
        return listView.simulateTouchEvent(ev);
    }

    /**
     * Drops any pending task before posting the current one, so repeated calls still leave a
     * single task queued.
     */
    public void restartScrolling() {
        _handler.removeCallbacks(scrollBackward);
        _handler.removeCallbacks(scrollForward);
        _handler.post(currentScrollTask);
    }

    /**
     * Presents the wrapped adapter as Integer.MAX_VALUE items by taking each position modulo its
     * count, which lets the list scroll without reaching an end; the wrapped adapter must not be
     * empty.
     */
    private class LoopAdapter implements ListAdapter {
        ListAdapter wrappedAdapter;

        public LoopAdapter(ListAdapter wrappedAdapter) {
            this.wrappedAdapter = wrappedAdapter;
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return wrappedAdapter.getItem(position % wrappedAdapter.getCount());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            wrappedAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            wrappedAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public long getItemId(int position) {
            return wrappedAdapter.getItemId(position % wrappedAdapter.getCount());
        }

        @Override
        public boolean hasStableIds() {
            return wrappedAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each item is made square, with the slider's width on both sides, and given the
            // element's parent scale; the wrapped view must already carry layout params and be an
            // AnimatedSliderItem.
            View ret = wrappedAdapter.getView(position % wrappedAdapter.getCount(), convertView, parent);
            ViewGroup.LayoutParams params = ret.getLayoutParams();
            params.width = LEAnimatedSlider.this.getWidth();
            params.height = LEAnimatedSlider.this.getWidth();
            ret.setLayoutParams(params);
            ((AnimatedSliderItem)ret).setParentScale(LEAnimatedSlider.this.getParentScale());
            return ret;
        }

        @Override
        public int getItemViewType(int position) {
            return wrappedAdapter.getItemViewType(position % wrappedAdapter.getCount());
        }

        @Override
        public int getViewTypeCount() {
            return wrappedAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return wrappedAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return wrappedAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return wrappedAdapter.isEnabled(position % wrappedAdapter.getCount());
        }
    }

    private class SliderListView extends ListViewNoInteraction {

        public SliderListView(Context c) {
            super(c);
        }

        @Override
        public boolean simulateTouchEvent(MotionEvent ev) {
            // A down touch that arrives while the listener reports idle cancels both tasks and
            // halts the list before the event is passed on.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && LEAnimatedSlider.this.scrollListener.isIdle()) {
                _handler.removeCallbacks(scrollBackward);
                _handler.removeCallbacks(scrollForward);
                recenter();
            }
            return super.simulateTouchEvent(ev);
        }

        public void recenter () {
            // On API 11 and up, a zero-distance smooth scroll replaces the running one so the list
            // stops in place; older versions go through a window focus loss and gain instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                smoothScrollBy(0, 0);
            } else {
                onWindowFocusChanged(false);
                onWindowFocusChanged(true);
            }
        }
    }

    /**
     * Copy of a description cell that owns a BitmapWrapper for its image and refreshes the list
     * when the bitmap becomes valid.
     */
    class SliderCell extends LEAnimatedSliderDescription.Cell implements BitmapWrapper.BitmapWrapperListener {

        private BitmapWrapper bitmapWrapper;

        public SliderCell(LEAnimatedSliderDescription parent, LEAnimatedSliderDescription.Cell cell) {
            // Cell is an inner class of the description, so it has to be created through the
            // parent instance.
            parent.super();
            setTitle(cell.getTitle());
            setDescription(cell.getDescription());
            setImagePath(cell.getImagePath());
            setActions(cell.getActions());
            bitmapWrapper = new BitmapWrapper(LEAnimatedSlider.this.getContext(), getImagePath().getAbsoluteFilePath(), this);
            bitmapWrapper.setMaxSize(256);
        }

        public BitmapWrapper getBitmapWrapper() {
            return bitmapWrapper;
        }

        @Override
        public void onValidBitmap(BitmapWrapper bitmapWrapper, Bitmap bitmap) {
            // The cells on screen are bound again, so a cell bound before its bitmap shows it.
            listView.invalidateViews();
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper bitmapWrapper, Throwable e) {

        }
    }
}
