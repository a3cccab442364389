/*
 * The "before" layer of the image comparator. It clips its bitmap to the part left of the cursor.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws the bitmap only to the left of the cursor, whose position comes from the drawable level
 * in the range 0 to 10000; the after image (ComparatorClipDrawable) shows the rest.
 */
public class BeforeImageDrawable extends ComparatorBitmapLayer {

    BeforeImageDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    protected void clipCanvas(Canvas canvas) {
        // The right edge is right times level / 10000. For example, bounds from 0 to 800 at level
        // 2500 give a clip ending at 200, and level 0 shows nothing.
        canvas.clipRect(bounds.left, bounds.top, (int) (bounds.right * (getLevel() / 10000f)), bounds.bottom);
    }
}
