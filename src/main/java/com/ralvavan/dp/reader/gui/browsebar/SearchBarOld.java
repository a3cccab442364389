/*
 * Builds a sliding search panel from a single-line field above a results list, and turns a typed
 * query into a list of page hits. Pressing the keyboard's action key runs search, which refills
 * the results list that the adapter reads directly and then tells the adapter to redraw. The
 * search index is opened only at the first non-empty query and kept for later ones. A tapped row
 * hands its result's location to the listener and slides the panel away.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.grupovox.cbo.R;

import com.ralvavan.dp.reader.engine.search.SearchIndexer;
import com.ralvavan.dp.reader.engine.search.SearchItemView;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.widgets.SlidingView;

import java.util.ArrayList;
import java.util.List;

/**
 * The search panel: a word (or its beginning) typed in its field is looked up in the issue's
 * search index, and each page found is a row; a row tapped takes the reader to its page.
 */
public class SearchBarOld extends SlidingView {

    /**
     * Told of the page a tapped result is on.
     */
    public interface SearchBarListener {
        void onSearchResultSelected(ReaderLocation location);
    }

    private final AVEDocument document;
    private final SearchBarListener listener;
    /**
     * Null until the first non-empty query; it is then created, opened once and reused for every
     * later search.
     */
    private SearchIndexer indexer;
    /**
     * Shared by reference with the adapter, so it is changed in place and never replaced; the
     * adapter's positions are indices into this list.
     */
    private final List<SearchResult> results = new ArrayList<SearchResult>();
    private final AFGenAdapter<SearchResult> adapter;
    final EditText searchField;
    final ListView resultsView;

    public SearchBarOld(Context context, AVEDocument document, SearchBarListener listener) {
        super(context);
        this.document = document;
        this.listener = listener;

        searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setHint(R.string.afdpreader_search_hint);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Any editor action runs the search, not only IME_ACTION_SEARCH. Surrounding
                // spaces are trimmed, so a query of only spaces becomes empty and clears the list;
                // returning true marks the action as handled.
                search(view.getText().toString().trim());
                return true;
            }
        });

        adapter = new AFGenAdapter<SearchResult>(context, results, SearchItemView.class);
        resultsView = new ListView(context);
        resultsView.setAdapter(adapter);
        resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes results directly because the adapter was built over that
                // same list; the listener is told before the panel hides.
                SearchBarOld.this.listener.onSearchResultSelected(results.get(position).getLocation());
                hide();
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.argb(230, 30, 30, 30));
        searchField.setBackgroundColor(Color.WHITE);
        content.addView(searchField, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A zero height with weight 1 lets the list fill whatever height the field leaves.
        content.addView(resultsView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        _contentLayout.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Lists the pages holding the query's words; an empty query lists nothing.
     */
    private void search(String query) {
        // Clearing first means an empty query, or a search that finds nothing, leaves the list
        // empty instead of showing the previous hits.
        results.clear();
        if (query.length() > 0) {
            if (indexer == null) {
                indexer = new SearchIndexer(getContext(), document);
                indexer.openDatabase();
            }
            List<SearchResult> found = indexer.search(getContext(), document, query);
            // A null answer from the indexer is treated as no hits.
            if (found != null) {
                results.addAll(found);
            }
        }
        // Reached on every path, including the empty query, so the list view always matches
        // results.
        adapter.notifyDataSetChanged();
    }
}
