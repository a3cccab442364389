/*
 * Shows a list of issues either as a scrollable grid or as a swipeable pager of covers, switching
 * between the two with a fade. Both adapters hold the same list object the constructor receives,
 * so after the caller changes that list, refresh() pushes the change into both views. The pager's
 * selected page is stored through CoverflowPreferences on every selection and read back in
 * refresh(), so the pager position survives a rebuild. Child index 0 is the grid and index 1 the
 * pager, and scrollToIssue depends on that order.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.manager.CoverflowPreferences;
import com.ralvavan.dp.template.kiosk.manager.IssueGridClickHandler;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridAdapter;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePageAdapter;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.viewpager.transformer.ZoomOutPageTransformer;

import java.util.List;

import net.grupovox.cbo.R;

/**
 * Container of a GridView and a ViewPager, one of which is displayed at a time.
 */
@SuppressLint("ViewConstructor")
public class ListIssueViewSwitcher extends ViewSwitcher implements ViewPager.OnPageChangeListener
{

    /**
     * Same list reference handed to both adapters; scrollToIssue also searches it to find
     * positions.
     */
    private List<IssueKiosk> issues;

    private GridView gridView;
    private IssueGridAdapter gridAdapter;

    private ViewPager pager;
    private IssuePageAdapter pageAdapter;

    public ListIssueViewSwitcher(Context context, List<IssueKiosk> issues,
                                 IssueView.IssueViewListener listener,
                                 IssueGridClickHandler.IssueViewMode viewMode)
    {
        super(context);

        this.issues = issues;

        // Only the grid adapter gets the view mode, which decides whether price info is shown in
        // each new cell.
        gridAdapter = new IssueGridAdapter(context, this.issues, viewMode);
        gridAdapter.setIssueViewListener(listener);
        initGridView(context);

        pageAdapter = new IssuePageAdapter(context, issues);
        pageAdapter.setIssueViewListener(listener);
        initPageView(context);

        // Fixed child order, index 0 grid and index 1 pager; ViewSwitcher shows child 0 first, so
        // the grid is the initial view.
        addView(gridView, 0);
        addView(pager, 1);

        // Set default animations
        setInAnimation(context, android.R.anim.fade_in);
        setOutAnimation(context, android.R.anim.fade_out);
    }

    private void initGridView(Context context)
    {
        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        gridView = new GridView(context);
        gridView.setLayoutParams(layoutParameters);
        gridView.setBackgroundColor(Color.TRANSPARENT);
        gridView.setFastScrollEnabled(true);
        gridView.setCacheColorHint(Color.TRANSPARENT);
        gridView.setSelector(android.R.color.transparent);
        // Any string other than true, in any letter case, turns scrollbar fading off.
        boolean scrollBarFadingEnabled = context.getString(R.string.afdptek_public_scrollbars_fading_enable).equalsIgnoreCase("true");
        gridView.setScrollbarFadingEnabled(scrollBarFadingEnabled);
        gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.grid_issue_layout_width));
        // Same height choice IssueGridCellView makes for each cell, so the two must stay in step.
        int issueHeightResourceId = (FeatureFlags.isCoverOrientationVertical(getContext())) ? R.dimen.grid_issue_layout_height_vertical_cover : R.dimen.grid_issue_layout_height_default_cover;
        int issueHeight = getResources().getDimensionPixelSize(issueHeightResourceId);
        gridView.setMinimumHeight(issueHeight);
        // -1 is GridView.AUTO_FIT: as many columns of the resource width as fit, then stretched to
        // fill the row.
        gridView.setNumColumns(-1);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setGravity(android.view.Gravity.CENTER);
        int verticalSpaceBetweenRows = Pixels.convertDipsToPixels(getContext(), 16);
        gridView.setVerticalSpacing(verticalSpaceBetweenRows);
        gridView.setAdapter(gridAdapter);

        // Padding should not be clipped by width and height that are given by the padding.
        gridView.setClipToPadding(false);

        // 4dp on every side, converted to pixels for the current screen density.
        int defaultPadding = Pixels.convertDipsToPixels(getContext(), 4);
        int leftPadding = defaultPadding;
        int topPadding = defaultPadding;
        int rightPadding = defaultPadding;
        int bottomPadding = defaultPadding;
        gridView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    private void initPageView(Context context)
    {
        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pager = new ViewPager(context);
        pager.setLayoutParams(layoutParameters);
        pager.setBackgroundColor(Color.TRANSPARENT);
        // Keeps two pages on each side of the current one alive, so up to five page views exist at
        // once and the others go to the adapter's recycle stack.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pageAdapter);
        // Registers this class so each selected page index gets stored.
        pager.setOnPageChangeListener(this);
        pager.setPageTransformer(true, new ZoomOutPageTransformer());
    }

    public void refresh(int pos)
    {
        // Notifies both adapters first, then restores the stored pager position.
        pageAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();

        int coverflowPosition = CoverflowPreferences.getInstance(getContext()).getCoverflowPosition();
        // The stored value is applied only if it indexes an existing page and differs from the
        // current one; a stored 5 with three issues is ignored and the pager keeps its page.
        if (coverflowPosition >= 0 && coverflowPosition < pageAdapter.getCount() && coverflowPosition != pager.getCurrentItem())
        {
            pager.setCurrentItem(coverflowPosition);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2)
    {
    }

    @Override
    public void onPageSelected(int arg0)
    {
        // Stores every new selection, including those caused by refresh or scrollToIssue, so the
        // next refresh restores it.
        CoverflowPreferences.getInstance(getContext()).setCoverflowPosition(arg0);
    }

    public void scrollToIssue(IssueKiosk issue)
    {
        // Position comes from equals on the shared list; an issue not in the list yields -1, which
        // is passed to the visible child as is.
        int index = issues.indexOf(issue);

        // Only the displayed child is moved; the hidden one keeps its position.
        if (this.getDisplayedChild() == 1)
        {
            pager.setCurrentItem(index);
        }
        else if (this.getDisplayedChild() == 0)
        {
            gridView.smoothScrollToPosition(index);
        }
    }

}
