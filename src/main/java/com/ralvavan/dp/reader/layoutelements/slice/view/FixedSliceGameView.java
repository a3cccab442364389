/*
 * Plays the fixed-image slice game over the base class's shared maps: stripeNumbers holds each
 * stripe's current value, stripeValueLists the values it cycles through, and stripeSolved whether
 * it matches. refreshLayout sizes and places the stripes, then either deals fresh random values or
 * re-applies the stored ones. The base class's state hooks are answered here: getStartState and
 * getEndState pick the neighbouring value in the stripe's list, and applyState stores it, redraws
 * and reports whether it matches getSolution. Subclasses change the sizes, the value lists, the
 * solution and how a value is drawn.
 */
package com.ralvavan.dp.reader.layoutelements.slice.view;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.slice.PartialImageView;
import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Stripes of equal size, each showing its part of one of the images in play. A tap shows the next
 * image in the stripe (the previous one when tapped in its second half); the game is won when
 * every stripe shows the current image.
 */
public class FixedSliceGameView extends AbstractSliceGameView {

    protected static final Random random = new Random();

    /** The stripes' sizes, fractions of the game across the stripes, set at each deal. */
    protected float[] sizes = new float[0];

    public FixedSliceGameView(Context context, LESliceDescription.SliceGameSettings settings, LESliceDescription description) {
        super(context, settings, description);
    }

    /**
     * Lays the stripes out across the game. When no stripe is left to solve (a new game or level),
     * the stripes are dealt new sizes and values first.
     */
    @Override
    public void refreshLayout() {
        // An empty map also counts as all solved, so the first layout always deals.
        boolean deal = !stripeSolved.values().contains(false);
        if (deal) {
            sizes = computeSizes();
        }
        boolean vertical = description.getOrientation().isVertical();
        int width = getWidth(), height = getHeight();
        int length = vertical ? width : height;
        Rect container = new Rect(0, 0, width, height);
        int position = 0;
        // Each stripe is placed at the running position, so three equal stripes over 100 px land
        // at 0, 33 and 66, with sizes 33, 33 and 34.
        for (int i = 0; i < stripes.size(); i++) {
            PartialImageView stripe = stripes.get(i);
            // the last stripe takes what rounding left
            int size = i == stripes.size() - 1 ? length - position : Math.round(sizes[i] * length);
            FrameLayout.LayoutParams params;
            if (vertical) {
                params = new FrameLayout.LayoutParams(size, FrameLayout.LayoutParams.MATCH_PARENT);
                params.leftMargin = position;
            } else {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, size);
                params.topMargin = position;
            }
            stripe.setLayoutParams(params);
            // Every stripe gets the whole game rect, so its image is scaled to the full game and
            // the offset picks out its part.
            stripe.setParentContainer(container);
            stripe.setFinalSize(sizes[i]);
            position += size;
        }
        if (deal) {
            dealStripes();
        } else {
            // Stored values are re-applied so the stripes redraw against the new geometry without
            // reshuffling.
            for (PartialImageView stripe : stripes) {
                applyValue(stripe, stripeNumbers.get(stripe));
            }
        }
    }

    /** Where the stripe at index starts, a fraction of the game across the stripes. */
    protected float offsetOf(int index) {
        // Sum of the preceding sizes: with sizes 0.2, 0.3 and 0.5, index 2 starts at 0.5.
        float offset = 0;
        for (int i = 0; i < index; i++) {
            offset += sizes[i];
        }
        return offset;
    }

    protected float[] computeSizes() {
        float[] sizes = new float[stripes.size()];
        Arrays.fill(sizes, 1f / stripes.size());
        return sizes;
    }

    /**
     * The values a stripe goes through: the indexes of the images in play.
     */
    protected ArrayList<Number> getStripeValues(PartialImageView stripe) {
        ArrayList<Number> values = new ArrayList<Number>();
        for (int i = 0; i < images.size(); i++) {
            values.add(i);
        }
        return values;
    }

    /**
     * The value that solves the stripe.
     */
    protected Number getSolution(PartialImageView stripe) {
        return currentIndex;
    }

    /**
     * Gives each stripe a random value; when they all came out solved and the stripe can show
     * something else, the first one is moved on.
     */
    private void dealStripes() {
        stripeSolved.clear();
        boolean solved = true;
        for (PartialImageView stripe : stripes) {
            ArrayList<Number> values = getStripeValues(stripe);
            stripeValueLists.put(stripe, values);
            Number value = values.get(random.nextInt(values.size()));
            // Tracks whether the random deal came out already solved, which would give a won game
            // before any move.
            solved &= value.equals(getSolution(stripe));
            show(stripe, value);
        }
        // The first stripe is moved on only when it has another value to show; with a single image
        // in play, a solved deal cannot be avoided.
        if (solved && !stripes.isEmpty() && stripeValueLists.get(stripes.get(0)).size() > 1) {
            show(stripes.get(0), getEndState(stripes.get(0)));
        }
    }

    private void show(PartialImageView stripe, Number value) {
        stripeNumbers.put(stripe, value);
        // The solved flag is recomputed on every show, so refreshLayout can tell when a new deal
        // is due.
        stripeSolved.put(stripe, value.equals(getSolution(stripe)));
        applyValue(stripe, value);
    }

    /**
     * Shows the value in the stripe: here, its part of that image.
     */
    protected void applyValue(PartialImageView stripe, Number value) {
        stripe.setOffset(offsetOf(stripes.indexOf(stripe)));
        stripe.setImageIndex(value.intValue());
    }

    @Override
    protected void setStripeValue(PartialImageView stripe, Number state) {
        stripe.setNextState(state);
        // Stores the value as the stripe's next state and hands the stripe to advanceStripe, the
        // path a stripe takes to its stored next state.
        advanceStripe(stripe);
    }

    /** The value before the stripe's current one, going round. */
    @Override
    protected Number getStartState(PartialImageView stripe) {
        ArrayList<Number> values = stripeValueLists.get(stripe);
        int index = values.indexOf(stripeNumbers.get(stripe));
        // The list size is added before the modulo so that index 0 wraps to the last value instead
        // of going negative: with 4 values, 0 gives 3.
        return values.get((index - 1 + values.size()) % values.size());
    }

    /** The value after the stripe's current one, going round. */
    @Override
    protected Number getEndState(PartialImageView stripe) {
        ArrayList<Number> values = stripeValueLists.get(stripe);
        int index = values.indexOf(stripeNumbers.get(stripe));
        // With 4 values, index 3 wraps to 0.
        return values.get((index + 1) % values.size());
    }

    @Override
    protected void applyState(PartialImageView stripe, Number state) {
        stripeNumbers.put(stripe, state);
        applyValue(stripe, state);
        // The result is reported to the base class only after the stripe has been redrawn.
        onStripeResult(stripe, state.equals(getSolution(stripe)));
    }
}
