/*
 * Displays a before/after comparison: the after image fills the element and the before image is
 * drawn over it, and both drawables get one cursor level from 0 to 10000 that touch input moves.
 * onPreload creates bitmap wrappers for the first image of each side, plus 128-pixel thumbnails
 * when a side has several images. onLoad loads them, and onValidBitmap receives the results,
 * installs the drawables and reports Loaded once everything is in. With several images, two bottom
 * galleries pick the pair that is shown, while the header, selector strip and preview popup are
 * shown and hidden by posted handler tasks. The touch handler and gallery listeners in this
 * package receive this instance and call its package-private methods.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEImageComparatorDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LEImageComparatorState;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinnerNoInteraction;
import com.ralvavan.utils.widgets.galleryview.ZoomCenterGalleryAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own fade animations, whose end hides the faded overlay, and to every bitmap
 * wrapper it creates, routing each result by the wrapper that delivered it.
 */
public class LEImageComparator extends LayoutElement<LEImageComparatorDescription> implements Animation.AnimationListener, BitmapWrapper.BitmapWrapperListener
{
    /*
     * Elements
     */
    private BitmapWrapper beforeWrapper;
    /**
     * Wrappers for the full-size images being shown; either one stays null when its side has no
     * first image, which is what hasMissingImages tests, and the replace methods swap in new
     * instances.
     */
    private BitmapWrapper afterWrapper;
    /**
     * One thumbnail wrapper per image, in description order, filled only when either side has more
     * than one image; the gallery listeners hold these same list objects, so the lists are filled
     * in place and never reassigned.
     */
    private List<BitmapWrapper> beforeThumbs = new ArrayList<>();
    private List<BitmapWrapper> afterThumbs = new ArrayList<>();
    /**
     * Shared cursor level on the Drawable level scale of 0 to 10000; 5000 puts the split in the
     * middle, and resetView returns to it.
     */
    private int cursorPosition = 5000;
    /**
     * The gallery positions picked (selected) and those of the images shown.
     */
    private int selectedBefore = 0, selectedAfter = 0, shownBefore = 0, shownAfter = 0;
    /**
     * Set in onStart and cleared in onUnload; while it is false the hide task reschedules itself
     * instead of fading.
     */
    private boolean started = false;
    /**
     * Cleared while code moves the galleries and set again 500 ms later; showPopupPreview does
     * nothing while it is false.
     */
    private boolean selectionEnabled = true;
    private ImageComparatorTouchHandler eventWellListener;
    /**
     * Scratch matrix and point reused by setCursorFromPoint on every touch, so that path allocates
     * nothing.
     */
    private Matrix imageMatrix = new Matrix();
    private float[] pointBuffer = new float[2];

    /*
     * Views
     */
    private LinearLayout headerLayout;
    private LinearLayout selectorsContainer;
    private ImageView beforeView;
    private ImageView afterView;
    private ImageView beforeIcon;
    private ImageView afterIcon;
    private TextView beforeCaption;
    private TextView afterCaption;
    /**
     * Width divided by height of the loaded before and after bitmaps; when the two differ, the
     * after drawable gets level 0 instead of the cursor level.
     */
    private float beforeRatio;
    private float afterRatio;

    /*
     * Spinner and popup
     */
    private GalleryAbsSpinnerNoInteraction beforeGallery;
    private GalleryAbsSpinnerNoInteraction afterGallery;
    private BeforeSpinnerListener beforeSelectionListener;
    private AfterSpinnerListener afterSelectionListener;
    private BitmapSpinnerAdapter beforeAdapter;
    private BitmapSpinnerAdapter afterAdapter;
    private ArrowPopup popup;
    private TextView popupCaption;
    private ImageView popupImage;

    /*
     * Animations
     */
    private AlphaAnimation headerFadeOut = new AlphaAnimation(1, 0);
    /**
     * Both fade-outs report their end to onAnimationEnd, which hides the overlay; the selector
     * fade-out keeps its final transparent frame until that happens.
     */
    private AlphaAnimation selectorsFadeOut = new AlphaAnimation(1, 0);
    private AlphaAnimation selectorsFadeIn = new AlphaAnimation(0, 1);

    public LEImageComparator(Context context)
    {
        super(context);
        initialize();
    }

    private void initialize()
    {
        eventWellListener = new ImageComparatorTouchHandler(this);
        createViews();
    }

