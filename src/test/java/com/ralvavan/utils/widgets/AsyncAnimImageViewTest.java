/*
 * Checks that AsyncAnimImageView shows a cover from the SD cache in place of its default image.
 * The test writes a 20 by 30 PNG where the cache looks for it, sets the URL, and waits until a
 * drawable appears. The host ends in .invalid, which never resolves, so the bitmap can only come
 * from the cached file.
 */
package com.ralvavan.utils.widgets;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.greendroid.ImageSDCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AsyncAnimImageViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsTheCachedFileOfTheCoverInPlaceOfTheDefaultImage() throws Exception {
        // The cache folder is a static field, so it is pointed at this test's temporary folder
        // before any lookup.
        ImageLoader.CACHE_SDCARD_DIR_PATH = folder.getRoot().getAbsolutePath();
        String url = "http://covers.invalid/issue-7.png";
        // the cover was downloaded before: its file is named after the cover id
        File cached = new File(folder.getRoot(), ImageSDCache.getFileNameFromUrl(AsyncImageView.getBitmapIdentifier(url, "cover-7", null)));
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_ARGB), "png", cached);

        AsyncAnimImageView view = new AsyncAnimImageView(RuntimeEnvironment.getApplication());
        view.showDefaultImageWithoutAnimation();
        view.getAsyncImageView().setUrl(url, "cover-7", false);
        // Loading is asynchronous: right after setUrl nothing is drawn and the default image is
        // still visible.
        assertNull(view.getAsyncImageView().getDrawable());
        assertEquals(View.VISIBLE, view.getDefaultImageView().getVisibility());

        idleUntil(() -> view.getAsyncImageView().getDrawable() != null);

        Bitmap shown = ((BitmapDrawable) view.getAsyncImageView().getDrawable()).getBitmap();
        // The shown bitmap has the cached file's 20 by 30 size, which proves it was read from that
        // file.
        assertEquals(20, shown.getWidth());
        assertEquals(30, shown.getHeight());
        assertEquals(View.VISIBLE, view.getAsyncImageView().getVisibility());
        // Once the cover is shown, the default image is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view.getDefaultImageView().getVisibility());
    }
}
