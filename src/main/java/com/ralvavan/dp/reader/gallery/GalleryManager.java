package com.ralvavan.dp.reader.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ralvavan.dp.reader.model.gui.GalleryDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Pixels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The gallery of the document the reader shows. The reader view sets it up when it opens and
 * releases it when it closes. Before a gallery screen starts, prepareStart, prepareImages and
 * prepareViews gather its images' files and decode their thumbnails, which the gallery screens
 * show.
 */
public class GalleryManager {

    private static final int THUMBNAIL_SIZE_DIPS = 120;

    private static GalleryManager instance;

    private final Context context;
    private final GalleryDescription gallery;
    private final List<String> imagePaths = new ArrayList<String>();
    private final List<Bitmap> thumbnails = new ArrayList<Bitmap>();

    private GalleryManager(Context context, GalleryDescription gallery) {
        this.context = context;
        this.gallery = gallery;
    }

    /**
     * @param gallery the document's gallery, or null when it has none
     */
    public static synchronized void init(Activity activity, GalleryDescription gallery) {
        release();
        instance = new GalleryManager(activity, gallery);
    }

    /**
     * @return the manager set up by init, or one without gallery when the reader set up none
     */
    public static synchronized GalleryManager getInstance() {
        if (instance == null) {
            instance = new GalleryManager(null, null);
        }
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.prepareStart();
            instance = null;
        }
    }

    public GalleryDescription getCurrentGallery() {
        return gallery;
    }

    /**
     * Forgets what the previous opening prepared, so the next one reads the gallery anew.
     */
    public void prepareStart() {
        imagePaths.clear();
        for (Bitmap thumbnail : thumbnails) {
            if (thumbnail != null) {
                thumbnail.recycle();
            }
        }
        thumbnails.clear();
    }

    /**
     * Lists the file of each image of the gallery, in the gallery's order.
     */
    public void prepareImages() {
        for (LEImageDescription image : gallery.getImages()) {
            imagePaths.add(image.getFileSource() != null ? image.getFileSource().getAbsoluteFilePath() : image.getFilePath());
        }
    }

    /**
     * Decodes the thumbnail of each listed image: its thumbnail file, or else the image itself,
     * subsampled to the thumbnail size. An image that can't be read gets a null thumbnail.
     */
    public void prepareViews() {
        int size = Pixels.convertDipsToPixels(context, THUMBNAIL_SIZE_DIPS);
        List<LEImageDescription> images = gallery.getImages();
        for (int i = 0; i < imagePaths.size(); i++) {
            LEImageDescription image = images.get(i);
            String path = image.getThumbSource() != null ? image.getThumbSource().getAbsoluteFilePath() : imagePaths.get(i);
            Bitmap thumbnail = null;
            try {
                thumbnail = BitmapUtils.getOptimizedBitmap(path, size);
            } catch (IOException e) {
                Log.w("GalleryManager", "No thumbnail for " + path);
            }
            thumbnails.add(thumbnail);
        }
    }

    /**
     * @return the image files prepareImages listed
     */
    public List<String> getImagePaths() {
        return imagePaths;
    }

    /**
     * @return the thumbnails prepareViews decoded, one per listed image
     */
    public List<Bitmap> getThumbnails() {
        return thumbnails;
    }
}
