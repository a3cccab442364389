package com.ralvavan.dp.reader.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralvavan.utils.Pixels;

import java.util.List;

/**
 * The document's gallery as a grid of its thumbnails, which {@link GalleryManager} prepared. The
 * extras are:
 * <ul>
 * <li>ExtraCurrentImage: the index of the image the grid is scrolled to (0 without it).</li>
 * <li>ExtraGallery: the gallery's description.</li>
 * </ul>
 */
public class GalleryActivity extends Activity {

    private static final String EXTRA_CURRENT_IMAGE = "ExtraCurrentImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<Bitmap> thumbnails = GalleryManager.getInstance().getThumbnails();
        final int cellSize = Pixels.convertDipsToPixels(this, 120);

        GridView grid = new GridView(this);
        grid.setBackgroundColor(Color.BLACK);
        grid.setColumnWidth(cellSize);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return thumbnails.size();
            }

            @Override
            public Object getItem(int position) {
                return thumbnails.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView cell = (ImageView) convertView;
                if (cell == null) {
                    cell = new ImageView(GalleryActivity.this);
                    cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                    cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                cell.setImageBitmap(thumbnails.get(position));
                return cell;
            }
        });
        grid.setSelection(getIntent().getIntExtra(EXTRA_CURRENT_IMAGE, 0));
        setContentView(grid);
    }
}
