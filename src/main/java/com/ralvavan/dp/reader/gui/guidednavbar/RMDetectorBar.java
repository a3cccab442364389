/*
 * Builds a horizontal, centred bar of five buttons on black at alpha 204 of 255, added in the
 * order previous, first, resume, next, close. Each button's click only forwards to the listener
 * set by setOnRMDetectorBarListener, and does nothing while none is set. Every call except
 * goToInitialRM passes this bar as origin, so the listener can tell which bar made the call.
 */
package com.ralvavan.dp.reader.gui.guidednavbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.gui.BarView;

import net.grupovox.cbo.R;

/**
 * The bar shown when a reading motion of the page is tapped: read it from its start, step to the
 * previous or next motion, resume where guided reading stopped, or close the bar. Each button
 * tells the listener, with this bar as the origin.
 */
public class RMDetectorBar extends BarView {

    /**
     * Apart from goToInitialRM, these methods have the same names and origin parameter as those of
     * RMNavigationBar.NavigationBarListener.
     */
    public interface OnRMDetectorBarListener {
        void goToPreviousRM(Object origin);

        void goToNextRM(Object origin);

        void goToFirstRM(Object origin);

        /**
         * The only call without an origin; the resume button makes it.
         */
        void goToInitialRM();

        void closeBar(Object origin);
    }

    /**
     * May stay null; every click checks it, so clicks before a listener is set are ignored.
     */
    private OnRMDetectorBarListener listener;

    public RMDetectorBar(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.argb(204, 0, 0, 0));

        addButton(R.string.afdpreader_rm_previous, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.goToPreviousRM(RMDetectorBar.this);
                }
            }
        });
        addButton(R.string.afdpreader_rm_first, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.goToFirstRM(RMDetectorBar.this);
                }
            }
        });
        addButton(R.string.afdpreader_rm_resume, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.goToInitialRM();
                }
            }
        });
        addButton(R.string.afdpreader_rm_next, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.goToNextRM(RMDetectorBar.this);
                }
            }
        });
        addButton(R.string.afdpreader_rm_close, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.closeBar(RMDetectorBar.this);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null turns all five buttons into no-ops.
     */
    public void setOnRMDetectorBarListener(OnRMDetectorBarListener listener) {
        this.listener = listener;
    }
}
