/*
 * List row for a bookmark that shows a page label and a preview image and has a delete button.
 * Binding stores the AnnotationItem. A tap on delete dispatches an event through
 * DispatchListenersManager, which calls onDeleteAnnotation on each BookmarkDeleteListener it
 * holds, passing the annotation bound at the time of the tap.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.AppResources.IdResources;
import com.ralvavan.dp.reader.AppResources.LayoutResources;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.adapter.AFItem;
import com.ralvavan.utils.media.BitmapWrapper;

public class BookmarkItemView extends AFItem {
    private View itemView;
    private ImageView previewView;
    private BitmapWrapper previewBitmap;
    private TextView titleView;
    private ImageView deleteButton;

    /**
     * Set by bindAnnotation and read when delete is tapped, so a delete always targets the most
     * recently bound item.
     */
    private AnnotationItem annotationItem = null;

    @Override
    public void updateModel(Object model) {
        bindAnnotation((AnnotationItem) model);
    }

    public BookmarkItemView(Context context) {
        super(context);
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against this view without attaching it lets the layout's own layout parameters
        // apply before the explicit addView.
        itemView = inflater.inflate(LayoutResources.afdpreader_bookmarks_item_view, this, false);
        addView(itemView);
        previewView = (ImageView) itemView.findViewById(IdResources.afdpreaderengine_annotations_item_view_preview_left);
        titleView = (TextView) itemView.findViewById(IdResources.afdpreaderengine_annotations_item_view_text);
        previewBitmap = new BitmapWrapper(getContext(), new BitmapWrapper.SimpleImageViewProviderListener(previewView));
        deleteButton = (ImageView)itemView.findViewById(IdResources.afdpreaderengine_annotations_item_view_delete);

        deleteButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // The event is keyed by BookmarkDeleteListener.class, and dispatch casts each
                // listener the manager hands to it.
                DispatchListenersManager.getInstance().perform(new DispatchEvent(BookmarkDeleteListener.class) {

                    @Override
                    public void dispatch(Object listener) {
                        deleteAnnotation((BookmarkDeleteListener) listener);
                    }

                    public void deleteAnnotation(BookmarkDeleteListener listener) {
                        listener.onDeleteAnnotation(annotationItem.getAnnotation());

                    }

                });
            }
        });
    }

    public void bindAnnotation(AnnotationItem item) {
        annotationItem = item;
        // The preview wrapper is redirected to the new item's path and loaded again on each bind.
        previewBitmap.reuse(item.getPreviewPath());
        previewBitmap.load();
        // The title reads as the localized page label, a space and the page number.
        titleView.setText(this.getResources().getString(AppResources.StringResources.afdpreadermodel_menubar_label_page) + " " + item.getPageNumber());
    }

    public interface BookmarkDeleteListener {

        /**
         * when the annotation deletion is asked by the user
         */
        void onDeleteAnnotation(IAnnotation annotation);
    }

}
