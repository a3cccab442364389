/*
 * Shows a floating box with a message and an exit button beside the reflow region, pointing at it
 * with one of eight arrow images. positionPopup must run first: it scales the reflow boundaries
 * into layout pixels and stores targetX, targetY and arrowPosition. showPopup then adds the popup
 * to readerView with a fade on first show, or slides it there from lastX and lastY otherwise.
 * hidePopup fades it out and removes it 200 ms later. setLoading swaps the button for a progress
 * bar and schedules dismissAction, which exits reflow and hides the popup a second later unless it
 * is cancelled.
 */
package com.ralvavan.dp.reader.reflow;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;

import java.util.List;

/** This is the reflow popup, that allows the user to exit the reflow mode. */
public class ReflowPopup implements View.OnClickListener {
    private FrameLayout popupLayout;
    private LinearLayout contentLayout;

    /**
     * Code written by positionPopup and read by updateArrowVisibility: 1 above the selection, 2 to
     * its right, 3 below, 4 to its left, 5 and 6 above aligned left and right, 7 and 8 below
     * aligned right and left, 9 the fallback with no arrow. The initial 0 changes no arrow.
     */
    private int arrowPosition;
    private ImageView arrowTopCenter;
    private ImageView arrowTopLeft;
    private ImageView arrowTopRight;
    private ImageView arrowRight;
    private ImageView arrowLeft;
    private ImageView arrowBottomCenter;
    private ImageView arrowBottomLeft;
    private ImageView arrowBottomRight;

    private ProgressBar progressBar;
    private ImageView button;
    /**
     * Latest step written by the progress worker and read by the update it posts to the handler.
     */
    private int progress;
    private boolean progressShown;
    private TextView messageView;

    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;
    private TranslateAnimation popupAnimation;
    /**
     * True from the moment showPopup adds popupLayout to readerView until the delayed removal in
     * hidePopup runs; it keeps the view from being added twice.
     */
    private boolean shown;

    /**
     * onClick forwards a button click only while this is non-null.
     */
    private ReflowPopupCallback callback;

    private ReaderActivity activity;
    private ReaderView readerView;
    /**
     * Margin position the popup was last placed at or slid to. Both at zero means it is not yet
     * placed, and hidePopup resets them so the next showPopup places it without sliding.
     */
    private double lastX;
    private double lastY;

    /**
     * Left and top margins in readerView pixels, computed by positionPopup and applied by
     * showPopup.
     */
    private double targetX;
    private double targetY;

    /**
     * Runs the delayed removal, the delayed dismissAction and the progress updates.
     */
    private Handler handler;

    /**
     * constructor
     * 
     * @param activity the activity on which the parent interface is added
     * @param readerView the view on which the parent interface is added
     */
    public ReflowPopup(ReaderActivity activity, ReaderView readerView) {
        this.activity = activity;
        this.readerView = readerView;
        lastX = 0f;
        lastY = 0f;
        targetX = 0f;
        targetY = 0f;
        handler = SafeHandler.getInstance().createHandler();

        buildViews();

        // Must follow buildViews, because the bar is appended to contentLayout, which buildViews
        // creates.
        addProgressBar();
    }

