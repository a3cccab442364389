/*
 * A FrameLayout that inflates the highlight menu layout into itself and gives that layout's inner
 * RelativeLayout an empty click listener.
 */
package com.ralvavan.dp.reader.annotationsold;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralvavan.dp.reader.AppResources;

public class HighlightView extends FrameLayout {

    public HighlightView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout v = (LinearLayout)inflater.inflate(AppResources.LayoutResources.afdpreader_highlight_menu, null);
        this.addView(v);
        // findViewById searches this frame's children, so it only finds rlayout after addView.
        // Setting a click listener makes the layout clickable, so taps on it are consumed instead
        // of reaching views beneath.
        RelativeLayout layout = (RelativeLayout) findViewById(AppResources.IdResources.rlayout);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

}
