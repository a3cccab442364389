/*
 * Scrolls a content view toward one of up to four off-screen containers (top, bottom, left, right)
 * and snaps to a screen index from 0 to 4, where 2 is the resting position. Gesture callbacks
 * arrive in order: beginGesture records the start offsets and direction, scrollHorizontal or
 * scrollVertical move the view with clamping and resistance, and endGesture or fling pick a
 * target. snapToScreen starts a Scroller animation, and computeScroll advances it and commits the
 * new screen once it finishes. A small state machine (switchState) keeps the arrow indicators and
 * the ScreenSwitchListener callbacks from firing twice.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.model.Constants;

@SuppressLint("ViewConstructor")
public class SnapView extends ViewGroup implements GestureReceiver {

    public enum SwitchState {
        DEFAULT, SWITCHING, SWITCHED
    }

    /**
     * Set by beginGesture and endGesture so that the first scroll event after either of them is
     * swallowed without moving the view.
     */
    private boolean skipNextScroll;
    /**
     * DEFAULT means no switch in progress, SWITCHING means the threshold is passed or a snap is
     * running, and SWITCHED means the view rests on a screen other than CURRENT_SCREEN.
     */
    private SwitchState switchState = SwitchState.DEFAULT;
    /**
     * Holds the last "on" rotation; it is cleared by rotateIndicatorOff, and the delayed listener
     * callback polls it.
     */
    private RotateAnimation currentAnimation;

    protected View currentView;
    protected int currentScreen;
    /**
     * Screen that a running snap will land on; -1 means no snap is pending, so computeScroll
     * commits a change only once.
     */
    protected int targetScreen;
    /**
     * Remembers which edge the last horizontal snap aligned to, so a snap back to the same screen
     * uses the same edge.
     */
    protected boolean forwardHorizontal;
    protected boolean forwardVertical;
    /**
     * Fraction of screenSize the drag must cover before a switch is armed; with screenSize 1080
     * and 0.3 the threshold is 324.
     */
    protected float switchRatio;

    public static interface ScreenSwitchListener {
        public void onSwitchStart(SnapView snaper, int page);
        public void onSwitchEnd(SnapView snaper, int page);
        public void onScreenChanged(SnapView snaper, int newPage, int oldPage);
    }

    private ScreenSwitchListener screenSwitchListener;
    protected boolean bothDirections;
    protected int screenSize;
    protected int scrollState;
    protected Scroller scroller;
    protected int orientation;
    protected View contentView;
    /**
     * Indexed by the screen constants, 0 to 4.
     */
    protected View[] screenViews;
    /**
     * Indexed like screenViews; a null entry just skips the rotation.
     */
    protected ImageView[] arrowImages;
    protected FrameLayout topContainer;
    protected FrameLayout bottomContainer;
    protected FrameLayout leftContainer;
    protected FrameLayout rightContainer;
    protected boolean overscrollEnabled;

    boolean scrollStarted;
    boolean gestureBegun;
    GestureReceiver.Direction direction;
    GestureReceiver.GestureType gestureType;
    /**
     * Scroll offsets captured in prepareScroll and used to block dragging back past the gesture
     * start.
     */
    int startScrollX;
    int startScrollY;
    /**
     * Used to deliver onScreenChanged later, after the indicator animation.
     */
    Handler handler;

    private void rotateIndicatorOn(int index, int duration) {
        ImageView view = arrowImages[index];
        if (view != null) {
            // Indices 0 and 1 (previous or left, and top) turn counter-clockwise and the rest
            // clockwise; fillAfter keeps the arrow turned after the animation ends.
            int dir = index < 2 ? -1 : 1;
            RotateAnimation anim = new RotateAnimation(0f, 180*dir, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(true);
            anim.setDuration(duration);
            currentAnimation = anim;
            view.startAnimation(anim);
        }
    }

    private void rotateIndicatorOff(int index, int duration) {
        ImageView view = arrowImages[index];
        if (view != null) {
            int dir = index < 2 ? -1 : 1;
            RotateAnimation anim = new RotateAnimation(180*dir, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(true);
            anim.setDuration(duration);
            currentAnimation = null;
            view.startAnimation(anim);
        }
    }

    /**
     * A layout pass is requested because which side containers get measured and placed depends on
     * the orientation.
     */
    public void setOrientation(int o) {
        orientation = o;
        requestLayout();
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int screenWidthSpec;
        int screenHeightSpec;

        // The top and bottom containers take the parent width and an exact height from their own
        // layout params; the left and right ones below take an exact width and the parent height.
        if (orientation == VERTICAL || bothDirections) {
            final LayoutParams topLayout = topContainer.getLayoutParams();
            final LayoutParams bottomLayout = bottomContainer.getLayoutParams();
            screenWidthSpec = MeasureSpec.makeMeasureSpec(topLayout.height, MeasureSpec.EXACTLY);
            topContainer.measure(widthMeasureSpec, screenWidthSpec);
            screenWidthSpec = MeasureSpec.makeMeasureSpec(bottomLayout.height, MeasureSpec.EXACTLY);
            bottomContainer.measure(widthMeasureSpec, screenWidthSpec);
        }
        if (orientation == HORIZONTAL || bothDirections) {
            final LayoutParams leftLayout = leftContainer.getLayoutParams();
            final LayoutParams rightLayout = rightContainer.getLayoutParams();
            screenHeightSpec = MeasureSpec.makeMeasureSpec(leftLayout.width, MeasureSpec.EXACTLY);
            leftContainer.measure(screenHeightSpec, heightMeasureSpec);
            screenHeightSpec = MeasureSpec.makeMeasureSpec(rightLayout.width, MeasureSpec.EXACTLY);
            rightContainer.measure(screenHeightSpec, heightMeasureSpec);
        }
        contentView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Content sits at the origin and each side container is laid out just outside it, at
        // negative coordinates or beyond its right or bottom edge, so it only becomes visible by
        // scrolling.
        contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        if (orientation == VERTICAL || bothDirections) {
            topContainer.layout(0, -topContainer.getMeasuredHeight(), topContainer.getMeasuredWidth(), 0);
            bottomContainer.layout(0, contentView.getBottom(), bottomContainer.getMeasuredWidth(), contentView.getBottom() + bottomContainer.getMeasuredHeight());
        }
        if (orientation == HORIZONTAL || bothDirections) {
            leftContainer.layout(-leftContainer.getMeasuredWidth(), 0, 0, leftContainer.getMeasuredHeight());
            rightContainer.layout(contentView.getRight(), 0, contentView.getRight() + rightContainer.getMeasuredWidth(), rightContainer.getMeasuredHeight());
        }
    }

    protected void prepareScroll() {
        // Aborting a running snap lets a new drag start from wherever the animation stopped.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        scrollState = scroller.isFinished() ? SCROLL_STATE_IDLE : SCROLL_STATE_DRAGGING;
        scrollStarted = true;
        direction = Direction.None;
        startScrollX = getScrollX();
        startScrollY = getScrollY();
        gestureBegun = true;
    }

    protected void settleScroll() {
        // Only the axis of the orientation is read. A positive offset means the view moved toward
        // the next or bottom side, so it picks getNextScreen; a negative one picks
        // getPreviousScreen.
        int scroll = orientation == HORIZONTAL ? getScrollX() : getScrollY();
        // Switch only once the drag passed the threshold, otherwise snap back to the current screen
        int p = (Math.abs(scroll) >= screenSize * switchRatio) ? ((scroll > 0) ? getNextScreen() : getPreviousScreen()) : CURRENT_SCREEN;
        snapToScreen(p);
    }

    protected void onHorizontalScroll(MotionEvent e, int diffX) {
        // Nothing moves until beginGesture has recorded a direction.
        if ((orientation == HORIZONTAL) && direction != Direction.None) {
            int scrollX = getScrollX();
            // A leftward move is clamped on the next screen, or with overscroll, so it cannot pass
            // the left container's left edge. Otherwise it is halved once the offset is already
            // negative, which gives resistance past the edge.
            if (diffX < 0) {
                if (currentScreen == NEXT_SCREEN || overscrollEnabled) {
                    int rightDiff = Math.min(getWidth() + scrollX - currentView.getLeft(), scrollX - leftContainer.getLeft());
                    diffX = scrollX > leftContainer.getLeft() ? Math.max(-rightDiff, diffX) : 0;
                } else {
                    diffX = (scrollX < 0) ? diffX/2 : diffX;
                }
            } else if (diffX > 0) {
                // leftDiff is the distance left before the current view's right edge or the right
                // container's right edge reaches the viewport's right edge.
                int leftDiff = Math.min(currentView.getRight() - scrollX, rightContainer.getRight() - scrollX - getWidth());
                if (currentScreen == PREVIOUS_SCREEN || overscrollEnabled) {
                    diffX = leftDiff > 0 ? Math.min(leftDiff, diffX) : 0;
                } else {
                    diffX = (diffX > leftDiff) ? diffX/2 : diffX;
                }
            }
            boolean goRight = direction == Direction.Right;

            // On the current screen, do not scroll back past the gesture's start position
            boolean block = goRight ? startScrollX - (scrollX + diffX) <= 0 : startScrollX - (scrollX + diffX) >= 0;
            if (block && currentScreen == CURRENT_SCREEN) {
                scrollTo(startScrollX, startScrollY);
                diffX = 0;
            } else {
                scrollBy(diffX, 0);
            }
            // Uses the offset from before scrollBy. Crossing the threshold arms the switch and
            // dropping back below it disarms it; the state machine ignores repeated calls.
            int target = scrollX < 0 ? PREVIOUS_SCREEN : NEXT_SCREEN;
            if (Math.abs(scrollX) >= screenSize * switchRatio) {
                notifySwitchStart(target);
            } else {
                notifySwitchEnd(target);
            }
        }
    }

    /**
     * The vertical mirror of onHorizontalScroll: top, bottom and Y offsets replace left, right and
     * X.
     */
    protected void onVerticalScroll(MotionEvent e, int diffY) {
        if (orientation == VERTICAL) {
            int scrollY = getScrollY();
            if (diffY < 0) {
                if (currentScreen == BOTTOM_SCREEN || overscrollEnabled) {
                    int bottomDiff = Math.min(getHeight() + scrollY - currentView.getTop(), scrollY - topContainer.getTop());
                    diffY = scrollY > topContainer.getTop() ? Math.max(-bottomDiff, diffY) : 0;
                } else {
                    diffY = (scrollY < 0) ? diffY/2 : diffY;
                }
            } else if (diffY > 0) {
                int topDiff = Math.min(currentView.getBottom() - scrollY, bottomContainer.getBottom() - scrollY - getHeight());
                if (currentScreen == TOP_SCREEN || overscrollEnabled) {
                    diffY = topDiff > 0 ? Math.min(topDiff, diffY) : 0;
                } else {
                    diffY = (diffY > topDiff) ? diffY/2 : diffY;
                }
            }
            boolean goBottom = direction == Direction.Bottom;

            // On the current screen, do not scroll back past the gesture's start position
            boolean block = goBottom ? startScrollY - (scrollY + diffY) <= 0 : startScrollY - (scrollY + diffY) >= 0;
            if (block && currentScreen == CURRENT_SCREEN) {
                scrollTo(startScrollX, startScrollY);
                diffY = 0;
            } else {
                scrollBy(0, diffY);
            }
            int target = scrollY < 0 ? TOP_SCREEN : BOTTOM_SCREEN;
            if (Math.abs(scrollY) >= screenSize * switchRatio) {
                notifySwitchStart(target);
            } else {
                notifySwitchEnd(target);
            }
        }
    }

    public void snapToScreen(int whichScreen) {
        int diffX = 0;
        int diffY = 0;
        // A snap requested while another is still animating is ignored.
        if (scroller.isFinished()) {
            targetScreen = whichScreen;
            View screen = getScreenView(whichScreen);
            int scrollX = getScrollX();
            int scrollY = getScrollY();
            int duration;
            if (orientation == HORIZONTAL) {
                // Moving to a lower index, or repeating a forward snap to the same screen, aligns
                // the target's left edge with the viewport. Otherwise its right edge is aligned
                // with the viewport's right edge.
                if (currentScreen > targetScreen || (currentScreen == targetScreen && forwardHorizontal)) {
                    diffX = screen.getLeft() - scrollX;
                    forwardHorizontal = true;
                } else {
                    diffX = screen.getLeft() + screen.getWidth() - getWidth() - scrollX;
                    forwardHorizontal = false;
                }
                // Duration scales with distance: 540 px with screenSize 1080 gives 50 ms, and a
                // full screen gives 100 ms.
                duration = (int)(Math.abs(diffX)/(float)screenSize*100);
            } else {
                if (currentScreen > targetScreen || (currentScreen == targetScreen && forwardVertical)) {
                    diffY = screen.getTop() - scrollY;
                    forwardVertical = true;
                } else {
                    diffY = screen.getTop() + screen.getHeight() - getHeight() - scrollY;
                    forwardVertical = false;
                }
                duration = (int)(Math.abs(diffY)/(float)screenSize*100);
            }
            scroller.startScroll(scrollX, scrollY, diffX, diffY, duration);
            notifySwitchStart(targetScreen);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame applies its position and schedules another frame.
        // Once it stops with a pending target, currentScreen and currentView are committed and
        // targetScreen is reset to -1.
        if (scroller.computeScrollOffset()) {
            this.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (targetScreen != -1){
            int oldScreen = currentScreen;
            currentScreen = targetScreen;
            currentView = getScreenView(currentScreen);
            notifyScreenChanged(currentScreen, oldScreen);
            targetScreen = -1;
        }
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    public int getNextScreen() {
        return getScreenOffset(NEXT_DIRECTION);
    }

    public int getPreviousScreen() {
        return getScreenOffset(PREVIOUS_DIRECTION);
    }

    private int getScreenOffset(int offset) {
        int index = currentScreen;
        // Horizontal steps jump by two, between 0, 2 and 4; vertical steps move by one, between 1,
        // 2 and 3. An index out of range, or a screen on the other axis, leaves the current screen
        // unchanged. For example, a next step from 0 goes to 2, and a previous step from 0 stays
        // at 0.
        if (orientation == HORIZONTAL && currentScreen != TOP_SCREEN && currentScreen != BOTTOM_SCREEN) {
            index = (currentScreen + (int)offset*2);
            index = (index < FIRST_SCREEN || index > LAST_SCREEN) ? currentScreen : index;
        } else if (orientation == VERTICAL && currentScreen != LEFT_SCREEN && currentScreen != RIGHT_SCREEN) {
            index = (currentScreen + (int)offset*1);
            index = (index < TOP_SCREEN || index > BOTTOM_SCREEN) ? currentScreen : index;
        }
        return index;
    }

    @Override
    public boolean endGesture(GestureType gestureType, Direction direction) {
        boolean consumed = false;
        // Only a scroll along this view's own axis settles; skipNextScroll is set either way.
        if (orientation == HORIZONTAL && gestureType == GestureType.ScrollHorizontal || orientation == VERTICAL && gestureType == GestureType.ScrollVertical) {
            settleScroll();
            consumed = true;
        }
        skipNextScroll = true;
        return consumed;
    }

    @Override
    public GestureResult scale(float focusX, float focusY, float scale) {
        return GestureResult.NotHandled;
    }

    @Override
    public boolean isHandledScroll(GestureType type, Direction direction) {
        return true;
    }

    @Override
    public GestureResult scrollHorizontal(MotionEvent e, float diffX) {
        boolean consumed = false;
        // Checks the gesture type stored by beginGesture, not the type of this event.
        if (orientation == HORIZONTAL && gestureType == GestureType.ScrollHorizontal) {
            if (skipNextScroll) {
                skipNextScroll = false;
                return GestureResult.Handled;
            }
            onHorizontalScroll(e, (int)diffX);
            consumed = true;
        }
        return consumed ? GestureResult.Handled : GestureResult.NotHandled;
    }

    @Override
    public GestureResult scrollVertical(MotionEvent e, float diffY) {
        boolean consumed = false;
        if (orientation == VERTICAL && gestureType == GestureType.ScrollVertical) {
            if (skipNextScroll) {
                skipNextScroll = false;
                return GestureResult.Handled;
            }
            onVerticalScroll(e, (int)diffY);
            consumed = true;
        }
        return consumed ? GestureResult.Handled : GestureResult.NotHandled;
    }

    @Override
    public boolean fling(float velocityX, float velocityY) {
        int p = -1;
        if (orientation == HORIZONTAL) {
            // A speed beyond 700 in either direction snaps one screen. A positive velocity goes to
            // the previous screen, matching settleScroll, where a positive offset goes to the next
            // one.
            if (velocityX > 700) {
                p = getPreviousScreen();
            } else if (velocityX < -700) {
                p = getNextScreen();
            }
        } else {
            if (velocityY > 700) {
                p = getPreviousScreen();
            } else if (velocityY < -700) {
                p = getNextScreen();
            }
        }
        if (p != -1) {
            snapToScreen(p);
            return true;
        }
        return false;
    }

    @Override
    public boolean isContainsGesture(Constants.Point point) {
        return false;
    }

    @Override
    public boolean beginGesture(GestureType type, Direction direction, Constants.Point point) {
        this.gestureType = type;
        prepareScroll();
        boolean consumed = false;
        // An along-axis scroll records its direction and is claimed. A cross-axis scroll is also
        // claimed, but gets no direction, while the view rests away from CURRENT_SCREEN.
        if (orientation == HORIZONTAL) {
            if (type == GestureType.ScrollHorizontal) {
                this.direction = direction;
                consumed = true;
            } else if (type == GestureType.ScrollVertical && currentScreen != CURRENT_SCREEN) {
                consumed = true;
            }
        } else {
            if (type == GestureType.ScrollVertical) {
                this.direction = direction;
                consumed = true;
            } else if (type == GestureType.ScrollHorizontal && currentScreen != CURRENT_SCREEN) {
                consumed = true;
            }
        }
        skipNextScroll = true;
        return consumed;
    }

    protected void notifySwitchStart(int screen) {
        // Coming from DEFAULT turns the arrow and tells the listener. Coming from SWITCHED only
        // rearms the state, so the arrow is not turned a second time.
        if (switchState == SwitchState.DEFAULT) {
            rotateIndicatorOn(screen, 300);
            if (screenSwitchListener != null) {
                screenSwitchListener.onSwitchStart(this, screen);
            }
            switchState = SwitchState.SWITCHING;
        } else if (switchState == SwitchState.SWITCHED) {
            switchState = SwitchState.SWITCHING;
        }
    }

    protected void notifySwitchEnd(int screen) {
        if (switchState == SwitchState.SWITCHING) {
            rotateIndicatorOff(screen, 300);
            if (screenSwitchListener != null) {
                screenSwitchListener.onSwitchEnd(this, screen);
            }
            switchState = SwitchState.DEFAULT;
        }
    }

    protected void notifyScreenChanged(int newScreen, int oldScreen) {
        // Landing back on CURRENT_SCREEN turns the previous screen's arrow back instantly and
        // resets the state. Any other screen leaves the state at SWITCHED until a drag or snap
        // starts again.
        if (newScreen == CURRENT_SCREEN) {
            rotateIndicatorOff(oldScreen, 0);
            switchState = SwitchState.DEFAULT;
        } else {
            switchState = SwitchState.SWITCHED;
        }
        if (screenSwitchListener != null && newScreen != oldScreen) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Wait for the indicator animation to finish before notifying
                    if (currentAnimation != null && !currentAnimation.hasEnded()) {
                        handler.postDelayed(this, 50);
                    } else {
                        screenSwitchListener.onScreenChanged(SnapView.this, currentScreen, oldScreen);
                    }
                }
            });
        }
    }

    public void setOnScreenSwitchListener(ScreenSwitchListener listener) {
        screenSwitchListener = listener;
    }

    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;
    protected static final int FIRST_SCREEN = 0;
    protected static final int LAST_SCREEN = 4;
    /**
     * Screen layout: PREVIOUS or LEFT is 0, TOP is 1, CURRENT is 2, BOTTOM is 3, and NEXT or RIGHT
     * is 4, so the two axes share the middle index.
     */
    public static final int PREVIOUS_SCREEN = 0;
    public static final int NEXT_SCREEN = 4;
    public static final int TOP_SCREEN = 1;
    public static final int BOTTOM_SCREEN = 3;
    public static final int LEFT_SCREEN = 0;
    public static final int RIGHT_SCREEN = 4;
    public static final int CURRENT_SCREEN = 2;
    protected static final int PREVIOUS_DIRECTION = -1;
    protected static final int NEXT_DIRECTION = 1;

    static final int SCROLL_STATE_IDLE = 0;

    static final int SCROLL_STATE_DRAGGING = 1;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * No layout pass is requested here, so the new content is measured on the next layout.
     */
    public void setView(View view) {
        contentView = view;
    }

    /**
     * screen must be in 0..4.
     */
    public View getScreenView(int screen) {
        return screenViews[screen];
    }

    /**
     * Passes a null context and sets no fields, so the scroller, handler, containers, content view
     * and arrays must be assigned before measuring, layout or gesture handling.
     */
    protected SnapView() {
        super(null);
    }
}
