/*
 * Shows a help picture inside a scrollable arrow popup. The constructor builds a ScrollView that
 * holds an ImageButton with the default help drawable and adds it to the container inherited from
 * ArrowPopup. setHelpImageResource swaps the picture afterwards.
 */
package com.ralvavan.dp.reader.widget;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.utils.widgets.ArrowPopup;

public class HelpPopup extends ArrowPopup {

    private ImageView helpImage;

    public HelpPopup(Context context) {
        super(context);
        setupViews();
    }

    protected void setupViews() {
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        scroll.setLayoutParams(paramsContainer);
        // The field is typed as ImageView but holds an ImageButton, so the picture sits on a
        // clickable button view.
        helpImage = new ImageButton(getContext());

        helpImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        helpImage.setImageResource(AppResources.DrawableResources.afdpreader_simple_help);

        scroll.addView(helpImage);

        // Puts the scroll view into ArrowPopup's content container, the only place this popup adds
        // views.
        _containerLayout.addView(scroll);
    }

    /**
     * Changes picture of the popup
     *
     * @param imgId resource id
     *              -1 will do nothing
     */
    public void setHelpImageResource(int imgId) {
        if (imgId != -1) {
            helpImage.setImageResource(imgId);
        }
    }
}
