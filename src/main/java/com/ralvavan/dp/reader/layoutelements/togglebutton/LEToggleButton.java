/*
 * Displays an image button that switches between a default and a selected bitmap. A static table
 * keyed by channel index keeps at most one selected button per channel. Bitmaps move through
 * BitmapWrapper's preload, load, unload and destroy steps in step with the element's lifecycle.
 * onValidBitmap picks the initial state once the needed bitmaps are ready, and updateLoadState
 * reports progress. An optional colour overlay bitmap is drawn on top of the image by
 * OverlayDrawable with a tinted paint that colour picks can change. An optional HighlightView
 * draws a box or an underline that can fade out after a set time.
 */
package com.ralvavan.dp.reader.layoutelements.togglebutton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.ColorPickListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.HighlightStyle;
import com.ralvavan.dp.reader.model.LinkHighlighter;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.media.BitmapWrapper;

import java.util.Hashtable;

public class LEToggleButton extends LayoutElement<LEToggleButtonDescription> implements
        ColorPickListener, BitmapWrapper.BitmapWrapperListener {

    private ImageView imageView;
    private BitmapWrapper defaultBitmap;
    private BitmapWrapper selectedBitmap = null;
    private BitmapWrapper overlayBitmap = null;
    /**
     * In onPreload it gets a SRC_ATOP tint, the overlay's blend mode and alpha 160 of 255.
     * onColorPicked later replaces only the tint.
     */
    private Paint overlayPaint;

    // manage button group by channels
    private static Hashtable<Integer, LEToggleButton> buttonsByChannel = new Hashtable<Integer, LEToggleButton>();

    /**
     * Returned by getEventWellListener, so touches on this button reach
     * LEToggleButtonGestureHandler.
     */
    private LEToggleButtonGestureHandler eventWell = new LEToggleButtonGestureHandler(this);

    /**
     * Created only when the description needs a highlight, and null otherwise. onLoad and onUnload
     * check for null.
     */
    private HighlightView highlightView;

    public LEToggleButton(Context context) {
        super(context);
        this.overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initView();
    }

    protected void initView() {
        imageView = new ImageView(getContext());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        addView(imageView);
    }

    /**
     * Posts to _handler so the image is set on that handler's thread, even when called from bitmap
     * callbacks. Each call wraps the bitmap in a new OverlayDrawable so that the overlay is drawn
     * on top.
     */
    protected void showBitmap(final Bitmap bitmap) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageDrawable(new OverlayDrawable(getResources(), bitmap));
            }
        });
    }

    /**
     * Acts only on the drawable shown now and does nothing before the first bitmap is set. The
     * gesture handler uses it to grey the button while it is pressed.
     */
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        if (imageView.getDrawable() != null) {
            imageView.getDrawable().setColorFilter(color, mode);
            imageView.invalidate();
        }
    }

    public void clearColorFilter() {
        if (imageView.getDrawable() != null) {
            imageView.getDrawable().setColorFilter(null);
            imageView.invalidate();
        }
    }

    /**
     * Returns the gesture handler bound to this layout element.
     * 
     * @return the gesture handler
     */
    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        return eventWell;
    }

    /**
     * When selected, the button claims its channel first. It then shows the selected bitmap if one
     * exists, and only once it is loaded, without falling back to the default. When there is no
     * selected bitmap it shows the default. Deselecting shows the default and leaves the channel
     * entry in place.
     */
    public void setSelectedState(boolean isSelected) {
        if (isSelected) {
            registerChannel(_layoutElementDescription.getChannel(), this);

            if (selectedBitmap != null) {
                if (selectedBitmap.loaded()) {
                    showBitmap(selectedBitmap.get());
                }
            } else if (defaultBitmap != null && defaultBitmap.loaded()) {
                showBitmap(defaultBitmap.get());
            }
        } else {
            if (defaultBitmap != null && defaultBitmap.loaded()) {
                showBitmap(defaultBitmap.get());
            }
        }
    }

    /**
     * Makes the button the selected one of its channel and deselects the previous one.
     */
    protected static void registerChannel(int channelIndex, LEToggleButton edit) {
        if (channelIndex == -1) {
            // channel -1 means no group, nothing to register
            return;
        }

        // For example, if button A holds channel 3 and B is selected, A is told to deselect and
        // channel 3 then maps to B. Deselecting never registers a button, so this cannot recurse.
        if (buttonsByChannel.get(channelIndex) != null
                && buttonsByChannel.get(channelIndex) != edit) {
            buttonsByChannel.get(channelIndex).setSelectedState(false);
        }

        buttonsByChannel.put(channelIndex, edit);
    }

    /**
     * Clears the entry only when this same button holds it, so destroying a button that is not
     * selected leaves the other button's selection recorded.
     */
    protected static void unregisterChannel(int channelIndex, LEToggleButton edit) {
        // channel -1 means no group, nothing was registered
        if (channelIndex != -1
                && buttonsByChannel.get(channelIndex) != null
                && buttonsByChannel.get(channelIndex) == edit) {
            buttonsByChannel.remove(channelIndex);
        }
    }

    /**
     * Creates and preloads a wrapper for each configured image. The overlay needs both a colour
     * overlay and its overlay image, and only then does the button listen for colour picks. The
     * highlight view is added through the handler.
     */
    @Override
    public void onPreload() {
        if (_layoutElementDescription.getDefaultImage() != null) {
            defaultBitmap = new BitmapWrapper(getContext(), _layoutElementDescription
                    .getDefaultImage().getAbsoluteFilePath(), this);
            defaultBitmap.preload();
        }

        if (_layoutElementDescription.getSelectedImage() != null) {
            selectedBitmap = new BitmapWrapper(getContext(), _layoutElementDescription
                    .getSelectedImage().getAbsoluteFilePath(), this);
            selectedBitmap.preload();
        }

        if (_layoutElementDescription.getColorOverlay() != null && _layoutElementDescription.getColorOverlay().getOverlay() != null) {
            DispatchListenersManager.getInstance().addListener((ColorPickListener.class), this);

            this.overlayPaint.setColorFilter(new PorterDuffColorFilter(_layoutElementDescription.getColorOverlay().getColor(), PorterDuff.Mode.SRC_ATOP));
            this.overlayPaint.setXfermode(new PorterDuffXfermode(_layoutElementDescription.getColorOverlay().getBlendMode()));
            // An alpha of 160 out of 255 draws the overlay at about 63% opacity.
            this.overlayPaint.setAlpha(160);

            this.overlayBitmap = new BitmapWrapper(getContext(), _layoutElementDescription.getColorOverlay().getOverlay()
                    .getAbsoluteFilePath(), this);
            this.overlayBitmap.preload();
        }

        if (_layoutElementDescription.needHighlight()) {
            highlightView = new HighlightView(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            highlightView.setLayoutParams(layoutParams);

            _handler.post(new Runnable() {
                @Override
                public void run() {
                    addView(highlightView);
                }
            });
        }

        // Stays Loading until onValidBitmap calls updateLoadState.
        setLoadContentState(Status.LoadState.Loading);
    }

    @Override
    public void onLoad() {
        if (defaultBitmap != null) {
            defaultBitmap.load();
        }
        if (selectedBitmap != null) {
            selectedBitmap.load();
        }
        if (overlayBitmap != null) {
            overlayBitmap.load();
        }
        if (highlightView != null) {
            // Starts the highlight's fade timer when the button loads. onUnload cancels the timer
            // and restores the highlight.
            highlightView.scheduleHide();
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onUnload() {
        if (defaultBitmap != null) {
            defaultBitmap.unload();
        }
        if (selectedBitmap != null) {
            selectedBitmap.unload();
        }
        if (overlayBitmap != null) {
            overlayBitmap.unload();
        }
        if (highlightView != null) {
            highlightView.cancelHide();
        }
    }

    @Override
    public void onDestroy() {
        // Leaves the channel table first, so the static map keeps no entry for a destroyed button.
        unregisterChannel(_layoutElementDescription.getChannel(), this);

        if (_layoutElementDescription.getColorOverlay() != null){
            DispatchListenersManager.getInstance().removeListener((ColorPickListener.class), this);
        }
        if (defaultBitmap != null) {
            defaultBitmap.destroy();
        }
        if (selectedBitmap != null) {
            selectedBitmap.destroy();
        }
        if (overlayBitmap != null) {
            overlayBitmap.destroy();
        }
    }

    @Override
    public void onActivityPause() {
        if (defaultBitmap != null) {
            defaultBitmap.pause();
        }
        if (selectedBitmap != null) {
            selectedBitmap.pause();
        }
        if (overlayBitmap!= null) {
            overlayBitmap.pause();
        }
    }

    @Override
    public void onActivityResume() {
        if (defaultBitmap != null) {
            defaultBitmap.resume();
        }
        if (selectedBitmap != null) {
            selectedBitmap.resume();
        }
        if (overlayBitmap!= null) {
            overlayBitmap.resume();
        }
    }

    /**
     * Without an overlay, the state is applied when the bitmap it will show arrives. With an
     * overlay, it waits until the overlay and the bitmap it needs are loaded. For example, for a
     * button selected at start that gets callbacks for the default, the overlay and then the
     * selected bitmap, only the third callback selects it.
     */
    @Override
    public void onValidBitmap(BitmapWrapper bitmapWrapper, Bitmap bitmap) {
        if (this.overlayBitmap == null){
            if (_layoutElementDescription.isInitialySelected()
                    && (bitmapWrapper == selectedBitmap
                    || (selectedBitmap == null && bitmapWrapper == defaultBitmap))) {
                setSelectedState(true);
            } else if (!_layoutElementDescription.isInitialySelected()
                    && bitmapWrapper == defaultBitmap) {
                setSelectedState(false);
            }
        } else if (this.overlayBitmap.loaded()){
            if (_layoutElementDescription.isInitialySelected()
                    && (this.selectedBitmap == null || this.selectedBitmap.loaded())) {
                setSelectedState(true);
            } else if (!_layoutElementDescription.isInitialySelected()
                    && this.defaultBitmap != null && this.defaultBitmap.loaded()) {
                setSelectedState(false);
            }
        }
        

        updateLoadState();
    }

    /**
     * Reports Loaded only when every wrapper that exists has loaded. Any one still pending keeps
     * the state at Loading.
     */
    private void updateLoadState() {
        Status.LoadState loadState = Status.LoadState.Loaded;

        if (defaultBitmap != null && !defaultBitmap.loaded()) {
            loadState = Status.LoadState.Loading;
        }
        if (selectedBitmap != null && !selectedBitmap.loaded()) {
            loadState = Status.LoadState.Loading;
        }
        if (overlayBitmap!= null && !overlayBitmap.loaded()) {
            loadState = Status.LoadState.Loading;
        }

        setLoadContentState(loadState);
    }

    @Override
    public void onInvalidBitmap(BitmapWrapper bitmapWrapper, Throwable error) {
        // A failure in any wrapper, whether default, selected or overlay, blanks the image. The
        // load state is not updated here.
        imageView.setImageResource(android.R.color.transparent);
    }

    /**
     * Draws the base bitmap unless it has been recycled, then the loaded overlay on top. The
     * overlay's rectangle is cached until the bounds change.
     */
    private class OverlayDrawable extends BitmapDrawable {
        private boolean needsBounds = true;
        private Rect drawBounds = new Rect();
        
        public OverlayDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
        }

        @Override
        public void draw(Canvas canvas) {
            if (!getBitmap().isRecycled()) {
                super.draw(canvas);
            }
            if (overlayBitmap!= null && overlayBitmap.loaded()) {
                if (needsBounds) {
                    copyBounds(drawBounds);
                    // Places a rectangle the size of the overlay inside the bounds using the
                    // drawable's gravity. drawBitmap with a null source then draws the whole
                    // overlay into that rectangle.
                    Gravity.apply(getGravity(), overlayBitmap.get().getWidth(), overlayBitmap.get().getHeight(), getBounds(), drawBounds);
                    needsBounds = false;
                }
                
                canvas.drawBitmap(overlayBitmap.get(), null, drawBounds, overlayPaint);
            }
        }
        
        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            needsBounds = true;
        }
    }

    /**
     * Fills the shape with the drawable's own paint and then strokes it with a copy of that paint.
     * The stroke defaults to a 1px opaque black line.
     */
    public class BorderDrawable extends ShapeDrawable {

        Paint fillPaint = getPaint(), strokePaint = new Paint(fillPaint);

        public BorderDrawable(Shape s) {
            super(s);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1f);
            strokePaint.setARGB(0xff, 0, 0, 0);
            // Drawable has no setWillNotDraw, so this call goes to the enclosing LEToggleButton
            // view.
            setWillNotDraw(false);
        }

        protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
            shape.draw(canvas, paint);
            shape.draw(canvas, strokePaint);
        }

        public void setFillAlpha(float alpha) {
            // Maps 0 to 1 onto 0 to 255 with rounding. For example, 0.5 gives 127.5 + 0.5, which
            // is 128.
            fillPaint.setAlpha((int) (alpha * 255.0f + 0.5f));
        }

        public void setFillColor(int color) {
            fillPaint.setColor(color);
        }

        public void setStrokeColor(int color) {
            strokePaint.setColor(color);
        }

        public void setStrokeWidth(int strokeWidth) {
            strokePaint.setStrokeWidth(strokeWidth);
        }
    }

    @SuppressLint("NewApi")
    private class HighlightView extends View {
        private BorderDrawable highlightDrawable;

        /**
         * This field initialiser runs before the constructor body, so the constructor can already
         * read the page's highlighter settings.
         */
        LinkHighlighter linkHighlighter = ((LEToggleButtonDescription) _layoutElementDescription)
                .getParentPage().getReaderSettings().getLinkHighlighter();

        public HighlightView(Context context) {
            super(context);

            if (linkHighlighter != null) {
                if (linkHighlighter.getType().equals(LinkHighlighter.HighlightType.HIGHLIGHT)) {
                    HighlightStyle highlightStyle = linkHighlighter
                            .get(LinkHighlighter.HighlightType.HIGHLIGHT);
                    if (highlightStyle != null) {
                        highlightDrawable = new BorderDrawable(new RectShape());
                        highlightDrawable.setFillColor(highlightStyle.getColor());
                        highlightDrawable.setFillAlpha(highlightStyle.getAlpha());
                        highlightDrawable.setStrokeColor(highlightStyle.getBorderColor());
                        highlightDrawable.setStrokeWidth(highlightStyle.getThickness());
                        // Rounds the padding to the nearest whole pixel. For example, 2.5 gives 3
                        // and 2.4 gives 2.
                        int personalOffset = (int) (highlightStyle.getPadding() + 0.5);
                        highlightDrawable.setPadding(new Rect(personalOffset, personalOffset,
                                personalOffset, personalOffset));
                    }
                } else if (linkHighlighter.getType().equals(LinkHighlighter.HighlightType.UNDERLINE)) {
                    HighlightStyle highlightStyle = linkHighlighter
                            .get(LinkHighlighter.HighlightType.UNDERLINE);

                    if (highlightStyle != null) {
                        highlightDrawable = new BorderDrawable(new RectShape());
                        // An underline keeps the fill invisible, so only the stroke shows.
                        highlightDrawable.setFillAlpha(0);
                        highlightDrawable.setStrokeColor(highlightStyle.getBorderColor());
                        highlightDrawable.setStrokeWidth(highlightStyle.getThickness());
                        int personalOffset = (int) (highlightStyle.getPadding() + 0.5);
                        highlightDrawable.setPadding(new Rect(personalOffset, personalOffset,
                                personalOffset, personalOffset));
                    }
                }
            }
            setWillNotDraw(false);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            if (linkHighlighter != null && highlightDrawable != null) {
                if (linkHighlighter.getType().equals(LinkHighlighter.HighlightType.HIGHLIGHT)) {
                    // highlightDrawable stays null if the style for the type is missing, and the
                    // layout is then skipped.
                    highlightDrawable.setBounds(0, 0, getWidth(), getHeight());
                } else {
                    // Puts a strip as tall as the line thickness at the bottom of the view. For
                    // example, height 40 and thickness 3 give rows 37 to 40.
                    HighlightStyle highlightStyle = linkHighlighter.get(LinkHighlighter.HighlightType.UNDERLINE);
                    highlightDrawable.setBounds(0, getHeight() - highlightStyle.getThickness(),
                            getWidth(), getHeight());
                }
            }
        }

        public void draw(Canvas canvas) {
            super.draw(canvas);

            if (highlightDrawable != null) {
                highlightDrawable.draw(canvas);
            }
        }

        /**
         * On API 11 and later the highlight fades to alpha 0 over 500 ms. On older versions it is
         * hidden with GONE.
         */
        Runnable hideRunnable = new Runnable() {

            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 11) {
                    animate().alpha(0).setDuration(500);
                } else {
                    setVisibility(GONE);
                }
            }
        };

        public void scheduleHide() {
            if (linkHighlighter != null && !linkHighlighter.isPersistence()) {
                // The display duration is taken in seconds, so 3 becomes 3000 ms. A persistent
                // highlight never schedules a hide.
                _handler.postDelayed(hideRunnable, linkHighlighter.getDisplayDuration() * 1000);
            }
        }

        public void cancelHide() {
            if (linkHighlighter != null && !linkHighlighter.isPersistence()) {
                // Removes a pending hide and makes the highlight visible again, so the next
                // scheduleHide starts from a visible view.
                _handler.removeCallbacks(hideRunnable);
                if (Build.VERSION.SDK_INT >= 11) {
                    setAlpha(1);
                } else {
                    setVisibility(VISIBLE);
                }

            }
        }
    }

    
    @Override
    public void onColorPicked(int channelIndex, int color) {
        // Ignores picks for other channels. Only the tint changes, while the blend mode and alpha
        // set in onPreload stay. Invalidating redraws the overlay with the new colour.
        if (channelIndex == _layoutElementDescription.getColorOverlay().getColorChannel()){
            this.overlayPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            this.imageView.invalidate();
        }
    }
}
