/*
 * Draws highlight zones over a page as translucent rounded gradient rectangles, grouped so that
 * each group matches one highlight entry of the description. onPreload builds the views, onLoad or
 * addHighlightViews attaches them invisibly, and setItemAtVisible fades out the current group and
 * fades in the requested one. clearHighlights detaches everything and forgets the current group.
 * getHighlightIndexAt and getHighlightTrack turn a tap point into a group index and then into an
 * audio track. Each zone is scaled by both a screen-fit scale and the parent scale.
 */
package com.ralvavan.dp.reader.layoutelements.karaoke;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEHighlightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEKaraokeDescription;

import java.util.ArrayList;
import java.util.List;

public class LEHighlight extends LayoutElement<LEHighlightDescription>  {
    /**
     * One inner list per highlight entry, holding one view per zone; a group's position is the
     * highlight index used by setItemAtVisible and getHighlightIndexAt.
     */
    private List<List<HighlightView>> highlightGroups = new ArrayList<>();

    /**
     * Group currently shown, compared by reference; null before anything is shown and after
     * clearHighlights.
     */
    private List<HighlightView> currentHighlights;

    public LEHighlight(Context context) {
        super(context);
    }

    @Override
    public void onPreload() {
        // Views are built here but only added to the layout in onLoad. Groups keep the
        // description's order, so index i matches highlight entry i; a new preload builds them
        // afresh.
        highlightGroups.clear();
        for(LEHighlightDescription.HighlightEntry highlightEntry : getLayoutElementDescription().getHighlights()) {
            List<HighlightView> highlightGroup = new ArrayList<>();
            for(Constants.Rect zone : highlightEntry.getZones()) {
                HighlightView hv = new HighlightView(getContext(), zone);
                hv.setHighlightDetails(_layoutElementDescription.getHighlightDetails());
                highlightGroup.add(hv);
            }
            highlightGroups.add(highlightGroup);
        }
        // Calling setFactorScale here pushes the current parent scale into every newly built view.
        setFactorScale(1);
    }

