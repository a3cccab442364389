/*
 * Runs a slice puzzle in which the level's images are cut across a row of PartialImageView
 * stripes, while subclasses decide how each stripe's state is stored, applied and checked.
 * Construction takes the stripe count and image subset from the settings. The layout pass and
 * resetGame hand sizing to refreshLayout. A touch is mapped to a stripe and turned into its start
 * or end state. Subclasses report each stripe's solved flag through onStripeResult, which notifies
 * the listener once no flag is false; in survival mode the level first grows toward the settings'
 * maximums.
 */
package com.ralvavan.dp.reader.layoutelements.slice.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.slice.PartialImageView;
import com.ralvavan.dp.reader.layoutelements.slice.SliceGameListener;
import com.ralvavan.dp.reader.layoutelements.slice.StripeListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public abstract class AbstractSliceGameView extends FrameLayout implements StripeListener {
    private final Context context;
    protected final List<PartialImageView> stripes;
    protected final List<FileSource> images;
    protected final HashMap<PartialImageView, ArrayList<Number>> stripeValueLists;
    protected final HashMap<PartialImageView, Number> stripeNumbers;
    /**
     * Solved flag per stripe, written only by onStripeResult; a stripe that never reported has no
     * entry and so does not hold back the result.
     */
    protected final HashMap<PartialImageView, Boolean> stripeSolved;
    /**
     * Index into images of the image on show; pickRandomImage never returns it again straight away
     * unless only one image exists.
     */
    protected int currentIndex;
    /**
     * Multiplier used by getAllocatedTime; starts at the settings' time scale and moves toward the
     * maximum on each survival level.
     */
    private float currentTimeScale;
    /**
     * Survival levels cleared so far; getGameRatio turns it into the growth fraction.
     */
    private int iterationCount;
    protected LESliceDescription.SliceGameSettings settings;
    protected LESliceDescription description;
    private SliceGameListener sliceGameListener;

    public AbstractSliceGameView(Context context) {
        super(context);
        this.context = context;
        stripes = new ArrayList<>();
        images = new ArrayList<>();
        stripeValueLists = new HashMap<>();
        stripeNumbers = new HashMap<>();
        stripeSolved = new HashMap<>();
        iterationCount = 0;
    }

    /**
     * settings and description must be set before initStripes, which reads both; the one-argument
     * constructor leaves them null.
     */
    public AbstractSliceGameView(Context context, LESliceDescription.SliceGameSettings settings, LESliceDescription description) {
        this(context);
        this.settings = settings;
        this.description = description;
        initStripes();
    }

    private void initStripes() {
        int imageCount = settings.getImageCount();
        List<FileSource> images = description.getImages();

        // Get settings values
        if (imageCount > images.size()) {
            // Example: an image count of 5 with only 3 images in the description gives 3.
            imageCount = images.size();
        }
        int stripeCount = settings.getSliceNumber();
        currentTimeScale = settings.getTimeScale();

        // Initialize the stripes that defined how many pieces and size
        for (int i = 0; i < stripeCount; i++) {
            PartialImageView stripe = new PartialImageView(context, description, settings);
            stripe.setOrientation(description.getOrientation());
            stripes.add(stripe);
            addView(stripe);
        }

        // Initialize the images used for this level
        if (settings.shouldShuffle()) {
            // Shuffling before the copy below makes the first imageCount images a different subset
            // on each game.
            Collections.shuffle(images);
        }
        for (int i = 0; i < imageCount; i++) {
            this.images.add(images.get(i));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Stripes are resized only when the bounds actually changed, not on every layout pass.
        if (changed) {
            refreshLayout();
        }
    }

    public void changeImage() {
        // Select another image randomly and notify the listener
        currentIndex = pickRandomImage();
        if (sliceGameListener != null) {
            sliceGameListener.showImage(currentIndex);
        }
    }

    public void resetGame() {
        if (sliceGameListener != null) {
            // The listener gets the time budget before refreshLayout resizes the stripes.
            sliceGameListener.onGameStarted(getAllocatedTime());
        }
        refreshLayout();
    }

    public void advanceSurvivalLevel() {
        // Each value moves the same fraction of the way to its maximum. Example: 3 stripes, a
        // maximum of 8, iterationCount 1 and iterationMax 2 give 3 + 5 × 0.5 = 5.5, truncated to 5
        // stripes, so two are added.
        float delta = getGameRatio();
        float newImageCount = images.size() + (settings.getMaxImageCount() - images.size()) * delta;
        float newSliceCount = stripes.size() + (settings.getMaxSliceNumber() - stripes.size()) * delta;
        float timeDelta = delta * (settings.getMaxTimeScale() - currentTimeScale);
        float newTimeScale = currentTimeScale + timeDelta;

        // Add stripes
        for (int i = stripes.size(); i < (int) newSliceCount; i++) {
            PartialImageView stripe = new PartialImageView(context, description, settings);
            stripe.setOrientation(description.getOrientation());
            stripes.add(stripe);
            addView(stripe);
        }

        // Add images
        for (int i = images.size(); i < (int) newImageCount; i++) {
            // Images are appended in description order and never beyond the description's list.
            if (images.size() < description.getImages().size()){
                images.add(description.getImages().get(images.size()));
            }
        }

        // Update time scale
        currentTimeScale = newTimeScale;

        // Start the new level
        changeImage();
    }

    public void handleTouch(Constants.Point touch) {
        // Figure out which stripe was touched and set where the image will be split
        boolean vertical = description.getOrientation().isVertical();
        // Swapping the axes lets one loop serve both orientations: x runs across the stripes and y
        // along them.
        double x = vertical ? touch.x : touch.y;
        double y = vertical ? touch.y : touch.x;
        int position = 0;
        for (PartialImageView stripe : stripes) {
            position += stripe.getActualSize();
            // Cumulative sizes find the first stripe whose far edge reaches the touch. Example:
            // three stripes of 100 give edges 100, 200 and 300, so x = 250 picks the third; a
            // touch beyond the last edge does nothing.
            if (x <= position) {
                // A touch before the stripe's middle point selects the end state; any other touch
                // selects the start state.
                Number state = stripe.getMiddlePoint() > y ? getEndState(stripe) : getStartState(stripe);
                setStripeValue(stripe, state);
                break;
            }
        }
    }

    @Override
    public void advanceStripe(PartialImageView stripe) {
        // StripeListener callback: the stripe supplies its next state and the subclass applies it.
        applyState(stripe, stripe.getNextState());
    }

    protected void onStripeResult(PartialImageView stripe, boolean e) {
        // Check current state
        SliceGameListener.GameResult result = SliceGameListener.GameResult.WIN;
        // Recording the flag first means a stripe that becomes unsolved again holds back the
        // result.
        stripeSolved.put(stripe, e);
        if (!stripeSolved.values().contains(false)) {
            if (settings.getGameType().isSurvival()) {
                iterationCount++;
                result = SliceGameListener.GameResult.CONTINUE;
                // The level grows before the listener hears CONTINUE, so the listener sees the new
                // stripes, images and time scale.
                advanceSurvivalLevel();
            }
            if (sliceGameListener != null) {
                sliceGameListener.onGameResult(result);
            }
        }
    }

    private int pickRandomImage() {
        // A single image cannot be swapped for a different one
        if (images.size() == 1) {
            return 0;
        }
        Random random = new Random();
        int index;
        do {
            index = random.nextInt(images.size());
        } while (index == currentIndex);
        return index;
    }

    private float getGameRatio() {
        // Example: 3 of 10 iterations gives 0.3; anything past 10 stays at 1.
        return Math.min(1.0f, (float) iterationCount / settings.getIterationMax());
    }

    public void setSliceGameListener(SliceGameListener sliceGameListener) {
        this.sliceGameListener = sliceGameListener;
    }

    public static AbstractSliceGameView create(Context context, LESliceDescription lesd, LESliceDescription.SliceGameSettings settings) {
        // Construct the view based on the settings
        AbstractSliceGameView view;
        switch (settings.getSliceMode()) {
            case PUZZLE_MODE:
                // The factory takes the description before the settings, but each subclass
                // constructor takes them in the opposite order.
                view = new PuzzleSliceGameView(context, settings, lesd);
                break;
            case RANDOM_SIZE:
                view = new RandomSliceGameView(context, settings, lesd);
                break;
            // Any slice mode other than the two above gets the fixed-size view.
            default:
                view = new FixedSliceGameView(context, settings, lesd);
                break;
        }
        return view;
    }

    public int getAllocatedTime() {
        // Example: 3 images, 4 stripes and a time scale of 1.5 round to 18.
        return Math.round(images.size() * stripes.size() * currentTimeScale);
    }

    public float getCurrentTimeScale() {
        return currentTimeScale;
    }

    public List<PartialImageView> getCurrentStripes() {
        // Returns the live list, so callers see stripes added by later survival levels.
        return stripes;
    }

    public List<FileSource> getCurrentImages() {
        return images;
    }

    public void tintStripes(int color) {
        for (PartialImageView stripe : stripes) {
            // SRC_ATOP tints only the pixels each stripe already draws and keeps their
            // transparency.
            stripe.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void clearTint() {
        for (PartialImageView stripe : stripes) {
            stripe.setColorFilter(null);
        }
    }

    public abstract void refreshLayout();

    /**
     * Receives the start or end state chosen by handleTouch.
     */
    protected abstract void setStripeValue(PartialImageView stripe, Number state);

    protected abstract Number getStartState(PartialImageView stripe);

    /**
     * Receives the state a stripe asked for through advanceStripe.
     */
    protected abstract void applyState(PartialImageView stripe, Number state);

    protected abstract Number getEndState(PartialImageView stripe);
}
