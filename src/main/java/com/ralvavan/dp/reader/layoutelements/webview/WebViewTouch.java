/*
 * A WebView that filters its own touch events before WebView handles them. Each event goes through
 * a GestureDetector whose onDown records the time between downs; with double tap disabled, a
 * gesture starting within 500 ms of the last accepted tap is swallowed. Otherwise, with a layout
 * element attached, events reach WebView only when the gesture began inside the parent container's
 * bounds and no receiver above claimed it, or when the element has no container. Touch is ignored
 * while gestures are disabled or the element is not visible.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.ralvavan.dp.reader.engine.EngineSettings;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;

/**
 * WebViewTouch with overloaded onTouchEvent
 */
@TargetApi(19)
public class WebViewTouch extends WebView implements GestureDetector.OnGestureListener {

    private boolean gestureEnabled;

    /**
     * Set on a down when the event well reports a receiver above this element; the rest of that
     * gesture is then withheld from WebView.
     */
    private boolean gestureConsumed;
    /**
     * Whether the last down landed inside the container's bounds; every later event of the gesture
     * follows that decision.
     */
    private boolean gestureInContainer;
    private EventWellLayout eventWell;
    private GestureDetector gestureDetector;
    /**
     * Down time of the last accepted tap; previousTapTime holds the copy used to undo it when a
     * tap is swallowed.
     */
    private long lastTapTime;
    private long previousTapTime;
    private boolean doubleTapEnabled;
    private long downTime;
    /**
     * Milliseconds between the last two downs; -1 until the first down, so nothing is swallowed
     * before it.
     */
    private long tapInterval;
    private LayoutElementGestureHandler<?> layoutElementRef;

    /**
     * Reused for every event rather than allocated per event.
     */
    private int[] screenLocation;
    private Constants.Point touchPoint;

    public WebViewTouch(Context context) {
        super(context);
        // With layout event logging on and on KitKat or later, page contents can be inspected
        // through remote debugging.
        if(EngineSettings.logLayoutEvents && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                setWebContentsDebuggingEnabled(true);

        initState();
    }

    public WebViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    public WebViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initState();
    }

    protected void initState() {
        screenLocation = new int[2];
        touchPoint = new Constants.Point();
        gestureEnabled = true;
        gestureConsumed = false;
        eventWell = EventWellLayout.forContext(getContext());
        gestureDetector = new GestureDetector(getContext(), this);
        doubleTapEnabled = true;
        tapInterval = -1;
    }

    public void setLayoutElementEventWellRef(LayoutElementGestureHandler<?> layoutElementRef) {
        this.layoutElementRef = layoutElementRef;
    }

    /**
     * Enable or disable gesture on this view
     *
     * @param enable
     */

    public void setGestureEnable(boolean enable) {
        gestureEnabled = enable;
    }

    /**
     * gets if gesture are enable or not
     * @return true or false
     */
    public boolean getGestureEnable() {
        return gestureEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventConsumed = false;

        if (isTouchAllowed()) {
            // Fed first so that, for a down, onDown has already updated tapInterval before the
            // check below.
            gestureDetector.onTouchEvent(event);

            // the following lines force the webView to consume the event of a double tap.
            if(!doubleTapEnabled && tapInterval > -1 && tapInterval <= 500) {
                // Example: downs at 1000 and 1300 ms give 300, so the second is swallowed and
                // lastTapTime returns to 1000; a down at 1400 then measures 400 and is swallowed
                // too, while one at 1600 measures 600 and passes. The interval changes only on a
                // down, so the moves and up of a swallowed gesture are swallowed as well.
                lastTapTime = previousTapTime;
                eventConsumed = true;
            } else {
                // Commits the current tap as the one to fall back to.
                previousTapTime = lastTapTime;

                getLocationOnScreen(screenLocation);
                // Screen coordinates: a view at (100, 200) touched at (10, 5) gives (110, 205).
                touchPoint.x = screenLocation[0] + event.getX();
                touchPoint.y = screenLocation[1] + event.getY();

                if (layoutElementRef != null) {
                    // Whether the gesture belongs to the container is decided on ACTION_DOWN and
                    // kept until the next down, so moves and ups outside the bounds still arrive.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        gestureInContainer = layoutElementRef.getLayoutElement().getLayoutContainerParent() != null &&
                                layoutElementRef.getLayoutElement().getLayoutContainerParent().getBoundsWithoutPadding().contains(touchPoint);
                    }
                    if(gestureInContainer) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (layoutElementRef != null) {
                                gestureConsumed = eventWell.hasReceiverAbove(layoutElementRef, event);
                            }
                        }

                        // once a gesture has to be consumed, it has to be consumed until the screen is tapped / swiped
                        if (gestureConsumed) {
                            // The up or cancel ends the withheld gesture; these events are still
                            // not passed on.
                            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                                gestureConsumed = false;
                            }
                        } else {
                            eventConsumed = super.onTouchEvent(event);
                        }
                    } else if (layoutElementRef.getLayoutElement().getLayoutContainerParent() == null) {
                        // if WebView outside a container, let it catch all event
                        eventConsumed = super.onTouchEvent(event);
                    }
                } else
                    eventConsumed = super.onTouchEvent(event);

            }
        }

        // False when touch is not allowed, when the gesture is withheld, or when the down fell
        // outside the container.
        return eventConsumed;
    }

    /**
     * Without a layout element reference the visibility test is skipped.
     */
    private boolean isTouchAllowed(){
        return gestureEnabled && (layoutElementRef == null || layoutElementRef.getLayoutElement().getVisibility() == View.VISIBLE);
    }

    /**
     *
     * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
     */

    @Override
    public boolean onDown(MotionEvent event) {
        // Called by gestureDetector on each down, using wall-clock time.
        downTime = System.currentTimeMillis();
        tapInterval = downTime - lastTapTime;
        lastTapTime = downTime;
        return true;
    }

    /**
     *
     * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent,
     * android.view.MotionEvent, float, float)
     */

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        // onTouchEvent discards the detector's result, so these listener return values do not
        // affect dispatch.
        return true;
    }

    /**
     *
     * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
     */
    @Override
    public void onLongPress(MotionEvent arg0) {

    }

    /**
     *
     * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent,
     * android.view.MotionEvent, float, float)
     */

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return true;
    }

    /**
     *
     * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
     */
    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    /**
     *
     * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
     */
    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {

        return true;
    }

    /**
     * Enable or disable double tap on the page of this layout.
     *
     * @param enable
     */

    public void setDoubleTapEnable(boolean enable) {
        // Takes effect from the next down; while true every tap passes through.
        doubleTapEnabled = enable;
    }
}
