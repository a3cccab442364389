/*
 * Builds a semi-transparent 55 dp bar pinned to the bottom of readerView, with a switching hint
 * text on the left and an exit button on the right, and adds it there invisible. setVisible(true)
 * makes it visible with a 300 ms fade-in. setVisible(false) and the button both go through
 * hideBar, which plays a 200 ms fade-out and sets the bar invisible through a delayed handler
 * post. The button also leaves reflow mode before hiding the bar, and setText changes the hint
 * using the switcher's enter and exit animations.
 */
package com.ralvavan.dp.reader.reflow;

import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;

/** A fixed layout at the bottom of the screen that displays an hint text and an Exit button to exit the reflow mode. */
public class ReflowHintBar {

    /**
     * Holds the two text views built by the factory in buildViews and swaps between them on each
     * setText.
     */
    private TextSwitcher textSwitcher;
    private LinearLayout container;
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    private ReaderActivity activity;
    private ReaderView readerView;

    /**
     * Posts the delayed INVISIBLE step so that the fade-out can finish before the bar disappears.
     */
    private Handler handler;

    /**
     * constructor.
     * 
     * @param activity the activity on which the parent interface is added
     * @param readerView the view on which the parent interface is added
     */
    public ReflowHintBar(ReaderActivity activity, ReaderView readerView) {
        this.activity = activity;

        this.readerView = readerView;

        handler = SafeHandler.getInstance().createHandler();

        buildViews();
    }

    private void buildViews() {
        // Fixed 55 dp square, so the text to its left takes all the remaining width of the bar.
        ImageView button = new ImageView(activity);
        button.setImageResource(AppResources.DrawableResources.afdpreader_reflow_button);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(activity, 55),
                Pixels.convertDipsToPixels(activity, 55)));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // leave the reflow mode, then hide the bar
                activity.getReaderGuidedNavigation().setReflowMode(false);
                activity.getReflowController().exitReflow();
                hideBar();
            }
        });

        textSwitcher = new TextSwitcher(activity);
        textSwitcher.setInAnimation(activity, AppResources.AnimationResources.afdpof_text_enter);
        textSwitcher.setOutAnimation(activity, AppResources.AnimationResources.afdpof_text_exit);
        textSwitcher.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // Each view is single-line with an end ellipsis and white text, so a long hint is cut
        // rather than wrapped past the 55 dp height.
        textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView textView = new TextView(activity);
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(Pixels.convertDipsToPixels(activity, 10),
                        Pixels.convertDipsToPixels(activity, 10), Pixels.convertDipsToPixels(activity, 10),
                        Pixels.convertDipsToPixels(activity, 10));
                textView.setTextColor(Color.WHITE);
                textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
                return textView;
            }
        });

        container = new LinearLayout(activity);
        // Alpha 192 out of 255 makes the black background about 75% opaque, so the page stays
        // faintly visible behind the bar.
        container.setBackgroundColor(Color.argb(192, Color.red(Color.BLACK), Color.green(Color.BLACK),
                Color.blue(Color.BLACK)));
        // Bottom gravity with full width and a 55 dp height pins the bar to the lower edge of
        // readerView.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                Pixels.convertDipsToPixels(activity, 55), Gravity.BOTTOM);
        container.setLayoutParams(params);

        // Weight 1 gives the switcher all the width that the button leaves, and adding it first
        // places it on the left.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Pixels.convertDipsToPixels(activity, 55), 1f);
        container.addView(textSwitcher, params2);
        container.addView(button);

        // Starts hidden, so nothing shows until setVisible(true) is called.
        container.setVisibility(View.INVISIBLE);

        readerView.addView(container);
    }

    private void hideBar() {
        // hide the bar in the readerView
        if (container != null && container.isShown()) {
            startFadeOut(container);

            // The 200 ms delay matches the fade-out duration, so the bar turns INVISIBLE just as
            // it reaches zero alpha; without this step it would draw fully opaque again once the
            // animation ends.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    container.setVisibility(View.INVISIBLE);
                }
            }, 200);
        }
    }

    /**
     * Set the textView text to the given text.
     * 
     * @param text the text that will be displayed on the textView
     */
    public void setText(String text) {
        textSwitcher.setText(text);
    }

    /**
     * Show or hide the bar.
     * 
     * @param visible a boolean that is true if we need to show the bar
     */
    public void setVisible(boolean visible) {
        if (visible) {
            // Showing an already visible bar does not replay the fade-in.
            if (!container.isShown()) {
                container.setVisibility(View.VISIBLE);

                startFadeIn(container);
            }
        }
        else {
            hideBar();
        }
    }

    private void startFadeIn(View view) {
        // The 0-to-1 fade is attached with setAnimation, so it plays as the now-visible bar next
        // draws.
        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(300);

        view.setAnimation(fadeInAnimation);
    }

    private void startFadeOut(View view) {
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(200);

        // Unlike the fade-in, the fade-out is started at once because the bar is already on
        // screen.
        view.setAnimation(fadeOutAnimation);

        view.startAnimation(fadeOutAnimation);
    }
}
