/*
 * View for the pages mode: a horizontally scrolling row of thumbnails, one for each page of the
 * Screen device, with the page number under each. setComic builds the row; setPosition marks one
 * page and scrolls to it, and the position is kept so a rebuild marks it again. Tapping a
 * thumbnail reports that page and its first scene. clearPages recycles the thumbnail bitmaps, and
 * startFadeOut animates the view away and then removes it from its parent.
 */
package com.ralvavan.playerscreen.pagesview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.comics.ComicInfo;
import com.ralvavan.comics.ComicPage;
import com.ralvavan.comics.DevicePage;
import com.ralvavan.comics.PageList;
import com.ralvavan.playerscreen.screenview.AFPlayerView;

import java.io.File;

/**
 * The pages mode of the screen player: a strip of the comic's page thumbnails, the current one
 * highlighted. Picking one tells the listener which page (and its first scene) to read.
 */
public class AFViewerPages extends FrameLayout {

    /**
     * Called when a thumbnail is tapped; sceneID is null for a page that has no scenes.
     */
    public interface OnPageSelectionListener {
        public void onPageSelected(String pageID, String sceneID);
    }

    /**
     * Height in pixels that thumbnails are laid out and decoded at.
     */
    private static final int THUMBNAIL_HEIGHT = 200;
    private static final int FADE_DURATION = 300;

    private ComicInfo comic;
    private String directory;
    private OnPageSelectionListener listener;
    private HorizontalScrollView scroller;
    private LinearLayout strip;
    /**
     * True while the row holds no thumbnails: at the start, after clearPages, and when there is no
     * comic or no Screen device.
     */
    private boolean cleared = true;
    /**
     * Last page given to setPosition, applied again after reloadPages.
     */
    private String position;

    public AFViewerPages(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        scroller = new HorizontalScrollView(context);
        // The row spans the width and is centred vertically in the black frame.
        scroller.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        scroller.addView(strip);
        addView(scroller);
    }

    public void setOnPageSelectionListener(OnPageSelectionListener listener) {
        this.listener = listener;
    }

    public void setComic(ComicInfo comic, String directory) {
        this.comic = comic;
        this.directory = directory;
        reloadPages();
    }

    /**
     * Highlights the page and scrolls the strip to it.
     */
    public void setPosition(String pageId) {
        position = pageId;
        for (int i = 0; i < strip.getChildCount(); i++) {
            final View thumb = strip.getChildAt(i);
            // The tag is the page id set in makeThumbnail; a null pageId matches no thumbnail, so
            // every one is cleared.
            boolean current = thumb.getTag().equals(pageId);
            thumb.setBackgroundColor(current ? 0xFFFFB200 : Color.TRANSPARENT);
            if (current) {
                // The scroll is posted so it runs after layout, when thumb.getLeft() holds the
                // thumbnail's real place in the row.
                scroller.post(new Runnable() {
                    public void run() {
                        scroller.scrollTo(thumb.getLeft(), 0);
                    }
                });
            }
        }
    }

    /**
     * Frees the thumbnails.
     */
    public void clearPages() {
        for (int i = 0; i < strip.getChildCount(); i++) {
            // makeThumbnail always puts the image first in each thumbnail, ahead of the number.
            ImageView image = (ImageView) ((ViewGroup) strip.getChildAt(i)).getChildAt(0);
            Drawable drawable = image.getDrawable();
            // The image is detached before its bitmap is recycled, so the view never draws a
            // recycled bitmap.
            image.setImageDrawable(null);
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                ((BitmapDrawable) drawable).getBitmap().recycle();
            }
        }
        strip.removeAllViews();
        cleared = true;
    }

    public boolean isPagesCleared() {
        return cleared;
    }

    /**
     * Builds a thumbnail for each page of the screen device, in reading order.
     */
    public void reloadPages() {
        clearPages();
        // With no comic, or no Screen device in it, the row stays empty and cleared stays true.
        PageList pages = comic == null ? null : comic.getDevice(AFPlayerView.DEVICE);
        if (pages == null) {
            return;
        }
        // Walks the pages in reading order by asking for each page's successor until there is
        // none.
        for (DevicePage page = pages.getFirstPage(); page != null; page = pages.getNextPage(page.getPageId())) {
            strip.addView(makeThumbnail(page));
        }
        cleared = false;
        // Marks again the page that was current before the rebuild.
        if (position != null) {
            setPosition(position);
        }
    }

    private View makeThumbnail(final DevicePage page) {
        LinearLayout thumb = new LinearLayout(getContext());
        thumb.setOrientation(LinearLayout.VERTICAL);
        thumb.setGravity(Gravity.CENTER_HORIZONTAL);
        thumb.setPadding(8, 8, 8, 8);
        thumb.setTag(page.getPageId());

        ImageView image = new ImageView(getContext());
        image.setAdjustViewBounds(true);
        // Height is fixed; adjustViewBounds lets the width follow the image's aspect ratio.
        image.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, THUMBNAIL_HEIGHT));
        ComicPage comicPage = comic.getPage(page.getPageId());
        if (comicPage != null) {
            // Uses the page's own thumbnail file when it has one, otherwise the full page image,
            // which decode() shrinks.
            String file = comicPage.getThumbnail() != null ? comicPage.getThumbnail() : comicPage.getFileName();
            image.setImageBitmap(decode(new File(directory, file)));
        }
        thumb.addView(image);

        TextView number = new TextView(getContext());
        number.setText(String.valueOf(page.getNumber()));
        number.setTextColor(Color.WHITE);
        number.setGravity(Gravity.CENTER);
        thumb.addView(number);

        thumb.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    // Reading starts at the page's first scene.
                    String sceneId = page.getScenes().isEmpty() ? null : page.getScenes().firstElement().getId();
                    listener.onPageSelected(page.getPageId(), sceneId);
                }
            }
        });
        return thumb;
    }

    /** Decodes the image at about the thumbnail's height; null when it can't be read. */
    private static Bitmap decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while halving again would still leave at least THUMBNAIL_HEIGHT.
        // For example, with a height of 1600 the size goes 2, 4, 8 and stops at 8 because 1600/16
        // = 100 is less than 200, giving a 200-pixel bitmap. An unreadable file leaves it at 1 and
        // the second decode returns null.
        while (options.outHeight / (options.inSampleSize * 2) >= THUMBNAIL_HEIGHT) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Fades the pages out over what is under them, then leaves the parent.
     */
    public void startFadeOut() {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(FADE_DURATION);
        // fillAfter keeps the view transparent between the end of the animation and its removal.
        fadeOut.setFillAfter(true);
        startAnimation(fadeOut);
        // Removal waits the same FADE_DURATION, so the view leaves only after the fade has
        // finished.
        postDelayed(new Runnable() {
            public void run() {
                clearAnimation();
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(AFViewerPages.this);
                }
            }
        }, FADE_DURATION);
    }
}
