/*
 * When an item is validated in the before gallery, sets that position as the comparator's before
 * image, asks the comparator to refresh its images and then reports that the selection is done;
 * preview popups during browsing come from the inherited selection-change handling.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner;

import java.util.List;

/**
 * Récuperer les positions d'un changement d'image effectué et appliquer le changement sur LEImageComparator
 */
class BeforeSpinnerListener extends SpinnerSelectionListener {

    public BeforeSpinnerListener(LEImageComparator comparator, List<BitmapWrapper> bitmaps, GalleryAbsSpinner spinner) {
        super(comparator, bitmaps, spinner);
    }

    @Override
    public void onItemValidated(int position) {
        comparator.selectBeforeImage(position);
        comparator.refreshImages();
        comparator.onSelectionValidated();
    }
}
