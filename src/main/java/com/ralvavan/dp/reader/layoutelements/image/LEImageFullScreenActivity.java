/*
 * Shows one image full screen for panning and zooming, with all of its settings read from the
 * starting intent's extras. Tiled images are shown by a TiledImageView fed with the tile size,
 * format, preview and real size. Any other image is decoded into a PanZoomImageView. An optional
 * caption sits along the bottom edge. The tiled view is released when the activity is destroyed.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.reader.layoutelements.image.tile.TiledImageView;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.PanZoomImageView;

import java.io.IOException;

/**
 * Shows one image of a page in full screen, to pan and zoom. A pan-zoom image kept as tiles is
 * shown by a {@link TiledImageView}, anything else is decoded whole into a PanZoomImageView.
 * Started by {@link LEImage#openFullScreen()}.
 */
public class LEImageFullScreenActivity extends ReportableActivity {

    /**
     * The extra keys that the starting intent fills in. The image path is read by both kinds of
     * view.
     */
    public static final String EXTRA_IMAGE_PATH = "ImagePath";
    public static final String EXTRA_IMAGE_CAPTION = "ImageCaption";
    public static final String EXTRA_BACKGROUND_COLOR = "bckColor";
    public static final String EXTRA_USING_TILES = "usingTiles";
    public static final String EXTRA_PAN_ZOOM = "panZoom";
    public static final String EXTRA_TILE_SIZE = "tileSize";
    public static final String EXTRA_IMAGE_FORMAT = "imageFormat";
    /**
     * The full pixel size of the tiled image. A missing extra reads as 0.
     */
    public static final String EXTRA_IMAGE_REAL_WIDTH = "imgRealWidth";
    public static final String EXTRA_IMAGE_REAL_HEIGHT = "imgRealH";

    private PanZoomImageView _imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH);
        String caption = intent.getStringExtra(EXTRA_IMAGE_CAPTION);

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Black when no colour is passed.
        root.setBackgroundColor(intent.getIntExtra(EXTRA_BACKGROUND_COLOR, Color.BLACK));

        // The tiled branch is only taken when the flag is passed as true. Without it, the path is
        // always decoded whole.
        if (intent.getBooleanExtra(EXTRA_USING_TILES, false)) {
            TiledImageView tiledView = new TiledImageView(this, imagePath);
            // 512 is used when the intent gives no tile size.
            tiledView.setTileSize(intent.getIntExtra(EXTRA_TILE_SIZE, 512));
            tiledView.setImgFormat(intent.getStringExtra(EXTRA_IMAGE_FORMAT));
            // The same path serves as the image's preview.
            tiledView.setPreviewPath(imagePath);
            tiledView.setImageRealSize(intent.getIntExtra(EXTRA_IMAGE_REAL_WIDTH, 0), intent.getIntExtra(EXTRA_IMAGE_REAL_HEIGHT, 0));
            _imageView = tiledView;
        } else {
            _imageView = new PanZoomImageView(this);
            _imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            try {
                // A read failure is logged below and leaves the view with no picture.
                Bitmap bitmap = BitmapUtils.getOptimizedBitmap(imagePath, 2048);
                _imageView.setImageBitmap(bitmap);
            } catch (IOException e) {
                Log.e("LEImageFullScreenActivity", "Can't read " + imagePath, e);
            }
        }
        // Both kinds of view fill the whole screen.
        _imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(_imageView);

        // A null or empty caption adds no view at all.
        if (!TextUtils.isEmpty(caption)) {
            TextView captionView = new TextView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            captionView.setLayoutParams(params);
            int padding = Pixels.convertDipsToPixels(this, 8);
            captionView.setPadding(padding, padding, padding, padding);
            // Semi-transparent dark grey, so the image stays visible behind the text.
            captionView.setBackgroundColor(Color.argb(150, 50, 50, 50));
            captionView.setTextColor(Color.WHITE);
            captionView.setGravity(Gravity.CENTER);
            captionView.setText(caption);
            root.addView(captionView);
        }

        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with a fade-out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        // Only the tiled view is released here. The decoded bitmap of the other branch is left
        // alone.
        if (_imageView instanceof TiledImageView) {
            ((TiledImageView) _imageView).release();
        }
        super.onDestroy();
    }
}
