/*
 * Shows one image page of a pager and runs that image through the pager's lifecycle steps.
 * bindDescription attaches a description to a lazily created LEImage. preload then loads it once
 * per binding, either through an ImageLoadTask or inline on the calling thread. load and start run
 * at once when _descriptionBound is set; otherwise they are parked in _pendingLoad and
 * _pendingStart until onPreloadFinished runs them in that order. unload drops the parked actions.
 * destroy also cancels the task and discards the image view, so the next bindDescription builds a
 * fresh one and forces a rebind.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerControl;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PageDirection;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.os.Task;
import com.ralvavan.utils.widgets.KenBurnsImageView;

@SuppressLint("ViewConstructor")
public class ImagesCollectionItem extends FrameLayout implements LayoutPagerControl, AFIGenItem {
	
	@Override
	public void updateModel(final Object m) {
		// The model must be a LayoutElementDescription; any other type throws ClassCastException
		// at the cast.
		bindDescription((LayoutElementDescription)m);
	}
	
	private int _pagerIndex;
	
    private LEImage _imageView;
	/**
	 * Gates load and start. Set once the current description's preload has finished, or when the
	 * same description is bound again; cleared on rebind and destroy.
	 */
	private boolean _descriptionBound;
	/**
	 * Copied onto the image view only when a description is actually (re)bound, so a new offset
	 * takes effect at the next rebind.
	 */
	private int _captionOffset;
	/**
	 * Shadow mode and cache prefix are read only in createImage, so they must be set before the
	 * first bind, or before a bind that follows destroy.
	 */
	private boolean _shadowDisplay;
	private String _prefixCacheName;
	/**
	 * Non-null from the first preload of a binding until rebind or destroy; preload checks it so
	 * it never starts a second load.
	 */
	private ImageLoadTask _loadTask;
	private Runnable _pendingLoad;
	private Runnable _pendingStart;
	private LEImage.DisplayMode _panZoomMode;
	private ComponentStateType _componentState;
	private boolean _asyncLoading;

	public ImagesCollectionItem(final Context context) {
		super(context);
		
		_panZoomMode = LEImage.DisplayMode.PanZoom;
		_componentState = ComponentStateType.WaitingModel;
		_asyncLoading = true;
	}

	public ImagesCollectionItem(final Context context, final LEImage.DisplayMode panZoomMode) {
		super(context);
		
		_panZoomMode = panZoomMode;
		_componentState = ComponentStateType.WaitingModel;
		_asyncLoading = true;
	}

	
	
	/**
	 * Builds the full-size image view and applies the shadow and cache-prefix settings held at
	 * this moment.
	 */
	public void createImage() {
		
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		_imageView = new LEImage(getContext(), _panZoomMode);
		_imageView.setIsShadowDisplay(_shadowDisplay);
		_imageView.setPrefixCacheName(_prefixCacheName);
		_imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(_imageView);
	}

	@Override
	public int getPagerIndex() {
		return _pagerIndex;
	}
	
	@Override
	public void setPagerIndex(int i) {
		_pagerIndex = i;
	}
	
	/**
	 * Applied as the Ken Burns relative content rect before every preload, and again when an
	 * already-preloaded page is preloaded a second time.
	 */
	public void setStartKenburnsFrame(RectF _StartKenburnsFrame) {
		this._StartKenburnsFrame = _StartKenburnsFrame;
	}

	private RectF _StartKenburnsFrame = null;

	/**
	 * Needs an image view, which exists only after createImage or bindDescription and until
	 * destroy.
	 */
	public void setBestQualityKept(boolean bestQualityKept) {

		_imageView.setBestQualityKept(bestQualityKept);
	}

	public GestureReceiver getPanZoomImageViewEventWell() {
		return _imageView.getPanZoomImageViewEventWell();
	}
	public KenBurnsImageView getKenBurnsImageView() {
		return _imageView.getKenBurnsImageView();
	}
	
	public LEImage getLEImage() {
		return _imageView;
	}

	@Override
	public ComponentStateType getComponentStateType() {
		return _componentState;
	}
	
	/**
	 * The image view is created on first use. The description is compared by reference, so an
	 * equal but distinct description object still triggers a full rebind.
	 */
	public void bindDescription(LayoutElementDescription description) {
		
		if (_imageView == null) {
			createImage();
		}
		// A Destroyed item still gets rebound even when the description matches, because destroy
		// dropped the old image view and its loaded state.
		if (_imageView.getLayoutElementDescription() == null
				|| _imageView.getLayoutElementDescription() != description
				|| _componentState == ComponentStateType.Destroyed) {
			
			// Rebinding marks the page as not preloaded. It cancels and clears any task for the
			// old description, so the next preload starts a new one.
			_descriptionBound = false;
			if (_loadTask != null)
				_loadTask.cancel();
			_loadTask = null;
			_imageView.setOffsetForCaption(_captionOffset);
			_imageView.setLayoutElementDescription(description);
			_imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
        } else {
			// The same description object is already on the image view, so load and start will run
			// directly instead of waiting.
			_descriptionBound = true;
		}
		_componentState = ComponentStateType.ModelAdded;
    }
	
	public void setAsyncLoading(boolean async) {
		_asyncLoading = async;
		if (_imageView != null)
			_imageView.disablePreloadingFade();
	}
	
	public void activatePreloadingFade()
	{
		if (_imageView != null)
			_imageView.activePreloadingFade();
	}

	@Override
	public void setLayoutPagerLoadListener(ModelLoadListener listener) {
		
	}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.reader.engine.navigation.LayoutPagerControl#preload(com.ralvavan.dp.reader.engine.navigation.PageDirection)
	 */
	@Override
	public void preload(PageDirection direction) {
		// The preload happens once per binding: _loadTask stays set until destroy or rebind, so later calls
		// in the same binding do not start a second load.
		if (_descriptionBound == false) {
            if (_loadTask == null) {
                _loadTask = new ImageLoadTask(_imageView);
                if (_asyncLoading) {
                    // Asynchronous only from the main thread, otherwise run inline
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        _loadTask.execute();
                    } else {
                        // Off the main thread, the background step and the completion run back to
                        // back on this thread. onPreloadFinished, with any parked load or start,
                        // therefore finishes before preload returns.
                        _loadTask.postExecute(_loadTask.doInBackground());
                    }
                } else {
					// Same work as ImageLoadTask.preloadImage, done on the calling thread, with
					// the page marked bound at once.
					if (_StartKenburnsFrame != null) {
						_imageView.getKenBurnsImageView().setRelativeContentRect(_StartKenburnsFrame);
					}
                    _imageView.preload();
                    _imageView.setOnTouchListener(null);
                    _descriptionBound = true;
                }
            }
        } else {
			// The page was already preloaded, so only its view is reset: pan/zoom goes back to the
			// start, and the start Ken Burns frame is reapplied.
			if (_imageView.getPanZoomImageViewEventWell()!=null){
				_imageView.getPanZoomImageViewEventWell().resetPanZoom();
			}
			if (_StartKenburnsFrame != null) {
				_imageView.getKenBurnsImageView().setRelativeContentRect(_StartKenburnsFrame);
			}
        }
		_componentState = ComponentStateType.Preloaded;
	}	
	
	
	/**
	 * Task subclass whose background step preloads the LEImage handed to the constructor, and
	 * whose completion step marks the page bound and replays parked actions.
	 */
	class ImageLoadTask extends Task {

		@Override
		public Object doInBackground() {
			return preloadImage();
		}
		
		@Override
		public void postExecute(Object result) {
			onPreloadFinished((Boolean)result);
		}

		public ImageLoadTask(final LEImage data) {
			super(data);
		}
		
		public Boolean preloadImage() {
            if (_StartKenburnsFrame!=null) {
                ((LEImage)_data).getKenBurnsImageView().setRelativeContentRect(_StartKenburnsFrame);
            }
			((LEImage)_data).preload();
			((LEImage)_data).setOnTouchListener(null);
			// Always returns null, so postExecute passes a null Boolean and onPreloadFinished
			// never reads the result.
			return null;
		}
		
		/**
		 * Runs the parked load before the parked start, matching the order the pager calls them.
		 */
		public void onPreloadFinished(Boolean result) {
			_descriptionBound = true;
			if (_pendingLoad != null) {
				_pendingLoad.run();
			}
			if (_pendingStart != null) {
				_pendingStart.run();
			}
		}
		
	}


	Runnable loadRunnable = new Runnable() {
		
		@Override
		public void run() {
            _imageView.load();
		}
	};
	
	Runnable startRunnable = new Runnable() {
		
		@Override
		public void run() {
			_imageView.start();
		}
	};

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.reader.engine.navigation.LayoutPagerControl#load()
	 */
	@Override
	public void load() {
		// The state becomes Loaded even when the actual image load is deferred until the preload
		// completes.
		_componentState = ComponentStateType.Loaded;

		if (_descriptionBound) {
			loadRunnable.run();
		} else {
			_pendingLoad = loadRunnable;
		}

	}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.reader.engine.navigation.LayoutPagerControl#pause()
	 */
	@Override
	public void pause() {
		_imageView.pause();
	}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.reader.engine.navigation.LayoutPagerControl#start()
	 */
	@Override
	public void start() {
		// Same deferral as load: start waits for the preload, and onPreloadFinished runs it
		// after any queued load.
		if (_descriptionBound) {
			startRunnable.run();
		} else {
			_pendingStart = startRunnable;
		}
	}
	
	@Override
	public void prepare() {
	}

	@Override
	public void release() {
	}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.reader.engine.navigation.LayoutPagerControl#unload(com.ralvavan.dp.reader.engine.navigation.PageDirection)
	 */
	@Override
	public void unload(PageDirection direction) {
		// Parked actions are dropped, so a preload finishing later neither loads nor starts this
		// page. _descriptionBound and _loadTask stay set, so the next preload in this binding
		// takes the reset branch instead of preloading again.
		_componentState = ComponentStateType.Unloaded;
		_imageView.unload();
		_pendingLoad = null;
		_pendingStart = null;
	}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.reader.engine.navigation.LayoutPagerControl#destroy()
	 */
	@Override
	public void destroy() {
		// Cancelling and clearing the task lets the next bindDescription and preload
		// start a new preload on a new image view.
		if(_loadTask!=null)
			_loadTask.cancel();
		// The pending actions and the bound flag are cleared too. A task completion that still
		// arrives therefore has nothing to replay.
		_loadTask = null;
		_pendingLoad = null;
		_pendingStart = null;
		_descriptionBound = false;
		if (_imageView != null) {
			removeView(_imageView);
            _imageView.destroy();
			_imageView = null;
		}
		_componentState = ComponentStateType.Destroyed;
		
	}

	@Override
	public LayoutContainer getLayoutContainer() {
		return _imageView.getLayoutContainerParent();
	}

	@Override
	public Pager getPager() {
		// This page hosts no nested pager.
		return null;
	}

	@Override
	public void setFactorScale(double arg0) {
       this._imageView.setFactorScale(arg0);

	}

	@Override
	public void layoutInRect(Constants.Rect rect) {
		// The given rect is ignored; the image view recomputes its own bounds.
		_imageView.initBounds();
	}

	public void setOffsetForCaption(int offset) {
		_captionOffset = offset;
	}

	@Override
	public void onPagerScrolled(Pager pager, int percent, final int oldX, final int x, int y, int w, int h, final int dir) {
		// Nothing
	}

	public void setShadowDisplay(boolean shadowDisplay) {
		_shadowDisplay = shadowDisplay;
	}
	
	public String getPrefixCacheName() {
		return _prefixCacheName;
	}

	public void setPrefixCacheName(String prefixCacheName) {
		_prefixCacheName = prefixCacheName;
	}

}
