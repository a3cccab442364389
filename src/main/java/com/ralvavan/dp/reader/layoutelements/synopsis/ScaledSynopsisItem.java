/*
 * Adds no behaviour to SynopsisItem; only its separate type tells it apart from the plain synopsis
 * row.
 */
package com.ralvavan.dp.reader.layoutelements.synopsis;

import android.content.Context;

/**
 * The row of a synopsis whose text scales with the page (LESynopsisDescription.getScaleText());
 * {@link SynopsisItem} sizes its text by the cell's scale.
 */
public class ScaledSynopsisItem extends SynopsisItem {

    public ScaledSynopsisItem(Context context) {
        super(context);
    }
}
