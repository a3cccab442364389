package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.gui.BarView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.ArrowPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The bar at the bottom of the reader that shows a thumbnail of each article's first page, in
 * reading order: a tap goes to the article, a long press shows its title. The current article's
 * thumbnail is marked.
 */
public class BrowseBar extends BarView {

    public interface BrowseBarListener {
        /**
         * Told when the bars' state is reviewed, with where this bar stands.
         */
        void onBrowserBarStateTypeChanged(DisplayStateType displayStateType);

        void onBrowseBarArticleSelected(int articleIndex);
    }

    private static final int HEIGHT_DP = 100;
    private static final int SELECTED_COLOR = Color.rgb(242, 169, 0);

    private final BrowseBarDescription description;
    private final HorizontalScrollView scrollView;
    private final List<View> thumbnails = new ArrayList<View>();
    private BrowseBarListener browseBarListener;
    private ArrowPopup popup;

    public static BrowseBar createBrowseBarFromDescription(Context context, AVEDocument document, boolean rightToLeft) {
        return new BrowseBar(context, document, document.getBestLayout(context).getBrowseBar(), rightToLeft);
    }

    private BrowseBar(Context context, AVEDocument document, BrowseBarDescription description, boolean rightToLeft) {
        super(context);
        this.description = description;
        setBackgroundColor(description.getBackgroundColor());

        scrollView = new HorizontalScrollView(context);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(row);
        addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int padding = Pixels.convertDipsToPixels(context, 4);
        List<Article> articles = document.getArticles();
        for (int i = 0; i < articles.size(); i++) {
            final int articleIndex = rightToLeft ? articles.size() - 1 - i : i;
            final Article article = articles.get(articleIndex);
            ImageView thumbnail = new ImageView(context);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnail.setPadding(padding, padding, padding, padding);
            String path = getThumbnailPath(document, article.getFirstPage(context));
            if (path != null) {
                new BitmapWrapper(context, path, new BitmapWrapper.SimpleImageViewProviderListener(thumbnail)).load();
            }
            thumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (browseBarListener != null) {
                        browseBarListener.onBrowseBarArticleSelected(articleIndex);
                    }
                }
            });
            thumbnail.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTitle(v, article.getTitle());
                    return true;
                }
            });
            thumbnail.setTag(articleIndex);
            thumbnails.add(thumbnail);
            row.addView(thumbnail, new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(context, HEIGHT_DP * 3 / 4),
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * @return the absolute path of the page's thumbnail (the first one of a spread's), or null
     */
    private static String getThumbnailPath(AVEDocument document, Page page) {
        if (page == null || page.getThumbnailFilePath() == null || page.getThumbnailFilePath().length() == 0) {
            return null;
        }
        String path = page.getThumbnailFilePath().split(";")[0];
        return new File(path).isAbsolute() ? path : document.getDocumentPath() + File.separator + path;
    }

    private void showTitle(View anchor, String title) {
        dismissPopup();
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setText(title);
        popup = new ArrowPopup(getContext());
        popup.setContentView(text);
        popup.show(anchor);
    }

    public void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Marks the article's thumbnail and scrolls it into view.
     */
    public void isAtArticle(int index) {
        for (View thumbnail : thumbnails) {
            boolean current = ((Integer) thumbnail.getTag()) == index;
            thumbnail.setBackgroundColor(current ? SELECTED_COLOR : Color.TRANSPARENT);
            if (current) {
                scrollView.smoothScrollTo(Math.max(0, thumbnail.getLeft() - (scrollView.getWidth() - thumbnail.getWidth()) / 2), 0);
            }
        }
    }

    public BrowseBarDescription getBrowseBarDescription() {
        return description;
    }

    public LinearLayout.LayoutParams createLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(getContext(), HEIGHT_DP));
    }

    public void setBrowseBarListener(BrowseBarListener browseBarListener) {
        this.browseBarListener = browseBarListener;
    }

    public BrowseBarListener getBrowseBarListener() {
        return browseBarListener;
    }
}
