/*
 * Routes touch input from a transparent overlay to an ordered list of gesture receivers.
 * Single-pointer events go through a GestureDetector and multi-pointer events through a
 * ScaleGestureDetector, and each callback offers the gesture, with its point converted to screen
 * coordinates, to the receivers in list order until one returns true. Scroll and scale gestures
 * are then locked onto the receiver that claimed them, held in horizontalReceiver,
 * verticalReceiver and scaleReceiver, so later events of the same gesture skip the search; flings
 * and TouchUp go to these locked receivers. Lifting the only pointer re-arms scroll selection and
 * sends TouchUp, and the end of a pinch suspends scroll and tap dispatch until one single-pointer
 * event has passed through the detector.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.gui.browsebar.stackbar.GestureListener.Direction;
import com.ralvavan.dp.reader.gui.browsebar.stackbar.GestureListener.Gesture;
import com.ralvavan.dp.reader.model.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventWellLayout extends FrameLayout implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
    // Create point once to be reused for all conversions.
    private Constants.Point touchPoint = new Constants.Point();

    // The location of this view on the screen.
    private int[] screenLocation = new int[2];

    /**
     * Set when a pinch ends; while set, onScroll and both single-tap callbacks skip dispatch, and
     * onTouchEvent clears it after handing the next single-pointer event to the gesture detector.
     */
    private boolean gesturesSuspended = false;

    /**
     * Receivers in priority order; because addReceiver inserts at index 0, the most recently added
     * receiver is offered each gesture first.
     */
    private List<GestureListener> receivers = new ArrayList<GestureListener>();

    /**
     * Receiver that claimed the current pinch in onScaleBegin; onScaleEnd clears it.
     */
    private GestureListener scaleReceiver = null;
    /**
     * Receivers locked for the current drag's x and y axes; both may hold the same object, and
     * together they decide who gets fling and TouchUp.
     */
    private GestureListener horizontalReceiver = null;
    private GestureListener verticalReceiver = null;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * True until the first onScroll of a drag picks receivers; resetScrollState sets it back on
     * each single-pointer ACTION_UP.
     */
    private boolean scrollPending;

    public EventWellLayout(Context context) {
        super(context);
        // Wraps the list so that single add and clear calls are serialized;
        // setViewToReceiveEventsInOrder later replaces it with the caller's list as given.
        receivers = Collections.synchronizedList(receivers);
        scaleReceiver = null;
        horizontalReceiver = null;
        verticalReceiver = null;
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        gestureDetector = new GestureDetector(getContext(), this);
        // Needed so that onDoubleTap and onSingleTapConfirmed are called at all.
        gestureDetector.setOnDoubleTapListener(this);
        scrollPending = true;

        setTransparentBackground();
    }

    private void setTransparentBackground() {
        // Colour 0 is fully transparent ARGB, so the overlay shows whatever lies beneath it.
        setBackgroundColor(0);
    }

    /**
     * Replaces the list object itself, so later addReceiver and clearReceivers calls act on the
     * caller's list.
     */
    public void setViewToReceiveEventsInOrder(List<GestureListener> receive) {
        this.receivers = receive;
    }

    public void addReceiver(GestureListener receiver) {
        if (receiver != null) {
            receivers.add(0, receiver);
        }
    }

    public void clearReceivers() {
        receivers.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A lift with exactly one pointer ends the drag: scroll selection is re-armed and TouchUp
        // is sent to the still-locked receivers, and the event then still reaches the gesture
        // detector below, which can report a tap or a fling for it.
        if (ev.getPointerCount() == 1 && ev.getAction() == MotionEvent.ACTION_UP) {
            resetScrollState();
            dispatchTouchUp(toScreenPoint((int) ev.getX(), (int) ev.getY()));
        }

        boolean ret = false;
        // Events with two or more pointers go only to the scale detector, so the gesture detector
        // never sees multi-touch, and the scale detector's result is what gets returned.
        if (ev.getPointerCount() > 1) {
            ret = scaleDetector.onTouchEvent(ev);
        } else if (ev.getPointerCount() == 1) {
            ret = gestureDetector.onTouchEvent(ev);
            // Clearing this only after the detector call means the first single-pointer event
            // after a pinch is still handled with gestures suspended.
            if (gesturesSuspended) {
                gesturesSuspended = false;
            }
        }
        return ret;
    }

    /**
     * Calls onGestureAt with a TouchUp gesture.
     */
    public void dispatchTouchUp(Constants.Point screenPoint) {
        // The horizontal lock takes precedence, so when both axes are locked to the same receiver
        // it gets only one TouchUp.
        if (horizontalReceiver != null) {
            horizontalReceiver.onGestureAt(Gesture.TouchUp, Direction.None, screenPoint);
        } else if (verticalReceiver != null) {
            verticalReceiver.onGestureAt(Gesture.TouchUp, Direction.None, screenPoint);
        }
    }

    /**
     * Adds the view's screen offset to the view-local coordinates; for example, a touch at (10,
     * 20) in a view placed at (100, 300) yields (110, 320).
     */
    public Constants.Point toScreenPoint(float x, float y) {
        touchPoint.x = x;
        touchPoint.y = y;
        this.getLocationOnScreen(screenLocation);
        touchPoint.x += screenLocation[0];
        touchPoint.y += screenLocation[1];
        return touchPoint;
    }

    @Override
    public boolean onDown(MotionEvent ev) {
        // The first receiver to return true stops the search; returning true in every case keeps
        // this view receiving the rest of the touch sequence, so scroll, fling and tap callbacks
        // can follow.
        for (GestureListener nextReceiver : receivers) {
            if (nextReceiver != null) {
                boolean handled = nextReceiver.onGestureAt(Gesture.OnDown, Direction.None,
                                                           toScreenPoint(ev.getX(), ev.getY()));
                if (handled) {
                    break;
                }
            }
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent ev) {
        // Not interested in handling this event.
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        boolean handled = false;

        // While gesturesSuspended is set no receiver is asked and false is returned.
        if (!gesturesSuspended) {
            for (GestureListener nextReceiver : receivers) {
                if (nextReceiver != null) {

                    handled = nextReceiver.onGestureAt(Gesture.SingleTapUp, Direction.None,
                                                       toScreenPoint((int) ev.getX(), (int) ev.getY()));
                    if (handled) {
                        break;
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Re-arms receiver selection for the next drag and sends each locked receiver a Direction.None
     * scroll notice; the locks themselves stay set, so TouchUp and fling can still reach them.
     */
    public void resetScrollState() {
        scrollPending = true;
        if (horizontalReceiver != null) {
            horizontalReceiver.onGesture(Gesture.ScrollHorizontal, Direction.None);
        }
        if (verticalReceiver != null) {
            verticalReceiver.onGesture(Gesture.ScrollVertical, Direction.None);
        }
    }

    /**
     * Utilized by onScroll.
     */
    public boolean scrollHorizontally(float distanceX, Constants.Point point) {
        Direction direction = Direction.None;

        // distanceX is the previous x minus the current x, so a negative value means the finger
        // moved right: -8 gives Right, 8 gives Left and 0 gives None.
        if (distanceX < 0) {
            direction = Direction.Right;
        } else if (distanceX > 0) {
            direction = Direction.Left;
        }

        // see if the chosen receiver loves scrolling
        horizontalReceiver = null;

        boolean handled = false;
        // A receiver that already holds the vertical axis takes the horizontal one too and counts
        // as handling it, whatever it returns.
        if (verticalReceiver != null) {
            horizontalReceiver = verticalReceiver;
            horizontalReceiver.onGestureAt(Gesture.ScrollHorizontal, direction, point);
            handled = true;
        }

        // Otherwise the first receiver to return true is locked as horizontalReceiver; if none
        // does, handled stays false and the axis has no receiver.
        if (horizontalReceiver == null) {
            // if not give the other ones a chance
            for (GestureListener nextReceiver : receivers) {
                if (nextReceiver != null) {
                    handled = nextReceiver.onGestureAt(Gesture.ScrollHorizontal, direction, point);
                    if (handled) {
                        horizontalReceiver = nextReceiver;
                        break;
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Utilized by onScroll.
     */
    public boolean scrollVertically(float distanceY, Constants.Point point) {
        Direction direction = Direction.None;

        // distanceY is the previous y minus the current y, so a finger moving down gives a
        // negative value and Bottom, and a finger moving up gives Top.
        if (distanceY < 0) {
            direction = Direction.Bottom;
        } else if (distanceY > 0) {
            direction = Direction.Top;
        }

        // see if the chosen receiver loves scrolling

        verticalReceiver = null;

        boolean handled = false;

        // Mirrors scrollHorizontally: an existing horizontal lock is reused for this axis without
        // checking its answer.
        if (horizontalReceiver != null) {
            verticalReceiver = horizontalReceiver;
            verticalReceiver.onGestureAt(Gesture.ScrollVertical, direction, point);
            handled = true;
        }
        if (verticalReceiver == null) {
            // if not give the other ones a chance
            for (GestureListener nextReceiver : receivers) {
                if (nextReceiver != null) {
                    handled = nextReceiver.onGestureAt(Gesture.ScrollVertical, direction, point);
                    if (handled) {
                        verticalReceiver = nextReceiver;
                        break;
                    }
                }
            }
        }

        return handled;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean handled = true;
        if (!gesturesSuspended) {
            Constants.Point screenPoint = toScreenPoint((int) e2.getX(), (int) e2.getY());
            boolean scrolledVertically = false;
            boolean scrolledHorizontally = false;

            // Receivers are chosen only on the first scroll callback of a drag, and the axis with
            // the larger movement is searched first, so whoever claims it is reused for the other
            // axis; for example, distances (12, 3) run the horizontal search first, and its winner
            // also becomes verticalReceiver.
            if (scrollPending) {
                horizontalReceiver = null;
                verticalReceiver = null;

                if (Math.abs(distanceX) > Math.abs(distanceY)) {

                    scrolledHorizontally = scrollHorizontally(distanceX, screenPoint);
                    scrolledVertically = scrollVertically(distanceY, screenPoint);

                } else {
                    scrolledVertically = scrollVertically(distanceY, screenPoint);
                    scrolledHorizontally = scrollHorizontally(distanceX, screenPoint);
                }
                scrollPending = false;
            }

            // On every scroll, the first one included, each locked receiver gets the raw event,
            // and a false answer reruns selection for that axis.
            if (horizontalReceiver != null) {
                scrolledHorizontally = horizontalReceiver.onTouchEvent(e2, distanceX);
                if (!scrolledHorizontally) {
                    // either receiver is no longer interested in scrolling or this is the first time.
                    scrolledHorizontally = scrollHorizontally(distanceX, screenPoint);
                }
            }
            if (verticalReceiver != null) {
                scrolledVertically = verticalReceiver.onSingleTap(e2, distanceY);
                if (!scrolledVertically) {
                    // either receiver is no longer interested in scrolling or this is the first time.
                    scrolledVertically = scrollVertically(distanceY, screenPoint);
                }
            }
            // True when either axis kept or found a receiver; while gestures are suspended the
            // method returns true without dispatching anything.
            handled = scrolledHorizontally || scrolledVertically;
        }
        return handled;
    }

    @Override
    public void onLongPress(MotionEvent ev) {
        // Not interested in handling this event.
    }

    @Override
    public boolean onFling(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
        boolean handled = true;

        // The two fling values from the detector go to a single receiver: the shared one when both
        // axes hold the same receiver, otherwise the only locked one; when the axes hold different
        // receivers, or none is locked, nothing is sent and false is returned.
        if (horizontalReceiver == verticalReceiver && horizontalReceiver != null) {
            horizontalReceiver.onScroll(distanceX, distanceY);
            // if the same view is taking both x and y
            // just give the receiver the velocity x and y
        } else if (horizontalReceiver != null && verticalReceiver == null) {
            horizontalReceiver.onScroll(distanceX, distanceY);
        } else if (horizontalReceiver == null && verticalReceiver != null) {
            verticalReceiver.onScroll(distanceX, distanceY);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Only the receiver chosen in onScaleBegin gets the factor and focus, and the focus
        // arrives in view coordinates, unlike the screen point used to choose that receiver.
        if (scaleReceiver != null) {
            return scaleReceiver.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        } else {
            return false;
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The first receiver that accepts a Scale gesture at the focus point is locked for the
        // pinch; returning true even when none accepts keeps the detector reporting the pinch, and
        // onScale then returns false.
        for (GestureListener nextReceiver : receivers) {
            if (nextReceiver.onGestureAt(Gesture.Scale, Direction.None,
                                         toScreenPoint((int) detector.getFocusX(), (int) detector.getFocusY()))) {
                // this one is interested.
                scaleReceiver = nextReceiver;
                break;
            }
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (scaleReceiver != null) {
            // A Direction.None Scale notice marks the end of the pinch before the lock is dropped.
            scaleReceiver.onGesture(Gesture.Scale, Direction.None);
        }
        scaleReceiver = null;

        // Suspend gesture detection until the next single-pointer touch event.
        gesturesSuspended = true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        // Offered in list order until one receiver accepts; the outcome is not reported back,
        // because false is returned either way.
        for (GestureListener nextReceiver : receivers) {
            if (nextReceiver != null) {
                boolean handled = nextReceiver.onGestureAt(Gesture.DoubleTap, Direction.None,
                                                           toScreenPoint((int) ev.getX(), (int) ev.getY()));
                if (handled) {
                    break;
                }
            }
        }

        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        boolean handled = false;

        // SingleTapUpConfirmed arrives only once the detector has ruled out a double tap, while
        // SingleTapUp is sent on every lift; both are skipped while gestures are suspended.
        if (!gesturesSuspended) {
            for (GestureListener nextReceiver : receivers) {
                if (nextReceiver != null) {
                    handled = nextReceiver.onGestureAt(Gesture.SingleTapUpConfirmed, Direction.None,
                                                       toScreenPoint((int) ev.getX(), (int) ev.getY()));
                    if (handled) {
                        break;
                    }
                }
            }
        }

        return handled;
    }

}
