/*
 * Feeds pager pages, one per issue, each built as an IssuePageCellView. Views of destroyed pages
 * go onto a stack and are popped for the next page before any new view is made. Pages are matched
 * to issues by issue id, not position: isViewFromObject compares ids, and getItemPosition looks
 * the id up again after a data change, rebinding or dropping the page.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.IssueView;

import java.util.List;
import java.util.Stack;

public class IssuePageAdapter extends PagerAdapter
{

    private Context context;
    private List<IssueKiosk> issues;
    private IssueView.IssueViewListener listener;
    /**
     * Views removed by destroyItem and waiting for reuse; grows by one per destroyed page and
     * shrinks by one per page built while it is not empty.
     */
    protected Stack<IssuePageCellView> recycledViews;

    public IssuePageAdapter(Context context, List<IssueKiosk> issues)
    {
        super();
        this.context = context;
        this.issues = issues;
        this.recycledViews = new Stack<>();
    }

    public void setIssueViewListener(IssueView.IssueViewListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        IssueKiosk issueKiosk = issues.get(position);
        IssuePageCellView pageView = obtainPageView(context);
        pageView.setTag(position);
        container.addView(pageView);
        pageView.setIssueData(issueKiosk);
        // The view doubles as the pager's key object, so isViewFromObject can read the issue back
        // from it.
        return pageView;
    }
    @Override
    public int getItemPosition(Object object) {
        IssueKiosk thisViewIssue = ((IssueView) object).getIssue();
        int index = POSITION_NONE;

        // Scans the whole list, so if two issues share an id the last index wins; for [A, B, C] a
        // page showing B returns 1, and once B leaves the list POSITION_NONE tells the pager to
        // destroy that page.
        for (int op = 0; op < issues.size(); op++)
        {
            if (issues.get(op).getId().contentEquals(thisViewIssue.getId()))
            {
                index = op;
            }
        }
        // A found page is rebound to the current issue object so it shows updated data.
        if (index != POSITION_NONE)
        {
            IssueKiosk issue = issues.get(index);
            if (issue.getId().contentEquals(issue.getId()))
            {
                ((IssueView) object).setIssueData(issue);
            }
        }
        return index;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        ViewPager pager = (ViewPager) container;
        IssuePageCellView pageView = (IssuePageCellView) object;
        // Pushed for reuse before it is removed from the pager.
        recycledViews.push(pageView);
        pager.removeView(pageView);
    }

    @Override
    public int getCount()
    {
        return issues.size();
    }

    @Override
    public boolean isViewFromObject(View pageView, Object object)
    {
        IssueKiosk thisViewIssue = ((IssueView) object).getIssue();

        IssueKiosk currentViewIssue = ((IssueView) pageView).getIssue();

        return (thisViewIssue.getId().contentEquals(currentViewIssue.getId()));
    }

    private IssuePageCellView obtainPageView(Context context)
    {
        IssuePageCellView pageView;
        if (recycledViews.isEmpty())
        {
            pageView = new IssuePageCellView(context);
        } else
        {
            pageView = recycledViews.pop();
        }
        // The listener is set on every page handed out, so recycled views pick up the current
        // listener.
        pageView.setIssueViewListener(listener);
        return pageView;
    }



}