    private void buildViews() {
        button = new ImageView(activity);
        button.setImageResource(AppResources.DrawableResources.afdpreader_reflow_button);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(activity, 55),
                Pixels.convertDipsToPixels(activity, 55)));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves reflow mode first and then starts the fade-out, the same order that
                // dismissAction uses.
                exitReflowMode();
                hidePopup();
            }

        });

        messageView = new TextView(activity);
        messageView.setEllipsize(TextUtils.TruncateAt.END);
        messageView.setMaxLines(2);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(Pixels.convertDipsToPixels(activity, 5), Pixels.convertDipsToPixels(activity, 5),
                Pixels.convertDipsToPixels(activity, 5), Pixels.convertDipsToPixels(activity, 5));
        // 200 dp of text plus the 55 dp button fills the 255 dp content width that is used for the
        // popup size below.
        messageView
                .setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(activity, 200),
                        Pixels.convertDipsToPixels(activity, 55)));

        arrowTopCenter = new ImageView(activity);
        arrowTopCenter.setImageResource(AppResources.DrawableResources.popup_arrow_top);
        FrameLayout.LayoutParams topArrow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        arrowTopCenter.setLayoutParams(topArrow);
        arrowTopCenter.invalidate();
        // Measured right away so that getMeasuredWidth and getMeasuredHeight are available for the
        // margins and popup size below, before any layout pass.
        arrowTopCenter.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        arrowTopLeft = new ImageView(activity);
        arrowTopLeft.setImageResource(AppResources.DrawableResources.popup_arrow_top);
        FrameLayout.LayoutParams topLeftArrow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        this.arrowTopLeft.setLayoutParams(topLeftArrow);
        this.arrowTopLeft.invalidate();
        this.arrowTopLeft.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Moves the top-left arrow inward by half its own width, so it points near the corner
        // instead of sitting flush against the edge.
        topLeftArrow.setMargins(this.arrowTopLeft.getMeasuredWidth() / 2, 0, 0, 0);

        arrowTopRight = new ImageView(activity);
        arrowTopRight.setImageResource(AppResources.DrawableResources.popup_arrow_top);
        FrameLayout.LayoutParams topRightArrow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        this.arrowTopRight.setLayoutParams(topRightArrow);
        this.arrowTopRight.invalidate();
        this.arrowTopRight.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Mirror of the top-left arrow: a right margin of half its width.
        topRightArrow.setMargins(0, 0, this.arrowTopRight.getMeasuredWidth() / 2, 0);

        arrowRight = new ImageView(activity);
        arrowRight.setImageResource(AppResources.DrawableResources.popup_arrow_right);
        FrameLayout.LayoutParams rightArrow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        arrowRight.setLayoutParams(rightArrow);
        arrowRight.invalidate();
        arrowRight.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        arrowLeft = new ImageView(activity);
        arrowLeft.setImageResource(AppResources.DrawableResources.popup_arrow_left);
        FrameLayout.LayoutParams leftArrow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        arrowLeft.setLayoutParams(leftArrow);
        arrowLeft.invalidate();
        arrowLeft.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        arrowBottomCenter = new ImageView(activity);
        arrowBottomCenter.setImageResource(AppResources.DrawableResources.popup_arrow_bottom);
        FrameLayout.LayoutParams bottomArrow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        arrowBottomCenter.setLayoutParams(bottomArrow);
        arrowBottomCenter.invalidate();
        arrowBottomCenter.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        arrowBottomLeft = new ImageView(activity);
        arrowBottomLeft.setImageResource(AppResources.DrawableResources.popup_arrow_bottom);
        FrameLayout.LayoutParams bottomLeftArrow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        arrowBottomLeft.setLayoutParams(bottomLeftArrow);
        arrowBottomLeft.invalidate();
        arrowBottomLeft.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Same half-width inset for the bottom corner arrows as for the top ones.
        bottomLeftArrow.setMargins(arrowBottomLeft.getMeasuredWidth() / 2, 0, 0, 0);

        arrowBottomRight = new ImageView(activity);
        arrowBottomRight.setImageResource(AppResources.DrawableResources.popup_arrow_bottom);
        FrameLayout.LayoutParams bottomRightArrow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        arrowBottomRight.setLayoutParams(bottomRightArrow);
        arrowBottomRight.invalidate();
        arrowBottomRight.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bottomRightArrow.setMargins(0, 0, arrowBottomRight.getMeasuredWidth() / 2, 0);

        contentLayout = new LinearLayout(activity);
        contentLayout.setBackgroundResource(AppResources.DrawableResources.popup_edges);
        contentLayout.addView(messageView);
        contentLayout.addView(button);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                Pixels.convertDipsToPixels(activity, 255), Pixels.convertDipsToPixels(activity, 55),
                Gravity.CENTER);
        // Margins equal to each arrow's thickness leave a band on every side where the arrows draw
        // outside the 255 x 55 dp box.
        contentParams.setMargins(arrowLeft.getMeasuredWidth(), arrowTopCenter.getMeasuredHeight(),
                arrowRight.getMeasuredWidth(), arrowBottomCenter.getMeasuredHeight());
        contentLayout.setLayoutParams(contentParams);

        popupLayout = new FrameLayout(activity);
        // Content plus the side arrows; for example, if 255 dp converts to 510 px and each side
        // arrow is 20 px wide, the popup is 550 px wide.
        int width = Pixels.convertDipsToPixels(activity, 255) + arrowLeft.getMeasuredWidth()
                + arrowRight.getMeasuredWidth();
        int height = Pixels.convertDipsToPixels(activity, 55) + arrowTopCenter.getMeasuredHeight()
                + arrowBottomCenter.getMeasuredHeight();
        // NO_GRAVITY means that only the left and top margins set in showPopup decide where the
        // popup sits inside readerView.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.NO_GRAVITY);
        popupLayout.setLayoutParams(params);
        popupLayout.requestLayout();

        // Content is added first, so every arrow is drawn above it.
        popupLayout.addView(contentLayout);
        popupLayout.addView(arrowTopCenter);
        popupLayout.addView(arrowTopLeft);
        popupLayout.addView(arrowTopRight);
        popupLayout.addView(arrowRight);
        popupLayout.addView(arrowLeft);
        popupLayout.addView(arrowBottomCenter);
        popupLayout.addView(arrowBottomLeft);
        popupLayout.addView(arrowBottomRight);
    }

    /**
     * The bar gets the same 55 dp square as the button and is appended after it in the content
     * row; setLoading and hidePopup switch which of the two is visible.
     */
    private void addProgressBar() {
        progressBar = new ProgressBar(activity);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(activity, 55),
                Pixels.convertDipsToPixels(activity, 55)));
        progress = 0;

        contentLayout.addView(progressBar);

        progressShown = true;
    }

    private void startProgress() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Each of the 100 steps sleeps 20 ms, stores i in progress and posts the view
                // update through handler rather than touching the bar from the worker thread.
                for (int i = 0; i < 100; i++) {
                    try {
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    progress = i;
                    handler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });
                }
            }
        });

        // leave the reflow mode after a second of loading
        handler.postDelayed(dismissAction, 1000);
    }

    /**
     * Kept as a single field instance so that removeCallbacks in setLoading(false) matches the
     * same Runnable that was posted.
     */
    private Runnable dismissAction = new Runnable() {

        @Override
        public void run() {
            exitReflowMode();
            hidePopup();
        }
    };

    /**
     * Shared by the button and by dismissAction; guided navigation is turned off before the
     * controller exits reflow.
     */
    private void exitReflowMode() {
        // leave the reflow mode
        activity.getReaderGuidedNavigation().setReflowMode(false);
        activity.getReflowController().exitReflow();
    }

    /**
     * Position the popup with the given layout and reflow boundaries.
     * 
     * @param guidedNavigationLayout the layout on which we draw
     * @param listBoundariesReflow the reflow boundaries with which we position the popup
     */
    public void positionPopup(final LayoutContainer guidedNavigationLayout,
            final List<Constants.Rect> listBoundariesReflow) {
        // A null layout or an empty boundary list leaves targetX, targetY and arrowPosition as the
        // previous call set them.
        if (guidedNavigationLayout != null) {
            double x = guidedNavigationLayout.getBounds().origin.x;
            double y = guidedNavigationLayout.getBounds().origin.y;
            double width = guidedNavigationLayout.getContentWidth();
            double height = guidedNavigationLayout.getContentHeight();
            Constants.Rect layoutRect = new Constants.Rect(x, y, width, height);
            Constants.Size layoutRectPadding = new Constants.Size(guidedNavigationLayout.getPaddingLeft(),
                    guidedNavigationLayout.getPaddingTop());

            if (listBoundariesReflow != null && listBoundariesReflow.size() > 0) {
                Constants.Rect rectFirst = listBoundariesReflow.get(0);
                Constants.Rect rect = new Constants.Rect(rectFirst);
                // Grows the copy of the first rectangle into the union of all boundaries;
                // repeating the first one does not change the union.
                for (Constants.Rect r : listBoundariesReflow) {
                    rect = rect.union(r);
                }
                // The boundaries are scaled as fractions of the content size and shifted by the
                // layout origin and padding. With origin (100, 50), content 800 x 1000, padding
                // (20, 10) and a union at (0.25, 0.5) of size 0.5 x 0.1, the box becomes x 320, y
                // 560, 400 wide and 100 high.
                double originX = layoutRect.origin.x + (rect.origin.x * layoutRect.size.width)
                        + layoutRectPadding.width;
                double originY = layoutRect.origin.y + (rect.origin.y * layoutRect.size.height)
                        + layoutRectPadding.height;
                double newWidth = rect.size.width * layoutRect.size.width;
                double newHeight = rect.size.height * layoutRect.size.height;
                rect = new Constants.Rect(originX, originY, newWidth, newHeight);

                popupLayout.invalidate();
                popupLayout.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                double boxX = rect.origin.x;
                double boxY = rect.origin.y;
                double boxWidth = rect.size.width;
                double boxHeight = rect.size.height;

                // Same size formula as in buildViews, recomputed from the arrows' measured sizes.
                double popupWidth = Pixels.convertDipsToPixels(activity, 255) + arrowLeft.getMeasuredWidth()
                        + arrowRight.getMeasuredWidth();
                double popupHeight = Pixels.convertDipsToPixels(activity, 55) + arrowTopCenter.getMeasuredHeight()
                        + arrowBottomCenter.getMeasuredHeight();

                double popupXCenter = boxX + (rect.size.width - popupWidth) / 2;
                double popupYTop = boxY - popupHeight;

                // The parent bounds act as the screen edges that every placement below is checked
                // against.
                double rootX = guidedNavigationLayout.getParentBounds().origin.x;
                double rootY = guidedNavigationLayout.getParentBounds().origin.y;
                double rootWidth = guidedNavigationLayout.getParentBounds().size.width;
                double rootHeight = guidedNavigationLayout.getParentBounds().size.height;

                boolean posed = false;

                // we test to position the popup above the selection
                if ((boxY > popupHeight || (boxY < popupHeight && (rootWidth - (boxX + boxWidth)) < popupWidth && boxX < popupWidth))) {
                    // Above is preferred: with the box top at 560 and a popup 150 high, targetY
                    // becomes 410 with arrow code 1.
                    if (boxY > popupHeight) {
                        targetY = boxY - popupHeight;
                        arrowPosition = 1;
                        if (Debug.LOGENABLED) {
                            Log.d("ReflowPopup", "top");
                        }
                        posed = true;
                    }

                    // Below is tried only when above failed, and only with no room on either side
                    // and enough room under the box; if it fails, posed stays false and the
                    // fallback later overrides the targetX chosen below.
                    if (!posed && (rootHeight - (boxY + boxHeight)) > popupHeight
                            && (rootWidth - (boxX + boxWidth)) < popupWidth && boxX < popupWidth) {
                        posed = true;
                        targetY = boxY + boxHeight;
                        arrowPosition = 3;
                        if (Debug.LOGENABLED) {
                            Log.d("ReflowPopup", "bottom");
                        }
                    }

                    // Centers horizontally when the whole box is inside the root and a centered
                    // popup fits. Box x 320, width 400, popup 550, root 0 to 1080: 520 > 275 and
                    // 795 < 1080, so targetX = 320 + (400 - 550) / 2 = 245.
                    if (boxX > rootX && (boxX + boxWidth) < rootWidth && boxWidth / 2 + boxX > popupWidth / 2
                            && (boxWidth + popupWidth) / 2 + boxX < rootWidth) {
                        // center the popup over the selection box when we have space
                        targetX = boxX + (boxWidth - popupWidth) / 2;

                    }
                    else if (boxX < rootX && (boxX + boxWidth) < rootWidth && boxX + boxWidth > popupWidth) {
                        // the selection starts before the root: center the popup on its visible part
                        targetX = (boxX + boxWidth - popupWidth) / 2;

                    }
                    else if (boxX > rootX && (boxX + boxWidth) > rootWidth && rootWidth - boxX > popupWidth) {
                        // the selection ends after the root: center the popup on its visible part
                        targetX = (rootWidth - boxX - popupWidth) / 2 + boxX;
                    }
                    else if (boxX < rootX && (boxX + boxWidth) > rootWidth) {
                        // we position the popup on the center of the screen when there's no more room on the right and
                        // on the left of the selection
                        targetX = (rootWidth - popupWidth) / 2;

                    }
                    else if (boxX < rootX && (boxX + boxWidth) < popupWidth) {
                        // we position the popup on top of the selection but aligned to the left
                        targetX = rootX;

                        if (arrowPosition == 1) {
                            arrowPosition = 5;
                            if (Debug.LOGENABLED) {
                                Log.d("ReflowPopup", "top l");
                            }
                        }
                        if (arrowPosition == 3) {
                            arrowPosition = 8;
                            if (Debug.LOGENABLED) {
                                Log.d("ReflowPopup", "bottom l");
                            }
                        }
                    }
                    else if (boxX > rootX && (boxX + boxWidth) > rootWidth && rootWidth - boxX < popupWidth) {
                        // we position the popup on top of the selection but aligned to the right
                        targetX = rootWidth - popupWidth;

                        if (arrowPosition == 1) {
                            arrowPosition = 6;
                            if (Debug.LOGENABLED) {
                                Log.d("ReflowPopup", "top r");
                            }
                        }
                        if (arrowPosition == 3) {
                            arrowPosition = 7;
                            if (Debug.LOGENABLED) {
                                Log.d("ReflowPopup", "bottom r");
                            }
                        }
                    }
                    else if (boxX > rootX && boxWidth / 2 + boxX < popupWidth / 2) {
                        // we position the popup on top of the selection but aligned to the left
                        targetX = boxX;

                        if (arrowPosition == 1) {
                            arrowPosition = 5;
                            if (Debug.LOGENABLED) {
                                Log.d("ReflowPopup", "top l");
                            }
                        }
                        if (arrowPosition == 3) {
                            arrowPosition = 8;
                            if (Debug.LOGENABLED) {
                                Log.d("ReflowPopup", "bottom l");
                            }
                        }
                    }
                    else if (boxX > rootX && (boxWidth + popupWidth) / 2 + boxX > rootWidth) {
                        // we position the popup on top of the selection but aligned to the right
                        targetX = boxX + boxWidth - popupWidth;

                        if (arrowPosition == 1) {
                            arrowPosition = 6;
                            if (Debug.LOGENABLED) {
                                Log.d("ReflowPopup", "top r");
                            }
                        }
                        if (arrowPosition == 3) {
                            arrowPosition = 7;
                            if (Debug.LOGENABLED) {
                                Log.d("ReflowPopup", "bottom r");
                            }
                        }
                    }
                }

                // we test to position the popup next to the selection
                if (!posed && boxY < popupHeight && ((rootWidth - (boxX + boxWidth)) > popupWidth || boxX > popupWidth)) {
                    // we firstly test to position the popup right to the selection
                    if ((rootWidth - (boxX + boxWidth)) > popupWidth) {
                        // Right is preferred; the popup starts at the box's right edge and arrow
                        // code 2 shows the left-pointing arrow.
                        posed = true;
                        targetX = boxX + boxWidth;
                        arrowPosition = 2;
                        if (Debug.LOGENABLED) {
                            Log.d("ReflowPopup", "right");
                        }
                    }

                    if (!posed && boxX > popupWidth) {
                        // position the popup left to the selection if there is space
                        posed = true;
                        // Otherwise the popup ends at the box's left edge, with arrow code 4.
                        targetX = boxX - popupWidth;
                        arrowPosition = 4;
                        if (Debug.LOGENABLED) {
                            Log.d("ReflowPopup", "left");
                        }
                    }

                    // Centers vertically on the box when the box and a centered popup both fit in
                    // the root height; if none of these three cases matches, targetY keeps the
                    // value from the previous call.
                    if (boxY > rootY && boxY + boxHeight < rootHeight && boxHeight / 2 + boxY > popupHeight / 2
                            && (boxHeight + popupHeight) / 2 + boxY < rootHeight) {
                        // center the popup compared to the selection height
                        targetY = boxY + (boxHeight - popupHeight) / 2;

                    }

                    else if (boxY > rootY && boxY + boxHeight > rootHeight && rootHeight - boxY > popupHeight) {
                        // the selection ends below the root
                        targetY = (rootHeight - boxY - popupHeight) / 2;
                    }
                    else if (boxY < rootY && boxY + boxHeight < rootHeight && boxY + boxHeight > popupHeight) {
                        // the selection starts above the root
                        targetY = (boxY + boxHeight - popupHeight) / 2;
                    }
                }

                // Fallback when no placement fits: horizontally centered, one popup height from
                // the top, and no arrow.
                if (!posed) {
                    targetX = (rootWidth - popupWidth) / 2;
                    targetY = popupHeight;
                    arrowPosition = 9;
                    if (Debug.LOGENABLED) {
                        Log.d("ReflowPopup", "default");
                    }
                }
            }
        }
    }

    /**
     * Show the popup.
     */
    public void showPopup() {
        // given the fact that we have a static height and width, we can calculate where we should position the popup
        // with the margins given the flow

        float moveX = (float) Math.abs(targetX - lastX);
        // Distances from the last placement to the new target, used as the slide length; their
        // signs are restored from the comparisons below.
        float moveY = (float) Math.abs(targetY - lastY);

        popupAnimation = null;

        // Arrows are switched before any drawing, so they match the arrowPosition just set by
        // positionPopup.
        updateArrowVisibility();

        // A popup that is not shown, or that was never placed, is set straight at the target with
        // a fade instead of sliding there.
        if ((lastX == 0 && lastY == 0) || !shown) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) popupLayout.getLayoutParams();
            // The popup uses FrameLayout parameters set in buildViews, and the target becomes its
            // left and top margins.
            layoutParams.setMargins((int) targetX, (int) targetY, 0, 0);

            // add the layout to the parent view.
            if (!shown) {
                // Added only when it is not attached yet; shown then blocks a second add.
                readerView.addView(popupLayout, layoutParams);
            }
            startFadeIn(popupLayout);

            shown = true;

            Animation animation = AnimationUtils.loadAnimation(popupLayout.getContext(), android.R.anim.fade_in);
            popupLayout.setAnimation(animation);

            lastX = targetX;
            lastY = targetY;

        }
        else {
            // The signs follow the direction of travel: from (245, 410) to (600, 200), moveX is
            // 355 and moveY is 210, giving a translation of (0 to 355, 0 to -210).
            if (lastX < targetX) {
                if (lastY < targetY) {
                    popupAnimation = new TranslateAnimation(0, moveX, 0, moveY);
                }
                else {
                    popupAnimation = new TranslateAnimation(0, moveX, 0, -moveY);
                }
            }
            else {
                if (lastY < targetY) {
                    popupAnimation = new TranslateAnimation(0, -moveX, 0, moveY);
                }
                else {
                    popupAnimation = new TranslateAnimation(0, -moveX, 0, -moveY);
                }
            }

            popupAnimation.setDuration(200);
            popupAnimation.setFillEnabled(true);

            // The translation moves only the drawing, and the real margins change in
            // onAnimationEnd below.
            popupLayout.startAnimation(popupAnimation);

            // getAnimation returns the translation just started, so the listener is attached to
            // it.
            popupLayout.getAnimation().setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // lastX and lastY advance as soon as the slide starts, so a new showPopup
                    // during the slide measures its distance from the new target.
                    lastX = targetX;
                    lastY = targetY;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Commits the target as margins so the popup stays where the slide ended when
                    // the translation is cleared.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) popupLayout.getLayoutParams();
                    layoutParams.setMargins((int) targetX, (int) targetY, 0, 0);
                    popupLayout.setLayoutParams(layoutParams);
                }
            });

        }
    }

    private void updateArrowVisibility() {
        // Each code makes exactly one arrow visible, pointing from the popup toward the selection
        // (popup above means the bottom arrow). Code 9 hides all of them, and any other code
        // leaves them as they are.
        if (arrowPosition == 9) {
            arrowTopCenter.setVisibility(View.INVISIBLE);
            arrowTopLeft.setVisibility(View.INVISIBLE);
            arrowTopRight.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowBottomCenter.setVisibility(View.INVISIBLE);
            arrowBottomLeft.setVisibility(View.INVISIBLE);
            arrowBottomRight.setVisibility(View.INVISIBLE);
        }
        else
            if (arrowPosition == 3) {
                arrowTopCenter.setVisibility(View.VISIBLE);
                arrowTopLeft.setVisibility(View.INVISIBLE);
                arrowTopRight.setVisibility(View.INVISIBLE);
                arrowRight.setVisibility(View.INVISIBLE);
                arrowLeft.setVisibility(View.INVISIBLE);
                arrowBottomCenter.setVisibility(View.INVISIBLE);
                arrowBottomLeft.setVisibility(View.INVISIBLE);
                arrowBottomRight.setVisibility(View.INVISIBLE);
            }
            else
                if (arrowPosition == 4) {
                    arrowTopCenter.setVisibility(View.INVISIBLE);
                    arrowTopLeft.setVisibility(View.INVISIBLE);
                    arrowTopRight.setVisibility(View.INVISIBLE);
                    arrowRight.setVisibility(View.VISIBLE);
                    arrowLeft.setVisibility(View.INVISIBLE);
                    arrowBottomCenter.setVisibility(View.INVISIBLE);
                    arrowBottomLeft.setVisibility(View.INVISIBLE);
                    arrowBottomRight.setVisibility(View.INVISIBLE);
                }
                else
                    if (arrowPosition == 1) {
                        arrowTopCenter.setVisibility(View.INVISIBLE);
                        arrowTopLeft.setVisibility(View.INVISIBLE);
                        arrowTopRight.setVisibility(View.INVISIBLE);
                        arrowRight.setVisibility(View.INVISIBLE);
                        arrowLeft.setVisibility(View.INVISIBLE);
                        arrowBottomCenter.setVisibility(View.VISIBLE);
                        arrowBottomLeft.setVisibility(View.INVISIBLE);
                        arrowBottomRight.setVisibility(View.INVISIBLE);
                    }
                    else
                        if (arrowPosition == 2) {
                            arrowTopCenter.setVisibility(View.INVISIBLE);
                            arrowTopLeft.setVisibility(View.INVISIBLE);
                            arrowTopRight.setVisibility(View.INVISIBLE);
                            arrowRight.setVisibility(View.INVISIBLE);
                            arrowLeft.setVisibility(View.VISIBLE);
                            arrowBottomCenter.setVisibility(View.INVISIBLE);
                            arrowBottomLeft.setVisibility(View.INVISIBLE);
                            arrowBottomRight.setVisibility(View.INVISIBLE);
                        }
                        else
                            if (arrowPosition == 8) {
                                arrowTopCenter.setVisibility(View.INVISIBLE);
                                arrowTopLeft.setVisibility(View.VISIBLE);
                                arrowTopRight.setVisibility(View.INVISIBLE);
                                arrowRight.setVisibility(View.INVISIBLE);
                                arrowLeft.setVisibility(View.INVISIBLE);
                                arrowBottomCenter.setVisibility(View.INVISIBLE);
                                arrowBottomLeft.setVisibility(View.INVISIBLE);
                                arrowBottomRight.setVisibility(View.INVISIBLE);
                            }
                            else
                                if (arrowPosition == 7) {
                                    arrowTopCenter.setVisibility(View.INVISIBLE);
                                    arrowTopLeft.setVisibility(View.INVISIBLE);
                                    arrowTopRight.setVisibility(View.VISIBLE);
                                    arrowRight.setVisibility(View.INVISIBLE);
                                    arrowLeft.setVisibility(View.INVISIBLE);
                                    arrowBottomCenter.setVisibility(View.INVISIBLE);
                                    arrowBottomLeft.setVisibility(View.INVISIBLE);
                                    arrowBottomRight.setVisibility(View.INVISIBLE);
                                }
                                else
                                    if (arrowPosition == 6) {
                                        arrowTopCenter.setVisibility(View.INVISIBLE);
                                        arrowTopLeft.setVisibility(View.INVISIBLE);
                                        arrowTopRight.setVisibility(View.INVISIBLE);
                                        arrowRight.setVisibility(View.INVISIBLE);
                                        arrowLeft.setVisibility(View.INVISIBLE);
                                        arrowBottomCenter.setVisibility(View.INVISIBLE);
                                        arrowBottomLeft.setVisibility(View.INVISIBLE);
                                        arrowBottomRight.setVisibility(View.VISIBLE);
                                    }
                                    else
                                        if (arrowPosition == 5) {
                                            arrowTopCenter.setVisibility(View.INVISIBLE);
                                            arrowTopLeft.setVisibility(View.INVISIBLE);
                                            arrowTopRight.setVisibility(View.INVISIBLE);
                                            arrowRight.setVisibility(View.INVISIBLE);
                                            arrowLeft.setVisibility(View.INVISIBLE);
                                            arrowBottomCenter.setVisibility(View.INVISIBLE);
                                            arrowBottomLeft.setVisibility(View.VISIBLE);
                                            arrowBottomRight.setVisibility(View.INVISIBLE);
                                        }
    }

    /**
     * Hide the popup.
     */
    public void hidePopup() {
        // hide the popup view in the readerView
        if (shown) {

            // Resetting to zero makes the next showPopup place the popup directly instead of
            // sliding it from its old spot.
            lastX = 0;
            lastY = 0;

            startFadeOut(popupLayout);

            // The 200 ms delay matches the fade-out, so the view is removed once the popup is
            // transparent. shown stays true until then, so a showPopup in that window does not add
            // the view again.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    readerView.removeView(popupLayout);
                    shown = false;

                    // Restores the default state for the next show: the button visible and the
                    // progress bar gone.
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (button != null) {
                        button.setVisibility(View.VISIBLE);
                    }
                }
            }, 200);
        }
    }

    private void startFadeIn(View view) {
        fadeInAnimation = new AlphaAnimation(0, 1);
        // 300 ms fade attached with setAnimation, so it plays when the view next draws.
        fadeInAnimation.setDuration(300);

        view.setAnimation(fadeInAnimation);
    }

    private void startFadeOut(View view) {
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(200);

        // The popup is already on screen, so the fade-out is started at once.
        view.setAnimation(fadeOutAnimation);

        view.startAnimation(fadeOutAnimation);
    }

    /** OnClick callback. */
    @Override
    public void onClick(View v) {
        // when we click on the button we callback to the reflow interface
        if (v == button) {
            // Only the exit button is forwarded to the callback; other views are ignored.
            notifyCallback();
        }
    }

    private void notifyCallback() {
        if (callback != null) {
            callback.onButtonClick();
        }
    }

    /**
     * Set the message to be displayed in the messageView TextView.
     * 
     * @param message message to be displayed
     */
    public void setMessage(String message) {
        // At most two lines inside the 200 x 55 dp message area, with an end ellipsis.
        messageView.setText(message);
    }

    /**
     * Set the loading status of the progress bar.
     * 
     * @param loading a boolean to set the loading status
     */
    public void setLoading(boolean loading) {
        if (loading) {
            // While loading, the progress bar replaces the button and the popup dismisses itself
            // after one second.
            button.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            startProgress();
        }
        else {
            progressBar.setVisibility(View.INVISIBLE);
            button.setVisibility(View.VISIBLE);
            // Cancels a dismiss that has not run yet, so calling setLoading(false) within the
            // second keeps reflow mode and the popup.
            handler.removeCallbacks(dismissAction);
        }
    }
}
