/*
 * Builds the horizontal control bar for guided reading, with controls added in the order previous,
 * first, zoom out, zoom in, reflow, next and close. Each click forwards to the
 * NavigationBarListener and is ignored while none is set. The navigation and close buttons pass
 * this bar as origin, while zoom and reflow pass nothing. The four buttons kept in fields can be
 * enabled or disabled through the enable methods, and this class never disables first, reflow or
 * close.
 */
package com.ralvavan.dp.reader.gui.guidednavbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.gui.BarView;

import net.grupovox.cbo.R;

/**
 * The bar of a running guided reading: step to the previous or next zone, back to the first one,
 * zoom out or in, open the zone's text in reflow, or stop. The step and zoom buttons are enabled
 * as the navigator allows.
 */
public class RMNavigationBar extends BarView {

    /**
     * The step and close calls carry the origin, so a listener that also serves RMDetectorBar can
     * tell the bars apart.
     */
    public interface NavigationBarListener {
        void goToPreviousRM(Object origin);

        void goToNextRM(Object origin);

        void goToFirstRM(Object origin);

        void decreaseZoom();

        void increaseZoom();

        void onReflowTapped();

        void closeBar(Object origin);
    }

    /**
     * May stay null; every click checks it first.
     */
    private NavigationBarListener listener;

    /**
     * Kept so their enabled state can change after construction; the first and close buttons are
     * not kept because nothing here changes them.
     */
    private final Button previousButton;
    private final Button nextButton;
    private final Button decreaseZoomButton;
    private final Button increaseZoomButton;

    public RMNavigationBar(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.argb(204, 0, 0, 0));

        // addButton's return value is the button it made, and this field keeps it for
        // enableGoToPreviousRMButton.
        previousButton = addButton(R.string.afdpreader_rm_previous, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.goToPreviousRM(RMNavigationBar.this);
                }
            }
        });
        addButton(R.string.afdpreader_rm_first, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.goToFirstRM(RMNavigationBar.this);
                }
            }
        });
        decreaseZoomButton = addButton(R.string.afdpreader_rm_zoom_out, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.decreaseZoom();
                }
            }
        });
        increaseZoomButton = addButton(R.string.afdpreader_rm_zoom_in, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.increaseZoom();
                }
            }
        });
        // The reflow control shows an image rather than a text label, so it is built here rather
        // than through addButton.
        ImageButton reflowButton = new ImageButton(context);
        reflowButton.setImageResource(AppResources.DrawableResources.afdpreader_reflow_button);
        reflowButton.setBackgroundColor(Color.TRANSPARENT);
        reflowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReflowTapped();
                }
            }
        });
        // A zero width with weight 1 makes the reflow button take a weighted share of the row's
        // width.
        addView(reflowButton, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        nextButton = addButton(R.string.afdpreader_rm_next, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.goToNextRM(RMNavigationBar.this);
                }
            }
        });
        addButton(R.string.afdpreader_rm_close, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.closeBar(RMNavigationBar.this);
                }
            }
        });
    }

    public void setOnRMNavigationBarListener(NavigationBarListener listener) {
        this.listener = listener;
    }

    /**
     * A disabled button gets no clicks, so goToPreviousRM is not called until it is enabled again.
     */
    public void enableGoToPreviousRMButton(boolean enable) {
        previousButton.setEnabled(enable);
    }

    public void enableGoToNextRMButton(boolean enable) {
        nextButton.setEnabled(enable);
    }

    /**
     * The zoom buttons work the same way: while disabled, decreaseZoom or increaseZoom is never
     * called from this bar.
     */
    public void enableDecreaseZoomRMButton(boolean enable) {
        decreaseZoomButton.setEnabled(enable);
    }

    public void enableIncreaseZoomRMButton(boolean enable) {
        increaseZoomButton.setEnabled(enable);
    }
}
