/*
 * One cell of the animated slider. It is a vertical LinearLayout with an image that fills the
 * space left over, above a title and a description. updateModel fills the cell from a SliderCell
 * and collapses any empty text. setParentScale sizes both texts from a base of 16 dip and 12 dip,
 * multiplied by the scale.
 */
package com.ralvavan.dp.reader.layoutelements.animatedslider;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.adapter.AFItem;

/**
 * One cell of {@link LEAnimatedSlider}: its image over its title and description, the text sized
 * with the page's scale. The slider makes each cell a square as wide as itself.
 */
public class AnimatedSliderItem extends AFItem {

    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;

    public AnimatedSliderItem(Context context) {
        super(context);
        // The slider's adapter resizes these params, so the item sets them itself.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.VERTICAL);

        imageView = new ImageView(context);
        // Crops the bitmap to fill the image's box rather than letting it appear with empty bands.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With a height of 0 and a weight of 1, the image takes whatever height the visible texts
        // leave.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        descriptionView = new TextView(context);
        descriptionView.setTextColor(Color.DKGRAY);

        addView(imageView);
        addView(titleView);
        addView(descriptionView);
        // Gives the default sizes of 16 and 12 dip until the slider passes its own scale.
        setParentScale(1);
    }

    @Override
    public void updateModel(Object model) {
        // The model must be a SliderCell, or the cast throws ClassCastException.
        LEAnimatedSlider.SliderCell cell = (LEAnimatedSlider.SliderCell) model;
        // The cell's bitmap, once its wrapper has decoded it.
        imageView.setImageBitmap(cell.getBitmapWrapper().get());
        titleView.setText(cell.getTitle());
        // An empty or null title is set to GONE, so it takes no height and the image grows into
        // that space.
        titleView.setVisibility(TextUtils.isEmpty(cell.getTitle()) ? View.GONE : View.VISIBLE);
        descriptionView.setText(cell.getDescription());
        descriptionView.setVisibility(TextUtils.isEmpty(cell.getDescription()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Both sizes scale linearly. For example, a scale of 1.5 gives a title of 24 dip and a
     * description of 18 dip.
     */
    public void setParentScale(double scale) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (16 * scale));
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (12 * scale));
    }
}
