/*
 * Shows one article as a vertical pager of its pages beside a column of indicator dots. bindModel
 * copies a PagedArticleModel's pages into the list behind the adapter, moves the pager to the
 * model's current page and sizes the dots, and page-change callbacks write the shown page back
 * into the model and move the active dot. setStackBarController sets the page size and registers
 * the pager with the stack bar's event layout. Page clicks are forwarded through the stored
 * StackBar, so it must be set before the first click.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.widgets.pagedview.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class PagedArticleItem extends LinearLayout implements PagedView.OnPageChangeListener,
        PagedView.OnPagedItemClickListener, AFIGenItem {

    private AFGenAdapter<PagedPageModel> pageAdapter;

    // Visual Elems
    private PagedViewEventWell pager;
    private PageIndicator pageIndicator;

    private StackBar stackBar;

    // Models
    private PagedArticleModel model;

    private List<PagedPageModel> pages;

    /**
     * Static, so a size set through any item's setStackBarController becomes the starting page
     * size of every item created after it.
     */
    private static int articleHeight = 250;

    public PagedArticleItem(Context context) {
        super(context);
        initViews();
    }

    protected void initViews() {
        setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout interior = new LinearLayout(getContext());
        interior.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        interior.setOrientation(HORIZONTAL);
        addView(interior);

        pages = new ArrayList<PagedPageModel>();

        // The adapter is built on the pages list itself, so bindModel refills that same list and
        // then notifies the adapter.
        pageAdapter = new AFGenAdapter<PagedPageModel>(getContext(), pages, PagedPageItem.class);

        pager = new PagedViewEventWell(getContext());
        LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        pager.setLayoutParams(lp);
        pager.setOrientation(LinearLayout.VERTICAL);
        pager.setPageSize(articleHeight);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(this);
        pager.setOnPagedItemClickListener(this);
        pageIndicator = new PageIndicator(getContext());
        // A fixed 40-pixel-wide dot column sits beside the pager, which takes the remaining width
        // through its weight of 1.
        lp = new LinearLayout.LayoutParams(40, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        pageIndicator.setLayoutParams(lp);
        pageIndicator.setActiveDot(0);
        pageIndicator.setDotCount(pageAdapter.getCount());
        pageIndicator.setOrientation(LinearLayout.VERTICAL);
        pageIndicator.setGravity(Gravity.TOP);
        pageIndicator.setDotDrawable(getContext().getResources().getDrawable(
                AppResources.DrawableResources.afdpreader_paged_indicator));

        interior.addView(pager);
        interior.addView(pageIndicator);
    }

    public void setStackBarController(StackBar stackBarController) {
        stackBar = stackBarController;
        // One page step is an article's height plus the gap between pages; for example, a height
        // of 230 and a gap of 20 give 250.
        articleHeight = stackBar.getStackBarDescription().getArticleHeight()
                + stackBar.getStackBarDescription().getPageGap();
        pager.setPageSize(articleHeight);
        pager.setAdapter(pageAdapter);
        // addReceiver puts the pager at the front of the event layout's list, so it is offered
        // gestures before any receiver added earlier.
        stackBar.eventLayout.addReceiver(pager);
    }

    public void setPosition(int position) {
        pager.jumpToPage(position);

    }

    public void bindModel(PagedArticleModel model) {

        this.model = model;

        // Edits the existing params in place, which relies on them being LinearLayout params; the
        // spacing is split evenly, so a spacing of 30 gives a 15-pixel margin on each side.
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.leftMargin = (int) (model.getSpacing() / 2);
        lp.rightMargin = (int) (model.getSpacing() / 2);

        pages.clear();
        pages.addAll(model.getPages());
        pageAdapter.notifyDataSetChanged();

        pager.jumpToPage(model.getCurrentPage());

        int pad = (int) (model.getSpacing() / 2);
        pageIndicator.setPadding(0, pad, 0, 0);
        pageIndicator.setActiveDot(model.getCurrentPage());
        pageIndicator.setDotCount(pageAdapter.getCount());
        // The dots are hidden when an article has one page or none, and INVISIBLE keeps their
        // column in the layout.
        if (pageAdapter.getCount() > 1) {
            pageIndicator.setVisibility(VISIBLE);
        } else {
            pageIndicator.setVisibility(INVISIBLE);

        }

        requestLayout();
    }

    public PagedArticleModel getModel() {
        return model;
    }

    public PagedViewEventWell getPager() {
        return pager;
    }

    // ///////////
    // Listeners
    // ///////////

    @Override
    public void onPageChanged(PagedView pagedView, int apage, int lastPage) {
        // lastPage is taken as the page now shown and stored in the model, so a later bindModel
        // jumps back to it.
        pageIndicator.setActiveDot(lastPage);
        model.setCurrentPage(lastPage);
    }

    @Override
    public void onScrolling(PagedView pagedView) {
        // Moves the active dot while dragging, using the pager's scroll-adjusted page, before
        // onPageChanged settles it.
        pageIndicator.setActiveDot(pagedView.getCurrentPageWithScroll());

    }

    @Override
    public void onScrollFinished(PagedView pagedView) {
    }

    @Override
    public void updateModel(Object model) {
        bindModel((PagedArticleModel) model);
    }

    @Override
    public void onPagedItemClick(View view, int currentPage) {
        // Casts the clicked view to PagedPageItem, the class the adapter builds each page with.
        PagedPageModel pageModel = ((PagedPageItem) view).getModel();
        stackBar.dispatchItemClick(view, pageModel.getArticle(), pageModel.getPage());
    }
}