    private void createViews()
    {
        // 10 dp converted to pixels, used for paddings and margins; the popup uses half of it
        // between the caption and the image.
        final int spacing = Pixels.convertDipsToPixels(getContext(), 10);

        beforeView = new ImageView(getContext());
        beforeView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        afterView = new ImageView(getContext());
        afterView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        headerLayout = new LinearLayout(getContext());
        headerLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        headerFadeOut.setDuration(250);
        headerFadeOut.setInterpolator(new LinearInterpolator());
        headerFadeOut.setAnimationListener(this);

        // Each icon takes a fixed 60-pixel width with no weight, while the two captions split the
        // remaining width equally through width 1 and weight 1; setFactorScale later rescales the
        // icon width.
        LinearLayout.LayoutParams captionLayoutParams = new LinearLayout.LayoutParams(60, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        captionLayoutParams.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams captionTextLayoutParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        captionTextLayoutParams.gravity = Gravity.CENTER;

        beforeIcon = new ImageView(getContext());
        beforeIcon.setLayoutParams(captionLayoutParams);
        beforeIcon.setImageResource(EngineResources.DrawableIds.afdpreaderengine_imagecomparator_before);
        beforeIcon.setPadding(0, 0, spacing, 0);

        afterIcon = new ImageView(getContext());
        afterIcon.setLayoutParams(captionLayoutParams);
        afterIcon.setImageResource(EngineResources.DrawableIds.afdpreaderengine_imagecomparator_after);
        afterIcon.setPadding(spacing, 0, 0, 0);

        beforeCaption = new TextView(getContext());
        beforeCaption.setLayoutParams(captionTextLayoutParams);
        beforeCaption.setTextSize(30);
        beforeCaption.setShadowLayer(1, 2, 2, 0x99000000);
        beforeCaption.setTextColor(Color.WHITE);
        beforeCaption.setGravity(Gravity.CENTER);
        beforeCaption.setBackgroundColor(0);

        afterCaption = new TextView(getContext());
        afterCaption.setLayoutParams(captionTextLayoutParams);
        afterCaption.setTextSize(30);
        afterCaption.setShadowLayer(1, 2, 2, 0x99000000);
        afterCaption.setTextColor(Color.WHITE);
        afterCaption.setGravity(Gravity.CENTER);
        afterCaption.setBackgroundColor(0);

        // The header order is before caption, before icon, after icon, after caption, so the two
        // icons sit next to each other between the captions.
        headerLayout.addView(beforeCaption);
        headerLayout.addView(beforeIcon);
        headerLayout.addView(afterIcon);
        headerLayout.addView(afterCaption);

        popup = new ArrowPopup(getContext());
        popup.setTouchable(false);

        LinearLayout popupLayout = new LinearLayout(getContext());
        popupLayout.setOrientation(LinearLayout.VERTICAL);
        popupCaption = new TextView(getContext());
        popupCaption.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        popupCaption.setPadding(spacing, spacing, spacing, spacing / 2);
        popupCaption.setGravity(Gravity.CENTER);
        popupCaption.setBackgroundColor(0);
        popupImage = new ImageView(getContext());
        popupImage.setMaxWidth(Pixels.convertDipsToPixels(getContext(), 128));
        popupImage.setMaxHeight(Pixels.convertDipsToPixels(getContext(), 128));
        popupImage.setAdjustViewBounds(true);
        popupImage.setPadding(spacing, spacing / 2, spacing, spacing);
        popupLayout.addView(popupCaption);
        popupLayout.addView(popupImage);
        popup.setContentView(popupLayout);

        selectorsContainer = new LinearLayout(getContext());
        FrameLayout.LayoutParams selectorsContainerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(getContext(), 60), 0);
        selectorsContainerLayoutParams.gravity = Gravity.BOTTOM;
        selectorsContainer.setLayoutParams(selectorsContainerLayoutParams);

        selectorsFadeIn.setDuration(250);
        selectorsFadeIn.setInterpolator(new LinearInterpolator());
        selectorsFadeIn.setAnimationListener(this);

        selectorsFadeOut.setDuration(250);
        selectorsFadeOut.setInterpolator(new LinearInterpolator());
        selectorsFadeOut.setAnimationListener(this);
        // Fill-after keeps the container transparent after the fade ends, until onAnimationEnd
        // sets it GONE.
        selectorsFadeOut.setFillAfter(true);
        selectorsFadeOut.setFillEnabled(true);

        beforeAdapter = new BitmapSpinnerAdapter(getContext());
        afterAdapter = new BitmapSpinnerAdapter(getContext());
        // The galleries are built in a posted task, so beforeGallery and afterGallery stay null
        // until the handler runs it; setFactorScale, resetView and saveInstanceState therefore
        // test them for null.
        _handler.post(new Runnable() {

            @Override
            public void run()
            {

                beforeGallery = new GalleryAbsSpinnerNoInteraction(getContext());
                LinearLayout.LayoutParams beforeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
                beforeLayoutParams.topMargin = spacing;
                beforeLayoutParams.rightMargin = spacing / 2;
                beforeGallery.setLayoutParams(beforeLayoutParams);
                beforeGallery.setSpacing(0);
                beforeGallery.setGravity(Gravity.CENTER_VERTICAL);
                beforeGallery.setCenterItemSelected(true);
                beforeGallery.setAdapter(beforeAdapter);
                beforeGallery.setBackgroundResource(EngineResources.DrawableIds.afdpreaderengine_imagecomparator_listbg);
                beforeGallery.setPadding(spacing, spacing, spacing, spacing);
                beforeGallery.setVelocityDecelerationCoeficiant(0.5f);
                beforeGallery.setFadingEdgeLength(spacing * 2);
                beforeGallery.setHorizontalFadingEdgeEnabled(true);
                beforeGallery.setWaitForConfirmation(false);
                // Each gallery's listener gets the thumbnail list of the gallery it is attached to.
                beforeGallery.addItemSelectedListener(beforeSelectionListener = new BeforeSpinnerListener(LEImageComparator.this, beforeThumbs, beforeGallery));
                beforeGallery.setAnimationClass(ZoomCenterGalleryAnimation.class);

                afterGallery = new GalleryAbsSpinnerNoInteraction(getContext());
                LinearLayout.LayoutParams afterLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
                afterLayoutParams.topMargin = spacing;
                afterLayoutParams.leftMargin = spacing / 2;
                afterGallery.setLayoutParams(afterLayoutParams);
                afterGallery.setSpacing(0);
                afterGallery.setGravity(Gravity.CENTER_VERTICAL);
                afterGallery.setCenterItemSelected(true);
                afterGallery.setAdapter(afterAdapter);
                afterGallery.setBackgroundResource(EngineResources.DrawableIds.afdpreaderengine_imagecomparator_listbg);
                afterGallery.setPadding(spacing, spacing, spacing, spacing);
                afterGallery.setVelocityDecelerationCoeficiant(0.5f);
                afterGallery.setFadingEdgeLength(spacing * 2);
                afterGallery.setHorizontalFadingEdgeEnabled(true);
                afterGallery.setWaitForConfirmation(false);
                afterGallery.addItemSelectedListener(afterSelectionListener = new AfterSpinnerListener(LEImageComparator.this, afterThumbs, afterGallery));
                afterGallery.setAnimationClass(ZoomCenterGalleryAnimation.class);

                selectorsContainer.addView(beforeGallery);
                selectorsContainer.addView(afterGallery);

            }

        });

        // afterView is added first, so beforeView is drawn over it; the selector strip and the
        // header go on top of both.
        addView(afterView);
        addView(beforeView);
        addView(selectorsContainer);
        addView(headerLayout);
    }

