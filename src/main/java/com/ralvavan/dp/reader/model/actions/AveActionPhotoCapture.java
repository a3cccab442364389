/*
 * Action of code TYPE_PHOTO_CAPTURE that maps an orientation code to a crop ratio. Ratios are
 * added one by one and looked up by orientation.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.HashMap;

/**
 * Takes a photo for its target, cropped to the target's width/height ratio in each orientation
 * (1 portrait, 2 landscape).
 */
public class AveActionPhotoCapture extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private HashMap<Integer, Float> orientationRatios = new HashMap<Integer, Float>();

    public AveActionPhotoCapture() {
        super(TYPE_PHOTO_CAPTURE);
    }

    public void addOrientationRatio(int orientation, float ratio) {
        // A second ratio for the same orientation replaces the first.
        orientationRatios.put(orientation, ratio);
    }

    /**
     * @return the ratio for the orientation, or 0 when none was given.
     */
    public float getOrientationRatio(int orientation) {
        Float ratio = orientationRatios.get(orientation);
        // The map holds boxed Floats, so a missing entry, e.g. orientation 2 never added, comes
        // back null and would throw when unboxed; this line returns 0 instead.
        return ratio == null ? 0 : ratio;
    }
}
