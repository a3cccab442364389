/*
 * Shared base for the before and after gallery listeners. It holds the comparator, the bitmap list
 * and the spinner, and turns live selection changes into preview popups. Subclasses decide what
 * happens when an item is validated.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner;

import java.util.List;

/**
 * Classe abstraite qui implémente OnItemSelectedChangeListener.
 */
public abstract class SpinnerSelectionListener implements GalleryAbsSpinner.OnItemSelectedChangeListener {

    protected LEImageComparator comparator;
    protected List<BitmapWrapper> bitmaps;
    protected GalleryAbsSpinner spinner;
    protected boolean autoSelectStarted = false;
    protected int lastPosition = 0;

    public SpinnerSelectionListener(LEImageComparator comparator, List<BitmapWrapper> bitmaps, GalleryAbsSpinner spinner) {
        this.comparator = comparator;
        this.bitmaps = bitmaps;
        this.spinner = spinner;
    }

    @Override
    public void onItemSelectedChange(int position) {
        // ignore changes until a position other than the first one has been selected
        if (position > 0 && !this.autoSelectStarted) {
            this.autoSelectStarted = true;
        }
        // Once started, every new position, including a return to 0, shows a preview and cancels
        // the selectors' pending hide, while a repeated position is skipped. For example, 0, 2, 2,
        // 0 previews 2 and then 0.
        if (this.autoSelectStarted && position != this.lastPosition) {
            comparator.showPopupPreview(position, bitmaps, spinner);
            comparator.cancelHideSelectors();
            this.lastPosition = position;
        }
    }

    @Override
    public void onItemSelectedChangeInLayout(int pos) {
    }

}
