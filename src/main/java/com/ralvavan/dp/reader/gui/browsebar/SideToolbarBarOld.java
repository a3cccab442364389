/*
 * Builds a sliding panel that holds a vertical column of toolbar items, one per code in the
 * document's side toolbar description, in that order. Each code is first offered to a
 * BookmarkViewFactory and then, when that gives no view, to MenuBar.createItemView with the
 * document's reader settings. Codes that neither of them knows are skipped.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.BookmarkViewFactory;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.utils.widgets.SlidingView;

/**
 * The toolbar a document may have on the side of the reader instead of the menu bar, sliding in:
 * its items, by the menu bar's codes, one under the other.
 */
public class SideToolbarBarOld extends SlidingView {

    public SideToolbarBarOld(Context context, AVEDocument document, ReaderView readerView) {
        super(context);
        setContentSizeRatio(0.2f, 1f);

        LinearLayout items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        items.setBackgroundColor(Color.argb(230, 0, 0, 0));

        // The cast means the context must be an Activity; any other context makes construction
        // fail with a ClassCastException.
        BookmarkViewFactory bookmarkViews = new BookmarkViewFactory((Activity) context, readerView, document.getIssueId());
        for (int id : document.getSideToolbarDescription().getItems()) {
            View item = bookmarkViews.createView(id);
            // Passing the reader settings here, unlike the menu bar's own fallback, lets the
            // settings code produce its button.
            if (item == null) {
                item = MenuBar.createItemView(context, id, document.getReaderSettings());
            }
            // Both makers may return null, so only real views are added.
            if (item != null) {
                items.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        _contentLayout.addView(items);
    }
}
