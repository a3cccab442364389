/*
 * List adapter that renders each annotation as one HTML-styled line in a single text view,
 * combining the title and the note.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources.IdResources;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;

import java.util.List;

/**
 * The text view is cached in a tag on each row so that recycled rows skip findViewById.
 */
public class AnnotationsAdapter extends ArrayAdapter<IAnnotation> {
    private LayoutInflater inflater;
    private int layoutResId;
    private List<IAnnotation> annotations;

    public AnnotationsAdapter(Context context, int resource, List<IAnnotation> objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
        layoutResId = resource;
        annotations = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView textView;
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            textView = (TextView) convertView.findViewById(IdResources.note_text);
            // Stores the text view under the note_text id key. The else branch reads it back with
            // the same key.
            convertView.setTag(IdResources.note_text, textView);
        }
        else
        {
            textView = (TextView) convertView.getTag(IdResources.note_text);
        }

        IAnnotation annotation = annotations.get(position);
        // The title is enlarged twice, bolded, colored and followed by a colon, and then the note
        // follows as plain text. Both are inserted as HTML without escaping.
        String text = "<big><big><b><font color='#0474F2'>" + annotation.getTitle() + ":</font></b></big></big> " + annotation.getNote();
        textView.setText(Html.fromHtml(text));
        return convertView;
    }

}
