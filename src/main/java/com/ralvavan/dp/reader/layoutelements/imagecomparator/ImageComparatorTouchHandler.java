/*
 * Routes reader gestures on an image comparator. Touches in the lower-left or lower-right selector
 * strip are replayed as synthetic MotionEvents to the before or after gallery. Elsewhere,
 * horizontal scrolls and taps move the comparison cursor, a tap in the bottom quarter shows the
 * selectors, and a double tap starts fullscreen. beginGesture decides whether the element claims
 * each gesture and starts or ends gallery drags; scrollHorizontal then feeds moves to the gallery
 * being dragged or to the cursor. Both methods share the touch point, the location buffer, the
 * down time and the dragging flags.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureResult;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinnerNoInteraction;

/**
 * Gestionnaire de touché du Slider. 
 */
public class ImageComparatorTouchHandler extends LayoutElementGestureHandler<LEImageComparator> {

    /**
     * Last touch position in pixels relative to the element's top-left corner, written only by
     * setTouchPoint.
     */
    private Point touchPoint = new Point();
    /**
     * Shared buffer that holds either the element's or a gallery's screen origin, depending on
     * which was fetched last.
     */
    private int[] screenLocation = new int[2];
    private Rect displayFrame = new Rect();
    /**
     * Uptime of the ACTION_DOWN sent to a gallery, reused as the down time of every later
     * synthetic event in the same drag.
     */
    private long downTime = 0;
    /**
     * True from the ACTION_DOWN sent to the before gallery until the matching UP or CANCEL.
     */
    private boolean beforeDragging = false;
    private boolean afterDragging = false;

