/*
 * Shows an image collection full screen. onCreate reads the serialized collection description and
 * start index from the intent, builds a pager of pan-zoom pages with a dot indicator at the
 * bottom, and jumps to the start index after layout. When the pager reports a new index, isAtIndex
 * records it, moves the active dot and, if full-screen scrolling is enabled, puts the current
 * page's pan-zoom event receiver in front of the event well's receivers. Back or a pager double
 * tap returns the current index and the description with RESULT_OK; an intent without images ends
 * at once with RESULT_CANCELED. onDestroy releases the ImagesCollectionItem children still
 * attached to the pager.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.ContentIndexController;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.widget.pager.gesture.DelegatingGestureHandler;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.widgets.pagedview.PageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Activity for the full screen layout elements Slideshow and ImageCollection.
 * </p>
 * <p>
 * Those layout elements are based on a PagerView So we build layouts for each page.
 * </p>
 * <p>
 * The extras are:
 * <ul>
 * <li>EXTRA_DIAPORAMA_INDEX which is the index of the LEImages in the LEImageCollectionDescription.</li>
 * <li>EXTRA_DESCRIPTION which is the description used to instantiate the LEImagesCollection.</li>
 * </ul>
 * </p>
 * 
 */
@SuppressWarnings("unchecked")
public class LEImagesCollectionFullScreenActivity extends ReportableActivity implements ContentIndexController{

    private EventWellLayout _eventWell;
    /**
     * The page whose event receiver is registered in the event well; null until the first
     * isAtIndex call.
     */
    private ImagesCollectionItem _currentImagesColItem;

    private List<LEImageDescription> _layoutElementImageDesc;

    private Pager _pager;
    private ImagesCollectionAdapter _pagerAdapter;

    /**
     * Start page read from the intent, 0 when the extra is absent.
     */
    private int _extraImagesCollectionIndex;
    public static final String EXTRA_DIAPORAMA_INDEX = "ExtraDiaporamaIndex";
    public static final String EXTRA_DESCRIPTION = "ExtraDescription";

    private PageIndicator _pagerIndicator;
    /**
     * Last index reported by the pager, returned to the caller in setResult.
     */
    private int _currentIndex;
    /**
     * Bottom bar height, used as the caption offset when captions and the page control are both
     * shown.
     */
    private int _heightBottomBar;
    private LEImageCollectionDescription _layoutElemImageCollDesc;

    private Handler _handler;

    public static final int REQUEST_CODE_LEIMAGESCOLLECTION = 4900;

