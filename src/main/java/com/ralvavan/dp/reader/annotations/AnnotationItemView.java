/*
 * List row that renders one annotation: its quoted text styled by annotation type, an optional
 * bold title plus note, a page label and a preview image. The constructor inflates the row and
 * keeps references to its child views. updateModel, called with an AnnotationItem, forwards to
 * bindAnnotation, which sets every view's content, visibility and sizing on each call, so a row
 * bound again keeps nothing of its previous item.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.AppResources.IdResources;
import com.ralvavan.dp.reader.AppResources.LayoutResources;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.ColorUtils;
import com.ralvavan.utils.adapter.AFItem;
import com.ralvavan.utils.media.BitmapWrapper;

public class AnnotationItemView extends AFItem {
    protected View rootView;
    protected ImageView previewView;
    protected TextView textView;
    protected TextView noteView;
    protected TextView pageTextView;
    protected BitmapWrapper previewBitmap;
    protected View noteLayout;

    @Override
    public void updateModel(Object model) {
        bindAnnotation((AnnotationItem) model);
    }

    public AnnotationItemView(Context context) {
        super(context);
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(LayoutResources.afdpreader_annotations_item_view, null);
        addView(rootView);
        previewView = (ImageView) rootView.findViewById(IdResources.afdpreaderengine_annotations_item_view_preview);
        textView = (TextView) rootView.findViewById(IdResources.afdpreaderengine_annotations_item_view_text);
        noteView = (TextView) rootView.findViewById(IdResources.afdpreaderengine_annotations_item_view_note);
        pageTextView = (TextView) rootView.findViewById(IdResources.afdpreaderengine_annotations_item_view_page_text);
        noteLayout = rootView.findViewById(IdResources.afdpreaderengine_annotations_item_view_note_Layout);
        // The wrapper is created once per row and is pointed at a new path on every bind.
        previewBitmap = new BitmapWrapper(getContext(), new BitmapWrapper.SimpleImageViewProviderListener(previewView));
    }

    public void bindAnnotation(AnnotationItem item) {
        final IAnnotation annotation = item.getAnnotation();
        if (!TextUtils.isEmpty(annotation.getText())) {
            textView.setVisibility(VISIBLE);
            // Line breaks are removed and the text is wrapped in double quotes, so a text of two
            // lines a and b displays as "ab".
            String displayedNotation = "\"" + annotation.getText().replace("\n", "") + "\"";
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(displayedNotation);
            int color = annotation.getColor();
            if (annotation.getType() == AnnotationTypeEnum.HIGHLIGHT) {
                // The annotation colour's alpha byte is replaced with 0xFF so the text colour is
                // opaque; for example 0x40FFCC00 becomes 0xFFFFCC00. Highlights get only this
                // colour.
                spannable.setSpan(new ForegroundColorSpan(0xFF000000 | (color & 0x00FFFFFF)), 0, displayedNotation.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (annotation.getType() == AnnotationTypeEnum.UNDERLINE) {
                // Underlines get an underline plus the same opaque colour.
                spannable.setSpan(new UnderlineSpan(), 0, displayedNotation.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(0xFF000000 | (color & 0x00FFFFFF)), 0, displayedNotation.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (annotation.getType() == AnnotationTypeEnum.CROSS_OUT) {
                // Cross-outs brighten the colour through ColorUtils.scaleLuminosity with factor
                // 1.5, force it opaque and add a strikethrough. Other types get no span and keep
                // the plain text colour set further down.
                int newColor = ColorUtils.scaleLuminosity(color, 1.5f);
                newColor = 0xFF000000 | (newColor & 0x00FFFFFF);
                spannable.setSpan(new StrikethroughSpan(), 0, displayedNotation.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(newColor), 0, displayedNotation.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spannable);
        } else {
            textView.setVisibility(GONE);
        }

        // The title, when present, becomes bold HTML ending in a colon; the note follows
        // unchanged, so any markup inside a note is rendered as HTML by Html.fromHtml.
        String titleString = (!TextUtils.isEmpty(annotation.getTitle())) ? "<b>" + annotation.getTitle() + ":</b> " : "";

        String annotationsHtml = titleString +
                (!TextUtils.isEmpty(annotation.getNote()) ?
                        "" + annotation.getNote() : "");

        // With neither title nor note, the note area is hidden and the quoted text fills the row
        // with up to 5 lines; otherwise the text wraps its content and is cut at 3 lines to leave
        // room for the note.
        if (TextUtils.isEmpty(annotationsHtml)) {
            noteLayout.setVisibility(GONE);
            textView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            textView.setMaxLines(5);
        } else {
            noteLayout.setVisibility(VISIBLE);
            noteView.setText(Html.fromHtml(annotationsHtml));
            textView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            textView.setMaxLines(3);
        }

        // Builds the localized page label, a space, and the page number.
        String pageNumber = String.format("%s %s",
                        getResources().getString(AppResources.StringResources.afdpreadermodel_menubar_label_page),
                        item.getPageNumber());

        pageTextView.setText(pageNumber);
        // Clearing the image first keeps the previous item's preview from showing while the new
        // one loads.
        previewView.setImageBitmap(null);
        // White is the base colour; the type spans above cover the whole text and override it for
        // highlight, underline and cross-out.
        textView.setTextColor(Color.WHITE);
        previewBitmap.reuse(item.getPreviewPath());
        previewBitmap.load();
    }
}
