/*
 * Full-size text overlay that shows the reading instructions in white, centred on a dark
 * translucent background. hide() starts a fade-out animation and sets the view to GONE at once, so
 * the overlay stops taking touches immediately.
 */
package com.ralvavan.playerscreen.screenview.information;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import net.grupovox.cbo.R;

/**
 * The overlay shown over a comic when it opens, telling how to read it. Its owner hides it when
 * it is tapped.
 */
public class AFPlayerInformation extends TextView {

    public AFPlayerInformation(Context context) {
        super(context);
        setText(R.string.playerscreen_information);
        setTextColor(Color.WHITE);
        // The size is in scaled pixels, the TextView default unit.
        setTextSize(18);
        setGravity(Gravity.CENTER);
        setPadding(40, 40, 40, 40);
        setBackgroundColor(0xCC000000);
        // Being clickable makes the overlay consume taps, so they don't reach the player view
        // underneath while it is shown.
        setClickable(true);
    }

    /**
     * Fades the overlay out.
     */
    public void hide() {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(300);
        startAnimation(fadeOut);
        setVisibility(View.GONE);
    }
}
