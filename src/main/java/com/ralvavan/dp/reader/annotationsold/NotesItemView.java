/*
 * List row view for an IAnnotation. updateModel casts whatever model the adapter passes to
 * IAnnotation, so any other type throws ClassCastException, and then hands it to bindAnnotation.
 */
package com.ralvavan.dp.reader.annotationsold;

import android.content.Context;
import android.view.LayoutInflater;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.adapter.AFItem;

public class NotesItemView extends AFItem {

	@Override
	public void updateModel(Object model) {
		bindAnnotation((IAnnotation)model);
	}
	
	public NotesItemView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	public void bindAnnotation(IAnnotation annotation){

	}
}
