package com.ralvavan.dp.template.kiosk.component.issues;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.manager.IssueGridClickHandler;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.widget.ErrorView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;

import java.util.ArrayList;
import java.util.List;

import net.grupovox.cbo.R;

/**
 * Layout displaying issues in List Mode, Grid Mode or an Empty message.
 */
public class IssuesLayout extends LinearLayout {

    private List<IssueKiosk> _issues;
    private ListIssueViewSwitcher _issueSwitcher;
    private FrameLayout _issuesContainer;
    private LinearLayout _emptyContainer;
    private TextView _emptyMessageView;
    private ErrorView errorView;
    private IssueGridClickHandler.IssueViewMode listener;

    /**
     * Constructor.
     *
     * @param displayMode
     *            The {@link IssueGridClickHandler.IssueViewMode} used for display the issues.
     * @param clickListener
     *            The listener fot clic events.
     */
    public IssuesLayout(Context context, IssueGridClickHandler.IssueViewMode displayMode, IssueView.IssueViewListener clickListener) {
        // The display mode must be stored before createViews, which passes it to the switcher.
        super(context);

        this.listener = displayMode;
        createViews(clickListener);
    }

    /**
     * Create needed views.
     *
     * @param l
     *            The listener fot clic events.
     */
    private void createViews(IssueView.IssueViewListener l) {
        _issues = new ArrayList<IssueKiosk>();

        _issuesContainer = new FrameLayout(getContext());
        _issuesContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        FrameLayout layoutView = new FrameLayout(getContext());
        layoutView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The switcher gets the _issues list itself, so clearing and refilling that list in
        // updateIssues changes the switcher's data before refresh is called.
        _issueSwitcher = new ListIssueViewSwitcher(getContext(), _issues, l, listener);
        _issueSwitcher.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        errorView = new ErrorView(getContext());
        FrameLayout.LayoutParams errorViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                Pixels.convertDipsToPixels(getContext(), 46));
        errorViewParams.gravity = Gravity.TOP | Gravity.CENTER;
        errorViewParams.topMargin = Pixels.convertDipsToPixels(getContext(), 6) + KioskActionTab.matchParent;
        errorView.setLayoutParams(errorViewParams);

        layoutView.addView(_issueSwitcher);
        layoutView.addView(errorView);

        _issuesContainer.addView(layoutView);

        // The error view starts hidden so no banner shows until an error occurs.
        errorView.getAnimatedLayoutController().hideWithoutAnimation();

        // View used for the empty state
        _emptyContainer = new LinearLayout(getContext());
        _emptyContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _emptyContainer.setGravity(Gravity.CENTER);

        _emptyMessageView = new TextView(getContext());
        // Phones use the full width. Other devices cap the message at 450dp so the text stays
        // readable on wide screens.
        int maxWidth = LayoutParams.MATCH_PARENT;
        if (DeviceUtils.getDeviceType(getContext()) != DeviceUtils.DeviceType.PHONE) {
            maxWidth = Pixels.convertDipsToPixels(getContext(), 450);
        }
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margins = Pixels.convertDipsToPixels(getContext(), 30);
        textLayoutParams.setMargins(margins, margins, margins, margins);
        _emptyMessageView.setLayoutParams(textLayoutParams);
        _emptyMessageView.setTextSize(20);
        _emptyMessageView.setTypeface(Typeface.DEFAULT_BOLD);
        _emptyMessageView.setTextColor(getResources().getColor(R.color.afdptek_public_text_issue));
        _emptyMessageView.setGravity(Gravity.CENTER);
        _emptyMessageView.setBackgroundResource(R.drawable.library_text_background);
        // The same 30dp value is used for both margin and padding around the empty message.
        _emptyMessageView.setPadding(margins, margins, margins, margins);

        _emptyContainer.addView(_emptyMessageView);

        // Both containers are added and both start visible. Only updateEmptyState makes them
        // exclusive, so callers should run it after construction.
        addView(_issuesContainer);
        addView(_emptyContainer);
    }

    /**
     * Save content's current state.
     *
     * @param out
     *            {@link Bundle} used for store informations
     */
    public void saveState(Bundle out) {
        // Only the switcher's child index is saved, not the issues, which must be reloaded
        // separately.
        out.putInt("view_switcher_displayed_child", _issueSwitcher.getDisplayedChild());
    }

    /**
     * Restore view's state
     *
     * @param in
     *            {@link Bundle} used for restore informations
     */
    public void restoreState(Bundle in) {
        // A missing bundle or key leaves the current child unchanged.
        if (in != null && in.containsKey("view_switcher_displayed_child")) {
            _issueSwitcher.setDisplayedChild(in.getInt("view_switcher_displayed_child"));
        }
    }

    /**
     * Set message displayed when no issue is displayed.
     *
     * @param message
     *            Text to display
     */
    public void setEmptyMessage(String message) {
        _emptyMessageView.setText(message);
    }

    /**
     * Update the view with List of issues
     * 
     * @param issues
     *            The issues to display
     */
    public void updateIssues(List<IssueKiosk> issues) {
        _issues.clear();
        // A null list throws here, after _issues has already been cleared.
        _issues.addAll(issues);
        // The value -1 is passed through to the switcher's refresh as given.
        _issueSwitcher.refresh(-1);

        updateEmptyState();
    }

    public void updateEmptyState() {
        // Emptiness is decided from the copy in _issues, so this method gives a correct result
        // without updateIssues having been called first.
        if (_issues.size() == 0) {
            showEmptyState();
        } else {
            showIssueList();
        }
    }

    private void showEmptyState() {
        _issuesContainer.setVisibility(View.GONE);
        _emptyContainer.setVisibility(View.VISIBLE);
    }

    private void showIssueList() {
        _issuesContainer.setVisibility(View.VISIBLE);
        _emptyContainer.setVisibility(View.GONE);
    }

    /**
     * Set the display mode
     * 
     * @param displayMode
     *            21 shows the switcher's second child, 20 its first child
     */
    public void setDisplayMode(int displayMode) {
        // Any value other than 20 or 21 is ignored. The current child is checked first so the
        // switcher is not reset needlessly.
        if (displayMode == 21 && _issueSwitcher.getDisplayedChild() != 1) {
            _issueSwitcher.setDisplayedChild(1);
        } else if (displayMode == 20 && _issueSwitcher.getDisplayedChild() != 0) {
            _issueSwitcher.setDisplayedChild(0);
        }
    }

    /**
     * Get the display mode matching the issue view switcher displayed child
     * 
     * @return 20 when the first child is displayed, 21 otherwise
     */
    public int getDisplayMode() {
        // Any child other than 0 is reported as 21.
        return _issueSwitcher.getDisplayedChild() == 0 ? 20 : 21;
    }

    /**
     * Set if the error view animation will be displayed or not
     * 
     * @param enable
     *            Whether the animation is enabled
     */
    public void setAnimationErrorView(boolean enable) {
        errorView.setAnimationEnable(enable);
    }

    /**
     * Pass an updated issue on to the issue switcher.
     * 
     * @param issue
     *            The new {@link IssueKiosk}
     */
    public void updateIssue(IssueKiosk issue) {
        // Despite the name, the issue is only passed to the switcher's scrollToIssue; _issues is
        // not changed.
        _issueSwitcher.scrollToIssue(issue);
    }
}
