/*
 * Deals the fixed game with uneven stripe sizes, normalised so they add up to 1.
 */
package com.ralvavan.dp.reader.layoutelements.slice.view;

import android.content.Context;

import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;

/**
 * As the fixed game, but the stripes are dealt random sizes, from half to one and a half times
 * the equal size.
 */
public class RandomSliceGameView extends FixedSliceGameView {

    public RandomSliceGameView(Context context, LESliceDescription.SliceGameSettings settings, LESliceDescription description) {
        super(context, settings, description);
    }

    @Override
    protected float[] computeSizes() {
        float[] sizes = new float[stripes.size()];
        float total = 0;
        for (int i = 0; i < sizes.length; i++) {
            // Raw weights 0.5, 1.0 and 1.0 give a total of 2.5, so the stripes get sizes 0.2, 0.4
            // and 0.4.
            sizes[i] = 0.5f + random.nextFloat();
            total += sizes[i];
        }
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] /= total;
        }
        return sizes;
    }
}
