/*
 * Turns the fixed game into a puzzle: every stripe shows the current image, and its value chooses
 * which stripe's slot of that image it displays. Values are stripe indexes, and a stripe is solved
 * when its value equals its own index.
 */
package com.ralvavan.dp.reader.layoutelements.slice.view;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.slice.PartialImageView;
import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;

import java.util.ArrayList;

/**
 * Every stripe shows a part of the current image, maybe not its own: a tap shows the next part
 * (the previous one when tapped in its second half), and the game is won when every stripe shows
 * its own part.
 */
public class PuzzleSliceGameView extends FixedSliceGameView {

    public PuzzleSliceGameView(Context context, LESliceDescription.SliceGameSettings settings, LESliceDescription description) {
        super(context, settings, description);
    }

    /** The parts of the image, by stripe index. */
    @Override
    protected ArrayList<Number> getStripeValues(PartialImageView stripe) {
        ArrayList<Number> values = new ArrayList<Number>();
        for (int i = 0; i < stripes.size(); i++) {
            values.add(i);
        }
        return values;
    }

    @Override
    protected Number getSolution(PartialImageView stripe) {
        return stripes.indexOf(stripe);
    }

    /** Shows the part of the current image where the value's stripe sits. */
    @Override
    protected void applyValue(PartialImageView stripe, Number value) {
        // The offset comes from the value's stripe, not this one: value 2 shows the part of the
        // image that belongs to stripe 2.
        stripe.setOffset(offsetOf(value.intValue()));
        stripe.setImageIndex(currentIndex);
    }
}
