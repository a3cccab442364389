package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StackBarTest {

    @Test
    public void listsTheArticlesAndJumpsToTheOneTapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutDescription layout = new LayoutDescription(LayoutDescription.LAYOUT_ORIENTATION_VERTICAL, new Constants.Size(768, 1024));
        layout.setBrowseBar(new StackBarDescription(100, 150, 20, 10));
        AVEDocument document = new AVEDocument("/sdcard/doc");
        for (int a = 0; a < 6; a++) {
            Article article = new Article("a" + a, "Article " + a);
            Layout pages = new Layout(layout);
            for (int p = 0; p < 2; p++) {
                Page page = new Page("a" + a + "p" + p, new Constants.Size(768, 1024));
                pages.addPage(page);
            }
            article.addLayout(pages);
            document.addArticle(article);
        }
        StackBar bar = new StackBar(activity);
        activity.setContentView(bar, new FrameLayout.LayoutParams(480, 300));
        bar.setStackBarDescription(layout, document.getArticles(), false);
        final int[] clicked = { -1, -1 };
        bar.setOnClickStackBarListener(new StackBar.ItemClickListener() {
            @Override
            public void onPagedItemClick(View view, int article, int page) {
                clicked[0] = article;
                clicked[1] = page;
            }
        });
        layout(bar);

        PagedView pagedView = (PagedView) bar.getChildAt(0);
        assertEquals(6, pagedView.getPageCount());
        PagedArticleItem second = (PagedArticleItem) pagedView.getPageView(1);
        assertEquals("Article 1", second.getModel().getTitle());
        assertEquals(2, second.getPager().getPageCount());

        // A tap on the second page of the second article tells the listener.
        int[] location = new int[2];
        second.getPager().getLocationOnScreen(location);
        float x = location[0] + second.getPager().getWidth() / 2;
        float y = location[1] + 150 + 10 + 20;
        long now = SystemClock.uptimeMillis();
        bar.eventLayout.onSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicked[0]);
        assertEquals(1, clicked[1]);

        // The reader tells the bar where it is; a tap on an article's title then scrolls the bar
        // to that article.
        bar.setPosition(3, 1);
        layout(bar);
        assertEquals(3, pagedView.getCurrentPage());
        assertEquals(1, ((PagedArticleItem) pagedView.getPageView(3)).getPager().getCurrentPage());
        TextView title = findTitle(bar, "Article 4");
        title.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, pagedView.getCurrentPage());
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 300);
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 300);
    }

    private static TextView findTitle(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findTitle(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