    @Override
    public void onLoad() {
        addHighlightViews();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onUnload() {
        clearHighlights();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        return null;
    }

    @Override
    public void setFactorScale(double factorScale) {
        super.setFactorScale(factorScale);
        // Each setParentScale call makes the view recompute its scaled zone, layout params and
        // gradient.
        for(List<HighlightView> highlightGroup : highlightGroups) {
            for(HighlightView hv : highlightGroup) {
                hv.setParentScale(getParentScale());
            }
        }
    }

    public void setItemAtVisible(int hihghLightIndex) {
        // Out-of-range indexes, including -1, are ignored, and asking again for the group already
        // shown does nothing.
        if (hihghLightIndex >= 0 && hihghLightIndex < highlightGroups.size()) {
            // To avoid animating current items
            if(currentHighlights != highlightGroups.get(hihghLightIndex)) {
                // We make sure to hide all non-current highlights
                if(currentHighlights != null)
                    for(HighlightView hv: currentHighlights)
                        hv.hideHighlight();

                currentHighlights = highlightGroups.get(hihghLightIndex);
                for(HighlightView hv : highlightGroups.get(hihghLightIndex)) {
                    // Each zone's scaled bounds are handed to the container's animations manager
                    // before that zone starts fading in.
                    getLayoutContainerParent().getAnimationsManager().animateToBounds(hv.getRelativeBounds());
                    hv.showHighlight();
                    requestLayout();
                    invalidate();
                }

            }
        }
    }

    public void clearHighlights() {
        removeAllViews();
        requestLayout();
        invalidate();

        currentHighlights = null;
    }

    public void addHighlightViews() {
        // Nothing is done when the child count equals the number of groups; otherwise only views
        // without a parent are added, so repeated calls never add a view twice.
        if (this.getChildCount() != highlightGroups.size()) {
            double screenFitScale = getLayoutContainerParent().getScreenFitScale();
            for(List<HighlightView> highlightGroup : highlightGroups) {
                for(HighlightView hv : highlightGroup) {
                    if (hv.getParent() == null) {
                        hv.clearAnimation();
                        // Starting INVISIBLE and not animating is the state that lets
                        // showHighlight run the apparition.
                        hv.setVisibility(View.INVISIBLE); //just to be sure that it wont show up
                        hv.setScreenFitScale(screenFitScale);
                        hv.setParentScale(getParentScale());
                        addView(hv);
                    }
                }
            }

            requestLayout();
            invalidate();
        }
    }

    /**
     * Every zone is checked with inclusive edges, so a view at left 10 and width 20 matches x from
     * 10 to 30. When zones overlap, the last matching group wins; -1 means no zone contains the
     * point.
     */
    public int getHighlightIndexAt(Point point) {
        int highlightIndex = -1;
        for(List<HighlightView> highlightGroup : highlightGroups) {
            for(HighlightView hv : highlightGroup) {
                int hvLeft = hv.getLeft();
                int hvRight = hvLeft + hv.getWidth();
                int hvTop = hv.getTop();
                int hvBottom = hvTop + hv.getHeight();
                if (point.x >= hvLeft && point.x <= hvRight && point.y >= hvTop && point.y <= hvBottom) {
                    highlightIndex = highlightGroups.indexOf(highlightGroup);
                }
            }
        }
        return highlightIndex;
    }

    /* returns the audio track index of the highlight, -1 if there is no such highlight */
    public int getHighlightTrack(int highlightIndex) {
        int audioTrackIndex = -1;
        // Returns -1 when the index is at or past the end of the highlight list or the entry is
        // null; otherwise returns the entry's track.
        if (getLayoutElementDescription().getHighlights().size() > highlightIndex && getLayoutElementDescription().getHighlights().get(highlightIndex) != null) {
            audioTrackIndex = getLayoutElementDescription().getHighlights().get(highlightIndex).getTrack();
        }
        return audioTrackIndex;
    }

    /**
     * Child view covering one zone, placed by top and left margins inside a FrameLayout and drawn
     * as a rounded rectangle filled with a two-colour linear gradient. Alpha animations between 0
     * and maxAlpha show and hide it, and the animating flag is kept in step with them through this
     * view's own listener callbacks.
     */
    public class HighlightView extends View implements Animation.AnimationListener {

        private Paint paint;
        private FrameLayout.LayoutParams layoutParams;
        private Shader gradient;

        private LEKaraokeDescription.HighlightDetails highlightDetails;

        private int secondColor;
        private int mainColor;

        private int margin;
        private int cornerRadius;

        private Constants.Rect zone;
        /**
         * Zone multiplied by screenFitScale * parentScale; recomputed by updateLayout and returned
         * by getRelativeBounds.
         */
        private Constants.Rect scaledZone;

        /**
         * Local drawing rectangle. Left and top stay 0, and right and bottom are set to the view's
         * pixel size.
         */
        private RectF drawBounds;
        private double screenFitScale;
        private double parentScale;

        /**
         * Alpha reached at the end of an apparition and the start of a fade, so a shown highlight
         * is never fully opaque.
         */
        private float maxAlpha = 0.4f;

        private int apparitionDuration = 500;
        private int fadeDuration = 500;

        private Animation fadeAnimation;
        private Animation apparitionAnimation;
        /**
         * True from the start of either animation until onAnimationEnd; showHighlight and
         * hideHighlight decide what to do from it.
         */
        private boolean animating;

        private Interpolator fadeInterpolator;
        private Interpolator apparitionInterpolator;

        public HighlightView(Context context, Constants.Rect zone) {
            super(context);
            this.zone = zone;
            this.scaledZone = new Constants.Rect(this.zone);
            drawBounds = new RectF();
            screenFitScale = 1;
            parentScale = 1;

            paint = new Paint();
            paint.setColor(Color.WHITE);
            fadeInterpolator = new DecelerateInterpolator();
            apparitionInterpolator = new LinearInterpolator();

            // updateLayout needs paint, drawBounds and both scales to be set first, and
            // createAnimations needs the interpolators.
            updateLayout();
            createAnimations();
        }

        public void updateLayout(){
            if (layoutParams == null){
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            // With screenFitScale 2, parentScale 1.5, a zone origin of (10, 20) and a size of
            // 100x40, scaledZone becomes origin (30, 60) with size 300x120, which is then
            // truncated to ints for the layout params.
            scaledZone.origin.x = screenFitScale * parentScale * zone.origin.x;
            scaledZone.origin.y = screenFitScale * parentScale * zone.origin.y;
            scaledZone.size.width = screenFitScale * parentScale * zone.size.width;
            scaledZone.size.height = screenFitScale * parentScale * zone.size.height;

            layoutParams.width = (int)scaledZone.size.width;
            layoutParams.height = (int)scaledZone.size.height;
            // With NO_GRAVITY, the view's position comes only from the left and top margins.
            layoutParams.setMargins((int)scaledZone.origin.x, (int)scaledZone.origin.y, 0, 0);
            layoutParams.gravity = Gravity.NO_GRAVITY;

            drawBounds.bottom = layoutParams.height;
            drawBounds.right = layoutParams.width;

            // The gradient is rebuilt after drawBounds changes, because its endpoints are taken
            // from drawBounds.
            updateGradient();
            setLayoutParams(layoutParams);
        }

        protected void createAnimations() {
            // fillAfter keeps the final alpha after the animation ends, and using this view as
            // listener lets onAnimationEnd clear animating.
            fadeAnimation = new AlphaAnimation(maxAlpha, 0);
            fadeAnimation.setDuration(fadeDuration);
            fadeAnimation.setInterpolator(fadeInterpolator);
            fadeAnimation.setFillAfter(true);
            fadeAnimation.setAnimationListener(this);

            apparitionAnimation = new AlphaAnimation(0, maxAlpha);
            apparitionAnimation.setDuration(apparitionDuration);
            apparitionAnimation.setInterpolator(apparitionInterpolator);
            apparitionAnimation.setFillAfter(true);
            apparitionAnimation.setAnimationListener(this);
        }

        private void updateGradient() {
            // Each endpoint is a drawBounds edge multiplied by the matching field of the
            // description's direction rect. Because left and top are 0, the gradient starts at (0,
            // 0). For example, direction right 1 and bottom 0 on a 300x120 view runs horizontally
            // to (300, 0). Colours are read from the description's details.
            Rect gradientCst = getLayoutElementDescription().getHighlightDetails().getGradientDirection();
            float x0 = drawBounds.left * gradientCst.left;
            float y0 = drawBounds.top * gradientCst.top;
            float x1 = drawBounds.right * gradientCst.right;
            float y1 = drawBounds.bottom * gradientCst.bottom;
            int[] colors = {getLayoutElementDescription().getHighlightDetails().getMainColor(), getLayoutElementDescription().getHighlightDetails().getSecondColor()};
            gradient = new LinearGradient(x0, y0, x1, y1, colors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }

        public void setParentScale(double parentScale) {
            this.parentScale = parentScale;
            updateLayout();
        }

        public double getScreenFitScale() {
            return screenFitScale;
        }

        public void setScreenFitScale(double screenFitScale) {
            this.screenFitScale = screenFitScale;
            updateLayout();
        }

        public void showHighlight(){
            // While the apparition is running, a new show request is dropped; a running fade is
            // replaced by the apparition.
            if ((!animating && (this.getVisibility() == GONE || this.getVisibility() == INVISIBLE))
                    || (animating && getAnimation() == fadeAnimation)) {
                apparitionAnimation.setDuration(apparitionDuration);
                animating = true;
                this.setVisibility(View.VISIBLE);
                startAnimation(apparitionAnimation);
            }
        }

        /**
         * Only a VISIBLE view is faded. Both branches act the same way, so a running apparition is
         * replaced by the fade, and onAnimationEnd then makes the view INVISIBLE.
         */
        public void hideHighlight(){
            if (!animating) {
                if(this.getVisibility() == View.VISIBLE) {
                    fadeAnimation.setDuration(fadeDuration);
                    animating = true;
                    startAnimation(fadeAnimation);
                }
            } else if (this.getVisibility() == View.VISIBLE) {
                fadeAnimation.setDuration(fadeDuration);
                animating = true;
                startAnimation(fadeAnimation);
            }
        }

        //getters et setters

        public int getApparitionDuration() {
            return apparitionDuration;
        }

        public void setApparitionDuration(int apparitionDuration) {
            this.apparitionDuration = apparitionDuration;
        }

        public int getFadeDuration() {
            return fadeDuration;
        }

        public void setFadeDuration(int fadeDuration) {
            this.fadeDuration = fadeDuration;
        }


        public void setCornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
        }

        public void setMargin(int margin) {
            this.margin = margin;
            // zone is replaced with the result of addMargin, so a later call starts from the
            // already adjusted zone and not from the one given to the constructor.
            zone = zone.addMargin(this.margin);
            updateLayout();
        }

        public void setMainColor(int mainColor) {
            this.mainColor = mainColor;
            paint.setColor(this.mainColor);
        }

        public void setSecondeColor(int secondeColor) {
            this.secondColor = secondeColor;
            updateGradient();
        }

        public int getSecondeColor() {
            return secondColor;
        }

        public LEKaraokeDescription.HighlightDetails getHighlightDetails() {
            return highlightDetails;
        }

        public Interpolator getFadeInterpolator() {
            return fadeInterpolator;
        }

        public void setFadeInterpolator(Interpolator fadeInterpolator) {
            this.fadeInterpolator = fadeInterpolator;
            fadeAnimation.setInterpolator(this.fadeInterpolator);
        }

        public Interpolator getApparitionInterpolator() {
            return apparitionInterpolator;
        }

        public void setApparitionInterpolator(Interpolator apparitionInterpolator) {
            this.apparitionInterpolator = apparitionInterpolator;
            apparitionAnimation.setInterpolator(apparitionInterpolator);
        }

        public void setHighlightDetails(LEKaraokeDescription.HighlightDetails highlightDetails) {
            this.highlightDetails = highlightDetails;

            // onPreload passes the description's own details, and the durations, margin and corner
            // radius are read from that same description. The new durations take effect on the
            // next show or hide, which reapply setDuration.
            setFadeDuration(getLayoutElementDescription().getHighlightDetails().getFadeDuration());
            setMargin(getLayoutElementDescription().getHighlightDetails().getMargin());
            setCornerRadius(getLayoutElementDescription().getHighlightDetails().getCornerRadius());
            setApparitionDuration(getLayoutElementDescription().getHighlightDetails().getApparitionDuration());
            updateLayout();
        }

        public Constants.Rect getRelativeBounds() {
            return scaledZone;
        }

        //end getters et setters

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Only a fade hides the view; after an apparition, fillAfter leaves it at maxAlpha and
            // VISIBLE.
            if (animation == fadeAnimation) {
                setVisibility(View.INVISIBLE);
            }
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            // The corner radius scales like the zone, so a radius of 8 with screenFitScale 2 and
            // _parentScale 1.5 is drawn with 24-pixel corners.
            canvas.drawRoundRect(drawBounds, (float)(cornerRadius * screenFitScale * _parentScale), (float)(cornerRadius * screenFitScale * _parentScale), paint);
        }
    }
}
