/*
 * Builds an error label: a linear layout with an error background drawable, 8dp side padding and
 * one white, bold, centered text view filling it.
 */
package com.ralvavan.dp.template.kiosk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.animatedlayout.AnimatedLinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.grupovox.cbo.R;

public class ErrorView extends AnimatedLinearLayout
{

    private TextView textView;

    private List<Object> items = new ArrayList<Object>();

    private boolean animationEnabled = true;

    public ErrorView(Context context)
    {
        super(context);
        initViews();
    }

    /**
     * Protected and called from the constructor, so an override runs before any subclass field
     * initializers.
     */
    protected void initViews()
    {
        int horizontalPadding = Pixels.convertDipsToPixels(this.getContext(), 8);

        // Set Background
        this.setBackgroundResource(R.drawable.afdptek_issues_label_error);
        // Padding is horizontal only; vertical padding is zero so the text fills the full height.
        this.setPadding(horizontalPadding, 0, horizontalPadding, 0);

        textView = new TextView(this.getContext());
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        // Size is in scaled pixels, the default unit of TextView.setTextSize.
        textView.setTextSize(16);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(Color.WHITE);
        this.addView(textView);
    }

    public void setAnimationEnable(boolean enable)
    {
        this.animationEnabled = enable;
    }

}
