package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * What the reader's debug panel shows.
 */
public class DebugBar {

    /**
     * The document's issue id, folder and articles (with their page counts); a tap on an article
     * goes to its first page. The content is set up once for the reader by {@link #initAdapter}.
     */
    public static class DebugView extends ListView {

        private static final List<String> lines = new ArrayList<String>();
        private static ReaderView readerView;

        public static void initAdapter(Context context, String issueId, AVEDocument document, ReaderView view) {
            readerView = view;
            lines.clear();
            lines.add("issue " + issueId);
            lines.add(document.getDocumentPath());
            List<Article> articles = document.getArticles();
            for (int i = 0; i < articles.size(); i++) {
                lines.add(i + " " + articles.get(i).getID() + " (" + articles.get(i).getNbrTotalPages() + ")");
            }
        }

        public DebugView(Context context) {
            super(context);
            setBackgroundColor(Color.argb(230, 0, 0, 0));
            setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>(lines)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    view.setTextColor(Color.WHITE);
                    return view;
                }
            });
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // the first two lines are the issue and its folder
                    if (position >= 2 && readerView != null) {
                        readerView.goToArticlePage(position - 2, 0);
                    }
                }
            });
        }
    }
}
