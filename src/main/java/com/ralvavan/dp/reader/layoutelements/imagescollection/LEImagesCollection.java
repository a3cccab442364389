/*
 * Displays a collection of images as a horizontal PagerDiaporama of ImagesCollectionItem pages,
 * with a dot indicator, an optional timed slideshow, a persisted current index, and a fullscreen
 * activity. onPreload copies the image descriptions, sets the adapter and builds pages around
 * currentIndex. onLoad rebuilds those pages if the index moved since then, and onStart starts the
 * current page. The pager reports arrivals through isAtIndex, which updates the dots, fires scroll
 * actions, replays a deferred content change and schedules the next slide. currentIndex is shared
 * by the slideshow runnable, changeContentIndex and the pager callbacks, all of which run through
 * _handler or pager callbacks. onPause and onDestroy cancel the slide timer.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.ContentIndexController;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerDiaporama;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.LayoutElementStore;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.widget.pager.gesture.DelegatingGestureHandler;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.pagedview.PageIndicator;

import java.util.ArrayList;

public class LEImagesCollection extends LayoutElement<LEImageCollectionDescription> implements PagerDiaporama.FadeAnimationListener, ContentIndexController {
	private PagerDiaporama _diaporama;
	private LinearLayout _pageIndicatorContainer;
	private PageIndicator _pageIndicator;
	private ImagesCollectionAdapter _imageAdapter;
	
	/**
	 * Advances currentIndex with wraparound; for example, with 3 images, index 2 becomes 0. With
	 * the fade effect and a positive transition it always fades. Otherwise it scrolls forward but
	 * fades when wrapping back to 0. The pager's isAtIndex callback then schedules the following
	 * slide.
	 */
	private Runnable _slideshowRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			final long transitionDuration = _layoutElementDescription.getSlideshowTransitionMsDuration();
			
			if (_layoutElementDescription.getSlideshowEffect() == LEImageCollectionDescription.SLIDESHOW_EFFECT_FADE && transitionDuration > 0) {
				
				currentIndex++;
				
				if (currentIndex >= _imageDescriptions.size()) {
					
					currentIndex = 0;
				}
				
				_diaporama.fadeToIndex(currentIndex, transitionDuration);
				
			}
			
			else {
				
				currentIndex++;
				
				if (currentIndex >= _imageDescriptions.size()) {
					
					currentIndex = 0;
					
					_diaporama.fadeToIndex(currentIndex, transitionDuration);
				}
				
				else {
					
					_diaporama.scrollToPage(currentIndex, transitionDuration);
				}
			}
		}
	};
	private ArrayList<LEImageDescription> _imageDescriptions = new ArrayList<LEImageDescription>();
	/**
	 * Height of the indicator strip. It is also used as the caption offset when both captions and
	 * the page control are shown.
	 */
	private int _indicatorHeight = Pixels.convertPixelsToDips(getContext(), 30);
	private int currentIndex = 0;
	/**
	 * Index the pages were last built around. It starts at -1 and is set on the first onPreload;
	 * onLoad compares it to currentIndex.
	 */
	private int persistedIndex = -1;
	
	/**
	 * True while a fade started by changeContentIndex is running; onFadeEnded clears it.
	 */
	private boolean changingIndex = false;

	private ImagesCollectionGestureHandler _eventWellListener;

    /**
     * reachedStartIndex and startIndexReturned let a non-looping slideshow stop after one full
     * cycle; onUnload resets both.
     */
    public boolean reachedStartIndex = false;
    public boolean startIndexReturned = false;
    /**
     * A content change requested while the scroller was still moving is kept here and replayed
     * from isAtIndex.
     */
    public boolean pendingContentChange = false;
    public int pendingContentIndex = 0;

	public LEImagesCollection(Context context) {
		super(context);
		initViews();
        

		_eventWellListener  = new ImagesCollectionGestureHandler(this);
		_eventWellListener.setPagerGestures(_diaporama.getPagerLayoutEventWell());
	}
	
	protected void initViews() {
		// The adapter receives _imageDescriptions, which onPreload refills before setting the
		// adapter again.
		_imageAdapter = new ImagesCollectionAdapter(getContext(), _imageDescriptions, LEImage.DisplayMode.KenBurns, false);
		
		_diaporama = new PagerDiaporama(getContext(), AVEDocument.NavigationModeType.SCROLL);
    	_diaporama.applyElasticMode(DelegatingGestureHandler.ElasticMode.ELLASTICONCE);
    	_diaporama.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_diaporama.setOrientation(LinearLayout.HORIZONTAL);
		_diaporama.setAdapter(_imageAdapter, false);
		
		_pageIndicatorContainer = new LinearLayout(getContext());
		FrameLayout.LayoutParams indicatorLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, _indicatorHeight);
		indicatorLp.gravity = Gravity.BOTTOM;
		_pageIndicatorContainer.setLayoutParams(indicatorLp);
		_pageIndicatorContainer.setBackgroundColor(Color.argb(150, 50, 50, 50));
		_pageIndicator = new PageIndicator(getContext());
		_pageIndicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		_pageIndicatorContainer.addView(_pageIndicator);
		
		addView(_diaporama);
		addView(_pageIndicatorContainer);
	}
	
	public Pager getPager()
	{
		
		return _diaporama;
	}
	
	/**
	 * Reads the element-level stored index, defaulting to the description's start index, then lets
	 * a group-level value override it. With start index 2, a stored element value 4 and no group
	 * value, the result is 4.
	 */
	protected int getDPChangeContentIndex() {
		int index = LayoutElementStore.getInstance(getContext()).getLayoutElementInt(_layoutElementDescription.getID(), "change_content_index", _layoutElementDescription.getStartIndex());
		
		index = LayoutElementStore.getInstance(getContext()).getGroupInt(_layoutElementDescription.getGroupsIDs(), "change_content_index", index);
		
		return index;
	}
	
	@Override
	protected boolean onSaveLEState() {
		super.onSaveLEState();
		boolean ok = super.onSaveLEState();
		
		if(ok) {
			
			// Written under the same key getDPChangeContentIndex reads, so onRestoreLEState
			// returns to this image.
			LayoutElementStore.getInstance(getContext()).setLayoutElementValue(_layoutElementDescription.getID(),"change_content_index", currentIndex);
		}
		
		return ok;
	}
	
	@Override
	public void onRestoreLEState() {
		super.onRestoreLEState();
		currentIndex = getDPChangeContentIndex();
	}
	
	@Override
	public void onPreload() {
		// Records the index the pages are about to be built around, so onLoad can detect a later
		// change.
		persistedIndex = currentIndex;

		setBackgroundColor(_layoutElementDescription.getBackgroundColor());
		
		// Pages display instantly when the slideshow is automatic.
		_imageAdapter.setInstantDisplay(_layoutElementDescription.isSlideshowAutomatic());
		
		if (_layoutElementDescription.isShowPageControl()) {
			_pageIndicatorContainer.setVisibility(View.VISIBLE);
		}
		else {
			_pageIndicatorContainer.setVisibility(View.GONE);			
		}
		// The caption is lifted by the indicator height only when both the caption and the
		// indicator are visible; otherwise -1 is passed.
		if (_layoutElementDescription.hasCaptionShowed() && _layoutElementDescription.isShowPageControl()) {
			_imageAdapter.setOffsetForCaption(_indicatorHeight);
		}
		else {
			_imageAdapter.setOffsetForCaption(-1);
		}

		// The list is refilled from the description before the dot count and adapter are set, so
		// both match the current image count.
		_imageDescriptions.clear();
		_imageDescriptions.addAll(_layoutElementDescription.getLayoutElementsImageDescription());
		_pageIndicator.setDotCount(_imageDescriptions.size());
		_diaporama.setAdapter(_imageAdapter, false);
		_diaporama.loadPagesAround(currentIndex);
		_diaporama.preloadAdjacentLayouts();
		showCurrentScreen();


	}
	
	@Override
	public void onLoad() {
		// If currentIndex changed since preload, the recorded index is updated to it and the pages
		// are rebuilt around it before the current layout is preloaded.
		if (persistedIndex != currentIndex) {
			persistedIndex = currentIndex;
			_diaporama.unloadAllLayouts();
			_diaporama.loadPagesAround(currentIndex);
			_diaporama.preloadAdjacentLayouts();
			showCurrentScreen();
		}

		// Only the current page is loaded; neighbours were preloaded by loadPagesAround and
		// preloadAdjacentLayouts.
		_diaporama.loadCurrentLayout();
		
	}

	@Override
	public void onStart() {
		_diaporama.startCurrentLayout();
		// Treats the start as an arrival at currentIndex, which sets the active dot, fires scroll
		// actions and schedules the first slide. The index listener is added only afterwards.
		isAtIndex(_diaporama, currentIndex, null);
		
		_diaporama.addIndexListener(this);
	}
	
	@Override
	public void onPause() {
		_diaporama.pauseAllLayouts();
		
		cancelSlideshowTimer();
	}
	
	@Override
	public void onUnload() {
		// A persistent element keeps its index across unloads; otherwise it returns to image 0.
		// The pages are rebuilt around that index so the next preload shows it.
		if (_layoutElementDescription.isPersistent()) {
			persistedIndex = currentIndex;
		} else {
			currentIndex = 0;
			persistedIndex = 0;
		}
		_diaporama.removeIndexListener(this);
		_diaporama.unloadAllLayouts();
		_diaporama.loadPagesAround(currentIndex);
		_diaporama.preloadAdjacentLayouts();
		showCurrentScreen();
		
		//clear the variables
		reachedStartIndex = false;
		startIndexReturned = false;
	}
	
	@Override
	public void onDestroy() {
		
		cancelSlideshowTimer();

        if (_eventWellListener !=null){
			_eventWellListener.setPagerGestures(null);
			_eventWellListener.setLayoutElement(null);
		}
        _eventWellListener = null;
        
		// Each ImagesCollectionItem page is destroyed so its image view and load task are released
		// before the views are removed.
		for (int i = 0; i < _diaporama.getChildCount(); i++) {
			View child = _diaporama.getChildAt(i);
			if (child instanceof ImagesCollectionItem) {
				((ImagesCollectionItem) child).destroy();
			}
		}
		
		_diaporama.removeIndexListener(this);
		removeAllViews();
	}
	
	private void showCurrentScreen() {
		
		_diaporama.setCurrentScreen(currentIndex, false);
	}

	@Override
	protected synchronized void computeMemorySize() {
		
	}
	
	/**
	 * Changes the current content index and displays the correct image.
	 */
	@Override
	public void changeContentIndex(final int index) {
		
		// Runs on _handler, so it is serialized with the slideshow runnable. Out-of-range indexes
		// are ignored; for example, nextContentIndex on the last of 3 images asks for 3 and
		// nothing happens. While the scroller is moving, the request is stored as pending instead.
		_handler.post(new Runnable() {


			@Override
			public void run() {
				
				// A request arriving during an index fade is dropped when updateScrollBar returns
				// true.
				if(changingIndex && _diaporama.updateScrollBar())
					return;
				
				if(index != currentIndex) {
					
					if (index >= 0 && index < _imageDescriptions.size()) {
						if(_diaporama.getScroller().isFinished()) {
							_diaporama.getScroller().abortAnimation();
							currentIndex = index;
							changingIndex = true;
							_diaporama.setFadeAnimationChangeIndexListener(LEImagesCollection.this);
							// Fades over 500 ms; this element is the fade listener, so onFadeEnded
							// clears changingIndex.
							_diaporama.fadeToIndex(currentIndex, 500);
						}else {
							pendingContentIndex = index;
							pendingContentChange = true;
						}
					}
				}
			}
		});
	}
	
	@Override
	public int getContentIndex() {
		return currentIndex;
	}

	@Override
	public void previousContentIndex() {

		changeContentIndex(currentIndex - 1);
	}

	@Override
	public void nextContentIndex() {

		changeContentIndex(currentIndex + 1);
	}
	
    @Override
    public void startFullscreen() {
        
        openFullScreen();
    }
    
    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        
        return _eventWellListener; 
    }
	
	public void openFullScreen() {
		
		// Only when the description allows fullscreen. Registered ImagesCollectionListener
		// listeners are notified first, then the fullscreen activity starts with the description
		// and current index, request code 4900, and a fade-in.
		if(_layoutElementDescription.isFullScreen()) {
			
			DispatchEvent dispatchEvent = new DispatchEvent(ImagesCollectionListener.class) {

				@Override
				public void dispatch(Object listener) {

					onFullScreen((ImagesCollectionListener) listener);
				}
				
				public void onFullScreen(ImagesCollectionListener listener) {
					
					listener.onImagesCollectionFullscreen(LEImagesCollection.this);
				}
				
			};
			DispatchListenersManager.getInstance().perform(dispatchEvent);
			Intent intent = new Intent(getContext(), LEImagesCollectionFullScreenActivity.class);
			intent.putExtra("ExtraDescription", _layoutElementDescription);
			intent.putExtra("ExtraDiaporamaIndex", currentIndex);
			((Activity)getContext()).startActivityForResult(intent, 4900);
			((Activity)getContext()).overridePendingTransition(android.R.anim.fade_in, 0);
		}
		else {
			
			Log.d("LEImageCollection", "FullScreen isn't allowed.");
		}
	}
	
    @Override
	public void isAtIndex(final Pager pager, int index, GestureReceiver gestureReceiver) {

    	// The pager's index becomes the element's current index, which getContentIndex, saved
    	// state and the slideshow all read.
    	currentIndex = index;
		_pageIndicator.setActiveDot(currentIndex);


        if(getCurrentLEImageDescription()!=null) {
			// Each scroll-triggered action attached to the image now shown is performed.
			for (AveActionDescription aveAction : getCurrentLEImageDescription().getAveActions(AveActionDescription.TriggerType.Scroll)) {
                performOnAveAction(aveAction);

            }
        }

		// The stored request is replayed now that the pager has settled, through the same posted
		// path as a direct call.
		if(pendingContentChange) {
			pendingContentChange = false;
			changeContentIndex(pendingContentIndex);
		}

        //used to manage the startIndexReturned
        if(reachedStartIndex) {
            if(index == getLayoutElementDescription().getStartIndex()) {
                startIndexReturned = true;
            }
        }

        // without loop, the slideshow stops once it is back at the start index
        if(getLayoutElementDescription().isSlideshowLoop() || (!reachedStartIndex || !startIndexReturned) ) {
            scheduleNextSlide();
        }

        if (index == getLayoutElementDescription().getStartIndex()) {
            reachedStartIndex = true;
        }
	}

	public LEImageDescription getCurrentLEImageDescription() {
		if (currentIndex >= 0 && currentIndex < _imageDescriptions.size()) {
			return _imageDescriptions.get(currentIndex);
		}
		return null;
	}
    
    /**
     * Each image stays at least 250 ms longer than the transition. With an image duration of 1000
     * and a transition of 900, 1000 - 250 = 750 is below 900, so the delay becomes 1150. Existing
     * callbacks are removed first, so only one slide is ever pending.
     */
    public void scheduleNextSlide() {
	
		if (_layoutElementDescription.isSlideshowAutomatic()) {
			
			long imageDuration = _layoutElementDescription.getSlideshowImageMsDuration();
			long transitionDuration = _layoutElementDescription.getSlideshowTransitionMsDuration();
			if (transitionDuration > 0) {
				if (_layoutElementDescription.getSlideshowImageMsDuration() - 250 < transitionDuration) {
					imageDuration = transitionDuration + 250;
				}
			}
			
			_handler.removeCallbacks(_slideshowRunnable);
			_handler.postDelayed(_slideshowRunnable, imageDuration);
			
		}	
	}
	
	public void cancelSlideshowTimer() {
		
		_handler.removeCallbacks(_slideshowRunnable);
	}

	@Override
	public void onFadeStarted() {
		
		
	}

	@Override
	public void onFadeEnded() {
		
		// The listener is detached once the fade ends, so later fades started elsewhere do not
		// call back here.
		this._diaporama.setFadeAnimationChangeIndexListener(null);
		changingIndex = false;
	}
}
