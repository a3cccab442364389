/*
 * Supplies the pages of an image collection pager: each page is an ImagesCollectionItem bound to
 * one LEImageDescription from the list and set up from the adapter's display settings. Callers
 * change those settings through the setters, and getView applies all of them on every call,
 * whether it builds a new item or reuses convertView. setPendingPagerIndex flags one position so
 * that its next rendering loads synchronously instead of fading in.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import java.util.List;

public class ImagesCollectionAdapter extends BaseAdapter {

    private Context context;
    private List<LEImageDescription> items;
    private LEImage.DisplayMode mode;
    private boolean bestQualityKept;
    /**
     * Passed to every item; the full-screen activity sets either its bottom bar height or -1.
     */
    private int offsetForCaption;
    /**
     * -1 means no pending position; only setPendingPagerIndex sets it to a valid index.
     */
    private int pagerIndex;
    private Rect itemPadding;
    private boolean shadowDisplay;
    private boolean instantDisplay;

    private String prefixCacheName;
    /**
     * True from setPendingPagerIndex until a getView call takes the synchronous branch below.
     */
    private boolean positionChanged;



    public ImagesCollectionAdapter(Context context, List<LEImageDescription> items, LEImage.DisplayMode mode, boolean bestQualityKept) {

        this.context = context;
        this.items = items;
        this.mode = mode;
        this.bestQualityKept = bestQualityKept;
        this.pagerIndex = -1;
        this.itemPadding = null;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // No description is returned here; getView reads the list directly, so callers cannot get
        // items through this method.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids only stay stable while the list order is
        // unchanged.
        return position;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImagesCollectionItem imagesCollectionItem;
        if (convertView == null) {
            imagesCollectionItem = new ImagesCollectionItem(context, mode);
        }
        else {
            // The cast expects every recycled view to be an item built by this adapter.
            imagesCollectionItem = (ImagesCollectionItem) convertView;
        }

        imagesCollectionItem.setPrefixCacheName(prefixCacheName);
        // Display shadow if necessary
        imagesCollectionItem.setShadowDisplay(shadowDisplay);
        // createImage is called on every binding, reused items included, after the cache prefix
        // and shadow flag are set.
        imagesCollectionItem.createImage();

        // Set image collection padding
        if (itemPadding != null) {
            imagesCollectionItem.setPadding(itemPadding.left, itemPadding.top, itemPadding.right, itemPadding.bottom);
        }

        // Example: after setPendingPagerIndex(2), getView(2) loads synchronously and clears the
        // flag, so a later getView(2) fades in again unless instantDisplay is set; getView(1) in
        // between leaves the flag set, while with instantDisplay on any call clears it.
        if (instantDisplay || (pagerIndex == position && positionChanged)) {
            imagesCollectionItem.setAsyncLoading(false);
            positionChanged = false;
        }
        else {
            // Activate the preloading fade
            imagesCollectionItem.activatePreloadingFade();
        }
        imagesCollectionItem.setPagerIndex(position);
        imagesCollectionItem.setOffsetForCaption(offsetForCaption);
        imagesCollectionItem.setBestQualityKept(bestQualityKept);
        imagesCollectionItem.bindDescription(items.get(position));
        return imagesCollectionItem;
    }

    public void setOffsetForCaption(int offsetForCaption) {
        this.offsetForCaption = offsetForCaption;
    }

    /**
     * Set the item padding (visual padding of the item, not the layout element padding)
     * 
     * @param padding
     */
    public void setItemPadding(Rect padding) {
        this.itemPadding = padding;
    }

    public void setInstantDisplay(boolean instantDisplay) {
        this.instantDisplay = instantDisplay;
    }

    /**
     * To indicate the next position we will need to render in order to make an appearing effect
     * 
     * @param position of this adapter's view in the pager to set to active
     */
    public void setPendingPagerIndex(int position) {
        // Out-of-range positions are ignored and keep the previous pending index; with an empty
        // list no position is accepted.
        if (position >= 0 && position < getCount()) {
            this.pagerIndex = position;
            positionChanged = true;
        }
    }

    public void setShadowDisplay(boolean shadowDisplay) {
        this.shadowDisplay = shadowDisplay;
    }

    public void setPrefixCacheName(String prefixCacheName) {
        this.prefixCacheName = prefixCacheName;
    }

}
