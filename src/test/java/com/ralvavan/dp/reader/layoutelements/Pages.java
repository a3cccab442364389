package com.ralvavan.dp.reader.layoutelements;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.PageDirection;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;

/**
 * A page of a document on screen, as the pager shows it, and gestures on its elements.
 */
public class Pages {

    public static final int WIDTH = 384;
    public static final int HEIGHT = 512;

    /** A container of 384x512 showing the page, loaded and started as a pager does. */
    public static LayoutContainer show(Activity activity, Page page) {
        LayoutContainer container = new LayoutContainer(activity);
        activity.setContentView(container, new FrameLayout.LayoutParams(WIDTH, HEIGHT));
        container.setPage(page);
        container.layoutInRect(new Constants.Rect(0, 0, WIDTH, HEIGHT));
        container.setEntryDirection(PageDirection.LEFT);
        container.load();
        container.stopLoading();
        container.start();
        container.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, WIDTH, HEIGHT);
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    /** The middle of the element on screen, where a finger lands on it. */
    public static Constants.Point middleOf(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Constants.Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }

    /** A gesture begun on the middle of the element, through its gesture handler. */
    public static boolean gesture(LayoutElement<?> element, GestureReceiver.GestureType type) {
        return element.getEventWellListener().beginGesture(type, GestureReceiver.Direction.None, middleOf(element));
    }
}
