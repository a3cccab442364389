/*
 * Stacks a header above a frame in which a ClippingGridLayout and a centred helper text overlap,
 * and keeps both in step with the directory the grid shows. Navigation goes through showDirectory,
 * which hands the directory to the grid first and then reads back from the grid whether the main
 * directory is shown, hiding the header for it and naming the folder otherwise. The helper's text
 * and colour are picked per kind of directory by updateHelper, which runs whenever one of the four
 * helper settings changes or the grid's adapter reports a change, and which shows the helper only
 * while the adapter is empty.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.Pixels;

import java.util.ArrayList;

/**
 * Browses the clips: the main directory with its folders, or one folder, whose name the header
 * shows. An empty directory shows a helper text in place of its grid.
 */
public class ClippingBrowserLayout extends LinearLayout {

    private final ClippingBrowserController controller;
    private final TextView headerView;
    private final ClippingGridLayout gridLayout;
    private final TextView helperView;

    /**
     * Helper string resources for the main directory and for a folder; 0, their default, means no
     * text.
     */
    private int mainDirectoryTextHelperResource;
    private int directoryTextHelperResource;
    /**
     * Both colours start as the helper's default text colour, read in the constructor, until a
     * setter replaces them.
     */
    private int mainDirectoryTextHelperColor;
    private int directoryTextHelperColor;

    public ClippingBrowserLayout(Context context, ClippingBrowserController controller, ClippingGridLayout.OnClippingGridLayoutListener listener) {
        super(context);
        this.controller = controller;
        setOrientation(VERTICAL);
        // 8 dp in pixels, used for every padding here and for both grid spacings.
        int padding = Pixels.convertDipsToPixels(context, 8);

        headerView = new TextView(context);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        headerView.setPadding(padding, padding, padding, padding);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(context);
        gridLayout = new ClippingGridLayout(context, controller, listener);
        gridLayout.setPadding(padding, padding, padding, padding);
        gridLayout.setVerticalSpacing(padding);
        gridLayout.setHorizontalSpacing(padding);
        content.addView(gridLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        helperView = new TextView(context);
        helperView.setGravity(Gravity.CENTER);
        helperView.setPadding(padding, padding, padding, padding);
        // Added after the grid, so the helper lies over it where both fill the frame.
        content.addView(helperView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mainDirectoryTextHelperColor = helperView.getCurrentTextColor();
        directoryTextHelperColor = helperView.getCurrentTextColor();
        // Height 0 with weight 1 gives the frame all the height the header leaves.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // The helper depends on whether the adapter is empty, so it is updated on each change the
        // adapter reports, not only when a directory is shown; the setters below call updateHelper
        // themselves because a new resource or colour changes nothing in the adapter.
        gridLayout.getClippingAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateHelper();
            }
        });
        // Sets the header for the main directory, where it is hidden.
        showMainDirectory();
    }

    public ClippingGridLayout getGridLayout() {
        return gridLayout;
    }

    public void setGridItemHeight(int height) {
        gridLayout.getClippingAdapter().setItemHeight(height);
    }

    public void setBestGridItemWidth(int width) {
        // With the grid's AUTO_FIT columns, this width decides how many columns fit, and the
        // leftover room widens them.
        gridLayout.setColumnWidth(width);
    }

    public void setOnInitClippingItemListener(ClippingAdapter.OnInitClippingItemListener listener) {
        gridLayout.getClippingAdapter().setOnInitClippingItemListener(listener);
    }

    public void setHeaderTextColor(int color) {
        headerView.setTextColor(color);
    }

    public void setMainDirectoryTextHelperResource(int resId) {
        mainDirectoryTextHelperResource = resId;
        updateHelper();
    }

    public void setDirectoryTextHelperResource(int resId) {
        directoryTextHelperResource = resId;
        updateHelper();
    }

    public void setMainDirectoryTextHelperColor(int color) {
        mainDirectoryTextHelperColor = color;
        updateHelper();
    }

    public void setDirectoryTextHelperColor(int color) {
        directoryTextHelperColor = color;
        updateHelper();
    }

    public boolean isMainDirectoryShown() {
        // Asks the controller about the grid's directory, so the answer follows whatever the grid
        // last showed.
        return controller.isMainDirectory(gridLayout.getDirectory());
    }

    public void showMainDirectory() {
        showDirectory(controller.getMainDirectory());
    }

    public void showDirectory(ClippingDirectory directory) {
        // The grid must take the directory first: isMainDirectoryShown reads it back from the
        // grid.
        gridLayout.showDirectory(directory);
        boolean main = isMainDirectoryShown();
        // getName is only called for a folder; the main directory gets an empty, hidden header.
        headerView.setText(main ? "" : directory.getName());
        headerView.setVisibility(main ? View.GONE : View.VISIBLE);
    }

    /**
     * Asks the name of a new folder and makes it in the main directory.
     */
    public void createFolder() {
        // No clips and no action mode: only the folder is made, and the grid's finish skips the
        // mode and just refreshes.
        gridLayout.createFolder(new ArrayList<ClippingClip>(), null);
    }

    private void updateHelper() {
        boolean main = isMainDirectoryShown();
        // Example: in a folder while directoryTextHelperResource is still 0, the helper's text
        // becomes empty, though the helper still shows, textless, over an empty grid.
        int resId = main ? mainDirectoryTextHelperResource : directoryTextHelperResource;
        if (resId != 0) {
            helperView.setText(resId);
        } else {
            helperView.setText("");
        }
        helperView.setTextColor(main ? mainDirectoryTextHelperColor : directoryTextHelperColor);
        // Visible only when the adapter has no item at all, folders included.
        helperView.setVisibility(gridLayout.getClippingAdapter().isEmpty() ? View.VISIBLE : View.GONE);
    }
}
