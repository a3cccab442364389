/*
 * Grid cell form of IssueView: sizes itself from dimension resources, picking the vertical-cover
 * height when that flag is on, and reports that size as its cover size. The size sits in a static
 * field, so every cell shares the value written by the most recently constructed cell.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.AbsListView;

import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.dp.template.kiosk.ui.IssueView;

import net.grupovox.cbo.R;

/**
 * Issue view used as a cell of the issue grid.
 */
public class IssueGridCellView extends IssueView
{

    private static Point coverSize;

    public IssueGridCellView(Context context)
    {
        super(context);

        boolean isVerticalCover = FeatureFlags.isCoverOrientationVertical(getContext());

        int widthResourceId = R.dimen.grid_issue_layout_width;
        int heightResourceId = (isVerticalCover) ? R.dimen.grid_issue_layout_height_vertical_cover : R.dimen.grid_issue_layout_height_default_cover;
        int layoutWidth = getResources().getDimensionPixelSize(widthResourceId);
        int layoutHeight = getResources().getDimensionPixelSize(heightResourceId);

        // LayoutParams of the view as expected by the GridView
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(layoutWidth, layoutHeight);
        // Fixed width and height from the resources, in the layout params type the grid's children
        // use.
        setLayoutParams(layoutParams);

        coverSize = new Point(layoutWidth, layoutHeight);
    }

    @Override
    public int getXMLLayoutId()
    {
        return R.layout.issue_grid_cell_view;
    }

    @Override
    protected Point getCoverSize()
    {
        return coverSize;
    }

    /**
     * Only hiding is handled: false removes the price view and centers the title, true leaves the
     * cell as built.
     */
    public void setInfoVisible(boolean visible)
    {
        if(!visible)
        {
            priceView.setVisibility(GONE);
            titleView.setGravity(Gravity.CENTER);
        }
    }

}