    public ImageComparatorTouchHandler(LEImageComparator layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(GestureType gestureType, Direction direction, Point p) {
        // The release steps below run whatever super decides, so an active gallery drag always
        // gets its ACTION_UP on TouchUp.
        boolean result = super.beginGesture(gestureType, direction, p);
        
        if(gestureType == GestureType.TouchUp && this.beforeDragging) {
            this.dispatchTouchToGallery(this._layoutElement.getBeforeGallery(), MotionEvent.ACTION_UP, (float) p.x, (float) p.y);
            this.beforeDragging = false;
        }
        if(gestureType == GestureType.TouchUp && this.afterDragging) {
            this.dispatchTouchToGallery(this._layoutElement.getAfterGallery(), MotionEvent.ACTION_UP, (float) p.x, (float) p.y);
            this.afterDragging = false;
        }
        
        if (result) {
            // The element origin must be fetched before updateTouchPoint, because
            // dispatchTouchToGallery overwrites the same buffer with the gallery's origin.
            _layoutElement.getLocationOnScreen(screenLocation);
            this.updateTouchPoint(p);
            
            // Inside a selector strip, OnDown starts a gallery drag. Horizontal scrolls and
            // confirmed taps are claimed and passed on through scrollHorizontal. A vertical scroll
            // or a scale cancels the drag and gives up the gesture, and any other gesture is also
            // given up.
            if (this.isInBeforeRegion() && _layoutElement.areSelectorsVisible()) {
                // The flag check stops a second ACTION_DOWN from reaching the gallery while a drag
                // is active.
                if (gestureType == GestureType.OnDown && !this.beforeDragging) {
                    this.downTime = SystemClock.uptimeMillis();
                    this.dispatchTouchToGallery(this._layoutElement.getBeforeGallery(), MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y);
                    this.beforeDragging = true;
                }
                else if (gestureType == GestureType.ScrollHorizontal || gestureType == GestureType.SingleTapUpConfirmed) {
                    // do nothing, but receive event
                }
                else if (gestureType == GestureType.ScrollVertical || gestureType == GestureType.Scale) {
                    this.dispatchTouchToGallery(this._layoutElement.getBeforeGallery(), MotionEvent.ACTION_CANCEL, (float) p.x, (float) p.y);
                    this.beforeDragging = false;
                    result = false;
                }
                else {
                    result = false;
                }
            }
            else if (this.isInAfterRegion() && _layoutElement.areSelectorsVisible()) {
                if (gestureType == GestureType.OnDown && !this.afterDragging) {
                    this.downTime = SystemClock.uptimeMillis();
                    this.dispatchTouchToGallery(this._layoutElement.getAfterGallery(), MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y);
                    this.afterDragging = true;
                }
                else if (gestureType == GestureType.ScrollHorizontal || gestureType == GestureType.SingleTapUpConfirmed) {
                    // do nothing, but receive event
                }
                else if (gestureType == GestureType.ScrollVertical || gestureType == GestureType.Scale) {
                    this.dispatchTouchToGallery(this._layoutElement.getAfterGallery(), MotionEvent.ACTION_CANCEL, (float) p.x, (float) p.y);
                    this.afterDragging = false;
                    result = false;
                }
                else {
                    result = false;
                }
            }
            else if(this._layoutElement.hasMissingImages()){
                result = false;
            }
            else if (gestureType == GestureType.ScrollHorizontal) {
            	// A horizontal scroll is claimed only outside the edge margins tested by
            	// isPointInSafeArea, and only then are the selectors and header hidden.
            	result = isPointInSafeArea(p);
            	
            	if (result) {
                    this._layoutElement.hideSelectorsNow();
                    this._layoutElement.fadeOutHeader();
            	}
            }
            else if (gestureType == GestureType.SingleTapUpConfirmed) {
                // A tap in the bottom quarter opens the selectors; a tap anywhere else hides them
                // and moves the cursor to the tap.
                if(isInBottomRegion()){
                    _layoutElement.showSelectors();
                }
                else{
                    this._layoutElement.hideSelectorsNow();
                    this._layoutElement.fadeOutHeader();
                    this._layoutElement.setCursorFromPoint(this.touchPoint);
                }
            }
            else if(gestureType == GestureType.DoubleTap)
            {
            	// A double tap is claimed only when the element can go fullscreen.
            	if (_layoutElement.isFullScreenable())
            		_layoutElement.startFullscreen();
            	else
            		result = false;
            }
            else {
                result = false;
            }
        }
        
        return result;
    }

    @Override
    public boolean isHandledScroll(GestureType gestureType, Direction direction) {
        return false;
    }

    @Override
    public GestureResult scrollHorizontal(MotionEvent e, float distanceX) {
        GestureResult result = GestureResult.NotHandled;
        
        // Moves with two or more pointers return NotHandled, so pinches pass through.
        if (e.getPointerCount() == 1) {
            this._layoutElement.getLocationOnScreen(screenLocation);
            this.setTouchPoint(e.getX(), e.getY());
            
            // During a gallery drag, the move is forwarded in screen coordinates, and the result
            // reflects what the gallery's simulateTouchEvent returns.
            if (this.beforeDragging) {
                result = this.dispatchTouchToGallery(this._layoutElement.getBeforeGallery(), MotionEvent.ACTION_MOVE, e.getX(), e.getY()) ? GestureResult.Handled : GestureResult.NotHandled;
            }
            else if (this.afterDragging) {
                result = this.dispatchTouchToGallery(this._layoutElement.getAfterGallery(), MotionEvent.ACTION_MOVE, e.getX(), e.getY()) ? GestureResult.Handled  : GestureResult.NotHandled;
            }
            else {
                // The comparison is on the exact class, so a subclass of LayoutContainer takes the
                // else branch. With an exact LayoutContainer parent, the cursor jumps under the
                // finger; otherwise it shifts by the scroll distance.
                if(this._layoutElement.getParent().getClass().equals(LayoutContainer.class)) {
                    this._layoutElement.setCursorFromPoint(this.touchPoint);
                }
                else {
                    this._layoutElement.scrollCursorBy(distanceX);
                }
                result = GestureResult.Handled;
            }
        }
        
        return result;
    }

    /**
     * Mettre à jour le point de touché à partir du Point 
     */
    private void updateTouchPoint(Point p) {
        this.setTouchPoint(p.x, p.y);
    }

    /**
     * Met à jour le point de touché, relatif à la position de l'élément à l'écran.
     */
    private void setTouchPoint(double x, double y) {
        // For example, an element at screen (100, 200) touched at (150.7, 260) gives (50, 60),
        // since the fraction is truncated.
        this.touchPoint.x = (int) (x - screenLocation[0]);
        this.touchPoint.y = (int) (y - screenLocation[1]);
    }

    /**
     * Vérifier si le curseur est positionné dans la zone des sélecteurs.
     */
    private boolean isInBottomRegion() {
        boolean result = false;
        
        if(_layoutElement.hasMultipleImages()){
            // Only with multiple images, and with strict bounds: for a height of 400, pcHeight is
            // 300, so y must be 301 to 399 and x must be 1 to width - 1.
            int pcHeight = (int) (_layoutElement.getHeight() * .75);
            int width = _layoutElement.getWidth();
            int height = _layoutElement.getHeight();

            result = this.touchPoint.x > 0 && this.touchPoint.y > pcHeight && this.touchPoint.x < width && this.touchPoint.y < height;
        }
        return result;
    }

    /**
     * Vérifier si le curseur est positionné dans les limites du sélécteur de gauche (before)
     */
    private boolean isInBeforeRegion() {
        boolean result = false;
        
        if (_layoutElement.hasMultipleImages() && _layoutElement.areSelectorsVisible()) {
            int minX = -1;
            // The ±1 widening makes the strict comparisons inclusive. With width 600, height 400
            // and a 100-pixel selector container, the region is x 0 to 300 and y 300 to 400.
            int maxX = (_layoutElement.getWidth() / 2) + 1;
            int minY = _layoutElement.getHeight() - _layoutElement.getSelectorsContainer().getHeight() - 1;
            int maxY = _layoutElement.getHeight() + 1;

            result = this.touchPoint.x > minX && this.touchPoint.y > minY && this.touchPoint.x < maxX && this.touchPoint.y < maxY;
        }
        return result;
    }

    /**
     * Vérifier si le curseur est positionné dans les limites du sélécteur de droite (after).
     */
    private boolean isInAfterRegion() {
        boolean result = false;
        
        if (_layoutElement.hasMultipleImages() && _layoutElement.areSelectorsVisible()) {
            // With width 600, the region is x 300 to 600, so x = 300 is in both strips; the before
            // strip wins because beginGesture tests it first.
            int minX = _layoutElement.getWidth() / 2 - 1;
            int maxX = _layoutElement.getWidth() + 1;
            int minY = _layoutElement.getHeight() - _layoutElement.getSelectorsContainer().getHeight() - 1;
            int maxY = _layoutElement.getHeight() + 1;

            result = this.touchPoint.x > minX && this.touchPoint.y > minY && this.touchPoint.x < maxX && this.touchPoint.y < maxY;
        }
        return result;
    }

    /**
     * simuler un event sur une gallery.
     */
    private boolean dispatchTouchToGallery(GalleryAbsSpinnerNoInteraction gallery, int action, float x, float y) {
        // Converts screen coordinates into gallery-local ones. This overwrites screenLocation, so
        // callers re-fetch the element origin before their next setTouchPoint.
        gallery.getLocationOnScreen(screenLocation);
        MotionEvent pivotEvent = MotionEvent.obtain(this.downTime, SystemClock.uptimeMillis(), action, x - screenLocation[0] , y - screenLocation[1] , 0);
        
        boolean result = gallery.simulateTouchEvent(pivotEvent);
        // The event is recycled once the gallery returns, so the gallery must not keep a reference
        // to it.
        pivotEvent.recycle();
        
        return result;
    }
    
    /**
     * Vérifie que le point se trouve bien dans une plage sur laquelle on déclenche le scroll de page
     * @return False si le point est dans une zone morte où la couverture du geste n'existe pas
     */
    private boolean isPointInSafeArea(Point p) {
    	
    	// The margins apply only when the element is wider than the visible frame. They test the
    	// raw point, not touchPoint: with a frame 1000 wide, x from 1 to 149 or 851 to 999 is
    	// rejected.
    	_layoutElement.getWindowVisibleDisplayFrame(displayFrame);
    	int viewWidth = displayFrame.right - displayFrame.left;
    	
    	if(_layoutElement.getWidth() > viewWidth) {
	    	if(p.x > 0 && p.x < (int)(viewWidth * .15))
	    		return false;
	    	
	    	int end = (viewWidth - (int)(viewWidth * .15));
	    	if(p.x > end && p.x < viewWidth)
	    		return false;
    	}
    	
    	return true;
    }
}
