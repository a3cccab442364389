/*
 * Clips the bitmap so only the part right of the level position is drawn, with 3 extra pixels on
 * the left; for example, level 5000 and a right bound of 1000 keep x from 497 to 1000.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ComparatorClipDrawable extends ComparatorBitmapLayer {

    ComparatorClipDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    protected void clipCanvas(Canvas canvas) {

        canvas.clipRect((int)(super.bounds.right * (getLevel() / 10000f)) - 3, super.bounds.top, super.bounds.right,
            super.bounds.bottom);
    }
}