    /**
     * Set as the pager's double-click action; it stores the result before finishing so the caller
     * gets the current page index.
     */
    private Runnable finishActivityRunnable = new Runnable() {

        @Override
        public void run() {
            setResult();
            finish();
            overridePendingTransition(0, android.R.anim.fade_out);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _layoutElementImageDesc = new ArrayList<LEImageDescription>();
        _heightBottomBar = Pixels.convertPixelsToDips(this, 30);
        _currentIndex = 0;
        _handler = SafeHandler.getInstance().createHandler();

        Intent elementActivityIntent = getIntent();
        if (elementActivityIntent != null && elementActivityIntent.getExtras() != null) {
            _layoutElemImageCollDesc = (LEImageCollectionDescription) elementActivityIntent.getSerializableExtra(EXTRA_DESCRIPTION);
            if (_layoutElemImageCollDesc != null) {
                _extraImagesCollectionIndex = elementActivityIntent.getIntExtra(EXTRA_DIAPORAMA_INDEX, 0);
                _currentIndex = _extraImagesCollectionIndex;
                // Each image's shown-caption flag is replaced with its full-screen flag before the
                // images are copied into the adapter list.
                List<LEImageDescription> leDescriptionsClone = _layoutElemImageCollDesc.getLayoutElementsImageDescription();
                for (LEImageDescription leImageDescription : leDescriptionsClone) {
                    leImageDescription.setShowedCaption(leImageDescription.isShowedCaptionFullScreen());
                }
                _layoutElementImageDesc.addAll(_layoutElemImageCollDesc.getLayoutElementsImageDescription());

            }
        }
        // The list stays empty when the intent has no extras, no description or no images; buildUI
        // then never runs and _pager stays null.
        if (_layoutElementImageDesc.size() == 0) {
            Log.e("FullScreenImageCollectionActivity", "IMAGE_PATH Parameter : load error. finishing fullscreen activity");
            setResult(RESULT_CANCELED);
            finish();
        }
        else{
            buildUI();

            // Posted so the jump happens after the layout pass.
            _handler.post(new Runnable() {

                @Override
                public void run() {
                    _pager.goToPage(_extraImagesCollectionIndex, false);
                }
            });
        }
    }

    /**
     * Expects _layoutElemImageCollDesc to be non-null and the image list to be filled, which
     * onCreate ensures before calling it.
     */
    protected void buildUI() {
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        _eventWell = new EventWellLayout(this);
        _eventWell.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        _pager = new Pager(this, AVEDocument.NavigationModeType.SCROLL);
        _pager.applyElasticMode(DelegatingGestureHandler.ElasticMode.ELLASTIC);
        _pager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _pager.setBackgroundColor(_layoutElemImageCollDesc.getCellBackgroundColor());
        _pager.addIndexListener(this);
        _pager.setActionOnDoubleClick(finishActivityRunnable);

        _pagerIndicator = new PageIndicator(this);
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.BOTTOM;
        _pagerIndicator.setLayoutParams(llp);
        _pagerIndicator.setBackgroundColor(Color.argb(150, 50, 50, 50));
        int padding = Pixels.convertPixelsToDips(this, 8);
        _pagerIndicator.setPadding(0, padding, 0, padding);
        _pagerIndicator.setDotCount(_layoutElementImageDesc.size());
        if (_layoutElemImageCollDesc.isShowPageControlFullScreen()) {
            _pagerIndicator.setVisibility(View.VISIBLE);
        }
        else {
            _pagerIndicator.setVisibility(View.GONE);
        }

        _pagerAdapter = new ImagesCollectionAdapter(this, _layoutElementImageDesc, LEImage.DisplayMode.PanZoom, true);

        // Example: with captions shown and the page control visible, each page gets the bottom bar
        // height as caption offset; in any other case it gets -1.
        if(_layoutElemImageCollDesc.hasCaptionShowed() && _layoutElemImageCollDesc.isShowPageControlFullScreen()){
            _pagerAdapter.setOffsetForCaption(_heightBottomBar);
        }
        else{
            _pagerAdapter.setOffsetForCaption(-1);
        }
        _pager.setAdapter(_pagerAdapter, false);

        if (_layoutElemImageCollDesc.isCanScrollFullScreen()) {
            // The pager's event well is registered only when full-screen scrolling is allowed;
            // isAtIndex checks the same flag before registering page receivers.
            _eventWell.addReceiverFirst(_pager.getPagerLayoutEventWell());
        }

        root.addView(_pager);
        root.addView(_pagerIndicator);
        // Added last, the event well sits above the pager and the indicator in the FrameLayout and
        // receives touches first.
        root.addView(_eventWell);

        setContentView(root);
    }

    /**
     * Put the number of the good page in result in order to display the good page in the
     * LEImagesCollection
     */
    private void setResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_DIAPORAMA_INDEX, _currentIndex);
        returnIntent.putExtra(EXTRA_DESCRIPTION, _layoutElemImageCollDesc);
        setResult(RESULT_OK, returnIntent);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult();
        super.onBackPressed();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    public void isAtIndex(Pager pager, int index, GestureReceiver gestureReceiver) {
        // Example: moving from page 0 to page 1 removes page 0's pan-zoom receiver and adds page
        // 1's in front of the others, so only the current page's receiver is registered.
        _currentIndex = index;
        _pagerIndicator.setActiveDot(index);
        if (_layoutElemImageCollDesc.isCanScrollFullScreen()) {
            if (_currentImagesColItem != null) {
                _eventWell.removeReceiver(_currentImagesColItem.getPanZoomImageViewEventWell());
            }
            // The cast expects the pager's current layout to be an item built by the adapter.
            _currentImagesColItem = (ImagesCollectionItem) pager.getCurrentLayoutPager();
            _eventWell.addReceiverFirst(_currentImagesColItem.getPanZoomImageViewEventWell());
        }
    }
    
    @Override
    protected void onDestroy() {
        // _pager is null when the activity finished at once for want of images.
        for (int i = 0; _pager != null && i < _pager.getChildCount(); i++) {
            View view = _pager.getChildAt(i);
            if(view instanceof ImagesCollectionItem){
                ImagesCollectionItem imagesCollectionItem = (ImagesCollectionItem) view;
                // Each attached item is released before super.onDestroy runs.
                imagesCollectionItem.release();
            }
        }
        super.onDestroy();
    }

}
