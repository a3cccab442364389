/*
 * Describes one camera move over a page: a region to frame, wait, move and zoom timings with
 * easing codes, a type, and an effect code. computeTransform turns the region into a camera
 * position for a given viewport and page scale. x and y are the negated centre of the region in
 * scaled units. z is set by whichever side of the region limits the fit against
 * ComicConstants.deviceRatio. The region's ratio is cached in cachedRatio on first use.
 */
package com.ralvavan.cinematic.model;

import android.graphics.RectF;

import com.ralvavan.playeranime.Vec3;

public class Shot 
{
	private int defaultValue = 710;
	
	public float wait, move, zoom;
	public int type, effect;
	public RectF region;
	public int moveEasing=1, zoomEasing=1;

	/**
	 * A value of 0 means the ratio has not been computed yet. Nothing here resets it, so a later
	 * change to the region, viewport or scale keeps the old ratio.
	 */
	public float cachedRatio = 0;
	
	public Shot() 
	{
		super();
		wait = move = zoom = 500;
		moveEasing = zoomEasing = 1; 
		type = 233; 
		effect = 100;
	}
	/**
	 * The region rectangle is shared with the source shot, not copied. cachedRatio starts again at
	 * 0, so the copy computes its own ratio.
	 */
	public Shot(Shot s) 
	{
		super();
		wait = s.getWait();
		move = s.getMove();
		zoom = s.getZoom();
		region = s.getRegion();
		effect = s.getEffect();
		type = s.getType();
		moveEasing = s.getMoveEasing();
		zoomEasing = s.getZoomEasing();
	}
	
	public int getType() {
		return type;
	}
	public float getWait() {
		return wait;
	}
	public int getMoveEasing() {
		return moveEasing;
	}
	public int getZoomEasing() {
		return zoomEasing;
	}
	public float getMove() {
		return move;
	}
	public float getZoom() {
		return zoom;
	}
	
	// The renderer reads these values under other names; the aliases below join the two.
	public float getDuration() {
		return getWait();
	}
	public float getMoveDuration() {
		return getMove();
	}
	public float getZoomDuration() {
		return getZoom();
	}
	public int getMoveInterpolation() {
		return getMoveEasing();
	}
	public int getZoomInterpolation() {
		return getZoomEasing();
	}
	/**
	 * Same as computeTransform, so the first call also fills cachedRatio.
	 */
	public Vec3 getPosition(RectF viewportSize, Page2 page) {
		return computeTransform(viewportSize, page);
	}
	
	public RectF getRegion() {
	    return region;
	}
	public void setRegion(RectF region) {
        this.region = region;
	}
	public int getEffect() {
        return effect;
	}
	public void setEffect(int effect) {
        this.effect = effect;
	}

	
	public String toString()
	{
		// Throws NullPointerException when no region has been set.
		String shot = "Shot " + getRegion().toString() + " wait="+getWait()+"  move="+getMove()+" (easing="+moveEasing+")  zoom="+getZoom() + " (easing="+zoomEasing	+")  type="+type;
		return shot;
	} 
	
	public Vec3 computeTransform(RectF viewportSize, Page2 page) {
		// Height over width of the region in scaled units. For example, a 0.5 by 0.25 region on a
		// 1000 by 2000 viewport at scale 1 gives (0.25*2000)/(0.5*1000) = 1.
		if(cachedRatio == 0) {
		    cachedRatio = (region.height() * viewportSize.height() * page.getScale().getY()) /
                (region.width() * viewportSize.width()  * page.getScale().getX());
		}

		// Region coordinates are multiplied by the viewport size, so they act as fractions of it.
		// The centre is negated to move the camera onto it.
		float x = - (region.width()/2 + region.left) * viewportSize.width()  * page.getScale().getX();
		float y = - (region.height()/2 + region.top) * viewportSize.height() * page.getScale().getY();
		float z;
		
		
		// pan effects recenter the region inside the device ratio
		if(ComicConstants.deviceRatio < cachedRatio) {
			// Reached when the region's ratio exceeds the device ratio, so height limits the fit
			// and z is half the scaled height. Effects 104 and 103 shift x in opposite directions
			// by half the width the screen shows beyond the region.
			z = - (region.height() * viewportSize.height() * page.getScale().getY()) * 0.5f;
			if(effect == 104)
	        	x += ( (1/ComicConstants.deviceRatio * region.height() * viewportSize.height() * page.getScale().getY()) 
	        		- (region.width() * viewportSize.width() * page.getScale().getX()) 
	        		)/2;
	        else if(effect == 103)
	        	x -= ( (1/ComicConstants.deviceRatio * region.height() * viewportSize.height() * page.getScale().getY()) 
		        	- (region.width() * viewportSize.width() * page.getScale().getX()) 
		        	)/2;
			
		}
		else {
			// Otherwise width limits the fit and z is a third of the scaled width. Effects 101 and
			// 102 shift y in opposite directions by half the leftover height. Example: device
			// ratio 1.5 with a 400 by 400 scaled region gives z = -132 and a shift of (600 -
			// 400)/2 = 100.
			z = - (region.width() * viewportSize.width() * page.getScale().getX()) * 0.33f;
	        if(effect == 101)
	            y -= ( (ComicConstants.deviceRatio * region.width() * viewportSize.width() * page.getScale().getX()) 
	            		- (region.height() * viewportSize.height() * page.getScale().getY())
	            	)/2;  
	        else if (effect == 102)
	            y += ( (ComicConstants.deviceRatio * region.width() * viewportSize.width() * page.getScale().getX()) 
	            		- (region.height() * viewportSize.height() * page.getScale().getY())
	            	)/2;
		}
        return new Vec3(x, y , z);
    }
}
