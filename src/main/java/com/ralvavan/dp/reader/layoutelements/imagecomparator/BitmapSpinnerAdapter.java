/*
 * Feeds a gallery spinner with one image view per BitmapWrapper. The list fills through wrapper
 * callbacks: a wrapper is added once when its bitmap becomes valid and removed when loading fails.
 * Each change notifies every registered DataSetObserver so the gallery reloads. Item ids are the
 * list positions.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptateur pour la gallery
 */
class BitmapSpinnerAdapter implements SpinnerAdapter, BitmapWrapper.BitmapWrapperListener {

    /** Liste des bitmaps gérés par cet adaptateur. */
    List<BitmapWrapper> bitmaps = new ArrayList<BitmapWrapper>();

    /** Liste des observeurs de cet adaptateurs. */
    List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    /**
     * Used to build each ImageView and to convert the 128 dp size limit into pixels.
     */
    Context context;

    /**
     * Constructeur.
     */
    BitmapSpinnerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.bitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        return this.bitmaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        
        // A recycled view is reused as is, so any convertView passed back must be an ImageView
        // made by createImageView.
        if (null == convertView) {
            result = this.createImageView();
        }
        
        // With an empty list, the view comes back without a bitmap; otherwise position must be
        // within the list or get throws IndexOutOfBoundsException.
        if (this.bitmaps.size() > 0) {
            ImageView imageView = (ImageView) result;
            imageView.setImageBitmap(this.bitmaps.get(position).get());
        }

        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // We just have one view type for each item
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // We just return one view type
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return this.bitmaps.isEmpty();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Same view as the items
        return this.getView(position, convertView, parent);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observers.remove(observer);
    }

    @Override
    public void onValidBitmap(BitmapWrapper bitmapWrapper, Bitmap bitmap) {
        // The contains check keeps a wrapper from being listed twice when it reports a valid
        // bitmap again, but observers are still notified so the shown bitmap updates.
        if (!this.bitmaps.contains(bitmapWrapper)) {
            this.bitmaps.add(bitmapWrapper);
        }
        this.notifyObservers();
    }

    @Override
    public void onInvalidBitmap(BitmapWrapper bitmapWrapper, Throwable error) {
        // Removing a wrapper that was never added leaves the list unchanged, yet observers are
        // still notified.
        this.bitmaps.remove(bitmapWrapper);
        this.notifyObservers();
    }

    /**
     * Notifier les observeurs de cet adaptateur.
     */
    private void notifyObservers() {
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    /**
     * Créer la vue de chaque image.
     */
    private View createImageView() {
        ImageView imageView = new ImageView(this.context);
        imageView.setLayoutParams(new GalleryAbsSpinner.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Both limits take effect only because adjustViewBounds is true, which also keeps the
        // aspect ratio, so each thumbnail fits within a 128 by 128 dp box.
        imageView.setMaxWidth(Pixels.convertDipsToPixels(context, 128));
        imageView.setMaxHeight(Pixels.convertDipsToPixels(context, 128));
        imageView.setAdjustViewBounds(true);
        
        return imageView;
    }

}
