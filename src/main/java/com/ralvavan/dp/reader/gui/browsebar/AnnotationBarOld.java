package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.annotations.AnnotationItemView;
import com.ralvavan.dp.reader.annotations.BookmarkItemView;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.widgets.SlidingView;

import net.grupovox.cbo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The panel of the bookmarks and notes, sliding in from the side. A tap goes to the
 * annotation's page and closes the panel; a bookmark's delete button deletes it. The lists follow
 * the annotation store.
 */
public class AnnotationBarOld extends SlidingView implements BookmarkItemView.BookmarkDeleteListener {

    private final Context context;
    private final AVEDocument document;
    private final AnnotationsManager annotationsManager;
    private final List<AnnotationItem> bookmarks = new ArrayList<AnnotationItem>();
    private final List<AnnotationItem> notes = new ArrayList<AnnotationItem>();
    private final AFGenAdapter<AnnotationItem> bookmarksAdapter;
    private final AFGenAdapter<AnnotationItem> notesAdapter;

    public AnnotationBarOld(Context context, AVEDocument document, final ReaderActivity activity) {
        super(context);
        this.context = context;
        this.document = document;
        this.annotationsManager = document.getAnnotationsManager();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.argb(230, 0, 0, 0));

        bookmarksAdapter = new AFGenAdapter<AnnotationItem>(context, bookmarks, BookmarkItemView.class);
        notesAdapter = new AFGenAdapter<AnnotationItem>(context, notes, AnnotationItemView.class);
        addList(content, R.string.afdpreader_bookmarks, bookmarksAdapter, bookmarks, activity);
        addList(content, R.string.afdpreader_list_of_notes, notesAdapter, notes, activity);
        _contentLayout.addView(content);

        annotationsManager.addModificationListener(new AnnotationsManager.AnnotationsModificationListener() {
            @Override
            public void onLoaded() {
                refresh();
            }

            @Override
            public void onAnnotationUpdated(IAnnotation annotation, AnnotationsManager.ModificationType modificationType) {
                refresh();
            }
        });
        DispatchListenersManager.getInstance().addListener(BookmarkItemView.BookmarkDeleteListener.class, this);
        refresh();
    }

    private void addList(LinearLayout content, int title, AFGenAdapter<AnnotationItem> adapter, final List<AnnotationItem> items,
                         final ReaderActivity activity) {
        TextView header = new TextView(context);
        header.setText(title);
        header.setTextColor(Color.WHITE);
        content.addView(header);

        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PagePositionLocation location = new PagePositionLocation();
                location.setLocation(items.get(position).getAnnotation().getPath());
                activity.getReaderView().goToLocation(location);
                hide();
            }
        });
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * Reads the bookmarks and notes again from the store.
     */
    public void refresh() {
        fill(bookmarks, annotationsManager.getBookmarks());
        fill(notes, annotationsManager.getNotes());
        bookmarksAdapter.notifyDataSetChanged();
        notesAdapter.notifyDataSetChanged();
    }

    private void fill(List<AnnotationItem> items, List<IAnnotation> annotations) {
        items.clear();
        for (IAnnotation annotation : annotations) {
            PagePositionLocation location = new PagePositionLocation();
            location.setLocation(annotation.getPath());
            Page page = document.getPage(context, location.getNumSection(), location.getNumSpread());
            int pageNumber = 0;
            String preview = null;
            if (page != null) {
                try {
                    pageNumber = Integer.parseInt(SpreadHelper.getPageCaptionForDisplay(page, location.getNumPage()));
                } catch (NumberFormatException e) {
                    pageNumber = page.getIndexInArticle() + 1;
                }
                if (page.getThumbnailFilePath() != null) {
                    String[] thumbnails = page.getThumbnailFilePath().split(";");
                    preview = thumbnails[Math.min(location.getNumPage(), thumbnails.length - 1)];
                    if (!new File(preview).isAbsolute()) {
                        preview = document.getDocumentPath() + File.separator + preview;
                    }
                }
            }
            items.add(new AnnotationItem(annotation, pageNumber, preview));
        }
    }

    @Override
    public void onDeleteAnnotation(IAnnotation annotation) {
        annotationsManager.delete(annotation);
    }
}
