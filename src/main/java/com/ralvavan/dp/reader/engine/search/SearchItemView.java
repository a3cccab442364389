/*
 * Shows one search result in a list: inflates a layout with a preview image, a page title and a
 * text snippet, and fills them from the SearchResult given to updateModel. The same view can be
 * bound to different results in turn, so bind clears the old image and points a single
 * BitmapWrapper at the new preview path.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.utils.adapter.AFItem;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.os.Task;

public class SearchItemView extends AFItem {

    TextView snippetView;

    TextView titleView;

    ImageView previewImage;
	BitmapWrapper previewLoader;

    Task<String, Bitmap> thumbnailTask = null;
    private LinearLayout _contentView;

    public SearchItemView(Context context) {
        super(context);

        LayoutInflater _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's layout parameters are not applied, then added
        // to this view.
        _contentView = (LinearLayout) _inflater.inflate(EngineResources.layout.afdpreaderengine_search_item_view, null);
        addView(_contentView);
       
        previewImage = (ImageView) _contentView.findViewById(EngineResources.id.afdpreaderengine_search_item_view_preview);
        snippetView = (TextView)_contentView.findViewById(EngineResources.id.afdpreaderengine_search_item_view_text);
        titleView = (TextView)_contentView.findViewById(EngineResources.id.afdpreaderengine_search_item_view_title_text);
        
        previewLoader = new BitmapWrapper(getContext(), new BitmapWrapper.SimpleImageViewProviderListener(previewImage));
    }

    @Override
    public void updateModel(Object dataSource) {
    	bind((SearchResult)dataSource);
    }
    
    public void bind(SearchResult bean) {

    	// Translucent black backing for the white text set below.
    	setBackgroundColor(0xaa000000);
    	
        // Clears the previous result's bitmap so a reused view does not show a stale preview while
        // the new one loads.
        previewImage.setImageBitmap(null);

        titleView.setTextColor(Color.WHITE);
        titleView.setText("Page " + bean.pageCaption);

        snippetView.setTextColor(Color.WHITE);
        // CR LF pairs in the page text become spaces; the HTML that snippet() added renders the
        // matches in bold and color.
        snippetView.setText(Html.fromHtml(bean.snippet.replaceAll("\\r\\n", " ")));

        // reuse points the existing loader at the new path before load starts fetching it.
        previewLoader.reuse(bean.previewPath);
        previewLoader.load();
    }
}
