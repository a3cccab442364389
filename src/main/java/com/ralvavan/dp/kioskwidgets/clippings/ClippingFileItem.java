/*
 * Builds a vertical cell of an image frame, a name line and a date line, and fills it from either
 * a clip or a folder through updateModel. The checked flag drives the cell's drawable state:
 * setChecked refreshes it, onCreateDrawableState adds state_checked, and the image, the check mark
 * and their frame copy the cell's state, so the selector drawables given to setCheckedViewDrawable
 * and setBackgroundItemDrawable switch together.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFItem;
import com.ralvavan.utils.widgets.AsyncImageView;

import java.text.DateFormat;
import java.util.Date;

/**
 * A cell of the clippings' grid: a clip's image, or a folder's icon, with its name and date. While
 * the grid chooses items the cell is checked, which its check mark and background drawables show.
 */
public class ClippingFileItem extends AFItem implements Checkable {

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private final AsyncImageView imageView;
    private final ImageView checkedView;
    private final TextView nameView;
    private final TextView dateView;

    private Object model;
    private boolean checked;

    public ClippingFileItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // 4 dp in pixels around the whole cell.
        int padding = Pixels.convertDipsToPixels(context, 4);
        setPadding(padding, padding, padding, padding);

        FrameLayout imageFrame = new FrameLayout(context);
        imageView = new AsyncImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setDuplicateParentStateEnabled(true);
        imageFrame.addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        checkedView = new ImageView(context);
        checkedView.setDuplicateParentStateEnabled(true);
        int checkSize = Pixels.convertDipsToPixels(context, 24);
        // 24 dp square in the image's top right corner, drawn over the image because it is added
        // after it.
        imageFrame.addView(checkedView, new FrameLayout.LayoutParams(checkSize, checkSize, Gravity.TOP | Gravity.RIGHT));
        // The frame must copy the cell's state too, else the image and check mark, which copy the
        // frame's, would never see state_checked.
        imageFrame.setDuplicateParentStateEnabled(true);
        // Height 0 with weight 1: the image takes what the two text lines leave.
        addView(imageFrame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        nameView = createTextView(context, 14);
        addView(nameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dateView = createTextView(context, 12);
        addView(dateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView createTextView(Context context, int sizeSp) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setSingleLine(true);
        // Long names are cut at the end with an ellipsis on one line, so every cell keeps the same
        // text height.
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        return textView;
    }

    /**
     * @param model a ClippingClip or a ClippingDirectory
     */
    @Override
    public void updateModel(Object model) {
        this.model = model;
        // Any model that is not a clip is cast to ClippingDirectory, so a model of another type
        // throws ClassCastException.
        if (model instanceof ClippingClip) {
            ClippingClip clipping = (ClippingClip) model;
            imageView.setUrl(clipping.getFile().getAbsolutePath());
            nameView.setText(clipping.getName());
            dateView.setText(formatDate(clipping.getDate()));
        } else {
            ClippingDirectory directory = (ClippingDirectory) model;
            // Clears the URL a clip may have given this cell earlier before the folder icon is
            // set.
            imageView.setUrl(null);
            imageView.setImageResource(R.drawable.afdpkw_clipping_folder);
            nameView.setText(directory.getName());
            dateView.setText(formatDate(directory.getDate()));
        }
    }

    private static String formatDate(long date) {
        // Short date and time in the default locale and time zone; a file the system can't find
        // has lastModified 0, which shows as the epoch.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(date));
    }

    public Object getModel() {
        return model;
    }

    public void setFileNameTextColor(int color) {
        nameView.setTextColor(color);
    }

    public void setFileDateTextColor(int color) {
        dateView.setTextColor(color);
    }

    /**
     * @param drawable shown over the image's corner, by the checked state (a selector)
     */
    public void setCheckedViewDrawable(Drawable drawable) {
        checkedView.setImageDrawable(drawable);
    }

    /**
     * @param drawable the cell's background, by the checked state (a selector)
     */
    @SuppressWarnings("deprecation")
    public void setBackgroundItemDrawable(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Refreshing only on a real change avoids rebuilding the drawable state when the same
        // value is set again.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one more slot than requested, which mergeDrawableStates fills with
        // state_checked when the cell is checked.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
