/*
 * Shows a document's table of contents as one flat, scrolling list inside a sliding panel. The
 * constructor first flattens the entry tree into two parallel lists, the entries and their depths.
 * The adapter uses these lists to indent each row, and the click listener uses them to find the
 * tapped entry's location. A tap moves the given activity's reader view and hides the panel. The
 * background is set separately, through setBackgroundFromDescription.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.TocEntry;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.SlidingView;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents, sliding in from the side: the document's entries, sub-entries indented
 * under theirs. A tap goes to the entry's place and closes the panel.
 */
public class TocBarOld extends SlidingView {

    private final ListView list;

    public TocBarOld(final Context context, AVEDocument document, final ReaderActivity activity) {
        super(context);
        // Parallel lists: index i of depths is the nesting depth of entry i, and list positions
        // equal these indices.
        final List<TocEntry> entries = new ArrayList<TocEntry>();
        final List<Integer> depths = new ArrayList<Integer>();
        // Top-level entries start at depth 0; the root itself is never listed.
        for (TocEntry entry : document.getTocContent().getChildren()) {
            flatten(entry, 0, entries, depths);
        }

        list = new ListView(context);
        list.setAdapter(new ArrayAdapter<TocEntry>(context, android.R.layout.simple_list_item_1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // The title replaces the text that the base adapter would take from the entry's
                // toString.
                view.setText(getItem(position).getTitle());
                view.setTextColor(Color.WHITE);
                // The indent grows by 24 dips per level from a 16 dip base. Depth 0 gives 16 and
                // depth 2 gives 16 + 48 = 64, converted to pixels; the other paddings are kept.
                view.setPadding(Pixels.convertDipsToPixels(context, 16 + 24 * depths.get(position)), view.getPaddingTop(),
                        view.getPaddingRight(), view.getPaddingBottom());
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The reader view is fetched from the activity at tap time, not at construction.
                activity.getReaderView().goToLocation(entries.get(position).getLocation());
                hide();
            }
        });
        _contentLayout.addView(list);
    }

    /**
     * Depth-first, each parent before its children. A top entry A with children A1 and A2,
     * followed by B, gives entries [A, A1, A2, B] and depths [0, 1, 1, 0].
     */
    private static void flatten(TocEntry entry, int depth, List<TocEntry> entries, List<Integer> depths) {
        entries.add(entry);
        depths.add(depth);
        for (TocEntry child : entry.getChildren()) {
            flatten(child, depth + 1, entries, depths);
        }
    }

    /**
     * The panel takes the menu bar's colour (a dark one when there is no menu bar).
     */
    public void setBackgroundFromDescription(MenuBarDescription description) {
        // A null description falls back to black at alpha 230 of 255.
        _contentLayout.setBackgroundColor(description != null ? description.getBackgroundColor() : Color.argb(230, 0, 0, 0));
    }
}
