/*
 * Supplies grid cells for a list of issues, reusing a cell view the grid hands back and only
 * rebinding its issue data. Setup that depends on the mode and listener happens once, when a cell
 * is created, so both must be set before the grid first asks for views.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.manager.IssueGridClickHandler;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;

import java.util.List;

public class IssueGridAdapter extends BaseAdapter
{

    private Context context;
    /**
     * Same list object the caller passed; count and items read it live, so changes show after
     * notifyDataSetChanged.
     */
    private List<IssueKiosk> issues;
    private IssueGridClickHandler.IssueViewMode mode;
    private IssueView.IssueViewListener listener;

    public IssueGridAdapter(Context context, List<IssueKiosk> issues, IssueGridClickHandler.IssueViewMode mode)
    {
        super();
        this.mode = mode;
        this.context = context;
        this.issues = issues;
    }

    public void setIssueViewListener(IssueView.IssueViewListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        IssueGridCellView result;
        if (convertView != null && convertView instanceof IssueView)
        {
            result = (IssueGridCellView) convertView;
        }
        else
        {
            // New cells are built not clickable, and their price info is hidden when the mode is
            // LIBRARY.
            result = new IssueGridCellView(context);
            result.setClickable(false);
            result.setInfoVisible(mode != IssueGridClickHandler.IssueViewMode.LIBRARY);
            result.setIssueViewListener(listener);
            result.setPadding(0, KioskActionTab.matchParent, 0, 0);
        }

        // Runs for both reused and new cells, so each position shows its own issue.
        result.setIssueData(issues.get(position));
        return result;
    }

    @Override
    public int getCount()
    {
        return issues.size();
    }

    @Override
    public Object getItem(int position)
    {
        return issues.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return issues.get(position).hashCode();
    }

}
