package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.search.SearchIndexer;
import com.ralvavan.dp.reader.engine.search.SearchItemView;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.widgets.SlidingView;

import net.grupovox.cbo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The search panel, sliding in from the side: a field, and the pages whose text holds the words
 * typed (from the document's search index). A tap on a page goes there and closes the panel.
 */
public class SearchBarOld extends SlidingView {

    private final Context context;
    private final AVEDocument document;
    private final List<SearchResult> results = new ArrayList<SearchResult>();
    private final AFGenAdapter<SearchResult> adapter;
    private SearchIndexer indexer;

    public SearchBarOld(Context context, AVEDocument document, final ReaderActivity activity) {
        super(context);
        this.context = context;
        this.document = document;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.argb(230, 0, 0, 0));

        final EditText field = new EditText(context);
        field.setSingleLine(true);
        field.setHint(R.string.afdpreader_search_hint);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString().trim());
                return true;
            }
        });
        content.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        adapter = new AFGenAdapter<SearchResult>(context, results, SearchItemView.class);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.getReaderView().goToLocation(results.get(position).getLocation());
                hide();
            }
        });
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        _contentLayout.addView(content);
    }

    /**
     * Shows the pages matching the query (none for an empty query).
     */
    public void search(String query) {
        results.clear();
        if (query.length() > 0) {
            if (indexer == null) {
                indexer = new SearchIndexer(context, document);
                indexer.openDatabase();
            }
            List<SearchResult> found = indexer.search(context, document, query);
            if (found != null) {
                results.addAll(found);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
