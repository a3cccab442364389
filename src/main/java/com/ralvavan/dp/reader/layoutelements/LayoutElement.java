package com.ralvavan.dp.reader.layoutelements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EngineSettings;
import com.ralvavan.dp.reader.engine.navigation.ContainerGestureHandler;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.model.AnimationDescription;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.easing.Easing;
import com.ralvavan.events.DispatchEvent1;
import com.ralvavan.events.DispatchEvent4;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.CanvasUtils;
import com.ralvavan.utils.ColorUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public abstract class LayoutElement<T extends LayoutElementDescription> extends FrameLayout implements Animation.AnimationListener {

    protected T _layoutElementDescription;
    protected Handler _handler = SafeHandler.getInstance().createHandler();
    private boolean _blockGesture;

    /**
     * Quick access to the associated Animation
     */
    protected AnimationMultiple _anim;

    private Animation _animVisibilityIn;
    private Animation _animVisibilityOut;

    protected double _layoutScale;
    protected double _parentScale;

    /**
     * Bounds, used to know where LayoutGroup need to draw the LayoutElement and used internally to keep a log of position at anytime.
     */
    public Rect _bounds;
    protected Rect _roundedBounds = new Rect();

    private PointF _paralaxPosition;

    private int[] _sizeInScreenPhoneRecycle;
    private Rect _rectInScreenPhoneTemp;
    protected Rect _currentVisibleRect;
    protected Rect _currentParentRect;

    /**
     * Quick access to owner informations.
     **/
    protected LayoutContainer _parentLayoutContainer;
    private boolean _isInCurrentPage;

    private boolean _isPreloadingFadeEnabled;

    protected ContainerGestureHandler _eventWellListener;

    protected ActionDescriptionListener _aveActionListener;

    private List<AveActionDescription> _onTapActions = new ArrayList<>();
    private int _tapActionsToExecute = 0;

    /**
     * Used to prevent starting two animation to be started. Ex: When you show/hide the view without clearing the animation.
     **/
    private boolean _isRunningAlphaAnimation;

    private boolean _inFullscreen = false;

    /**
     * Posted through _handler so delayed starts can be cancelled by removing this exact runnable.
     */
    Runnable _startAnimRunnable = new Runnable() {
        public void run() {
            _anim.startAnimation();
        }
    };

    public LayoutElement(final Context context) {
        super(context);
        init();
    }

    public LayoutElement(final Context context, final T layoutElementDescription) {
        super(context);
        setLayoutElementDescription(layoutElementDescription);
        // Being built with a description does not mark the element as shown in fullscreen;
        // setInFullscreen does that.
        _inFullscreen = false;
        init();
    }

    private Paint _paintDebug;

    private void init() {
        _sizeInScreenPhoneRecycle = new int[2];
        _rectInScreenPhoneTemp = new Rect();
        _bounds = new Rect();
        _paralaxPosition = new PointF();
        _paintDebug = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paintDebug.setStyle(Paint.Style.STROKE);
        _paintDebug.setStrokeWidth(2);
        _paintDebug.setColor(ColorUtils.getRandomColor());
        _blockGesture = false;
        _isPreloadingFadeEnabled = true;

        _isRunningAlphaAnimation = false;

        buildAnimations();

        if (EngineSettings.testMode)
            debugInit();
    }

    /**
     * Create the visibilityIn / visibilityOut animations. Could be override if you want to have a specific animations.
     */
    protected void buildAnimations() {
        _animVisibilityOut = new AlphaAnimation(1.0f, 0.0f);
        _animVisibilityOut.setDuration(500);
        _animVisibilityOut.setFillAfter(true);
        _animVisibilityOut.setAnimationListener(this);

        _animVisibilityIn = new AlphaAnimation(0.0f, 1.0f);
        _animVisibilityIn.setDuration(500);
        _animVisibilityIn.setFillAfter(true);
        _animVisibilityIn.setAnimationListener(this);
    }

    public T getLayoutElementDescription() {
        return _layoutElementDescription;
    }

    public void setLayoutContainerParent(LayoutContainer parentContainer) {
        _parentLayoutContainer = parentContainer;
        // If container is set, let's compute bounds.
        if (_bounds.isEmpty()) {
            initBounds();
        }
    }

    public LayoutContainer getLayoutContainerParent() {
        return _parentLayoutContainer;
    }

    public Rect getBounds() {
        return _bounds;
    }

    public void setBounds(Rect bounds) {
        _bounds.origin.x = bounds.origin.x;
        _bounds.origin.y = bounds.origin.y;
        _bounds.size.width = bounds.size.width;
        _bounds.size.height = bounds.size.height;
        updateBounds();
    }

    public void setLayoutElementDescription(final LayoutElementDescription layoutDesc) {
        _layoutElementDescription = (T) layoutDesc;
        // The description must be set before the load state, which writes into its status; a null
        // description throws here.
        setLoadContentState(Status.LoadState.None);

        // Init default value in case setParentLayout is called too late.
        _parentScale = 1;
        _layoutScale = 1;

        LayoutParams params = new LayoutParams(0, 0, 0);
        params.setMargins(0, 0, 0, 0);
        setLayoutParams(params);

        AnimationDescription animDescription = _layoutElementDescription.getAnimationDescription();
        if (animDescription != null) {
            // Animated elements skip the preloading fade, since the fade would also drive the
            // alpha the animation may be controlling.
            disablePreloadingFade();
            // The multiple animation runs a single value from 0 to 1 over the description
            // duration; the listener maps that seek onto path, scale and alpha.
            _anim = new AnimationMultiple(0, 1, (int) animDescription.getDuration());
            _anim.setLoop(animDescription.isLooped());
            _anim.setReversed(animDescription.isReversed());
            _anim.addAnimationMultipleListener(buildAnimationFromDescription(_layoutElementDescription));
            // Easing codes other than 1 to 3 fall back to linear.
            Easing easing = Easing.LINEAR;
            if (animDescription.getEasing() == 1)
                easing = Easing.QUADRATIC_IN;
            else if (animDescription.getEasing() == 2)
                easing = Easing.QUADRATIC_OUT;
            else if (animDescription.getEasing() == 3)
                easing = Easing.QUADRATIC_IN_OUT;
            if (easing != null)
                _anim.setAnimationEasing(easing);
        } else {
            _anim = null;
        }
    }

    /**
     * Start animation following the LayoutElementDescription settings.
     */
    public void startAnimationFromDescription() {
        if (_anim == null)
            return;

        if (_anim == null)
            return;
        AnimationDescription animDescription = _layoutElementDescription.getAnimationDescription();
        if (animDescription == null)
            return;

        // Any pending start is cancelled first so repeated calls do not queue several starts; the
        // start is delayed by the description delay.
        _handler.removeCallbacks(_startAnimRunnable);
        _handler.postDelayed(_startAnimRunnable, animDescription.getDelay());
    }

    /**
     * Stop and reset animation following the LayoutElementDescription settings. Each LayoutElement have a AnimationDescription which explain how to animate it, this method seek at the beginning.
     */
    public void stopAnimationFromDescription() {
        if (_anim == null)
            return;
        _handler.removeCallbacks(_startAnimRunnable);
        // Only an animation that has moved from its start is stopped and rewound.
        if (_anim.getSeek() > 0) {
            _anim.stopAnimation();
            _anim.seekToStart();
        }
    }

    /**
     * Pause the animation if it's running.
     */
    public void pauseAnimationFromDescription() {
        if (_anim == null)
            return;

        if (_anim.isAnimationRunning())
            _anim.pauseAnimation();
    }

    /**
     * Return true if the Laoutelement is animated using description.
     *
     * @return
     */
    public boolean isAnimatedFromDescription() {
        if (_layoutElementDescription != null && _layoutElementDescription.getAnimationDescription() != null)
            return true;
        return false;
    }

    public AnimationMultiple.AnimationMultipleListener buildAnimationFromDescription(final LayoutElementDescription layoutElementDescription) {
        return new AnimationMultiple.AnimationMultipleListener() {
            private AnimationDescription description;
            private PathMeasure pathMeasure;
            private Matrix matrix = new Matrix();
            private RectF startRect = new RectF();
            private RectF currentRect = new RectF();
            private float[] pathPosition = new float[2];
            private int alphaAnimType = 0;
            private boolean initialized = false;

            {
                // The listener is initialised on creation, and again lazily when started if that
                // failed to set initialized; getAnimationDescription must be non-null here or this
                // throws.
                initIfNeeded();
            }

            private void initIfNeeded() {
                if (!initialized) {
                    description = layoutElementDescription.getAnimationDescription();
                    alphaAnimType = description.getAlphaAnimType();
                    // The start rectangle is taken unscaled; scaling is applied per frame so later
                    // changes of _layoutScale and _parentScale are picked up.
                    Rect bounds = computeBoundsFromRelativeFrame(layoutElementDescription, 1);
                    copyRectToRectF(startRect, bounds);
                    if (description.getPath() != null) {
                        pathMeasure = new PathMeasure(description.getPath(), false);
                    }
                    initialized = true;
                }
            }

            @Override
            public void onAnimationMultipleStarted(Object obj) {
                initIfNeeded();
                onLEAnimationStart();
            }

            public void copyRectToRectF(RectF rectf, Rect rect) {
                rectf.set((float) rect.origin.x, (float) rect.origin.y, (float) (rect.origin.x + rect.size.width),
                        (float) (rect.origin.y + rect.size.height));
            }

            public void copyRectFToRect(Rect rect, RectF rectf) {
                rect.origin.x = rectf.left;
                rect.origin.y = rectf.top;
                rect.size.width = rectf.width();
                rect.size.height = rectf.height();
            }

            @Override
            public void onAnimationMultipleEnded(Object obj) {
                // Animation is over, le us call onLEAnimationEnded
                onLEAnimationEnd();

            }

            @Override
            public void onAnimationMultipleChanged(Object obj, float[] val) {
                float seek = val[0];
                AnimationDescription description = this.description;
                try {
                    if (description != null) {

                        matrix.reset();
                        // Step0 Move to Path; an animation without a path stays in place and
                        // still scales and fades.
                        if (pathMeasure != null)
                            pathMeasure.getPosTan(pathMeasure.getLength() * seek, pathPosition, null);
                        matrix.postTranslate(pathPosition[0], pathPosition[1]);

                        // Step1 Animate Scale
                        float scaleX = 1 + (description.getScaleX() - 1) * seek;
                        float scaleY = 1 + (description.getScaleY() - 1) * seek;
                        float offsetX = startRect.width() * description.getOffsetX() + pathPosition[0] + startRect.left;
                        float offsetY = startRect.height() * description.getOffsetY() + pathPosition[1] + startRect.top;

                        // Use Pivot to change the scale anchor point
                        setPivotX(getWidth() * description.getOffsetX());
                        setPivotY(getHeight() * description.getOffsetY());
                        setScaleX(scaleX);
                        setScaleY(scaleY);

                        // Step2 apply double scale (if LayoutElement is in a
                        // LayoutGroupLayoutContainer, we need to scale again to
                        // fit device screen)
                        matrix.postScale((float) (_layoutScale * _parentScale), (float) (_layoutScale * _parentScale));

                        matrix.mapRect(currentRect, startRect);

                        // Set the animation value. bounds are used to redraw
                        // LayoutElement at the right place.
                        copyRectFToRect(_bounds, currentRect);
                        updateBounds();

                        // Set the alpha value
                        if (Build.VERSION.SDK_INT > 11) {
                            if (alphaAnimType != 0) {
                                float alphaValue = 1;
                                if (alphaAnimType == 1) {
                                    alphaValue = alphaValue * seek;
                                } else if (alphaAnimType == 2) {
                                    // Type 2 fades out, 1 - seek, while type 1 fades in and any
                                    // other non-zero type keeps alpha at 1.
                                    alphaValue = alphaValue * (-1 * seek) + 1;
                                }
                                setAlpha(alphaValue);
                                // An element hidden before the animation starts is made visible as
                                // soon as any alpha is reached, so a fade-in can reveal it.
                                if (alphaValue > 0 && getVisibility() != LayoutElement.this.VISIBLE)
                                    setVisibility(VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationMultipleStopped(Object obj) {
            }
        };
    }

    public void initWithoutDescription(Rect contentBounds, Size contentPageSize) {
        _layoutElementDescription = (T) new LayoutElementDescription();
        _layoutElementDescription.setRelativeFrame(contentBounds, contentPageSize);
        LayoutParams params = new LayoutParams(0, 0, 0);
        params.setMargins(0, 0, 0, 0);
        setLayoutParams(params);
    }

    public void initBounds() {
        if (_parentLayoutContainer != null) {
            _parentScale = _parentLayoutContainer.getScale();
            _layoutScale = _parentLayoutContainer.getScreenFitScale();
        }
        // Bounds come from the relative frame times the original page size times both scales, e.g.
        // frame x 0.25, page width 800, scales 1.5 give 300.
        Rect bounds = computeBoundsFromRelativeFrame(_layoutElementDescription, _parentScale * _layoutScale);
        // An empty result, for instance when the description has no frame or page size, leaves the
        // existing bounds untouched.
        if (bounds.isEmpty() == false) {
            setBounds(bounds);
        }
        roundBounds();
        onInitBounds();

        if (_anim != null) {
            AnimationDescription animationDescription = _layoutElementDescription.getAnimationDescription();
            if (animationDescription != null) {
                // Auto play implementation
                if (animationDescription.isAutoPlay()) {
                    // Auto-play animations are placed at their first frame so the element shows
                    // its starting pose before start() plays it.
                    _anim.seekTo(0);
                }
            }
        }
    }

    protected void onInitBounds() {
    }

    /**
     * For all LayoutElement, we can figure out their size and a position thanks to their description. The only difference we have between them is that position could have been obtain thanks to one step
     * LayoutContainer or two thanks to LayoutGroupContainer. For that reason, we compute scale to fit device screen manually and store it in _layoutScale. In case of LayoutGroupContainer, _parentScale is
     * updated when LayoutGroupContainer make computation to zoom LayoutElement.
     *
     * @param layoutElementDescription
     * @param scale                    Zomm factor to apply on relativeFrame.
     * @return
     */
    private Rect computeBoundsFromRelativeFrame(LayoutElementDescription layoutElementDescription, double scale) {
        Rect bounds = new Rect();
        if (layoutElementDescription != null) {
            Rect frame = layoutElementDescription.getRelativeFrame();
            Size originalSize = layoutElementDescription.getOriginalPageSize();
            if (frame != null && originalSize != null) {
                bounds.origin.x = frame.origin.x * originalSize.width * scale;
                bounds.origin.y = frame.origin.y * originalSize.height * scale;
                bounds.size.width = frame.size.width * originalSize.width * scale;
                bounds.size.height = frame.size.height * originalSize.height * scale;
            }
        }
        return bounds;
    }

    public void setFactorScale(double factorScale) {
        // Only the parent scale is refreshed; _layoutScale is left as is while the current bounds
        // are multiplied by the factor.
        _parentScale = _parentLayoutContainer != null ? _parentLayoutContainer.getScale() : 1;
        _bounds.origin.x *= factorScale;
        _bounds.origin.y *= factorScale;
        _bounds.size.width *= factorScale;
        _bounds.size.height *= factorScale;
        updateBounds();
    }

    /**
     * Gives the parent scale (defined when creation bounds)
     *
     * @return the parentScale applied in the LayoutElement.
     */
    public double getParentScale() {
        return _parentScale;
    }

    protected void roundBounds() {
        _roundedBounds.origin.x = Math.round((float) _bounds.origin.x);
        _roundedBounds.origin.y = Math.round((float) _bounds.origin.y);

        // Width and height are derived from the rounded right and bottom edges rather than rounded
        // on their own, so adjacent elements sharing an edge stay joined, e.g. x 10.4 and width
        // 20.4 give origin 10 and width round(30.8) - 10 = 21.
        _roundedBounds.size.width = Math.round((float) (_bounds.size.width + _bounds.origin.x)) - _roundedBounds.origin.x;
        _roundedBounds.size.height = Math.round((float) (_bounds.size.height + _bounds.origin.y)) - _roundedBounds.origin.y;
    }

    public void updateBounds() {
        roundBounds();
        int x = (int) _roundedBounds.origin.x;
        int y = (int) _roundedBounds.origin.y;
        // The parallax offset is rounded half up before truncation, e.g. 2.6 becomes 3; for
        // negative offsets the int cast truncates toward zero, so -2.6 becomes -2.
        x += (int) (_paralaxPosition.x + 0.5f);
        y += (int) (_paralaxPosition.y + 0.5f);

        // The layout params must already be FrameLayout params; setLayoutElementDescription and
        // initWithoutDescription install them, and updateBounds before either would fail on a null
        // or foreign type.
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        layoutParams.width = (int) _roundedBounds.size.width;
        layoutParams.height = (int) _roundedBounds.size.height;
        layoutParams.setMargins(x, y, 0, 0);

        requestLayout();
    }

    public void onParentVisibleRectChange(Rect currentVisibleRect, Rect currentParentRect) {
        _currentVisibleRect = currentVisibleRect;
        _currentParentRect = currentParentRect;
    }

    public void onParentScrollPositionChanged(int offsetX, int offsetY, int scrollX, int scrollY, int minDistanceToScroll, boolean firstScroll) {

        // A zero distance would divide by zero below, so parallax is reset instead.
        if (minDistanceToScroll == 0) {
            _paralaxPosition.x = 0;
            _paralaxPosition.y = 0;
            updateBounds();
        } else {
            double centerX = _bounds.origin.x + _bounds.size.width / 2;
            double centerY = _bounds.origin.y + _bounds.size.height / 2;
            // The offset grows linearly with the distance between the element centre and the
            // scroll position, normalised by half of minDistanceToScroll and scaled by the
            // absolute parent offset; e.g. centre 300, scroll 100, minDistance 400 and offsetX 10
            // give (200 / 200) * 10 = 10.
            _paralaxPosition.set((float) ((centerX - scrollX) * 1d / (minDistanceToScroll / 2f) * Math.abs(offsetX)), (float) ((centerY - scrollY) * 1d / (minDistanceToScroll / 2f) * Math
                    .abs(offsetY)));
            updateBounds();
        }
    }

    public Rect getRectInScreenPhone() {
        getLocationOnScreen(_sizeInScreenPhoneRecycle);

        _rectInScreenPhoneTemp.origin.x = _sizeInScreenPhoneRecycle[0];
        _rectInScreenPhoneTemp.origin.y = _sizeInScreenPhoneRecycle[1];

        _rectInScreenPhoneTemp.size.width = _bounds.size.width;
        _rectInScreenPhoneTemp.size.height = _bounds.size.height;


        if (_parentLayoutContainer != null) {
            _rectInScreenPhoneTemp.intersect(_parentLayoutContainer.getParentBoundsInScreenUpdate());
        }
        return _rectInScreenPhoneTemp;
    }

    public boolean getDPVisibility() {

        boolean hiddenDef = LayoutElementStore.getInstance(getContext()).getLayoutElementBoolean(_layoutElementDescription.getID(), "hidden",
                _layoutElementDescription.isHidden());

        return !LayoutElementStore.getInstance(getContext()).getGroupBoolean(_layoutElementDescription.getGroupsIDs(), "hidden", hiddenDef);
    }


    public void setOnActionListener(ActionDescriptionListener aveActionListener) {
        _aveActionListener = aveActionListener;
    }

    public Object getAveActionListener() {
        return _aveActionListener;
    }

    /**
     * Allow the developper to dispatch an EventAction to the listener.
     *
     * @param action
     */
    public void performOnAveAction(AveActionDescription action) {
        if (_aveActionListener != null) {
            _aveActionListener.performAction(this, action);
        }
    }

    /**
     * Allow the developper to dispatch an EventAction to the listener.
     *
     * @param actions
     */
    public void performOnAveActions(List<AveActionDescription> actions) {
        if (_aveActionListener != null) {
            _aveActionListener.performActions(this, actions);
        }
    }

    /**
     * Internal method used to save additionnal informations about state of an android.app.Activity that this LayoutElement could need.<br>
     * ex: a media is playing, WebView current URL, etc.
     *
     * @return true if we need to save the state.
     */
    protected boolean onSaveLEState() {

        boolean needSaving = _layoutElementDescription.isPersistent();
        if (needSaving) {
            boolean hidden = getVisibility() != LayoutElement.VISIBLE;
            LayoutElementStore.getInstance(getContext()).setLayoutElementValue(_layoutElementDescription.getID(), "hidden", Boolean.valueOf(hidden));
        }

        return needSaving;
    }

    /**
     * Restore the state.<br>
     * ex: play the media at the current position, restore WebView URL, etc.
     */
    protected void onRestoreLEState() {
        // Visibility is applied on the handler, after the current call completes; an element-level
        // hidden value overrides the description, and group values override both.
        _handler.post(new Runnable() {
            public void run() {
                setVisibility(getDPVisibility() ? LayoutElement.VISIBLE : LayoutElement.INVISIBLE);
            }
        });

        // Auto play implementation
        AnimationDescription animDescription = _layoutElementDescription.getAnimationDescription();
        if (_anim != null) {
            if (animDescription != null) {
                if (animDescription.isAutoPlay()) {
                    _anim.seekTo(0);
                }
            }
        }
    }

    public abstract void onPreload();

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onLoad();

    public abstract void onUnload();

    public abstract void onDestroy();

    /**
     * Can be override with a true return in case preLoad need another time to load heavy content in background. If true is return by this method, preload will be called, and then, preload state of
     * LayoutContainer will8 return false, preventing start to be called.
     *
     * You still can use onStart to launch infinite animation.
     *
     * @return
     */
    public boolean needTimeToLoad() {
        return false;
    }

    /**
     * Mainly used by LayoutElement with needTimeToLoad set to true.
     */
    public void loadManually() {
        preload();
        load();
        start();
    }

    public abstract LayoutElementGestureHandler<?> getEventWellListener();

    /**
     * Method called by the Activity when onPause is called
     */
    public void onActivityPause() {

    }

    /**
     * Method called by the Activity when onResume is called
     */
    public void onActivityResume() {

    }

    public void cancelLoading() {

    }

    /**
     * Permit to disable fade-in from preload(), and to re-enable it. Example : use in Typography component, when re-layout the component on click on next/previous page's button (to avoid problem when
     * wanting to re-load a new text, typography wants to show the whole text (in preload) before continuing with the specific current text. So we have to disable the fade in this particular case).
     */
    public void disablePreloadingFade() {
        _isPreloadingFadeEnabled = false;
    }

    /**
     * Permit to disable fade-in from preload(), and to re-enable it. Example : use in Typography component, when re-layout the component on click on next/previous page's button (to avoid problem when
     * wanting to re-load a new text, typography wants to show the whole text (in preload) before continuing with the specific current text. So we have to disable the fade in this particular case).
     */
    public void activePreloadingFade() {
        _isPreloadingFadeEnabled = true;
    }

    /**
     * Returns true if the preloading fade is enabled and supported by the platform.
     */
    private boolean isPreloadingFadeEnabled() {

        // The fade needs the view property animator, so it is enabled only above API 14 and only
        // while not disabled.
        return Build.VERSION.SDK_INT > 14 && _isPreloadingFadeEnabled;
    }

    public void preload() {

        // The alpha is set to 0 and the fade back to 1 is posted after onPreload, so both run on
        // the handler after the content has been prepared.
        if (isPreloadingFadeEnabled()) {
            _handler.post(_preloadingFadeInit);
        }

        _isInCurrentPage = false;
        setLoadContentState(Status.LoadState.Loading);
        onRestoreLEState();
        onPreload();

        if (isPreloadingFadeEnabled()) {
            _handler.post(_preloadingFadeOut);
        }

    }

    public void start() {
        onStart();

        // manage animation
        if (_layoutElementDescription != null) {

            AnimationDescription ad = _layoutElementDescription.getAnimationDescription();
            // play animation
            if (ad != null && ad.isAutoPlay()) {
                startAnimationFromDescription();
            }

        }
    }

    public void pause() {

        pauseAnimationFromDescription();

        onPause();
    }

    public void load() {
        _isInCurrentPage = true;
        onRestoreLEState();
        onLoad();
        // An injected state is restored after onLoad on the handler, then cleared so it is applied
        // only once.
        if (_layoutElementDescription.getInjectedState() != null) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    restoreInstanceState(_layoutElementDescription.getInjectedState());
                    _layoutElementDescription.injectState(null);
                }
            });
        }
    }

    public void unload() {
        _isInCurrentPage = false;
        // Persistent elements record whether they are hidden so onRestoreLEState can bring the
        // same visibility back on the next load.
        onSaveLEState();

        stopAnimationFromDescription();

        // We want to cancel last animation (if still running) to prevent
        // visibility issue during preloading fade animation.
        clearAnimation();

        onUnload();
    }

    public void destroy() {
        _isInCurrentPage = false;
        setLoadContentState(Status.LoadState.None);
        // A pending fade-in is dropped so a destroyed element is not animated.
        _handler.removeCallbacks(_preloadingFadeOut);
        onDestroy();
    }

    /**
     * Runnable used to fade the LayoutElement in (alpha 0->1) at the end of preloading.
     *
     */
    @SuppressLint("NewApi")
    Runnable _preloadingFadeOut = new Runnable() {
        public void run() {
            animate().alpha(1).setDuration(300);
        }
    };
    /**
     * Runnable used to set the alpha to 0 at the beginning of preloading.
     *
     */
    Runnable _preloadingFadeInit = new Runnable() {
        public void run() {
            setAlpha(0);
        }
    };

    /**************************
     * composite
     *********************************/

    public int getContentIndex() {
        Log.w("LayoutElement", "getContentIndex is not implemented in this LayoutElement.");
        return -1;
    }

    /**
     * change the content of the composite
     */
    public void changeContentIndex(int index) {
        Log.w("LayoutElement", "runActionChangeContentIndex is not implemented in this LayoutElement.");
    }


    public void previousContentIndex() {
        Log.w("LayoutElement", "runActionPreviousContentIndex is not implemented in this LayoutElement.");
    }

    public void nextContentIndex() {
        Log.w("LayoutElement", "runActionNextContentIndex is not implemented in this LayoutElement.");
    }

    /***********************************************************
     * FULL SCREEN METHODS
     ************************************************/
    public void startFullscreen() {
        Log.w("LayoutElement", "Warning : request for fullscreen on a wrong LayoutElement !");
        Log.w("LayoutElement", "launchFullScrenActivity not implemented for : " + this.getClass().getName());
    }

    /***********************************************************
     * VISIBILITY + ANIMATION METHODS
     ************************************************/

    /**
     * Change the visibility of the layout element
     *
     * @param visibility
     */
    public void setVisibilityWithAnimation(final int visibility) {
        setVisibilityWithAnimation(visibility, 500);
    }

    /**
     * Change the visibility of the layout element. When showing, the view is made visible before the animation starts; when hiding, visibility is set to 4 (INVISIBLE) at animation end.
     *
     * @param visibility
     * @param animDuration
     */
    public void setVisibilityWithAnimation(final int visibility, long animDuration) {

        // A running show or hide blocks any new request until onAnimationEnd or
        // stopVisibilityAnimation clears the flag, so overlapping requests are dropped rather than
        // queued.
        if (!_isRunningAlphaAnimation) {
            // we want to show the view and we are hidden
            if (visibility == LayoutElement.VISIBLE && (getVisibility() == GONE || getVisibility() == INVISIBLE)) {

                _animVisibilityIn.setDuration(animDuration);

                _isRunningAlphaAnimation = true;
                // The view has to be visible before the fade-in starts, otherwise the animation
                // would not be drawn.
                setVisibility(VISIBLE);

                startAnimation(_animVisibilityIn);
            }
            // we want to hide the view and we are shown
            else if ((visibility == GONE || visibility == INVISIBLE) && getVisibility() == VISIBLE) {
                _animVisibilityOut.setDuration(animDuration);
                _isRunningAlphaAnimation = true;
                // Visibility stays VISIBLE during the fade-out and becomes INVISIBLE in
                // onAnimationEnd, even when GONE was requested.
                startAnimation(_animVisibilityOut);
            }
        }
    }

    /**
     * Change the rotation of the layout element with animation or not
     *
     * @param fromRotationDegree
     * @param toRotationDegree
     */
    public void setRotationWithAnimation(final float fromRotationDegree, final float toRotationDegree) {
        // Rotation requests are ignored while a visibility fade is running.
        if (!_isRunningAlphaAnimation) {

            // with animation
            if ((fromRotationDegree != toRotationDegree) && isShown()) {

                // Degrees are negated so the view rotates against the requested angle, around its
                // centre.
                RotateAnimation ra = new RotateAnimation(-fromRotationDegree, -toRotationDegree, getWidth() / 2, getHeight() / 2);

                ra.setDuration(0);
                startAnimation(ra);

                // let the animation
                ra.setFillAfter(true);

            }

            // no animation
            else if ((fromRotationDegree == toRotationDegree) && isShown() && toRotationDegree != 0.0f) {

                RotateAnimation ra = new RotateAnimation(-fromRotationDegree, -toRotationDegree, getWidth() / 2, getHeight() / 2);

                ra.setDuration(0);
                startAnimation(ra);

                // let the animation
                ra.setFillAfter(true);

            }

        }
    }

    /**
     * stop the visibility animation
     */
    public void stopVisibilityAnimation() {
        clearAnimation();
        _isRunningAlphaAnimation = false;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // nothing
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the fade-out changes visibility at the end; every finished animation clears the
        // flag and the fill-after state.
        if (animation == _animVisibilityOut) {
            setVisibility(INVISIBLE);
        }

        _isRunningAlphaAnimation = false;
        clearAnimation();
    }

    public boolean isRunningAlphaAnimation() {
        return _isRunningAlphaAnimation;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // nothing
    }

    /**
     * Use this method from a LayoutElement if you want to accept a {@link LayoutElementVisitor} on it. Every
     * layout element should implement this method like : <br>
     * <code>visitor.visit(this);</code>
     *
     * @param visitor must not be null.
     */
    public void accept(final LayoutElementVisitor visitor) {
        // Override this one from a LayoutElement to permit a visit.
    }

    protected void onLEAnimationStart() {

    }

    protected void onLEAnimationEnd() {

    }

    /**************************
     * memory
     ******************************************/

    /**
     * Updates the load state of the description, computing or resetting its memory size.
     */
    protected synchronized void setLoadContentState(Status.LoadState state) {
        // Memory size is measured only when loaded and reset to 0 when unloaded; other states keep
        // the previous size.
        if (state == Status.LoadState.Loaded) {
            computeMemorySize();
        } else if (state == Status.LoadState.None) {
            _layoutElementDescription.getStatus().setMemorySize(0);
        }

        _layoutElementDescription.getStatus().setState(state);
    }

    protected synchronized void computeMemorySize() {
        // Memory size is tracked only in test mode.
        if (EngineSettings.testMode) {
            long size = onComputeMemorySize();
            _layoutElementDescription.getStatus().setMemorySize(size);
        }
    }

    protected long onComputeMemorySize() {
        return 0;
    }

    public boolean isInCurrentPage() {

        return _isInCurrentPage;
    }

    public boolean isBlockGesture() {
        return _blockGesture;
    }

    public void setBlockGesture(boolean blockGesture) {
        this._blockGesture = blockGesture;
    }

    /*
    * SAVE & RESTORE INSTANCE STATE
     */

    /**
     * Return the current state of the LayoutElement. If the LayoutElement is not participative for the save/restore instance state, it returns null.
     *
     * @return
     */

    public LayoutElementState saveInstanceState() {
        return null;
    }

    /**
     * Called by clients in order to restore the current content state, such as the page or the time on a media
     */

    public void restoreInstanceState(LayoutElementState state) {

    }

    /*
    * Utils
     */


    /**
     * Draw the view into an 'external' bitmap. Warning, if the bitmap is already linked to a canvas, this will fail.
     *
     * @param bitmap may be null
     * @param maxSize The bitmap with max size or just the size of the view.
     * @return the bitmap which is the render of the view.
     */
    public Bitmap getSelfBitmap(Bitmap bitmap, int maxSize) {
        // A reused bitmap is cleared to transparent first, otherwise pixels from its previous
        // render would show through transparent areas of this view.
        if (bitmap != null && bitmap.isRecycled() == false) {
            // erase bitmap for clear alpha when the bitmap is a recycle bitmap.
            bitmap.eraseColor(0);
        } else {
            // A fresh bitmap is capped at maxSize per side, e.g. a 1024x300 view with maxSize 512
            // gives 512x300; a zero width or height view makes createBitmap throw.
            bitmap = Bitmap.createBitmap(Math.min(maxSize, getWidth()), Math.min(maxSize, getHeight()), Bitmap.Config.ARGB_8888);

        }
        // calcul le scale factor si il est trop grand
        Canvas c = new Canvas(bitmap);
        // The canvas is scaled so the whole view fits the bitmap, e.g. 512/1024 = 0.5 horizontally
        // and 300/300 = 1 vertically; a reused bitmap of another size is stretched the same way.
        c.scale((float) bitmap.getWidth() / getWidth(), (float) bitmap.getHeight() / getHeight());
        // Drawing is enabled only for this capture and turned off again afterwards, so the view is
        // left with willNotDraw set to true whatever it was before.
        setWillNotDraw(false);
        draw(c);
        setWillNotDraw(true);
        return bitmap;
    }

    public Bitmap getSelfBitmap(Bitmap bitmap) {
        return getSelfBitmap(bitmap, 512);
    }

    /**
     * Dispatch the request to the fullscreen listeners, which fly the element's snapshot to the
     * screen and then start the intent.
     *
     * @param intent the activity showing the element in fullscreen
     * @param imageSize the largest side of the snapshot, in pixels
     * @param duration of the flight, in milliseconds
     */
    protected void dispatchFullscreenRequest(final Intent intent, final int imageSize, final int duration) {
        // Send the event to the fullscreen listeners
        DispatchListenersManager.getInstance().perform(new DispatchEvent4(FullscreenLEActivity.ResultListener.class) {

            @Override
            public void dispatch(Object listener, Object layoutElement, Object intent, Object imageSize, Object duration) {
                // Arguments arrive as Objects in the order passed to perform: this element, the
                // intent, then the two Integers.
                dispatchToListener((FullscreenLEActivity.ResultListener) listener, (LayoutElement) layoutElement, (Intent) intent, (Integer) imageSize, (Integer) duration);
            }

            public void dispatchToListener(FullscreenLEActivity.ResultListener listener, LayoutElement<?> layoutElement, Intent intent, Integer imageSize, Integer duration) {
                listener.onActivityResult(layoutElement, intent, imageSize, duration);
            }
        }, this, intent, Integer.valueOf(imageSize), Integer.valueOf(duration));
    }

    protected void dispatchFullscreenRequest() {
        DispatchListenersManager.getInstance().perform(new DispatchEvent1(FullscreenLEActivity.ResultListener.class) {

            @Override
            public void dispatch(Object listener, Object layoutElement) {
                dispatchToListener((FullscreenLEActivity.ResultListener) listener, (LayoutElement) layoutElement);
            }

            public void dispatchToListener(FullscreenLEActivity.ResultListener listener, LayoutElement<?> layoutElement) {
                listener.onLayoutElementReady(layoutElement);
            }
        }, this);
    }

    protected void toggleFullscreenWithAnimation(final Intent intent, final int imageSize, final int duration) {
        // In fullscreen the context is taken to be the hosting Activity and finishing it leaves
        // fullscreen; otherwise the request goes to fullscreen listeners.
        if (_inFullscreen) {
            ((Activity) getContext()).finish();
        } else {
            dispatchFullscreenRequest(intent, imageSize, duration);
        }
    }

    protected void toggleFullscreenWithAnimation() {
        if (_inFullscreen) {
            ((Activity) getContext()).finish();
        } else {
            dispatchFullscreenRequest();
        }
    }

    public void setInFullscreen(boolean value){
        _inFullscreen = value;
    }

    public void setTapActions(AveActionDescription action) {
        if(action instanceof AveActionSetTapActions) {
            AveActionSetTapActions onTapActions = (AveActionSetTapActions) action;

            // A non-set-tap action is ignored and keeps the current tap actions.
            _onTapActions = onTapActions.getTapActions();
            _tapActionsToExecute = onTapActions.getNumberOfExecutions();
        }
    }

    public List<AveActionDescription> getOnTapActions() {
        return _onTapActions;
    }

    public int getNumberOfTimesOnTapActionsShouldBeExecuted() {
        return _tapActionsToExecute;
    }

    public void onTapActionExecuted() {
        // The counter is not clamped, so calls beyond the configured count drive it below zero.
        _tapActionsToExecute--;
    }

    public PagePositionLocation getLocation() {
        Page parentPage = _layoutElementDescription.getParentPage();
        int positionInSpread = parentPage.getIndexInSpread();
        if(parentPage instanceof Spread){
            // On a spread, the page is found from where the bounds fall in the container; this
            // requires a parent container.
            positionInSpread = getLayoutContainerParent().getPageIndexInSpread(_bounds, parentPage);
        }

        // A bound that matches no page is treated as the first page of the spread.
        if(positionInSpread == -1){
            positionInSpread = 0;
        }

        return new PagePositionLocation(parentPage.getArticleIndex(), parentPage.getIndexInArticle(), positionInSpread);
    }

/******************/
// Debug
    void debugInit(){
        _debugTextSize = (int)Pixels.convertDipsToPixels(getContext(), 10);
        _debugPaint.setTextSize(_debugTextSize);
    }
    protected int _debugTextSize = -1;
    protected Paint _debugPaint= new Paint();

    @Override
    protected void dispatchDraw(final Canvas canvas) {


        super.dispatchDraw(canvas);


        if(EngineSettings.testMode){
            _debugPaint.setColor(getDebugOverlayColor());
            CanvasUtils.debugRect(canvas, 0, 0, getWidth(), getHeight(), _debugPaint);
            int offset = _debugTextSize;
            if(_layoutElementDescription != null) {
                _debugPaint.setColor(getDebugTextColor());
                CanvasUtils.debugText(canvas, "ID: " + _layoutElementDescription.getID(), 0, offset, _debugPaint);
                CanvasUtils.debugText(canvas, "Type: " + _layoutElementDescription.getClass().getSimpleName(), 0, offset + _debugTextSize, _debugPaint);
            }else{
                _debugPaint.setColor(0XFFFF0000);
                CanvasUtils.debugText(canvas, "No bound desc???" , 0, offset, _debugPaint);
            }
            CanvasUtils.debugText(canvas, "Dim: " + getWidth() + " * " + getHeight(), 0, offset + _debugTextSize * 2, _debugPaint);
        }
    }
    protected int getDebugTextOffset(){
        // The offset leaves room below the debug lines drawn at one to three text heights.
        return _debugTextSize * 4;
    }
    protected int getDebugOverlayColor(){
        return 0x11FF0000;
    }
    protected int getDebugTextColor(){
        return 0xFF00FF00;
    }
}
