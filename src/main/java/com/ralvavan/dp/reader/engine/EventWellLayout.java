/*
 * A transparent FrameLayout that turns raw touch input into gestures and offers them to an ordered
 * list of GestureReceivers. Single-pointer events go through a GestureDetector; multi-pointer ones
 * go through a ScaleGestureDetector and, when the static clipping flag is on, a
 * ClippingGestureDetector. The detector callbacks below do the dispatch, mostly stopping at the
 * first receiver whose beginGesture returns true. A drag pins a horizontal and a vertical receiver
 * until the finger lifts, and a pinch pins scaleReceiver until onScaleEnd. Each claim and each end
 * is echoed to the GestureListeners, and forContext caches one instance per Context.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureResult;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.engine.navigation.ContainerGestureHandler;
import com.ralvavan.dp.reader.engine.navigation.TapBlockingGestureHandler;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.widget.pager.gesture.BaseGestureHandler;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.gesture.ClippingGestureDetector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventWellLayout extends FrameLayout
        implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, ClippingGestureDetector.OnClippingGestureListener {

    public static enum ScrollDirection {
        Horizontal,
        Vertical,
        Pan
    }

    /**
     * One layout per Context, filled by forContext; an entry stays until removeFromCache is called
     * on that layout.
     */
    private static final Map<Context, EventWellLayout> layoutsByContext;

    static {
        layoutsByContext = new HashMap<Context, EventWellLayout>();
    }

    /**
     * Set by beginHorizontalScroll and beginVerticalScroll from the sign of the scroll distance,
     * handed to endGesture and the TouchUp dispatch, and reset to None by endScroll.
     */
    private Direction horizontalDirection = Direction.None;
    private Direction verticalDirection = Direction.None;

    /**
     * While false, onTouchEvent feeds no detector and only ends a running scroll;
     * onClippingGesture turns it off and only enableGestures turns it back on.
     */
    private boolean gesturesEnabled = true;
    /**
     * Set when a pinch ends; onSingleTapUp, onSingleTapConfirmed and onScroll ignore events while
     * it holds, and onTouchEvent clears it once the gesture detector has handled the next
     * single-pointer event.
     */
    private boolean gesturesSuppressed = false;
    /**
     * One-shot flag: the next onInterceptTouchEvent returns true and clears it.
     */
    protected boolean interceptSkip = false;

    /**
     * Scratch objects reused on every call; toGesturePoint returns touchPoint itself, so each
     * conversion overwrites the point an earlier call handed out.
     */
    private Point hitPoint = new Point();
    private Point touchPoint = new Point();
    private int[] screenLocation = new int[2];

    /**
     * Order is priority: most loops offer a gesture front to back and stop at the first receiver
     * that accepts it. Loops iterate a snapshot, so a receiver added or removed during dispatch is
     * seen only by later loops.
     */
    private CopyOnWriteArrayList<GestureReceiver> gestureReceivers = new CopyOnWriteArrayList<GestureReceiver>();
    private CopyOnWriteArrayList<GestureListener> gestureListeners = new CopyOnWriteArrayList<GestureListener>();

    /**
     * Receivers pinned for the running pinch and drag; a drag normally pins one receiver on both
     * axes, and onTouchEvent clears the scroll pair after the TouchUp dispatch.
     */
    private GestureReceiver scaleReceiver = null;
    private GestureReceiver horizontalReceiver = null;
    private GestureReceiver verticalReceiver = null;

    /**
     * Last event given to onDoubleTapEvent; onDown compares it by identity so that event is not
     * offered as a new down.
     */
    private MotionEvent _doubleTapEvent = null;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private ClippingGestureDetector clippingDetector;

    /**
     * True between drags; the next onScroll then looks up receivers afresh instead of reusing the
     * pinned ones.
     */
    private boolean scrollIdle;
    /**
     * Keeps the lookup running on later onScroll calls after a pinned receiver handed the scroll
     * back, until a lookup changes the pinned pair or pins a horizontal receiver that is not a
     * ContainerGestureHandler.
     */
    private boolean dispatchFallback;

    /**
     * Axis that won the latest lookup; a DispatchNotHandled result reopens the lookup only when it
     * comes from the matching axis callback, or from either one under Pan.
     */
    private EventWellLayout.ScrollDirection scrollDirection;
    /**
     * Pinned pair before the latest lookup, kept to see whether the lookup changed it.
     */
    private GestureReceiver previousHorizontal;
    private GestureReceiver previousVertical;

    /**
     * Static, so it applies to every instance at once.
     */
    private static boolean clippingEnabled = false;

    public EventWellLayout(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        clippingDetector = new ClippingGestureDetector(getContext(), this, this);
        gestureDetector = new GestureDetector(context, this);

        this.gestureDetector.setOnDoubleTapListener(this);
        // With debugging on, the detector reports no long presses, so onLongPress is not called.
        if(EngineSettings.debugEnabled) {
            this.gestureDetector.setIsLongpressEnabled(false);
        }
        scrollIdle = true;
        // By default gesture points stay in this view's coordinates; see toGesturePoint.
        positionFromScreen = false;
        makeTransparent();
    }

    /**
     * Returns the cached layout for the Context, creating and caching one on the first request;
     * later calls with the same Context get the same instance.
     */
    public static EventWellLayout forContext(Context context) {
        EventWellLayout eventWellLayout = layoutsByContext.get(context);
        if (eventWellLayout == null) {
            eventWellLayout = new EventWellLayout(context);
            layoutsByContext.put(context, eventWellLayout);
        }
        return eventWellLayout;
    }

    public void removeFromCache() {
        layoutsByContext.remove(getContext());
    }

    private void makeTransparent() {
        setBackgroundColor(0x00000000);
    }

    /**
     * Replaces the whole list with a copy of the given one, keeping its order; a loop already
     * running keeps iterating the old list.
     */
    public void setViewToReceiveEventsInOrder(List<GestureReceiver> receivers) {
        gestureReceivers = new CopyOnWriteArrayList<GestureReceiver>(receivers);
    }

    /**
     * Null receivers are ignored; the same receiver can be added more than once.
     */
    public void addReceiver(GestureReceiver receiver) {
        if (receiver != null)
            gestureReceivers.add(receiver);
    }

    public void addReceiverFirst(GestureReceiver receiver) {
        if (receiver != null)
            gestureReceivers.add(0, receiver);
    }

    public void removeReceiver(GestureReceiver receiver) {
        gestureReceivers.remove(receiver);
    }

    /**
     * Keeps the old receiver's position: for [a, b, c], replacing b with d removes b to get [a, c]
     * and inserts d at index 1, giving [a, d, c]. Does nothing when the old receiver is absent.
     */
    public void replaceReceiver(GestureReceiver oldReceiver, GestureReceiver newReceiver)
    {
    	int indexOldReceiver = gestureReceivers.indexOf(oldReceiver);
    	
    	if(indexOldReceiver != -1)
    	{
    		gestureReceivers.remove(oldReceiver);
            gestureReceivers.add(indexOldReceiver, newReceiver);
    	}
    }
    
    public void addGestureListener(GestureListener listener) {
        if (listener != null) {
            gestureListeners.add(listener);
        }
    }

    /**
     * Tells every listener, in registration order, which receiver took which gesture and where.
     */
    public void notifyGestureHandled(GestureReceiver receiver, GestureType gestureType, Direction direction, Point point) {
        for (GestureListener listener : gestureListeners) {
            listener.onGestureHandled(receiver, gestureType, direction, point);
        }
    }

    public void notifyGestureEnded(GestureReceiver receiver, GestureType gestureType, Direction direction) {
        for (GestureListener listener : gestureListeners) {
            listener.onGestureEnded(receiver, gestureType, direction);
        }
    }

    public void disableGestures() {
        gesturesEnabled = false;
    }

    public void enableGestures() {
        gesturesEnabled = true;
    }

    public void setPositionFromScreen(boolean isAbsolutePosition) {
        positionFromScreen = isAbsolutePosition;
    }

    /**
     * Checks whether a receiver earlier in the dispatch order than the given one contains the
     * event's point. The point is the layout element's screen position plus the event coordinates,
     * passed through toGesturePoint; an element at (100, 200) and an event at (10, 20) give (110,
     * 220). The list is walked from the back; once the given receiver is met, each earlier one is
     * tested and the first hit returns true. Returns false when none contains it or the receiver
     * is not in the list.
     */
    public boolean hasReceiverAbove(LayoutElementGestureHandler<?> receiver, MotionEvent motionEvent) {
        boolean found = false, result = false;
        receiver.getLayoutElement().getLocationOnScreen(screenLocation);
        Point receiverGestureHandlerPoint = toGesturePoint(screenLocation[0] + (int) motionEvent.getX(), screenLocation[1] + (int) motionEvent.getY());
        for (int i = gestureReceivers.size() - 1; i >= 0; i--) {
            GestureReceiver r = gestureReceivers.get(i);
            if (r != null && receiver == r) {
                found = true;
            } else if (found) {
                result = r.isContainsGesture(receiverGestureHandlerPoint);
                if (result == true) {
                    return result;
                }
            }
        }
        return result;
    }

    private boolean positionFromScreen;

    /**
     * Feeds multi-pointer events to the scale detector, plus the clipping detector when clipping
     * is on, and single-pointer events to the gesture detector. Any exception is logged and the
     * result so far is returned.
     */
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = false;
        if (gesturesEnabled) {
            try {
                if (event.getPointerCount() > 1) {
                    result = scaleDetector.onTouchEvent(event);
                    if (clippingEnabled) {
                        result |= clippingDetector.onTouchEvent(event);
                    }
                }
                else if (event.getPointerCount() == 1) {
                    result = gestureDetector.onTouchEvent(event);
                    if (gesturesSuppressed) {
                        gesturesSuppressed = false;
                    }
                }

                // When the last finger lifts, the scroll ends first, then TouchUp goes out while
                // the pinned receivers are still known so they get it first, and only then are
                // they dropped.
                if (event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_UP) {
                    endScroll();
                    dispatchTouchUp(toGesturePoint(event.getX(), event.getY()));
                    horizontalReceiver = null;
                    verticalReceiver = null;
                }
            } catch (Exception e) {
                Log.e("EventWellLayout", e.toString());
                e.printStackTrace();
            }
        } else {
            // With gestures off, a scroll in progress is still ended so its receivers get
            // endGesture; the pinned receivers themselves are not cleared here.
            if (gesturesSuppressed) {
                gesturesSuppressed = false;
            }
            endScroll();
        }
        return result;
    }

    /**
     * Offers TouchUp to the pinned horizontal receiver, or else to the vertical one, with the drag
     * direction, then to the first other receiver that accepts it with no direction. The pinned
     * receiver's answer does not stop the second step.
     */
    public void dispatchTouchUp(Point point) {
        if (horizontalReceiver != null) {
            if (horizontalReceiver.beginGesture(GestureType.TouchUp, horizontalDirection, point)) {
                notifyGestureHandled(horizontalReceiver, GestureType.TouchUp, horizontalDirection, point);
            }
        } else if (verticalReceiver != null) {
            if (verticalReceiver.beginGesture(GestureType.TouchUp, verticalDirection, point)) {
                notifyGestureHandled(verticalReceiver, GestureType.TouchUp, verticalDirection, point);
            }
        }

        for (GestureReceiver receiver : gestureReceivers) {
            if (receiver != null && receiver != horizontalReceiver && receiver != verticalReceiver) {
                if (receiver.beginGesture(GestureType.TouchUp, Direction.None, point)) {
                    notifyGestureHandled(receiver, GestureType.TouchUp, Direction.None, point);
                    break;
                }
            }
        }
    }

    @Override public boolean onDown(MotionEvent event) {

        // When onDown gets the same event object last given to onDoubleTapEvent, that event is
        // part of a double tap; it is not dispatched, and the marker is cleared.
        if (_doubleTapEvent != event) {
            Point point = toGesturePoint((int) event.getX(), (int) event.getY());
            boolean result = false;
            // once handled, only container handlers still receive the down event
            for (GestureReceiver receiver : gestureReceivers) {
                // result holds only the latest receiver's answer, so a container that declines
                // after an earlier claim opens the list to non-container receivers again.
                if (receiver != null && (!result || receiver instanceof ContainerGestureHandler)) {
                    result = receiver.beginGesture(com.ralvavan.dp.reader.engine.GestureReceiver.GestureType.OnDown, Direction.None, point);
                    if (result) {
                        notifyGestureHandled(receiver, GestureType.OnDown, Direction.None, point);
                    }
                }
            }
        } else {
            _doubleTapEvent = null;
        }

        // Always true, so the gesture detector reports the down as handled and this view keeps
        // receiving the rest of the touch sequence.
        return true;
    }

    @Override public void onShowPress(MotionEvent event) {
    }

    /**
     * Offers the tap to receivers in order until one accepts; while a pinch's suppression holds,
     * nothing is offered and false is returned.
     */
    @Override public boolean onSingleTapUp(MotionEvent event) {
        boolean result = false;
        if (!gesturesSuppressed) {
            Point point = toGesturePoint((int) event.getX(), (int) event.getY());
            for (GestureReceiver receiver : gestureReceivers) {
                if (receiver != null) {
                    result = receiver.beginGesture(com.ralvavan.dp.reader.engine.GestureReceiver.GestureType.SingleTapUp, Direction.None, point);
                    if (result) {
                        notifyGestureHandled(receiver, GestureType.SingleTapUp, Direction.None, point);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Ends the pinned scroll on each axis; a receiver pinned on both axes gets two endGesture
     * calls, one per axis. The receivers stay pinned, but scrollIdle makes the next onScroll look
     * them up again.
     */
    public void endScroll() {
        scrollIdle = true;
        if (horizontalReceiver != null) {
            horizontalReceiver.endGesture(GestureType.ScrollHorizontal, horizontalDirection);
            notifyGestureEnded(horizontalReceiver, GestureType.ScrollHorizontal, horizontalDirection);
        }
        if (verticalReceiver != null) {
            verticalReceiver.endGesture(GestureType.ScrollVertical, verticalDirection);
            notifyGestureEnded(verticalReceiver, GestureType.ScrollVertical, verticalDirection);
        }
        horizontalDirection = Direction.None;
        verticalDirection = Direction.None;
    }

    /**
     * GestureDetector distances are the previous position minus the current one, so a finger
     * moving from x = 100 to x = 120 gives -20 and Direction.Right. A BaseGestureHandler already
     * pinned vertically also takes the horizontal axis, and counts as success even if its
     * beginGesture declines. Otherwise the first receiver that accepts is pinned.
     */
    public boolean beginHorizontalScroll(float distanceX, Point point) {
        boolean result = false;
        horizontalDirection = Direction.None;
        if (distanceX < 0.0f)
            horizontalDirection = Direction.Right;
        else if (distanceX > 0.0f)
            horizontalDirection = Direction.Left;

        horizontalReceiver = null;
        if (verticalReceiver != null && verticalReceiver instanceof BaseGestureHandler) {
            horizontalReceiver = (verticalReceiver);
            result = true;
            if (horizontalReceiver.beginGesture(GestureType.ScrollHorizontal, horizontalDirection, point)) {
                notifyGestureHandled(horizontalReceiver, GestureType.ScrollHorizontal, horizontalDirection, point);
            }
        }
        if (horizontalReceiver == null) {
            for (GestureReceiver receiver : gestureReceivers) {
                if (receiver != null) {
                    result = receiver.beginGesture(GestureType.ScrollHorizontal, horizontalDirection, point);
                    if (result) {
                        horizontalReceiver = receiver;
                        notifyGestureHandled(horizontalReceiver, GestureType.ScrollHorizontal, horizontalDirection, point);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Mirrors beginHorizontalScroll: a negative distance, a finger moving down, gives
     * Direction.Bottom. Besides a BaseGestureHandler, a pinned horizontal ContainerGestureHandler
     * that is not a TapBlockingGestureHandler, and whose container's scale is exactly 1, also
     * takes the vertical axis.
     */
    public boolean beginVerticalScroll(float distanceY, Point point) {
        boolean result = false;
        verticalDirection = Direction.None;
        if (distanceY < 0.0f)
            verticalDirection = Direction.Bottom;
        else if (distanceY > 0.0f)
            verticalDirection = Direction.Top;

        verticalReceiver = null;
        if (horizontalReceiver != null && horizontalReceiver instanceof BaseGestureHandler) {
            verticalReceiver = horizontalReceiver;
            result = true;
            if (verticalReceiver.beginGesture(GestureType.ScrollVertical, verticalDirection, point)) {
                notifyGestureHandled(verticalReceiver, GestureType.ScrollVertical, verticalDirection, point);
            }
        }
        if (horizontalReceiver != null && horizontalReceiver instanceof  ContainerGestureHandler && !(horizontalReceiver instanceof TapBlockingGestureHandler) && ((ContainerGestureHandler) horizontalReceiver).getContainer().getScale() == 1) {
            verticalReceiver = horizontalReceiver;
            result = true;
            if (verticalReceiver.beginGesture(GestureType.ScrollVertical, verticalDirection, point)) {
                notifyGestureHandled(verticalReceiver, GestureType.ScrollVertical, verticalDirection, point);
            }
        }

        if (verticalReceiver == null) {
            for (GestureReceiver receiver : gestureReceivers) {
                if (receiver != null) {
                    result = receiver.beginGesture(GestureType.ScrollVertical, verticalDirection, point);
                    if (result) {
                        verticalReceiver = receiver;
                        notifyGestureHandled(verticalReceiver, GestureType.ScrollVertical, verticalDirection, point);
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Looks up receivers only when idle or in fallback, then feeds each event's distances to the
     * pinned receivers. The return value is the lookup's result, so it is false on events that
     * only feed a drag already pinned, and true whenever gestures are suppressed.
     */
    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean beginScrollResult = false;
        boolean result = true;
        if (!gesturesSuppressed) {
            Point point = toGesturePoint(e2.getX(), e2.getY());

            if (scrollIdle || dispatchFallback) {

                previousHorizontal = horizontalReceiver;
                previousVertical = verticalReceiver;
                horizontalReceiver = null;
                verticalReceiver = null;

                // The axis with the larger move is tried first: distances (-8, 3) try horizontal
                // before vertical.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    beginScrollResult = scrollHorizontalFirst(point, distanceX, distanceY);
                } else {
                    beginScrollResult = scrollVerticalFirst(point, distanceX, distanceY);
                }


                // A mid-drag lookup that pinned a different pair ends the fallback; so does a
                // horizontal receiver that is not a ContainerGestureHandler.
                if (!scrollIdle && !(previousHorizontal == horizontalReceiver && previousVertical == verticalReceiver)) {
                    dispatchFallback = false;
                }
                if (dispatchFallback && !(horizontalReceiver instanceof ContainerGestureHandler)) {
                    dispatchFallback = false;
                }

                scrollIdle = false;
            }
            // a receiver that hands the scroll back restarts the receiver lookup on the next scroll event
            if (horizontalReceiver != null && horizontalReceiver.scrollHorizontal(e2, distanceX) == GestureResult.DispatchNotHandled && (scrollDirection == ScrollDirection.Horizontal || scrollDirection == ScrollDirection.Pan)) {
                scrollIdle = true;
                dispatchFallback = true;

            }
            // A receiver pinned on both axes gets both scroll callbacks on every event.
            if (verticalReceiver != null && verticalReceiver.scrollVertical(e2, distanceY) == GestureResult.DispatchNotHandled && (scrollDirection == ScrollDirection.Vertical || scrollDirection == ScrollDirection.Pan)) {
                scrollIdle = true;
                dispatchFallback = true;
            }
            result = beginScrollResult;
        }
        return result;
    }

    /**
     * Whichever axis accepts, its receiver is pinned on both axes so one receiver owns the drag,
     * and scrollDirection records which axis won. If neither accepts, both pins stay null and
     * scrollDirection keeps its earlier value.
     */
    private boolean scrollHorizontalFirst(Point point, float distanceX, float distanceY) {
        boolean result = beginHorizontalScroll(distanceX, point);
        if (!result) {
            result = beginVerticalScroll(distanceY, point);
            if (result) {
                scrollDirection = ScrollDirection.Vertical;
                horizontalReceiver = verticalReceiver;
            }
        } else {
            scrollDirection = ScrollDirection.Horizontal;
            verticalReceiver = horizontalReceiver;
        }
        return result;
    }

    /**
     * Same as scrollHorizontalFirst, with the vertical axis tried first.
     */
    private boolean scrollVerticalFirst(Point point, float distanceX, float distanceY) {

        boolean result = beginVerticalScroll(distanceY, point);
        if (!result) {
            result = beginHorizontalScroll(distanceX, point);
            if (result) {
                scrollDirection = ScrollDirection.Horizontal;
                verticalReceiver = horizontalReceiver;
            }
        } else {
            scrollDirection = ScrollDirection.Vertical;
            horizontalReceiver = verticalReceiver;
        }
        return result;
    }

    /**
     * Offered to receivers in order until one accepts; unlike the tap callbacks, it does not check
     * suppression.
     */
    @Override public void onLongPress(MotionEvent event) {
        boolean result = false;
        Point point = toGesturePoint(event.getX(), event.getY());
        for (GestureReceiver receiver : gestureReceivers) {
            if (receiver != null) {
                result = receiver.beginGesture(GestureType.LongPress, Direction.None, point);
                if (result) {
                    notifyGestureHandled(receiver, GestureType.LongPress, Direction.None, point);
                    break;
                }
            }
        }
    }

    /**
     * The detector calls this while handling ACTION_UP, before onTouchEvent drops the pinned
     * receivers, so a drag owned by one receiver on both axes gets the fling; split or empty pins
     * return false.
     */
    @Override public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

        if (horizontalReceiver == verticalReceiver && horizontalReceiver != null) {
            horizontalReceiver.fling(velocityX, velocityY);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Feeds the pinch to the pinned receiver. If that receiver hands the pinch back, the next
     * receiver after it that accepts Scale is pinned and gets the same factor in this call.
     * Returns false with no pinned receiver or when the final answer is NotHandled.
     */
    @Override public boolean onScale(ScaleGestureDetector detector) {
        boolean result = false;
        if (scaleReceiver != null) {
            GestureResult gestureResult;
            gestureResult = scaleReceiver.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            if (gestureResult == GestureResult.DispatchNotHandled) {
                scaleReceiver = reassignScaleReceiver(detector, scaleReceiver);
                gestureResult = GestureResult.NotHandled;
                if (scaleReceiver != null) {
                    gestureResult = scaleReceiver.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                }
            }
            result = gestureResult != GestureResult.NotHandled;
        }
        return result;
    }

    /**
     * Scans only receivers after the given one in dispatch order; returns null when none accepts
     * or the given one is not in the list.
     */
    public GestureReceiver reassignScaleReceiver(ScaleGestureDetector detector, GestureReceiver dispatchBackXReceiver) {
        boolean scanning = false;
        Point point = toGesturePoint(detector.getFocusX(), detector.getFocusY());
        for (GestureReceiver receiver : gestureReceivers) {
            if (scanning) {
                if (receiver.beginGesture(com.ralvavan.dp.reader.engine.GestureReceiver.GestureType.Scale, Direction.None, point)) {
                    notifyGestureHandled(receiver, GestureType.Scale, Direction.None, point);
                    return receiver;
                }
            } else {
                if (dispatchBackXReceiver == receiver) {
                    scanning = true;
                }
            }
        }
        return null;
    }

    /**
     * Pins the first receiver that accepts Scale. Returns true even when none does, so the
     * detector keeps reporting the pinch and onScale then returns false.
     */
    @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
        boolean result = false;
        Point point = toGesturePoint(detector.getFocusX(), detector.getFocusY());
        for (GestureReceiver receiver : gestureReceivers) {
            result = receiver.beginGesture(com.ralvavan.dp.reader.engine.GestureReceiver.GestureType.Scale, Direction.None, point);
            if (result) {
                notifyGestureHandled(receiver, GestureType.Scale, Direction.None, point);
                scaleReceiver = receiver;
                break;
            }
        }
        return true;
    }

    /**
     * Ends the pinch on the pinned receiver, then sets suppression so the finger left on the
     * screen is not read as a tap or scroll.
     */
    @Override public void onScaleEnd(ScaleGestureDetector detector) {
        if (scaleReceiver != null) {
            scaleReceiver.endGesture(GestureType.Scale, Direction.None);
            notifyGestureEnded(scaleReceiver, GestureType.Scale, Direction.None);
        }
        scaleReceiver = null;
        gesturesSuppressed = true;
    }

    @Override public boolean onDoubleTap(MotionEvent event) {
        boolean result = false;
        Point point = toGesturePoint(event.getX(), event.getY());
        for (GestureReceiver receiver : gestureReceivers) {
            if (receiver != null) {
                result = receiver.beginGesture(com.ralvavan.dp.reader.engine.GestureReceiver.GestureType.DoubleTap, Direction.None, point);
                if (result) {
                    notifyGestureHandled(receiver, GestureType.DoubleTap, Direction.None, point);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Called for each event of a double tap; returning false leaves the event unhandled by this
     * callback.
     */
    @Override public boolean onDoubleTapEvent(MotionEvent event) {
        setDoubleTapEvent(event);
        return false;
    }

    private void setDoubleTapEvent(MotionEvent event) {
        _doubleTapEvent = event;
    }

    /**
     * Runs once the detector rules out a double tap; skipped while suppression holds.
     */
    @Override public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean result = false;
        if (!gesturesSuppressed) {
            Point point = toGesturePoint(event.getX(), event.getY());
            for (GestureReceiver receiver : gestureReceivers) {
                if (receiver != null) {
                    result = receiver.beginGesture(com.ralvavan.dp.reader.engine.GestureReceiver.GestureType.SingleTapUpConfirmed, Direction.None, point);
                    if (result) {
                        notifyGestureHandled(receiver, GestureType.SingleTapUpConfirmed, Direction.None, point);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fills the shared touchPoint and returns it. With positionFromScreen on, this layout's screen
     * offset is added, so a layout at (0, 50) maps a touch at (30, 40) to (30, 90).
     */
    public Point toGesturePoint(float x, float y) {
        touchPoint.x = x;
        touchPoint.y = y;
        if (positionFromScreen) {
            getLocationOnScreen(screenLocation);
            touchPoint.x += screenLocation[0];
            touchPoint.y += screenLocation[1];
        }
        return touchPoint;
    }

    /**
     * Sends the clip rectangle to ClippingRequestListener listeners through the dispatch manager,
     * then turns gestures off until enableGestures is called.
     */
    @Override
    public void onClippingGesture(final Rect rect) {

        DispatchListenersManager.getInstance().perform(new DispatchEvent(ClippingRequestListener.class) {
            @Override
            public void dispatch(Object eventListener) {
                requestClipping((ClippingRequestListener) eventListener);
            }

            public void requestClipping(ClippingRequestListener listener) {
                listener.requestClippingTool(rect);
            }
        });

        // disable gestures in EventWell layout,
        //  prevent other gestures to be broadcasted
        this.disableGestures();
    }

    public static void setClippingEnabled(boolean value) {
        clippingEnabled = value;
    }

    public static boolean isClippingEnabled() {
        return clippingEnabled;
    }

    /**
     * Told after a receiver accepts a gesture, and when a pinned scroll or pinch ends.
     */
    public interface GestureListener {
        void onGestureHandled(GestureReceiver receiver, GestureType gestureType, Direction direction, Point point);
        void onGestureEnded(GestureReceiver receiver, GestureType gestureType, Direction direction);
    }

    public void skipNextIntercept() {
        interceptSkip = true;
    }

    /**
     * After skipNextIntercept, this one event is intercepted, so it comes to this layout's
     * onTouchEvent rather than to a child, and the flag is cleared.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (interceptSkip) {
            result = true;
            interceptSkip = false;
        } else {
            result = super.onInterceptTouchEvent(ev);
        }

        return result;
    }

    /**
     * Uses the raw coordinates without toGesturePoint and returns the first receiver in dispatch
     * order that contains them, or null.
     */
    public GestureReceiver findReceiverAt(float x, float y) {
        hitPoint.x = x;
        hitPoint.y = y;
        for (GestureReceiver gestureReceiver : gestureReceivers) {
            if (gestureReceiver.isContainsGesture(hitPoint)) {
                return gestureReceiver;
            }
        }
        return null;
    }

    public boolean containsReceiver(GestureReceiver gestureReceiver) {
        return gestureReceivers.contains(gestureReceiver);
    }
}