    @Override
    public void onPreload()
    {
        setLoadContentState(Status.LoadState.Loading);
        // Only the first image of each side is loaded at full size, capped at 512; an empty list
        // or a null image leaves that wrapper null.
        if (_layoutElementDescription.getBeforeImages().size() > 0 && _layoutElementDescription.getBeforeImages().get(0).getImage() != null)
        {
            beforeWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getBeforeImages().get(0).getImage().getAbsoluteFilePath(), this);
            beforeWrapper.setMaxSize(512);
            beforeWrapper.preload();
        }
        if (_layoutElementDescription.getAfterImages().size() > 0 && _layoutElementDescription.getAfterImages().get(0).getImage() != null)
        {
            afterWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getAfterImages().get(0).getImage().getAbsoluteFilePath(), this);
            afterWrapper.setMaxSize(512);
            afterWrapper.preload();
        }

        // If either wrapper is null, the header is hidden at once, and the cursor, load, unload
        // and destroy paths then skip the main images.
        if (hasMissingImages())
        {
            Log.d("LEImageComparator", "After/before image not available, correct your document, the comparator will not be displayed and won't handle any events.");
            hideHeader();
        }

        // Thumbnails are built for both sides as soon as either side has more than one image, each
        // capped at 128 and falling back to the full image file when no thumbnail is given.
        if (hasMultipleImages())
        {
            for (LEImageComparatorDescription.Image currentImage : _layoutElementDescription.getBeforeImages())
            {
                final FileSource currentFile = currentImage.getThumbnail() != null ? currentImage.getThumbnail() : currentImage.getImage();
                BitmapWrapper currentThumb = new BitmapWrapper(getContext(), currentFile.getAbsoluteFilePath(), this);
                currentThumb.setMaxSize(128);
                beforeThumbs.add(currentThumb);
                currentThumb.preload();
            }
            for (LEImageComparatorDescription.Image currentImage : _layoutElementDescription.getAfterImages())
            {
                final FileSource currentFile = currentImage.getThumbnail() != null ? currentImage.getThumbnail() : currentImage.getImage();
                BitmapWrapper currentThumb = new BitmapWrapper(getContext(), currentFile.getAbsoluteFilePath(), this);
                currentThumb.setMaxSize(128);
                afterThumbs.add(currentThumb);
                currentThumb.preload();
            }
        }
        else
        {
            // With one image per side, the selector strip is hidden from the start.
            hideSelectors();
        }

        // An empty or null caption leaves the TextView's text unchanged.
        if (!TextUtils.isEmpty(_layoutElementDescription.getBeforeCaption()))
        {
            beforeCaption.setText(_layoutElementDescription.getBeforeCaption());
        }

        if (!TextUtils.isEmpty(_layoutElementDescription.getAfterCaption()))
        {
            afterCaption.setText(_layoutElementDescription.getAfterCaption());
        }

        setBackgroundColor(_layoutElementDescription.getBackgroundColor());
        // A factor of 1 here also runs the caption, icon and strip sizing in setFactorScale.
        setFactorScale(1.0);
    }

    @Override
    public void onLoad()
    {
        // Loaded is not reported here; onValidBitmap reports it when the last bitmap arrives.
        if (!hasMissingImages())
        {
            beforeWrapper.load();
            afterWrapper.load();
        }

        if (hasMultipleImages())
        {
            for (BitmapWrapper currentWrapper : beforeThumbs)
            {
                currentWrapper.load();
            }
            for (BitmapWrapper currentWrapper : afterThumbs)
            {
                currentWrapper.load();
            }
        }
    }

    @Override
    public void onStart()
    {
        // The hide timer starts only now; hide tasks that ran before this point rescheduled
        // themselves instead of fading.
        started = true;
        scheduleHideSelectors();
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onUnload()
    {
        // The popup closes 500 ms later through the handler, not immediately.
        dismissPopupDelayed();

        if (!hasMissingImages())
        {
            beforeWrapper.unload();
            afterWrapper.unload();
        }

        if (hasMultipleImages())
        {
            for (BitmapWrapper currentWrapper : beforeThumbs)
            {
                currentWrapper.unload();
            }
            for (BitmapWrapper currentWrapper : afterThumbs)
            {
                currentWrapper.unload();
            }
        }

        // A parent scale of zero is skipped so nothing divides by it; otherwise, for example, a
        // parent scale of 2 gives a factor of 0.5.
        if( getParentScale() != 0)
        {
            setFactorScale( 1 / getParentScale() );
        }

        // resetView restores the header, the selectors, the centered cursor and the first gallery
        // items before started is cleared.
        resetView();
        started = false;
    }

    @Override
    public void onDestroy()
    {
        // destroy uses the same null and multi-image guards as load and unload.
        if (!hasMissingImages())
        {
            beforeWrapper.destroy();
            afterWrapper.destroy();
        }

        if (hasMultipleImages())
        {
            for (BitmapWrapper currentWrapper : beforeThumbs)
            {
                currentWrapper.destroy();
            }
            for (BitmapWrapper currentWrapper : afterThumbs)
            {
                currentWrapper.destroy();
            }
        }
    }

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener()
    {
        return eventWellListener;
    }

    @Override
    public void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap)
    {
        // A null bitmap is ignored completely.
        if (bitmap != null)
        {
            // The wrapper's identity decides where the bitmap goes: the main before and after
            // images become split drawables at the current cursor level, and thumbnails go to
            // their gallery adapter. The replace methods assign the field before loading, so a
            // replacement bitmap lands in one of the first two branches.
            if (wrapper == beforeWrapper)
            {
                final BeforeImageDrawable divider = new BeforeImageDrawable(getContext().getResources(), bitmap);
                beforeView.setImageDrawable(divider);
                divider.setLevel(cursorPosition);
                beforeRatio = (float) bitmap.getWidth() / bitmap.getHeight();
            }
            else if (wrapper == afterWrapper)
            {
                final ComparatorClipDrawable divider = new ComparatorClipDrawable(getContext().getResources(), bitmap);
                afterView.setImageDrawable(divider);
                divider.setLevel(cursorPosition);
                afterRatio = (float) bitmap.getWidth() / bitmap.getHeight();
            }
            else if (beforeThumbs.contains(wrapper))
            {
                beforeAdapter.onValidBitmap(wrapper, bitmap);
            }
            else if (afterThumbs.contains(wrapper))
            {
                afterAdapter.onValidBitmap(wrapper, bitmap);
            }

            // Loaded is reported only when both main images and every thumbnail are loaded;
            // allLoaded returns true for an empty list, so a single-image comparator needs only
            // its two main images.
            if (!hasMissingImages() && beforeWrapper.loaded() && afterWrapper.loaded() && allLoaded(beforeThumbs) && allLoaded(afterThumbs))
            {
                setLoadContentState(Status.LoadState.Loaded);
            }

            final Drawable afterDrawable = afterView.getDrawable();
            // Once both main images are in, the after level is recomputed with both ratios known:
            // 800x600 (1.33) against 600x600 (1.0) gives level 0, while equal ratios give the
            // cursor level.
            if (afterDrawable != null && (wrapper == beforeWrapper || wrapper == afterWrapper) && beforeWrapper.loaded() && afterWrapper.loaded())
            {
                // Gerer l'aspect ratio.
                afterDrawable.setLevel(beforeRatio != afterRatio ? 0 : cursorPosition);
            }
        }
    }

    @Override
    public void onInvalidBitmap(BitmapWrapper wrapper, Throwable error)
    {
        // A failed main image is replaced by a transparent drawable; thumbnail failures are left
        // to the adapter.
        if (wrapper == beforeWrapper)
        {
            beforeView.setImageResource(android.R.color.transparent);
        }
        else if (wrapper == afterWrapper)
        {
            afterView.setImageResource(android.R.color.transparent);
        }
        else if (beforeThumbs.contains(wrapper))
        {
            beforeAdapter.onInvalidBitmap(wrapper, error);
        }
        else if (afterThumbs.contains(wrapper))
        {
            afterAdapter.onInvalidBitmap(wrapper, error);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        super.onAnimationEnd(animation);
        // Only the header and selector fade-outs lead to hiding; the end of the fade-in needs no
        // work here.
        if (animation == headerFadeOut)
        {
            hideHeader();
        }
        else if (animation == selectorsFadeOut)
        {
            hideSelectors();
        }
    }

    @Override
    public void setFactorScale(double factor)
    {
        super.setFactorScale(factor);
        // Sizing runs only once the element sits in a layout container; before that, only the
        // superclass applies the factor.
        if (getLayoutContainerParent() != null)
        {
            // Caption size follows the container's fit scale and the parent scale: fit 1.5 and
            // parent 2 give 30*1.5*2 = 90 pixels, which are converted to dips and passed to
            // setTextSize.
            final int textSize = Pixels.convertPixelsToDips(getContext(), (int) (30 * getLayoutContainerParent().getScreenFitScale() * getParentScale()));
            beforeCaption.setTextSize(textSize);
            afterCaption.setTextSize(textSize);

            // Icon width and strip height scale with the parent: a parent scale of 2 gives
            // 120-pixel icons and a strip of twice 60 dp.
            final int iconSize = (int) (60 * getParentScale());
            afterIcon.getLayoutParams().width = iconSize;
            beforeIcon.getLayoutParams().width = iconSize;

            selectorsContainer.getLayoutParams().height = (int) (Pixels.convertDipsToPixels(getContext(), 60) * getParentScale());

            // Gallery padding is 10 times the parent scale, converted from pixels to dips;
            // galleries whose posted creation task has not yet run are skipped.
            final int spacing = Pixels.convertPixelsToDips(getContext(), (int) (10 * getParentScale()));
            if (afterGallery != null)
            {
                afterGallery.setPadding(spacing, spacing, spacing, spacing);
            }
            if (beforeGallery != null)
            {
                beforeGallery.setPadding(spacing, spacing, spacing, spacing);
            }
        }
    }

    @Override
    public void startFullscreen()
    {
        // The overlays are cleared first, so the fullscreen transition starts without the header,
        // the strip or the popup.
        if (isFullScreenable())
        {
            resetOverlays();
            toggleFullscreenWithAnimation();
        }
    }

    private void resetView()
    {
        showHeader();
        showSelectors();
        // The cursor returns to the middle, 5000.
        setCursorPosition(5000);

        if (hasMultipleImages())
        {
            // Selection is locked while the galleries jump back to item 0 and their listeners are
            // notified, so these moves raise no preview; the unlock follows 500 ms later.
            lockSelection();
            if (beforeGallery != null && !beforeAdapter.isEmpty())
            {
                beforeGallery.setSelection(0);
                beforeSelectionListener.onItemValidated(0);
            }

            if (afterGallery != null && !afterAdapter.isEmpty())
            {
                afterGallery.setSelection(0);
                afterSelectionListener.onItemValidated(0);
            }
            unlockSelectionDelayed();

        }
    }

    @Override
    public void restoreInstanceState(LayoutElementState layoutElementState)
    {
        final LEImageComparatorState state = (LEImageComparatorState) layoutElementState;
        // A null state changes nothing; otherwise the overlays are cleared and the cursor is
        // restored before the galleries.
        if (state != null)
        {
            resetOverlays();
            setCursorPosition(state.getCursorPosition());

            lockSelection();
            // A gallery moves only when the stored position differs from its current one and lies
            // inside its side's image list, so a stored -1 is ignored.
            if (state.getBeforeGalleryPosition() != beforeGallery.getSelectedItemPosition())
            {
                if (state.getBeforeGalleryPosition() >= 0 && state.getBeforeGalleryPosition() < _layoutElementDescription.getBeforeImages().size())
                {
                    beforeGallery.setSelection(state.getBeforeGalleryPosition());
                    beforeSelectionListener.onItemValidated(state.getBeforeGalleryPosition());
                }
            }

            if (state.getAfterGalleryPosition() != afterGallery.getSelectedItemPosition())
            {
                if (state.getAfterGalleryPosition() >= 0 && state.getAfterGalleryPosition() < _layoutElementDescription.getAfterImages().size())
                {
                    afterGallery.setSelection(state.getAfterGalleryPosition());
                    afterSelectionListener.onItemValidated(state.getAfterGalleryPosition());
                }
            }
            unlockSelectionDelayed();
        }
    }

    @Override
    public LayoutElementState saveInstanceState()
    {
        final LEImageComparatorState state = new LEImageComparatorState();
        state.setCursorPosition(cursorPosition);
        // -1 marks a gallery that has not been created yet.
        state.setBeforeGalleryPosition(beforeGallery != null ? beforeGallery.getSelectedItemPosition() : -1);
        state.setAfterGalleryPosition(beforeGallery != null ? afterGallery.getSelectedItemPosition() : -1);
        return state;
    }

    /**
     * True when either main wrapper is null, meaning that side had no first image at preload; the
     * replace methods never set a wrapper back to null.
     */
    boolean hasMissingImages()
    {
        return beforeWrapper == null || afterWrapper == null;
    }

    void setCursorFromPoint(Constants.Point point)
    {
        // The touch point is mapped through the inverse of the before view's image matrix into
        // bitmap pixels and then turned into a level. With a 400-pixel-wide bitmap, x 100 gives
        // 100/400*10000 = 2500; x at or below 0 gives 0, and x at or past the width gives 10000.
        beforeView.getImageMatrix().invert(imageMatrix);
        pointBuffer[0] = (float) point.x;
        pointBuffer[1] = (float) point.y;
        imageMatrix.mapPoints(pointBuffer);

        if (!hasMissingImages() && beforeWrapper.loaded() && afterWrapper.loaded())
        {
            if (pointBuffer[0] <= 0)
            {
                setCursorPosition(0);
            }
            else if (pointBuffer[0] >= beforeWrapper.get().getWidth())
            {
                setCursorPosition(10000);
            }
            else
            {
                setCursorPosition((int) (pointBuffer[0] / beforeWrapper.get().getWidth() * 10000));
            }
        }
    }

    /**
     * Moves the cursor opposite to deltaX, in proportion to the view width: level 5000 with deltaX
     * 50 on a 500-pixel view gives 5000-1000 = 4000, clamped to 0..10000. It starts from the
     * before drawable's level, which setCursorPosition keeps equal to cursorPosition.
     */
    void scrollCursorBy(float deltaX)
    {
        if (!hasMissingImages() && beforeWrapper.loaded() && afterWrapper.loaded())
        {
            setCursorPosition(Math.max(0, Math.min(10000, (int) (beforeView.getDrawable().getLevel() + -deltaX / beforeView.getWidth() * 10000))));
        }
    }

    /**
     * Nothing happens when a main image is missing or the level is unchanged, so repeated touches
     * at one spot do no work. The before drawable always gets the level, and the after drawable
     * gets 0 when the ratios differ.
     */
    void setCursorPosition(int level)
    {
        if (!hasMissingImages() && level != cursorPosition)
        {
            final Drawable beforeDrawable = beforeView.getDrawable();
            if (beforeDrawable != null)
            {
                beforeDrawable.setLevel(level);
            }
            final Drawable afterDrawable = afterView.getDrawable();
            if (afterDrawable != null)
            {
                afterDrawable.setLevel(beforeRatio != afterRatio ? 0 : level);
            }
            cursorPosition = level;
        }
    }

    /**
     * True when either side has two or more images; this decides whether thumbnails, galleries and
     * selector timers are used at all.
     */
    boolean hasMultipleImages()
    {
        return _layoutElementDescription.getAfterImages().size() > 1 || _layoutElementDescription.getBeforeImages().size() > 1;
    }

    void showSelectors()
    {
        // Fading back in re-adds the galleries that hideSelectors detached; start time -1,
        // Animation.START_ON_FIRST_FRAME, starts the fade on its next drawn frame. Each call also
        // restarts the 5-second hide timer.
        if (hasMultipleImages())
        {
            if (selectorsContainer.getVisibility() != View.VISIBLE)
            {
                selectorsFadeIn.reset();
                selectorsFadeIn.setStartTime(-1);
                selectorsContainer.clearAnimation();
                selectorsContainer.startAnimation(selectorsFadeIn);
                selectorsContainer.addView(beforeGallery);
                selectorsContainer.addView(afterGallery);
                selectorsContainer.setVisibility(View.VISIBLE);
            }
            scheduleHideSelectors();
        }
    }

    void scheduleHideSelectors()
    {
        // Any pending hide is cancelled first, so at most one hide task is queued, and each call
        // pushes it 5 seconds forward.
        if (hasMultipleImages() && selectorsContainer.isShown())
        {
            cancelHideSelectors();
            _handler.postDelayed(hideSelectorsTask, 5000);
        }
    }

    void hideSelectorsNow()
    {
        // Skips the delay: any pending hide is dropped and the task is posted immediately.
        if (hasMultipleImages() && selectorsContainer.isShown())
        {
            cancelHideSelectors();
            selectorsContainer.clearAnimation();
            _handler.post(hideSelectorsTask);
        }
    }

    void hideSelectors()
    {
        // Sets the strip to GONE and detaches both galleries; showSelectors adds them back.
        selectorsContainer.setVisibility(View.GONE);
        selectorsContainer.removeView(beforeGallery);
        selectorsContainer.removeView(afterGallery);
    }

    void hideHeader()
    {
        headerLayout.setVisibility(View.GONE);
    }

    void showHeader()
    {
        headerLayout.setVisibility(View.VISIBLE);
    }

    void fadeOutHeader()
    {
        // Only a visible header is faded; onAnimationEnd then sets it GONE.
        if (headerLayout.getVisibility() == View.VISIBLE)
        {
            headerLayout.startAnimation(headerFadeOut);
        }
    }

    void resetOverlays()
    {
        // Posted, so it runs after tasks already queued on the handler, such as the gallery
        // creation from createViews, and it hides everything without animation.
        _handler.post(new Runnable() {
            @Override
            public void run()
            {
                selectorsContainer.clearAnimation();
                hideSelectors();
                hideHeader();
                popup.dismiss();
            }
        });
    }

    private void lockSelection()
    {
        selectionEnabled = false;
    }

    private void unlockSelectionDelayed()
    {
        _handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                selectionEnabled = true;
            }
        }, 500);
    }

    void showPopupPreview(final int position, final List<BitmapWrapper> bitmaps, final View anchor)
    {
        // A preview appears only when selection is unlocked, the direct parent's class is exactly
        // LayoutContainer, and the position is above 0 and below the list size. The caption counts
        // from 1, so position 2 of 5 shows 3 / 5; an unloaded thumbnail leaves the previous image
        // in the popup.
        if (selectionEnabled && getParent().getClass().equals(LayoutContainer.class) && position > 0 && position < bitmaps.size())
        {
            _handler.post(new Runnable() {
                @Override
                public void run()
                {
                    popupCaption.setText(String.valueOf(position + 1) + " / " + bitmaps.size());
                    if (bitmaps.get(position).loaded())
                    {
                        popupImage.setImageBitmap(bitmaps.get(position).get());
                    }
                    popup.show(anchor);
                }
            });
        }
    }

    void dismissPopupDelayed()
    {
        _handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                popup.dismiss();
            }
        }, 500);
    }

    void replaceBeforeBitmap(int position)
    {
        if (position >= 0 && position < _layoutElementDescription.getBeforeImages().size())
        {
            // The old bitmap is released first, then the field points at the new wrapper, so
            // onValidBitmap matches its result as the before image. This needs a non-null current
            // wrapper, which refreshImages checks through hasMissingImages.
            if (beforeWrapper.loaded())
            {
                beforeWrapper.unload();
            }

            beforeWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getBeforeImages().get(position).getImage().getAbsoluteFilePath(), this);
            beforeWrapper.load();
        }
    }

    void replaceAfterBitmap(int position)
    {
        if (position >= 0 && position < _layoutElementDescription.getAfterImages().size())
        {
            // Same steps as replaceBeforeBitmap, for the after side.
            if (afterWrapper.loaded())
            {
                afterWrapper.unload();
            }

            afterWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getAfterImages().get(position).getImage().getAbsoluteFilePath(), this);
            afterWrapper.load();
        }
    }

    /**
     * Only records the pick; refreshImages loads it later.
     */
    void selectBeforeImage(int position)
    {
        selectedBefore = position;
    }

    void selectAfterImage(int position)
    {
        selectedAfter = position;
    }

    /**
     * Loads the images picked in the galleries that are not shown yet.
     */
    void refreshImages()
    {
        if (hasMissingImages())
        {
            return;
        }
        // A side is reloaded only when its pick differs from the shown index, and that index is
        // then recorded, so repeated calls with unchanged picks load nothing.
        if (selectedBefore != shownBefore)
        {
            replaceBeforeBitmap(selectedBefore);
            shownBefore = selectedBefore;
        }
        if (selectedAfter != shownAfter)
        {
            replaceAfterBitmap(selectedAfter);
            shownAfter = selectedAfter;
        }
    }

    /**
     * A pick was made: the preview goes, and the selectors hide after their delay.
     */
    void onSelectionValidated()
    {
        dismissPopupDelayed();
        scheduleHideSelectors();
    }

    View getSelectorsContainer()
    {
        return selectorsContainer;
    }

    GalleryAbsSpinnerNoInteraction getBeforeGallery()
    {
        return beforeGallery;
    }

    GalleryAbsSpinnerNoInteraction getAfterGallery()
    {
        return afterGallery;
    }

    boolean areSelectorsVisible()
    {
        // Tests only this view's own visibility flag, unlike isShown, which also requires every
        // ancestor to be visible.
        return selectorsContainer.getVisibility() == View.VISIBLE;
    }

    // ===========================================================
    // non-public methods
    // ===========================================================
    boolean isFullScreenable()
    {
        return _layoutElementDescription.isFullScreenable();
    }

    // ===========================================================
    // Private methods
    // ===========================================================
    private boolean allLoaded(List<BitmapWrapper> wrappers)
    {
        // Applies &= over every wrapper with no early exit; an empty list counts as loaded.
        boolean loaded = true;
        for (BitmapWrapper currentWrapper : wrappers)
        {
            loaded &= currentWrapper.loaded();
        }
        return loaded;
    }

    // ===========================================================
    // Runnables
    // ===========================================================
    private Runnable hideSelectorsTask = new Runnable() {
        @Override
        public void run()
        {
            // Before onStart the task reposts itself through scheduleHideSelectors instead of
            // fading; once started, it restarts the fade-out from its first frame, and the fade's
            // end hides the strip.
            if (started)
            {
                selectorsContainer.clearAnimation();
                selectorsFadeOut.reset();
                selectorsFadeOut.setStartTime(-1);
                selectorsContainer.startAnimation(selectorsFadeOut);
            }
            else
            {
                scheduleHideSelectors();
            }
        }
    };

    void cancelHideSelectors()
    {
        // Removes every queued run of the shared hide task, whether it was scheduled or posted
        // immediately.
        _handler.removeCallbacks(hideSelectorsTask);
    }

    @Override
    protected long onComputeMemorySize()
    {
        // Adds up the allocation size of every loaded thumbnail and main bitmap, then adds the
        // superclass's own figure.
        long memorySize = 0L;

        for (BitmapWrapper wrapper : this.afterThumbs)
        {
            if (wrapper.loaded())
            {
                memorySize += BitmapUtils.getAllocationByteCount(wrapper.get());
            }
        }

        for (BitmapWrapper wrapper : this.beforeThumbs)
        {
            if (wrapper.loaded())
            {
                memorySize += BitmapUtils.getAllocationByteCount(wrapper.get());
            }
        }

        // hasMissingImages allows either beforeWrapper or afterWrapper to be null.
        if (this.beforeWrapper != null && this.beforeWrapper.loaded())
        {
            memorySize += BitmapUtils.getAllocationByteCount(this.beforeWrapper.get());
        }

        if (this.afterWrapper != null && this.afterWrapper.loaded())
        {
            memorySize += BitmapUtils.getAllocationByteCount(this.afterWrapper.get());
        }

        return memorySize + super.onComputeMemorySize();
    }
}
