/*
 * Routes gestures on an image collection layout element: a confirmed single tap runs click
 * actions, a double tap can open full screen, and when the description allows scrolling, begin,
 * scroll, fling and scale gestures go to the pager handler set through setPagerGestures.
 * beginGesture acts only when the base handler accepts the gesture. A horizontal scroll cancels
 * the slideshow timer when it begins, and endGesture schedules the next slide when it ends, so
 * vertical scrolls leave the timer running. endGesture forwards to the pager handler
 * unconditionally, so setPagerGestures has to be called before gestures arrive.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureResult;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription.TriggerType;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.widget.pager.gesture.BaseGestureHandler;

import java.util.List;

public class ImagesCollectionGestureHandler extends LayoutElementGestureHandler<LEImagesCollection> {
    
    /**
     * Null until setPagerGestures is called.
     */
    private BaseGestureHandler pagerGestures;
    
    public ImagesCollectionGestureHandler(LEImagesCollection glove) {
        super(glove);
    }
    
    public void setPagerGestures(BaseGestureHandler pagerGestures) {
        this.pagerGestures = pagerGestures;
    }
    
    @Override
    public boolean beginGesture(GestureType gestureType, Direction direction, Point point) {
        
        boolean result = super.beginGesture(gestureType, direction, point);
        if (result) {
            // Reset so that the result is true only if click actions ran, the pager took the
            // gesture or full screen opened.
            result = false;
            if (gestureType == GestureType.SingleTapUpConfirmed){
                // Launch the actions linked with the diaporama item.
                List<AveActionDescription> actions = ((LEImageCollectionDescription)_layoutElement.getLayoutElementDescription()).getAveActions(TriggerType.Click);
                for (AveActionDescription aveActionDescription : actions) {
                    _layoutElement.performOnAveAction(aveActionDescription);
                }
                
                 // Launch the actions linked with the image.
                LEImageDescription imageDescription = this._layoutElement.getCurrentLEImageDescription();
                if (imageDescription != null) {
                    List<AveActionDescription> imageActions = imageDescription.getAveActions(TriggerType.Click);
                    for (AveActionDescription aveActionDescription : imageActions) {
                        _layoutElement.performOnAveAction(aveActionDescription);
                    }
                    // If there is no current image description, result stays false even when the
                    // collection's own actions ran.
                    result = actions.size() > 0 || imageActions.size() > 0;
                }
            }

            if (_layoutElement.getLayoutElementDescription().isCanScroll()) {
                if (gestureType == GestureType.ScrollHorizontal) {
                    // Don't stop timer when vertical gesture
                    _layoutElement.cancelSlideshowTimer();
                }
                // This overwrites the tap result: on a scrollable element, a confirmed single tap
                // with actions returns whatever the pager handler returns.
                result = pagerGestures.beginGesture(gestureType, direction, point);
            }
            
            // Checked last, so a double tap on a full-screen-enabled element returns true whatever
            // the earlier steps decided.
            if (gestureType.equals(GestureType.DoubleTap) &&_layoutElement.getLayoutElementDescription().isFullScreen()) {
                _layoutElement.openFullScreen();
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean endGesture(GestureType gestureType, Direction direction) {
        if (_layoutElement.getLayoutElementDescription().isCanScroll()) {
            if (gestureType == GestureType.ScrollHorizontal) {
                // Don't resume timer when vertical gesture
                _layoutElement.scheduleNextSlide();
            }
        }
        
        // Unlike the other overrides, this forwards even when scrolling is disabled.
        return pagerGestures.endGesture(gestureType, direction);
    }

    @Override
    public boolean isHandledScroll(GestureType type, Direction direction) {
        // Every scroll type and direction is claimed; whether it is acted on depends on
        // isCanScroll in the scroll methods.
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler#scrollHorizontal(android.view.MotionEvent, float)
     */
    @Override
    public GestureResult scrollHorizontal(MotionEvent e, float delta) {
        // When scrolling is disabled, NotHandled is returned and the pager handler is never
        // consulted.
        if (_layoutElement.getLayoutElementDescription().isCanScroll()) {
            
            return pagerGestures.scrollHorizontal(e, delta);
        }
        
        return GestureResult.NotHandled;
    }
    
    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler#scrollVertical(android.view.MotionEvent, float)
     */
    @Override
    public GestureResult scrollVertical(MotionEvent e, float delta) {
        if (_layoutElement.getLayoutElementDescription().isCanScroll()) {
            return pagerGestures.scrollVertical(e, delta);
        }
        
        return GestureResult.NotHandled;
    }
    
    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler#fling(float, float)
     */
    @Override
    public boolean fling(float velocityX, float velocityY) {
        // A fling on a non-scrollable element reports false.
        if (_layoutElement.getLayoutElementDescription().isCanScroll()) {
            return pagerGestures.fling(velocityX, velocityY);
        }
        
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler#scale(float, float, float)
     */
    @Override
    public GestureResult scale(float scaleFactor, float x, float y) {
        if (_layoutElement.getLayoutElementDescription().isCanScroll()) {
            return pagerGestures.scale(scaleFactor, x, y);
        }
        
        return GestureResult.NotHandled;
    }
}
