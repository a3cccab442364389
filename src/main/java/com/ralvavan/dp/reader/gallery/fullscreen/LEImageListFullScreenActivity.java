package com.ralvavan.dp.reader.gallery.fullscreen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvavan.dp.reader.gallery.GalleryManager;
import com.ralvavan.utils.BitmapUtils;

import java.io.IOException;
import java.util.List;

/**
 * The images of the document's gallery on the whole screen, one per page, swiped through. The
 * images are those {@link GalleryManager} prepared; a page decodes its image when the pager
 * builds it and frees it when the pager drops it. The extras are:
 * <ul>
 * <li>ExtraDiaporamaIndex: the index of the image shown first (0 without it).</li>
 * <li>ExtraGalleryDescription: the gallery's description.</li>
 * </ul>
 */
public class LEImageListFullScreenActivity extends Activity {

    private static final String EXTRA_DIAPORAMA_INDEX = "ExtraDiaporamaIndex";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> imagePaths = GalleryManager.getInstance().getImagePaths();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);

        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imagePaths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(LEImageListFullScreenActivity.this);
                page.setScaleType(ImageView.ScaleType.FIT_CENTER);
                try {
                    page.setImageBitmap(BitmapUtils.getOptimizedBitmap(imagePaths.get(position), maxSize));
                } catch (IOException e) {
                    Log.w("LEImageListFullScreen", "No image " + imagePaths.get(position));
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ImageView page = (ImageView) object;
                container.removeView(page);
                page.setImageBitmap(null);
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_DIAPORAMA_INDEX, 0), false);
        setContentView(pager);
    }
}
