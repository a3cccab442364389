/*
 * Full-page form of IssueView for the pager: images keep their aspect ratio, the cover size is the
 * device display size, and in subtitle mode the date field shows the issue's subtitle metadata
 * instead.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.DeviceUtils;

import net.grupovox.cbo.R;

/**
 * Simple IssueView that implements what the PageView needs.
 */
public class IssuePageCellView extends IssueView
{
    public IssuePageCellView(Context context)
    {
        super(context);
        setUpView();
    }

    public IssuePageCellView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setUpView();
    }

    public IssuePageCellView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setUpView();
    }

    /**
     * Shared by all three constructors; adjustViewBounds lets both the loaded and the default
     * image view resize to keep their drawable's aspect ratio.
     */
    private void setUpView()
    {
        coverImage.getAsyncImageView().setAdjustViewBounds(true);
        coverImage.getDefaultImageView().setAdjustViewBounds(true);
    }

    @Override
    public int getXMLLayoutId()
    {
        return R.layout.issue_page_cell_view;
    }

    @Override
    public void setIssueData(IssueKiosk issue)
    {
        super.setIssueData(issue);
        // Runs after the base binding, so in subtitle mode whatever the base put in dateView is
        // replaced.
        if (FeatureFlags.isIssueTextSubtitleMode(getContext())){
            // Shows the subtitle metadata in the date field; when the key is absent,
            // the field is left empty.
            Object subtitle = issue.getMetaDatas().get("subtitle");
            dateView.setText(subtitle != null ? String.valueOf(subtitle) : "");
        }
    }

    @Override
    protected Point getCoverSize()
    {
        // The whole display size, unlike grid cells, which use fixed dimension resources.
        return DeviceUtils.getDisplaySize(getContext());
    }
}
